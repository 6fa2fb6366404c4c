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

/**
 * <i>LocalIdPCfg</i> is the implementation of <code>IdentityProviderCfg</code>
 * interface where SAML identity provider configuration parameters are read
 * from the property file.
 * <br>
 * Read parameters are identity provider id, provider url, certificate and
 * private key locations. Service provider ids, along with their certificates
 * and urls are read from the configuration file too.
 * 
 * Parameters which are to be read are following:
 * <pre>
 * Prefix for all parameters used for SAML identity provider handling:
 *   oracle.beehive.authentication.saml.provider.
 *    
 * Identity provider id:
 *   oracle.beehive.authentication.saml.provider.id
 * 
 * Identity provider configuration URL:
 *   oracle.beehive.authentication.saml.provider.cfg.location
 * 
 * Identity provider id is encoded with URLEncoder.encode() method when used
 * in configuration parameters names. Its encoding follows.
 * 
 * Url to this identity provider:
 *   oracle.beehive.authentication.saml.provider.identityProviderId.url
 *
 * Certificate file location for this identity provider:
 *   oracle.beehive.authentication.saml.provider.identityProviderId.cert
 * 
 * Private key location for this identity provider:
 *   oracle.beehive.authentication.saml.provider.identityProviderId.key
 * 
 * List of service provider ids space separated.
 *   oracle.beehive.authentication.saml.provider.identityProviderId.sps
 * 
 * For each service provider with the id serviceProviderId:
 * 
 * Service provider url:
 *   oracle.beehive.authentication.saml.provider.serviceProviderId.url
 * 
 * Service provider certificate file location:
 *   oracle.beehive.authentication.saml.provider.serviceProviderId.cert
 * </pre>
 */
public class LocalIdPCfg implements IdentityProviderCfg
{
  //  Class name.
  private static final String s_className = LocalIdPCfg.class.getName();


  //  Class logger.
  private static Logger s_logger = Logger.getLogger( s_className);

  
  //  Constants
  //  Prefix of all configuration keys.
  private static final String PARAM_PREFIX = "oracle.beehive.authentication.saml.provider.";

  //  Suffix of the provider url key.
  private static final String PARAM_URL = ".url";

  //  Suffix of the provider certificate location key.
  private static final String PARAM_CERTIFICATE = ".cert";

  //  Suffix of the provider private key location key.
  private static final String PARAM_PRIVATE_KEY = ".key";

  //  Suffix of the service provider id list key.
  private static final String PARAM_SPS = ".sps";


  /**
   * Function name: !xtor
   * Constructor for the class.
   */
  private static final String FUNCNAME_XTOR = "LocalIdPCfg";

  public LocalIdPCfg()
  {
    if (LogUtils.isTrace(s_logger)) LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);

    if (LogUtils.isTrace(s_logger)) LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
  }


  /**
   * Method <i>init</i> implements the same method from
   * <code>SAMLProviderCfg</code> interface; it reads the
   * identity provider id and the configuration location
   * from the passed parameters and then loads the
   * configuration from that location.
   * <br>
   * Any error during the parameters reading results in
   * throwing of <code>ConfigurationException</code>.
   * 
   * @param  params Identity provider configuration parameters
   * @throws ConfigurationException if there is an error in configuration parameters
   */
  private static final String FUNCNAME_INIT = "init";
  
  
  public void init(final Properties params)
    throws ConfigurationException
  {
    if (LogUtils.isTrace(s_logger)) LogUtils.entering(s_logger, s_className, FUNCNAME_INIT, new Object[] {params});

    //  First, the identity provider ID.
    String idpId = params.getProperty( PARAM_PREFIX + "id", null);

    if (( idpId == null) || ( idpId.length() < 1))
      throw new ConfigurationException( "Required parameter [" + PARAM_PREFIX + "id" + "] is not specified.", AuthErrors.CONFIG_ERROR);

    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_INIT, "IdP Id [%s]", idpId);

    //  OK, the id of the identiy provider is specified. Identity provider
    //  configuration is specified in the properties file pointed by
    //  oracle.beehive.authentication.saml.provider.cfg.location
    //  property. We need to load them from it.
    String cfgLoc = params.getProperty( PARAM_PREFIX + "cfg.location", null);

    if (( cfgLoc == null) || ( cfgLoc.length() < 1))
      throw new ConfigurationException( "Required parameter [" + PARAM_PREFIX + "cfg.location" + "] is not specified.", AuthErrors.CONFIG_ERROR);

    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_INIT, "Configuration location [%s]", cfgLoc);

    //  We can now load the configuration.
    Properties cfg = new Properties();
    InputStream is = null;

    try
    {
      if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_INIT, "Loading configuration...");

      URL url = new URL( cfgLoc);
      is = url.openStream();

      cfg.load( is);

      if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_INIT, "Configuration loaded.");
      if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_INIT, "%s", cfg);
    }

    catch (Exception e)
    {
      throw new ConfigurationException( "Error loading the configuration file [" + cfgLoc + "].", AuthErrors.CONFIG_ERROR, e);
    }
    finally
    {
      if ( is != null)
        try
        {
          is.close();
        }
        catch (Exception e)
        {
          //  We don't care...
        }
    }

    //  The configuration is loaded, we can process it.
    doReadCfg( idpId, cfg);

    if (LogUtils.isTrace(s_logger)) LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT, null);
  }
  
  
  /**
   * Function name: doReadCfg
   * The method processes the configuration read from the configuration file.
   * <br>
   * Any error during the parameters reading results in
   * throwing of <code>ConfigurationException</code>.
   * 
   * @param id identity provider id.
   * @param props configuration properties
   * @postcondition The method sets values to all internal variables needed for identity provider operations.
   * @throws ConfigurationException if there is an error in configuration parameters
   */
  private static final String FUNCNAME_DO_READ_CFG = "doReadCfg";
  
  
  private void doReadCfg(final String id,
                         final Properties props)
  {
    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DO_READ_CFG, "Reading configuration for SAML IdP with id [%s].", id);

    //  First, set the id to its native value.
    m_id = id;

    //  URL encode the id.
    String encodedId = null;

    try
    {
      encodedId = URLEncoder.encode( id, "UTF-8");
    }
    catch ( Exception e)
    {
      throw new ConfigurationException( "Identity provider id [" + id + "] could not be encoded.", AuthErrors.INITIALIZATION_ERROR, e);
    }

    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DO_READ_CFG, "%s", encodedId);

    //  Now create buffer for key names.
    StringBuffer buf = new StringBuffer( 64);

    buf.append( PARAM_PREFIX);
    buf.append( encodedId);
    buf.append( PARAM_URL);

    String key = buf.toString();

    m_url = props.getProperty( key, null);

    if (( m_url == null) || ( m_url.length() < 1))
      throw new ConfigurationException( "Missing configuration key [" + key + "].", AuthErrors.CONFIG_ERROR);

    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DO_READ_CFG, "%s.url [%s].", id, m_url);

    //  Move to the certificate location.
    buf.setLength( 0);
    buf.append( PARAM_PREFIX);
    buf.append( encodedId);
    buf.append( PARAM_CERTIFICATE);

    key = buf.toString();
	
    String certLoc = props.getProperty( key, null);

    if (( certLoc == null) || ( certLoc.length() < 1))
      throw new ConfigurationException( "Missing configuration key [" + key + "].", AuthErrors.CONFIG_ERROR);

    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DO_READ_CFG, "%s.certificate [%s].", id, certLoc);

    m_certificate = SPCryptoUtils.doReadCertificate( certLoc);

    //  Move to the private key location.
    buf.setLength( 0);
    buf.append( PARAM_PREFIX);
    buf.append( encodedId);
    buf.append( PARAM_PRIVATE_KEY);

    key = buf.toString();

    String keyLoc = props.getProperty( key, null);

    if (( keyLoc == null) || ( keyLoc.length() < 1))
      throw new ConfigurationException( "Missing configuration key [" + key + "].", AuthErrors.CONFIG_ERROR);

    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DO_READ_CFG, "%s.key [%s].", id, keyLoc);

    m_privateKey = SPCryptoUtils.doReadPrivateKey( keyLoc);

    //  Read all service provider descriptors for service providers known to this identity provider.

    //  Move to the list of service provider ids.
    buf.setLength( 0);
    buf.append( PARAM_PREFIX);
    buf.append( encodedId);
    buf.append( PARAM_SPS);

    key = buf.toString();

    String raw = props.getProperty( key, null);

    if (( raw != null) && ( raw.length() > 0))
    {
      //  Process the configuration.
      String[] spIds = doProcessSpIds( raw);

      //  For each service provider...
      for (int i = 0; i < spIds.length; i++)
      {
        SAMLProviderDesc desc = doReadSpDesc( spIds[i], props);

        //  Save it to the collection of known service provider descriptors.
        m_spDescs.put( desc.getId(), desc);
      }
    }
  }
  
  
  /**
   * 
   * Function name: doProcessSpIds
   * The method processes raw input string with space separated
   * service provider ids.
   * 
   * @param raw input string with service provider ids
   * @return separate service provider ids
   */
  private static final String FUNCNAME_DO_PROCESS_SP_IDS = "doProcessSpIds";
  
  
  private static String[] doProcessSpIds(final String raw)
  {
    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DO_PROCESS_SP_IDS, "Processing SPs [%s].", raw);

    //  Create the string tokenizer to tokenize the input string.
    StringTokenizer tokenizer = new StringTokenizer( raw, " ");

    //  Create the result array.
    String[] result = new String[tokenizer.countTokens()];

    //  Now tokenize one element after another.
    int cnt = 0;

    while ( tokenizer.hasMoreTokens())
    {
      String id = tokenizer.nextToken();

      result[cnt++] = id.trim();
    }

    return result;
  }
  
  
  /**
   * Function name: doReadSpDesc
   * In case we have service provider id it is fairly easy to obtain
   * its descriptor. This function does this. The description is read
   * using the id, as described in the description of the class.
   * The description is a nested class.
   * 
   * @param id service provider id
   * @param props identity provider configuration properties
   * @return service provider description
   */
  private static final String FUNCNAME_DO_READ_SP_DESC = "doReadSpDesc";
  
  
  private SAMLProviderDesc doReadSpDesc(final String id,
                              final Properties props)
  {
    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DO_READ_SP_DESC, "Processing SP description with id [%s].", id);

    //  Create buffer for keys.
    StringBuffer buf = new StringBuffer( 64);

    //  URL encode the id.
    String encodedId = null;

    try
    {
      encodedId = URLEncoder.encode( id, "UTF-8");
    }
    catch ( Exception e)
    {
      throw new ConfigurationException( "Service provider id [" + id + "] could not be encoded.", AuthErrors.INITIALIZATION_ERROR, e);
    }

    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DO_READ_SP_DESC, "%s", encodedId);

    //  Step one, provide id; we already have it...

    //  ...step two and three, get service provider url and certificate location.
    buf.append( PARAM_PREFIX);
    buf.append( encodedId);
    buf.append( PARAM_URL);

    String key = buf.toString();

    String url = props.getProperty( key, null);

    if (( url == null) || ( url.length() < 1))
      throw new ConfigurationException( "Missing configuration key [" + key + "].", AuthErrors.CONFIG_ERROR);

    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DO_READ_SP_DESC, "%s.url [%s].", id, url);

    //  Move to the certificate.
    buf.setLength( 0);
    buf.append( PARAM_PREFIX);
    buf.append( encodedId);
    buf.append( PARAM_CERTIFICATE);

    key = buf.toString();

    String certLoc = props.getProperty( key, null);

    if (( certLoc == null) || ( certLoc.length() < 1))
      throw new ConfigurationException( "Missing configuration key [" + key + "].", AuthErrors.CONFIG_ERROR);

    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DO_READ_SP_DESC, "%s.certificate [%s].", id, certLoc);

    X509 cert = SPCryptoUtils.doReadCertificate( certLoc);

    //  We can now create the descriptor.
    return new SPDesc( id, url, cert);
  }


  /**
   * <i>destroy()</i> de-allocates internal properties.
   * @postcondition The collection of service provider descriptors, identity
   *                provider url, identity provider certificate and identity
   *                provider private key are null; the identity provider id
   *                is kept.
   */
  private static final String FUNCNAME_DESTROY = "destroy";
  
  
  public void destroy()
  {
    //  Identity provider url destroyed by setting the reference to null.
    m_url = null;

    //  Identity provider certificate likewise...
    m_certificate = null;

    //  ...as identity provider key likewise, after erasing it.
    if ( m_privateKey != null)
    {
      m_privateKey.erase();
      m_privateKey = null;
    }
    
    //  Now destroy also all service provider descriptors.
    Collection<SAMLProviderDesc> descs = m_spDescs.values();
    SAMLProviderDesc desc              = null;

    //  Iterate through the collection of service provider descriptors.
    for ( Iterator<SAMLProviderDesc> i = descs.iterator(); i.hasNext();)
    {
      desc = i.next();

      //  Destroy the descriptor.
      desc.destroy();
    }

    m_spDescs.clear();
    m_spDescs = null;

    if (LogUtils.isDebug(s_logger)) LogUtils.debug( s_logger, s_className, FUNCNAME_DESTROY, "IdP configuration with id [%s] destroyed.", m_id);

    return;
  }


  /**
   * Method returns <i>SAMLProviderDesc</i> given by the
   * service provider unique id.
   * 
   * @param id service provider unique id
   * 
   * @return service provider descriptor or null
   */
  public SAMLProviderDesc getSPDesc(final String id)
  {
    return m_spDescs.get(id);
  }
  
  
  /**
   * Method returns all <i>SAMLProviderDesc</i>s known by
   * this identity provider.
   * 
   * @return all descriptors of known service providers
   */
  public SAMLProviderDesc[] getSPDescs()
  {
    Collection<SAMLProviderDesc> col = m_spDescs.values();
    SAMLProviderDesc[] descs         = new SAMLProviderDesc[col.size()];

    col.toArray(descs);

    return descs;
  }


  /**
   * Currently does nothing.
   * 
   * @param  name parameter name
   * @return always null
   */
  public String get(final String name)
  {
    return null;
  }


  /**
   * Getter method for private key of the identity provider.
   * 
   * @return identity provider private key
   */
  public PrivateKey getPrivKey()
  {
    return m_privateKey;
  }


  /**
   * Getter method for the identity provider certificate.
   * 
   * @return identity provider certificate
   */
  public X509 getCert()
  {
    return m_certificate;
  }


  /**
   * Getter method for the identitiy provider id.
   * 
   * @return the id of identity provider
   */
  public String getId()
  {
    return m_id;
  }


  /**
   * Getter method for the identity provider url.
   * 
   * @return the url of identity provider
   */
  public String getUrl()
  {
    return m_url;
  }


  /**
   * Returns name of the class representing this
   * identity provider configuration.
   * 
   * @return name of the class
   */
  @Override
  public String toString()
  {
    return s_className;
  }
  
  
  //  Identity provider id.
  private String m_id = null;


  //  Identity provider url.
  private String m_url = null;


  //  Identity provider signing certificate.
  private X509 m_certificate = null;


  //  Identity provider private key.
  private PrivateKey m_privateKey = null;


  //  Collection of service provider descriptors known by this identity provider.
  private Map<String,SAMLProviderDesc> m_spDescs = new HashMap<String,SAMLProviderDesc>();


  /**
   * This static nested class represents the service provider
   * descriptor. Each identity provider knows other service
   * providers. For each known provider the descriptor
   * containing provider id, url and its certificate is kept. 
   */
  private static class SPDesc implements SAMLProviderDesc
  {
    /**
     * Constructor of the class receives service provider id,
     * url and its certificate as arguments.
     * 
     * @param id service provider id
     * @param url service provider url
     * @param cert service provider certificate
     */
    public SPDesc(final String id, final String url,
                  final X509 cert)
    {
      m_id          = id;
      m_url         = url;
      m_certificate = cert;
    }


    /**
     * Method initializes the descriptor with parameters passed in <i>params</i>.
     * 
     * @param  params descriptor parameters
     * @throws ConfigurationException isn't thrown because there are no configuration parameters
     */
    public void init(final Properties params)
      throws ConfigurationException
    {
    }


    /**
     * Method does nothing; the descriptor keeps its properties.
     */
    public void destroy()
    {
    }


    /**
     * Method returns service provider certificate.
     *  
     * @return service provider certificate
     */
    public X509 getCert()
    {
      return m_certificate;
    }
  
  
    /**
     * Method returns id of the service provider.
     * 
     * @return service provider id
     */
    public String getId()
    {
      return m_id;
    }
  
  
    /**
     * Method returns url of the service provider.
     * 
     * @return service provider url
     */
    public String getUrl()
    {
      return m_url;
    }
  
  
    //  Private field - id of the service provider
    private String m_id = null;


    //  Private field - url of the service provider
    private String m_url = null;


    //  Private field - certificate of the service provider
    private X509 m_certificate = null;
  }
}
