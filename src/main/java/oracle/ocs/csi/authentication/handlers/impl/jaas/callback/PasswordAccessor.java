package oracle.ocs.csi.authentication.handlers.impl.jaas.callback;

import java.util.Map;

/**
 * Definition of utility called during authentication to access password as
 * type of secreet for user
 * 
 * 
 */
public interface PasswordAccessor {

  /**
   * Initialize this instance with given properties
   * 
   * @param props
   * @throws Exception
   */
  public void initialize(Map<String, String> props) throws Exception;

  /**
   * Retrieve secret of given type as character array.
   * 
   * @param authid
   * @return
   * @throws java.lang.Exception
   */
  public char[] getPassword(String authid) throws Exception;

  /**
   * Retrieve secret of given type as character array.
   * 
   * @param authid
   * @param realm
   * @return
   * @throws java.lang.Exception
   */
  public char[] getPassword(String authid, String realm) throws Exception;

}
