package oracle.ocs.csi.authentication.utils;

import java.util.Base64;

/**
 * The AES key of the stored credentials: the Base64 form that
 * CredentialCipher.generateBase64Key prints, from the setting SYSTEM_PROP_CIPHER_KEY.
 */
public class CipherKeyUtils {
    public static final String SYSTEM_PROP_CIPHER_KEY = "oracle.beehive.authentication.cipher.key";

    /**
     * @return a fresh copy of the raw key, which the caller may erase.
     * @throws Exception the setting is missing or is not a 16, 24 or 32 byte key.
     */
    public static byte[] getKey() throws Exception {
        String value = System.getProperty(SYSTEM_PROP_CIPHER_KEY);
        if (value == null)
            throw new IllegalStateException("Missing setting " + SYSTEM_PROP_CIPHER_KEY + ".");
        byte[] key = Base64.getMimeDecoder().decode(value);
        if (key.length != 16 && key.length != 24 && key.length != 32)
            throw new IllegalStateException("The key of " + SYSTEM_PROP_CIPHER_KEY + " has " + key.length + " bytes.");
        return key;
    }
}
