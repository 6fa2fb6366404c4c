package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.ConfigurationException;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.saml.impl.SamlUtils;
import oracle.ocs.csi.authentication.utils.OcsSslConfig;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.util.CryptoUtils;

/**
 * OcsIdPCfg: configuration of a SAML identity provider and its trusted service providers.
 */
public class OcsIdPCfg implements IdentityProviderCfg {

	// Class name.
	private static final String s_className = OcsIdPCfg.class.getName();
	// Logger.
	private static Logger s_logger = Logger.getLogger(s_className);

	// Constants.
	private static final String FUNCNAME_XTOR				= "OcsIdPCfg";
	private static final String FUNCNAME_INIT				= "init";
	private static final String FUNCNAME_DO_READ_CFG		= "doReadCfg";
	private static final String FUNCNAME_DO_PROCESS_SP_IDS	= "doProcessSpIds";
	private static final String FUNCNAME_DO_READ_SP_DESC	= "doReadSpDesc";
	private static final String FUNCNAME_DESTROY			= "destroy";

	// Parameter prefix.
	private static final String PARAM_PREFIX		= "oracle.beehive.authentication.saml.provider.";
	// Parameter for provider url.
	private static final String PARAM_URL						= ".url";
	// Parameter for SP's.
	private static final String PARAM_SPS						= ".sps";
	// Parameter for certificate alias.
	private static final String PARAM_ALIAS					= ".alias";

	/**
	 * Internal implementation of SAMLProviderDesc.
	 */
	private static class SPDesc implements SAMLProviderDesc {

		// Provider id.
		private String		m_id;
		// Provider url.
		private String		m_url;
		// Provider's certificate.
		private X509		m_certificate;

		/**
		 * Constructor.
		 *
		 * @param id String. Provider id.
		 * @param url String. Provider's url.
		 * @param cert X509. Provider's certificate.
		 */
		public SPDesc(String id, String url, X509 cert) {
			m_id = id;
			m_url = url;
			m_certificate = cert;
		}

		/**
		 * {@inheritDoc}
		 */
		public void destroy() {
		}

		/**
		 * {@inheritDoc}
		 *
		 * @return X509. Provider's certificate.
		 */
		public X509 getCert() {
			return m_certificate;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @return String. Provider id.
		 */
		public String getId() {
			return m_id;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @return String. Provider's url.
		 */
		public String getUrl() {
			return m_url;
		}

		/**
		 * {@inheritDoc}
		 */
		public void init(Properties param) throws ConfigurationException {
		}
		
	} // internal class SPDesc

	// Identity provider id.
	private String						m_id;
	// Identity provider's url.
	private String						m_url;
	// Identity provider's certificate.
	private X509						m_certificate;
	// Identity provider's private key.
	private PrivateKey					m_privateKey;
	// Configuration for service providers.
	private Map<String,SAMLProviderDesc>		m_spDescs;

	/**
	 * Default constructor.
	 */
	public OcsIdPCfg() {
        if (LogUtils.isTrace(s_logger)) LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
		m_id = null;
		m_url = null;
		m_certificate = null;
		m_privateKey = null;
		m_spDescs = new HashMap<String,SAMLProviderDesc>();
        if (LogUtils.isTrace(s_logger)) LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param params Properties. Initialization parameters used by this configuration item.
	 * @throws ConfigurationException Thrown when configuration error.
	 */
	public void init(Properties params) throws ConfigurationException {
        if (LogUtils.isTrace(s_logger)) LogUtils.entering(s_logger, s_className, FUNCNAME_INIT, new Object[] { params });

        // Read identity provider id.
        String idpId = params.getProperty(PARAM_PREFIX + "id", null);
        if (idpId == null || idpId.length() < 1) {
        	throw new ConfigurationException("Required parameter [" + PARAM_PREFIX + "id" + "] is not specified.",
        			AuthErrors.CONFIG_ERROR);
        }
        if (LogUtils.isDebug(s_logger)) {
        	LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "IdP Id [%s]", idpId);
        }

        // Load configuration.
        Properties cfg = new Properties();
        try {
            if (LogUtils.isDebug(s_logger)) {
            	LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "Loading configuration...");
            }

            cfg = OcsCfgUtils.getConfig(true);

            if (LogUtils.isDebug(s_logger)) {
            	LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "Configuration loaded.");
            	LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "%s", cfg);
            }
        } catch (Exception e) {
            throw new ConfigurationException("Error loading the configuration.", AuthErrors.CONFIG_ERROR, e);
        }

        //	Read and process configuration specific to this SAML identity provider.
        doReadCfg(idpId, cfg);

        if (LogUtils.isTrace(s_logger)) LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT, null);
	}

	/**
	 * Reads configuration specific to current SAML identity provider.
	 *
	 * @param id String. Identity provider id.
	 * @param props Properties. Configuration.
	 */
	private void doReadCfg(String id, Properties props) {
		if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_CFG,
				"Reading configuration for SAML IdP with id [%s].", id);

		// Set identity provider id.
		m_id = id;

		// Encode the id used in the configuration keys.
		String encodedId = null;
		try {
			encodedId = URLEncoder.encode(id, "UTF-8");
		} catch (Exception e) {
			throw new ConfigurationException("Service provider id [" + id + "] could not be encoded.", 
	        		AuthErrors.INITIALIZATION_ERROR, e);
		}
		if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_CFG, "%s", encodedId);

		// Read IdP url.
		StringBuffer buf = new StringBuffer(64);
		buf.append(PARAM_PREFIX).append(encodedId).append(PARAM_URL);
		String key = buf.toString();
		m_url = props.getProperty(key, null);
		if (m_url == null || m_url.length() < 1) {
    		throw new ConfigurationException("Missing configuration key [" + key + "].", AuthErrors.CONFIG_ERROR);
		}
		if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_CFG, "%s.url [%s].", id, m_url);

		// read trusted service providers.
		buf.setLength(0);
		buf.append(PARAM_PREFIX).append(encodedId).append(PARAM_SPS);
		key = buf.toString();
		String raw = props.getProperty(key, null);

		// Read certificate alias.
		buf.setLength(0);
		buf.append(PARAM_PREFIX).append(encodedId).append(PARAM_ALIAS);
		key = buf.toString();
		String keyAlias = props.getProperty(key, null);
		if (keyAlias == null || keyAlias.length() < 1) {
    		throw new ConfigurationException("Missing configuration idpAlias [" + keyAlias + "].", AuthErrors.CONFIG_ERROR);
		}
        if (LogUtils.isDebug(s_logger))
        	LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_CFG, "%s.idpAlias [%s].", id, keyAlias);

		// Load SAML SSL configuration.
		OcsSslConfig ocsSslConfig = OcsSslConfig.getCfg("OcsSamlConfiguration");

        // Without SAML SSL configuration no certificate, key or service providers are loaded.
        if (ocsSslConfig == null) {
        	return;
        }

        // Get TrustStore.
        String trustStore = ocsSslConfig.getTrustStore();
        char[] trustStorePass = ocsSslConfig.getTrustStorePwd();

        try {
	        // Load TrustStore.
            SamlUtils.installOraclePkiProvider();
	        KeyStore keyStore = KeyStore.getInstance("SSO");
	        FileInputStream keyStoreStream = new FileInputStream(trustStore);
	        try {
	            keyStore.load(keyStoreStream, trustStorePass);
	        } finally {
	            keyStoreStream.close();
	        }
	        // Get identity provider certificate.
	        Certificate idpCert = keyStore.getCertificate(keyAlias);
	        Key idpKey = keyStore.getKey(keyAlias, trustStorePass);
	        byte[] certBytes = idpCert.getEncoded();
	        byte[] keyBytes = idpKey.getEncoded();

	        // Set certificate.
            m_certificate = new X509();
	        ByteArrayInputStream certStream = new ByteArrayInputStream(certBytes);
            m_certificate.input(certStream);

            // Set private key.
            m_privateKey = CryptoUtils.inputPrivateKey(new ByteArrayInputStream(keyBytes));

            // Read data for service providers.
            if (raw != null && raw.length() > 0) {
	            String[] spIds = doProcessSpIds(raw);
	            for (int i = 0; i < spIds.length; i++) {
	            	SAMLProviderDesc desc = doReadSpDesc(spIds[i], props, keyStore);
	            	m_spDescs.put(desc.getId(), desc);
	            }
            }
	    } catch (Exception e) {
			throw new ConfigurationException("Error while reading from TrustStore [" + trustStore + "].", 
					AuthErrors.CONFIG_ERROR, e);
		}
	}

	/**
	 * Splits the space separated list of service provider ids.
	 *
	 * @param raw String. Space separated service provider ids.
	 * @return String[]. Trimmed service provider ids.
	 */
	private static String[] doProcessSpIds(String raw) {
		if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_DO_PROCESS_SP_IDS, "Processing SPs [%s].", raw);
		StringTokenizer tokenizer = new StringTokenizer(raw, " ");
		String[] result = new String[tokenizer.countTokens()];
		int cnt = 0;
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			result[cnt++] = id.trim();
		}
		return result;
	}
	
	/**
	 * Processes specific service provider description.
	 *
	 * @param id String. Service provider id.
	 * @param props Properties. SAML configuration. 
	 * @param trustStore KeyStore. Trust store containing certificate for this service provider. 
	 * @return SAMLProviderDesc. Configuration for specific service provider.
	 */
	private SAMLProviderDesc doReadSpDesc(String id, Properties props, KeyStore trustStore) {
		if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_SP_DESC,
				"Processing SP description with id [%s].", id);

		String encodedId = null;
		try {
			encodedId = URLEncoder.encode(id, "UTF-8");
		} catch (Exception e) {
			throw new ConfigurationException("Service provider id [" + id + "] could not be encoded.", 
	        		AuthErrors.INITIALIZATION_ERROR, e);
		}
		if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_SP_DESC, "%s", encodedId);

		// Read SP url.
		StringBuffer buf = new StringBuffer(64);
		buf.append(PARAM_PREFIX).append(encodedId).append(PARAM_URL);
		String key = buf.toString();
		String url = props.getProperty(key, null);
		if (url == null || url.length() < 1) {
    		throw new ConfigurationException("Missing configuration key [" + key + "].", AuthErrors.CONFIG_ERROR);
		}
		if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_SP_DESC, "%s.url [%s].", id, url);

		// Read certificate alias.
		buf.setLength(0);
		buf.append(PARAM_PREFIX).append(encodedId).append(PARAM_ALIAS);
		key = buf.toString();
		String keyAlias = props.getProperty(key, null);
		if (keyAlias == null || keyAlias.length() < 1) {
    		throw new ConfigurationException("Missing configuration key [" + key + "].", AuthErrors.CONFIG_ERROR);
		}
		X509 cert = new X509();
		try {
			Certificate spCert = trustStore.getCertificate(keyAlias);
	        byte[] certBytes = spCert.getEncoded();			
	        ByteArrayInputStream certStream = new ByteArrayInputStream(certBytes);
            cert.input(certStream);
            if (LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_SP_DESC, "%s.keyAlias [%s].certsubject [%s]", 
                		id, keyAlias, cert.getSubject().getName());
            }
		} catch (Exception e) {
			throw new ConfigurationException("Error while reading from TrustStore [" + trustStore + "].", 
					AuthErrors.CONFIG_ERROR, e);
		}

		return new SPDesc(id, url, cert);
	}

	/**
	 * Cleanup method.
	 */
	public void destroy() {
		
		// Null out whatever fields we can.
		m_url = null;
		m_certificate = null;
		if (m_privateKey != null) {
			m_privateKey.erase();
			m_privateKey = null;
		}

		// Call destroy() on each contained service provider.
		Collection<SAMLProviderDesc> descs = m_spDescs.values();
		Iterator<SAMLProviderDesc> i = descs.iterator();
		while (i.hasNext()) {
			SAMLProviderDesc desc = i.next();
			desc.destroy();
		}

		// Clear the hashmap.
		m_spDescs.clear();
		m_spDescs = null;

		if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_DESTROY,
				"IdP configuration with id [%s] destroyed.", m_id);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param id String. Service provider id.
	 * @return SAMLProviderDesc. Service provider configuration.
	 */
	public SAMLProviderDesc getSPDesc(String id) {
		return m_spDescs.get(id);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return Service provider configurations.
	 */
	public SAMLProviderDesc[] getSPDescs() {
		Collection<SAMLProviderDesc> col = m_spDescs.values();
		SAMLProviderDesc[] descs = new SAMLProviderDesc[col.size()];
		col.toArray(descs);
		return descs;
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * @param key String. Name of configuration item.
	 * @return String. Always null.
	 * @see oracle.ocs.csi.authentication.handlers.impl.saml.IdentityProviderCfg#get(java.lang.String)
	 */
	public String get(String key) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return PrivateKey. Identity provider's private key.
	 * @see oracle.ocs.csi.authentication.handlers.impl.saml.IdentityProviderCfg#getPrivKey()
	 */
	public PrivateKey getPrivKey() {
		return m_privateKey;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return X509. Identity provider's certificate.
	 * @see oracle.ocs.csi.authentication.handlers.impl.saml.IdentityProviderCfg#getCert()
	 */
	public X509 getCert() {
		return m_certificate;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return String. Identity provider id.
	 * @see oracle.ocs.csi.authentication.handlers.impl.saml.IdentityProviderCfg#getId()
	 */
	public String getId() {
		return m_id;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return String. IDP's url.
	 * @see oracle.ocs.csi.authentication.handlers.impl.saml.IdentityProviderCfg#getUrl()
	 */
	public String getUrl() {
		return m_url;
	}

    /**
     * {@inheritDoc}
     *
     * @return String. The class name of current class.
     */
    @Override
    public String toString() {
        return s_className;
    }

}
