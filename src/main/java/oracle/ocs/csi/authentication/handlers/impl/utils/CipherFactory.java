package oracle.ocs.csi.authentication.handlers.impl.utils;

import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.password.CredentialCipher;

/**
 * Factory for {@link Cipher}. Supported encryption/descryption functions
 *   are obtained thru this factory.
 *
 *
 * @see Cipher
 */
public class CipherFactory{
	private final static String s_className = CipherFactory.class.getName();
	private static Logger s_logger = Logger.getLogger(s_className);

	private final static String FUNCNAME_GET_INSTANCE = "getInstance";

	/**
	 * Gets the singleton instance of {@link Cipher} service.
	 *
	 * @return {@link Cipher} instance.
	 * @throws Exception if any error occurs.
	 */
	public static Cipher getInstance() throws Exception{
		Cipher cipher = CredentialCipher.getInstance();
		
		if (LogUtils.isDebug(s_logger))
		{
			LogUtils.debug(s_logger, s_className, FUNCNAME_GET_INSTANCE, "Return cipher [%s].", cipher);
		}
		return cipher;
	}
}
