package oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl;

import java.util.Map;

import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.SecureHashAccessor;

/**
 * Implementation of utility defined to retrieve secret from database for user.
 * *** NOT YET IMPLEMENTED ***
 * 
 * 
 */
public class OcsDbHashAccessor implements SecureHashAccessor {

  /*
   * (non-Javadoc)
   * 
   * @see
   * oracle.ocs.csi.authentication.handlers.impl.jaas.callback.SecureHashAccessor
   * #initialize(java.util.Map)
   */
  
  public void initialize(Map<String, String> props) throws Exception {
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * oracle.ocs.csi.authentication.handlers.impl.jaas.callback.SecureHashAccessor
   * #getSecureHash (java.lang.String, java.lang.String)
   */
  
  public byte[] getSecureHash(String authid, String algorithm)
    throws Exception {
    return getSecureHash(authid, algorithm, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * oracle.ocs.csi.authentication.handlers.impl.jaas.callback.SecureHashAccessor
   * #getSecureHash (java.lang.String, java.lang.String, java.lang.String)
   */
  
  public byte[] getSecureHash(String authid, String algorithm, String realm)
    throws Exception {
    return null;
  }
}
