/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using the one key
 * held in m_key. encrypt puts the 16-byte IV in front of the ciphertext, and decrypt removes those
 * 16 bytes again, so the two methods depend on the same layout. getInstance builds one shared
 * instance keyed from CipherKeyUtils. The Base64 wrappers convert between that layout and text,
 * and the static generators return fresh random 16-byte keys or IVs.
 */
package oracle.ocs.csi.authentication.handlers.impl.password;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.ocs.csi.authentication.handlers.impl.utils.Cipher;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.ocs.csi.authentication.utils.CipherKeyUtils;
import oracle.security.xmlsec.util.Base64;

public class CredentialCipher implements Cipher {
    private static final String s_className = CredentialCipher.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);
    
    private static final String FUNCNAME_XTOR = "CredentialCipher";
    private static final String FUNCNAME_GET_INSTANCE = "getInstance";
    private static final String FUNCNAME_ENCRYPT = "encrypt";
    private static final String FUNCNAME_DECRYPT = "decrypt";
    
    private static final String DIGEST_ALG_MD5 = "MD5";
    private static final String DEFAULT_CIPHER_ALG = "AES/CBC/PKCS5Padding";
    private static final String DEFAULT_KEY_SPEC = "AES";
    private static final int DEFAULT_IV_LENGTH_BYTES = 16;
    private static final int DEFAULT_KEY_LENGTH_BITS = 128;
    private static final int DEFAULT_IV_LENGTH_BITS = 128;
        
    private static CredentialCipher s_cipher = null;
    
    /**
     * Set only through setKey, which encrypt and decrypt need to have been called first. For AES
     * the key must be 16, 24 or 32 bytes long, or cipher init throws.
     */
    SecretKeySpec m_key = null;
    
    public CredentialCipher() {
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
        }   
        
        
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }
                
    /**
     * @see oracle.ocs.csi.authentication.handlers.impl.utils.Cipher#decrypt(byte[], byte[])
     */
    @Override
    public byte[] decrypt(byte[] data, byte[] iv) throws Exception {
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_DECRYPT, null);
        }    
        
        byte [] ivec = null;
        byte [] encrypted = null;
        
        // With a caller IV, the real IV is the 16-byte MD5 digest of it, as in encrypt. The first
        // 16 bytes of data are skipped, not read, so the same caller IV must be passed to both
        // calls.
        if (iv != null) {
            MessageDigest md5 = MessageDigest.getInstance(DIGEST_ALG_MD5);
            md5.reset();
            md5.update(iv);
            ivec = md5.digest();    
            // encrypt puts its IV before the encrypted data
            encrypted = Arrays.copyOfRange(data, DEFAULT_IV_LENGTH_BYTES, data.length);
        } else {
            // Without a caller IV, the IV is read from the first 16 bytes of data. If data is
            // shorter than 16 bytes, length is negative and the allocation below throws.
            ivec = new byte[DEFAULT_IV_LENGTH_BYTES];
            int length = data.length - DEFAULT_IV_LENGTH_BYTES;
            encrypted = new byte[length];
            System.arraycopy(data, 0, ivec, 0, DEFAULT_IV_LENGTH_BYTES);
            System.arraycopy(data, DEFAULT_IV_LENGTH_BYTES, encrypted, 0, length);            
        }
        
        // A new javax.crypto.Cipher is created on each call, so calls on the shared instance keep
        // no cipher state between them. doFinal throws if the key is wrong or the padding is
        // damaged.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(DEFAULT_CIPHER_ALG);            
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, m_key, new IvParameterSpec(ivec));
        byte[] decrypted = cipher.doFinal(encrypted);
        
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_DECRYPT, null);
        } 
        
        return decrypted;        
    }

    /**
     * @see oracle.ocs.csi.authentication.handlers.impl.utils.Cipher#encrypt(byte[], byte[])
     */
    @Override
    public byte[] encrypt(byte[] data, byte[] iv) throws Exception {
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_ENCRYPT, null);
        }
        
        byte [] ivec = null;
        // MD5 always yields 16 bytes whatever the caller IV's length, which is the block size CBC
        // requires.
        if (iv != null) {
            MessageDigest md5 = MessageDigest.getInstance(DIGEST_ALG_MD5);
            md5.reset();
            md5.update(iv);
            ivec = md5.digest();    
        } else {
            // Each call gets a new random IV, so encrypting the same data twice gives different
            // output.
            ivec = generateByteIv();
        }
        
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(DEFAULT_CIPHER_ALG);            
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, m_key, new IvParameterSpec(ivec));
        byte[] encrypted = cipher.doFinal(data);
        
        // Example: 5 bytes of data pad to one 16-byte block, so the result is 16 + 16 = 32 bytes,
        // with the IV first.
        byte[] result = new byte[DEFAULT_IV_LENGTH_BYTES + encrypted.length];
        System.arraycopy(ivec, 0, result, 0, DEFAULT_IV_LENGTH_BYTES);
        System.arraycopy(encrypted, 0, result, DEFAULT_IV_LENGTH_BYTES, encrypted.length);
        
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_ENCRYPT, null);
        }
        return result;
    }
    
    public void setKey(byte[] key) {
        m_key = new SecretKeySpec(key, DEFAULT_KEY_SPEC);        
    }
    
    /**
     * Returns the singleton cipher, creating it with the configured key on first use.
     * 
     * @return Cipher instance.
     * @throws Exception An error prevented initialization of the cipher.
     */
    public static synchronized CredentialCipher getInstance() throws Exception {       
        if (s_cipher == null) {
            // Runs only on the first call. The method is synchronized, so concurrent first callers
            // still create just one instance.
            byte[] key = CipherKeyUtils.getKey();
            if (key == null && LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_GET_INSTANCE, "Key is null.");
            }
            s_cipher = new CredentialCipher();
            s_cipher.setKey(key);
            // SecretKeySpec keeps its own copy of the key bytes, so clearing this array leaves
            // m_key unchanged.
            Utilities.destroyBytes(key);
            if (LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_GET_INSTANCE, "Singleton cipher [%s] constructed.", s_cipher);
            }
        } 
        
        return s_cipher;
    }

    /*
     * Decodes a base 64 string and returns the decrypted bytes
     */
    public byte[] decryptBase64(String data, byte[] iv) throws Exception {
        return decrypt(Base64.fromBase64(data), iv);
    }
    
    /*
     * Encrypts the bytes and returns the result as a base 64 encoded string
     */
    public String encryptBase64(byte[] data, byte[] iv) throws Exception {
        return Base64.toBase64(encrypt(data, iv), false);
    }    
    
    /**
     * A 128-bit length gives a 16-byte key, a size the AES spec in setKey accepts.
     */
    public static byte[] generateByteKey() throws Exception {
        KeyGenerator gen = KeyGenerator.getInstance(DEFAULT_KEY_SPEC);
        gen.init(DEFAULT_KEY_LENGTH_BITS);
        SecretKey key = gen.generateKey();
        return key.getEncoded();
    }
    
    /**
     * Uses the AES key generator only as a source of 16 random bytes, the length of an AES block
     * and so of the IV.
     */
    public static byte[] generateByteIv() throws Exception {
        KeyGenerator gen = KeyGenerator.getInstance(DEFAULT_KEY_SPEC);
        gen.init(DEFAULT_IV_LENGTH_BITS);
        SecretKey key = gen.generateKey();
        return key.getEncoded();     
    }
    
    public static String generateBase64Key() throws Exception {
        return Base64.toBase64(generateByteKey(), false);
    }
}
