// Stand-in for oracle.security.xmlsec.saml2.protocol.AuthnRequest (Oracle's XML security library): a received samlp:AuthnRequest element.
package oracle.security.xmlsec.saml2.protocol;

import oracle.security.xmlsec.saml2.core.Issuer;
import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Element;

public class AuthnRequest extends XMLElement
{
  public AuthnRequest(Element elem)
  {
    super(elem);
  }

  /** The saml:Issuer child, or null. */
  public Issuer getIssuer()
  {
    Element e = getChildElement(NS_SAML, "Issuer");
    return (e == null) ? null : new Issuer(e);
  }

  public String getID()
  {
    return getAttribute("ID");
  }
}
