package oracle.ocs.csi.authentication.framework;

import oracle.csi.CsiException;
import oracle.ocs.csi.authentication.framework.protocol.SASLMechanism;

/**
 * 
 * The SASLAuthenticationHandler interface represents Authentication
 * Handler (mechanism and profile implementation) for the 
 * SASL protocol authentication.
 * The interface adds the specific methods to push data during the
 * multi step authentication process.
 */
public interface SASLAuthenticationHandler extends BaseAuthenticationHandler
{
	/**
	 * Push data to the authenticator.
	 * The pushData processes the data in a multi step processing.
	 * @param data the data to push (sasl token or optional parameters depending on the mechanism/profile in use)
	 * @throws CsiException if the pushed data cannot be processed
	 */
 	public void pushData(byte[] data) throws  CsiException;
 	
 	/**
 	 * Give the client the data created during the 'push' processing.
 	 * The response is depending on the mechanism/profile implemented.
 	 * @return the response data associated with the mechanism selected.
 	 */
 	public byte[] getResponseData();
 	
 	public void setMechanism(SASLMechanism mechanism);
 	public SASLMechanism getMechanism();
 	public void setDirective(String key, String[] values);
 	public void setSurrogateAuth(boolean surrogateAuth);
 	
 	


}
