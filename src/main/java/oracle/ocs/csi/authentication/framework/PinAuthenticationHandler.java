package oracle.ocs.csi.authentication.framework;

import oracle.csi.CsiException;
import oracle.ocs.cspi.Pin;

/**
 * The PinAuthenticationHandler interface represents subclassing of
 * BaseAuthenticationHandler for all the authentication providers that use a 
 * pin code to exchange data during the authentication process.
 * The interface adds the method to allow to push data to the Authentication provider
 * during the authentication process. 
 */
public interface PinAuthenticationHandler  extends BaseAuthenticationHandler
{
	/**
	 * Push to the authentication engine the user name and the pin code.
	 * 
	 * @param user the user name
	 * @param pin the pin code
	 */
 	public void pushData(String user, Pin pin) throws  CsiException;
}
