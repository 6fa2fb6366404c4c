package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.util.Properties;

import oracle.ocs.csi.authentication.handlers.impl.exception.ConfigurationException;
import oracle.security.crypto.cert.X509;

/**
 * <p>Interface describing a SAML provider.</p>
 * 
 */
public interface SAMLProviderDesc {
	/**
	 * Provider parameter providing identification string.
	 */
	public static final String PARAM_PROVIDER_ID = "oracle.beehive.authentication.saml.provider.id";
	/**
	 * Provider parameter providing location of the provider's configuration data.
	 */
	public static final String PARAM_PROVIDER_CFG_LOCATION = "oracle.beehive.authentication.saml.provider.cfg.location";

	/**
	 * Initialize the provider from the given properties.
	 * @param props properties describing SAML provider
	 * @exception ConfigurationException for errors 
	 */
	void init(Properties props) throws ConfigurationException;
	/**
	 * Release the data held by the provider.
	 */
	void destroy();
	/**
	 * Retrieve SAML provider identification string
	 * @return SAML provider identification string 
	 */
	public String getId();
	/**
	 * Retrieve SAML provider URL
	 * @return SAML provider URL
	 */
	public String getUrl();
	/**
	 * Getter for SAML provider certificate
	 * @return SAML provider certificate
	 */
	public X509  getCert();
}
