package oracle.ocs.csi.authentication.framework;

import oracle.csi.CsiException;

/**
 * BinaryAuthenticationHandler
 * 
 * The BinaryAuthenticationHandler interface represents subclassing of 
 * BaseAuthenticationHandler for all the authentication providers
 * that use a binary communication protocol to exchange data during
 * the authentication process.
 * The interface adds the method to allow to push data to the Authentication provider
 * during the authentication process. 
 */
public interface BinaryAuthenticationHandler extends BaseAuthenticationHandler
{
	/**
	 * Push to the authentication engine the data contained in a byte array.
	 * @param data the data to be pushed to the engine
	 * @return a value to help the client define the next step
	 * @throws CsiException if the pushed data cannot be processed
	 */
 	public int pushData(byte[] data) throws  CsiException;
 	
  	public int pushData(byte[] data, boolean last)throws CsiException;
 	
  	/**
 	 * Give the client the data created during the 'push' processing.
 	 * @return response to the client.
 	 */
 	public byte[] getResponseData();

 	
}
