/*
 * Produces random nonces of a fixed byte length, as raw bytes or as a Base64 string. The length is
 * set once at construction, 16 bytes by default. Each call to generateBytes builds a new SHA1PRNG
 * SecureRandom and fills a fresh array of that length. generateString just Base64-encodes one such
 * array. No other state is kept, so repeated calls return independent nonces.
 */
package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.security.SecureRandom;
import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.security.xmlsec.util.Base64;

public class NonceGenerator {
    private static final String s_className = NonceGenerator.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);

    private static final String FUNCNAME_XTOR = "NonceGenerator";
    private static final String FUNCNAME_GENERATE_BYTES = "generateBytes";

    public static final int DEFAULT_LENGTH = 16;
    private static final String DEFAULT_PRNG_ALG = "SHA1PRNG";

    /**
     * Nonce size in bytes, not validated. Zero gives an empty nonce, and a negative value makes
     * generateBytes throw NegativeArraySizeException.
     */
    private int m_length = 0;

    public NonceGenerator() {
        this(DEFAULT_LENGTH);
    }

    public NonceGenerator(int length) {
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object[] {length});
        }

        m_length = length;

        if (LogUtils.isTrace(s_logger)) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }

    public byte[] generateBytes() throws Exception {
        // A new generator is created per call; getInstance throws NoSuchAlgorithmException when no
        // provider offers SHA1PRNG, hence the broad throws clause.
        SecureRandom gen = SecureRandom.getInstance(DEFAULT_PRNG_ALG);
        byte[] nonce = new byte[m_length];
        gen.nextBytes(nonce);

        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_GENERATE_BYTES, "Generated nonce [%s].", LogUtils.byteArryToString(nonce));
        }

        return nonce;
    }

    public String generateString() throws Exception {
        // With the default length, standard Base64 turns the 16 random bytes into 24 characters.
        return Base64.toBase64(generateBytes(), false);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(32);

        buf.append("NonceGenerator [");
        buf.append("length [");
        buf.append(m_length);
        buf.append("]]");

        return buf.toString();
    }
}
