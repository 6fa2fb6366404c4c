/*
 * Runs the HTTP handler against the JAAS configuration set in the static block, in both the
 * stateful and the stateless form the factory hands out. client plays the browser's part for
 * Digest: it parses a challenge and computes both the Authorization value and the rspauth the
 * server should send back, so no test needs a fixed nonce. The tests check Basic outcomes, a
 * serialized Basic handler, both Digest algorithms, four altered answers that must fail, and the
 * two-call stateless exchange.
 */
package oracle.ocs.csi.authentication;

import static java.nio.charset.StandardCharsets.UTF_8;
import static oracle.csi.AuthenticationState.ERROR_INVALID_CREDENTIALS;
import static oracle.csi.AuthenticationState.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import oracle.csi.AuthenticationState;
import oracle.csi.AuthenticationToken;
import oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.HTTPMechanism;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.stateless.HTTPStatelessAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.stateless.StatelessAuthenticationHandler;

/** HTTP Basic and Digest, stateful and stateless, on the test store (Mufasa / Circle Of Life). */
class HttpAuthenticationTest
{
    /**
     * Runs when the class loads, before any handler exists, so the handlers pick up the test JAAS
     * file and the realm that the digest test expects in the challenge.
     */
    static
    {
        System.setProperty("java.security.auth.login.config", "example/conf/jaas-test.conf");
        System.setProperty("beehive.security.authentication.realm", "testrealm@host.com");
    }

    private static final String URI = "/dir/index.html";
    private static final String MUFASA = "TXVmYXNhOkNpcmNsZSBPZiBMaWZl";   // Base64 of "Mufasa:Circle Of Life"

    /** The client's side, computed with the JDK: the Authorization value (no scheme word) and the rspauth to expect. */
    private static String[] client(String challenge, String password, String uri) throws Exception
    {
        Map<String, String> d = new HashMap<>();
        // Matches name="value" and bare name=value pairs; a value stops at a quote or comma, so
        // qop="auth,auth-int" would keep only auth.
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(challenge);
        while (m.find())
            d.put(m.group(1), m.group(2));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // digest also resets the MessageDigest, so one instance serves every hash in turn.
        Function<String, String> h = s -> HexFormat.of().formatHex(md5.digest(s.getBytes(UTF_8)));
        // HA1 = MD5(user:realm:password); for md5-sess it is hashed again with the nonce and the
        // fixed cnonce.
        String ha1 = h.apply("Mufasa:" + d.get("realm") + ":" + password);
        if (d.get("algorithm").equals("md5-sess"))
            ha1 = h.apply(ha1 + ":" + d.get("nonce") + ":0a4f113b");
        // The shared start of both digests: HA1, nonce, nc 00000001, cnonce and qop auth, each
        // followed by a colon.
        String prefix = ha1 + ":" + d.get("nonce") + ":00000001:0a4f113b:auth:";
        // The first value uses MD5("GET:" + uri) as HA2. The second, the expected rspauth, uses an
        // empty method, giving HA2 = MD5(":" + uri).
        return new String[] {
            "username=\"Mufasa\", realm=\"" + d.get("realm") + "\", nonce=\"" + d.get("nonce") + "\", uri=\"" + uri
                + "\", qop=auth, nc=00000001, cnonce=\"0a4f113b\", algorithm=" + d.get("algorithm")
                + ", response=\"" + h.apply(prefix + h.apply("GET:" + uri)) + "\", opaque=\"" + d.get("opaque") + "\"",
            h.apply(prefix + h.apply(":" + uri)) };
    }

    @Test
    void basic() throws Exception
    {
        // Map.of gives no iteration order, but each case gets a fresh handler, so order does not
        // matter; the key labels a failing assertion.
        Map<String, AuthenticationState> cases = Map.of(
            MUFASA, SUCCESS,
            "TXSxYOZmPetgr29x", ERROR_INVALID_CREDENTIALS,          // Mufasa:wrong
            "Mufasa:Circle Of Life", ERROR_INVALID_CREDENTIALS);    // not Base64
        for (Map.Entry<String, AuthenticationState> c : cases.entrySet())
        {
            HTTPAuthenticationHandler h = (HTTPAuthenticationHandler) AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.HTTP);
            // A handler without setMechanism takes the Basic value in one push and is done at
            // once, even for a value that is not Base64.
            h.pushData(c.getKey());
            assertTrue(h.isDone());
            assertEquals(c.getValue(), h.getAuthenticationToken().getState(), c.getKey());
        }
    }

    @Test
    void basicHandlerKeepsItsResultWhenSerialized() throws Exception
    {
        HTTPAuthenticationHandler h = (HTTPAuthenticationHandler) AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.HTTP);
        h.pushData(MUFASA);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The handler is written after the exchange, so what must survive serialization is the
        // result, not a pending challenge.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(h);
        }
        h = (HTTPAuthenticationHandler) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(h.isDone());
        AuthenticationToken token = h.getAuthenticationToken();
        assertEquals(SUCCESS, token.getState());
        assertEquals("Mufasa", token.getAuthId());
    }

    @ParameterizedTest
    @ValueSource(strings = {"md5-sess", "MD5"})
    void digest(String algorithm) throws Exception
    {
        HTTPAuthenticationHandler h = (HTTPAuthenticationHandler) AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.HTTP);
        h.setMechanism(HTTPMechanism.DIGEST);
        // Only the MD5 run sets the algorithm directive.
        if (algorithm.equals("MD5"))
            h.setDirective("algorithm", new String[] {algorithm});   // md5-sess is the default
        String challenge = h.getResponseData();
        assertTrue(challenge.contains("realm=\"testrealm@host.com\"") && challenge.contains("algorithm=" + algorithm), challenge);
        String[] client = client(challenge, "Circle Of Life", URI);
        h.pushData(client[0], "GET", URI);
        // The server's reply starts with rspauth, so only the part before the first comma is
        // compared.
        assertEquals("rspauth=" + client[1], h.getResponseData().split(",")[0]);
        AuthenticationToken token = h.getAuthenticationToken();
        assertEquals(SUCCESS, token.getState());
        assertEquals("Mufasa", token.getAuthId());
    }

    @Test
    void digestRejectsWrongPasswordNonceOpaqueOrUri() throws Exception
    {
        // directive replaced in the challenge the client answers, password, uri of the answer
        String[][] cases = { {"", "wrong", URI}, {"nonce", "Circle Of Life", URI},
                             {"opaque", "Circle Of Life", URI}, {"", "Circle Of Life", "/other.html"} };
        for (String[] c : cases)
        {
            HTTPAuthenticationHandler h = (HTTPAuthenticationHandler) AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.HTTP);
            h.setMechanism(HTTPMechanism.DIGEST);
            String challenge = h.getResponseData();
            // replaceFirst swaps the directive's leading word characters for 00, e.g.
            // nonce="dcd98b" becomes nonce="00". The client then answers that altered challenge,
            // and the handler must reject the answer.
            if (!c[0].isEmpty())
                challenge = challenge.replaceFirst(c[0] + "=\"\\w+", c[0] + "=\"00");
            // In the uri case the answer is computed for /other.html while the request is pushed
            // for URI, so the two disagree.
            h.pushData(client(challenge, c[1], c[2])[0], "GET", URI);
            assertTrue(h.isDone());
            assertEquals(ERROR_INVALID_CREDENTIALS, h.getAuthenticationToken().getState(), Arrays.toString(c));
        }
    }

    @Test
    void statelessBasicAndDigest() throws Exception
    {
        StatelessAuthenticationHandler h = AuthenticationHandlerFactory.getStatelessAuthenticationHandler(ProtocolAuthentication.HTTP);
        // One Data object is filled anew for each request.
        HTTPStatelessAuthenticationHandler.Data data = (HTTPStatelessAuthenticationHandler.Data) h.newDataInstance();
        HTTPStatelessAuthenticationHandler.Config basic = (HTTPStatelessAuthenticationHandler.Config) h.newConfigInstance();
        basic.setMechanism(HTTPMechanism.BASIC);
        // For Basic, the first step is neither done nor carries a challenge.
        HTTPStatelessAuthenticationHandler.State state = (HTTPStatelessAuthenticationHandler.State) h.next(basic, null);
        assertFalse(state.isDone());
        assertNull(state.getResponse());
        data.setData(MUFASA, "GET", URI);
        assertEquals(SUCCESS, h.next(basic, data).getAuthenticationToken().getState());

        HTTPStatelessAuthenticationHandler.Config digest = (HTTPStatelessAuthenticationHandler.Config) h.newConfigInstance();
        digest.setMechanism(HTTPMechanism.DIGEST);
        // The first call returns the Digest challenge, and client answers it.
        String[] client = client(((HTTPStatelessAuthenticationHandler.State) h.next(digest, null)).getResponse(), "Circle Of Life", URI);
        data.setData(client[0], "GET", URI);
        state = (HTTPStatelessAuthenticationHandler.State) h.next(digest, data);
        assertTrue(state.isDone());
        assertEquals("rspauth=" + client[1], state.getResponse().split(",")[0]);
        assertEquals(SUCCESS, state.getAuthenticationToken().getState());
        assertEquals("Mufasa", state.getAuthenticationToken().getAuthId());
        // the handler left the cache: the same answer again finds none
        assertThrows(Exception.class, () -> h.next(digest, data));
    }
}
