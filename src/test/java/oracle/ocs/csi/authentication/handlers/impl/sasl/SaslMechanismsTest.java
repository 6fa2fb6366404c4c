/*
 * Tests SASL PLAIN, CRAM-MD5 and DIGEST-MD5 against the JAAS test store. It uses full exchanges
 * with the JDK client and single hand-built client messages, and checks the digesters against
 * published RFC vectors. assertToken checks the state, the agreement of isAuthenticated with it,
 * the auth id and the authz id in one step, so a failed token must carry null ids. A surrogate
 * user name of the form "user#SUother" must split into authid and authzid.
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
import oracle.ocs.csi.authentication.handlers.impl.digest.CramMD5Challenge;
import oracle.ocs.csi.authentication.handlers.impl.digest.CramMD5Digester;
import oracle.ocs.csi.authentication.handlers.impl.digest.HttpDigestChallengeResponse;
import oracle.ocs.csi.authentication.handlers.impl.digest.HttpDigestDigester;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.DigestCallbackHandler;

/**
 * SASL PLAIN, CRAM-MD5 and DIGEST-MD5 on the "db" store type, here the test
 * store of example/conf/jaas-test.conf (alice/secret1).
 */
public class SaslMechanismsTest
{
    static
    {
        // Set before any handler is built, since the db store reads this login configuration.
        System.setProperty("java.security.auth.login.config", "example/conf/jaas-test.conf");
    }

    private static void assertToken(AuthenticationToken t, AuthenticationState state, String authid, String authzid)
    {
        assertEquals(state, t.getState());
        // isAuthenticated must be true exactly when the state is SUCCESS, never for a failure
        // state.
        assertEquals(state == AuthenticationState.SUCCESS, t.isAuthenticated());
        assertEquals(authid, t.getAuthId());
        assertEquals(authzid, t.getAuthzId());
    }

    @Test
    void plainRawAndBase64WithAndWithoutAuthzid() throws Exception
    {
        assertToken(exchange(SASLMechanism.PLAIN, "alice", "secret1", null), AuthenticationState.SUCCESS, "alice", null);
        assertToken(exchange(SASLMechanism.PLAIN, "alice", "secret1", "bob"), AuthenticationState.SUCCESS, "alice", "bob");
        // A PLAIN message is authzid NUL authcid NUL password; sending it Base64-encoded checks
        // that the handler also accepts that form.
        String b64 = Base64.getEncoder().encodeToString("bob\0alice\0secret1".getBytes(StandardCharsets.UTF_8));
        assertToken(push(SASLMechanism.PLAIN, b64), AuthenticationState.SUCCESS, "alice", "bob");
    }

    @Test
    void plainWrongPasswordOrUnknownUser() throws Exception
    {
        // A wrong password and an unknown user give the same state and null ids, so the token does
        // not tell which one happened.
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
        // Three bad digests: a well-formed 32-digit value that is wrong, one with non-hex
        // characters, and one that is too short. Each must give invalid credentials rather than an
        // exception.
        for (String digest : new String[] { "00000000000000000000000000000000", "zz000000000000000000000000000000", "abc" })
            assertToken(push(SASLMechanism.CRAM_MD5, "alice " + digest), AuthenticationState.ERROR_INVALID_CREDENTIALS, null, null);
        assertToken(exchange(SASLMechanism.CRAM_MD5, "alice", "secret2", null), AuthenticationState.ERROR_INVALID_CREDENTIALS, null, null);
    }

    @Test
    void cramMd5Rfc2195Example() throws Exception
    {
        // The challenge string is parsed into the object the digester reads, and the user and
        // password come in through the callback handler.
        DigestCallbackHandler h = new DigestCallbackHandler("tim", "tanstaaftanstaaf".toCharArray(), null,
            CramMD5Challenge.parseChallenge("<1896.697170952@postoffice.reston.mci.net>"));
        // The expected hex is the RFC result, so any change to the keyed digest or to the hex
        // formatting shows up here.
        assertEquals("b913a602c7eda7a495b4e6e7334d3890", SASLUtils.toHexString(new CramMD5Digester().digest(h)));
    }

    @Test
    void digestMd5WithClearPassword() throws Exception
    {
        // exchange fails unless the JDK client accepts the rspauth the handler returns
        assertToken(exchange(SASLMechanism.DIGEST_MD5, "alice", "secret1", "bob"), AuthenticationState.SUCCESS, "alice", "bob");
        assertToken(exchange(SASLMechanism.DIGEST_MD5, "alice", "secret2", null), AuthenticationState.ERROR_INVALID_CREDENTIALS, null, null);
    }

    @Test
    void digestMd5Rfc2831Example() throws Exception
    {
        // The parsed client response supplies the realm, nonces, nc, qop and digest-uri the
        // digester combines with the password.
        HttpDigestChallengeResponse resp = HttpDigestChallengeResponse.parseChallenge(
            "charset=utf-8,username=\"chris\",realm=\"elwood.innosoft.com\",nonce=\"OA6MG9tEQGm2hh\",nc=00000001,"
            + "cnonce=\"OA6MHXh6VqTrRk\",digest-uri=\"imap/elwood.innosoft.com\","
            + "response=d388dad90d4bbd760a152321f2143af7,qop=auth");
        DigestCallbackHandler h = new DigestCallbackHandler("chris", "secret".toCharArray(), null, resp);
        // The AUTH type recomputes the client's response value and RSPAUTH the server's reply.
        // Both come back as hex text bytes, hence the string comparison.
        byte[] response = new HttpDigestDigester(HttpDigestDigester.Type.SASL_DIGEST_MD5_AUTH).digest(h);
        byte[] rspauth = new HttpDigestDigester(HttpDigestDigester.Type.SASL_DIGEST_MD5_RSPAUTH).digest(h);
        assertEquals("d388dad90d4bbd760a152321f2143af7", new String(response, StandardCharsets.UTF_8));
        assertEquals("ea40f60335c427b5527b84dbabcdfffd", new String(rspauth, StandardCharsets.UTF_8));
    }

    @Test
    void surrogateLogin() throws Exception
    {
        // The user name splits at "#SU" into authid alice and authzid bob, which handler() enables
        // by turning surrogate auth on.
        assertToken(exchange(SASLMechanism.CRAM_MD5, "alice#SUbob", "secret1", null), AuthenticationState.SUCCESS, "alice", "bob");
        // With nothing before "#SU" there is no user to authenticate, so the exchange must not
        // authenticate.
        assertFalse(exchange(SASLMechanism.CRAM_MD5, "#SUbob", "secret1", null).isAuthenticated());
    }
}
