package oracle.ocs.csi.authentication.handlers.impl.saml;

import oracle.security.crypto.core.PrivateKey;

/**
 * <p>Interface for SAML provider specific parameters</p>
 * 
 * <p>The SAML provider configuration provides configuration parameters 
 * for the SAML Authentication handler.</p>
 * 
 */
public interface SAMLProviderCfg extends SAMLProviderDesc {
	/**
	 * Getter for SAML provider private key
	 * @return SAML provider private key
	 */
	public PrivateKey getPrivKey();
	
	/**
     * Retrieve the value of the named element.
     * @param element element name string
     * @return retrieved element as string
     */
	public String get(String element);
}
