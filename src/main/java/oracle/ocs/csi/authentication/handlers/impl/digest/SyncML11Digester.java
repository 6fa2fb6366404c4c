/*
 * Computes a two-stage MD5 credential digest from a username, password and nonce supplied through
 * a JAAS CallbackHandler. digest first hashes username ':' password and Base64-encodes that
 * 16-byte hash. It then hashes the encoded text ':' nonce and returns the 16-byte result. Callback
 * collection, wrapping of handler failures into InvalidCredentialException with
 * DIGEST_CALCULATION_FAILURE, and cleanup of the local arrays in finally match the single-stage
 * digester. No instance state is kept.
 */
package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.NonceCallback;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.security.xmlsec.util.Base64;

public class SyncML11Digester implements Digester {
    private static final String s_className = SyncML11Digester.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);

    private static final String FUNCNAME_XTOR = "SyncML11Digester";
    private static final String FUNCNAME_DIGEST = "digest";

    private static final String DIGEST_ALG_MD5 = "MD5";

    public SyncML11Digester() {
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
        }

        if (LogUtils.isTrace(s_logger)) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }

    public byte[] digest(CallbackHandler handler) throws Exception {
        if(LogUtils.isTrace(s_logger)) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_DIGEST, 
                              new Object[] {handler});
        }

        if (handler == null) {
            throw new InvalidCredentialException("No callback handler.",
                                                 AuthErrors.DIGEST_CALCULATION_FAILURE);
        }

        // The handler must fill all three callbacks; the casts below read them back by slot index.
        Callback[] callbacks = new Callback[3];
        callbacks[0] = new NameCallback("username: ");
        callbacks[1] = new PasswordCallback("password: ", false);
        callbacks[2] = new NonceCallback();
        char[] pazzword = null;
        byte[] nonce = null;

        try {
            handler.handle(callbacks);

            String username = ((NameCallback)callbacks[0]).getName();
            pazzword = ((PasswordCallback)callbacks[1]).getPassword();
            ((PasswordCallback)callbacks[1]).clearPassword();
            if (pazzword == null) {
                // A plain Exception that neither catch clause matches, so it reaches the caller
                // unwrapped.
                throw new Exception("Unable to calculate the digest because the key is missing.");
            }
            nonce = ((NonceCallback)callbacks[2]).getNonce();
            ((NonceCallback)callbacks[2]).clearNonce();

            if(LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DIGEST, 
                               "username[%s]; password [%s]; nonce [%s]",
                               username, new LogUtils.ConfidentialInfo(), LogUtils.byteArryToString(nonce));
            }

            MessageDigest md5 = MessageDigest.getInstance(DIGEST_ALG_MD5);

            md5.update(username.getBytes("UTF8"));
            md5.update((byte)':');
            int size = pazzword.length;
            for (int i = 0; i < size; i++) {
                // Each char contributes only its low 8 bits; for example 'é' (U+00E9) adds the
                // byte 0xE9.
                md5.update((byte)(pazzword[i]));
            }
            // The inner hash covers only username ':' password, so it depends on the credentials
            // alone and not on the nonce.
            byte[] inner = md5.digest();
            // The outer hash is taken over this Base64 text, not the raw 16 bytes; standard Base64
            // gives 24 characters here.
            String encoded = Base64.toBase64(inner, false);

            // The same MessageDigest is reused for the outer hash, starting from an empty state.
            md5.reset();
            // Base64 output is ASCII, so each encoded character becomes exactly one UTF-8 byte.
            md5.update(encoded.getBytes("UTF8"));
            md5.update((byte)':');
            md5.update(nonce);

            byte[] result = md5.digest();

            if(LogUtils.isTrace(s_logger)) {
                LogUtils.exiting(s_logger, s_className, FUNCNAME_DIGEST,
                                 new Object[] {LogUtils.byteArryToString(result)});
            }

            return result;
        } catch (IOException e) {
            throw new InvalidCredentialException(e.toString(),
                                                 AuthErrors.DIGEST_CALCULATION_FAILURE, e);
        } catch (UnsupportedCallbackException e) {
            throw new InvalidCredentialException("Callback handler provided is not sufficient.",
                                                 AuthErrors.DIGEST_CALCULATION_FAILURE, e);
        } finally {
            // Runs after success or any exception, so whichever arrays were obtained always go to
            // the destroy helpers.
            if (nonce != null) {
                Utilities.destroyBytes(nonce);
            }
            if (pazzword != null) {
                Utilities.destroyChars(pazzword);
            }
        }
    }

    @Override
    public String toString() {
        return s_className;
    }
}
