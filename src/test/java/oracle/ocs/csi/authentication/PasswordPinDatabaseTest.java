/*
 * Tests password and PIN login against a PostgreSQL store. The static block points JAAS at the
 * database configuration, sets the cipher key and declares the device's principal type. store then
 * writes encoded credentials, a device registration and an alias before any test runs. The tests
 * log in through PasswordPinTestStoreTest.login, decrypt a stored key directly, and resolve the
 * alias and the device through the password and PIN utilities.
 */
package oracle.ocs.csi.authentication;

import static java.nio.charset.StandardCharsets.UTF_8;
import static oracle.csi.AuthenticationState.ERROR_INVALID_CREDENTIALS;
import static oracle.csi.AuthenticationState.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.csi.AuthenticationToken;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.password.PinAuthenticationUtils;
import oracle.ocs.csi.authentication.handlers.impl.password.PwdAuthenticationUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.CipherFactory;
import oracle.ocs.csi.authentication.utils.OcsCredentialEncoder;

/**
 * Password and PIN on the PostgreSQL store of example/conf/jaas-db.conf: run under
 * bin/with-postgres, which sets BEEHIVE_DB_URL, _USER and _PASSWORD.
 */
class PasswordPinDatabaseTest
{
    static
    {
        System.setProperty("java.security.auth.login.config", "example/conf/jaas-db.conf");
        // The name matches CipherKeyUtils.SYSTEM_PROP_CIPHER_KEY, so the key is in place before
        // store encodes the credentials.
        System.setProperty("oracle.beehive.authentication.cipher.key", "AAECAwQFBgcICQoLDA0ODw==");
        // Declares the device number used below as a VOICE principal, the kind pinOfVoiceDevice
        // logs in as.
        System.setProperty("oracle.ocs.principal.type.5551234", "VOICE");
    }

    /** Encodes the credentials as the example's encode mode does and stores them, with alice's VOICE device and alias. */
    @BeforeAll
    static void store() throws Exception
    {
        String url = System.getenv("BEEHIVE_DB_URL");
        // Fails the whole class early, with a clear message, when the database is not configured.
        assertNotNull(url, "BEEHIVE_DB_URL is not set: run the tests under bin/with-postgres");
        // The credential insert updates the key on a repeated run, so a changed encoding replaces
        // the old row; existing device and alias rows are left as they are. The inserts give no
        // column list, so the values must follow each table's column order.
        try (Connection c = DriverManager.getConnection(url, System.getenv("BEEHIVE_DB_USER"), System.getenv("BEEHIVE_DB_PASSWORD"));
             PreparedStatement key = c.prepareStatement("INSERT INTO auth_credentials VALUES (?, ?)"
                                                        + " ON CONFLICT (principal_eid) DO UPDATE SET key = EXCLUDED.key");
             PreparedStatement device = c.prepareStatement("INSERT INTO auth_registered_devices VALUES ('5551234', 'alice')"
                                                           + " ON CONFLICT DO NOTHING");
             PreparedStatement alias = c.prepareStatement("INSERT INTO auth_aliases VALUES ('al', 'alice') ON CONFLICT DO NOTHING"))
        {
            // The user's password and the device's PIN are stored the same way, keyed by
            // principal; the PIN 1234 is what pinOfVoiceDevice enters as digits.
            String[][] credentials = { { "alice", "secret1" }, { "5551234", "1234" } };
            for (String[] cred : credentials)
            {
                key.setString(1, cred[0]);
                // The secret comes first and the principal second.
                key.setString(2, new OcsCredentialEncoder().getKeyDigestString(cred[1], cred[0]));
                key.executeUpdate();
            }
            device.executeUpdate();
            alias.executeUpdate();
        }
    }

    @Test
    void encodedCredentialLogsIn() throws Exception
    {
        AuthenticationToken t = PasswordPinTestStoreTest.login("alice", "secret1");
        assertEquals(SUCCESS, t.getState());
        assertEquals("alice", t.getAuthId());
    }

    @Test
    void storedKeyDecryptsWithTheIvItWasMadeWith() throws Exception
    {
        String stored = new OcsCredentialEncoder().getKeyDigestString("secret1", "alice");
        // Decrypting with the UTF-8 bytes of the same principal that was given when encoding
        // returns the plaintext.
        assertEquals("secret1", new String(CipherFactory.getInstance().decryptBase64(stored, "alice".getBytes(UTF_8)), UTF_8));
    }

    @Test
    void wrongPasswordAndUnknownUserFail() throws Exception
    {
        assertEquals(ERROR_INVALID_CREDENTIALS, PasswordPinTestStoreTest.login("alice", "secret2").getState());
        // An unknown user gets the same state as a wrong password.
        assertEquals(ERROR_INVALID_CREDENTIALS, PasswordPinTestStoreTest.login("nobody", "secret1").getState());
    }

    @Test
    void pinOfVoiceDevice() throws Exception
    {
        // The PIN login passes a null password and the digits one by one; the same digits reversed
        // fail.
        assertEquals(SUCCESS, PasswordPinTestStoreTest.login("5551234", null, 1, 2, 3, 4).getState());
        assertEquals(ERROR_INVALID_CREDENTIALS, PasswordPinTestStoreTest.login("5551234", null, 4, 3, 2, 1).getState());
    }

    @Test
    void aliasLookupAndDeviceTransform()
    {
        // The first entry of the configured JAAS data names the source that both lookups read.
        String source = PwdAuthenticationUtils.getConfigData(PwdAuthenticationUtils.JAAS_CONFIG_NAME)[0];
        assertEquals("alice", PwdAuthenticationUtils.lookup("al", source));
        assertThrows(InvalidCredentialException.class, () -> PwdAuthenticationUtils.lookup("nobody", source));
        assertEquals("alice", PinAuthenticationUtils.transform("5551234"));
        assertThrows(InvalidCredentialException.class, () -> PinAuthenticationUtils.transform("5550000"));
    }
}
