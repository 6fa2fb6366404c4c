// Stand-in for oracle.security.xmlsec.saml2.protocol.Status (Oracle's XML security library): the samlp:Status element.
package oracle.security.xmlsec.saml2.protocol;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Status extends XMLElement
{
  public Status(Document doc)
  {
    super(doc, NS_SAMLP, "Status");
  }

  Status(Element elem)
  {
    super(elem);
  }

  /** Appends the code unless it is already a child of this status. */
  public void setStatusCode(StatusCode code)
  {
    if (code.getNode().getParentNode() != m_elem)
    {
      code.appendTo(m_elem);
    }
  }

  /** The samlp:StatusCode child, or null. */
  public StatusCode getStatusCode()
  {
    Element e = getChildElement(NS_SAMLP, "StatusCode");
    return (e == null) ? null : new StatusCode(e);
  }
}
