// Stand-in for oracle.security.xmlsec.saml2.core.Issuer (Oracle's XML security library): the saml:Issuer element.
package oracle.security.xmlsec.saml2.core;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Issuer extends XMLElement
{
  public Issuer(Document doc)
  {
    super(doc, NS_SAML, "Issuer");
  }

  public Issuer(Element elem)
  {
    super(elem);
  }

  public void setFormat(String format)
  {
    setAttribute("Format", format);
  }

  public void setValue(String value)
  {
    m_elem.setTextContent(value);
  }

  public String getValue()
  {
    return m_elem.getTextContent();
  }
}
