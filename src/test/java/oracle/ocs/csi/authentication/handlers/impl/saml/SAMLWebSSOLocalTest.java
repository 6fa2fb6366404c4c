/*
 * Runs a complete SAML 2.0 Web SSO exchange inside one JVM. The service provider handler from the
 * factory builds an HTTP-POST form holding the request. The identity provider core on the LOCAL
 * configuration answers for a fixed user, and its response goes back to the handler as a
 * form-encoded body together with the relay state. Tests can alter the request or the response XML
 * along the way, optionally re-signing the response with the identity provider's key, so that each
 * check breaks exactly one rule the service provider enforces. The static block sets the
 * configuration location and the LOCAL provider before any handler is created.
 */
package oracle.ocs.csi.authentication.handlers.impl.saml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static oracle.csi.AuthenticationState.ERROR_INVALID_CREDENTIALS;
import static oracle.csi.AuthenticationState.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oracle.csi.AuthenticationToken;
import oracle.ocs.csi.authentication.AuthenticationHandlerFactory;
import oracle.ocs.csi.authentication.framework.SAMLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthenticationException;
import oracle.security.xmlsec.util.XMLUtils;

/** SAML 2.0 Web SSO on the LOCAL configuration: SP sp1 and IdP idp1 of src/test/resources/saml/saml.properties. */
class SAMLWebSSOLocalTest
{
    /**
     * A file URL to the single properties file read by both the service provider and the identity
     * provider.
     */
    private static final String CFG = "file:src/test/resources/saml/saml.properties";
    /**
     * The namespace URIs for the assertion, signature and protocol elements, used with
     * getElementsByTagNameNS.
     */
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    private static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";

    static
    {
        System.setProperty(SAMLProviderDesc.PARAM_PROVIDER_CFG_LOCATION, CFG);
        System.setProperty(SPCore.SYSTEM_PROP_DEFAULT_CFG_PROVIDER, "LOCAL");
    }

    /** Web SSO of alice@example.com: the SP handler from the factory, the IdP on LocalIdPCfg; request and
        response, when not null, edit that message on its way through the browser. */
    private static AuthenticationToken signOn(Consumer<Document> request, Consumer<Document> response) throws Exception
    {
        SAMLAuthenticationHandler h = (SAMLAuthenticationHandler)
            AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.SAML20);
        // sp1 selects the service provider entry. getResponseData then returns the HTTP-POST form,
        // which getSamlRequest splits into the request and relay-state fields.
        h.setId("sp1");
        Map<String, String> form = new HashMap<>();
        HttpPostBindingUtils.getSamlRequest(h.getResponseData(), form);
        LocalIdPCfg cfg = new LocalIdPCfg();
        Properties params = new Properties();
        params.put(SAMLProviderDesc.PARAM_PROVIDER_ID, "idp1");
        params.put(SAMLProviderDesc.PARAM_PROVIDER_CFG_LOCATION, CFG);
        // The identity provider is set up from the same file under the id idp1.
        cfg.init(params);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The identity provider reads the request, which is optionally edited, and writes its
        // response XML to out for the fixed user.
        new IdPCore(cfg).processWebBrowserSSO_Step5("alice@example.com",
            new ByteArrayInputStream(edit(form.get(HttpPostBindingUtils.SAML_REQUEST), request).getBytes(UTF_8)), out, new HashMap<>());
        // The response is optionally edited, encoded by HttpPostBindingUtils, and URL-encoded as
        // the SAMLResponse field. The relay state from the request form is returned unchanged.
        h.pushData("SAMLResponse=" + URLEncoder.encode(HttpPostBindingUtils.encode(edit(out.toString(UTF_8), response)), UTF_8)
                   + "&RelayState=" + URLEncoder.encode(form.get(HttpPostBindingUtils.RELAY_STATE), UTF_8));
        return h.getAuthenticationToken();
    }

    /** The assertion's signature removed, change made, then signed again with the IdP's key. */
    private static Consumer<Document> resigned(Consumer<Document> change)
    {
        // The order matters. The old signature is removed first so that signEnveloped leaves a
        // single fresh signature over the changed document. The key file is read again on every
        // call.
        return unsign.andThen(change).andThen(d -> SPCryptoUtils.signEnveloped(d, SPCryptoUtils.doReadPrivateKey("src/test/resources/saml/idp.key")));
    }

    private static final Consumer<Document> unsign = d -> {
        // Only the first Signature element in document order is removed. A document without one
        // throws a NullPointerException.
        Node sig = d.getElementsByTagNameNS(DSIG, "Signature").item(0);
        sig.getParentNode().removeChild(sig);
    };

    private static Consumer<Document> setAttribute(String ns, String element, String attr, String value)
    {
        // Changes only the first element with this name.
        return d -> ((Element) d.getElementsByTagNameNS(ns, element).item(0)).setAttribute(attr, value);
    }

    private static Consumer<Document> remove(String element, String attr)
    {
        // A null attr removes the whole element. Otherwise only that attribute is removed.
        return d -> {
            Element e = (Element) d.getElementsByTagNameNS(SAML, element).item(0);
            if (attr == null)
                e.getParentNode().removeChild(e);
            else
                e.removeAttribute(attr);
        };
    }

    private static String edit(String xml, Consumer<Document> change) throws Exception
    {
        // With no change the original text is returned, so its bytes and signature stay exactly as
        // they were.
        if (change == null)
            return xml;
        Document doc = SPUtils.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
        change.accept(doc);
        // Serialised back to UTF-8 text after the change.
        return new String(XMLUtils.toBytesXML(doc, false, false), UTF_8);
    }

    @Test
    void roundTrip() throws Exception
    {
        AuthenticationToken t = signOn(null, null);
        assertEquals(SUCCESS, t.getState());
        assertEquals("alice@example.com", t.getAuthId());
    }

    @Test
    void assertionAlteredAfterSigning() throws Exception
    {
        // The NameID is changed after signing and not re-signed, so the check fails and the token
        // carries no authentication id.
        AuthenticationToken t = signOn(null, d -> d.getElementsByTagNameNS(SAML, "NameID").item(0).setTextContent("bob@example.com"));
        assertEquals(ERROR_INVALID_CREDENTIALS, t.getState());
        assertEquals(null, t.getAuthId());
    }

    @Test
    void unsignedOutOfTimeOrFailedResponsesAreRejected() throws Exception
    {
        // a time of the Conditions changed, then signed again with the IdP's key: only the time window fails
        BiFunction<String, String, Consumer<Document>> window = (attr, time) -> resigned(setAttribute(SAML, "Conditions", attr, time));
        // Changes the status code to Requester without re-signing.
        Consumer<Document> failed = setAttribute(SAMLP, "StatusCode", "Value", "urn:oasis:names:tc:SAML:2.0:status:Requester");
        for (Consumer<Document> edit : List.of(unsign, window.apply("NotBefore", "2099-01-01T00:00:00Z"),
                                               window.apply("NotOnOrAfter", "2000-01-01T00:00:00Z"), failed))
            assertEquals(ERROR_INVALID_CREDENTIALS, signOn(null, edit).getState());
    }

    @Test
    void responsesForAnotherRequestOrProviderOrWithoutNameAreRejected() throws Exception
    {
        // the IdP's own signature on each, so that only the one change fails
        for (Consumer<Document> edit : List.of(setAttribute(SAMLP, "Response", "InResponseTo", "id-other"),
                                               resigned(d -> d.getElementsByTagNameNS(SAML, "Audience").item(0).setTextContent("http://other.example.com/sp")),
                                               resigned(setAttribute(SAML, "SubjectConfirmationData", "Recipient", "http://other.example.com/sp")),
                                               resigned(setAttribute(SAML, "SubjectConfirmationData", "InResponseTo", "id-other")),
                                               resigned(setAttribute(SAML, "SubjectConfirmationData", "NotOnOrAfter", "2000-01-01T00:00:00Z")),
                                               resigned(remove("NameID", null))))
            assertEquals(ERROR_INVALID_CREDENTIALS, signOn(null, edit).getState());
    }

    @Test
    void nameIdWithoutItsOptionalFormat() throws Exception
    {
        // The Format attribute is removed and the assertion re-signed. Sign-on still succeeds.
        assertEquals(SUCCESS, signOn(null, resigned(remove("NameID", "Format"))).getState());
    }

    @Test
    void relayStateComesBackFromTheForms()
    {
        // The ampersand, quote and angle brackets must survive form escaping in both directions.
        String state = "a&b\"<c>";
        Map<String, String> fields = new HashMap<>();
        // Request form round trip. The call below does the same for the response form.
        HttpPostBindingUtils.getSamlRequest(HttpPostBindingUtils.makeHttpPostRequest("<r/>", "http://idp.example.com/idp", state), fields);
        assertEquals(state, fields.get(HttpPostBindingUtils.RELAY_STATE));
        HttpPostBindingUtils.getSamlResponse(HttpPostBindingUtils.makeHttpPostResponse("<r/>", "http://sp.example.com/sp", state), fields);
        assertEquals(state, fields.get(HttpPostBindingUtils.RELAY_STATE));
    }

    @Test
    void idpRejectsRequestWhoseSignatureDoesNotVerify()
    {
        // The request's Destination is changed after the service provider has signed it. The
        // identity provider throws AuthenticationException instead of writing a response.
        assertThrows(AuthenticationException.class,
                     () -> signOn(d -> d.getDocumentElement().setAttribute("Destination", "http://evil.example.com/idp"), null));
    }
}
