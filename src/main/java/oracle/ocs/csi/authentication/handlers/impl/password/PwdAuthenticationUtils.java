/*
 * Authenticates a user name and password through JAAS and maps user names to resolved names,
 * either from a database procedure or from a map in the JAAS options. authenticate checks the
 * password, resolves the principal, and picks the login configuration from the principal's type.
 * It then confirms that type fits the configuration, runs a LoginContext with a callback handler
 * holding the credentials, and clears that handler afterwards. lookup either reads the lazily
 * loaded test map or calls auth_pkg.lookup_username on a DataSource shared by all callers. That
 * DataSource is initialised once under m_guard, and the test map is published through a volatile
 * field. getConfigData reads the data source name from the first entry of a JAAS configuration.
 */
package oracle.ocs.csi.authentication.handlers.impl.password;

import static oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import oracle.csi.CsiException;
import oracle.csi.Principal;
import java.sql.Types;
import oracle.ocs.authentication.csi.util.AuthenticationUtil;
import oracle.ocs.authentication.csi.util.LogonRecordUtil;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthenticationException;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.UsrPwdCallbackHandler;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.StringPair;
import oracle.ocs.csi.authentication.utils.AuthenticationTimer;

public class PwdAuthenticationUtils
{
  private static final String s_className =
    PwdAuthenticationUtils.class.getName();

  private static Logger s_logger = Logger.getLogger(s_className);

  /**
   * Method names passed to the entry, exit and debug log helpers so that trace lines can be
   * matched to the method that wrote them.
   */
  private static final String FUNCNAME_AUTHENTICATE = "authenticate";
  private static final String FUNCNAME_LOOKUP = "lookup";
  private static final String FUNCNAME_GET_TEST_DATA = "getTestData";
  private static final String FUNCNAME_GET_CONFIG_DATA = "getConfigData";
  private static final String FUNCNAME_INIT_DATA_SOURCE = "initDataSource";
  private static final String FUNCNAME_RESOLVE_JAAS_CFG = "resolveJaasConfig";
  private static final String FUNCNAME_JAAS_CFG_PCPL_TYPE_CHECK = "jaasConfigPrincipalTypeCheck";

  /**
   * Default password configuration; authenticate replaces it by principal type, and getTestData
   * reads the LookupMap option from it.
   */
  public static final String JAAS_CONFIG_NAME =
    "beehive-auth-framework-password";

  public static final String PWD7BIT_JAAS_CONFIG_NAME =
    "beehive-auth-framework-protocol";

  /**
   * Null on purpose: when getConfigData returns this, lookup given that null falls back to the
   * resource manager's default data source.
   */
  public static final String AUTH_DATA_SOURCE = null;

  public static final String JAAS_CFG_OPT_DATA_SOURCE =
    "beehive.auth.datasource";

  public static final String JAAS_CFG_OPT_DEFAULT_DATA_SOURCE =
    "data_source_name";

  private static final String CLASS_PATH_RESOURCE_MANAGER =
    "oracle.ocs.framework.service.ResourceManager";

  /**
   * A data source name equal to this makes lookup answer from the in-memory test map and never
   * touch the database.
   */
  private static final String TEST_DATA_SOURCE = "test.loginmodule";

  /**
   * JAAS option whose value StringPair.parse turns into user-to-resolved-user pairs for the test
   * map.
   */
  private static final String JAAS_CFG_OPT_LOOKUP = "LookupMap";

  private static final String AUTH_LOOKUP_USERNAME_API =
    "{call auth_pkg.lookup_username(?,?,?)}";

  /**
   * Lock object only; it serialises the first initialisation of m_dataSrc.
   */
  private static class Guard
  {
  }

  private static Guard m_guard = new Guard();

  /**
   * Shared by every caller. The first successful initialisation fixes it, so later lookup calls
   * reuse it whatever data source name they pass.
   */
  private static DataSource m_dataSrc = null;

  /**
   * Returns the resolved name for user, or null on the test path when the map has no entry.
   * Database and configuration failures propagate as unchecked AuthenticationException, and a
   * procedure that does not report success propagates as InvalidCredentialException.
   */
  public static String lookup(String user,
                              String dataSource)
  {
    if (isTrace(s_logger))
    {
      entering(s_logger,
               s_className,
               FUNCNAME_LOOKUP,
               new Object[]{user, dataSource});
    }

    if (dataSource != null &&
        dataSource.equals(TEST_DATA_SOURCE))
    {
      if (isDebug(s_logger))
      {
        debug(s_logger,
              s_className,
              FUNCNAME_LOOKUP,
              "Test data source [%s] specified.",
              dataSource);
      }

      // Loads the map on first use. If no JAAS configuration exists the field stays null, so each
      // later test lookup retries the load and returns null.
      if (m_testData == null)
      {
        getTestData(JAAS_CONFIG_NAME);
      }

      if (m_testData != null)
      {
        if (isDebug(s_logger))
        {
          debug(s_logger,
                s_className,
                FUNCNAME_LOOKUP,
                "Lookup username for user [%s].",
                user);
        }
        String uzer = m_testData.get(user);

        if (uzer != null)
        {
          if (isTrace(s_logger))
          {
            exiting(s_logger, s_className, FUNCNAME_LOOKUP, new Object[]{uzer});
          }

          return uzer;
        }
      }

      if (isTrace(s_logger))
      {
        exiting(s_logger, s_className, FUNCNAME_LOOKUP, new Object[]{null});
      }

      return null;
    }

    Connection connection = null;
    CallableStatement cstmt = null;

    try
    {
      // Check and initialise under the lock so that two first callers cannot both build the data
      // source. If initDataSource throws, the field stays null and the next call tries again.
      synchronized (m_guard)
      {
        if (m_dataSrc == null)
        {
          initDataSource(dataSource);
        }
      }

      connection = m_dataSrc.getConnection();

      if (isDebug(s_logger))
      {
        debug(s_logger,
              s_className,
              FUNCNAME_LOOKUP,
              "Data connection obtained; lookup username for user [%s].",
              user);
      }

      cstmt = connection.prepareCall(AUTH_LOOKUP_USERNAME_API);

      // A- call to the procedure
      cstmt.setString(1, user);
      // Out parameter 2 carries the resolved user name and out parameter 3 a status, where 1 means
      // success.
      cstmt.registerOutParameter(2, Types.VARCHAR);
      cstmt.registerOutParameter(3, Types.INTEGER);
      cstmt.execute();

      // B- retrieve the OUT Parameter
      int success = cstmt.getInt(3);

      // Any status other than 1, for example 0, is rejected before parameter 2 is read, so a
      // failed call never yields a partial name.
      if (success != 1)
      {
        throw new InvalidCredentialException("Unable to look up the device number because the procedure call failed.",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
      }

      String username = cstmt.getString(2);

      if (isTrace(s_logger))
      {
        exiting(s_logger,
                s_className,
                FUNCNAME_LOOKUP,
                new Object[]{username});
      }

      return username;
    }
    catch (NoSuchMethodException e)
    {
      throw new AuthenticationException("Unable to obtain the configured data source.",
                                        AuthErrors.FAILURE,
                                        e);
    }
    catch (ClassNotFoundException e)
    {
      throw new AuthenticationException("Unable to obtain the configured data source.",
                                        AuthErrors.FAILURE,
                                        e);
    }
    catch (IllegalAccessException e)
    {
      throw new AuthenticationException("Unable to obtain the configured data source.",
                                        AuthErrors.FAILURE,
                                        e);
    }
    catch (InvocationTargetException e)
    {
      throw new AuthenticationException("Unable to obtain the configured data source.",
                                        AuthErrors.FAILURE,
                                        e);
    }
    catch (SQLException e)
    {
      throw new AuthenticationException("Unable to connect to data source or unabled to execute the statement.",
                                        AuthErrors.FAILURE,
                                        e);
    }
    catch (NamingException e)
    {
      throw new AuthenticationException("Unable to find JNDI binding for the data source.",
                                        AuthErrors.FAILURE,
                                        e);
    }
    finally
    {
      // The statement is closed before its connection. Close errors are swallowed so they cannot
      // replace the value being returned or the exception already in flight.
      try
      {
        if (cstmt != null)
        {
          cstmt.close();
        }
      }
      catch (SQLException e)
      {
      }

      try
      {
        if (connection != null)
        {
          connection.close();
        }
      }
      catch (SQLException e)
      {
      }
    }
  }

  /**
   * A null source means the resource manager is loaded by reflection, which avoids a compile-time
   * dependency on it. Its singleton's getDataSource is then asked for the fixed default name. Any
   * other source is treated as a JNDI name. Callers must hold m_guard.
   */
  private static void initDataSource(String source) throws
  NamingException, SQLException, ClassNotFoundException, NoSuchMethodException,
  InvocationTargetException, IllegalAccessException
  {
    if (isTrace(s_logger))
    {
      entering(s_logger,
               s_className,
               FUNCNAME_INIT_DATA_SOURCE,
               new Object[]{source});
    }

    if (source == null)
    {
      String defaultDSName = "beehive_datasource";

      if (isDebug(s_logger))
      {
        debug(s_logger,
              s_className,
              FUNCNAME_INIT_DATA_SOURCE,
              "Data source is not specified.  Data source [%s] will be looked up from class [%s].",
              defaultDSName,
              CLASS_PATH_RESOURCE_MANAGER);
      }

      // Obtain the data source
      Class resMgr = Class.forName(CLASS_PATH_RESOURCE_MANAGER);
      Class[] paramTypes = {String.class};
      // getInstance is static, so the receiver passed to invoke is ignored; the result is the
      // instance that getDataSource is then called on.
      Method instance = resMgr.getMethod("getInstance");
      Object resMgrInstance = instance.invoke(resMgr);

      Method getDataSource = resMgr.getMethod("getDataSource", paramTypes);
      m_dataSrc = (DataSource)getDataSource.invoke(resMgrInstance, defaultDSName);
    }
    else
    {
      InitialContext ic = new InitialContext();
      m_dataSrc = (DataSource)ic.lookup(source);
    }

    if (isTrace(s_logger))
    {
      exiting(s_logger,
              s_className,
              FUNCNAME_INIT_DATA_SOURCE,
              null);
    }
  }

  /**
   * Always returns a one-element array. Its element is null whenever no configuration, no entry or
   * no usable option is found.
   */
  public static String[] getConfigData(String jaasCfg)
  {
    if (isTrace(s_logger))
    {
      entering(s_logger,
               s_className,
               FUNCNAME_GET_CONFIG_DATA,
               new Object[]{jaasCfg});
    }

    Configuration cfg = Configuration.getConfiguration();

    if (cfg == null)
    {
      if (isDebug(s_logger))
      {
        debug(s_logger,
              s_className,
              FUNCNAME_GET_CONFIG_DATA,
              "Jaas configuration [%s] is not found.",
              jaasCfg);
      }

      String[] output = new String[1];
      output[0] = AUTH_DATA_SOURCE;

      if (isTrace(s_logger))
      {
        exiting(s_logger,
                s_className,
                FUNCNAME_GET_CONFIG_DATA,
                new Object[]{LogUtils.strArryToString(output)});
      }

      return output;
    }

    // A configuration that does not know jaasCfg gives null here, which is handled the same way as
    // an empty array.
    AppConfigurationEntry[] entries = cfg.getAppConfigurationEntry(jaasCfg);

    if (entries == null || entries.length < 1)
    {
      if (isDebug(s_logger))
      {
        debug(s_logger,
              s_className,
              FUNCNAME_GET_CONFIG_DATA,
              "Jaas configuration [%s] is empty.",
              jaasCfg);
      }

      String[] output = new String[1];
      output[0] = AUTH_DATA_SOURCE;

      if (isTrace(s_logger))
      {
        exiting(s_logger,
                s_className,
                FUNCNAME_GET_CONFIG_DATA,
                new Object[]{LogUtils.strArryToString(output)});
      }

      return output;
    }

    String[] output = new String[1];

    // PWDAuth should only have 1 entry.  So, we just process the 1st configuration entry
    Map options = entries[0].getOptions();

    // Try the primary property name
    String value = (String)options.get(JAAS_CFG_OPT_DATA_SOURCE);

    // Empty strings count as absent. For example, options with beehive.auth.datasource set to ""
    // and data_source_name set to "jdbc/AuthDS" yield "jdbc/AuthDS".
    if (value != null && value.length() >= 1)
    {
      output[0] = value;
    }
    else
    {
      // Fall back to the alternate property name
      value = (String)options.get(JAAS_CFG_OPT_DEFAULT_DATA_SOURCE);

      if (value != null && value.length() >= 1)
      {
        output[0] = value;
      }
      else
      {
        output[0] = AUTH_DATA_SOURCE;
      }
    }

    if (isDebug(s_logger))
    {
      debug(s_logger,
            s_className,
            FUNCNAME_GET_CONFIG_DATA,
            "Parameter [%s] set to value [%s].",
            JAAS_CFG_OPT_DATA_SOURCE,
            output[0]);
    }

    if (isTrace(s_logger))
    {
      exiting(s_logger,
              s_className,
              FUNCNAME_GET_CONFIG_DATA,
              new Object[]{LogUtils.strArryToString(output)});
    }

    return output;
  }

  // published once filled, so that no lookup sees it half loaded
  private static volatile Map<String, String> m_testData = null;

  /**
   * Builds the whole map in a local variable and assigns the field only at the end. Two threads
   * loading at once each publish a complete map read from the same options.
   */
  private static void getTestData(String jaasCfg)
  {
    if (isTrace(s_logger))
    {
      entering(s_logger,
               s_className,
               FUNCNAME_GET_TEST_DATA,
               new Object[]{jaasCfg});
    }

    Map<String, String> testData = new HashMap<String, String>();

    Configuration cfg = Configuration.getConfiguration();

    if (cfg == null)
    {
      if (isDebug(s_logger))
      {
        debug(s_logger,
              s_className,
              FUNCNAME_GET_TEST_DATA,
              "Jaas configuration [%s] is not found.",
              jaasCfg);
      }

      if (isTrace(s_logger))
      {
        exiting(s_logger,
                s_className,
                FUNCNAME_GET_TEST_DATA,
                null);
      }

      return;
    }

    AppConfigurationEntry[] entries = cfg.getAppConfigurationEntry(jaasCfg);

    if (entries == null || entries.length < 1)
    {
      if (isDebug(s_logger))
      {
        debug(s_logger,
              s_className,
              FUNCNAME_GET_TEST_DATA,
              "Jaas configuration [%s] is empty.",
              jaasCfg);
      }

      if (isTrace(s_logger))
      {
        exiting(s_logger,
                s_className,
                FUNCNAME_GET_TEST_DATA,
                null);
      }

      return;
    }

    // PWDAuth should only have 1 entry.  So, we just process the 1st configuration entry
    Map options = entries[0].getOptions();

    String credz = (String)options.get(JAAS_CFG_OPT_LOOKUP);

    // With no LookupMap option, an empty map is still published, so later test lookups return null
    // without reloading.
    if (credz != null)
    {
      StringPair[] credPairs = StringPair.parse(credz);

      for (int i = 0; i < credPairs.length; i++)
      {
        if (isDebug(s_logger))
        {
          debug(s_logger,
                s_className,
                FUNCNAME_GET_TEST_DATA,
                "user [%s] => resolved user [%s].",
                credPairs[i].getName(),
                credPairs[i].getValue());
        }

        // A name that appears twice keeps its last value, since HashMap.put replaces the earlier
        // one.
        testData.put(credPairs[i].getName(), credPairs[i].getValue());
      }
    }
    m_testData = testData;

    if (isTrace(s_logger))
    {
      exiting(s_logger,
              s_className,
              FUNCNAME_GET_TEST_DATA,
              null);
    }
  }

  /**
   * Same as the four-argument form with isSurrogate set to false.
   */
  public static Principal authenticate(String username,
                                       char[] password,
                                       String jaasCfg)
  {
    return authenticate(username, password, jaasCfg, false);
  }

  /**
   * Returns the resolved principal after a successful login. That principal is null when the name
   * could not be resolved even though login succeeded. Every failure is reported as
   * InvalidCredentialException.
   */
  public static Principal authenticate(String username,
                                       char[] password,
                                       String jaasCfg,
                                       boolean isSurrogate)
  {
    // The timer push here is matched by the pop in the outer finally, so the timer stack stays
    // balanced even when authentication throws.
    if (AuthenticationTimer.isTimerEnabled())
    {
      AuthenticationTimer timer =
        AuthenticationTimer.pushTimer(s_className, FUNCNAME_AUTHENTICATE);
      timer.setStartTime(System.currentTimeMillis());
    }

    try
    {
      if (isTrace(s_logger))
      {
        entering(s_logger,
                 s_className,
                 FUNCNAME_AUTHENTICATE,
                 new Object[]{username, new LogUtils.ConfidentialInfo()});
      }

      // Rejected before any principal resolution or JAAS work is done.
      if (password == null)
      {
        throw new InvalidCredentialException("Unable to verify the provided credential because the password is null.",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
      }

      Principal resPcpl = null;

      try
      {
        resPcpl = AuthenticationUtil.resolvePrincipal(username);
      }
      catch (CsiException e)
      {
        throw new InvalidCredentialException("Unable to authenticate the user [" +
                                             username + "].",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL,
                                             e);
      }

      if (resPcpl != null)
      {
        // Only the default password configuration is swapped by type. An explicit configuration is
        // kept and must then pass the type check below.
        if (jaasCfg.equals(JAAS_CONFIG_NAME))
        {
          jaasCfg = resolveJaasConfig(resPcpl);
        }

        // Runs only for a resolved principal. An unresolved user skips the check and logs in with
        // jaasCfg as given.
        jaasConfigPrincipalTypeCheck(jaasCfg, resPcpl);
      }
      else
      {
        if (isDebug(s_logger))
        {
          debug(s_logger,
                s_className,
                FUNCNAME_AUTHENTICATE,
                "User [%s] could not be resolved.  Use jaas config [%s].",
                username,
                jaasCfg);
        }
      }

      LoginContext lc = null;

      // The handler holds the password and principal that the configured login modules ask for.
      // The cast in the finally below depends on it being a UsrPwdCallbackHandler.
      CallbackHandler callbackHandler =
        new UsrPwdCallbackHandler(username, password, resPcpl);

      try
      {
        if (isDebug(s_logger))
        {
          debug(s_logger,
                s_className,
                FUNCNAME_AUTHENTICATE,
                "Authenticating user [%s]...",
                username);
        }

        lc = new LoginContext(jaasCfg, callbackHandler);
        // Throws LoginException when a required module rejects the credentials; that is rethrown
        // below with the cause attached.
        lc.login();

        if (isDebug(s_logger))
        {
          debug(s_logger,
                s_className,
                FUNCNAME_AUTHENTICATE,
                "User [%s] is authenticated.",
                username);
        }
      }
      catch (LoginException e)
      {
        if (isDebug(s_logger))
        {
          debug(s_logger,
                s_className,
                FUNCNAME_AUTHENTICATE,
                "User [%s] could NOT be authenticated.",
                username);

          debug(s_logger,
                s_className,
                FUNCNAME_AUTHENTICATE,
                "%s",
                StackTracer.getStackTrace(e));
        }

        throw new InvalidCredentialException("Unable to authenticate the user [" +
                                             username + "].",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL,
                                             e);
      }
      finally
      {
        // release sensitive information
        ((UsrPwdCallbackHandler)callbackHandler).destroy();
      }

      if (isTrace(s_logger))
      {
        exiting(s_logger,
                s_className,
                FUNCNAME_AUTHENTICATE,
                null);
      }

      return resPcpl;
    }
    finally
    {
      if (AuthenticationTimer.isTimerEnabled())
      {
        AuthenticationTimer timer = AuthenticationTimer.popTimer();
        timer.setEndTime(System.currentTimeMillis());
      }
    }
  }

  public static String resolve(String user)
  {
    return resolve(user, JAAS_CONFIG_NAME);
  }

  /**
   * Returns user unchanged; jaasCfg does not affect the result.
   */
  public static String resolve(String user,
                               String jaasCfg)
  {
    return user;
  }

  /**
   * Only a principal of type PROTOCOL switches to the protocol configuration. Every other type, or
   * a null principal, keeps the default. For example, type "PROTOCOL" yields
   * beehive-auth-framework-protocol and type "PRIMARY" yields beehive-auth-framework-password.
   */
  private static String resolveJaasConfig(Principal pcpl)
  {
    if (isTrace(s_logger))
    {
      entering(s_logger,
               s_className,
               FUNCNAME_RESOLVE_JAAS_CFG,
               new Object[]{pcpl});
    }

    String jaasCfg = JAAS_CONFIG_NAME;

    if (pcpl != null)
    {
      String pType = LogonRecordUtil.getPrincipalType(pcpl.getPrincipalType());

      if (isDebug(s_logger))
      {
        debug(s_logger,
              s_className,
              FUNCNAME_RESOLVE_JAAS_CFG,
              "Principal [%s] is of type [%s].",
              pcpl.getName(),
              pType);
      }

      if ("PROTOCOL".equals(pType))
      {
        jaasCfg = PWD7BIT_JAAS_CONFIG_NAME;
      }

      if (isDebug(s_logger))
      {
        debug(s_logger,
              s_className,
              FUNCNAME_RESOLVE_JAAS_CFG,
              "JAAS Config name that will be used for authentication is [%s].",
              jaasCfg);
      }
    }

    if (isTrace(s_logger))
    {
      exiting(s_logger,
              s_className,
              FUNCNAME_RESOLVE_JAAS_CFG,
              null);
    }

    return jaasCfg;
  }

  /**
   * Passes silently when either argument is null. Otherwise it rejects a principal whose type
   * LogonRecordUtil cannot map. It also rejects a PRIMARY, PROTOCOL or VOICE principal paired with
   * any configuration other than its own. Types outside those three are accepted with any
   * configuration.
   */
  private static void jaasConfigPrincipalTypeCheck(String jaasConfig, 
                                                   Principal pcpl) throws InvalidCredentialException
  {    
    if (isTrace(s_logger))
    {
      entering(s_logger,
               s_className,
               FUNCNAME_JAAS_CFG_PCPL_TYPE_CHECK,
               new Object[]{jaasConfig,pcpl});
    }
    
    try
    {
      if(jaasConfig != null && pcpl != null)
      { 
        String pType = LogonRecordUtil.getPrincipalType(pcpl.getPrincipalType());
        
        if (pType == null)
        {
          if (isDebug(s_logger))
          {
            debug(s_logger,
                  s_className,
                  FUNCNAME_JAAS_CFG_PCPL_TYPE_CHECK,
                  "Invalid PrincipalType [%s].",
                  pType);                  
          }

          // pType is always null here, so the message reads "Invalid PrincipalType [null]."
          throw new InvalidCredentialException(String.format("Invalid PrincipalType [%s].", pType) ,
                                               AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL); 
        }
        else if ( ("PRIMARY".equals(pType) && !JAAS_CONFIG_NAME.equals(jaasConfig))
        ||        ("PROTOCOL".equals(pType) && !PWD7BIT_JAAS_CONFIG_NAME.equals(jaasConfig))
        ||    ("VOICE".equals(pType) && !"beehive-auth-framework-pin".equals(jaasConfig)))
        {
          if (isDebug(s_logger))
          {
            debug(s_logger,
                  s_className,
                  FUNCNAME_JAAS_CFG_PCPL_TYPE_CHECK,
                  "Invalid PrincipalType [%s] for JaasConfig [%s].",
                  pType,
                  jaasConfig);                  
          }

          throw new InvalidCredentialException(String.format("Invalid PrincipalType [%s] for JaasConfig [%s].", pType, jaasConfig) ,
                                               AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL); 
        }
      }
    }
    finally
    {
      // In a finally so that the trace exit is logged even when the check throws.
      if (isTrace(s_logger))
      {
        exiting(s_logger,
                s_className,
                FUNCNAME_JAAS_CFG_PCPL_TYPE_CHECK,
                null);
      }
    }
  }
}
