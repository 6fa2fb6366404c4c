/*
 * Checks SASL PLAIN, CRAM-MD5 and DIGEST-MD5 through SaslTestSupport. exchange runs a full client
 * and server dialogue for a mechanism, user, password and authzid, while push sends a single raw
 * client message. assertToken checks the state, the authenticated flag and both ids together. The
 * JAAS configuration is set when the class loads, before any exchange.
 */
package oracle.ocs.csi.authentication.handlers.impl.sasl;

import static oracle.ocs.csi.authentication.handlers.impl.sasl.SaslTestSupport.exchange;
import static oracle.ocs.csi.authentication.handlers.impl.sasl.SaslTestSupport.push;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import oracle.csi.AuthenticationState;
import oracle.csi.AuthenticationToken;
import oracle.ocs.csi.authentication.framework.protocol.SASLMechanism;

/**
 * SASL PLAIN, CRAM-MD5 and DIGEST-MD5 on the "db" store type, here the test
 * store of example/conf/jaas-test.conf (alice/secret1).
 */
public class SaslMechanismsTest
{
    static
    {
        System.setProperty("java.security.auth.login.config", "example/conf/jaas-test.conf");
    }

    private static void assertToken(AuthenticationToken t, AuthenticationState state, String authid, String authzid)
    {
        assertEquals(state, t.getState());
        // isAuthenticated must be true exactly when the state is SUCCESS.
        assertEquals(state == AuthenticationState.SUCCESS, t.isAuthenticated());
        assertEquals(authid, t.getAuthId());
        assertEquals(authzid, t.getAuthzId());
    }

    @Test
    void plainRawAndBase64WithAndWithoutAuthzid() throws Exception
    {
        assertToken(exchange(SASLMechanism.PLAIN, "alice", "secret1", null), AuthenticationState.SUCCESS, "alice", null);
        assertToken(exchange(SASLMechanism.PLAIN, "alice", "secret1", "bob"), AuthenticationState.SUCCESS, "alice", "bob");
        // The Base64 form of authzid, NUL, authcid, NUL, password is accepted as well as the raw
        // form.
        String b64 = Base64.getEncoder().encodeToString("bob\0alice\0secret1".getBytes(StandardCharsets.UTF_8));
        assertToken(push(SASLMechanism.PLAIN, b64), AuthenticationState.SUCCESS, "alice", "bob");
    }

    @Test
    void plainWrongPasswordOrUnknownUser() throws Exception
    {
        // A raw PLAIN message with an empty authzid. A failed token carries no ids.
        assertToken(push(SASLMechanism.PLAIN, "\0alice\0secret2"), AuthenticationState.ERROR_INVALID_CREDENTIALS, null, null);
        assertToken(push(SASLMechanism.PLAIN, "\0nobody\0secret1"), AuthenticationState.ERROR_INVALID_CREDENTIALS, null, null);
    }

    @Test
    void cramMd5() throws Exception
    {
        assertToken(exchange(SASLMechanism.CRAM_MD5, "alice", "secret1", null), AuthenticationState.SUCCESS, "alice", null);
    }

    @Test
    void cramMd5WrongDigestOrMalformedHex() throws Exception
    {
        // The CRAM-MD5 reply is "user digest". A digest that is wrong, not hex, or too short fails
        // with the same state and throws nothing.
        for (String digest : new String[] { "00000000000000000000000000000000", "zz000000000000000000000000000000", "abc" })
            assertToken(push(SASLMechanism.CRAM_MD5, "alice " + digest), AuthenticationState.ERROR_INVALID_CREDENTIALS, null, null);
        assertToken(exchange(SASLMechanism.CRAM_MD5, "alice", "secret2", null), AuthenticationState.ERROR_INVALID_CREDENTIALS, null, null);
    }

    @Test
    void digestMd5WithClearPassword() throws Exception
    {
        // exchange fails unless the JDK client accepts the rspauth the handler returns
        assertToken(exchange(SASLMechanism.DIGEST_MD5, "alice", "secret1", "bob"), AuthenticationState.SUCCESS, "alice", "bob");
        // A wrong DIGEST-MD5 password fails and leaves both ids null.
        assertToken(exchange(SASLMechanism.DIGEST_MD5, "alice", "secret2", null), AuthenticationState.ERROR_INVALID_CREDENTIALS, null, null);
    }

    @Test
    void surrogateLogin() throws Exception
    {
        // The surrogate form also works inside a CRAM-MD5 reply.
        assertToken(exchange(SASLMechanism.CRAM_MD5, "alice#SUbob", "secret1", null), AuthenticationState.SUCCESS, "alice", "bob");
        // With nothing before #SU there is no one to authenticate, so the login fails.
        assertFalse(exchange(SASLMechanism.CRAM_MD5, "#SUbob", "secret1", null).isAuthenticated());
    }
}
