package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthenticationException;
import oracle.ocs.csi.authentication.handlers.impl.exception.ConfigurationException;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.security.xmlsec.saml2.core.Issuer;
import oracle.security.xmlsec.saml2.protocol.AuthnRequest;
import oracle.security.xmlsec.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class implements the Identity Provider functionality.
 */
public class IdPCore
{
    // Logging ///////////////////////////////////////////////////////////////

    private static final String s_className = IdPCore.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);

    // Function names
    private static final String FUNCNAME_XTOR                        = "IdPCore";
    private static final String FUNCNAME_INIT                        = "init";
    private static final String FUNCNAME_INIT_DOC_BUILDER            = "initDocBuilder";
    private static final String FUNCNAME_DESTROY                     = "destroy";
    private static final String FUNCNAME_PROCESS_WEB_BROWSER_SSO_STEP_5 = "processWebBrowserSSO_Step5";

    // Element names

    private static final String ELEMENT_SIGNATURE = "Signature";


    /**
     * Input name for verifiable request id.
     */
    public static final String VERIFIABLE_REQUEST_ID = "saml.sp.verifiable.request.id";

    /**
     * Put the "NameIDFormat" for authentication message. Type String.
     */
    public static final String OUTPUT_NAME_ID_FORMAT    = "saml:NameID.Format";

    /**
     * Put the "NameID" for authentication message. Type String.
     */
    public static final String OUTPUT_NAME_ID           = "saml:NameID";

    /**
     * Put the "StatusCode" for authentication message. Type String.
     */
    public static final String OUTPUT_STATUS_CODE_VALUE = "samlp:StatusCode.Value";

    /**
     * Put the "Destination" for authentication message. Type String.
     */
    public static final String OUTPUT_RESPONSE_DESTINATION = "samlp:Response.Destination";

    /**
     * Put the "AuthnRequest.ID" for authentication message. Type String.
     */
    public static final String OUTPUT_AUTHN_REQUEST_ID  = "samlp:AuthnRequest.ID";

    /**
     * Put the "SAML.Issuer" for authentication message. Type String.
     */
    public static final String OUTPUT_SAML_ISSUER       = "saml:Issuer";


    //////////////////////////////////////////////////////////////////////////
    // F I E L D S
    //////////////////////////////////////////////////////////////////////////

    private DocumentBuilder m_builder = null; // document builder
    private IdentityProviderCfg m_cfg = null; // configuration


    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    // C O N S T R U C T O R S
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    /**
     * Create an instance of the Identity Provider.
     * @param idpId IdP id. This must not be null.
     */
    public IdPCore(String idpId)
    {
        super();

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object[] {idpId});
        }

        init(idpId);

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }

    /**
     * Create an instance of the Identity Provider.
     * @param cfg IdP configuration. This must not be null.
     */
    public IdPCore(IdentityProviderCfg cfg)
    {
        super();

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object[] {cfg});
        }

        m_cfg = cfg;

        init(null);

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    // P U B L I C   M E T H O D S
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    /**
     * Clean up.
     */
    @Override
    protected void finalize()
      throws Throwable
    {
        super.finalize();

        destroy();
    }

    //////////////////////////////////////////////////////////////////////////
    // 5. Process the AuthnRequest from the web browser. Generate response.
    //////////////////////////////////////////////////////////////////////////

    /**
     * Step 5.
     * Process the web <code>AuthnRequest.</code> This step is part of the SSO authentication using SAML 2.0.
     *
     * This method is responsible for processing the <code>AuthnRequest</code>
     * and formulating a <code>Response</code>. Data taken from the request and
     * the configuration is put into the map passed to this method.
     *
     * @param subject logged in user's subject unique id.
     * @param input <code>AuthnRequest</code> received from the web browser. This must not be null.
     * @param output SAML <code>Response</code> document generated by the IdP. This must not be null.
     * @param outmap Map receiving the request id, response destination and issuer. This must not be null.
     */
    public void processWebBrowserSSO_Step5(String subject, InputStream input, OutputStream output, Map<String, String> outmap)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_PROCESS_WEB_BROWSER_SSO_STEP_5, null);
        }

        try
        {
            // Parse the AuthnRequest.
            Document doc = getDocBuilder().parse(input);
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_WEB_BROWSER_SSO_STEP_5, "Request [\n%s\n].", LogUtils.xmlDocToString(doc));
            }
            AuthnRequest ar = new AuthnRequest(doc.getDocumentElement());

            // Capture the Issuer (service provider).
            Issuer issuer = ar.getIssuer();
            if (issuer == null)
            {
                throw new AuthenticationException("AuthnRequest has no Issuer.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }

            // Get the service provider that sent the request.
            SAMLProviderDesc sP = m_cfg.getSPDesc(issuer.getValue());
            if (sP == null)
            {
                throw new ConfigurationException("Identity provider is not configured for service provider [" + issuer.getValue() + "].",
                                                 AuthErrors.CONFIG_ERROR);
            }
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_WEB_BROWSER_SSO_STEP_5, "SP id [%s]; SP url [%s].", sP.getId(), sP.getUrl());
            }

            // Verify signature.
            NodeList sigList = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", ELEMENT_SIGNATURE);
            if (sigList.getLength() == 0)
            {
                // An unsigned request is accepted.
            }
            try
            {
                for (int ii = 0; ii < sigList.getLength(); ii++)
                {
                    Element sigElem = (Element) sigList.item(ii);
                    SPCryptoUtils.verifyEnveloped(sigElem, sP.getCert().getPublicKey());
                }
            }
            catch(ExtendedRuntimeException ere)
            {
                throw new AuthenticationException("AuthnRequest failed Signature Verification.",
                                                  AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL,
                                                  ere);
            }

            // Grab some data we need to insert into the response.
            String inRespToId = ar.getID();
            outmap.put(OUTPUT_AUTHN_REQUEST_ID, inRespToId);
            outmap.put(OUTPUT_RESPONSE_DESTINATION, sP.getUrl());
            outmap.put(OUTPUT_SAML_ISSUER, m_cfg.getUrl());

            // Generate the response.
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_WEB_BROWSER_SSO_STEP_5, "Output [%s].", output);
            }
            Document respDoc = IdPUtils.generateResponse(subject, inRespToId, sP.getUrl(), m_cfg);
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_PROCESS_WEB_BROWSER_SSO_STEP_5, "Generated response [\n%s\n].", LogUtils.xmlDocToString(respDoc));
            }
            XMLUtils.toStreamXML(output, respDoc, false, false);
        }
        catch(IOException ioe)
        {
            throw new ExtendedRuntimeException("Failed to parse the input document.", AuthErrors.FAILURE, ioe);
        }
        catch(SAXException saxe)
        {
            throw new ExtendedRuntimeException("Failed to parse the input document.", AuthErrors.FAILURE, saxe);
        }
        catch(ParserConfigurationException pce)
        {
            throw new ExtendedRuntimeException("Failed to parse the input document.", AuthErrors.FAILURE, pce);
        }
        catch(TransformerException te)
        {
            throw new ExtendedRuntimeException("Failed to parse the input document.", AuthErrors.FAILURE, te);
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_PROCESS_WEB_BROWSER_SSO_STEP_5, null);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    // P R I V A T E   M E T H O D S
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    /**
     * Initialize this IdP.
     * @param idpId IdP id. This must not be null.
     */
    private void init(String idpId)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_INIT, new Object[] {idpId});
        }

        // Create the document builder.
        try
        {
            initDocBuilder();
        }
        catch(ParserConfigurationException pce)
        {
            throw new ExtendedRuntimeException("Unable to create a document builder.", AuthErrors.INITIALIZATION_ERROR, pce);
        }

        // Initialize the configuration for this IdP, unless it has been already done.
        if (m_cfg == null)
        {
            // Get the IdP configuration file location: First option is to get it from -D

            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_INIT, "IdP [%s] configuration must be loaded.", idpId);
            }

            String cfgLocation = null;
            cfgLocation = System.getProperty("oracle.beehive.authentication.saml.provider.cfg.location", null);

            // If not set with -D then look up JNDI.
            if (cfgLocation == null)
            {
                if (LogUtils.isDebug(s_logger))
                {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_INIT,
                                   "Lookup IdP configuration location from JNDI; entry [%s].", "oracle.beehive.authentication.saml.provider.cfg.location");
                }

                try
                {
                    Context env = (Context) (new InitialContext()).lookup("java:comp/env");

                    cfgLocation = (String) env.lookup("oracle.beehive.authentication.saml.provider.cfg.location");
                }
                catch (NamingException e)
                {
                    throw new ExtendedRuntimeException("JNDI lookup failed for name [oracle.beehive.authentication.saml.provider.cfg.location].", AuthErrors.INITIALIZATION_ERROR);
                }
            }

            // Create and initialize configuration instance.
            m_cfg = IdPCfgFactory.getIdPCfg();
            Properties params = new Properties();
            params.put("oracle.beehive.authentication.saml.provider.id", idpId);
            params.put("oracle.beehive.authentication.saml.provider.cfg.location", cfgLocation);
            m_cfg.init(params);
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT, null);
        }
    }

    /**
     * Clean up.
     */
    private void destroy()
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_DESTROY, null);
        }

        if (m_cfg != null)
        {
            m_cfg.destroy();
            m_cfg = null;
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_DESTROY, null);
        }
    }

    /**
     * Initialize the document builder.
     */
    private void initDocBuilder()
      throws ParserConfigurationException
    {
        if (m_builder == null)
        {
            m_builder = IdPUtils.newDocumentBuilder();

            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_INIT_DOC_BUILDER, "Document builder created.");
            }
        }
    }

    /**
     * Get the document builder if already instantiated, otherwise initialize it and return it.
     * @return Document builder.
     */
    private DocumentBuilder getDocBuilder()
      throws ParserConfigurationException
    {
        if (m_builder == null)
        {
            initDocBuilder();
        }

        return m_builder;
    }

}
