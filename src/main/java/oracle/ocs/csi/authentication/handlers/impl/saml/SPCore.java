/*
 * Implements the service-provider side of SAML 2.0 Web browser single sign-on in two steps that
 * share one instance. Step 1 builds an authentication request with the provider's private key,
 * writes it to a stream, and reports the request ID, the identity provider URL and the issuer in
 * an output map. Step 5 parses the identity provider's response, checks its status and that it
 * answers the stored request ID, and finds the first assertion carrying its own signature. It
 * checks that assertion's signatures, time window, audience and bearer confirmation, then returns
 * the name identifier. The caller must keep the step-1 ID and pass it back under
 * VERIFIABLE_REQUEST_ID, and both steps read the same configuration and reuse one document
 * builder.
 */
package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.ConfigurationException;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.security.xmlsec.saml2.core.Assertion;
import oracle.security.xmlsec.saml2.core.Conditions;
import oracle.security.xmlsec.saml2.core.SAML2NameIdentifier;
import oracle.security.xmlsec.saml2.core.Subject;
import oracle.security.xmlsec.saml2.protocol.Response;
import oracle.security.xmlsec.saml2.protocol.StatusCode;
import oracle.security.xmlsec.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SPCore {

    private final static String s_className          = SPCore.class.getName();
    private static Logger       s_logger             = Logger.getLogger(s_className);

    private static final String FUNCNAME_XTOR                               = "SPCore";
    private static final String FUNCNAME_INIT                               = "init";
    private static final String FUNCNAME_INIT_DOC_BUILDER                   = "initDocBuilder";
    private static final String FUNCNAME_DESTROY                            = "destroy";
    private static final String FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_1        = "processSamlWebSsoStep_1";
    private static final String FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5        = "processSamlWebSsoStep_5";
    private static final String FUNCNAME_CHECK_TIME_CONDITION               = "checkTimeCondition";
    private static final String FUNCNAME_CHECK_AUDIENCE_CONDITION           = "checkAudienceCondition";
    private static final String FUNCNAME_CHECK_SUBJECT_CONFIRMATION         = "checkSubjectConfirmation";

    private static final String ELEMENT_SIGNATURE                           = "Signature";
    private static final String NS_SAML                                     = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String CM_BEARER                                   = "urn:oasis:names:tc:SAML:2.0:cm:bearer";

    /**
     * Key under which callers must pass the ID returned by step 1 into the verifiables map of step
     * 5; without it every response is rejected.
     */
    public static final String VERIFIABLE_REQUEST_ID                        = "saml.sp.verifiable.request.id";
    /**
     * Keys of the output map filled by the two steps.
     */
    public static final String OUTPUT_NAME_ID_FORMAT                        = "saml:NameID.Format";
    public static final String OUTPUT_NAME_ID                               = "saml:NameID";
    public static final String OUTPUT_STATUS_CODE_VALUE                     = "samlp:StatusCode.Value";
    public static final String OUTPUT_AUTHN_REQUEST_DESTINATION             = "samlp:AuthnRequest.Destination";
    public static final String OUTPUT_AUTHN_REQUEST_ID                      = "samlp:AuthnRequest.ID";
    public static final String OUTPUT_SAML_ISSUER                           = "saml:Issuer";

    /**
     * System property naming the configuration provider handed to SPCfgFactory; when unset, the
     * factory's default provider is used.
     */
    public static final String SYSTEM_PROP_DEFAULT_CFG_PROVIDER             = "oracle.beehive.authentication.saml.cfg";

// FIXME get the list of status code from somewhere
    private static final String STATUS_CODE_VALUE_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

    /**
     * Created once in init and reused for every response parse in step 5.
     */
    private DocumentBuilder m_builder = null;
    /**
     * Either supplied by the caller or loaded in init; every step and check reads the provider ID,
     * URL, key and identity provider from it.
     */
    private ServiceProviderCfg m_cfg = null;

    /**
     * Loads the configuration for the given provider ID, so spId must be non-null: it is stored in
     * a Properties table, which rejects null values.
     */
    public SPCore(String spId) {
        if (LogUtils.isTrace(s_logger))
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object[]{spId});

        init(spId);

        if (LogUtils.isTrace(s_logger))
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }

    /**
     * With a configuration given, init only builds the document builder and skips all loading,
     * which is why spId is passed as null.
     */
    public SPCore(ServiceProviderCfg cfg) {
        if (LogUtils.isTrace(s_logger))
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object[]{cfg});

        m_cfg = cfg;
        init(null);

        if (LogUtils.isTrace(s_logger))
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }

    /**
     * The instance owns its configuration, including one passed to the constructor: finalization
     * calls destroy, which destroys it.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    /**
     * Builds the parser first, so a parser failure stops construction before any configuration
     * lookup happens.
     */
    private void init(String spId) {
        if (LogUtils.isTrace(s_logger))
            LogUtils.entering(s_logger, s_className, FUNCNAME_INIT, new Object[]{spId});

        try {
            initDocBuilder();
        } catch (ParserConfigurationException e) {
            throw new ExtendedRuntimeException("Unable to create a document builder.", AuthErrors.INITIALIZATION_ERROR, e);
        }

        // The configuration location comes from a system property and, failing that, from the JNDI
        // environment entry of the same name.
        if (m_cfg == null) {
            if (LogUtils.isDebug(s_logger))
                LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "SP [%s] configuration must be loaded.", spId);

            String cfgLocation = null;

            cfgLocation = System.getProperty("oracle.beehive.authentication.saml.provider.cfg.location", null);

            if (cfgLocation == null) {
                if (LogUtils.isDebug(s_logger))
                    LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "Lookup SP configuration location from JNDI; entry [%s].", "oracle.beehive.authentication.saml.provider.cfg.location");

                try {
                    Context env = (Context) (new InitialContext().lookup("java:comp/env"));
                    cfgLocation = (String)env.lookup("oracle.beehive.authentication.saml.provider.cfg.location");
                }
                catch (NamingException e) {
                    // The NamingException is not attached as the cause, so its detail is lost from
                    // this error.
                    throw new ExtendedRuntimeException("JNDI lookup failed for name [oracle.beehive.authentication.saml.provider.cfg.location].", AuthErrors.INITIALIZATION_ERROR);
                }
            }

            // load the configuration
            String cfgProviderName = System.getProperty(SYSTEM_PROP_DEFAULT_CFG_PROVIDER);

            // The provider name only selects which configuration implementation the factory
            // returns; the location and ID are then passed in through init parameters.
            if (cfgProviderName != null) {
                m_cfg = SPCfgFactory.getSPCfg(cfgProviderName);
            }
            else {
                m_cfg = SPCfgFactory.getSPCfg();
            }

            Properties params = new Properties();
            params.put("oracle.beehive.authentication.saml.provider.id", spId);
            params.put("oracle.beehive.authentication.saml.provider.cfg.location", cfgLocation);

            m_cfg.init(params);
        }

        if (LogUtils.isTrace(s_logger))
            LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT, null);
    }

    /**
     * Sets m_cfg to null after destroying it, so a second call does nothing; any step called
     * afterwards would fail on the null configuration.
     */
    private void destroy() {
        if (LogUtils.isTrace(s_logger))
            LogUtils.entering(s_logger, s_className, FUNCNAME_DESTROY, null);

        if (m_cfg != null) {
            m_cfg.destroy();
            m_cfg = null;
        }

        if (LogUtils.isTrace(s_logger))
            LogUtils.exiting(s_logger, s_className, FUNCNAME_DESTROY, null);
    }

    /**
     * Guarded by the null check, so repeated calls keep the first builder.
     */
    private void initDocBuilder() throws ParserConfigurationException {
        if (m_builder == null) {
            m_builder = SPUtils.newDocumentBuilder();
            if (LogUtils.isDebug(s_logger))
                LogUtils.debug(s_logger, s_className, FUNCNAME_INIT_DOC_BUILDER, "Document builder created.");
        }
    }

    /**
     * Despite its name, the input parameter is the stream the serialized request is written to.
     */
    public void processSamlWebSsoStep_1(OutputStream input,
                                        Map<String, String> output)
    {
        if (LogUtils.isTrace(s_logger))
            LogUtils.entering(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_1, null);

        Document req = null;

        // Fails fast with a configuration error when no identity provider is set, before any
        // request is built.
        SAMLProviderDesc idP  = m_cfg.getIdPDesc();

        if (idP == null) {
            throw new ConfigurationException("Identity provider is not configured for service provider [" + m_cfg.getId() + "].", AuthErrors.CONFIG_ERROR);
        }

        if (LogUtils.isDebug(s_logger))
            LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_1, "IdP id [%s]; IdP url [%s].", idP.getId(), idP.getUrl());

        // The "id-" prefix makes the request ID begin with letters whatever randomName returns, as
        // XML ID values must not start with a digit.
        String id = "id-" + XMLUtils.randomName();

        // The request carries this provider's ID as issuer and the identity provider URL as
        // destination.
        req = SPUtils.generateAuthenticationRequest(id, m_cfg.getId(), idP.getUrl(), m_cfg.getPrivKey());

        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_1, "Generated id [%s].", id);
            LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_1, "Generated request [\n%s\n].", LogUtils.xmlDocToString(req));
        }

        try {
            // The map entries are added only after the write succeeds, so a failed write leaves
            // the output map without the request ID.
            XMLUtils.toStreamXML(input, req, false, false); // no pretty print, no clean namespace
            output.put(OUTPUT_AUTHN_REQUEST_ID, id);
            output.put(OUTPUT_AUTHN_REQUEST_DESTINATION, idP.getUrl());
            // The issuer reported to the caller is this provider's URL, which step 5 also compares
            // against audiences and recipients.
            output.put(OUTPUT_SAML_ISSUER, m_cfg.getUrl());

            if (LogUtils.isDebug(s_logger))
                LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_1, "Output [%s].", output);
        } catch (TransformerException e) {
            throw new ExtendedRuntimeException("Unable to print the XML document to the output stream.", AuthErrors.FAILURE, e);
        } catch (IOException e) {
            throw new ExtendedRuntimeException("Unable to print the XML document to the output stream.", AuthErrors.FAILURE, e);
        }

        if (LogUtils.isTrace(s_logger))
            LogUtils.exiting(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_1, null);
    }

    /**
     * Every failure ends in an unchecked exception; success is signalled only by the name
     * identifier entries in the output map.
     */
    public void processSamlWebSsoStep_5(InputStream input,
                                        Map<String, String> output,
                                        Map<String, String> verifiables)
    {
        if (LogUtils.isTrace(s_logger))
            LogUtils.entering(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, null);

        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, "Verifiables [%s].", verifiables);
        }

        try {
            SAMLProviderDesc idP  = m_cfg.getIdPDesc();

            if (idP == null) {
                throw new ConfigurationException("Identity provider is not configured for service provider [" + m_cfg.getId() + "].", AuthErrors.CONFIG_ERROR);
            }

            if (LogUtils.isDebug(s_logger))
                LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_1, "IdP id [%s]; IdP url [%s].", idP.getId(), idP.getUrl());

            // Parse errors are caught at the end of the method and wrapped as a generic failure.
            Document doc = m_builder.parse(input);

            Response resp = new Response(doc.getDocumentElement());

            if (LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, "Received response [\n%s\n].", LogUtils.xmlDocToString(doc));
            }

// FIXME need to find a way to decode the status
            StatusCode status = resp.getStatus().getStatusCode();
            String statusValue = status.getAttribute("Value");
            if (LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, "Response status [%s].", statusValue);
            }

            // The status is stored before it is checked, so the caller sees the identity
            // provider's status value even when the step then throws.
            output.put(OUTPUT_STATUS_CODE_VALUE, statusValue);

            if (!statusValue.equals(STATUS_CODE_VALUE_SUCCESS)) {
                throw new ExtendedRuntimeException("Failure returned in SAML response; status [" + statusValue + "].", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }

            // the response must answer the request of this session
            String requestId = verifiables.get(VERIFIABLE_REQUEST_ID);
            // A missing stored ID or a different InResponseTo attribute rejects the whole
            // response, which ties it to the request of this session.
            if (requestId == null || !requestId.equals(resp.getAttribute("InResponseTo"))) {
                throw new ExtendedRuntimeException("The SAML response does not answer the request [" + requestId + "].", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }

            if (LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, "Finding a suitable assertion...");
            }

            // Assertions are tried in document order; the first one that passes all checks wins
            // and the rest are never read.
            List assertions = resp.getAssertions();
            Iterator i = assertions.iterator();
            int assertioncnt = 0;
            while(i.hasNext()) {
                assertioncnt++;
                Assertion assertion = (Assertion)i.next();
                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, "Processing assertion [%s] occurance [%d]...", assertion.getNodeName(), assertioncnt);
                }

                // The search covers every descendant, so the list also holds signatures nested
                // deeper inside the assertion, not just its direct child.
                NodeList sigList = assertion.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", ELEMENT_SIGNATURE);
                // the assertion's own signature is its child, with the one reference to the assertion's ID
                boolean signsAssertion = false;
                for (int ii = 0; ii < sigList.getLength(); ii++) {
                    Element sigElem = (Element)sigList.item(ii);
                    NodeList refs = sigElem.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
                    // For an assertion with ID "a1", only a Signature whose parent is the
                    // assertion, with exactly one Reference whose URI is "#a1", counts as signing
                    // it.
                    signsAssertion |= sigElem.getParentNode() == assertion.getNode() && refs.getLength() == 1
                                      && ("#" + assertion.getAttribute("ID")).equals(((Element)refs.item(0)).getAttribute("URI"));
                }
                // An assertion without its own signature is logged and skipped rather than
                // rejected, so a later signed assertion can still succeed.
                if (!signsAssertion) {
                    // No signature, or no signature on the assertion
                    if (LogUtils.isInfo(s_logger)) {
                        LogUtils.info(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, AuthErrors.getMsgId(AuthErrors.SAML_NO_SIG_ASSERTION),
                                "No signature is associated with the assertion occurance [%d]; Detail [\n%s\n].", assertioncnt, LogUtils.xmlDocToString(doc));
                    }
// FIXME - what if the signature is expected?
                    continue;
                }

                // every signature found within the assertion must verify
                try {
                    // Every signature in the list is verified with the identity provider
                    // certificate's key, not only the one that signs the assertion.
                    for (int ii = 0; ii < sigList.getLength(); ii++) {
                        if (LogUtils.isDebug(s_logger)) {
                            LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, "Verifying the signature on assertion [%s] occurance [%d]...", assertion.getNodeName(), assertioncnt);
                        }
                        Element sigElem = (Element)sigList.item(ii);

                        SPCryptoUtils.verifyEnveloped(sigElem, idP.getCert().getPublicKey());
                    }
                } catch (ExtendedRuntimeException e) {
                    // signature verification failed
                    if (LogUtils.isWarning(s_logger)) {
                        LogUtils.warning(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, AuthErrors.getMsgId(AuthErrors.SAML_SIG_VERIFICATION_FAILURE),
                                "Verification of the signature failed for the assertion occurance [%d].  The SAML response might have been altered by a third-party."
                                        + "  Response detail [\n%s\n].  Error detail [\n%s\n].", assertioncnt, LogUtils.xmlDocToString(doc), StackTracer.getStackTrace(e));
                    }

// FIXME - what if we fully comply to the SAML spec -- continue to other valid assertion and the signature is required???
                    continue;
                }

                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, "Checking time conditions...");
                }

                // check conditions

                Conditions conditions = assertion.getConditions();
                Date notBefore      = (conditions == null) ? null : conditions.getNotBefore();
                Date notOnAfter     = (conditions == null) ? null : conditions.getNotOnOrAfter();

                checkTimeCondition(notBefore, notOnAfter);
                // Without a Conditions element both time bounds are null, the time check passes,
                // and the audience check is skipped.
                if (conditions != null) {
                    checkAudienceCondition((Element)conditions.getNode());
                }

                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, "Obtaining principal...");
                }

                // get the principal

                Subject subj = assertion.getSubject();
                // The subject confirmation is checked against the same request ID that
                // InResponseTo was checked against.
                checkSubjectConfirmation(subj, requestId);
                SAML2NameIdentifier nameIdentifier = subj.getSubjectNameIdentifier();
                // A missing NameID gives null for both the name and its format.
                String nameId = (nameIdentifier == null) ? null : nameIdentifier.getNode().getTextContent();
// FIXME where is the qualified stuff????
                Node formatAttr = (nameIdentifier == null) ? null : nameIdentifier.getNode().getAttributes().getNamedItem("Format");
                String format = (formatAttr == null) ? null : formatAttr.getNodeValue();

                // These two entries are written only for the accepted assertion, so their presence
                // marks a successful login.
                output.put(OUTPUT_NAME_ID, nameId);
                output.put(OUTPUT_NAME_ID_FORMAT, format);
                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, "Output [%s].", output);
                }

                if (LogUtils.isTrace(s_logger))
                    LogUtils.exiting(s_logger, s_className, FUNCNAME_PROCESS_SAML_WEB_SSO_STEP_5, null);
                // Returns from inside the loop; reaching the end of the loop means no assertion
                // was both signed and valid.
                return;
            }

            // If nothing has been done yet, we need to deny the attempt.
            throw new ExtendedRuntimeException("No appropriate assertion found.", AuthErrors.SAML_NO_ASSERTION);

        } catch (SAXException e) {
            throw new ExtendedRuntimeException("Unable to parse the input SAML document.", AuthErrors.FAILURE, e);
        } catch (IOException e) {
            throw new ExtendedRuntimeException("Unable to parse the input SAML document.", AuthErrors.FAILURE, e);
        }
    }

    /**
     * This method checks time valid condition.
     *
     * @param notBefore
     * @param notOnAfter
     */
    private void checkTimeCondition(Date notBefore, Date notOnAfter) {
        if (LogUtils.isTrace(s_logger))
            LogUtils.entering(s_logger, s_className, FUNCNAME_CHECK_TIME_CONDITION, null);

        // A missing bound stays 0, which turns its check off; a date exactly at the epoch is
        // treated the same way.
        long before = 0;
        long after  = 0;
        if (notBefore != null) {
            before = notBefore.getTime();
        }

        if (notOnAfter != null) {
            after = notOnAfter.getTime();
        }

        long current = System.currentTimeMillis();

        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_CHECK_TIME_CONDITION, "not before time [%s]; not on after time [%s]; current time [%s].", Long.toString(before), Long.toString(after), Long.toString(current));
        }

        // With NotBefore 1000 ms and current time 999, the assertion is rejected; at 1000 it
        // passes.
        if (before != 0) {
            if (current < before) {
                throw new ExtendedRuntimeException("NotBefore condition [" + current + " < " + before + "] not met.", AuthErrors.SAML_TIME_CONDITION);
            }
        }

        // NotOnOrAfter is exclusive: with a bound of 5000, current time 4999 passes and 5000
        // fails.
        if (after != 0) {
            if (current >= after) {
                // The spec says onOrAfter. Anything at the mark is considered invalid.
                throw new ExtendedRuntimeException("NotOnOrAfter condition [" + current + " >= " + after + "] not met.", AuthErrors.SAML_TIME_CONDITION);
            }
        }

        if (LogUtils.isTrace(s_logger))
            LogUtils.exiting(s_logger, s_className, FUNCNAME_CHECK_TIME_CONDITION, null);
    }

    /**
     * This method checks that each audience restriction names this service provider.
     *
     * @param conditions
     */
    private void checkAudienceCondition(Element conditions) {
        if (LogUtils.isTrace(s_logger))
            LogUtils.entering(s_logger, s_className, FUNCNAME_CHECK_AUDIENCE_CONDITION, null);

        // Every AudienceRestriction must name this provider, while inside one restriction a single
        // matching Audience is enough.
        NodeList restrictions = conditions.getElementsByTagNameNS(NS_SAML, "AudienceRestriction");
        for (int i = 0; i < restrictions.getLength(); i++) {
            boolean found = false;
            NodeList audiences = ((Element)restrictions.item(i)).getElementsByTagNameNS(NS_SAML, "Audience");
            for (int j = 0; j < audiences.getLength(); j++) {
                // Audience text is trimmed before comparison, so surrounding whitespace in the XML
                // does not matter; the configured URL is compared exactly.
                found |= m_cfg.getUrl().equals(audiences.item(j).getTextContent().trim());
            }
            if (!found) {
                throw new ExtendedRuntimeException("AudienceRestriction condition not met; [" + m_cfg.getUrl() + "] is not an audience.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
        }

        if (LogUtils.isTrace(s_logger))
            LogUtils.exiting(s_logger, s_className, FUNCNAME_CHECK_AUDIENCE_CONDITION, null);
    }

    /**
     * This method checks that a bearer subject confirmation is meant for this service provider,
     * answers the request and has not expired.
     *
     * @param subj
     * @param requestId
     */
    private void checkSubjectConfirmation(Subject subj, String requestId) {
        if (LogUtils.isTrace(s_logger))
            LogUtils.entering(s_logger, s_className, FUNCNAME_CHECK_SUBJECT_CONFIRMATION, new Object[]{requestId});

        String url = m_cfg.getUrl();
        // A null subject gives no confirmations, which makes the loop run zero times and the
        // method throw.
        NodeList confirmations = (subj == null) ? null : ((Element)subj.getNode()).getElementsByTagNameNS(NS_SAML, "SubjectConfirmation");
        for (int i = 0; confirmations != null && i < confirmations.getLength(); i++) {
            Element confirmation = (Element)confirmations.item(i);
            NodeList dataList = confirmation.getElementsByTagNameNS(NS_SAML, "SubjectConfirmationData");
            // Only bearer confirmations with at least one SubjectConfirmationData are considered,
            // and only the first data element of each is read.
            if (!CM_BEARER.equals(confirmation.getAttribute("Method")) || dataList.getLength() == 0) {
                continue;
            }
            Element data = (Element)dataList.item(0);
            // An absent attribute reads as an empty string under DOM rules, so a missing
            // InResponseTo never matches a real request ID.
            String recipient = data.getAttribute("Recipient");
            String notOnOrAfter = data.getAttribute("NotOnOrAfter").trim();
            if ((recipient.equals(url) || recipient.startsWith(url + "/"))
                && data.getAttribute("InResponseTo").equals(requestId)
                && notOnOrAfter.length() > 0 && System.currentTimeMillis() < Instant.parse(notOnOrAfter).toEpochMilli()) {
                if (LogUtils.isTrace(s_logger))
                    LogUtils.exiting(s_logger, s_className, FUNCNAME_CHECK_SUBJECT_CONFIRMATION, null);
                return;
            }
        }
        // Reached when no confirmation passes every test, including when the subject has no
        // confirmations.
        throw new ExtendedRuntimeException("No bearer subject confirmation for [" + url + "] and request [" + requestId + "] is valid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
    }

}
