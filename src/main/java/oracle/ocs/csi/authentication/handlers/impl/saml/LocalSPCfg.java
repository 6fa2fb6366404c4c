/*
 * Loads the local SAML service provider's settings. init requires an SP id and a configuration URL
 * in the given properties, loads a properties file from that URL and passes it to doReadCfg.
 * doReadCfg builds each key from a fixed prefix, the URL-encoded provider id and a suffix. It
 * reads the SP's URL, certificate and private key, then the optional default IdP and IdP list,
 * which doReadIdpDesc turns into IdPDesc objects kept in a map keyed by id. The getters only
 * return what init stored, so init must run first; destroy drops that state, and no map lookup may
 * follow it.
 */
package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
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
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.PrivateKey;

/** *
 * Configuration of the SAML 2.0 local SP from the 'properties' file.
 *
 */
class LocalSPCfg implements ServiceProviderCfg {

  // class members:
  private static final String s_className = LocalSPCfg.class.getName();
  /**
   * The logger is named after this class, so its level is set through the fully qualified class
   * name.
   */
  private static Logger s_logger = Logger.getLogger(s_className);

  // Functional area codes:
  private static final String FUNCNAME_XTOR = "LocalSPCfg";
  /**
   * Method labels passed to LogUtils, so that each trace or debug entry names the method that
   * wrote it.
   */
  private static final String FUNCNAME_INIT = "init";
  private static final String FUNCNAME_DO_READ_CFG =
    "doReadCfg";
  private static final String FUNCNAME_DO_PROCESS_IDP_IDS =
    "doProcessIdpIds";
  private static final String FUNCNAME_DO_READ_IDP_DESC =
    "doReadIdpDesc";
  private static final String FUNCNAME_DESTROY = "destroy";

  // Configuration parameters:
  private final static String PARAM_PREFIX =
    "oracle.beehive.authentication.saml.provider.";
  /**
   * Suffixes appended after PARAM_PREFIX and a URL-encoded provider id; for example, id "sp1" with
   * PARAM_URL gives "oracle.beehive.authentication.saml.provider.sp1.url".
   */
  private final static String PARAM_URL = ".url";
  private final static String PARAM_CERTIFICATE = ".cert";
  private final static String PARAM_PRIVATE_KEY = ".key";
  private final static String PARAM_DEFAULT_IDP = ".idp";
  private final static String PARAM_IDPS = ".idps";


  /**
   * Holds one IdP's id, URL and certificate, all set by the constructor from doReadIdpDesc; its
   * init and destroy do nothing, so no other path changes these values.
   */
  private static class IdPDesc implements SAMLProviderDesc {
    private String m_id;
    private String m_url;
    private X509 m_certificate;


    public IdPDesc(String id, String url, X509 cert) {
      m_id = id;
      m_url = url;
      m_certificate = cert;
    }

    public void destroy() { }

    public X509 getCert() {
      return m_certificate;
    }

    public String getId() {
      return m_id;
    }

    public String getUrl() {
      return m_url;
    }

    /**
     * Ignores its parameters; the values come only through the constructor.
     */
    public void init(Properties param)
      throws ConfigurationException {

    }
  }


  /**
   * Set by doReadCfg and null until init has run.
   */
  private String m_id = null;
  private String m_url  = null;
  private X509 m_certificate  = null;
  private PrivateKey m_privateKey = null;
  private String m_defIdpId = null;
  /**
   * Keyed by IdP id. A second put with the same id replaces the first, so an IdP named both as
   * default and in the list is stored once.
   */
  private Map<String, SAMLProviderDesc> m_idpDescs =
    new HashMap<String, SAMLProviderDesc>();

  public LocalSPCfg() {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className,
                        FUNCNAME_XTOR, null);
    }
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className,
                       FUNCNAME_XTOR, null);
    }
  }

  /**
   * Takes two required entries from params: PARAM_PREFIX + "id" and PARAM_PREFIX + "cfg.location".
   * If either is missing or empty, it throws ConfigurationException with CONFIG_ERROR before any
   * I/O.
   */
  public void init(Properties params)
    throws ConfigurationException {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className,
                        FUNCNAME_INIT, new Object[] { params });
    }

    // Retrieve the ID of the Service Provider:
    String spId =
      params.getProperty(PARAM_PREFIX + "id", null);
    // An empty string is rejected in the same way as a missing one.
    if (spId == null || spId.length() < 1) {
      throw new ConfigurationException("Required parameter [" +
                                       PARAM_PREFIX + "id" +
                                       "] is not specified.",
                                       AuthErrors.CONFIG_ERROR);
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_INIT,
                     "SP Id [%s]",
                     spId);
    }

    // Check configuration parameters:
    String cfgLoc =
      params.getProperty(PARAM_PREFIX + "cfg.location", null);
    // This value is passed to java.net.URL, so it must be a URL string such as a file: URL, not a
    // bare path.
    if (cfgLoc == null || cfgLoc.length() < 1) {
      throw new ConfigurationException("Required parameter [" +
                                       PARAM_PREFIX + "cfg.location" +
                                       "] is not specified.",
                                       AuthErrors.CONFIG_ERROR);
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_INIT,
                     "Configuration location [%s]",
                     cfgLoc);
    }

    // Read configuration:
    Properties cfg = new Properties();
    // The stream is declared outside the try block so that finally can close it on both success
    // and failure.
    InputStream is = null;
    try {
      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className,
                       FUNCNAME_INIT,
                       "Loading configuration...");
      }
      // Any failure here (a malformed URL, an I/O error or a malformed file) is wrapped into a
      // ConfigurationException that keeps the cause.
      URL url = new URL(cfgLoc);
      is = url.openStream();
      cfg.load(is);
      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className,
                       FUNCNAME_INIT,
                       "Configuration loaded.");
        // At debug level the whole loaded property set is written to the log.
        LogUtils.debug(s_logger, s_className,
                       FUNCNAME_INIT,
                       "%s", cfg);
      }
    } catch (Exception e) {
      throw new ConfigurationException("Error loading the configuration file [" +
                                       cfgLoc +
                                       "].",
                                           AuthErrors.CONFIG_ERROR,
                                           e);
    } finally {
      // Errors from close are ignored, so they cannot replace the exception being thrown or fail a
      // load that succeeded.
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) { ; }
      }
    }

    // Only the loaded file is passed on, not params, so every per-provider key must be in that
    // file.
    doReadCfg(spId, cfg);

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT,
                       null);
    }
  }

  /**
   * Reads the SP's own keys. url, cert and key are required and throw ConfigurationException when
   * missing or empty; idp and idps are optional. The certificate and the key are loaded by
   * SPCryptoUtils from the location strings found here.
   */
  private void doReadCfg(String id, Properties props) {
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_READ_CFG,
                     "Reading configuration for SAML SP with id " +
                     "[%s].",
                     id);
    }

    // The id is stored before any check, so it stays set even if a later key is missing and the
    // method throws.
    m_id = id;
    String encodedId = null;
    try {
      // Encoding makes the id a single key segment; for example, "my sp" becomes "my+sp", giving
      // the key "...provider.my+sp.url". UTF-8 is a charset that every Java platform must support.
      encodedId = URLEncoder.encode(id, "UTF-8");
    } catch (Exception e) {
      throw new ConfigurationException("Service provider id [" + id +
                                       "] could not be encoded.",
                                           AuthErrors.INITIALIZATION_ERROR,
                                           e);
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_READ_CFG,
                     "%s",
                     encodedId);
    }

    // One buffer is cleared with setLength(0) and reused for each of the five keys.
    StringBuffer buf = new StringBuffer(64);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_URL);
    String key = buf.toString();
    m_url = props.getProperty(key, null);
    if (m_url == null || m_url.length() < 1) {
      throw new ConfigurationException("Missing configuration key [" + key + "].",
                                       AuthErrors.CONFIG_ERROR);
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_READ_CFG,
                     "%s.url [%s].",
                     id,
                     m_url);
    }

    buf.setLength(0);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_CERTIFICATE);
    key = buf.toString();
    String certLoc = props.getProperty(key, null);
    if (certLoc == null || certLoc.length() < 1) {
      throw new ConfigurationException("Missing configuration key [" + key + "].",
                                       AuthErrors.CONFIG_ERROR);
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_READ_CFG,
                     "%s.certificate [%s].",
                     id,
                     certLoc);
    }
    m_certificate = SPCryptoUtils.doReadCertificate(certLoc);

    buf.setLength(0);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_PRIVATE_KEY);
    key = buf.toString();
    String keyLoc = props.getProperty(key, null);
    if (keyLoc == null || keyLoc.length() < 1) {
      throw new ConfigurationException("Missing configuration key [" + key + "].",
                                       AuthErrors.CONFIG_ERROR);
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_READ_CFG,
                     "%s.key [%s].",
                     id,
                     keyLoc);
    }
    m_privateKey = SPCryptoUtils.doReadPrivateKey(keyLoc);

    buf.setLength(0);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_DEFAULT_IDP);
    key = buf.toString();
    // If the key is missing, m_defIdpId stays null and getIdPDesc() returns null.
    m_defIdpId = props.getProperty(key, null);
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_READ_CFG,
                     "%s.default.idp [%s].",
                     id,
                     m_defIdpId);
    }

    // The default IdP must have its own url and cert keys under its own encoded id; otherwise
    // doReadIdpDesc throws and init fails.
    if (m_defIdpId != null && m_defIdpId.length() > 0) {
      SAMLProviderDesc idpDesc = doReadIdpDesc(m_defIdpId, props);
        // The map key is the raw, unencoded id, the same string as m_defIdpId, so getIdPDesc()
        // finds this entry.
        m_idpDescs.put(idpDesc.getId(), idpDesc);
    }

    buf.setLength(0);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_IDPS);
    key = buf.toString();
    // The value is a space-separated list of IdP ids; each listed id needs its own url and cert
    // keys.
    String raw = props.getProperty(key, null);
    if (raw != null && raw.length() > 0) {
      // A missing key for any listed IdP throws part-way through, after the SP fields and earlier
      // IdPs have already been stored.
      String[] idpIds = doProcessIdpIds(raw);
      for (int i = 0; i < idpIds.length; i++) {
        SAMLProviderDesc desc =
          doReadIdpDesc(idpIds[i], props);
        m_idpDescs.put(desc.getId(), desc);
      }
    }
  }

  /**
   * Splits on spaces only. StringTokenizer skips runs of delimiters, so "a  b" gives ["a","b"]
   * with no empty entries, and the array sized by countTokens is filled exactly. trim also strips
   * tabs and other control characters at the ends of each token.
   */
  private static String[] doProcessIdpIds(String raw) {
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_PROCESS_IDP_IDS,
                     "Processing IdPs [%s].",
                     raw);
    }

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
   * Uses the same key scheme as doReadCfg, but requires only url and cert; an IdP has no private
   * key here.
   */
  private SAMLProviderDesc doReadIdpDesc(String id,
                                         Properties props) {
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_READ_IDP_DESC,
                     "Processing IdP description with id [%s].",
                     id);
    }

    String encodedId = null;
    try {
      encodedId = URLEncoder.encode(id, "UTF-8");
    } catch (Exception e) {
      throw new ConfigurationException("Service provider id [" + id +
                                       "] could not be encoded.",
                                           AuthErrors.INITIALIZATION_ERROR,
                                           e);
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_READ_IDP_DESC,
                     "%s",
                     encodedId);
    }

    StringBuffer buf = new StringBuffer(64);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_URL);
    String key = buf.toString();
    String url = props.getProperty(key, null);
    if (url == null || url.length() < 1) {
      throw new ConfigurationException("Missing configuration key [" + key + "].",
                                       AuthErrors.CONFIG_ERROR);
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_READ_IDP_DESC,
                     "%s.url [%s].",
                     id,
                     url);
    }

    buf.setLength(0);
    buf.append(PARAM_PREFIX);
    buf.append(encodedId);
    buf.append(PARAM_CERTIFICATE);
    key = buf.toString();
    String certLoc = props.getProperty(key, null);
    if (certLoc == null || certLoc.length() < 1) {
      throw new ConfigurationException("Missing configuration key [" + key + "].",
                                       AuthErrors.CONFIG_ERROR);
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DO_READ_IDP_DESC,
                     "%s.certificate [%s].",
                     id,
                     certLoc);
    }
    X509 cert = SPCryptoUtils.doReadCertificate(certLoc);

    // The raw id, not the encoded one, is stored, and doReadCfg uses it as the map key.
    return new IdPDesc(id, url, cert);
  }

  /**
   * Clears the SP state. m_id is kept so the final debug message can name the configuration.
   */
  public void destroy() {
    m_url = null;
    m_certificate = null;
    if (m_privateKey != null) {
      // erase is called before the reference is dropped, so the key object is erased even if other
      // code still holds it.
      m_privateKey.erase();
      m_privateKey = null;
    }
    m_defIdpId = null;
    Collection<SAMLProviderDesc> descs =
      m_idpDescs.values();
    Iterator<SAMLProviderDesc> i = descs.iterator();
    while (i.hasNext()) {
      SAMLProviderDesc desc = i.next();
      desc.destroy();
    }
    // The map itself is set to null, so getIdPDesc with a non-null id and getIdPDescs must not be
    // called after destroy.
    m_idpDescs.clear(); m_idpDescs = null;

    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className,
                     FUNCNAME_DESTROY,
                     "SP configuration with id [%s] " +
                     "destroyed.", m_id);
    }
  }

  /**
   * Returns the default IdP, or null when no idp key was configured.
   */
  public SAMLProviderDesc getIdPDesc() {
    return getIdPDesc(m_defIdpId);
  }

  /**
   * A null id returns null without a lookup; an unknown id returns null from the map.
   */
  public SAMLProviderDesc getIdPDesc(String id) {
    if (id == null) {
      return null;
    } else {
      return m_idpDescs.get(id);
    }
  }

  /**
   * Builds a new array on each call, in HashMap iteration order, which is unspecified.
   */
  public SAMLProviderDesc[] getIdPDescs() {
    Collection<SAMLProviderDesc> col = m_idpDescs.values();
    SAMLProviderDesc[] descs = new SAMLProviderDesc[col.size()];
    col.toArray(descs);
    return descs;
  }

  /**
   * Returns null for every key.
   */
  public String get(String key) {
    return null;
  }

  public PrivateKey getPrivKey() {
    return m_privateKey;
  }

  public X509 getCert() {
    return m_certificate;
  }

  public String getId() {
    return m_id;
  }

  public String getUrl() {
    return m_url;
  }

  /**
   * Returns only the class name, so logging this object never prints its URLs, certificate or key.
   */
  @Override
  public String toString() {
    return s_className;
  }
}
