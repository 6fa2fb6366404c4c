package oracle.ocs.csi.authentication.framework;

import oracle.csi.CsiException;
import oracle.ocs.csi.authentication.framework.protocol.SyncMLAuthType;

/**
 * SyncMLAuthenticationHandler
 * 
 * The SyncMLAuthenticationHandler interface represents Authentication
 * Handler (mechanism and profile implementation) for the 
 * SyncML protocol authentication.
 * The interface adds the specific methods to push data during the
 * multi step authentication process.
 */
public interface SyncMLAuthenticationHandler extends BaseAuthenticationHandler
{
	/**
	 * Push data to the authenticator.
	 * @param cred the credential data for the selected authentication type
	 * @param name the user name
	 * @throws CsiException if the pushed data cannot be processed
	 */
 	public void pushData(String cred, String name) throws  CsiException;
 	
 	/**
 	 * Give the client the data created during the 'push' processing.
 	 * @return the response data associated with the authentication type selected.
 	 */
 	public String getResponseData();

 	public void setNonce(String nonce);
 	public void setAuthType(SyncMLAuthType authType);
 	public SyncMLAuthType getAuthType();
 	public void setSurrogateAuth(boolean surrogateAuth);

}
