/*
 * Starts the in-memory LDAP store with only an LDAPS listener and runs one successful CRAM-MD5
 * exchange. Success requires the LDAP store to complete TLS with the server, using the trust store
 * settings that startLdap writes when ssl is true.
 */
package oracle.ocs.csi.authentication.handlers.impl.sasl;

import static oracle.ocs.csi.authentication.handlers.impl.sasl.SaslTestSupport.exchange;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import oracle.csi.AuthenticationState;
import oracle.ocs.csi.authentication.framework.protocol.SASLMechanism;

/**
 * The LDAP store reached over LDAPS only, trusting the server through the
 * beehive.security.authentication.ssl.trust.store settings.
 */
public class SaslLdapsStoreTest
{
    private static InMemoryDirectoryServer s_server;

    @BeforeAll
    static void start() throws Exception
    {
        // true makes startLdap write ldap.ssl.port and the trust store properties instead of
        // ldap.port.
        s_server = SaslTestSupport.startLdap(true);
    }

    @AfterAll
    static void stop()
    {
        s_server.shutDown(true);
    }

    @Test
    void cramMd5OverLdaps() throws Exception
    {
        assertEquals(AuthenticationState.SUCCESS, exchange(SASLMechanism.CRAM_MD5, "alice", "s3cret", null).getState());
    }
}
