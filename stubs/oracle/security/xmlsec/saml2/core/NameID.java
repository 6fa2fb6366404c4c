// Stand-in for oracle.security.xmlsec.saml2.core.NameID (Oracle's XML security library): the saml:NameID element.
package oracle.security.xmlsec.saml2.core;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;

public class NameID extends XMLElement
{
  public NameID(Document doc)
  {
    super(doc, NS_SAML, "NameID");
  }

  public void setNameQualifier(String value)
  {
    setAttribute("NameQualifier", value);
  }

  public void setSPNameQualifier(String value)
  {
    setAttribute("SPNameQualifier", value);
  }

  public void setFormat(String format)
  {
    setAttribute("Format", format);
  }

  public void setValue(String value)
  {
    m_elem.setTextContent(value);
  }
}
