package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.util.Date;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.xmlsec.saml2.core.Issuer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is utility class containing static methods needed
 * for SAML service provider operations.
 */
public class SPUtils
{
  //  Class name.
  private static final String s_className = SPUtils.class.getName();


  //  Logger.
  private static Logger s_logger = Logger.getLogger(s_className);


  private static final String NS_SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
  private static final String BINDING_HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";


  /**
   * Function name: newDocumentBuilder
   * Returns the document builder which is properly configured
   * (namespace aware, no DTDs).
   *
   * @return document builder
   */
  public static DocumentBuilder newDocumentBuilder()
    throws ParserConfigurationException
  {
    return IdPUtils.newDocumentBuilder();
  }


  /**
   * Function name: generateAuthenticationRequest
   * Function generates the <code>AuthnRequest</code> in a document,
   * signed with the service provider's private key when one is given.
   *
   * @param id request id
   * @param issuer service provider id
   * @param destination identity provider url
   * @param key service provider private key; null for an unsigned request
   * @return request document
   */
  private static final String FUNCNAME_GENERATE_AUTHENTICATION_REQUEST = "generateAuthenticationRequest";


  public static Document generateAuthenticationRequest(final String id,
                                                       final String issuer,
                                                       final String destination,
                                                       final PrivateKey key)
  {
    if (LogUtils.isTrace(s_logger)) LogUtils.entering(s_logger, s_className, FUNCNAME_GENERATE_AUTHENTICATION_REQUEST, id, issuer, destination);

    Document doc = null;
    try
    {
      doc = newDocumentBuilder().newDocument();
    }
    catch (ParserConfigurationException e)
    {
      throw new ExtendedRuntimeException("Unable to create the authentication request document.", AuthErrors.FAILURE, e);
    }

    //  The request, with its id marked as the ID attribute so that the signature can refer to it.
    Element req = doc.createElementNS(NS_SAMLP, "samlp:AuthnRequest");
    req.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", NS_SAMLP);
    req.setAttributeNS(null, "ID", id);
    req.setIdAttributeNS(null, "ID", true);
    req.setAttributeNS(null, "Version", "2.0");
    req.setAttributeNS(null, "IssueInstant", new Date().toInstant().toString());
    req.setAttributeNS(null, "Destination", destination);
    req.setAttributeNS(null, "ProtocolBinding", BINDING_HTTP_POST);
    doc.appendChild(req);

    //  The issuer is the first child; the identity provider looks the service provider up by it.
    Issuer iss = new Issuer(doc);
    iss.setValue(issuer);
    iss.appendTo(req);

    if (key != null)
    {
      SPCryptoUtils.signEnveloped(doc, key);
      if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_GENERATE_AUTHENTICATION_REQUEST, "Request [%s] signed.", id);
    }

    if (LogUtils.isTrace(s_logger)) LogUtils.exiting(s_logger, s_className, FUNCNAME_GENERATE_AUTHENTICATION_REQUEST, null);

    return doc;
  }
}
