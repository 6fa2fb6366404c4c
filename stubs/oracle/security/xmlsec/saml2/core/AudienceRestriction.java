// Stand-in for oracle.security.xmlsec.saml2.core.AudienceRestriction (Oracle's XML security library): the saml:AudienceRestriction element.
package oracle.security.xmlsec.saml2.core;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;

public class AudienceRestriction extends XMLElement
{
  public AudienceRestriction(Document doc)
  {
    super(doc, NS_SAML, "AudienceRestriction");
  }

  /** Appends a saml:Audience child. */
  public void addAudience(String audience)
  {
    appendChild(NS_SAML, "Audience", audience);
  }
}
