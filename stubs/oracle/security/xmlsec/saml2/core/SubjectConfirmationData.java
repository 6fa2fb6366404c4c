// Stand-in for oracle.security.xmlsec.saml2.core.SubjectConfirmationData (Oracle's XML security library): the saml:SubjectConfirmationData element.
package oracle.security.xmlsec.saml2.core;

import java.util.Date;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;

public class SubjectConfirmationData extends XMLElement
{
  public SubjectConfirmationData(Document doc)
  {
    super(doc, NS_SAML, "SubjectConfirmationData");
  }

  public void setNotOnOrAfter(Date date)
  {
    setDateAttribute("NotOnOrAfter", date);
  }

  public void setRecipient(String recipient)
  {
    setAttribute("Recipient", recipient);
  }

  public void setInResponseTo(String id)
  {
    setAttribute("InResponseTo", id);
  }
}
