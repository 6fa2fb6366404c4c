/*
 * Repeats the Web SSO round trip on the server configuration. The properties file named by
 * oracle.ocs.management.cfg supplies the provider entries, and the service provider and identity
 * provider ids come from the OcsSAMLUtils defaults. The second test writes a copy of that file
 * without the idp.key.alias lines, reloads it, and checks that a provider URL is still read. It
 * then restores the original file and reloads it again, so that the cached configuration does not
 * leak into other tests.
 */
package oracle.ocs.csi.authentication.handlers.impl.saml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static oracle.csi.AuthenticationState.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import oracle.csi.AuthenticationToken;
import oracle.ocs.csi.authentication.AuthenticationHandlerFactory;
import oracle.ocs.csi.authentication.framework.SAMLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.handlers.impl.utils.OcsSAMLUtils;

/** SAML 2.0 Web SSO on the server configuration: the management model of src/test/resources/saml/beehive.properties,
    its keys in the PKCS12 wallet. */
class SAMLWebSSOServerCfgTest
{
    static
    {
        // Set at class load, before any handler reads the configuration.
        System.setProperty("oracle.ocs.management.cfg", "src/test/resources/saml/beehive.properties");
        System.setProperty(SAMLProviderDesc.PARAM_PROVIDER_CFG_LOCATION, "unused");   // required, not read
    }

    @Test
    void roundTripWithTheDefaultIds() throws Exception
    {
        SAMLAuthenticationHandler h = (SAMLAuthenticationHandler)
            AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.SAML20);
        // The default service provider id replaces a fixed name such as sp1.
        h.setId(OcsSAMLUtils.getDefaultSpId());
        Map<String, String> form = new HashMap<>();
        HttpPostBindingUtils.getSamlRequest(h.getResponseData(), form);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Here the identity provider is built from its default id rather than from a configuration
        // object.
        new IdPCore(OcsSAMLUtils.getDefaultIdpId()).processWebBrowserSSO_Step5("alice@example.com",
            new ByteArrayInputStream(form.get(HttpPostBindingUtils.SAML_REQUEST).getBytes(UTF_8)), out, new HashMap<>());
        // Same form encoding as in the LOCAL test: the encoded response is URL-encoded, followed
        // by the unchanged relay state.
        h.pushData("SAMLResponse=" + URLEncoder.encode(HttpPostBindingUtils.encode(out.toString(UTF_8)), UTF_8)
                   + "&RelayState=" + URLEncoder.encode(form.get(HttpPostBindingUtils.RELAY_STATE), UTF_8));
        AuthenticationToken t = h.getAuthenticationToken();
        assertEquals(SUCCESS, t.getState());
        assertEquals("alice@example.com", t.getAuthId());
    }

    @Test
    void providersWithoutAnIdpKeyAliasAreStillConfigured() throws Exception
    {
        Path cfg = Files.createTempFile("beehive", ".properties");
        // Every line except those starting with idp.key.alias is kept, in its original order.
        Files.write(cfg, Files.readAllLines(Path.of("src/test/resources/saml/beehive.properties")).stream()
                              .filter(l -> !l.startsWith("idp.key.alias")).toList());
        // Points the JVM-wide property at the copy, and getConfig(true) reloads from it.
        System.setProperty("oracle.ocs.management.cfg", cfg.toString());
        try
        {
            Properties p = OcsCfgUtils.getConfig(true);
            // The provider id appears percent-encoded inside the property key, while the value is
            // the plain URL.
            assertEquals("https://beehive.example.com:4443/sp/samlv20",
                         p.getProperty("oracle.beehive.authentication.saml.provider.https%3A%2F%2Fbeehive.example.com%3A4443%2Fsp%2Fsamlv20.url"));
        }
        finally
        {
            // Restores the property and reloads, so later tests see the original configuration.
            // The temporary file is deleted last.
            System.setProperty("oracle.ocs.management.cfg", "src/test/resources/saml/beehive.properties");
            OcsCfgUtils.getConfig(true);
            Files.delete(cfg);
        }
    }
}
