package oracle.ocs.csi.authentication.handlers.impl.jaas.callback;

import java.util.Map;

/**
 * Definition of utility called during authentication to access secure hash of
 * secreet for user
 * 
 * 
 */
public interface SecureHashAccessor {

  /**
   * Initialize this instance with given properties
   * 
   * @param props
   * @throws Exception
   */
  public void initialize(Map<String, String> props) throws Exception;

  /**
   * Retrieve secret of given type as secure hash.
   * 
   * @param authid
   * @param algorithm
   * @return
   * @throws java.lang.Exception
   */
  public byte[] getSecureHash(String authid, String algorithm) throws Exception;

  /**
   * Retrieve secret of given type as secure hash.
   * 
   * @param authid
   * @param algorithm
   * @param realm
   * @return
   * @throws java.lang.Exception
   */
  public byte[] getSecureHash(String authid, String algorithm, String realm)
    throws Exception;
}
