package oracle.ocs.csi.authentication.framework;

import oracle.csi.CsiException;
import oracle.ocs.cspi.Password;

/**
 * PasswordAuthenticationHandler
 * 
 * The PasswordAuthenticationHandler interface represents subclassing of
 * BaseAuthenticationHandler for all the authentication providers that use a 
 * password component to exchange data during the authentication process.
 * The interface adds the method to allow to push data to the Authentication provider
 * during the authentication process. 
 */
public interface PasswordAuthenticationHandler  extends BaseAuthenticationHandler
{
	/**
	 * Push to the authentication engine the user name and the password.
	 * 
	 * @param user the user name
	 * @param password the password
	 */
 	public void pushData(String user, Password password) throws  CsiException;
 	public void setSurrogateAuth(boolean surrogateAuth);

}
