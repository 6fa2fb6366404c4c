package oracle.ocs.csi.authentication.framework;

import oracle.csi.CsiException;
import oracle.ocs.csi.authentication.framework.protocol.HTTPMechanism;

/**
 * 
 * The HTTPAuthenticationHandler interface represents Authentication
 * Handler (mechanism and profile implementation) for the 
 * HTTP protocol authentication.
 * The interface adds the specific methods to push data during the
 * multi step authentication process.
 */
public interface HTTPAuthenticationHandler extends BaseAuthenticationHandler
{
	/**
	 * Push data to the authenticator. For the HTTPAuthenticationHandler
	 * the data are <code>key, value(s)</code> couples.
	 * The authenticator implementation specifies the couples that can be used.
	 * @param key the key value to push
	 * @param values the value associated with the key
	 * @throws CsiException if the pushed data cannot be processed
	 */
 	public void pushData(String key, String... values) throws  CsiException;
 	
 	/**
 	 * Give the client the data created during the 'push' processing.
 	 * @return the response data associated with the mechanism selected.
 	 */
 	public String getResponseData();
 	
 	public void setMechanism(HTTPMechanism mechanism);
 	public HTTPMechanism getMechanism();
 	public void setDirective(String key, String[] values);
 	public void setSurrogateAuth(boolean surrogateAuth);
 	
}
