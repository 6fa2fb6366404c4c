// Stand-in for oracle.security.xmlsec.saml2.protocol.Response (Oracle's XML security library): the samlp:Response element.
package oracle.security.xmlsec.saml2.protocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.security.xmlsec.saml2.core.Assertion;
import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Response extends XMLElement
{
  /** A new response with Version 2.0. */
  public Response(Document doc)
  {
    super(doc, NS_SAMLP, "Response");
    setAttribute("Version", "2.0");
  }

  public Response(Element elem)
  {
    super(elem);
  }

  public void setID(String id)
  {
    setIdAttribute(id);
  }

  public void setInResponseTo(String id)
  {
    setAttribute("InResponseTo", id);
  }

  public void setDestination(String url)
  {
    setAttribute("Destination", url);
  }

  public void setIssueInstant(Date date)
  {
    setDateAttribute("IssueInstant", date);
  }

  /** The samlp:Status child, or null. */
  public Status getStatus()
  {
    Element e = getChildElement(NS_SAMLP, "Status");
    return (e == null) ? null : new Status(e);
  }

  /** The saml:Assertion children, in document order. */
  public List<Assertion> getAssertions()
  {
    List<Assertion> result = new ArrayList<Assertion>();
    for (Element e : getChildElements(m_elem, NS_SAML, "Assertion"))
    {
      result.add(new Assertion(e));
    }
    return result;
  }
}
