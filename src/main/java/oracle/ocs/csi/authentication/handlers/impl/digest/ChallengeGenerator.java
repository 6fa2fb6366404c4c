package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.sasl.SASLUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * Responsible for generating a challenge (or a nonce).
 */
public class ChallengeGenerator implements Serializable {
    
    private static final long serialVersionUID = -5685581441254438203L;
    private static final String s_className = ChallengeGenerator.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);
   
    private static final String FUNCNAME_XTOR                   = "ChallengeGenerator";
    private static final String FUNCNAME_SET_NONCE_SIZE         = "setNonceSize";
    private static final String FUNCNAME_SET_DEFAULT_DIRECTIVE  = "setDefaultDirective";
    private static final String FUNCNAME_GENERATE_CHALLENGE     = "generateChallenge";
    private static final String FUNCNAME_DO_GEN_CRAM_MD5_CHAL   = "doGenCramMD5Chal";
    private static final String FUNCNAME_DO_GEN_DIGEST_MD5_CHAL = "doGenDigestMD5Chal";
    private static final String FUNCNAME_DO_GEN_HTTP_DIGEST_CHAL = "doGenHttpDigestChal";
    
    // CRAM-MD5 - a random number
    // DIGEST-MD5 - directives and a nonce
    // HTTP Digest - directives, a nonce and an opaque
    
    public static enum Type {
        CRAM_MD5,DIGEST_MD5,HTTP_DIGEST
    };
    
    private Type                        m_type          =       null;
    private int                         m_length        =       0;
    private transient NonceGenerator    m_gen           =       null;
    private Map<String,String[]>        m_directives    =       new HashMap<String,String[]>(16);
    
    
    private void initTransientFields () {
        m_gen = new NonceGenerator(m_length);
    }
    
    /**
     * Persistence - Writes object to stream and handles transient fields.
     * @param oos Object output stream
     * @throws IOException I/O error
     */
    private void writeObject(ObjectOutputStream oos) throws IOException{  
        oos.defaultWriteObject();
    }  
     
    /**
     * Persistence - Reads object from stream and reconstructs transient fields key.
     * @param ois Object input stream
     * @throws IOException I/O Error
     * @throws ClassNotFoundException Class not found
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {  
      ois.defaultReadObject();
      // Initialize Transient Fields
      initTransientFields();     
    }  
    
    
    /**
     * Creates an instance based on a type.
     * @param type The type of the challenge.
     */
    public ChallengeGenerator (Type type) {
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object [] {type});
        }
          
        this.m_type = type;
        
        // Set the default nonce size
        // The default size of nonce is 16 bytes.
        setNonceSize(NonceGenerator.DEFAULT_LENGTH);
        
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }
    
    /**
     * Sets the nonce size.
     * The default size of nonce is 16.
     * A nonce is most commonly expected to be larger than 4-bytes but not too large.
     * @param length Length of the nonce.
     */
    public void setNonceSize (int length) {
        if ( m_length != length ) {
            if ( LogUtils.isDebug(s_logger) ){
                LogUtils.debug(s_logger, s_className, FUNCNAME_SET_NONCE_SIZE, "Nonce size [%d] set.", length);
            }
            // Construct NonceGenerator only on a true new length setting
            this.m_length = length;
            m_gen = new NonceGenerator(m_length);
        }
    }
    
    /**
     * Sets a default directive. 
     * @param directive The name of the directive
     * @param values The value(s) of the directive if multiple (e.g. algorithm, qop in HTTP Digest)
     */
    public void setDefaultDirective (String directive, String [] values) {
        if ( LogUtils.isDebug(s_logger) ){
            LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DEFAULT_DIRECTIVE, "Directive [%s] set to value(s) [%s].",
                    directive, LogUtils.strArryToString(values));
        }
        
        m_directives.put(directive, values);
    }
    
    /**
     * Generates a challenge according to the type of digest.  
     * @return a challenge in its entirety.
     * @exception Exception No message digest of selected algorithm exists in the system.
     */
    public Challenge generateChallenge () throws Exception {
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GENERATE_CHALLENGE, null);
        }
        
        if ( LogUtils.isDebug(s_logger) ){
            LogUtils.debug(s_logger, s_className, FUNCNAME_GENERATE_CHALLENGE, "Challenge type [%s].", m_type);
        }
        
        Challenge challenge = null;
        if ( m_type == Type.CRAM_MD5 ) {
            challenge = doGenCramMD5Chal();
        }
        else if (m_type == Type.DIGEST_MD5 ) {
            challenge = doGenDigestMD5Chal();
        }
        else if (m_type == Type.HTTP_DIGEST ) {
            challenge = doGenHttpDigestChal();
        }
        
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GENERATE_CHALLENGE, new Object [] {challenge});
        }
        return challenge;
    }
    
    /**
     * Generates a CRAM-MD5 challenge.  
     * @return a CRAM-MD5 challenge in its entirety. A CRAM-MD5 challenge is a string in this form: &lt;hex-random&gt;
     * @exception Exception No message digest of selected algorithm exists in the system.
     */
    private Challenge doGenCramMD5Chal () throws Exception {
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_DO_GEN_CRAM_MD5_CHAL, null);
        }
        
        CramMD5Challenge challenge = new CramMD5Challenge(SASLUtils.toHexString(m_gen.generateBytes()));
        
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_GEN_CRAM_MD5_CHAL, new Object [] {challenge});
        }
        
        return challenge;
    }
    
    /**
     * Generates a DIGEST-MD5 challenge.  
     * Along with the default directives (set by the client) at least a nonce must be provided.
     * @return a DIGEST-MD5 challenge in its entirety.
     * @exception Exception No message digest of selected algorithm exists in the system.
     */
    private Challenge doGenDigestMD5Chal () throws Exception {
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_DO_GEN_DIGEST_MD5_CHAL, null);
        }
        
        HttpDigestChallenge challenge = new HttpDigestChallenge();
        
        Set<String> directives = m_directives.keySet();
        Iterator<String> i = directives.iterator();
        while ( i.hasNext() ) {
            String name = i.next();
            challenge.setDirective(name, m_directives.get(name));
        }
        
        // Nonce is a must
        // Add a nonce and set it
        challenge.setDirective("nonce",new String[] { SASLUtils.toHexString(m_gen.generateBytes())}); 
        
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_GEN_DIGEST_MD5_CHAL, new Object [] {challenge});
        }
        
        return challenge;
    }
    
    /**
     * Generates an HTTP Digest challenge.
     * An HTTP Digest must have a nonce and an opaque. 
     * @return an HTTP Digest challenge.
     * @exception Exception No message digest of selected algorithm exists in the system.
     */
    private Challenge doGenHttpDigestChal () throws Exception {
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_DO_GEN_HTTP_DIGEST_CHAL, null);
        }
        
        HttpDigestChallenge challenge = new HttpDigestChallenge();
        
        Set<String> directives = m_directives.keySet();
        Iterator<String> i = directives.iterator();
        while ( i.hasNext() ) {
            String name = i.next();
            challenge.setDirective(name, m_directives.get(name));
        }
        
        
        // Add a nonce and set it (required!)
        challenge.setDirective("nonce",new String[] { SASLUtils.toHexString(m_gen.generateBytes())}); 
        
        // Add an opaque and set it (required!)
        challenge.setDirective("opaque",new String[] { SASLUtils.toHexString(m_gen.generateBytes())}); 
              
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_GEN_HTTP_DIGEST_CHAL, new Object [] {challenge});
        }
        
        return challenge;
    }
    
    
    /**
     * @return Class name
     */
    @Override
    public String toString () {
        return s_className;
    }

}
