/*
 * Runs SASL against an in-memory LDAP server with the secure-hash setting on. There DIGEST-MD5 has
 * to work from a stored hash, because carol has no clear password. The server is started once
 * before the tests and shut down after them. The mechanism test shows which SASL and SyncML
 * mechanisms the factory offers under this setting.
 */
package oracle.ocs.csi.authentication.handlers.impl.sasl;

import static oracle.ocs.csi.authentication.handlers.impl.sasl.SaslTestSupport.exchange;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import oracle.csi.AuthenticationState;
import oracle.ocs.csi.authentication.AuthenticationHandlerFactory;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SASLMechanism;
import oracle.ocs.csi.authentication.framework.protocol.SupportedMechanism;

/**
 * The LDAP store with the secure hash on: DIGEST-MD5 takes H(user:realm:password)
 * from the {SASL/MD5} value of authPassword;oid.
 */
public class SaslLdapSecureHashTest
{
    private static InMemoryDirectoryServer s_server;

    @BeforeAll
    static void start() throws Exception
    {
        // The server is kept in a static field so that stop can shut it down. The property is set
        // once the server is running, before any test runs.
        s_server = SaslTestSupport.startLdap(false);
        System.setProperty(SaslTestSupport.PREFIX + "securehash", "true");
    }

    @AfterAll
    static void stop()
    {
        // true also closes any client connections that are still open.
        s_server.shutDown(true);
    }

    @Test
    void digestMd5WithStoredHash() throws Exception
    {
        // carol has only the hash; exchange fails unless the JDK client accepts the rspauth
        assertEquals(AuthenticationState.SUCCESS, exchange(SASLMechanism.DIGEST_MD5, "carol", "c4rol", null).getState());
        // A wrong password against the stored hash fails.
        assertEquals(AuthenticationState.ERROR_INVALID_CREDENTIALS,
                     exchange(SASLMechanism.DIGEST_MD5, "carol", "carol", null).getState());
    }

    @Test
    void supportedMechanismsWithSecureHashOn()
    {
        // The lists are compared in order. With the secure hash on, SASL offers PLAIN and
        // DIGEST-MD5 and nothing else, and SyncML offers only basic.
        assertEquals(Arrays.asList(SupportedMechanism.SASL_PLAIN, SupportedMechanism.SASL_DIGEST_MD5),
                     Arrays.asList(AuthenticationHandlerFactory.enumSupportedMechanisms(ProtocolAuthentication.SASL)));
        assertEquals(Arrays.asList(SupportedMechanism.SYNCML_PLAIN),
                     Arrays.asList(AuthenticationHandlerFactory.enumSupportedMechanisms(ProtocolAuthentication.SYNCML)));
    }
}
