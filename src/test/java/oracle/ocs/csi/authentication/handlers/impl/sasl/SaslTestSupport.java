/*
 * Gives the SASL tests three entry points that share one factory-made handler setup: exchange
 * drives a full conversation between that handler and a JDK SaslClient, push feeds one raw client
 * message, and startLdap fills an UnboundID in-memory directory and writes the store settings as
 * system properties. Every exchange and push call builds a fresh handler through handler, so no
 * conversation state carries from one call to the next. The settings written by startLdap are
 * process-wide and stay in force until a later call overwrites them.
 */
package oracle.ocs.csi.authentication.handlers.impl.sasl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import oracle.csi.AuthenticationToken;
import oracle.ocs.csi.authentication.AuthenticationHandlerFactory;
import oracle.ocs.csi.authentication.framework.SASLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SASLMechanism;

/**
 * Shared setup of the SASL tests: a SASL exchange between a handler from the
 * factory and the JDK's own SASL client, and the in-memory LDAP store.
 */
final class SaslTestSupport
{
    /**
     * Prefix of the store settings written in startLdap; for example, PREFIX + "realm" gives
     * "beehive.security.authentication.realm".
     */
    static final String PREFIX = "beehive.security.authentication.";

    /**
     * The factory result is cast, so a factory that returned a non-SASL handler for
     * ProtocolAuthentication.SASL would fail here with a ClassCastException.
     */
    static SASLAuthenticationHandler handler(SASLMechanism mechanism)
    {
        SASLAuthenticationHandler h =
            (SASLAuthenticationHandler) AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.SASL);
        h.setMechanism(mechanism);
        // Surrogate authentication is switched on for every handler made here, so tests that pass
        // an authzid to exchange run with it enabled.
        h.setSurrogateAuth(true);
        return h;
    }

    /** Runs the whole exchange; a successful DIGEST-MD5 must end with the client having checked rspauth. */
    static AuthenticationToken exchange(SASLMechanism mechanism, String user, String pwd, String authzid) throws Exception
    {
        // Answers the client's callbacks from this method's arguments. The realm callback takes
        // the client's own default, which for DIGEST-MD5 is the realm offered in the server
        // challenge. Callbacks of any other type are left unanswered instead of raising
        // UnsupportedCallbackException.
        CallbackHandler cbh = callbacks -> {
            for (Callback cb : callbacks)
            {
                if (cb instanceof NameCallback) ((NameCallback) cb).setName(user);
                else if (cb instanceof PasswordCallback) ((PasswordCallback) cb).setPassword(pwd.toCharArray());
                else if (cb instanceof RealmCallback) ((RealmCallback) cb).setText(((RealmCallback) cb).getDefaultText());
            }
        };
        // The enum name becomes the SASL mechanism name by swapping underscores for hyphens, so
        // DIGEST_MD5 becomes "DIGEST-MD5". "imap" and "localhost" are the protocol and server
        // name, and DIGEST-MD5 combines them into the digest-uri "imap/localhost".
        SaslClient client = Sasl.createSaslClient(new String[] { mechanism.name().replace('_', '-') },
                                                  authzid, "imap", "localhost", null, cbh);
        SASLAuthenticationHandler h = handler(mechanism);
        // Mechanisms with an initial response produce their first message before any challenge.
        // For the others out starts as null, and it is only pushed if the handler has no challenge
        // waiting.
        byte[] out = client.hasInitialResponse() ? client.evaluateChallenge(new byte[0]) : null;
        // Whenever the handler has data for the client, the client evaluates it and its answer
        // becomes the next push; otherwise the last answer is pushed. For DIGEST-MD5 the turns
        // are: the challenge goes to the client, the digest-response is pushed, then rspauth goes
        // to the client.
        while (!h.isDone())
        {
            if (h.isClientDataAvailable())
                out = client.evaluateChallenge(h.getResponseData());
            else
                h.pushData(out);
        }
        AuthenticationToken token = h.getAuthenticationToken();
        // Only a successful token requires a completed client, because a refused exchange stops
        // before the server's last message. A handler that reports done before handing out rspauth
        // fails this check.
        if (token.isAuthenticated())
            assertTrue(client.isComplete(), "the client has not verified the server");
        return token;
    }

    /** Pushes one client message after the challenge, if the mechanism has one. */
    static AuthenticationToken push(SASLMechanism mechanism, String data) throws Exception
    {
        // A fresh handler is used, so any challenge it offers must be fetched and discarded first.
        // That way the pushed bytes arrive as the client's answer, while mechanisms without a
        // challenge take them as the first message.
        SASLAuthenticationHandler h = handler(mechanism);
        if (h.isClientDataAvailable())
            h.getResponseData();
        h.pushData(data.getBytes(StandardCharsets.UTF_8));
        return h.getAuthenticationToken();
    }

    /**
     * Starts the LDAP store on 127.0.0.1 (LDAPS from the test key store when ssl)
     * and points the accessors at it: alice/s3cret (clear and hashed), lukasz/Łukasz1
     * (clear only), carol/c4rol (hashed only).
     */
    static InMemoryDirectoryServer startLdap(boolean ssl) throws Exception
    {
        // All entries below sit under this base DN.
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Creates a bind identity that has no entry in the tree; the store settings later use it
        // as the admin login.
        cfg.addAdditionalBindCredentials("cn=Directory Manager", "adminpw");
        // A null schema turns off schema checking, so an attribute such as authPassword;oid can be
        // added to inetOrgPerson entries.
        cfg.setSchema(null);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Listens on loopback only. Port 0 lets the system choose a free port, which is read back
        // through getListenPort when the port setting is written.
        cfg.setListenerConfigs(ssl
            ? InMemoryListenerConfig.createLDAPSConfig("ldaps", lo, 0, new SSLUtil(new KeyStoreKeyManager(
                  "src/test/resources/ldap/server.p12", "changeit".toCharArray(), "PKCS12", null), null)
                  .createSSLServerSocketFactory(), null)
            : InMemoryListenerConfig.createLDAPConfig("ldap", lo, 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(cfg);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        // alice holds both a clear userPassword and the hashed authPassword;oid; lukasz has only
        // the clear value and carol only the hashed one.
        server.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
                   "cn: Alice", "sn: A", "userPassword: s3cret", "authPassword;oid: " + hash("alice", "s3cret"));
        server.add("dn: uid=lukasz,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lukasz",
                   "cn: Lukasz", "sn: L", "userPassword: Łukasz1");
        server.add("dn: uid=carol,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: carol",
                   "cn: Carol", "sn: C", "authPassword;oid: " + hash("carol", "c4rol"));
        server.startListening();

        System.setProperty("java.security.auth.login.config", "example/conf/jaas-db.conf");
        System.setProperty("oracle.beehive.authentication.store.type", "ldap");
        System.setProperty(PREFIX + "realm", "example.com");
        System.setProperty(PREFIX + "ldap.type", "oid");
        System.setProperty(PREFIX + "ldap.host", "127.0.0.1");
        // The port goes under ldap.ssl.port or ldap.port depending on ssl, and the other name
        // keeps whatever value an earlier call gave it.
        System.setProperty(PREFIX + (ssl ? "ldap.ssl.port" : "ldap.port"), Integer.toString(server.getListenPort()));
        System.setProperty(PREFIX + "ldap.ssl.enabled", Boolean.toString(ssl));
        System.setProperty(PREFIX + "ldap.user", "cn=Directory Manager");
        System.setProperty(PREFIX + "ldap.password", "adminpw");
        System.setProperty(PREFIX + "ldap.user.searchbase", "ou=people,dc=example,dc=com");
        System.setProperty(PREFIX + "ldap.user.objclass", "inetOrgPerson");
        System.setProperty(PREFIX + "ldap.attr.primary", "uid");
        // Pairs DEFAULT with userPassword and SASL.DIGEST_MD5 with authPassword;oid, matching the
        // clear and hashed values stored above.
        System.setProperty(PREFIX + "ldap.attr.digest", "DEFAULT:userPassword,SASL.DIGEST_MD5:authPassword;oid");
        // The trust store settings are only ever set, never removed, so after an SSL start they
        // remain present during later non-SSL runs, while ldap.ssl.enabled is rewritten on every
        // call.
        if (ssl)
        {
            System.setProperty(PREFIX + "ssl.trust.store", "src/test/resources/ldap/trust.p12");
            System.setProperty(PREFIX + "ssl.trust.store.type", "pkcs12");
            System.setProperty(PREFIX + "ssl.trust.store.password", "changeit");
        }
        return server;
    }

    /**
     * Builds the MD5 of "user:realm:password" that DIGEST-MD5 uses, Base64-encoded and tagged
     * "{SASL/MD5}". For example, hash("alice", "s3cret") digests "alice:example.com:s3cret", and
     * the 16-byte result becomes 24 Base64 characters. The realm is fixed here and has to equal
     * the realm setting written in startLdap.
     */
    private static String hash(String user, String pwd) throws Exception
    {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((user + ":example.com:" + pwd).getBytes(StandardCharsets.UTF_8));
        return "{SASL/MD5}" + Base64.getEncoder().encodeToString(md5);
    }
}
