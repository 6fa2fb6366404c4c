package oracle.ocs.csi.authentication.framework;

import oracle.csi.CsiException;
import oracle.ocs.csi.authentication.framework.protocol.SAMLProfile;

/**
 * SAMLAuthenticationHandler
 * 
 * The SAMLAuthenticationHandler interface represents Authentication
 * Handler (mechanism and profile implementation) for the 
 * SAML protocol authentication. 
 * 
 * The interface adds the specific methods to push data during the
 * multi step authentication process.
 */
public interface SAMLAuthenticationHandler extends BaseAuthenticationHandler
{
	/**
	 * Push data to the authenticator.
	 * The authenticator implementation specifies the type of data supported.
	 * @param data the data to push
	 * @throws CsiException if the pushed data cannot be processed
	 */
 	public void pushData(String data) throws  CsiException;
 	
 	/**
 	 * Give the client the data created during the 'push' processing.
 	 * @return the response data associated with the profile selected.
 	 */
 	public String getResponseData();
 	
 	public void setProfile(SAMLProfile samlProfile);
 	public void setId(String data);
 	
}
