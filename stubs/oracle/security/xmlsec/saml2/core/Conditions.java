// Stand-in for oracle.security.xmlsec.saml2.core.Conditions (Oracle's XML security library): the saml:Conditions element and its validity window.
package oracle.security.xmlsec.saml2.core;

import java.util.Date;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Conditions extends XMLElement
{
  public Conditions(Document doc)
  {
    super(doc, NS_SAML, "Conditions");
  }

  Conditions(Element elem)
  {
    super(elem);
  }

  public void setNotBefore(Date date)
  {
    setDateAttribute("NotBefore", date);
  }

  /** Null when absent. */
  public Date getNotBefore()
  {
    return getDateAttribute("NotBefore");
  }

  public void setNotOnOrAfter(Date date)
  {
    setDateAttribute("NotOnOrAfter", date);
  }

  /** Null when absent. */
  public Date getNotOnOrAfter()
  {
    return getDateAttribute("NotOnOrAfter");
  }
}
