package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.sasl.SASLUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

public class HttpDigestChallengeResponse implements Challenge {
  private static final long serialVersionUID = -2325982581409268271L;

  private static final String s_className = HttpDigestChallengeResponse.class.getName();

  private static Logger s_logger = Logger.getLogger(s_className);

  private static final String FUNCNAME_XTOR = "HttpDigestChallengeResponse";
  private static final String FUNCNAME_SET_DIRECTIVE = "setDirective";
  private static final String FUNCNAME_PARSE_CHALLENGE = "parseChallenge";

  public static final String DIRECTIVE_REALM = "realm";
  public static final String DIRECTIVE_NONCE = "nonce";
  public static final String DIRECTIVE_QOP_OPTS = "qop";
  public static final String DIRECTIVE_ALGORITHM = "algorithm";
  public static final String DIRECTIVE_MAXBUF = "maxbuf";
  public static final String DIRECTIVE_CHARSET = "charset";
  public static final String DIRECTIVE_CIPHER_OPTS = "cipher";
  public static final String DIRECTIVE_OPAQUE = "opaque";
  public static final String DIRECTIVE_USERNAME = "username";
  public static final String DIRECTIVE_DIGEST_URI = "digest-uri";
  public static final String DIRECTIVE_URI = "uri";
  public static final String DIRECTIVE_RESPONSE = "response";
  public static final String DIRECTIVE_CNONCE = "cnonce";
  public static final String DIRECTIVE_NONCE_COUNT = "nc";
  public static final String DIRECTIVE_AUTHZID = "authzid";
  
  public Map<String, String[]> m_directive = new HashMap<String, String[]>(16);
  
  public HttpDigestChallengeResponse() {
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
    }
    
    // Nothing to do at this moment
    
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }
  }

  public void setDirective(String directive, String[] values) {
    if(LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE, 
                                         "Directive [%s] set to value(s) [%s].", 
                                         directive, LogUtils.strArryToString(values));
    }

    this.m_directive.put(directive, values);
  }

  public void addDirective(String directive, String value) {
    String[] val = this.m_directive.get(directive);
    
    if(val != null) {
      //Check if such value already exist
      boolean exists = false;
      for(int i = 0; i < val.length; i++) {
        if(val[i].equals(value)) {
          exists = true;
          
          if(LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE, 
                                               "A value [%s] already exists in the directive [%s].", 
                                               value, directive);
          }
          
          break;
        }
      }
      
      if(!exists) {
        String[] newVal = new String[val.length + 1];
        for(int j = 0; j < val.length; j++) {
          newVal[j] = val[j];
        }
        
        newVal[val.length] = value;
        val = newVal;
        
        if(LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE, 
                                             "A value [%s] added to the directive [%s].", 
                                             value, directive);
        }
      }
    } else {
      val = new String[1];
      val[0] = value;
      
      if(LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE, 
                                           "A value [%s] added to the directive [%s].", 
                                           value, directive);
      }
    }
    
    if(LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE, 
                                         "Directive [%s] update to value(s) [%s].", 
                                         directive, LogUtils.strArryToString(val));
    }

    this.m_directive.put(directive, val);
  }
  
  public String[] getDirective(String directive) {
    return this.m_directive.get(directive);
  }
  
  private String doGetFirstDirectiveValue(String directive) {
    String[] val = this.m_directive.get(directive);
    if(val != null && val.length > 0) {
      return val[0];
    } else {
      return null;
    }
  }
  
  /**
   * Get value from 'realm' directive if it exists or not.
   * If it does not exist returns null
   * 
   * @return realm directive value
   */
  public String getRealm() {
    return doGetFirstDirectiveValue(DIRECTIVE_REALM);
  }

  /**
   * Get value from 'nonce' directive. If nonce directive not found returns null
   * 
   * @return nonce directive value
   */
  public String getNonce() {
    return doGetFirstDirectiveValue(DIRECTIVE_NONCE);
  }
  
  /**
   * Get value from 'cnonce' directive. If cnonce directive not found returns null
   * 
   * @return cnonce directive value
   */
  public String getCnonce() {
    return doGetFirstDirectiveValue(DIRECTIVE_CNONCE);
  }
  
  /**
   * Get nonce count directive value.
   * If nonce count directive cannot be found returns null.
   * 
   * @return nonce count directive value
   */
  public String getNonceCount() {
    return doGetFirstDirectiveValue(DIRECTIVE_NONCE_COUNT);
  }
  
  /**
   * Set nonce count directive value.
   * 
   * @param count nonce count value.
   */
  public void setNonceCount(int count) {
    setDirective(DIRECTIVE_NONCE_COUNT, new String[]{SASLUtils.toHexString(count, 8)});
  }
  
  /**
   * Get nounce count directive value in integer
   * If nonce count directive not found -1 is returned
   * 
   * @return nonce count directive value in integer
   */
  public int getNonceCountInInt() {
    String count = this.getNonceCount();
    return (count != null ? SASLUtils.toInt(count) : -1);
  }

  /**
   * Get value from 'qop' directive. If qop directive is not present returns null
   * 
   * @return qop directive value
   */
  public String getQop() {
    return doGetFirstDirectiveValue(DIRECTIVE_QOP_OPTS);
  }
  
  /**
   * Get value from 'digest-uri' directive. If digest-uri directive cannot be found
   * returns null
   * 
   * @return digest-uri directive value
   */
  public String getDigestUri() {
    String uri = doGetFirstDirectiveValue(DIRECTIVE_DIGEST_URI);
    if(uri == null) {
      // Try again with 'uri' directive name instead of 'digest-uri'
      uri = doGetFirstDirectiveValue(DIRECTIVE_URI);
    }
    
    return uri;
  }
  
  /**
   * Get 'response' directive hex value.
   * If response directive cannot be found returns null
   * 
   * @return response directive hex value.
   */
  public String getResponse() {
    return doGetFirstDirectiveValue(DIRECTIVE_RESPONSE);
  }
  
  /**
   * Get response directive hex value as bytes.
   * If 'response' directive cannot be found returns null
   * 
   * @return response directive bytes
   */
  public byte[] getResponseInBytes() {
    String response = this.getResponse();
    return response != null ? SASLUtils.toBytes(response) : null;
  }
  
  /**
   * Set response directive in byte value. Bytes are converted into Hex string before 
   * the response directive is set.
   * 
   * @param response response bytes
   */
  public void setResponse(byte[] response) {
    this.setDirective(HttpDigestChallengeResponse.DIRECTIVE_RESPONSE, 
                      new String[]{SASLUtils.toHexString(response, 8 * 4)});
  }
  
  /**
   * Get 'maxbuf' directive value from server challenge. If not found returns null
   * 
   * @return the maxbuf directive value from server challenge as string. If cannot be found returns null.
   */
  public String getMaxbuf() {
    return doGetFirstDirectiveValue(DIRECTIVE_MAXBUF);
  }
  
  /**
   * Get 'maxbuf' directive value from server challenge. If not found returns -1
   * 
   * @return the maxbuf directive value from server challenge as integer. If cannot be found returns -1
   */
  public int getMaxbufInInt() {
    String size = getMaxbuf();
    return (size != null ? Integer.parseInt(size) : -1);
  }
  
  public void setMaxbuf(int size) {
    this.setDirective(DIRECTIVE_MAXBUF, new String[]{Integer.toString(size)});
  }
  
  /**
   * Get 'charset' directive value from server challenge. If not found returns null
   * 
   * @return the charset directive value from server challenge. If cannot be found returns null
   */
  public String getCharset() {
    return doGetFirstDirectiveValue(DIRECTIVE_CHARSET);
  }
  
  /**
   * Get 'algorithm' directive value from server challenge. If not found returns null
   * 
   * @return the algorithm directive value from server challenge. If cannot be found returns null
   */
  public String getAlgorithm() {
    return doGetFirstDirectiveValue(DIRECTIVE_ALGORITHM);
  }
  
  /**
   * Get 'cipher' directive value from server challenge. If not found returns null
   * 
   * @return the first cipher directive value from server challenge. If cannot be found returns null
   */
  public String getCipher() {
    return doGetFirstDirectiveValue(DIRECTIVE_CIPHER_OPTS);
  }
  
  /**
   * Get 'opaque' directive value from server challenge. If not found returns null
   * 
   * @return the opaque directive value from server challenge. If cannot be found returns null
   */
  public String getOpaque() {
    return doGetFirstDirectiveValue(DIRECTIVE_OPAQUE);
  }
  
  /**
   * Get 'authzid' directive value from server challenge. If not found returns null
   * 
   * @return the authzid directive value from server challenge. If cannot be found returns null
   */
  public String getAuthzid() {
    return doGetFirstDirectiveValue(DIRECTIVE_AUTHZID);
  }

  public String getUsername() {
    return doGetFirstDirectiveValue(DIRECTIVE_USERNAME);
  }
  
  public String getChallenge() {
    StringBuffer buf = new StringBuffer(512);
    String value = this.getUsername();
    
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_USERNAME);
      buf.append("=");
      buf.append("\"");
      buf.append(value);
      buf.append("\"");
    }
    
    value = this.getRealm();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_REALM);
      buf.append("=");
      buf.append("\"");
      buf.append(value);
      buf.append("\"");
    }
    
    value = this.getCnonce();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_CNONCE);
      buf.append("=");
      buf.append("\"");
      buf.append(value);
      buf.append("\"");
    }
    
    value = this.getNonce();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_NONCE);
      buf.append("=");
      buf.append("\"");
      buf.append(value);
      buf.append("\"");
    }
    
    value = this.getNonceCount();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_NONCE_COUNT);
      buf.append("=");
      buf.append(value);
    }
    
    value = this.getQop();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_QOP_OPTS);
      buf.append("=");
      buf.append(value);
    }
    
    value = this.getDigestUri();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      if(this.doGetFirstDirectiveValue(DIRECTIVE_DIGEST_URI) != null) {
        buf.append(DIRECTIVE_DIGEST_URI);
      } else {
        buf.append(DIRECTIVE_URI);
      }
      
      buf.append("=");
      buf.append("\"");
      buf.append(value);
      buf.append("\"");
    }
    
    value = this.getResponse();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_RESPONSE);
      buf.append("=");
      buf.append(value);
    }
    
    value = this.getMaxbuf();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_MAXBUF);
      buf.append("=");
      buf.append(value);
    }
    
    value = this.getCharset();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_CHARSET);
      buf.append("=");
      buf.append(value);
    }
    
    value = this.getCipher();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_CIPHER_OPTS);
      buf.append("=");
      buf.append(value);
    }
    
    value = this.getAuthzid();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_AUTHZID);
      buf.append("=");
      buf.append("\"");
      buf.append(value);
      buf.append("\"");
    }
    
    value = this.getAlgorithm();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_ALGORITHM);
      buf.append("=");
      buf.append(value);
    }
    
    value = this.getOpaque();
    if(value != null) {
      if(buf.length() > 0) {
        buf.append(", ");
      }
      
      buf.append(DIRECTIVE_OPAQUE);
      buf.append("=");
      buf.append("\"");
      buf.append(value);
      buf.append("\"");
    }
    
    return buf.toString();
  }

  public static HttpDigestChallengeResponse parseChallenge(String data) {
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_PARSE_CHALLENGE, new Object[]{data});
    }
    
    HttpDigestChallengeResponse challenge = new HttpDigestChallengeResponse();
    
    HttpDigestChallenge.Directives directives = new HttpDigestChallenge.Directives(data);
    HttpDigestChallenge.Directives.Directive[] directiveArray = directives.getDirectives();
    for(int i = 0; i < directiveArray.length; i++) {
      challenge.setDirective(directiveArray[i].getName(), directiveArray[i].getValue());
    }
    
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_PARSE_CHALLENGE, new Object[]{challenge});
    }

    return challenge;
  }
  
  @Override
  public String toString() {
    return this.getChallenge();
  }
  
}
