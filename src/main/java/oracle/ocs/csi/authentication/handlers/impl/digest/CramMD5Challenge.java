package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * Represents a CRAM-MD5 challenge.
 * A CRAM-MD5 challenge is in the following format:
 * &lt;RANDOM&gt;
 * 
 * This class also provides a static utility to parse a CRAM-MD5 challenge in its string form and constructs it into
 * this class representation.
 */
public class CramMD5Challenge implements Challenge {

    private static final long serialVersionUID = -397669083323955319L;
    private static final String s_className = CramMD5Challenge.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);
    
    private static final String FUNCNAME_XTOR = "CramMD5Challenge";
    private static final String FUNCNAME_PARSE_CHALLENGE = "parseChallenge";
    
    private String m_random = null;
    private String m_challenge = null;
    
    /** 
     * Creates an instance from the random portion of the challenge.
     * @param digestRandom the random portion of the challenge.
     * An angle-bracket at front and back is added to form a complete CRAM-MD5 challenge:
     * e.g. &lt;random&gt;
     */
    public CramMD5Challenge (String digestRandom) {   
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object [] {digestRandom});
        }
      
        this.m_random = digestRandom;
        StringBuffer buf = new StringBuffer(32);
        buf.append("<");
        buf.append(m_random);
        buf.append(">");
        this.m_challenge = buf.toString();
        
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }
    
    /**
     * @return the random portion of the challenge
     */
    public String getRandom () {
        return m_random;
    }
    
    /**
     * Not implemented
     * @return null
     */
    public String [] getDirective (String directive) {
        return null;
    }
    
    /**
     * @return the complete challenge, including the angle brackets.
     */
    public String getChallenge () {
        return m_challenge;
    }
    
    /**
     * Creates a CRAM-MD5 challenge object from the string representation of the challenge.
     * @param rawChallenge The string representation of the challenge
     * @return challenge instance; null if the raw representation is too short.
     */
    public static CramMD5Challenge parseChallenge (String rawChallenge) {
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_PARSE_CHALLENGE, new Object [] {rawChallenge});
        }
        
        CramMD5Challenge challenge = null;
        if ( rawChallenge != null && rawChallenge.length() >= 5 ) {
            int         pos = 1;
            challenge = new CramMD5Challenge(rawChallenge.substring(pos,rawChallenge.length()-1));
        } else {
            challenge = null;
        }
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_PARSE_CHALLENGE, new Object [] {challenge});
        }
        
        return challenge;
    }
    
    @Override
    public String toString () {
        return getChallenge();
    }
}
