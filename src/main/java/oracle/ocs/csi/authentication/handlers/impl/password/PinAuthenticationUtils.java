package oracle.ocs.csi.authentication.handlers.impl.password;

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

import oracle.csi.Principal;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthenticationException;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.StringPair;

/**
 * Utilities for authentication by device number and pin, including the
 * device number to user name lookup.
 */
public class PinAuthenticationUtils {
	/**
	 * class name
	 */
	private static final String s_className = PinAuthenticationUtils.class.getName();

	/**
	 * logger
	 */
	private static Logger s_logger = Logger.getLogger(s_className);

	// function names

	/**
	 * function name
	 */
	private static final String FUNCNAME_AUTHENTICATE = "authenticate";

	/**
	 * function name
	 */
	private static final String FUNCNAME_INIT_DATA_SOURCE = "initDataSource";

	/**
	 * function name
	 */
	private static final String FUNCNAME_LOOKUP = "lookup";

	/**
	 * function name
	 */
	private static final String FUNCNAME_DO_LOOKUP = "doLookup";

	/**
	 * function name
	 */
	private static final String FUNCNAME_LOOKUP_EX = "lookupEx";

	/**
	 * function name
	 */
	private static final String FUNCNAME_GET_CONFIG_DATA = "getConfigData";

	/**
	 * function name
	 */
	private static final String FUNCNAME_TRANSFORM = "transform";

	/**
	 * function name
	 */
	private static final String FUNCNAME_GET_TEST_DATA = "getTestData";

	// JAAS configuration

	/**
	 * JAAS configuration name
	 */
	public static final String JAAS_CONFIG_NAME = "beehive-auth-framework-pin";

	/**
	 * JAAS configuration data source option
	 */
	public static final String JAAS_CFG_OPT_DATA_SOURCE = "beehive.auth.datasource";

	/**
	 * JAAS configuration device look up option
	 */
	public static final String JAAS_CFG_OPT_DEVICE_LOOKUP = "beehive.auth.devlookup";

	/**
	 * JAAS configuration device look up table name option
	 */
	public static final String JAAS_CFG_OPT_DEVICE_LOOKUP_TABLE = "beehive.auth.devlookup.table";

	/**
	 * JAAS configuration device look up table name user name field name option
	 */
	public static final String JAAS_CFG_OPT_DEVICE_LOOKUP_TABLE_USERNAME_FIELD = "beehive.auth.devlookup.table.userfld";

	/**
	 * JAAS configuration device look up table name device field name option
	 */
	public static final String JAAS_CFG_OPT_DEVICE_LOOKUP_TABLE_DEVICE_FIELD = "beehive.auth.devlookup.table.devicefld";

	/**
	 * default data source
	 */
	public static final String JAAS_CFG_OPT_DEFAULT_DATA_SOURCE = "data_source_name";

	/**
	 * default user name identifier
	 */
	public static final String JAAS_CFG_OPT_DEFAULT_USERNAME_FIELD = "usernameField";

	// Authentication Setup

	/**
	 * default authentication setup
	 */
	public static final String AUTH_DATA_SOURCE = null;

	/**
	 * default authentication setup
	 */
	public static final String AUTH_DEVICE_LOOKUP_TABLE = "auth_registered_devices";

	/**
	 * default authentication setup
	 */
	public static final String AUTH_DEVICE_LOOKUP_TABLE_USERNAME_FIELD = "username";

	/**
	 * default authentication setup
	 */
	public static final String AUTH_DEVICE_LOOKUP_TABLE_DEVICE_FIELD = "registered_device";

	/**
	 * class path of the resource manager
	 */
	private static final String CLASS_PATH_RESOURCE_MANAGER = "oracle.ocs.framework.service.ResourceManager";

	// test login module data source

	/**
	 * data source name
	 */
	private static final String TEST_DATA_SOURCE = "test.loginmodule";

	/**
	 * mock data lookup configuration property
	 */
	private static final String JAAS_CFG_OPT_LOOKUP = "LookupMap";

	// stored procedure

	/**
	 * look up a user by a device number
	 */
	private static final String AUTH_LOOKUP_USER_API = "{call auth_pkg.lookup_user(?,?,?)}";

	// guard

	/**
	 * an instance to a guard for locking
	 */
	private static class Guard {
		/**
		 * constructor
		 */
		public Guard() {
		}
	}

	/**
	 * lock object for the data source initialization
	 */
	private static Guard m_guard = new Guard();

	// connection

	/**
	 * data source object
	 */
	private static DataSource m_dataSrc = null;

	// public APIs

	/**
	 * look up the user name associated with the device.  For the test data
	 * source, the mock lookup data from the JAAS configuration is used;
	 * otherwise a stored procedure is called.
	 *
	 * @param deviceNumberStr device number
	 * @param dataSource data source
	 * @return the user identifier associated with the device number
	 */
	public static String lookupEx(String deviceNumberStr, String dataSource) {
		if (LogUtils.isTrace(s_logger))
			LogUtils.entering(s_logger, s_className, FUNCNAME_LOOKUP_EX,
					new Object[] { deviceNumberStr, dataSource, });

		if (dataSource != null && dataSource.equals(TEST_DATA_SOURCE)) {
			if (LogUtils.isDebug(s_logger))
				LogUtils.debug(s_logger, s_className, FUNCNAME_LOOKUP_EX,
						"Test data source [%s] specified.", dataSource);

			if (m_testData == null)
				getTestData(JAAS_CONFIG_NAME);

			if (m_testData != null) {
				if (LogUtils.isDebug(s_logger))
					LogUtils.debug(s_logger, s_className, FUNCNAME_LOOKUP_EX,
							"Lookup username for device [%s].", deviceNumberStr);

				String uzer = m_testData.get(deviceNumberStr);
				if (uzer != null) {
					if (LogUtils.isTrace(s_logger))
						LogUtils.exiting(s_logger, s_className,
								FUNCNAME_LOOKUP_EX, new Object[] { uzer });

					return uzer;
				}
			}

			if (LogUtils.isTrace(s_logger))
				LogUtils.exiting(s_logger, s_className, FUNCNAME_LOOKUP_EX,
						new Object[] { null });

			return null;
		}

		Connection connection = null;
		CallableStatement cstmt = null;

		try {
			// check data source

			synchronized (m_guard) {
				if (m_dataSrc == null)
					initDataSource(dataSource);
			}

			// obtain connection

			connection = m_dataSrc.getConnection();

			if (LogUtils.isDebug(s_logger))
				LogUtils.debug(
						s_logger,
						s_className,
						FUNCNAME_LOOKUP_EX,
						"Data connection obtained; lookup username for device number [%s].",
						deviceNumberStr);

			// call stored procedure

			cstmt = connection.prepareCall(AUTH_LOOKUP_USER_API);

			cstmt.setString(1, deviceNumberStr);
			cstmt.registerOutParameter(2, Types.VARCHAR);
			cstmt.registerOutParameter(3, Types.INTEGER);

			// execute the statement

			cstmt.execute();

			// check for auth failure

			int success = cstmt.getInt(3);
			if (success != 1) {
				throw new InvalidCredentialException(
						"Unable to look up the device number because the procedure call failed.",
						AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
			}

			// extract data

			String username = cstmt.getString(2);

			if (LogUtils.isTrace(s_logger))
				LogUtils.exiting(s_logger, s_className, FUNCNAME_LOOKUP_EX,
						new Object[] { username });

			return username;
		} catch (NoSuchMethodException e) {
			throw new AuthenticationException(
					"Unable to obtain the configured data source.",
					AuthErrors.FAILURE, e);
		} catch (ClassNotFoundException e) {
			throw new AuthenticationException(
					"Unable to obtain the configured data source.",
					AuthErrors.FAILURE, e);
		} catch (IllegalAccessException e) {
			throw new AuthenticationException(
					"Unable to obtain the configured data source.",
					AuthErrors.FAILURE, e);
		} catch (InvocationTargetException e) {
			throw new AuthenticationException(
					"Unable to obtain the configured data source.",
					AuthErrors.FAILURE, e);
		} catch (SQLException e) {
			throw new AuthenticationException(
					"Unable to connect to data source or unabled to execute the statement.",
					AuthErrors.FAILURE, e);
		} catch (NamingException e) {
			throw new AuthenticationException(
					"Unable to find JNDI binding for the data source.",
					AuthErrors.FAILURE, e);
		} finally {
			// release resources

			try {
				if (cstmt != null)
					cstmt.close();
			} catch (SQLException e) {
				// ignore
			}

			try {
				if (connection != null)
					connection.close();
			} catch (SQLException e) {
				// ignore
			}
		}
	}

	/**
	 * initialize data source
	 *
	 * @param source data source
	 */
	private static void initDataSource(String source) throws NamingException,
			SQLException, ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException, IllegalAccessException {
		if (LogUtils.isTrace(s_logger))
			LogUtils.entering(s_logger, s_className, FUNCNAME_INIT_DATA_SOURCE,
					new Object[] { source });

		if (source == null) {
			if (LogUtils.isDebug(s_logger))
				LogUtils.debug(
						s_logger,
						s_className,
						FUNCNAME_INIT_DATA_SOURCE,
						"Data source is not specified.  Data source [%s] will be looked up from class [%s].",
						"beehive_datasource", CLASS_PATH_RESOURCE_MANAGER);

			Class<?> resMgr = Class.forName(CLASS_PATH_RESOURCE_MANAGER);
			Class<?>[] paramTypes = { String.class, };
			Method instance = resMgr.getMethod("getInstance");
			Object resMgrInstance = instance.invoke(resMgr);
			Method getDataSource = resMgr.getMethod("getDataSource", paramTypes);

			m_dataSrc = (DataSource) getDataSource.invoke(resMgrInstance,
					"beehive_datasource");

		} else {
			InitialContext ic = new InitialContext();
			m_dataSrc = (DataSource) ic.lookup(source);

		}

		if (LogUtils.isTrace(s_logger))
			LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT_DATA_SOURCE,
					null);
	}

	/**
	 * look up the user name associated with the device.  The table and field
	 * names are only logged; the lookup is delegated to lookupEx.
	 *
	 * @param deviceNumberStr device number
	 * @param dataSource data source
	 * @param tableName device-to-user table name
	 * @param userField user field name
	 * @param deviceField device field name
	 *
	 * @return the user identifier associated with the device number
	 */
	public static String lookup(String deviceNumberStr, String dataSource,
			String tableName, String userField, String deviceField) {
		if (LogUtils.isTrace(s_logger))
			LogUtils.entering(s_logger, s_className, FUNCNAME_LOOKUP,
					new Object[] { deviceNumberStr, dataSource, tableName, userField, deviceField, });

		String username = lookupEx(deviceNumberStr, dataSource);

		if (LogUtils.isTrace(s_logger))
			LogUtils.exiting(s_logger, s_className, FUNCNAME_LOOKUP, new Object[] { username });

		return username;
	}

	/**
	 * check to see if device-to-user name lookup is allowed
	 *
	 * @param jaasCfg jaas configuration name
	 * @return true if lookup is allowed; false otherwise
	 */
	public static boolean doLookup(String jaasCfg) {
		// check for parameter configuration

		Configuration cfg = Configuration.getConfiguration();
		if (cfg == null) {
			if (LogUtils.isDebug(s_logger))
				LogUtils.debug(
						s_logger,
						s_className,
						FUNCNAME_DO_LOOKUP,
						"Default device number to username translation flag to value [%s]; Jaas configuration [%s] is not found.",
						true, jaasCfg);

			return true;
		}

		AppConfigurationEntry[] entries = cfg
				.getAppConfigurationEntry(jaasCfg);
		if (entries == null || entries.length < 1) {
			if (LogUtils.isDebug(s_logger))
				LogUtils.debug(
						s_logger,
						s_className,
						FUNCNAME_DO_LOOKUP,
						"Default device number to username translation flag to value [%s]; Jaas configuration [%s] is empty.",
						true, jaasCfg);

			return true;
		}

		Map<?, ?> options = entries[0].getOptions();
		String value = (String) options.get(JAAS_CFG_OPT_DEVICE_LOOKUP);
		if (value == null || value.length() < 1) {
			if (LogUtils.isDebug(s_logger))
				LogUtils.debug(s_logger, s_className, FUNCNAME_DO_LOOKUP,
						"Default device number to username translation flag to value [%s].",
						true);

			return true;
		}

		boolean result = Boolean.parseBoolean(value);
		if (LogUtils.isDebug(s_logger))
			LogUtils.debug(s_logger, s_className, FUNCNAME_DO_LOOKUP,
					"Device number to username translation flag [%s].", result);

		return result;

	}

	/**
	 * get configuration data
	 *
	 * @param jaasCfg jaas configuration name
	 *
	 * @return array of configuration data
	 */
	public static String[] getConfigData(String jaasCfg) {
		if (LogUtils.isTrace(s_logger))
			LogUtils.entering(s_logger, s_className, FUNCNAME_GET_CONFIG_DATA,
					new Object[] { jaasCfg });

		// check for parameter configuration

		Configuration cfg = Configuration.getConfiguration();
		if (cfg == null) {
			if (LogUtils.isDebug(s_logger))
				LogUtils.debug(s_logger, s_className, FUNCNAME_GET_CONFIG_DATA,
						"Jaas configuration [%s] is not found.", jaasCfg);

			String[] output = new String[] { AUTH_DATA_SOURCE,
					AUTH_DEVICE_LOOKUP_TABLE,
					AUTH_DEVICE_LOOKUP_TABLE_USERNAME_FIELD,
					AUTH_DEVICE_LOOKUP_TABLE_DEVICE_FIELD, };

			if (LogUtils.isTrace(s_logger))
				LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_CONFIG_DATA,
						new Object[] { LogUtils.strArryToString(output) });

			return output;
		}

		AppConfigurationEntry[] entries = cfg
				.getAppConfigurationEntry(jaasCfg);
		if (entries == null || entries.length < 1) {
			if (LogUtils.isDebug(s_logger))
				LogUtils.debug(s_logger, s_className, FUNCNAME_GET_CONFIG_DATA,
						"Jaas configuration [%s] is empty.", jaasCfg);

			String[] output = new String[] { AUTH_DATA_SOURCE,
					AUTH_DEVICE_LOOKUP_TABLE,
					AUTH_DEVICE_LOOKUP_TABLE_USERNAME_FIELD,
					AUTH_DEVICE_LOOKUP_TABLE_DEVICE_FIELD, };

			if (LogUtils.isTrace(s_logger))
				LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_CONFIG_DATA,
						new Object[] { LogUtils.strArryToString(output) });

			return output;
		}

		String[] output = new String[4];
		Map<?, ?> options = entries[0].getOptions();
		String value = (String) options.get(JAAS_CFG_OPT_DATA_SOURCE);
		if (value != null && value.length() >= 1)
			output[0] = value;
		else {
			value = (String) options.get(JAAS_CFG_OPT_DEFAULT_DATA_SOURCE);
			if (value != null && value.length() >= 1)
				output[0] = value;
			else
				output[0] = AUTH_DATA_SOURCE;
		}

		if (LogUtils.isDebug(s_logger))
			LogUtils.debug(s_logger, s_className, FUNCNAME_GET_CONFIG_DATA,
					"Parameter [%s] set to value [%s].", JAAS_CFG_OPT_DATA_SOURCE,
					output[0]);

		value = (String) options.get(JAAS_CFG_OPT_DEVICE_LOOKUP_TABLE);
		if (value != null && value.length() >= 1)
			output[1] = value;
		else
			output[1] = AUTH_DEVICE_LOOKUP_TABLE;

		if (LogUtils.isDebug(s_logger))
			LogUtils.debug(s_logger, s_className, FUNCNAME_GET_CONFIG_DATA,
					"Parameter [%s] set to value [%s].",
					JAAS_CFG_OPT_DEVICE_LOOKUP_TABLE, output[1]);

		value = (String) options.get(JAAS_CFG_OPT_DEVICE_LOOKUP_TABLE_USERNAME_FIELD);
		if (value != null && value.length() >= 1)
			output[2] = value;
		else {
			value = (String) options.get(JAAS_CFG_OPT_DEFAULT_USERNAME_FIELD);
			if (value != null && value.length() >= 1)
				output[2] = value;
			else
				output[2] = AUTH_DEVICE_LOOKUP_TABLE_USERNAME_FIELD;
		}

		if (LogUtils.isDebug(s_logger))
			LogUtils.debug(s_logger, s_className, FUNCNAME_GET_CONFIG_DATA,
					"Parameter [%s] set to value [%s].",
					JAAS_CFG_OPT_DEVICE_LOOKUP_TABLE_USERNAME_FIELD, output[2]);

		value = (String) options.get(JAAS_CFG_OPT_DEVICE_LOOKUP_TABLE_DEVICE_FIELD);
		if (value != null && value.length() >= 1)
			output[3] = value;
		else
			output[3] = AUTH_DEVICE_LOOKUP_TABLE_DEVICE_FIELD;

		if (LogUtils.isDebug(s_logger))
			LogUtils.debug(s_logger, s_className, FUNCNAME_GET_CONFIG_DATA,
					"Parameter [%s] set to value [%s].",
					JAAS_CFG_OPT_DEVICE_LOOKUP_TABLE_DEVICE_FIELD, output[3]);

		if (LogUtils.isTrace(s_logger))
			LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_CONFIG_DATA,
					new Object[] { LogUtils.strArryToString(output) });

		return output;

	}

	// ----------------------------------------------------------------- //

	// published once filled, so that no lookup sees it half loaded
	private static volatile Map<String, String> m_testData = null;

	/**
	 * get test login module data from the JAAS configuration
	 *
	 * @param jaasCfg jaas configuration name
	 */
	private static void getTestData(String jaasCfg) {
		if (LogUtils.isTrace(s_logger))
			LogUtils.entering(s_logger, s_className, FUNCNAME_GET_TEST_DATA,
					new Object[] { jaasCfg, });

		Map<String, String> testData = new HashMap<String, String>();

		Configuration cfg = Configuration.getConfiguration();
		if (cfg == null) {
			if (LogUtils.isDebug(s_logger))
				LogUtils.debug(s_logger, s_className, FUNCNAME_GET_TEST_DATA,
						"Jaas configuration [%s] is not found.", jaasCfg);

			if (LogUtils.isTrace(s_logger))
				LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_TEST_DATA, null);

			return;
		}

		AppConfigurationEntry[] entries = cfg
				.getAppConfigurationEntry(jaasCfg);
		if (entries == null || entries.length < 1) {
			if (LogUtils.isDebug(s_logger))
				LogUtils.debug(s_logger, s_className, FUNCNAME_GET_TEST_DATA,
						"Jaas configuration [%s] is empty.", jaasCfg);

			if (LogUtils.isTrace(s_logger))
				LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_TEST_DATA, null);

			return;
		}

		// sequester the data

		Map<?, ?> options = entries[0].getOptions();
		String credz = (String) options.get(JAAS_CFG_OPT_LOOKUP);
		if (credz != null) {
			StringPair[] credPairs = StringPair.parse(credz);
			for (int i = 0; i < credPairs.length; i++) {
				if (LogUtils.isDebug(s_logger))
					LogUtils.debug(s_logger, s_className, FUNCNAME_GET_TEST_DATA,
							"device [%s] => user [%s].",
							credPairs[i].getName(), credPairs[i].getValue());

				testData.put(credPairs[i].getName(), credPairs[i].getValue());
			}
		}
		m_testData = testData;

		if (LogUtils.isTrace(s_logger))
			LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_TEST_DATA, null);
	}

	/**
	 * authenticate using device number and pin
	 *
	 * @param deviceNumber device number
	 * @param pin pin
	 * @param jaasCfg jaas configuration name
	 *
	 * @return device principal
	 */
	public static Principal authenticate(String deviceNumber, int[] pin, String jaasCfg) {
		if (LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, FUNCNAME_AUTHENTICATE, new Object[] {
					deviceNumber, new LogUtils.ConfidentialInfo(), jaasCfg, });
		}

		// check arguments

		if (pin == null) {
			throw new InvalidCredentialException("Unable to verify the provided credential "
					+ "because the pin is null.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
		}

		// the device number is used as the user name

		String username = deviceNumber;
		if (username == null) {
			throw new InvalidCredentialException("Unable to verify the provided credential "
					+ "because the device number look up failed.", AuthErrors.FAILURE);
		}

		// check the pin

		for (int i = 0; i < pin.length; i++) {
			if (pin[i] < 0 || pin[i] > 9) {
				throw new InvalidCredentialException("Unable to verify the provided credential "
						+ "because the pin format is invalid.",
						AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
			}
		}

		// convert pin to pazzword

		char[] pazzword = new char[pin.length];
		for (int k = 0; k < pin.length; k++)
			pazzword[k] = (char) (pin[k] + '0');

		// authenticate credential

		Principal devicePrincipal = PwdAuthenticationUtils.authenticate(username,
				pazzword, jaasCfg);

		// clear the password

		for (int z = 0; z < pazzword.length; z++)
			pazzword[z] = (char) 0;

		return devicePrincipal;
	}

	/**
	 * transform a device number to a user name
	 *
	 * @param deviceNumber device number
	 *
	 * @return user name
	 */
	public static String transform(String deviceNumber) {
		return transform(deviceNumber, JAAS_CONFIG_NAME);
	}

	/**
	 * transform a device number to a user name
	 *
	 * @param deviceNumber device number
	 * @param jaasCfg name of jaas configuration
	 *
	 * @return user name
	 */
	public static String transform(String deviceNumber, String jaasCfg) {
		// lookup per device table

		String[] cfg = getConfigData(jaasCfg);
		String username = lookup(deviceNumber, cfg[0], cfg[1], cfg[2], cfg[3]);

		if (LogUtils.isDebug(s_logger))
			LogUtils.debug(s_logger, s_className, FUNCNAME_TRANSFORM,
					"Device number [%s] => username [%s].", deviceNumber,
					username);

		return username;
	}

}
