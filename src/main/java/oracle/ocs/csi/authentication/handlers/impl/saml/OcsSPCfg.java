/*
 * Builds a SAML service provider's configuration from a properties set: init checks that the
 * caller's parameters name an SP id, loads the shared configuration, and hands it to doReadCfg.
 * doReadCfg reads the SP's URL, key alias and IdP ids from keys of the form prefix plus
 * URL-encoded id plus suffix. It then loads the SP's certificate and private key, and each IdP's
 * certificate, from one trust store. IdP descriptions go into a map keyed by IdP id, which the
 * getters read. The getters are meaningful only after init succeeds. destroy releases everything
 * and leaves the object unusable.
 */
package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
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
 * Ocs implementation of the service provider configuration.
 * 
 */
class OcsSPCfg
       implements ServiceProviderCfg
{
  private static final String s_className  = OcsSPCfg.class.getName();
  private static Logger       s_logger = Logger.getLogger(s_className);
  
  /**
   * Method names passed to the trace and debug log calls, so entries name the method they came
   * from.
   */
  private static final String FUNCNAME_XTOR            = "OcsSPCfg";
  private static final String FUNCNAME_INIT            = "init";
  private static final String FUNCNAME_DO_READ_CFG     = "doReadCfg";
  private static final String FUNCNAME_DO_PROCESS_IDP_IDS = "doProcessIdpIds";
  private static final String FUNCNAME_DO_READ_IDP_DESC = "doReadIdpDesc";
  private static final String FUNCNAME_DESTROY = "destroy";

  /**
   * Shared root of every key read here; SP and IdP entries use the same namespace, told apart only
   * by the id placed after this prefix.
   */
  private static final String PARAM_PREFIX = "oracle.beehive.authentication.saml.provider.";
  
  private static final String PARAM_URL         = ".url";
  private static final String PARAM_DEFAULT_IDP = ".idp";
  private static final String PARAM_IDPS        = ".idps";
  private static final String PARAM_ALIAS       = ".alias";

  /**
   * Description of the identity provider.
   * 
   */
  private static class IdPDesc
                 implements SAMLProviderDesc
  {
    private String m_id;
    private String m_url;
    private X509   m_certificate;
    
    public IdPDesc(String id, String url, X509 cert)
    {
      m_id  = id;
      m_url = url;
      m_certificate = cert;
    }
    
    public void destroy()
    {
    }
    
    public X509 getCert()
    {
      return m_certificate;
    }

    public String getId()
    {
      return m_id;
    }

    public String getUrl()
    {
      return m_url;
    }
    
    public void init(Properties param) throws ConfigurationException {
    }

  }

  private String             m_id = null;
  private String             m_url = null;
  /**
   * Stay null when OcsSslConfig.getCfg returns no configuration, because the trust store block in
   * doReadCfg is then skipped.
   */
  private X509               m_certificate = null;
  private PrivateKey         m_privateKey  = null;
  private String             m_defIdpId = null;

  /**
   * Keyed by IdP id as returned by getId, so an id read twice (as default and in the list) ends up
   * with a single entry. destroy sets it to null, after which every lookup method throws
   * NullPointerException.
   */
  private Map<String, SAMLProviderDesc> m_idpDescs = 
                                   new HashMap<String, SAMLProviderDesc>();
  
  /**
   * Constructor.
   */
  public OcsSPCfg()
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
    }

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }
  }

  public void init(Properties params)
         throws ConfigurationException 
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, 
                        FUNCNAME_INIT, new Object[]{params});
    }

    // Only the SP id comes from the caller's parameters; all other settings come from the
    // configuration loaded below.
    String spId = params.getProperty(PARAM_PREFIX + "id", null);

    if ((spId != null) && (spId.length() >= 1))
    {
      if (LogUtils.isDebug(s_logger))
      {
        LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "SP Id [%s]", spId);
      }
    }
    else
    {
      throw new ConfigurationException("Required parameter [" +
                                       PARAM_PREFIX + "id] is not specified.",
                                       AuthErrors.CONFIG_ERROR);
    }

    Properties cfg = new Properties();
    InputStream is = null;

    try
    {
      if (LogUtils.isDebug(s_logger))
      {
        LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "Loading configuration...");
      }

      // Any failure here, checked or not, is rethrown as a ConfigurationException with
      // CONFIG_ERROR.
      cfg = OcsCfgUtils.getConfig(true);
      
      if (LogUtils.isDebug(s_logger))
      {
        LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "Configuration loaded.");
        LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "%s", cfg);
      }

    }
    catch (Exception e)
    {
      throw new ConfigurationException("Error loading the configuration.", 
                                       AuthErrors.CONFIG_ERROR, e);
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (Exception e)
        {
        }
      }
    }

    // ConfigurationException must be unchecked, since doReadCfg throws it without declaring it;
    // its failures therefore pass straight out of init.
    doReadCfg(spId, cfg);
    
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT, null);
    }

  }
  
  private void doReadCfg(String id, Properties props)
  {
    if (LogUtils.isDebug(s_logger))
    {
      LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_CFG, 
                     "Reading configuration for SAML SP with id [%s].", id);
    }

    m_id = id;
    
    String encodedId = null;
    
    try
    {
      // Encoding the id keeps it usable inside a key: the id "my sp" becomes "my+sp", so the URL
      // key is "oracle.beehive.authentication.saml.provider.my+sp.url".
      encodedId = URLEncoder.encode(id, "UTF-8");      
    }
    catch(Exception e)
    {
      throw new ConfigurationException("Service provider id [" + id + 
                                       "] could not be encoded.", 
                                       AuthErrors.INITIALIZATION_ERROR, e);
    }

    if (LogUtils.isDebug(s_logger))
    {
      LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_CFG, "%s", encodedId);
    }


    // read URL
    StringBuffer buf = new StringBuffer(64);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_URL);
    
    String key = buf.toString();

    // The SP URL is required; a missing or empty value stops configuration before any store is
    // opened.
    m_url = props.getProperty(key, null);

    if ((m_url == null) || (m_url.length() < 1))
    {
      throw new ConfigurationException("Missing configuration key [" + 
                                       key + "].",
                                       AuthErrors.CONFIG_ERROR);
    }

    if (LogUtils.isDebug(s_logger))
    {
      LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_CFG, 
                     "%s.url [%s].", id, m_url);
    }


    // read default idp id
    buf.setLength(0);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_DEFAULT_IDP);
    
    key = buf.toString();

    // The default IdP id and the raw IdP list are optional; null or empty values only mean fewer
    // entries in m_idpDescs.
    m_defIdpId = props.getProperty(key, null);

    // read idp ids
    buf.setLength(0);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_IDPS);
    
    key = buf.toString();

    String raw = props.getProperty(key, null);

    if (LogUtils.isDebug(s_logger))
    {
      LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_CFG, 
                     "%s.default.idp [%s].", id, m_defIdpId);
    }

    // read the SP certificate and private key
    buf.setLength(0);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_ALIAS);
    
    key = buf.toString();

    // The alias is required and names both the SP certificate and its private key entry in the
    // trust store.
    String keyAlias = props.getProperty(key, null);
    
    if ((keyAlias == null) || (keyAlias.length() < 1))
    {
      throw new ConfigurationException("Missing configuration spAlias [" +
                                       keyAlias + "].",
                                       AuthErrors.CONFIG_ERROR);
    }

    if (LogUtils.isDebug(s_logger))
    {
      LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_CFG, 
                     "%s.spAlias [%s].", id, keyAlias);
    }

    // With no such SSL configuration, the method returns with the URL and ids set but no
    // certificate, no private key and no IdP descriptions.
    OcsSslConfig ocsSslConfig = OcsSslConfig.getCfg("OcsSamlConfiguration");

    if ( ocsSslConfig != null )
    {
        String trustStore = ocsSslConfig.getTrustStore(); 
        char[] trustStorePass = ocsSslConfig.getTrustStorePwd();

        try
        {
          // Runs before KeyStore.getInstance, which throws if no registered provider supplies the
          // "SSO" store type.
          SamlUtils.installOraclePkiProvider();

          // the trust store is read in "SSO" format
          KeyStore keyStore = KeyStore.getInstance("SSO");

          FileInputStream keyStoreStream = new FileInputStream(trustStore);

          try
          {
            keyStore.load(keyStoreStream, trustStorePass);
          }
          finally
          {
            keyStoreStream.close();
          }

          Certificate spCert = keyStore.getCertificate(keyAlias);
          // The trust store password also unlocks the key entry. If the alias is absent,
          // getCertificate and getKey return null, and the getEncoded calls below fail inside the
          // catch.
          Key spKey = keyStore.getKey(keyAlias, trustStorePass);

          byte[] certBytes = spCert.getEncoded();
          byte[] keyBytes = spKey.getEncoded();

          // The JCA certificate and key are carried over through their encoded bytes into the X509
          // and PrivateKey types that the getters return.
          m_certificate = new X509();

          ByteArrayInputStream certStream = new ByteArrayInputStream(certBytes);

          m_certificate.input(certStream);

          m_privateKey = CryptoUtils.inputPrivateKey(
                                 new ByteArrayInputStream(keyBytes));

          SAMLProviderDesc idpDesc = null;

          if ( (m_defIdpId != null) && (m_defIdpId.length() > 0) )
          {
            // The default IdP is read first. A listed id equal to it is read again and overwrites
            // the map entry.
            idpDesc = doReadIdpDesc(m_defIdpId, props, keyStore);
            m_idpDescs.put(idpDesc.getId(), idpDesc);
          } 

          if ( (raw != null) && (raw.length() > 0) )
          {
            String[] idpIds = doProcessIdpIds(raw);
            for (int i=0; i<idpIds.length; i++)
            {
                idpDesc = doReadIdpDesc(idpIds[i], props, keyStore);
                m_idpDescs.put(idpDesc.getId(), idpDesc);
            } 

          } 

        }
        catch(Exception e)
        {
          throw new ConfigurationException("Error while reading from TrustStore [" +
                                           trustStore + "].", AuthErrors.CONFIG_ERROR,
                                            e);
        }
    }

  }

  /**
   * Splits only on spaces, and StringTokenizer skips repeated spaces: "idpA  idpB" gives {"idpA",
   * "idpB"}. A string of spaces gives an empty array. trim then strips other whitespace from token
   * ends, but "a\tb" stays one id.
   */
  private static String[] doProcessIdpIds(String raw)
  {
    if (LogUtils.isDebug(s_logger))
    {
      LogUtils.debug(s_logger, s_className, FUNCNAME_DO_PROCESS_IDP_IDS, 
                     "Processing IdPs [%s].", raw);
    }

    StringTokenizer tokenizer = new StringTokenizer(raw, " ");
    String[] result = new String[tokenizer.countTokens()];
    int cnt = 0;

    while (tokenizer.hasMoreTokens())
    {
        String id = tokenizer.nextToken();
        result[cnt++] = id.trim();
    }

    return result;
  }
  
  /**
   * Builds one IdP description from prefix plus encoded IdP id plus ".url" and ".alias", both
   * required. Only the IdP's certificate is read, from the already loaded store, and no private
   * key.
   */
  private SAMLProviderDesc doReadIdpDesc(String id, Properties props,
                                         KeyStore trustStore)
  {
    if (LogUtils.isDebug(s_logger))
    {
      LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_IDP_DESC, 
                     "Processing IdP description with id [%s].", id);
    }

    String encodedId = null;
    
    try
    {
      encodedId = URLEncoder.encode(id, "UTF-8");      
    }
    catch(Exception e)
    {
      throw new ConfigurationException("Service provider id [" + id + 
                                       "] could not be encoded.", 
                                       AuthErrors.INITIALIZATION_ERROR, e);
    }

    if (LogUtils.isDebug(s_logger))
    {
      LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_IDP_DESC, 
                     "%s", encodedId);
    }

    // read URL
    StringBuffer buf = new StringBuffer(64);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_URL);

    String key = buf.toString();

    String url = props.getProperty(key, null);

    if ((url == null) || (url.length() < 1))
    {
      throw new ConfigurationException("Missing configuration key [" + 
                                       key + "].",
                                       AuthErrors.CONFIG_ERROR);
    }

    if (LogUtils.isDebug(s_logger))
    {
      LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_IDP_DESC, 
                     "%s.url [%s].", id, url);
    }

    // read the IdP certificate
      buf.setLength(0);
      buf.append(PARAM_PREFIX);
      buf.append(encodedId);
      buf.append(PARAM_ALIAS);
  
      key = buf.toString();
  
      String keyAlias = props.getProperty(key, null);
      
      if ((keyAlias == null) || (keyAlias.length() < 1))
      {
        throw new ConfigurationException("Missing configuration key [" +
                                         key + "].",
                                         AuthErrors.CONFIG_ERROR);
      }
    
      X509 cert = new X509();

        try
        {
          // getCertificate returns null for an unknown alias, so the getEncoded call fails and is
          // reported as a trust store error.
          Certificate idpCert = trustStore.getCertificate(keyAlias);

          byte[] certBytes = idpCert.getEncoded();

          ByteArrayInputStream certStream = new ByteArrayInputStream(certBytes);

          cert.input(certStream);

          if (LogUtils.isDebug(s_logger))
          {
            LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_IDP_DESC, 
                           "%s.keyAlias [%s].certsubject [%s]", 
                           id, keyAlias, cert.getSubject().getName());
          }

        }
        catch(Exception e)
        {
          throw new ConfigurationException("Error while reading from TrustStore [" +
                                           trustStore + "].", AuthErrors.CONFIG_ERROR,
                                            e);
        }
      
    return new IdPDesc(id, url, cert);
  }

  /**
   * Callable only once: a second call reaches m_idpDescs.values() on null and throws
   * NullPointerException.
   */
  public void destroy()
  {
    m_url = null;
    m_certificate = null;
    if (m_privateKey != null)
    {
      // The key material is erased before the reference is dropped, so copies held by callers of
      // getPrivKey are erased as well.
      m_privateKey.erase();
      m_privateKey = null;
    }
    
    m_defIdpId = null;
    
    Collection<SAMLProviderDesc> descs = m_idpDescs.values();
    Iterator<SAMLProviderDesc> i = descs.iterator();
    
    while(i.hasNext())
    {
      SAMLProviderDesc desc = i.next();
      desc.destroy();
    }

    m_idpDescs.clear();
    m_idpDescs = null;
    
    if (LogUtils.isDebug(s_logger))
    {
      // m_id is deliberately left set, so this message can still name the configuration.
      LogUtils.debug(s_logger, s_className, FUNCNAME_DESTROY, 
                     "SP configuration with id [%s] destroyed.", m_id);
    }
  }
  
  /**
   * Returns null when no default IdP was configured, or when its description was never read
   * because the trust store block was skipped.
   */
  public SAMLProviderDesc getIdPDesc()
  {
    return getIdPDesc(m_defIdpId);
  }
  
  public SAMLProviderDesc getIdPDesc(String id)
  {
    if (id == null)
    {
      return null;
    }
    
    return m_idpDescs.get(id);
  }

  /**
   * Array order follows HashMap iteration and is not the order of the configured list.
   */
  public SAMLProviderDesc[] getIdPDescs()
  {
    Collection<SAMLProviderDesc> col = m_idpDescs.values();
    SAMLProviderDesc[] descs = new SAMLProviderDesc[col.size()];
    col.toArray(descs);
    return descs;
  }
  
  /**
   * Returns null for every key; no setting is looked up here.
   */
  public String get(String key)
  {
    return null;
  }

  public PrivateKey getPrivKey()
  {
    return m_privateKey;
  }
  
  public X509 getCert()
  {
    return m_certificate;
  }

  public String getId()
  {
    return m_id;
  }

  public String getUrl()
  {
    return m_url;
  }

  @Override
  public String toString()
  {
    return s_className;
  }
}
