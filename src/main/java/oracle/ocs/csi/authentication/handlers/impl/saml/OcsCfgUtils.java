/*
 * Builds SAML provider properties from the active Beehive configuration and registers SSL
 * trust-store settings. getConfig caches a static Properties filled by readConfiguration.
 * readConfiguration takes the first IdentityProviderServiceInstance and resolves the IdP and SP
 * URLs, falling back to URLs built from getHttpServerUrl. It then writes keys in the prefix plus
 * URL-encoded id form and calls initSslConfig. initSslConfig registers an OcsSslConfig from the
 * Beehive instance's wallet unless one with that name already exists. The static fields are
 * written only inside readConfiguration, which runs only through the synchronized getConfig.
 */
package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.OcsSAMLUtils;
import oracle.ocs.csi.authentication.utils.OcsSslConfig;
import oracle.ocs.management.model.BeehiveInstance;
import oracle.ocs.management.model.IdentityProviderService;
import oracle.ocs.management.model.IdentityProviderServiceInstance;
import oracle.ocs.management.model.ManagedOc4j;
import oracle.ocs.management.model.Oc4j;
import oracle.ocs.management.model.SAMLIdentity;
import oracle.ocs.management.model.VirtualServer;

public class OcsCfgUtils {

  // class member:
  public static final String PATH_SEP = "/";

  // class logger
  private static final String s_className = OcsCfgUtils.class.getName();
  /**
   * The logger is named after this class.
   */
  private static Logger s_logger = Logger.getLogger(s_className);

  /**
   * Method labels passed to LogUtils in trace, debug and warning entries.
   */
  private static final String FUNCNAME_GET_CONFIG = "getConfig";
  private static final String FUNCNAME_READ_CONFIGURATION =
    "readConfiguration";
  private static final String FUNCNAME_GET_HTTPSERVERURL =
    "getHttpServerUrl";
  private static final String FUNCNAME_INIT_SSL_CONFIG =
    "initSslConfig";

  /**
   * Each key is the prefix, a URL-encoded provider URL and one of these suffixes.
   */
  private final static String PARAM_PREFIX =
    "oracle.beehive.authentication.saml.provider.";
  private final static String PARAM_URL = ".url";
  private final static String PARAM_ALIAS = ".alias";
  private final static String PARAM_SPS = ".sps";
  private final static String PARAM_DEFAULT_IDP = ".idp";

  /**
   * These are path segments for the fallback URLs: the server URL + "/ocsidp/samlv20" for the IdP
   * and + "/secure-example-servlet-m3/samlv20" for the SP.
   */
  public static final String SAML_V20 = "samlv20";
  public static final String SP_COMMON_APP_NAME =
    "secure-example-servlet-m3";
  public static final String IDP_COMMON_APP_NAME =
    "ocsidp";

  /**
   * If a wallet path ends in neither .p12 nor .sso, it is treated as a directory and this file
   * name is appended.
   */
  private static final String DEFAULT_CWALLET_FILENAME = "cwallet.sso";
  private static final String WALLET_SSO_POSTFIX = ".sso";
  public static final String ORACLE_PKI_PROVIDER =
    "oracle.security.pki.OraclePKIProvider";
  /**
   * This is the starting trust-store type in initSslConfig; it is replaced whenever a Beehive
   * instance is found.
   */
  public static final String ORACLE_PKI_PROVIDER_ALIAS = "SSO";

  /**
   * The name under which the SSL configuration is looked up and registered in OcsSslConfig.
   */
  public static final String SSL_CONFIG_NAME =
    "OcsSamlConfiguration";

  /**
   * Wallet types chosen from the wallet path's suffix.
   */
  private static final String WALLET_P12_POSTFIX = ".p12";
  private static final String TRUSTSTORE_AUTO_LOGIN_WALLET = "sso";
  private static final String TRUSTSTORE_PKCS12_WALLET = "pkcs12";
  private static final String FILE_SEPARATOR = "/";

  /**
   * s_config is the cached result and stays null until the first getConfig. s_ipSvcInstance is not
   * reset by readConfiguration, so a refresh that finds no instance leaves the previous value
   * there.
   */
  private static Properties s_config = null;
  private static IdentityProviderServiceInstance s_ipSvcInstance =
    null;

  public static Properties getConfig() {
    return getConfig(false);
  }

  /**
   * Synchronized on the class, so concurrent first calls build the properties only once. Passing
   * true rebuilds them even when they are cached.
   */
  public static synchronized Properties getConfig(boolean refresh) {

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className,
                        FUNCNAME_GET_CONFIG,
                        new Object[] { refresh});
    }

    if (s_config == null || refresh) {
      readConfiguration();
    }

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className,
                       FUNCNAME_GET_CONFIG,
                       new Object [] { s_config });
    }
    return s_config;
  }

  private static void readConfiguration() {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className,
                        FUNCNAME_READ_CONFIGURATION, null);
    }

    // Assigned before the try block, so after any failure callers get an empty or partial object,
    // not null. Later calls without refresh then return it without retrying.
    s_config = new Properties();

    try {
      Collection<IdentityProviderServiceInstance> aSvcInsts =
        OcsSAMLUtils.getSvcLocator()
            .getActiveConfiguration()
            .getCurrentSnapshot()
            .getSystemObjectsByType(IdentityProviderServiceInstance.class);
      // When several instances exist, only the first one returned by the iterator is used.
      if ((aSvcInsts != null) && (aSvcInsts.size() > 0)) {
        s_ipSvcInstance = aSvcInsts.iterator().next();
      }

      if (s_ipSvcInstance == null) {
        LogUtils.warning(s_logger, s_className,
            FUNCNAME_READ_CONFIGURATION,
            AuthErrors.getMsgId(AuthErrors.INITIALIZATION_ERROR),
            "IdentityProviderServiceInstance Configuration object does not exist.");
        // Returns with an empty configuration and without setting up SSL.
        return;
      }
      IdentityProviderService aSvc = (IdentityProviderService)s_ipSvcInstance.getService();

      // Filled on first need and shared by the IdP and SP fallbacks, so a server URL found once is
      // not looked up again.
      String httpUrl = null;
      String idpUrl = aSvc.getIdpUrl();
      if (idpUrl == null)
      {
        if (httpUrl == null)
        {
          httpUrl = getHttpServerUrl(s_ipSvcInstance);
        }

        if (httpUrl != null)
        {
          // The IdP URL becomes httpUrl + "/ocsidp/samlv20"; if no port is configured, httpUrl is
          // null and idpUrl stays null.
          idpUrl = new StringBuilder().append(httpUrl).append(PATH_SEP).append(IDP_COMMON_APP_NAME).append(PATH_SEP).append(SAML_V20).toString();
        }
      }

      String idpAlias = null;
      SAMLIdentity idpSamlId = aSvc.getIdpSAMLIdentity();
      if (idpSamlId != null)
      {
        idpAlias = idpSamlId.getKeyAlias();
      }

      String spUrl = aSvc.getSpUrl();
      if (spUrl == null)
      {
        if (httpUrl == null)
        {
          httpUrl = getHttpServerUrl(s_ipSvcInstance);
        }

        if (httpUrl != null)
        {
          spUrl = new StringBuilder().append(httpUrl).append(PATH_SEP).append(SP_COMMON_APP_NAME).append(PATH_SEP).append(SAML_V20).toString();
        }
      }

      String spAlias = null;
      SAMLIdentity spSamlId = aSvc.getSpSAMLIdentity();
      if (spSamlId != null){
        spAlias = spSamlId.getKeyAlias();
      }

      // Encoding turns ":" and "/" into %3A and %2F, so a whole URL becomes one key segment. Any
      // exception here or below is caught, leaving s_config empty at this point.
      String idpId = URLEncoder.encode(idpUrl, "UTF-8");
      String spId = URLEncoder.encode(spUrl, "UTF-8");

      String idpKeyPrefix = PARAM_PREFIX.concat(idpId);
      String spKeyPrefix = PARAM_PREFIX.concat(spId);

      // IdP keys: url, an optional alias, and sps holding the SP URL. SP keys: url, an optional
      // alias, and idp holding the raw IdP URL.
      s_config.setProperty(idpKeyPrefix.concat(PARAM_URL), idpUrl);
      if (idpAlias != null) {
        s_config.setProperty(idpKeyPrefix.concat(PARAM_ALIAS), idpAlias);
      }
      s_config.setProperty(idpKeyPrefix.concat(PARAM_SPS), spUrl);

      s_config.setProperty(spKeyPrefix.concat(PARAM_URL), spUrl);
      if (spAlias != null) {
        s_config.setProperty(spKeyPrefix.concat(PARAM_ALIAS), spAlias);
      }
      s_config.setProperty(spKeyPrefix.concat(PARAM_DEFAULT_IDP), idpUrl);

      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className,
            FUNCNAME_READ_CONFIGURATION,
            "%s [%s].\n%s [%s].\n%s [%s].\n%s [%s].",
            new Object[] {idpKeyPrefix.concat(PARAM_URL), idpUrl,
            idpKeyPrefix.concat(PARAM_SPS), spUrl,
            spKeyPrefix.concat(PARAM_URL), spUrl,
            spKeyPrefix.concat(PARAM_DEFAULT_IDP), idpUrl});
      }

      // Runs only after every key is written, so SSL setup is skipped if anything above threw.
      initSslConfig(s_ipSvcInstance);

    } catch (Exception e) {
  
      // The failure is logged with its stack trace and not rethrown, so getConfig still returns
      // the partly filled properties.
      LogUtils.warning(s_logger, s_className,
          FUNCNAME_READ_CONFIGURATION,
          AuthErrors.getMsgId(AuthErrors.INITIALIZATION_ERROR),
          "%s",
          new Object[] { StackTracer.getStackTrace(e) });
    }

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className,
                       FUNCNAME_READ_CONFIGURATION, null);
    }
  }

  /**
   * Does nothing if a configuration named SSL_CONFIG_NAME is already registered. Otherwise it
   * derives the trust store from the Beehive instance's wallet and registers it only when a
   * non-blank path results.
   */
  private static void initSslConfig(IdentityProviderServiceInstance svcInst) {
    OcsSslConfig sslcfg = OcsSslConfig.getCfg(SSL_CONFIG_NAME);
    if (sslcfg == null) {
      String trustStore = "";
      String trustStoreType = ORACLE_PKI_PROVIDER_ALIAS;
      char[] trustStorePwd = null;

      // try the Beehive Configuration.

      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className,
                      FUNCNAME_INIT_SSL_CONFIG,
                      "TrustStore configuration is not specified.  " +
                      "TrustStore configuration is to be obtained from " +
                      "the Beehive configuration automatically.");
      }      
      BeehiveInstance ocsinst = null;
      // Only a ManagedOc4j yields a BeehiveInstance; in any other case trustStore stays "" and
      // nothing is registered.
      if (svcInst != null)
      {
        Oc4j oc4j = svcInst.getOc4j();
        if (oc4j != null && oc4j instanceof ManagedOc4j)
        {
          ocsinst = ((ManagedOc4j)oc4j).getBeehiveInstance();
        }
      }

      if (ocsinst != null)
      {
        trustStore = ocsinst.getWalletDir();
        // The type is reset to null here and set below only when the wallet directory is
        // non-blank.
        trustStoreType = null;
        trustStorePwd = (char[])ocsinst.getWalletPassword().secureCopy();

        // The type is chosen by the lower-cased suffix: ".p12" gives pkcs12 and ".sso" gives sso.
        // Anything else is treated as a directory, so "/w/" and "/w" both become "/w/cwallet.sso"
        // with type sso.
        if (trustStore != null && trustStore.trim().length() > 0)
        {
          String trustStoreLower = trustStore.toLowerCase().trim();

          if (trustStoreLower.endsWith(WALLET_P12_POSTFIX))
          {
            trustStoreType = TRUSTSTORE_PKCS12_WALLET;
          }
          else if (trustStoreLower.endsWith(WALLET_SSO_POSTFIX))
          {
            trustStoreType = TRUSTSTORE_AUTO_LOGIN_WALLET;
          }
          else
          {
            if (trustStoreLower.endsWith(FILE_SEPARATOR))
            {
              trustStore = trustStore + OcsCfgUtils.DEFAULT_CWALLET_FILENAME;
            }
            else
            {
              trustStore = new StringBuilder().append(trustStore).append(FILE_SEPARATOR).append(OcsCfgUtils.DEFAULT_CWALLET_FILENAME).toString();
            }

            trustStoreType = TRUSTSTORE_AUTO_LOGIN_WALLET;
          }

          if (LogUtils.isDebug(s_logger))
          {
            LogUtils.debug(s_logger, s_className,
                           FUNCNAME_INIT_SSL_CONFIG,
                           "Wallet [%s].",
                           new Object[] { trustStore });
          }
        }
      }

      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className,
                      FUNCNAME_INIT_SSL_CONFIG,
                      "TrustStore [%s]; TrustStoreType [%s]; TrustStorePwd [%s].",
                      new Object[] { trustStore,
                                     trustStoreType,
                                     trustStorePwd == null
                                     ? trustStorePwd
                    : new LogUtils.ConfidentialInfo()});
      }
      // A blank path registers nothing, so the next call finds no configuration and tries again.
      if (trustStore != null && trustStore.trim().length() > 0) {
        sslcfg = new OcsSslConfig(SSL_CONFIG_NAME);
        sslcfg.setTrustStore(trustStore);
        sslcfg.setTrustStorePwd(trustStorePwd);
        sslcfg.setTrustStoreType(trustStoreType);
        OcsSslConfig.setCfg(sslcfg);
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className,
                        FUNCNAME_INIT_SSL_CONFIG,
                        "SSL configuration [%s] is set for component [%s].",
                        new Object[] { sslcfg,
                                       SSL_CONFIG_NAME});
        }
      }
    } else {
      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className,
                      FUNCNAME_INIT_SSL_CONFIG,
                      "SSL configuration [%s] already exists for component [%s].",
                      new Object[] { sslcfg,
                                     SSL_CONFIG_NAME});
      }
    }
  }

  public static String getHttpServerUrl(IdentityProviderServiceInstance svcInst)
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className,
                        FUNCNAME_GET_HTTPSERVERURL, null);
    }

    String url = null;
    VirtualServer vServ =
      svcInst.getService().getSite().getVirtualServer();

    String hostname = vServ.getServerName();
    boolean sslEnabled = vServ.isHttpSslEnabled();
    Integer port = 
      sslEnabled ? vServ.getHttpSslPort() :
                   vServ.getHttpPort();

    if (port != null)
    {
      url = sslEnabled ? "https://" + hostname + ":" + port.toString() :
                         "http://" + hostname + ":" + port.toString();
    }

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className,
                       FUNCNAME_GET_HTTPSERVERURL, null);
    }

    return url;
  }
}
