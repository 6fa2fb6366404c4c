package oracle.ocs.csi.authentication.handlers.impl.digest;

import javax.security.auth.callback.CallbackHandler;

/**
 * Represents a digest strategy.
 */
public interface Digester {

    /**
     * Performs a digest algorithm.
     * @param handler The callback handler for retrieving all required credential information to perform this digest.
     * @return the digest value (the credential)
	 * @throws Exception whenever the credentials are not sufficient or correct for this digest 
	 * or any other unexpected fatal error occurred. 
    */
    public byte [] digest (CallbackHandler handler) throws Exception;
}
