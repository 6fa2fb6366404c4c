package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.sasl.SASLUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * Holds the directives of an HTTP-Digest authentication response.
 * 
 * Example directives:
 *          rspauth=6629fae49393a05397450978507c4ef1,
            nextnonce="dcd98b7102dd2f0e8b11d0f600bfb0c093",
            qop=auth,
            nc=00000001,
            cnonce="0a4f113b"
*/

public class HttpDigestAuthResponse  implements Challenge {

    private static final long serialVersionUID = 2364596487684344690L;
    private static final String s_className = HttpDigestAuthResponse.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);
    private static final String FUNCNAME_XTOR = "HttpDigestAuthResponse";
    private static final String FUNCNAME_SET_DIRECTIVE = "setDirective";
    private static final String FUNCNAME_PARSE_CHALLENGE = "parseChallenge";
    
    
    public static final String DIRECTIVE_RSPAUTH        = "rspauth";
    public static final String DIRECTIVE_NEXTNONCE      = "nextnonce";
    public static final String DIRECTIVE_QOP_OPTS       = "qop";         // QOP Options directive can only have a single instance in response.    
    public static final String DIRECTIVE_CNONCE         = "cnonce";      // Client nonce
    public static final String DIRECTIVE_NONCE_COUNT    = "nc";          // Eight-hex digits. 00000001, 00000002, ...
          
    // Key=Value pairs
    public Map<String,String[]> m_directive = new HashMap<String,String[]>(16);
    
    public HttpDigestAuthResponse () {
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
        }
               
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }
    
    /**
     * Sets a directive. 
     * @param directive The name of the directive
     * @param values The value(s) of the directive if multiple
     */
    public void setDirective (String directive, String [] values) {
        if ( LogUtils.isDebug(s_logger) ){
            LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE, "Directive [%s] set to value(s) [%s].",
                    directive, LogUtils.strArryToString(values));
        }
        
        m_directive.put(directive, values);
    }
    
    /**
     * Append a directive value.
     * If the directive with the value exists, do nothing.
     * If the directive exists, a new value is added to the array of values.
     * If a directive has no value, creates a directive and an array for the value supplied.
     * 
     * @param directive The name of the directive
     * @param value The value to add to the directive
     */
    public void addDirective (String directive, String value) {
        String[] val = m_directive.get(directive);
        boolean exists = false;
        
        // Do we have a value exists in this array?
        if ( val != null ) {        
            for ( int i = 0; i < val.length; ++i ) {
                if ( val[i].equals(value) ) {
                    if ( LogUtils.isDebug(s_logger) ){
                        LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE, "A value [%s] already exists in the directive [%s].", value, directive);
                    }

                    // The value exists already in the directive
                    exists = true;
                    break;
                }        
            }
            
            if ( !exists ) {
                // Append the new value by expanding this array
                String [] expanded = new String[val.length+1];
                for ( int j = 0; j < val.length; ++j ) {
                    expanded[j] = val[j];
                }
                expanded[val.length] = value;
                val = expanded;
                
                if ( LogUtils.isDebug(s_logger) ){
                    LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE, "A value [%s] added to the directive [%s].", value, directive);
                }
                
            }
            
        } else {
            val = new String [1];
            val[0] = value;
            
            if ( LogUtils.isDebug(s_logger) ){
                LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE, "A value [%s] added to the directive [%s].", value, directive);
            }
        }
        
        if ( LogUtils.isDebug(s_logger) ){
            LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE, "Directive [%s] update to value(s) [%s].",
                    directive, LogUtils.strArryToString(val));
        }
        
        m_directive.put(directive, val);
    }
     
    
    /**
     * Returns the values for a specific directive
     * @param directive - The directive name
     * @return An array of value strings 
     */
    public String [] getDirective (String directive) {
          return m_directive.get(directive);
    }
    
    private String doGetFirstDirectiveValue (String directive) {
        String [] val = m_directive.get(directive);
        if ( val != null && val.length > 0 ) {
            return val[0];
        }
        
        return null;
    }
    
    public String getRspAuth() {
        return doGetFirstDirectiveValue(DIRECTIVE_RSPAUTH);
    }
    
    public String getNextNonce() {
        return doGetFirstDirectiveValue(DIRECTIVE_NEXTNONCE);
    }
    
    public String getCnonce() {
        return doGetFirstDirectiveValue(DIRECTIVE_CNONCE);
    }
    
    public String getNonceCount() {
        return doGetFirstDirectiveValue(DIRECTIVE_NONCE_COUNT);
    }
    
    public void setNonceCount (int nc) {
        setDirective(DIRECTIVE_NONCE_COUNT, new String[] {SASLUtils.toHexString(nc,8)});
    }
    
    public int getNonceCountInInt () {
        String nc = getNonceCount();
        if ( nc != null ) {
            return SASLUtils.toInt(nc);
        } else {
            return -1;
        }
    }
    
    public String getQop () {
        return doGetFirstDirectiveValue(DIRECTIVE_QOP_OPTS);
    }
    
 
    /**
     * @return the directives of this response as a comma separated string.
     */
    public String getChallenge () {
        StringBuffer buf = new StringBuffer(512);
                
        String part = null;
        part =getRspAuth();
        if ( part != null ) {
          if ( buf.length() > 0 ) {
             buf.append(", ");
          }
          buf.append(DIRECTIVE_RSPAUTH);
          buf.append("=");
          buf.append(part);
        }
      
        // Nextnonce (must be quoted)
        part = getNextNonce();
        if ( part != null ) {
            if ( buf.length() > 0 ) {
               buf.append(", ");
            }
            
            buf.append(DIRECTIVE_NEXTNONCE);
            buf.append("=");
            buf.append("\"");
            buf.append(part);
            buf.append("\"");
        }
       
        // Cnonce (must be quoted)
        part = getCnonce();
        if ( part != null ) {
          if ( buf.length() > 0 ) {
            buf.append(", ");
          }
          buf.append(DIRECTIVE_CNONCE);
          buf.append("=");
          buf.append("\"");
          buf.append(part);
          buf.append("\"");
        }
        
        // Nc (cannot be quoted)
        part = getNonceCount();
        if ( part != null ) {
          if ( buf.length() > 0 ) {
             buf.append(", ");
          }
          buf.append(DIRECTIVE_NONCE_COUNT);
          buf.append("=");
          buf.append(part);
        }
        
        // Qop (cannot be quoted)
        part = getQop();
        if ( part != null ) {
          if ( buf.length() > 0 ) {
             buf.append(", ");
          }
          buf.append(DIRECTIVE_QOP_OPTS);
          buf.append("=");
          buf.append(part);
        }
        
        return buf.toString();
    }
    
    /**
     * Reconstruct an HttpDigestAuthResponse from a data available at the server end.
     * @param data - Digest data in String format
     * @return An instance reconstructed from the data.
     */
    public static HttpDigestAuthResponse parseChallenge (String data) {
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_PARSE_CHALLENGE, new Object [] {data});
        }
        
        HttpDigestAuthResponse chal = new HttpDigestAuthResponse();
        
        HttpDigestChallenge.Directives dirs = new HttpDigestChallenge.Directives(data);
        HttpDigestChallenge.Directives.Directive [] dirArr = dirs.getDirectives();
        
        for ( int i = 0; i < dirArr.length; ++i ) {
            chal.setDirective(dirArr[i].getName(), dirArr[i].getValue());
        }
        
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_PARSE_CHALLENGE, new Object [] {chal});
        }
        
        return chal;
    }
   
    @Override
    public String toString () {
        return getChallenge();
    }
    
}
