package oracle.ocs.csi.authentication.framework;

import java.io.Serializable;

import oracle.csi.AuthenticationToken;
import oracle.csi.ClientInfo;

/**
 * 
 * The BaseAuthenticationHandler interface defines the set of methods that all 
 * Authentication Provider (AuthenticationHandler) must satisfy.
 * The interface should be implemented for each of the different protocols 
 * ( SASL, HTTP, SAML, ...) in order to provide the access to
 * the underlaying authentication mechanisms.
 * Typically the authentication handler offers one or more data push
 * methods, that can be used by the client to perform the authentication
 * process, different for each authentication provider.
 */
public interface BaseAuthenticationHandler extends Serializable
{
	// Callers check isDone and call getAuthenticationToken at the end
	public AuthenticationToken getAuthenticationToken();
	public boolean isDone();
	public boolean isClientDataNeeded();
	public boolean isClientDataAvailable();
	
	/** Allows the caller to change the default authzid mapping mechanism. 
	 *  
	 * @param idMapImpl The new AuthIdMap interface implemented object used by the authenticator to 
	 * translate the client supplied Id into a internal identifier to be for the authentication.
	 */
	public void setAuthIdMap(AuthIdMap idMapImpl);
	public void setClientInfo(ClientInfo info);

}
