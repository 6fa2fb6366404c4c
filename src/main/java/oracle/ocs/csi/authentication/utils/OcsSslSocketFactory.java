/*
 * An SSLSocketFactory that builds a JSSE SSLContext from a trust store and an optional client key
 * store, then delegates every createSocket call to the resulting factory. The no-argument path,
 * used by getDefault, takes its settings from the OcsSslConfig named at the top of the calling
 * thread's stack. If no such config exists, it reads the JVM-wide system properties that setupEnv
 * writes. Initialization failures are not thrown. They are kept in m_e, and each createSocket
 * later throws an IOException carrying that stack trace, while the cipher suite queries return
 * empty arrays.
 */
package oracle.ocs.csi.authentication.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.ocs.csi.authentication.saml.impl.SamlUtils;

public class OcsSslSocketFactory extends SSLSocketFactory
{
  // Obtain the init status
  public boolean isInit()
  {
    // True only when init reached the end of its try block and the JSSE factory was stored.
    return m_init;
  }

  // Constructor
  public OcsSslSocketFactory()
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
    }

    // Selects either the per-thread config or the system properties, depending on
    // OcsSslConfig.peekCfgName at this moment.
    init();

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }
  }

  // Constructor
  public OcsSslSocketFactory(String trustStoreLoc, String trustStoreType, String trustStorePwd, String trustManAlg,
                             String keyStoreLoc, String keyStoreType, String keyStorePwd, String keyManAlg)
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
    }

    // A null password string becomes an empty char array, so init always receives non-null
    // password arrays from this constructor.
    init(trustStoreLoc, trustStoreType, ((trustStorePwd != null) ? trustStorePwd.toCharArray() : EMPTY_VALUE.toCharArray()),
         trustManAlg,
         keyStoreLoc, keyStoreType, ((keyStorePwd != null) ? keyStorePwd.toCharArray() : EMPTY_VALUE.toCharArray()),
         keyManAlg);

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }
  }

  // Initialize the OcsSslSocketFactory object
  private void init()
  {
    String trustStoreType = null;
    String trustStoreLoc = null;
    char[] trustStorePwd = null;
    String trustManAlg = null;
    String keyStoreType = null;
    String keyStoreLoc = null;
    char[] keyStorePwd = null;
    String keyManAlg = null;

    // Check for per-thread cfg
    // We assume the requester of this internal object is the same user thread
    // that started the creation process due to new socket creation requirement
    // Hence, we utilize a ThreadLocal to maintain the cfgName
    String cfgName = OcsSslConfig.peekCfgName();
    // Example: with a pushed name of "ldap" that is not registered, or with an empty name, cfg
    // stays null and the else branch reads the system properties.
    OcsSslConfig cfg = null;
    if ((cfgName != null) && (cfgName.length() > 0))
    {
      cfg = OcsSslConfig.getCfg(cfgName);
    }
    if (cfg != null)
    {
      // Per-thread specific SSL configuration
      trustStoreType = cfg.getTrustStoreType();
      trustStoreLoc = cfg.getTrustStore();
      // The getters return clones, so the destroyChars calls at the end of this method act on
      // these local copies and not on the arrays stored in the config.
      trustStorePwd = cfg.getTrustStorePwd();
      trustManAlg = cfg.getTrustStoreAlg();

      keyStoreType = cfg.getKeyStoreType();
      keyStoreLoc = cfg.getKeyStore();
      keyStorePwd = cfg.getKeyStorePwd();
      keyManAlg = cfg.getKeyStoreAlg();
    }
    else
    {
      // Standard configuration setup with the System properties
      trustStoreType = System.getProperty(OCS_TRUST_STORE_TYPE);
      // A missing password property yields an empty array instead of null, because EMPTY_VALUE is
      // the default passed here.
      trustStoreLoc = System.getProperty(OCS_TRUST_STORE);
      trustStorePwd = System.getProperty(OCS_TRUST_STORE_PWD, EMPTY_VALUE).toCharArray();
      trustManAlg = System.getProperty(OCS_TRUST_MAN_ALG);

      keyStoreType = System.getProperty(OCS_KEY_STORE_TYPE);
      keyStoreLoc = System.getProperty(OCS_KEY_STORE);
      keyStorePwd = System.getProperty(OCS_KEY_STORE_PWD, EMPTY_VALUE).toCharArray();
      keyManAlg = System.getProperty(OCS_KEY_MAN_ALG);
    }

    // The locals are handed to the argument-taking init while still intact. They are only passed
    // to destroyChars after it returns.
    init(trustStoreLoc, trustStoreType, trustStorePwd, trustManAlg,
         keyStoreLoc, keyStoreType, keyStorePwd, keyManAlg);

    Utilities.destroyChars(trustStorePwd);
    Utilities.destroyChars(keyStorePwd);
  }

  // Argumented initialization of the OcsSslSocketFactory object
  private void init(String trustStoreLoc, String trustStoreType, char[] trustStorePwd, String trustManAlg,
                    String keyStoreLoc, String keyStoreType, char[] keyStorePwd, String keyManAlg)
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_INIT, null);
    }

    if (LogUtils.isDebug(s_logger))
    {
      // Passwords are logged only as ***** or null, never as their content.
      LogUtils.debug(s_logger, s_className, FUNCNAME_INIT,
                     "Trust Store [%s].\nTrust Store Type [%s].\nTrust Store Password [%s].\nTrust Manager Algorithm [%s].",
                     trustStoreLoc, trustStoreType, ((trustStorePwd != null) ? "*****" : "null"), trustManAlg);
      LogUtils.debug(s_logger, s_className, FUNCNAME_INIT,
                     "Key Store [%s].\nKey Store Type [%s].\nKey Store Password [%s].\nKey Manager Algorithm [%s].",
                     keyStoreLoc, keyStoreType, ((keyStorePwd != null) ? "*****" : "null"), keyManAlg);
    }

    FileInputStream ists = null;
    FileInputStream isks = null;
    try
    {
       // Install the OraclePkiProvider
       SamlUtils.installOraclePkiProvider();

      // Overall trust stores determined as either
      // 1. Argumented
      // 2. Reading from OCS settings
      
      KeyStore trustStore = KeyStore.getInstance(trustStoreType);
      // The trust store is required on this path. A null or invalid location or type makes one of
      // these calls throw, and the catch block records that failure.
      ists = new FileInputStream(trustStoreLoc);

      // Load the trust store
      trustStore.load(ists, (trustStorePwd != null) ? trustStorePwd : EMPTY_VALUE.toCharArray());

      // Load the trust manager factory
      String tmfAlg = (trustManAlg != null) ? trustManAlg : TrustManagerFactory.getDefaultAlgorithm();
      // A null trustManAlg falls back to TrustManagerFactory.getDefaultAlgorithm.
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlg);
      tmf.init(trustStore);

      // Load the trust manager
      TrustManager[] tm = tmf.getTrustManagers();

      // km stays null when no key store location is given. SSLContext.init then uses its default
      // key manager lookup, and this code supplies no client certificate.
      KeyManager[] km = null;
      if ((keyStoreLoc != null) && (keyStoreLoc.length() > 0))
      {
        // The key stores are used for client certificates during the SSL handshake
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // The key store is opened only for a non-empty location, so an empty string is treated the
        // same as null.
        isks = new FileInputStream(keyStoreLoc);
  
        // Load the key store
        keyStore.load(isks, (keyStorePwd != null) ? keyStorePwd : EMPTY_VALUE.toCharArray());
  
        // Load the key manager factory
        String kmfAlg = (keyManAlg != null) ? keyManAlg : KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfAlg);
        // The same password both unlocks the key store and recovers the private keys inside it.
        kmf.init(keyStore, (keyStorePwd != null) ? keyStorePwd : EMPTY_VALUE.toCharArray());

        // Load the key manager
        km = kmf.getKeyManagers();
      }

      // Initialize the SSL context
      SSLContext ctx = SSLContext.getInstance(SSL);
      // A null SecureRandom makes the context use the platform default source of randomness. The
      // protocol name comes from the SSL constant.
      ctx.init(km, tm, null);

      // Extract the factory object
      m_factory = ctx.getSocketFactory();
      // Set last, after the factory is stored, so isInit never reports success for a partial
      // setup.
      m_init = true;
      m_e = null;
    }
    catch (Exception e)
    {
      // The exception is swallowed here. m_factory is assigned only on success, so it remains
      // null, and every later createSocket call reports this stored exception.
      m_init = false;
      m_e = e;
      if (LogUtils.isDebug(s_logger))
      {
        LogUtils.debug(s_logger, s_className, FUNCNAME_INIT,
                       "Failed to initialize the OcsSslSocketFactory.  Detail [\n%s\n].\n", StackTracer.getStackTrace(e));
      }
    }
    finally
    {
      // Both streams are closed whether loading succeeded or not, and errors from close are
      // ignored so they cannot replace the outcome of the try block.
      if (ists != null)
      {
        try
        {
          ists.close();
        }
        catch (Exception e)
        {
          // Ignore
        }
      }
      if (isks != null)
      {
        try
        {
          isks.close();
        }
        catch (Exception e)
        {
          // Ignore
        }
      }
    }

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT, null);
    }
  }

  // Obtain the default factory object
  public synchronized static SocketFactory getDefault()
  {
    // Each call builds a new instance rather than caching one, so every factory reflects the
    // calling thread's config stack and the system properties as they stand at that moment.
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_GET_DEFAULT, null);
    }

    OcsSslSocketFactory factory = new OcsSslSocketFactory();

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_DEFAULT, null);
    }

    return factory;
  }

  // Setup the environment
  public static void setupEnv(String trustStoreLoc, String trustStoreType, String trustStorePwd, String trustManAlg,
                              String keyStoreLoc, String keyStoreType, String keyStorePwd, String keyManAlg)
  {
    // Only non-null, non-empty values are written. A null or empty argument leaves any earlier
    // value of that property in place. System properties are shared by the whole JVM, so they
    // affect every thread that has no per-thread config.
    if ((trustStoreType != null) && (trustStoreType.length() > 0))
    {
      System.setProperty(OCS_TRUST_STORE_TYPE, trustStoreType);
    }

    if ((trustStoreLoc != null) && (trustStoreLoc.length() > 0))
    {
      System.setProperty(OCS_TRUST_STORE, trustStoreLoc);
    }
    
    if ((trustStorePwd != null) && (trustStorePwd.length() > 0))
    {
      System.setProperty(OCS_TRUST_STORE_PWD, trustStorePwd);
    }
    
    if ((trustManAlg != null) && (trustManAlg.length() > 0))
    {
      System.setProperty(OCS_TRUST_MAN_ALG, trustManAlg);
    }

    if ((keyStoreType != null) && (keyStoreType.length() > 0))
    {
      System.setProperty(OCS_KEY_STORE_TYPE, keyStoreType);
    }

    if ((keyStoreLoc != null) && (keyStoreLoc.length() > 0))
    {
      System.setProperty(OCS_KEY_STORE, keyStoreLoc);
    }
    
    if ((keyStorePwd != null) && (keyStorePwd.length() > 0))
    {
      System.setProperty(OCS_KEY_STORE_PWD, keyStorePwd);
    }
    
    if ((keyManAlg != null) && (keyManAlg.length() > 0))
    {
      System.setProperty(OCS_KEY_MAN_ALG, keyManAlg);
    }
  }

  // Create a new socket
  public Socket createSocket() throws IOException
  {
    // Guards against an uninitialized factory. The IOException message embeds the stack trace of
    // the init failure, or the text null when no failure was recorded.
    if (m_factory == null)
    {
      StringBuilder buffer = new StringBuilder(1024);
      buffer.append("Factory is not initialized [\n");
      buffer.append((m_e != null) ? StackTracer.getStackTrace(m_e) : "null");
      buffer.append("\n].");
      throw new IOException(buffer.toString());
    }
    return m_factory.createSocket();
  }

  // Create a new socket
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
  {
    // Identical guard to the other createSocket overloads. This layered form wraps an existing
    // socket s and hands autoClose through unchanged.
    if (m_factory == null)
    {
      StringBuilder buffer = new StringBuilder(1024);
      buffer.append("Factory is not initialized [\n");
      buffer.append((m_e != null) ? StackTracer.getStackTrace(m_e) : "null");
      buffer.append("\n].");
      throw new IOException(buffer.toString());
    }
    return m_factory.createSocket(s, host, port, autoClose);
  }

  // Obtain the default cipher suites
  public String[] getDefaultCipherSuites()
  {
    // Returns an empty array instead of throwing when init failed, so callers that only query
    // suites still work.
    return (m_factory != null) ? m_factory.getDefaultCipherSuites() : new String[0];
  }

  // Obtain the supported cipher suites
  public String[] getSupportedCipherSuites()
  {
    // Same empty-array fallback as getDefaultCipherSuites.
    return (m_factory != null) ? m_factory.getSupportedCipherSuites() : new String[0];
  }

  // Create a new socket
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException
  {
    // Same guard as the other createSocket overloads before the call is delegated.
    if (m_factory == null)
    {
      StringBuilder buffer = new StringBuilder(1024);
      buffer.append("Factory is not initialized [\n");
      buffer.append((m_e != null) ? StackTracer.getStackTrace(m_e) : "null");
      buffer.append("\n].");
      throw new IOException(buffer.toString());
    }
    return m_factory.createSocket(host, port);
  }

  // Create a new socket
  public Socket createSocket(InetAddress host, int port) throws IOException
  {
    // Same guard as the other createSocket overloads before the call is delegated.
    if (m_factory == null)
    {
      StringBuilder buffer = new StringBuilder(1024);
      buffer.append("Factory is not initialized [\n");
      buffer.append((m_e != null) ? StackTracer.getStackTrace(m_e) : "null");
      buffer.append("\n].");
      throw new IOException(buffer.toString());
    }
    return m_factory.createSocket(host, port);
  }

  // Create a new socket
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
  {
    // Same guard as the other createSocket overloads before the call is delegated.
    if (m_factory == null)
    {
      StringBuilder buffer = new StringBuilder(1024);
      buffer.append("Factory is not initialized [\n");
      buffer.append((m_e != null) ? StackTracer.getStackTrace(m_e) : "null");
      buffer.append("\n].");
      throw new IOException(buffer.toString());
    }
    return m_factory.createSocket(host, port, localHost, localPort);
  }

  // Create a new socket
  public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException
  {
    // Same guard as the other createSocket overloads before the call is delegated.
    if (m_factory == null)
    {
      StringBuilder buffer = new StringBuilder(1024);
      buffer.append("Factory is not initialized [\n");
      buffer.append((m_e != null) ? StackTracer.getStackTrace(m_e) : "null");
      buffer.append("\n].");
      throw new IOException(buffer.toString());
    }
    return m_factory.createSocket(host, port, localHost, localPort);
  }

  private static final String s_className = OcsSslSocketFactory.class.getName();
  private static Logger s_logger = Logger.getLogger(s_className);

  // Internal use only
  private static final String FUNCNAME_XTOR = "OcsSslSocketFactory";
  private static final String FUNCNAME_INIT = "init";
  private static final String FUNCNAME_GET_DEFAULT = "getDefault";

  /**
   * The protocol name passed to SSLContext.getInstance when the context is built.
   */
  private static final String SSL = "SSL";
  /**
   * Serves as the password wherever none was supplied, whether from a null argument or a missing
   * property.
   */
  private static final String EMPTY_VALUE = "";

  // System Property Names
  public static final String OCS_TRUST_STORE = "beehive.security.truststore";
  /**
   * Together with OCS_TRUST_STORE above, these names are read by the no-argument init and written
   * by setupEnv.
   */
  public static final String OCS_TRUST_STORE_TYPE = "beehive.security.truststore.type";
  public static final String OCS_TRUST_STORE_PWD = "beehive.security.truststore.cred";
  public static final String OCS_TRUST_MAN_ALG = "beehive.security.truststore.alg";
  public static final String OCS_KEY_STORE = "beehive.security.keystore";
  public static final String OCS_KEY_STORE_TYPE = "beehive.security.keystore.type";
  public static final String OCS_KEY_STORE_PWD = "beehive.security.keystore.cred";
  public static final String OCS_KEY_MAN_ALG = "beehive.security.keystore.alg";

  // Internal variables
  private SSLSocketFactory m_factory = null;
  /**
   * m_init and m_e are set together, so success leaves m_e null and failure leaves m_init false.
   */
  private boolean m_init = false;
  private Exception m_e = null;
}
