// Stand-in for oracle.security.xmlsec.saml2.core.Assertion (Oracle's XML security library): the saml:Assertion element.
package oracle.security.xmlsec.saml2.core;

import java.util.Date;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Assertion extends XMLElement
{
  /** A new assertion with Version 2.0, issued now. */
  public Assertion(Document doc)
  {
    super(doc, NS_SAML, "Assertion");
    setAttribute("Version", "2.0");
    setDateAttribute("IssueInstant", new Date());
  }

  public Assertion(Element elem)
  {
    super(elem);
  }

  public void setID(String id)
  {
    setIdAttribute(id);
  }

  /** Null when there is no saml:Conditions child. */
  public Conditions getConditions()
  {
    Element e = getChildElement(NS_SAML, "Conditions");
    return (e == null) ? null : new Conditions(e);
  }

  /** Null when there is no saml:Subject child. */
  public Subject getSubject()
  {
    Element e = getChildElement(NS_SAML, "Subject");
    return (e == null) ? null : new Subject(e);
  }
}
