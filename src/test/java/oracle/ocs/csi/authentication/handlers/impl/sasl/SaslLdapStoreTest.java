/*
 * Runs SASL PLAIN and CRAM-MD5 against an in-memory LDAP server with the secure-hash setting off.
 * A correct password succeeds and a near miss fails. The server is started once before the tests
 * and shut down after them.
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
 * The LDAP store over plain LDAP with the secure hash off: the clear
 * passwords of userPassword serve PLAIN and CRAM-MD5.
 */
public class SaslLdapStoreTest
{
    private static InMemoryDirectoryServer s_server;

    @BeforeAll
    static void start() throws Exception
    {
        // Off, so the checks compare clear passwords rather than stored hashes.
        s_server = SaslTestSupport.startLdap(false);
        System.setProperty(SaslTestSupport.PREFIX + "securehash", "false");
    }

    @AfterAll
    static void stop()
    {
        s_server.shutDown(true);
    }

    @Test
    void cramMd5() throws Exception
    {
        assertEquals(AuthenticationState.SUCCESS, exchange(SASLMechanism.CRAM_MD5, "alice", "s3cret", null).getState());
        // A password one character off fails.
        assertEquals(AuthenticationState.ERROR_INVALID_CREDENTIALS,
                     exchange(SASLMechanism.CRAM_MD5, "alice", "secret", null).getState());
    }

    @Test
    void plainNonAsciiPassword() throws Exception
    {
        assertEquals(AuthenticationState.SUCCESS, exchange(SASLMechanism.PLAIN, "lukasz", "Łukasz1", null).getState());
        // the low bytes of the stored characters are no second password
        assertEquals(AuthenticationState.ERROR_INVALID_CREDENTIALS,
                     exchange(SASLMechanism.PLAIN, "lukasz", "Aukasz1", null).getState());
    }
}
