// Stand-in for oracle.security.xmlsec.saml2.protocol.StatusCode (Oracle's XML security library): the samlp:StatusCode element.
package oracle.security.xmlsec.saml2.protocol;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatusCode extends XMLElement
{
  public StatusCode(Document doc)
  {
    super(doc, NS_SAMLP, "StatusCode");
  }

  StatusCode(Element elem)
  {
    super(elem);
  }

  /** Writes the Value attribute. */
  public void setValue(String value)
  {
    setAttribute("Value", value);
  }
}
