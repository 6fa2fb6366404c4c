/*
 * Supplies user passwords to a JAAS password callback, either by fetching an encrypted key through
 * a database stored procedure and decrypting it, or from user/password pairs held in the JAAS
 * configuration when the configured data source names the test source. The public getPassword
 * methods delegate to the nested helper's getPassword. That method reads settings from the JAAS
 * entry via getConfigData, calls lookup, and converts the resulting bytes to characters. lookup
 * answers test lookups itself and hands all others to lookupEx, which creates one shared static
 * DataSource under a lock, calls the procedure and decrypts the Base64 result. The DataSource and
 * the test map are filled on first use and kept for the life of the class.
 */
package oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.sql.DataSource;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthenticationException;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.PasswordAccessor;
import oracle.ocs.csi.authentication.handlers.impl.utils.Cipher;
import oracle.ocs.csi.authentication.handlers.impl.utils.CipherFactory;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.StringPair;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;

/**
 * This module provides default implementation for password accessor.  It stores
 * the passwords in database.
 */
public class OcsDbPasswordAccessor implements PasswordAccessor  {

    /**
     * Wrapper for password utilities.
     */
    private static class DigestUtils  {
        private static final String s_className = DigestUtils.class.getName();
        private static Logger s_logger = Logger.getLogger(s_className);

        /**
         * Method names used to label trace and debug log records.
         */
        private static final String FUNCNAME_INIT_DATA_SOURCE = "initDataSource";
        private static final String FUNCNAME_LOOKUP = "lookup";
        private static final String FUNCNAME_LOOKUP_EX = "lookupEx";
        private static final String FUNCNAME_GET_CONFIG_DATA = "getConfigData";
        private static final String FUNCNAME_GET_PASSWORD = "getPassword";
        private static final String FUNCNAME_GET_TEST_DATA = "getTestData";

        /**
         * Option keys read from the first entry of the JAAS configuration; getConfigData falls
         * back to the defaults below when a key is missing or empty.
         */
        private static final String JAAS_CFG_OPT_DATA_SOURCE_NAME = "data_source_name";
        private static final String JAAS_CFG_OPT_TABLE = "table";
        private static final String JAAS_CFG_OPT_USERNAME_FIELD = "usernameField";
        private static final String JAAS_CFG_OPT_PASSWORD_FIELD = "passwordField";
        private static final String JAAS_CFG_OPT_CREDENTIALS = "Credentials";
        /**
         * Default data source name. Null sends initDataSource down the resource-manager route
         * instead of a JNDI lookup.
         */
        public static final String AUTH_DATA_SOURCE = null;
        /**
         * Default table and column names returned by getConfigData when the JAAS entry does not
         * override them.
         */
        public static final String AUTH_USER_TABLE = "auth_credentials";
        public static final String AUTH_USER_TABLE_USERNAME_FIELD = "principal_eid";
        public static final String AUTH_USER_TABLE_PASSWORD_FIELD = "key";

        private static final String CLASS_PATH_RESOURCE_MANAGER = "oracle.ocs.framework.service.ResourceManager";

        /**
         * Setting data_source_name to this value makes lookups answer from the Credentials option
         * of the JAAS entry, without touching the database.
         */
        private static final String TEST_DATA_SOURCE = "test.loginmodule";

        /**
         * JDBC escape syntax for the procedure call. The three placeholders are the user name in,
         * the stored key out and a status code out.
         */
        private static final String AUTH_LOOKUP_PWD_API = "{call auth_pkg.lookup_key(?,?,?)}";

        /**
         * An empty class whose single instance serves only as the monitor for creating the shared
         * data source.
         */
        private static class Guard
        {
          public Guard()
          {
          }

        }

        private static Guard m_guard = new Guard();
        /**
         * Shared by every non-test lookup. initDataSource sets it from the source name of the
         * first such call, and it is reused afterwards even if a later call names a different
         * source.
         */
        private static DataSource m_dataSrc = null;

        /**
         * Looks up the decrypted password of the user through the data source,
         * or in the test data when the test data source is named.
         */
        public static byte[] lookupEx(String user, String dataSource) {
            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.entering(s_logger, s_className, FUNCNAME_LOOKUP_EX, new Object[] {user, dataSource});
            }

            // The test branch is repeated here so that lookupEx also serves test data when it is
            // called directly. An unknown user yields null rather than an exception.
            if ( dataSource != null && dataSource.equals(TEST_DATA_SOURCE) )  {
                final String METHOD = FUNCNAME_LOOKUP_EX;

                if ( LogUtils.isDebug(s_logger) )  {
                    LogUtils.debug(s_logger, s_className, METHOD, "Test data source [%s] specified.", dataSource);
                }

                // If loading finds no JAAS configuration or entry, m_testData stays null, so each
                // later test lookup retries the load. Two threads may load at the same time; each
                // publishes a complete map, and the later assignment is kept.
                if ( m_testData == null )  {
                    getTestData("beehive-auth-framework-password");
                }

                if ( m_testData != null )  {
                    if ( LogUtils.isDebug(s_logger) )  {
                        LogUtils.debug(s_logger, s_className, METHOD, "Lookup password for user [%s].", user);
                    }

                    byte [] pazz = m_testData.get(user);
                    if ( pazz != null )  {
                        if ( LogUtils.isTrace(s_logger) )  {
                            LogUtils.exiting(s_logger, s_className, METHOD, new Object[] {new LogUtils.ConfidentialInfo()});
                        }
                        // A copy is returned so the caller can clear its array without altering
                        // the cached entry used by later lookups.
                        return (pazz.clone());
                    }
                }   // if ( m_testData != null )

                if ( LogUtils.isTrace(s_logger) )  {
                    LogUtils.exiting(s_logger, s_className, METHOD, new Object[] {null});
                }
                return ( null );
            }   // if ( dataSource != null && dataSource.equals(TEST_DATA_SOURCE) )

            Connection connection = null;
            CallableStatement cstmt = null;

            try  {
                // The null check and the creation share one lock, so concurrent first calls create
                // the data source only once.
                synchronized (m_guard)
                {
                  if ( m_dataSrc == null )  {
                      initDataSource(dataSource);
                  }
                }   // synchronized

                connection = m_dataSrc.getConnection();
                if ( LogUtils.isDebug(s_logger) )  {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_LOOKUP,
                                   "Data connection obtained; lookup password for user [%s].",
                                   user);
                }

                // Any status other than 1, for example 0, is reported as an invalid credential
                // before the key is read.
                cstmt = connection.prepareCall(AUTH_LOOKUP_PWD_API);
                cstmt.setString(1, user);
                cstmt.registerOutParameter(2, Types.VARCHAR);
                cstmt.registerOutParameter(3, Types.INTEGER);
                cstmt.execute();
                int success = cstmt.getInt(3);
                if ( success != 1 )  {
                    throw new InvalidCredentialException("Unable to look up the password because the procedure call failed.",
                                                  AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
                }
                String pwd = cstmt.getString(2);
                // The stored key arrives as Base64 text that is also encrypted. The decrypted
                // bytes are returned directly and belong to the caller.
                Cipher cipher = CipherFactory.getInstance();
                byte [] pwd_ = cipher.decryptBase64(
                        pwd,
                        null
                        );

                if ( LogUtils.isTrace(s_logger) )  {
                    LogUtils.exiting(s_logger, s_className, FUNCNAME_LOOKUP_EX, new Object[] {new LogUtils.ConfidentialInfo()});
                }
                return (pwd_);
            }
            catch (NoSuchMethodException e) {
                throw new AuthenticationException("Unable to obtain the configured data source.",
                                                  AuthErrors.FAILURE, e);
            }
            catch (ClassNotFoundException e) {
                throw new AuthenticationException("Unable to obtain the configured data source.",
                                                  AuthErrors.FAILURE, e);
            }
            catch (IllegalAccessException e) {
                throw new AuthenticationException("Unable to obtain the configured data source.",
                                                  AuthErrors.FAILURE, e);
            }
            catch (InvocationTargetException e) {
                throw new AuthenticationException("Unable to obtain the configured data source.",
                                                  AuthErrors.FAILURE, e);
            }
            catch (SQLException e) {
                throw new AuthenticationException("Unable to connect to data source or unabled to execute the statement.",
                                                  AuthErrors.FAILURE, e);
            }
            catch (NamingException e) {
                throw new AuthenticationException("Unable to find JNDI binding for the data source.",
                                                  AuthErrors.FAILURE, e);
            }
            catch (InvalidCredentialException e)  {
                throw e;
            }
            catch (Exception e)  {
                throw new AuthenticationException("Unable to decrypt the credential.",
                                                  AuthErrors.CREDENTIAL_CIPHER_FAILURE, e);
            }
            finally  {
                // The statement is closed before its connection. Close errors are swallowed so
                // they cannot replace the returned key or the exception already propagating.
                try {
                    if (cstmt != null)
                        cstmt.close();
                }
                catch (SQLException e) {}
                try {
                    if (connection != null)
                        connection.close();
                }
                catch (SQLException e) {}
            } // finally
        } // lookupEx ( 2 args )

        /**
         * Initializes the data source: from the resource manager when no source
         * is named, otherwise through a JNDI lookup.
         *
         * @param source
         * @throws NamingException
         * @throws SQLException
         * @throws ClassNotFoundException
         * @throws NoSuchMethodException
         * @throws InvocationTargetException
         * @throws IllegalAccessException
         */
        private static void initDataSource(String source)
          throws NamingException, SQLException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
            final String METHOD = FUNCNAME_INIT_DATA_SOURCE;
            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.entering(s_logger, s_className, METHOD, new Object[] {source});
            }
            // A null name, which is the default when the JAAS entry sets no data_source_name,
            // selects the resource manager. Loading that class by reflection leaves no
            // compile-time dependency on it; if it is absent, this path fails with
            // ClassNotFoundException.
            if (source == null) {
                if ( LogUtils.isDebug(s_logger) )  {
                    LogUtils.debug(s_logger, s_className, METHOD,
                                   "Data source is not specified.  Data source [%s] will be looked up from class [%s].",
                                   "beehive_datasource", CLASS_PATH_RESOURCE_MANAGER);
                }
                Class resMgr = Class.forName(CLASS_PATH_RESOURCE_MANAGER);
                Class paramTypes[] = { String.class };
                Method instance = resMgr.getMethod("getInstance");
                // getInstance is static, so the target passed to invoke is ignored. The returned
                // instance then supplies the data source registered under the fixed name.
                Object resMgrInstance = instance.invoke(resMgr);
                Method getDataSource = resMgr.getMethod("getDataSource",
                                                        paramTypes);
                m_dataSrc = (DataSource) getDataSource.invoke(resMgrInstance,
                    "beehive_datasource");
            } // if (source == null)
            else {
                // Any other non-null name reaching here is treated as a JNDI name in the default
                // initial context.
                InitialContext ic = new InitialContext();
                m_dataSrc = (DataSource) ic.lookup(source);
            } // else

            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.exiting(s_logger, s_className, METHOD, null);
            }

        } // initDataSource

        /**
         * Looks up the password of the user, in the test data when the test
         * data source is named, otherwise through {@link #lookupEx}.
         */
        public static byte[] lookup(String user, String dataSource, String tableName, String userField, String passField) {
            final String METHOD = FUNCNAME_LOOKUP;
            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.entering(s_logger, s_className, METHOD, new Object[] {user, dataSource, tableName, userField, passField});
            }

            // Test lookups are answered here without touching the database. Any other value,
            // including null, goes to lookupEx, which repeats the test check and then queries the
            // database.
            if ( dataSource != null && dataSource.equals(TEST_DATA_SOURCE) )  {
                if ( LogUtils.isDebug(s_logger) )  {
                    LogUtils.debug(s_logger, s_className, METHOD, "Test data source [%s] specified.", dataSource);
                }

                if ( m_testData == null )  {
                    getTestData("beehive-auth-framework-password");
                }

                if ( m_testData != null )  {
                    if ( LogUtils.isDebug(s_logger) )  {
                        LogUtils.debug(s_logger, s_className, METHOD, "Lookup password for user [%s].", user);
                    }

                    byte [] pazz = m_testData.get(user);
                    if ( pazz != null )  {
                        if ( LogUtils.isTrace(s_logger) )  {
                            LogUtils.exiting(s_logger, s_className, METHOD, new Object[] {new LogUtils.ConfidentialInfo()});
                        }
                        return (pazz.clone());
                    }
                }   // if ( m_testData != null )

                if ( LogUtils.isTrace(s_logger) )  {
                    LogUtils.exiting(s_logger, s_className, METHOD, new Object[] {null});
                }
                return ( null );
            }   // if ( dataSource != null && dataSource.equals(TEST_DATA_SOURCE) )

            final byte [] pwd = lookupEx(user, dataSource);
            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.exiting(s_logger, s_className, METHOD, new Object[] {new LogUtils.ConfidentialInfo()});
            }

            return ( pwd );
        } // lookup ( 5 args )

        /**
         * Reads the data source, table and field names from the JAAS
         * configuration, falling back to the defaults.
         *
         * @param jaasCfg
         * @return data source, table, user name field and password field
         */
        public static String[] getConfigData(String jaasCfg) {
            final String METHOD = FUNCNAME_GET_CONFIG_DATA;
            final String[] output;

            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.entering(s_logger, s_className, METHOD, new Object[] {jaasCfg});
            }

            // Without a JAAS configuration, all four values fall back to the defaults. The data
            // source is then null, so lookups go through the resource manager.
            Configuration cfg = Configuration.getConfiguration();
            if (cfg == null) {
                if ( LogUtils.isDebug(s_logger) )  {
                    LogUtils.debug(s_logger, s_className, METHOD, "Jaas configuration [%s] is not found.", jaasCfg);
                }

                output = new String[4];
                output[0] = AUTH_DATA_SOURCE;
                output[1] = AUTH_USER_TABLE;
                output[2] = AUTH_USER_TABLE_USERNAME_FIELD;
                output[3] = AUTH_USER_TABLE_PASSWORD_FIELD;

                if ( LogUtils.isTrace(s_logger) )  {
                    LogUtils.exiting(s_logger, s_className, METHOD, new Object[] {LogUtils.strArryToString(output)});
                }
                return (output);
            }   // if (cfg == null)

            AppConfigurationEntry[] entries = cfg.getAppConfigurationEntry(jaasCfg);

            // A missing or empty entry list for the name gets the same defaults as a missing
            // configuration.
            if (entries == null || entries.length < 1) {
                if ( LogUtils.isDebug(s_logger) )  {
                    LogUtils.debug(s_logger, s_className, METHOD, "Jaas configuration [%s] is empty.", jaasCfg);
                }

                output = new String[4];
                output[0] = AUTH_DATA_SOURCE;
                output[1] = AUTH_USER_TABLE;
                output[2] = AUTH_USER_TABLE_USERNAME_FIELD;
                output[3] = AUTH_USER_TABLE_PASSWORD_FIELD;

                if ( LogUtils.isTrace(s_logger) )  {
                    LogUtils.exiting(s_logger, s_className, METHOD, new Object[] {LogUtils.strArryToString(output)});
                }
                return (output);
            }   // if (entries.length < 1)

            final String PARAM_DATA_SOURCE_NAME = JAAS_CFG_OPT_DATA_SOURCE_NAME;
            final String PARAM_TABLE = JAAS_CFG_OPT_TABLE;
            final String PARAM_USERNAME_FIELD = JAAS_CFG_OPT_USERNAME_FIELD;
            final String PARAM_PASSWORD_FIELD = JAAS_CFG_OPT_PASSWORD_FIELD;

            output = new String[4];
            // Only the options of the first entry are read. For example, an entry that sets only
            // table to users yields {null, users, principal_eid, key}.
            final Map options = entries[0].getOptions();
            String value;

            // A non-String option value would fail this cast with ClassCastException. An empty
            // string counts as unset and falls back to the default.
            value = (String) options.get(PARAM_DATA_SOURCE_NAME);
            if (value != null && value.length()>=1) {
                output[0] = value;
            }
            else
                output[0] = AUTH_DATA_SOURCE;

            if ( LogUtils.isDebug(s_logger) )  {
                LogUtils.debug(s_logger, s_className, METHOD,
                               "Parameter [%s] set to value [%s].",
                               PARAM_DATA_SOURCE_NAME, output[0]);
            }

            value = (String) options.get(PARAM_TABLE);
            if (value != null && value.length()>=1) {
                output[1] = value;
            }
            else
                output[1] = AUTH_USER_TABLE;
            if ( LogUtils.isDebug(s_logger) )  {
                LogUtils.debug(s_logger, s_className, METHOD,
                               "Parameter [%s] set to value [%s].",
                               PARAM_TABLE, output[1]);
            }

            value = (String) options.get(PARAM_USERNAME_FIELD);
            if (value != null && value.length()>=1) {
                output[2] = value;
            }
            else
                output[2] = AUTH_USER_TABLE_USERNAME_FIELD;
            if ( LogUtils.isDebug(s_logger) )  {
                LogUtils.debug(s_logger, s_className, METHOD,
                               "Parameter [%s] set to value [%s].",
                               PARAM_USERNAME_FIELD, output[2]);
            }

            value = (String) options.get(PARAM_PASSWORD_FIELD);
            if (value != null && value.length()>=1) {
                output[3] = value;
            }
            else
                output[3] = AUTH_USER_TABLE_PASSWORD_FIELD;
            if ( LogUtils.isDebug(s_logger) )  {
                LogUtils.debug(s_logger, s_className, METHOD,
                               "Parameter [%s] set to value [%s].",
                               PARAM_PASSWORD_FIELD, output[3]);
            }

            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.exiting(s_logger, s_className, METHOD, new Object[] {LogUtils.strArryToString(output)});
            }

            return (output);
        } // getConfigData

        /**
         * Returns the password of the user as characters.
         *
         * @param name
         * @return the password
         * @throws Exception
         */
        public static char[] getPassword(String name) throws Exception  {
            final String METHOD = FUNCNAME_GET_PASSWORD;
            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.entering(s_logger, s_className, METHOD, new Object[] {name});
            }

            // A null name is rejected with the invalid-credential code before the configuration is
            // read. A name that has no stored password is rejected below with the generic failure
            // code instead.
            if ( name == null )  {
                throw new InvalidCredentialException("Unable to lookup password for the user [null].",
                                                AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }

            // The JAAS entry is read again on every call. The data source and test data it selects
            // are cached after their first use.
            final String [] cfg = getConfigData("beehive-auth-framework-password");
            byte [] pazzword = lookup(
                name,
                cfg[0],
                cfg[1],
                cfg[2],
                cfg[3]
                );

            if ( pazzword == null )  {
                throw new InvalidCredentialException("Unable to lookup password for the user [" + name + "].",
                                                AuthErrors.FAILURE);
            }   // if ( pazzword == null )

            // Each byte is widened to one char without decoding, so the bytes 0x61 0x62 become
            // 'a','b'. Each byte of a multi-byte UTF-8 sequence becomes a char of its own.
            final char [] value = new char [pazzword.length];

            for ( int i = 0; i < pazzword.length; i++ )  {
                value[i] = (char) (pazzword[i]);
            } // for ( i )
            // The byte array is handed to destroyBytes once it has been copied. The returned char
            // array is the caller's to clear.
            Utilities.destroyBytes(pazzword);
            pazzword = null;

            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.exiting(s_logger, s_className, METHOD, new Object[] {new LogUtils.ConfidentialInfo()});
            }

            return ( value );
        } // getPassword

        // published once filled, so that no lookup sees it half loaded
        private static volatile Map<String, byte[]> m_testData = null;

        private static void getTestData(final String jaasCfg) {
            final String METHOD = FUNCNAME_GET_TEST_DATA;
            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.entering(s_logger, s_className, METHOD, new Object[] {jaasCfg});
            }

            // Filled in a local map and assigned to m_testData only at the end, after every pair
            // has been added.
            final Map<String, byte[]> testData = new HashMap<String, byte[]>();

            Configuration cfg = Configuration.getConfiguration();

            // With no configuration or no entry, the method returns without assigning, which
            // leaves m_testData null so the load is attempted again next time.
            if (cfg == null) {
                if ( LogUtils.isDebug(s_logger) )  {
                    LogUtils.debug(s_logger, s_className, METHOD, "Jaas configuration [%s] is not found.", jaasCfg);
                }

                if ( LogUtils.isTrace(s_logger) )  {
                    LogUtils.exiting(s_logger, s_className, METHOD, null);
                }
                return;
            }   // if (cfg == null)

            AppConfigurationEntry[] entries = cfg.getAppConfigurationEntry(jaasCfg);

            if (entries == null || entries.length < 1) {
                if ( LogUtils.isDebug(s_logger) )  {
                    LogUtils.debug(s_logger, s_className, METHOD, "Jaas configuration [%s] is empty.", jaasCfg);
                }

                if ( LogUtils.isTrace(s_logger) )  {
                    LogUtils.exiting(s_logger, s_className, METHOD, null);
                }
                return;
            }   // if (entries.length < 1)

            final String OPT_CREDENTIALS = JAAS_CFG_OPT_CREDENTIALS;

            final Map options = entries[0].getOptions();
            String value;

            // All user/password pairs come from this one option, split by StringPair.parse. A
            // duplicate user name replaces the earlier pair in the map, and each password is
            // stored as its UTF-8 bytes. If the option is absent, an empty map is published, so
            // later test lookups return null without reloading.
            value = (String) options.get(OPT_CREDENTIALS);
            if ( value != null )  {
                StringPair [] credPairs = StringPair.parse(value);
                for ( int i = 0; i < credPairs.length; i++ )  {
                    if ( LogUtils.isDebug(s_logger) )  {
                        LogUtils.debug(s_logger, s_className, METHOD,
                                       "user [%s] => password [%s].",
                                       credPairs[i].getName(),
                                       new LogUtils.ConfidentialInfo());
                    }
                    try {
                        testData.put(
                            credPairs[i].getName(),
                            credPairs[i].getValue().getBytes("UTF8"));
                    }
                    catch (UnsupportedEncodingException e) {}
                }   // for ( i )
            }   // if ( value != null )
            m_testData = testData;

            if ( LogUtils.isTrace(s_logger) )  {
                LogUtils.exiting(s_logger, s_className, METHOD, null);
            }
        } // getTestData


    } // class DigestUtils

    /**
     * Default constructor.  Does nothing.
     */
    public OcsDbPasswordAccessor() {
    } // constructor

    /** ( OVERRIDE )
     * @see oracle.ocs.csi.authentication.handlers.impl.jaas.callback.PasswordAccessor#getPassword(java.lang.String)
     */
    @Override
    public char [] getPassword(final String authid) throws Exception  {
        // Treated as a lookup with no realm.
        return ( getPassword(authid, null) );
    } // getPassword ( 1 arg )

    /**
     * @see oracle.ocs.csi.authentication.handlers.impl.jaas.callback.PasswordAccessor#getPassword(java.lang.String, java.lang.String)
     */
    @Override
    public char [] getPassword(
        final String authid, final String realm) throws Exception  {

        // The realm plays no part; the password is resolved by user name alone through the static
        // helper, so all instances share its data source and test cache.
        return ( DigestUtils.getPassword(authid) );
    } // getPassword ( 2 args )

    /**
     * Nothing is configured per instance. Settings are read from the JAAS configuration at each
     * lookup, so the properties passed here have no effect.
     */
    @Override
    public void initialize(Map<String, String> props) throws Exception {
    } // initialize

} // class OcsDbPasswordAccessor
