// Stand-in for oracle.security.xmlsec.saml2.core.AuthnContext (Oracle's XML security library): the saml:AuthnContext element.
package oracle.security.xmlsec.saml2.core;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;

public class AuthnContext extends XMLElement
{
  public AuthnContext(Document doc)
  {
    super(doc, NS_SAML, "AuthnContext");
  }

  /** Appends a saml:AuthnContextDeclRef child. */
  public void setAuthnContextDeclRef(String ref)
  {
    appendChild(NS_SAML, "AuthnContextDeclRef", ref);
  }
}
