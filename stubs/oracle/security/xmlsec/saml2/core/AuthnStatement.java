// Stand-in for oracle.security.xmlsec.saml2.core.AuthnStatement (Oracle's XML security library): the saml:AuthnStatement element.
package oracle.security.xmlsec.saml2.core;

import java.util.Date;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;

public class AuthnStatement extends XMLElement
{
  public AuthnStatement(Document doc)
  {
    super(doc, NS_SAML, "AuthnStatement");
  }

  public void setAuthnInstant(Date date)
  {
    setDateAttribute("AuthnInstant", date);
  }

  public void setSessionIndex(String index)
  {
    setAttribute("SessionIndex", index);
  }

  public void setSessionNotOnOrAfter(Date date)
  {
    setDateAttribute("SessionNotOnOrAfter", date);
  }
}
