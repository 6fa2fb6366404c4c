// Stand-in for oracle.security.xmlsec.saml2.core.Subject (Oracle's XML security library): the saml:Subject element.
package oracle.security.xmlsec.saml2.core;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Subject extends XMLElement
{
  public Subject(Document doc)
  {
    super(doc, NS_SAML, "Subject");
  }

  Subject(Element elem)
  {
    super(elem);
  }

  /** The saml:NameID child, or null. */
  public SAML2NameIdentifier getSubjectNameIdentifier()
  {
    Element e = getChildElement(NS_SAML, "NameID");
    return (e == null) ? null : new SAML2NameIdentifier(e);
  }
}
