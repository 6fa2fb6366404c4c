package oracle.ocs.csi.authentication.handlers.impl.utils;

/**
 * <code>Cipher</code> interface defines the operations for encrypting and
 *    decrypting data.
 *
 * @see CipherFactory
 */
public interface Cipher {
	/**
	 * <code>setKey</code> explicitly sets up a generic secret key.
	 *
	 * @param key the key used for encryption and decryption.
	 */
	void setKey(byte[] key);
	
	/**
	 * <code>encrypt</code> encrypts data.
	 *
	 * @param  data data to be encrypted.
	 * @param  iv   initialization vector to be used in encryption.
	 *
	 * @return encrypted data.
	 *
	 * @exception Exception if any error occurs.
	 */
	byte[] encrypt (byte[] data, byte[] iv) throws Exception;

	/**
	 * <code>decrypt</code> decrypts data.
	 *
	 * @param  encData data to be decrypted.
	 * @param  iv      initialization vector to be used in decryption.
	 *
	 * @return decrypted data.
	 *
	 * @exception Exception if any error occurs.
	 */
	byte[] decrypt (byte[] encData, byte[] iv) throws Exception;

	/**
	 * <code>encryptBase64</code> encrypts data and encode the encrypted data
	 * with base64 encoding.
	 *
	 * @param  data data to be encrypted.
	 * @param  iv   initialization vector to be used in encryption.
	 *
	 * @return encrypted and base64 encoded data.
	 *
	 * @exception Exception if any error occurs.
	 */
	String encryptBase64 (byte[] data, byte[] iv) throws Exception;
	
	/**
	 * <code>decryptBase64</code> decodes data and then decrypts them.
	 *
	 * @param  encBase64 data to be decrypted.
	 * @param  iv        initialization vector to be used in decryption.
	 *
	 * @return decrypted data.
	 *
	 * @exception Exception if any error occurs.
	 */
	byte[] decryptBase64 (String encBase64, byte[] iv) throws Exception;
}
