/*
 * Checks password and PIN logins against the test login configuration, using handlers from
 * AuthenticationHandlerFactory the way a client would. The settings method runs once before any
 * test. It points JAAS at the test configuration and gives the principal names imapsvc and 5551234
 * the types PROTOCOL and VOICE, so logins with those names go through their typed entries. Each
 * test uses login to get a fresh handler, push a name and secret, and read the resulting token, or
 * it calls the alias and device lookups directly.
 */
package oracle.ocs.csi.authentication;

import static oracle.csi.AuthenticationState.ERROR_INVALID_CREDENTIALS;
import static oracle.csi.AuthenticationState.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.csi.AuthenticationToken;
import oracle.csi.ClientInfo;
import oracle.ocs.cspi.Password;
import oracle.ocs.cspi.Pin;
import oracle.ocs.csi.authentication.framework.PasswordAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.PinAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SupportedMechanism;
import oracle.ocs.csi.authentication.handlers.impl.password.PinAuthenticationUtils;
import oracle.ocs.csi.authentication.handlers.PasswordAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.password.PwdAuthenticationUtils;
import oracle.ocs.csi.authentication.utils.AuthenticationTimer;

/** Password and PIN on the test store of example/conf/jaas-test.conf. */
class PasswordPinTestStoreTest
{
    @BeforeAll
    static void settings()
    {
        // These are JVM-wide system properties, so every later factory call in this JVM reads this
        // JAAS configuration.
        System.setProperty("java.security.auth.login.config", "example/conf/jaas-test.conf");
        System.setProperty("oracle.ocs.principal.type.imapsvc", "PROTOCOL");
        System.setProperty("oracle.ocs.principal.type.5551234", "VOICE");
    }

    /** Logs in through the factory's PASSWORD handler (surrogate names allowed), or PIN handler when pin is given; sets no settings. */
    static AuthenticationToken login(String user, String password, int... pin) throws Exception
    {
        // With no pin arguments the array is empty and the password path runs. Any pin, even a
        // single digit, takes the PIN path and ignores password, which is why the PIN tests pass
        // null.
        if (pin.length > 0)
        {
            PinAuthenticationHandler h = (PinAuthenticationHandler) AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.PIN);
            h.setClientInfo(new ClientInfo("127.0.0.1", "test", "PIN"));
            h.pushData(user, new Pin(pin));
            return h.getAuthenticationToken();
        }
        PasswordAuthenticationHandler h = (PasswordAuthenticationHandler) AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.PASSWORD);
        h.setClientInfo(new ClientInfo("127.0.0.1", "test", "PASSWORD"));
        // Surrogate login is switched on so that a name like alice#SUbob is split into an
        // authentication id and an authorization id, as surrogateLoginCarriesAuthzid checks.
        h.setSurrogateAuth(true);
        // password must be non-null here, because toCharArray is called on it before the handler
        // sees anything.
        h.pushData(user, new Password(password.toCharArray()));
        return h.getAuthenticationToken();
    }

    private static List<String> names(SupportedMechanism[] mechanisms)
    {
        // Each mechanism becomes "protocol mechanism", for example "SASL CRAM_MD5", so that lists
        // can be compared as plain strings.
        return Arrays.stream(mechanisms).map(m -> m.getProtocol() + " " + m.getMechanism()).toList();
    }

    @Test
    void listsMechanisms()
    {
        List<String> all = names(AuthenticationHandlerFactory.enumSupportedMechanisms());
        // Eleven mechanisms across all protocols. The filtered calls below check that PIN offers
        // exactly one and SASL exactly three.
        assertEquals(11, all.size());
        assertTrue(all.containsAll(List.of("PASSWORD PASSWORD", "PIN PIN", "SASL CRAM_MD5")));
        assertEquals(List.of("PIN PIN"), names(AuthenticationHandlerFactory.enumSupportedMechanisms(ProtocolAuthentication.PIN)));
        assertEquals(3, names(AuthenticationHandlerFactory.enumSupportedMechanisms(ProtocolAuthentication.SASL)).size());
    }

    @Test
    void rightPasswordLogsIn() throws Exception
    {
        AuthenticationToken t = login("alice", "secret1");
        assertEquals(SUCCESS, t.getState());
        assertEquals("alice", t.getAuthId());
        // The non-ASCII password must match character for character.
        assertEquals(SUCCESS, login("jose", "pässwörd").getState());
    }

    @Test
    void wrongPasswordUnknownUserAndEmptyNameFail() throws Exception
    {
        // A wrong password, an unknown user and an empty name all produce the same state, so the
        // token never shows which of them failed.
        assertEquals(ERROR_INVALID_CREDENTIALS, login("alice", "secret2").getState());
        // the store's sign-extended chars of pässwörd's UTF-8 bytes are no second password
        assertEquals(ERROR_INVALID_CREDENTIALS, login("jose", "p\uffc3\uffa4ssw\uffc3\uffb6rd").getState());
        assertEquals(ERROR_INVALID_CREDENTIALS, login("nobody", "secret1").getState());
        assertEquals(ERROR_INVALID_CREDENTIALS, login("", "secret1").getState());
    }

    /** The server's part: a root timer before the login; the handler and the login push their timers under it and pop them. */
    @Test
    void timersOfPasswordLogin() throws Exception
    {
        // The root timer is created before the login, and the login's timers appear as its
        // children.
        AuthenticationTimer root = AuthenticationTimer.initTimer("server", "login");
        login("alice", "secret1");
        // The first child of root is the handler's pushData timer, and the password check's timer
        // is nested one level under it.
        AuthenticationTimer push = root.getChildren().get(0);
        assertEquals(PasswordAuthenticationHandlerImpl.class.getName() + ".pushData", push.getClassName() + "." + push.getMethodName());
        AuthenticationTimer authenticate = push.getChildren().get(0);
        assertEquals(PwdAuthenticationUtils.class.getName() + ".authenticate", authenticate.getClassName() + "." + authenticate.getMethodName());
        // A second login, this time failing. Afterwards the top of the stack is still root, which
        // shows that a failed login also pops the timers it pushed.
        login("alice", "wrong");
        assertSame(root, AuthenticationTimer.peekTimer());
        // Pops the root timer so that the timer stack is left as it was found.
        AuthenticationTimer.popTimer();
    }

    @Test
    void surrogateLoginCarriesAuthzid() throws Exception
    {
        // The password is checked for alice, the part before #SU, and bob becomes the
        // authorization id.
        AuthenticationToken t = login("alice#SUbob", "secret1");
        assertEquals(SUCCESS, t.getState());
        assertEquals("alice", t.getAuthId());
        assertEquals("bob", t.getAuthzId());
    }

    @Test
    void protocolPrincipalLogsInThroughProtocolEntry() throws Exception
    {
        // imapsvc was given the PROTOCOL type in settings, so protopw is checked through that
        // type's entry.
        assertEquals(SUCCESS, login("imapsvc", "protopw").getState());
    }

    @Test
    void pinOfVoiceDevice() throws Exception
    {
        // 5551234 was given the VOICE type in settings. The four digits are the PIN.
        assertEquals(SUCCESS, login("5551234", null, 1, 2, 3, 4).getState());
        // Changing only the last digit is enough to fail.
        assertEquals(ERROR_INVALID_CREDENTIALS, login("5551234", null, 1, 2, 3, 5).getState());
        // 4 + 65536 turns into the char '4' too: only the 0-9 check refuses it
        assertEquals(ERROR_INVALID_CREDENTIALS, login("5551234", null, 1, 2, 3, 4 + 65536).getState());
    }

    @Test
    void aliasLookupAndDeviceTransform()
    {
        // The first value of the JAAS configuration data is used as the source for alias lookup.
        String source = PwdAuthenticationUtils.getConfigData(PwdAuthenticationUtils.JAAS_CONFIG_NAME)[0];
        assertEquals("alice", PwdAuthenticationUtils.lookup("al", source));
        // An unknown alias gives null rather than an exception.
        assertNull(PwdAuthenticationUtils.lookup("nobody", source));
        // transform maps a known device number to its account and returns null for a number it
        // does not know.
        assertEquals("alice", PinAuthenticationUtils.transform("5551234"));
        assertNull(PinAuthenticationUtils.transform("5550000"));
    }
}
