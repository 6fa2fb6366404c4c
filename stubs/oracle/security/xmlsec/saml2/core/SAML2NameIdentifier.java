// Stand-in for oracle.security.xmlsec.saml2.core.SAML2NameIdentifier (Oracle's XML security library): a name identifier element read from a subject.
package oracle.security.xmlsec.saml2.core;

import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Element;

public class SAML2NameIdentifier extends XMLElement
{
  SAML2NameIdentifier(Element elem)
  {
    super(elem);
  }
}
