// Stand-in for oracle.security.xmlsec.saml2.core.SubjectConfirmation (Oracle's XML security library): the saml:SubjectConfirmation element.
package oracle.security.xmlsec.saml2.core;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;

public class SubjectConfirmation extends XMLElement
{
  public SubjectConfirmation(Document doc)
  {
    super(doc, NS_SAML, "SubjectConfirmation");
  }

  public void setMethod(String method)
  {
    setAttribute("Method", method);
  }
}
