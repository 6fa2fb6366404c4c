package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.util.Date;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.xmlsec.saml2.core.Assertion;
import oracle.security.xmlsec.saml2.core.AudienceRestriction;
import oracle.security.xmlsec.saml2.core.AuthnContext;
import oracle.security.xmlsec.saml2.core.AuthnStatement;
import oracle.security.xmlsec.saml2.core.Conditions;
import oracle.security.xmlsec.saml2.core.Issuer;
import oracle.security.xmlsec.saml2.core.NameID;
import oracle.security.xmlsec.saml2.core.Subject;
import oracle.security.xmlsec.saml2.core.SubjectConfirmation;
import oracle.security.xmlsec.saml2.core.SubjectConfirmationData;
import oracle.security.xmlsec.saml2.protocol.Response;
import oracle.security.xmlsec.saml2.protocol.Status;
import oracle.security.xmlsec.saml2.protocol.StatusCode;
import oracle.security.xmlsec.saml2.util.SAML2Initializer;
import oracle.security.xmlsec.util.XMLUtils;

import org.w3c.dom.Document;

/**
 * This is utility class containing static methods needed
 * for SAML identity provider operations.
 */
public class IdPUtils
{
  //  Class name.
  private static final String s_className = IdPUtils.class.getName();


  //  Logger.
  private static Logger s_logger = Logger.getLogger(s_className);

  
  /**
   * Function name: static.
   * Function is static initializer, runs once.
   */
  private static final String FUNCNAME_STATIC = "static";
  
  
  static
  {
    if (LogUtils.isTrace(s_logger)) LogUtils.entering(s_logger, s_className, FUNCNAME_STATIC, null);

    //  Initialize the SAML2.0 library.
    SAML2Initializer.initialize();

    if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_STATIC, "SAML2.0 library initialized.");

    if (LogUtils.isTrace(s_logger)) LogUtils.exiting(s_logger, s_className, FUNCNAME_STATIC, null);
  }


  /**
   * Function name: newDocumentBuilder
   * Returns the document builder which is properly configured.
   *  
   * @return document builder
   */
  private static final String FUNCNAME_NEW_DOCUMENT_BUILDER = "newDocumentBuilder";

  
  public static DocumentBuilder newDocumentBuilder()
    throws ParserConfigurationException
  {
    if (LogUtils.isTrace(s_logger)) LogUtils.entering(s_logger, s_className, FUNCNAME_NEW_DOCUMENT_BUILDER, null);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);

    //  Refuse DTDs so that parsed messages cannot pull in external entities.
    try
    {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    }
    catch (ParserConfigurationException e)
    {
      factory.setExpandEntityReferences(false);
    }

    DocumentBuilder builder = factory.newDocumentBuilder();

    if (LogUtils.isTrace(s_logger)) LogUtils.exiting(s_logger, s_className, FUNCNAME_NEW_DOCUMENT_BUILDER, null);

    return builder;
  }
  
  
  /**
   * Function name: generateResponse
   * Function generates the <code>Response</code> in a document,
   * signed with identity provider's private key.
   * 
   * @param subject principal name
   * @param inRespToId id of the request it corresponds to
   * @param destinationUrl service provider url
   * @param idpCfg identity provider configuration
   * @return response document
   * 
   * @throws ParserConfigurationException if there is an error generating the
   *                                      document that will contain the
   *                                      response
   */
  private static final String FUNCNAME_GENERATE_RESPONSE = "generateResponse";
  
  
  public static Document generateResponse(final String subject,
                                          final String inRespToId,
                                          final String destinationUrl,
                                          final IdentityProviderCfg idpCfg)
    throws ParserConfigurationException
  {
    if (LogUtils.isTrace(s_logger)) LogUtils.entering(s_logger, s_className, FUNCNAME_GENERATE_RESPONSE, null);
    if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_GENERATE_RESPONSE, "Subject [%s]; in response to id [%s]; destination url [%s].",
      subject, inRespToId, destinationUrl);

    //  Get the identity provider ID.
    String issuer = idpCfg.getId();
    PrivateKey privateKey = idpCfg.getPrivKey();

    if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_GENERATE_RESPONSE, "Issuer id [%s].", issuer);

    //  First, create the document builder.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);

    DocumentBuilder builder = factory.newDocumentBuilder();

    //  Generate the output document.
    Document doc = builder.newDocument();

    //  Create the response.
    Response res = new Response( doc);

    //  Generate the id of the response.
    String id = "id-" + XMLUtils.randomName();

    if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_GENERATE_RESPONSE, "Generated id [%s].", id);

    //  Append the response to the document.
    res.appendTo( doc);
    res.setID( id);

    //  Set other attributes...
    res.setInResponseTo( inRespToId);
    res.setDestination( destinationUrl);

    //  Get the current date...
    Long currentMillis =  System.currentTimeMillis();

    //  ...and set is as response issue date!
    Date issueInstant  = new Date( currentMillis.longValue());

    res.setIssueInstant( issueInstant);

    //  Create the nid.
    Issuer nid = new Issuer( doc);

    //  Set data.
    nid.setFormat( "urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
    nid.setValue( issuer);

    //  Append it to the response.
    nid.appendTo ( res.getNode());

    //  Status...
    Status st = new Status( doc);

    //  ...append it to the response.
    st.appendTo( res.getNode());

    //  Status code needs to be appended too.
    StatusCode sc = new StatusCode( doc);

    //  Subordinate the status code...
    sc.appendTo( st.getNode());

    //  ...and set its value.
    sc.setValue( "urn:oasis:names:tc:SAML:2.0:status:Success");

    //  Finally set the status code in status.
    st.setStatusCode( sc);
	
    //  Let us create assertion.
    Assertion asn = new Assertion( doc);
	
    //  Give the assertion an id.
    String asnid = "id-" + XMLUtils.randomName();

    asn.setID( asnid);
	
    //  Create issuer...
    Issuer asnissuer = new Issuer ( doc);

    //  ...set data...
    asnissuer.setFormat( "urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
    asnissuer.setValue( issuer);

    //  ...append it to the assertion...
    asnissuer.appendTo( asn.getNode());

    //  ...and append the assertion to the response.
    asn.appendTo( res.getNode());

    //  Create the subject...
    Subject sub = new Subject( doc);
		
    //  ...and also its name id...
    NameID naid = new NameID( doc);
			
    //  ...set data.
    naid.setNameQualifier( issuer);
    naid.setSPNameQualifier( destinationUrl);
    naid.setFormat( "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
    naid.setValue( subject);
				
    //  Append it to the subject.
    naid.appendTo( sub.getNode()); 

    //  Subject confirmation is needed, too.
    SubjectConfirmation subC = new SubjectConfirmation( doc);

    //  Set the method attribute (note, this is VERY important!).
    subC.setMethod( "urn:oasis:names:tc:SAML:2.0:cm:bearer");
				
    //  Furthermore, subject confirmation data is needed.
    SubjectConfirmationData subCd = new SubjectConfirmationData( doc);

    //  Calculate expiration date - two hours from now.
    Date notOnOrAfter = new  Date( currentMillis.longValue() + 1000 * 60 * 60 * 2);

    subCd.setNotOnOrAfter( notOnOrAfter);
    subCd.setRecipient( destinationUrl + "/authnResponse20");
    subCd.setInResponseTo( inRespToId);
			
    //  Append the subject confirmation data to the subject confirmation...
    subCd.appendTo( subC.getNode());

    //  ...append the whole subject confirmation to the subject...
    subC.appendTo( sub.getNode());

    //  ...and finally append the subject to the assertion.
    sub.appendTo( asn.getNode());

    //  Add conditions.
    Conditions cns = new Conditions( doc);
		
    //  Set values.
    cns.setNotBefore( issueInstant);
    cns.setNotOnOrAfter( notOnOrAfter);
		
    //  Add audience restriction.
    AudienceRestriction ar = new AudienceRestriction( doc);

    //  Set value.
    ar.setNodeValue( destinationUrl);

    //  Set audience.
    ar.addAudience( destinationUrl);

    //  Add the audience restriction to the conditions.
    ar.appendTo( cns.getNode());

    //  Append conditions to assertion.
    cns.appendTo( asn.getNode());

    //  Everyting seems to be ok. Add the authn statement.
    AuthnStatement as = new AuthnStatement( doc);

    //  Set the instant.
    as.setAuthnInstant( issueInstant);

    //  Set the index.
    as.setSessionIndex( "id-" + XMLUtils.randomName());

    //  Set the expiry date.
    as.setSessionNotOnOrAfter( notOnOrAfter);

    //  Add the authn context.
    AuthnContext ac = new AuthnContext( doc);

    ac.setAuthnContextDeclRef( "urn:oasis:names:tc:SAML:1.0:am:password");
			
    //  Add context to authn statement...
    ac.appendTo( as.getNode());

    //  ...and finally add authn statement to the assertion!
    as.appendTo( asn.getNode());

    //  The document is ready, now we need to sign its content with the identity provider private key.
    if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_GENERATE_RESPONSE, "Signing the generated document...");

    SPCryptoUtils.signEnveloped(doc, privateKey);

    if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_GENERATE_RESPONSE, "The generated document signed.");
    if (LogUtils.isTrace(s_logger)) LogUtils.exiting(s_logger, s_className, FUNCNAME_GENERATE_RESPONSE, null);

    return doc;
  }
}
