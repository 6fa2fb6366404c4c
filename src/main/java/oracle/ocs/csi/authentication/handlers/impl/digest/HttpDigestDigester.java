/*
 * Computes the text of an MD5 digest response for SASL DIGEST-MD5 or HTTP Digest authentication
 * from credentials and directives gathered through a JAAS CallbackHandler. digest picks
 * doSaslDigest or doHttpDigest from the Type fixed at construction. Each path fills a fresh
 * callback array in one handle call and takes either a precomputed H(username:realm:pwd) or the
 * password. It then reads directives from the returned Challenge, builds A1 and A2, and hashes
 * them into the response. The HTTP path also checks the request URI and reads the request method
 * from a context map. Each path wipes its password, key and intermediate hashes in a finally
 * block, and the instance keeps no state between calls other than its type.
 */
package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.ChallengeCallback;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.DigestCtxCallback;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.SecureHashCallback;
import oracle.ocs.csi.authentication.handlers.impl.sasl.SASLUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;

/**
 * HTTP Digest Digester.
 *
 * This class performs the calculation of the digest for SASL and HTTP
 * Digest Authentication.
 * The password characters are used directly as bytes, so the password provided by the caller
 * should already have been processed in UTF-8.
 *
 * SASL_DIGEST_MD5_AUTH: response-value = HEX( H( HEX(H(A1)):nonce_value:nc:cnonce_value:qop:HEX(H(A2)) ) )
 * A1 = H( H(username:realm:pwd):nonce_value:cnonce_value[:authzid] )
 * A2 = H( 'AUTHENTICATE':digest_uri_value[:00000000000000000000000000000000] )
 *
 * HTTP_DIGEST_MD5_AUTH: response-value = HEX( H( HEX(H(A1)):nonce_value[:nc:cnonce_value:qop]:HEX(H(A2)) ) )
 * A1 = H(username:realm:pwd), or for md5-sess H( HEX(H(username:realm:pwd)):nonce_value:cnonce_value )
 * A2 = H( method:digest_uri_value )
 */
public class HttpDigestDigester implements Digester
  {

    /**
     * Serves as the logger name and as the class name in every log record, and is also what
     * toString returns.
     */
    private static final String s_className = HttpDigestDigester.class.getName();
    /**
     * Entry and exit records are written at trace level and step values at debug level; each call
     * is guarded so its arguments are only built when that level is on.
     */
    private static Logger s_logger               = Logger.getLogger(s_className);

    /**
     * Method names passed to LogUtils so log records name the step that wrote them.
     */
    private static final String FUNCNAME_XTOR           = "HttpDigestDigester";
    private static final String FUNCNAME_DIGEST         = "digest";
    private static final String FUNCNAME_DO_SASL_DIGEST = "doSaslDigest";
    private static final String FUNCNAME_DO_HTTP_DIGEST = "doHttpDigest";

    /**
     * Keys looked up in the map that DigestCtxCallback returns: the method value goes in front of
     * A2 for HTTP_DIGEST_MD5_AUTH, and the uri value must equal the uri directive exactly.
     */
    public static final String CTX_ITEM_METHOD = "method";
    public static final String CTX_ITEM_REQUEST_URI = "uri";

    /**
     * JCA algorithm name for MessageDigest.getInstance. ALGORITHM_MD5 below is a separate value,
     * compared without regard to case against the HTTP algorithm directive.
     */
    private static final String DIGEST_ALG_MD5       = "MD5";
    /**
     * The qop values are compared case-sensitively. The SASL path accepts all three, while the
     * HTTP path computes only auth, reports auth-int as unsupported and treats auth-conf or
     * anything else as invalid.
     */
    private static final String QOP_AUTH_INT         = "auth-int";
    private static final String QOP_AUTH_CONF        = "auth-conf";
    private static final String QOP_AUTH             = "auth";
    /**
     * Both HTTP algorithm values are matched ignoring case, so "MD5-SESS" selects the session
     * form.
     */
    private static final String ALGORITHM_MD5        = "md5";
    private static final String ALGORITHM_MD5_SESS   = "md5-sess";
    /**
     * Goes in front of A2 only for SASL_DIGEST_MD5_AUTH; SASL_DIGEST_MD5_RSPAUTH uses an empty
     * string, so its A2 input begins with ':'.
     */
    private static final String AUTHENTICATE         = "AUTHENTICATE";
    /**
     * Appended as the ASCII text of 32 '0' characters after a second ':' in the SASL A2 when qop
     * is auth-int or auth-conf.
     */
    private static final String ZEROES32             = "00000000000000000000000000000000";




    /**
     * Enumeration of the expected types of the Digest handler.
     */
    public static enum Type
      {
        /**
         * Types whose names start with SASL go to doSaslDigest and those starting with HTTP go to
         * doHttpDigest. Each AUTH type puts "AUTHENTICATE" or the request method in front of A2,
         * while each RSPAUTH type puts nothing there.
         */
        SASL_DIGEST_MD5_AUTH,
        SASL_DIGEST_MD5_RSPAUTH,
        HTTP_DIGEST_MD5_AUTH,
        HTTP_DIGEST_MD5_RSPAUTH;
      }


    /** Type of the digester. */
    private Type m_type;


    /**
     * Constructs a default digester for SASL_DIGEST_MD5_AUTH.
     */
    public HttpDigestDigester()
      {
        // Delegates so that the default type goes through the same trace logging as an explicit
        // one.
        this(Type.SASL_DIGEST_MD5_AUTH);
      }


    /**
     * Constructs a digester of the specified type.
     * @param type type
     */
    public HttpDigestDigester(Type type)
      {
        // Trace guard keeps the argument array from being allocated when trace logging is off.
        if(LogUtils.isTrace(s_logger))
          {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object[] { type });
          }

        m_type = null;

        // A null type is stored as given; digest then matches no branch and throws "Invalid
        // digester type.".
        m_type = type;

        if(LogUtils.isTrace(s_logger))
          {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
          }
      }


    /**
     * Returns the type of the digester.
     * @return the type
     */
    public Type getType()
      {
        // Returns the type chosen at construction, which decides both the branch taken in digest
        // and the prefix used for A2.
        return m_type;
      }


    /**
     * Calculates a SASL_Digest-MD5_xxxx authentication digest using the provided callback handler.
     *
     * @param handler callback handler
     * @return a SASL_Digest-MD5_xxxx authentication digest
     * @throws Exception if unsuccessful
     */
    private byte[] doSaslDigest(final CallbackHandler handler) throws Exception
      {
        if(LogUtils.isDebug(s_logger))
          {
            LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                          "Calculate SASL digest; digest type [%s].", m_type);
          }


        // Fails before any callback is built, with the DIGEST_CALCULATION_FAILURE code that the
        // catch blocks below also use.
        if(handler == null)
          {
            throw new InvalidCredentialException("No callback handler.", AuthErrors.DIGEST_CALCULATION_FAILURE);
          }

        // The slots are read back by position through casts, so slot 1 must stay the password,
        // slot 2 the challenge and slot 3 the secure hash. The username that is hashed comes from
        // the challenge's username directive.
        Callback[] callbacks      = new Callback[4];
                   callbacks[0]   = new NameCallback("username: ");
                   callbacks[1]   = new PasswordCallback("password: ", false);
                   callbacks[2]   = new ChallengeCallback();
                   callbacks[3]   = new SecureHashCallback(SecureHashCallback.SASL_DIGEST_MD5);

        char[] pazzword = null;
        Challenge challenge = null;
        byte[] a1 = null;
        byte[] a2 = null;
        byte[] byteKey = null;
        byte[] ikey = null;

        try
          {
            // One handle call fills every slot. A handler that cannot serve a callback throws
            // UnsupportedCallbackException, which the catch below maps to
            // InvalidCredentialException.
            handler.handle(callbacks);

            // Get the hash
            ikey = ((SecureHashCallback)callbacks[3]).getSecureHash();
            ((SecureHashCallback)callbacks[3]).clearSecureHash();

            // Get the password
            pazzword = ((PasswordCallback)callbacks[1]).getPassword();
            ((PasswordCallback)callbacks[1]).clearPassword();

            // The hash and the password are taken out and their callbacks cleared before this
            // check. A secure hash, when present, takes the place of the password and skips the
            // H(username:realm:pwd) step. This plain Exception, like the other directive errors
            // below, is not caught by the IOException or UnsupportedCallbackException clauses, so
            // it reaches the caller unwrapped.
            if(ikey == null && pazzword == null) //need to have one of them
              {
                throw new Exception("Unable to calculate the digest because the key is missing.");
              }

            // Every directive comes from this Challenge; getDirective returns an array, or null
            // when the directive is absent, and only element 0 is ever used.
            challenge  = ((ChallengeCallback)callbacks[2]).getChallenge();

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "password [%s]; challenge [%s]; partial [%s].",
                                              new LogUtils.ConfidentialInfo(), challenge,
                                              new LogUtils.ConfidentialInfo());
              }


            // H( H(username:realm:pwd):nonce_val:cnonce_val[:authzid] )
            MessageDigest md5 = MessageDigest.getInstance(DIGEST_ALG_MD5);

            // username-value
            String username_value = "";
            // username is required because it is the first field of the inner hash.
            String[] val = challenge.getDirective("username");

            if(val == null)
              {
                throw new Exception("Unable to calculate the digest because the directive [username] is missing.");
              }
            else
              {
                username_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "username [%s].", username_value);
              }

            // realm
            String realm_value = "";
            // realm is optional; when it is absent the empty string keeps both colons, so user
            // "alice" with password "pw" hashes the text "alice::pw".
            val = challenge.getDirective("realm");

            if(val == null)
              {
                // No realm value
              }
            else
              {
                realm_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "realm [%s].", realm_value);
              }

            // nonce-value
            String nonce_value = "";
            // nonce is required; it enters both A1 and the final hash.
            val = challenge.getDirective("nonce");

            if(val == null)
              {
                throw new Exception("Unable to calculate the digest because the directive [nonce] is missing.");
              }
            else
              {
                nonce_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "nonce [%s].", nonce_value);
              }

            // nonce-count
            String nonce_count = "";
            // Unlike the HTTP path, nc is always required here, and its text is hashed exactly as
            // received, for example "00000001".
            val = challenge.getDirective("nc");

            if(val == null)
              {
                throw new Exception("Unable to calculate the digest because the directive [nonce_count] is missing.");
              }
            else
              {
                nonce_count = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "nc [%s].", nonce_count);
              }

            // cnonce-value
            String cnonce_value = "";
            // cnonce is required here because it is always part of A1 and of the final hash.
            val = challenge.getDirective("cnonce");

            if(val == null)
              {
                throw new Exception("Unable to calculate the digest because the directive [cnonce] is missing.");
              }
            else
              {
                cnonce_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "cnonce [%s].", cnonce_value);
              }

            // With user "alice", realm "r" and password "pw", the MD5 runs over the bytes of
            // "alice:r:pw", and the raw 16-byte result becomes ikey.
            if (ikey == null) //either a partial hash is provided or the password bytes are used.
              {
                // To comply with the specs, the password provided by the caller should have been
                // processed in UTF8 into the class file encoding.
                int size = pazzword.length;
                byteKey = new byte[size];
                for(int i = 0; i < size; i++)
                  {
                    // The cast keeps only the low eight bits of each char, so the caller must
                    // supply a password whose chars each hold one byte of its UTF-8 form.
                    byteKey[i] = (byte) pazzword[i];
                  }
                // The digest object is reused for every hash in this method, so each new input
                // starts with reset.
                md5.reset();

                md5.update(username_value.getBytes("UTF8"));

                md5.update((byte)':');

                md5.update(realm_value.getBytes("UTF8"));

                md5.update((byte)':');

                md5.update(byteKey);

                ikey = md5.digest();
              }

            // A1

            val = challenge.getDirective("authzid");

            // A1 hashes the raw 16 bytes of ikey, not its hex text, followed by ":nonce:cnonce"
            // and, when present, ":authzid".
            if(val != null)
              {
                String authzid_value = val[0];

                if(LogUtils.isDebug(s_logger))
                  {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                                  "authzid [%s].", authzid_value);
                  }

                md5.reset();
                md5.update(ikey);
                md5.update((byte)':');
                md5.update(nonce_value.getBytes("UTF8"));
                md5.update((byte)':');
                md5.update(cnonce_value.getBytes("UTF8"));
                md5.update((byte)':');
                md5.update(authzid_value.getBytes("UTF8"));

                a1 = md5.digest();
              }
            else
              {
                if(LogUtils.isDebug(s_logger))
                  {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST, "No authzid value.");
                  }

                // Without authzid the A1 input ends at the cnonce, with no trailing colon.
                md5.reset();
                md5.update(ikey);
                md5.update((byte)':');
                md5.update(nonce_value.getBytes("UTF8"));
                md5.update((byte)':');
                md5.update(cnonce_value.getBytes("UTF8"));

                a1 = md5.digest();
              }

            // a1 is the raw digest, and it is only shown as bytes when debug is enabled.
            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "Calculated a1 value [%s].", LogUtils.byteArryToString(a1)
                                              );
              }


            // A2

            // digest-uri-value
            String digesturi_value = "";
            // SASL names this directive digest-uri, while the HTTP path reads uri.
            val = challenge.getDirective("digest-uri");

            if(val == null)
              {
                throw new Exception("Unable to calculate the digest because the directive [digest-uri] is missing.");
              }
            else
              {
                digesturi_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "digest-uri [%s].", digesturi_value);
              }

            // qop
            String qop_value = "";
            val = challenge.getDirective("qop");

            // A missing qop means auth, but unlike the HTTP path there is no short form: nc,
            // cnonce and qop still enter the final hash.
            if(val == null) //defaults auth
              {
                qop_value = QOP_AUTH;
              }
            else
              {
                qop_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "qop [%s].", qop_value);
              }


            String prependToA2 = null;

            // With SASL_DIGEST_MD5_AUTH and digest-uri "imap/host", the A2 input is
            // "AUTHENTICATE:imap/host"; with any other type reaching here it is ":imap/host".
            if(m_type == Type.SASL_DIGEST_MD5_AUTH)
              {
                prependToA2 = AUTHENTICATE;
              }
            else //m_type == Type.SASL_DIGEST_MD5_RSPAUTH
              {
                prependToA2 = "";
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "String value [%s] is to be used for the calculation of a2.", prependToA2);
              }


            // equals is case-sensitive, so a qop of "AUTH" falls through to the invalid branch.
            if(qop_value.equals(QOP_AUTH)) //AUTH ONLY
              {
                md5.reset();

                // 'AUTHENTICATE' : digest-uri-value

                md5.update(prependToA2.getBytes("UTF8"));

                md5.update((byte)':');

                md5.update(digesturi_value.getBytes("UTF8"));

                a2 = md5.digest();
              }
            else if(qop_value.equals(QOP_AUTH_INT) || qop_value.equals(QOP_AUTH_CONF)) //AUTH-INT/AUTH-CONF
              {
                // For auth-int and auth-conf the A2 input becomes, for example,
                // "AUTHENTICATE:imap/host:" followed by the 32 '0' characters.
                md5.reset();

                // 'AUTHENTICATE' : digest-uri-value ":" emptyHash

                md5.update(prependToA2.getBytes("UTF8"));

                md5.update((byte)':');

                md5.update(digesturi_value.getBytes("UTF8"));

                md5.update((byte)':');

                md5.update(ZEROES32.getBytes("UTF8"));

                a2 = md5.digest();
              }
            else //invalid qop
              {
                // Any qop other than the three known values stops the calculation before the final
                // hash.
                throw new Exception("Unable to calculate the digest because the value of the directive [qop] is invalid.");
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "Calculated a2 value [%s].", LogUtils.byteArryToString(a2)
                                              );
              }


            // A1 and A2 enter the final hash as the hex text of their digests, not as raw bytes.
            String latter_hash = SASLUtils.toHexString(a2);
            String formal_hash = SASLUtils.toHexString(a1);

            // HEX(H(A1)):nonce_value: nc:cnonce_value: qop:HEX(H(A2))

            md5.reset();

            // HEX(H(A1))
            md5.update(formal_hash.getBytes("UTF8"));

            // The full input reads, for example, HEX(A1) ":n1:00000001:c1:auth:" HEX(A2), with
            // every field colon-separated in this fixed order.
            md5.update((byte)':');

            // :nonce_value
            md5.update(nonce_value.getBytes("UTF8"));
            md5.update((byte)':');

            // : nc:
            md5.update(nonce_count.getBytes("UTF8"));
            md5.update((byte)':');

            // :cnonce_value:
            md5.update(cnonce_value.getBytes("UTF8"));
            md5.update((byte)':');

            // :qop:
            md5.update(qop_value.getBytes("UTF8"));
            md5.update((byte)':');

            // HEX(H(A2))
            md5.update(latter_hash.getBytes("UTF8"));

            // This is the raw 16-byte MD5; it is converted below.
            byte[] result = md5.digest();

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_SASL_DIGEST,
                                              "Calculated digest [%s].", LogUtils.byteArryToString(result));
              }

            // Returns the UTF-8 bytes of the hex text of the result, not the raw digest.
            return(SASLUtils.toHexString(result)).getBytes("UTF8");
          }
        catch(IOException e)
          {
            // Only IOException and UnsupportedCallbackException are wrapped; the plain Exceptions
            // raised for missing or invalid directives pass through unchanged.
            throw new InvalidCredentialException(e.toString(), AuthErrors.DIGEST_CALCULATION_FAILURE, e);
          }
        catch(UnsupportedCallbackException e)
          {
            throw new InvalidCredentialException("Callback handler provided is not sufficient.",
                                                 AuthErrors.DIGEST_CALCULATION_FAILURE, e);
          }
        finally
          {
            // Runs on success and on every throw, wiping whichever secret and intermediate arrays
            // were assigned before the failure.
            if(pazzword != null)
              {
                Utilities.destroyChars(pazzword);
              }

            if(byteKey != null)
              {
                Utilities.destroyBytes(byteKey);
              }

            // Wipes ikey whether it came from SecureHashCallback or was computed from the
            // password.
            if(ikey != null)
              {
                Utilities.destroyBytes(ikey);
              }

            if(a1 != null)
              {
                Utilities.destroyBytes(a1);
              }

            if(a2 != null)
              {
                Utilities.destroyBytes(a2);
              }

            if(challenge != null)
              {
                challenge = null;
              }
          }
      }


    /**
     * Calculates the HTTP Digest::MD5_xxx authentication digest using the provided callback handler.
     *
     * @param handler callback handler
     * @return HTTP Digest::MD5_xxx authentication digest
     * @throws Exception if unsuccessful
     */
    private byte[] doHttpDigest(final CallbackHandler handler) throws Exception
      {
        // The HTTP flow adds the request context check and the qop-less short form to the SASL
        // steps.
        if(LogUtils.isDebug(s_logger))
          {
            LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                          "Calculate HTTP digest; digest type [%s].", m_type);
          }

        // Fails before any callback is built, like the SASL path.
        if(handler == null)
          {
            throw new InvalidCredentialException("No callback handler.", AuthErrors.DIGEST_CALCULATION_FAILURE);
          }

        // Five slots are read back by position. Slot 3 yields the request context map, and slot 4
        // asks for the HTTP_DIGEST kind of secure hash.
        Callback[] callbacks      = new Callback[5];
                   callbacks[0]   = new NameCallback("username: ");
                   callbacks[1]   = new PasswordCallback("password: ", false);
                   callbacks[2]   = new ChallengeCallback();
                   callbacks[3]   = new DigestCtxCallback();
                   callbacks[4]   = new SecureHashCallback(SecureHashCallback.HTTP_DIGEST);

        char[] pazzword = null;
        Challenge challenge = null;
        Map<String, String> digctx = null;

        byte[] a1 = null;
        byte[] a2 = null;
        byte[] byteKey = null;
        byte[] ikey = null;

        try
          {
            // One handle call fills every slot; an unsupported callback is mapped to
            // InvalidCredentialException below.
            handler.handle(callbacks);

            // Get the hash
            ikey = ((SecureHashCallback)callbacks[4]).getSecureHash();
            ((SecureHashCallback)callbacks[4]).clearSecureHash();

            // Get the password.
            pazzword = ((PasswordCallback)callbacks[1]).getPassword();
            ((PasswordCallback)callbacks[1]).clearPassword();

            // A secure hash takes the place of the password and skips the H(username:realm:pwd)
            // step; if neither is present, a plain Exception leaves unwrapped.
            if(ikey == null && pazzword == null) //need to have one of them
              {
                throw new Exception("Unable to calculate the digest because the key is missing.");
              }

            challenge  = ((ChallengeCallback)callbacks[2]).getChallenge();
            // The context map may be null: the uri check is then skipped and no method is known,
            // so HTTP_DIGEST_MD5_AUTH fails later while HTTP_DIGEST_MD5_RSPAUTH goes on.
            digctx     = ((DigestCtxCallback)callbacks[3]).getContext();

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "password [%s]; challenge [%s]; digctx [%s]; partial [%s].",
                                              new LogUtils.ConfidentialInfo(), challenge,
                                              digctx, new LogUtils.ConfidentialInfo());
              }

            // algorithm-value, default: "MD5"
            String algorithm_value = "";
            // A missing algorithm defaults to md5.
            String[] val = challenge.getDirective("algorithm");

            if(val == null)
              {
                if(LogUtils.isDebug(s_logger))
                  {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                                  "Directive [%s] is not specified.  Default value [%s] is to be used.",
                                                  "algorithm", ALGORITHM_MD5);
                  }

                algorithm_value = ALGORITHM_MD5;
              }
            else
              {
                algorithm_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "algorithm [%s].", algorithm_value);
              }


            // The algorithm is checked before any hashing, so a value such as "SHA-256" throws
            // here, while "MD5" or "Md5-Sess" pass.
            if(!algorithm_value.equalsIgnoreCase(ALGORITHM_MD5) &&
               !algorithm_value.equalsIgnoreCase(ALGORITHM_MD5_SESS))
              {
                throw new Exception("Unknown algorithm [" + algorithm_value + "].");
              }


            // Start the algorithm


            // H( H(A1):nonce_val[:nc:cnonce_val:qop]:H( method ':' digest_uri_value ) )


            // Final -> H(A1):nonce_val[:nc:cnonce_val:qop_val]:H(A2)

            MessageDigest md5 = MessageDigest.getInstance(DIGEST_ALG_MD5);


            // username-value
            String username_value = "";
            // username is required as the first field of H(username:realm:pwd).
            val = challenge.getDirective("username");

            if(val == null)
              {
                throw new Exception("Unable to calculate the digest because the directive [username] is missing.");
              }
            else
              {
                username_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "username [%s].", username_value);
              }


            // realm
            String realm_value = "";
            // realm is optional and defaults to the empty string, which keeps both colons in the
            // inner hash input.
            val = challenge.getDirective("realm");

            if(val == null)
              {
                // No realm value
              }
            else
              {
                realm_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "realm [%s].", realm_value);
              }


            // nonce-value
            String nonce_value = "";
            // nonce is required because it enters the final hash in both the short and the full
            // form.
            val = challenge.getDirective("nonce");

            if(val == null)
              {
                throw new Exception("Unable to calculate the digest because the directive [nonce] is missing.");
              }
            else
              {
                nonce_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "nonce [%s].", nonce_value);
              }


            // nonce-count
            String nonce_count = null;
            // nc stays null when absent; it is only demanded later, when a qop directive selects
            // the full form.
            val = challenge.getDirective("nc");

            if(val == null)
              {
                // nonce_count is not available (RFC2069)
              }
            else
              {
                nonce_count = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "nc [%s].", nonce_count);
              }


            // cnonce-value
            String cnonce_value = null;
            // cnonce stays null when absent; it is demanded only for md5-sess or when a qop
            // directive is present.
            val = challenge.getDirective("cnonce");

            if(val == null)
              {
                // cnonce_value is not available (RFC2069)
              }
            else
              {
                cnonce_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "cnonce [%s].", cnonce_value);
              }


            // Same inner hash as the SASL path, over username:realm:pwd with one byte per password
            // char.
            if (ikey == null)
              {
                // To comply with the specs, the password provided by the caller should have been
                // processed in UTF8 into the class file encoding.
                int size = pazzword.length;
                byteKey = new byte[size];
                for(int i = 0; i < size; i++)
                  {
                    byteKey[i] = (byte) pazzword[i];
                  }
                md5.reset();

                md5.update(username_value.getBytes("UTF8"));

                md5.update((byte)':');

                md5.update(realm_value.getBytes("UTF8"));

                md5.update((byte)':');

                md5.update(byteKey);

                ikey = md5.digest(); //H(username:realm:pwd)
              }


            // In md5-sess, A1 hashes the hex text of ikey, unlike the SASL path, which uses the
            // raw bytes, followed by ":nonce:cnonce".
            if(algorithm_value.equalsIgnoreCase(ALGORITHM_MD5_SESS))
              {
                // md5-sess needs cnonce even when qop is absent.
                if(cnonce_value == null)
                  {
                    throw new Exception("Unable to calculate the digest because the directive [cnonce] is missing.");
                  }

                if(LogUtils.isDebug(s_logger))
                  {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                                  "Using algorithm [%s].", ALGORITHM_MD5_SESS);
                  }

                // H( HEX(H(username:realm:pwd)):nonce_val:cnonce_val)
                md5.reset();
                md5.update(SASLUtils.toHexString(ikey).getBytes("UTF8")); //H(username:realm:pwd)
                md5.update((byte)':');
                md5.update(nonce_value.getBytes("UTF8"));
                md5.update((byte)':');
                md5.update(cnonce_value.getBytes("UTF8"));

                a1 = md5.digest(); //H( ... )
              }
            else //algorithm = MD5
              {
                // In plain md5, a1 becomes the same array as ikey, so the finally block wipes that
                // one array through both references.
                if(LogUtils.isDebug(s_logger))
                  {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                                  "Using algorithm [%s].", ALGORITHM_MD5);
                  }

                // H( username:realm:pwd ) -> A1
                a1 = ikey;
              }

            // a1 is never printed here, only a confidential placeholder.
            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "Calculated a1 value [%s].", new LogUtils.ConfidentialInfo()
                                              );
              }


            // A2

            // digest-uri-value
            String digesturi_value = "";
            // The HTTP directive is named uri, not digest-uri.
            val = challenge.getDirective("uri");

            if(val == null)
              {
                throw new Exception("Unable to calculate the digest because the directive [uri] is missing.");
              }
            else
              {
                digesturi_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "uri [%s].", digesturi_value);
              }


            // The check uses exact, case-sensitive string equality: a uri directive of "/a?x=1"
            // against a request uri of "/a" throws. A null map or a missing uri key skips the
            // check.
            if(digctx != null)
              {
                String requri_ = digctx.get(CTX_ITEM_REQUEST_URI);

                if(LogUtils.isDebug(s_logger))
                  {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                                  "request uri [%s].", requri_);
                  }

                if(requri_ != null && !requri_.equals(digesturi_value))
                  {
                    throw new Exception("Unable to calculate the digest because the directive [uri] does not match.");
                  }
              }


            // QOP-VALUES optional, default = "auth";
            //
            // If the response contains none, then it is an RFC2069 compatible response.

            boolean useRfc2069 = false;
            String qop_value = "";
            // A missing qop selects auth together with the short form, whose final hash leaves out
            // nc, cnonce and qop.
            val = challenge.getDirective("qop"); //optional

            if(val == null) //defaults auth
              {
                if(LogUtils.isDebug(s_logger))
                  {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                                  "Directive [%s] is not specified.  Default value [%s] and RFC2069 are to be used .", "qop",
                                                  QOP_AUTH);
                  }

                qop_value = QOP_AUTH;
                useRfc2069 = true;
              }
            else
              {
                qop_value = val[0];
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "qop [%s].", qop_value);
              }


            String method_value = null;
            // The method comes only from the context map, never from the challenge.
            if(digctx != null)
              {
                method_value = digctx.get(CTX_ITEM_METHOD);
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "method [%s].", method_value);
              }


            String prependToA2 = null;

            // With method "GET" and uri "/index.html", HTTP_DIGEST_MD5_AUTH hashes
            // "GET:/index.html", while HTTP_DIGEST_MD5_RSPAUTH hashes ":/index.html".
            if(m_type == Type.HTTP_DIGEST_MD5_AUTH)
              {
                if(method_value == null)
                  {
                    throw new Exception("Unable to calculate the digest because the digest ctx item [method] is missing.");
                  }
                else
                  {
                    prependToA2 = method_value;
                  }
              }
            else //m_type == Type.HTTP_DIGEST_MD5_RSPAUTH
              {
                prependToA2 = "";
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "String value [%s] is to be used for the calculation of a2.", prependToA2);
              }


            // Only qop auth produces an A2; the comparison is case-sensitive.
            if(qop_value.equals(QOP_AUTH)) //AUTH ONLY
              {
                md5.reset();

                // method : digest-uri-value

                md5.update(prependToA2.getBytes("UTF8"));

                md5.update((byte)':');

                md5.update(digesturi_value.getBytes("UTF8"));

                a2 = md5.digest();
              }
            else if(qop_value.equals(QOP_AUTH_INT)) //AUTH-INT ---- Not supported.
              {
                // auth-int is rejected as unsupported rather than computed.
                throw new Exception("Unable to calculate the digest because the value [" + qop_value + "] of the directive [qop] is unsupported.");
              }
            else //invalid qop
              {
                // Any other value, auth-conf included, is reported as invalid.
                throw new Exception("Unable to calculate the digest because the value [" + qop_value + "] of the directive [qop] is invalid.");
              }

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "Calculated a2 value [%s].", LogUtils.byteArryToString(a2)
                                              );
              }


            // The short form hashes HEX(A1) ":nonce:" HEX(A2). The full form hashes HEX(A1)
            // ":nonce:nc:cnonce:qop:" HEX(A2), for example with nc "00000001", cnonce "c1" and qop
            // "auth".
            String latter_hash = SASLUtils.toHexString(a2);
            String formal_hash = SASLUtils.toHexString(a1);


            // For backward compatibility to RFC2069
            if(useRfc2069)
              {
                // HEX(H(A1)):nonce_value:HEX(H(A2))

                md5.reset();

                // HEX(H(A1))
                md5.update(formal_hash.getBytes("UTF8"));

                md5.update((byte)':');

                // :nonce_value
                md5.update(nonce_value.getBytes("UTF8"));
                md5.update((byte)':');

                // HEX(H(A2))
                md5.update(latter_hash.getBytes("UTF8"));
              }
            else //RFC2617
              {
                // HEX(H(A1)):nonce_value: nc:cnonce_value: qop:HEX(H(A2))

                if(nonce_count == null)
                  {
                    // Once a qop directive is present, nc and cnonce become mandatory even though
                    // they were optional when read.
                    throw new Exception("Unable to calculate the digest because the directive [nonce_count] is missing.");
                  }

                if(cnonce_value == null)
                  {
                    throw new Exception("Unable to calculate the digest because the directive [cnonce] is missing.");
                  }

                // The same digest object is reused, so reset clears any state left by the A2 hash.
                md5.reset();

                // HEX(H(A1))
                md5.update(formal_hash.getBytes("UTF8"));

                md5.update((byte)':');

                // :nonce_value
                md5.update(nonce_value.getBytes("UTF8"));
                md5.update((byte)':');

                // : nc:
                md5.update(nonce_count.getBytes("UTF8"));
                md5.update((byte)':');

                // :cnonce_value:
                md5.update(cnonce_value.getBytes("UTF8"));
                md5.update((byte)':');

                // :qop:
                md5.update(qop_value.getBytes("UTF8"));
                md5.update((byte)':');

                // HEX(H(A2))
                md5.update(latter_hash.getBytes("UTF8"));
              }


            // Both forms leave their input in md5, and a single digest call closes whichever was
            // built.
            byte[] result = md5.digest();

            if(LogUtils.isDebug(s_logger))
              {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_HTTP_DIGEST,
                                              "Calculated digest [%s].", LogUtils.byteArryToString(result));
              }

            // Returns the UTF-8 bytes of the hex text of the result, matching the SASL path's
            // return form.
            return(SASLUtils.toHexString(result)).getBytes("UTF8");
          }
        catch(IOException e)
          {
            // Only handler I/O failures are wrapped here; directive errors raised above reach the
            // caller as plain Exceptions.
            throw new InvalidCredentialException(e.toString(), AuthErrors.DIGEST_CALCULATION_FAILURE, e);
          }
        catch(UnsupportedCallbackException e)
          {
            throw new InvalidCredentialException("Callback handler provided is not sufficient.",
                                                 AuthErrors.DIGEST_CALCULATION_FAILURE, e);
          }
        finally
          {
            // Runs on success and on every throw, wiping the password and each byte array assigned
            // so far.
            if(pazzword != null)
              {
                Utilities.destroyChars(pazzword);
              }

            if(byteKey != null)
              {
                Utilities.destroyBytes(byteKey);
              }

            // Wipes ikey whether it came from SecureHashCallback or was computed from the
            // password.
            if(ikey != null)
              {
                Utilities.destroyBytes(ikey);
              }

            if(a1 != null)
              {
                Utilities.destroyBytes(a1);
              }

            if(a2 != null)
              {
                Utilities.destroyBytes(a2);
              }

            if(challenge != null)
              {
                challenge = null;
              }
          }
      }


    /**
     * Calculates an authentication digest using the provided callback handler.
     *
     * @param handler callback handler
     * @return a byte array authentication digest
     * @throws Exception if unsuccessful
     */
    public byte[] digest(final CallbackHandler handler) throws Exception
      {
        // The trace record includes the handler itself as its argument.
        if(LogUtils.isTrace(s_logger))
          {
            LogUtils.entering(s_logger, s_className, FUNCNAME_DIGEST, new Object[] { handler });
          }

        byte[] result = null;

        // Dispatch depends only on m_type; a null type matches neither branch.
        if(m_type == Type.SASL_DIGEST_MD5_AUTH || m_type == Type.SASL_DIGEST_MD5_RSPAUTH)
          {
            result = doSaslDigest(handler);
          }
        else if(m_type == Type.HTTP_DIGEST_MD5_AUTH || m_type == Type.HTTP_DIGEST_MD5_RSPAUTH)
          {
            result = doHttpDigest(handler);
          }
        else
          {
            // Reached only when the type is null, since the two branches above cover all four enum
            // values.
            throw new Exception("Invalid digester type.");
          }

        if(LogUtils.isTrace(s_logger))
          {
            // result is not null here, because both paths either return a value or throw, and its
            // bytes decode as the hex response text.
            LogUtils.exiting(s_logger, s_className, FUNCNAME_DIGEST, new Object[] { new String(result, "UTF-8") });
          }

        return result;
      }


    /**
     * Returns the class name of the digester.
     *
     * @return the class name
     */
    @Override
    public String toString()
      {
        // Reports the class name, not the digester type.
        return s_className;
      }

  }
