/*
 * Checks that SamlIssuerCfg and AuthenticationCfgUtils read the SAML registrations, their key
 * store settings and the server model objects from the management configuration file that a system
 * property names.
 */
package oracle.ocs.csi.authentication.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The SAML registrations and the objects of the server's management model (src/test/resources/saml/beehive.properties). */
class SamlIssuerCfgTest
{
    /**
     * The property is set when this class is initialized, so it is in place before either test
     * first calls into SamlIssuerCfg or AuthenticationCfgUtils, whichever test runs first.
     */
    static
    {
        System.setProperty("oracle.ocs.management.cfg", "src/test/resources/saml/beehive.properties");
    }

    @Test
    void samlIssuerCfgReadsTheRegistrations()
    {
        // Comparing sets ignores order, and Set.of throws IllegalArgumentException on a duplicate,
        // so a service listed twice also fails here.
        assertEquals(Set.of("imap", "partner-idp"), Set.of(SamlIssuerCfg.getServices()));
        SamlIssuerCfg imap = SamlIssuerCfg.getConfig("imap");
        SamlIssuerCfg idp = SamlIssuerCfg.getConfig("partner-idp");
        assertEquals(Arrays.asList("sp", SamlIssuerCfg.Type.SERVICE), Arrays.asList(imap.getAlias(), imap.getType()));
        assertEquals(Arrays.asList("idp", SamlIssuerCfg.Type.ID_PROVIDER), Arrays.asList(idp.getAlias(), idp.getType()));
        // An unknown name still yields a config object, with a null alias; a null result would
        // throw NullPointerException here instead.
        assertNull(SamlIssuerCfg.getConfig("unknown").getAlias());
        SamlIssuerCfg.KeyStoreConfig wallet = imap.getKeyStoreConfig();
        assertEquals(Arrays.asList("src/test/resources/saml/wallet.p12", "pkcs12"), Arrays.asList(wallet.getLocation(), wallet.getType()));
    }

    @Test
    void authenticationCfgUtilsFindTheModelObjects()
    {
        // The model's registration map must have the same two keys that getServices reports.
        assertEquals(Set.of("imap", "partner-idp"), AuthenticationCfgUtils.getAuthenticationService().getSAMLRegistrationMap().keySet());
        assertEquals("src/test/resources/saml/wallet.p12", AuthenticationCfgUtils.getBeehiveInstance().getWalletDir());
        assertNotNull(AuthenticationCfgUtils.getLdapServer());
    }
}
