package oracle.ocs.csi.authentication.utils;

import java.util.Base64;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.ConfigurationException;

/**
 * The AES key of the stored credentials: the Base64 form that
 * CredentialCipher.generateBase64Key prints, from the setting SYSTEM_PROP_CIPHER_KEY.
 */
public class CipherKeyUtils {
    public static final String SYSTEM_PROP_CIPHER_KEY = "oracle.beehive.authentication.cipher.key";

    /**
     * @return a fresh copy of the raw key, which the caller may erase.
     * @throws Exception the setting is missing or is not Base64.
     */
    public static byte[] getKey() throws Exception {
        String value = System.getProperty(SYSTEM_PROP_CIPHER_KEY);
        if (value == null)
            throw new ConfigurationException("Missing setting " + SYSTEM_PROP_CIPHER_KEY + ".", AuthErrors.CONFIG_ERROR);
        return Base64.getMimeDecoder().decode(value);
    }
}
