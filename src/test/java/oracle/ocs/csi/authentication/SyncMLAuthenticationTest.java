/*
 * Checks the SyncML handler in basic mode and in the MD5 1.0 and 1.1 modes, computing the device's
 * credential itself with the JDK. In MD5 mode the handler either sends its own nonce through
 * getResponseData or takes one through setNonce. The test then pushes the credential and the user
 * name. The token stays at FAILURE until the next nonce has been read with getResponseData, and
 * only then is the handler done and the token SUCCESS. A failed check ends the exchange with no
 * next nonce.
 */
package oracle.ocs.csi.authentication;

import static java.nio.charset.StandardCharsets.UTF_8;
import static oracle.csi.AuthenticationState.ERROR_INVALID_CREDENTIALS;
import static oracle.csi.AuthenticationState.FAILURE;
import static oracle.csi.AuthenticationState.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import oracle.csi.AuthenticationToken;
import oracle.ocs.csi.authentication.framework.SyncMLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SyncMLAuthType;

/** SyncML basic and MD5 1.0/1.1 on the test store (Bruce2 / OhBehave). */
class SyncMLAuthenticationTest
{
    static
    {
        // Set in a static block so that it is in place before the factory is first used in this
        // class.
        System.setProperty("java.security.auth.login.config", "example/conf/jaas-test.conf");
    }

    /** The device's MD5 credential, computed with the JDK: 1.0 B64(MD5(user:pwd:nonce)), 1.1 B64(MD5(B64(MD5(user:pwd)):nonce)). */
    private static String credential(SyncMLAuthType type, String password, String nonce) throws Exception
    {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // digest() resets the MessageDigest, so the MD5 of "Bruce2:password" used by 1.1 leaves
        // nothing behind for the update below.
        String prefix = (type == SyncMLAuthType.MD5_V11)
            ? Base64.getEncoder().encodeToString(md5.digest(("Bruce2:" + password).getBytes(UTF_8))) + ":"
            : "Bruce2:" + password + ":";
        // The prefix is hashed as UTF-8 text. The user name is always Bruce2.
        md5.update(prefix.getBytes(UTF_8));
        // The nonce is Base64-decoded and its raw bytes are hashed after the prefix, so nonce must
        // be valid Base64.
        return Base64.getEncoder().encodeToString(md5.digest(Base64.getDecoder().decode(nonce)));
    }

    @Test
    void basic() throws Exception
    {
        SyncMLAuthenticationHandler h = (SyncMLAuthenticationHandler) AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.SYNCML);
        // pushData takes the credential first and the name second. The last case of
        // wrongCredentialFails swaps them.
        h.pushData("QnJ1Y2UyOk9oQmVoYXZl", "Bruce2");   // Bruce2:OhBehave
        assertTrue(h.isDone());
        AuthenticationToken token = h.getAuthenticationToken();
        assertEquals(SUCCESS, token.getState());
        assertEquals("Bruce2", token.getAuthId());
    }

    @ParameterizedTest
    @EnumSource(value = SyncMLAuthType.class, names = {"MD5_V10", "MD5_V11"})
    void md5WithServerNonceOrGivenNonce(SyncMLAuthType type) throws Exception
    {
        // null means the handler makes the nonce. A non-null value is a nonce set by the caller.
        for (String given : new String[] {null, "c3RvcmVkIG5vbmNl"})
        {
            SyncMLAuthenticationHandler h = (SyncMLAuthenticationHandler) AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.SYNCML);
            h.setAuthType(type);
            String nonce = given;
            if (given != null)
                h.setNonce(given);
            else
                nonce = h.getResponseData();
            h.pushData(credential(type, "OhBehave", nonce), "Bruce2");
            // Even with a correct credential the state is still FAILURE at this point.
            assertEquals(FAILURE, h.getAuthenticationToken().getState(), "before the next nonce is sent");
            // The next nonce must exist and must differ from the one just used.
            String next = h.getResponseData();
            assertNotNull(next);
            assertNotEquals(nonce, next);
            assertTrue(h.isDone());
            AuthenticationToken token = h.getAuthenticationToken();
            assertEquals(SUCCESS, token.getState(), type + " nonce " + given);
            assertEquals("Bruce2", token.getAuthId());
        }
    }

    @Test
    void wrongCredentialFails() throws Exception
    {
        // type, credential, name: wrong password (basic, MD5 1.0 and 1.1), credential and name swapped
        Object[][] cases = { {SyncMLAuthType.PLAIN, "QnJ1Y2UyOndyb25n", "Bruce2"},     // Bruce2:wrong
                             {SyncMLAuthType.MD5_V10, credential(SyncMLAuthType.MD5_V10, "wrong", "Tm9uY2U="), "Bruce2"},
                             {SyncMLAuthType.MD5_V11, credential(SyncMLAuthType.MD5_V11, "wrong", "Tm9uY2U="), "Bruce2"},
                             {SyncMLAuthType.MD5_V11, "Bruce2", "Zz6EivR3yeaaENcRN6lpAQ=="} };
        // Each case gets a fresh handler, so no nonce or state carries over between cases.
        for (Object[] c : cases)
        {
            SyncMLAuthenticationHandler h = (SyncMLAuthenticationHandler) AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.SYNCML);
            h.setAuthType((SyncMLAuthType) c[0]);
            // PLAIN takes no nonce. The MD5 cases share the fixed nonce that their credentials
            // were built on.
            if (c[0] != SyncMLAuthType.PLAIN)
                h.setNonce("Tm9uY2U=");
            // In the last case the name goes in the credential slot and a Base64 string goes in
            // the name slot.
            h.pushData((String) c[1], (String) c[2]);
            assertTrue(h.isDone());
            assertEquals(ERROR_INVALID_CREDENTIALS, h.getAuthenticationToken().getState(), c[1] + " " + c[2]);
            assertFalse(h.isClientDataAvailable(), "no next nonce after a failure");
        }
    }
}
