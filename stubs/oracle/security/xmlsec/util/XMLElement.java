// Stand-in for oracle.security.xmlsec.util.XMLElement (Oracle's XML security library): base of the SAML and signature wrappers, each holding one DOM Element.
package oracle.security.xmlsec.util;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement
{
  protected static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
  protected static final String NS_SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
  protected static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";

  private static final Map<String, String> s_prefixes = new ConcurrentHashMap<String, String>();

  static
  {
    s_prefixes.put(NS_SAML, "saml");
    s_prefixes.put(NS_SAMLP, "samlp");
    s_prefixes.put(NS_DS, "ds");
  }

  protected final Element m_elem;

  protected XMLElement(Element elem)
  {
    m_elem = elem;
  }

  /** Creates prefix:localName in ns, with xmlns:prefix declared on the element itself. */
  protected XMLElement(Document doc, String ns, String localName)
  {
    this(doc.createElementNS(ns, getDefaultNSPrefix(ns) + ":" + localName));
    addNSPrefixAttrDefault(m_elem, ns);
  }

  public static void setDefaultNSPrefix(String ns, String prefix)
  {
    s_prefixes.put(ns, prefix);
  }

  public static String getDefaultNSPrefix(String ns)
  {
    return s_prefixes.get(ns);
  }

  /** Declares xmlns:prefix="ns" on elem, using the default prefix of ns. */
  public static void addNSPrefixAttrDefault(Element elem, String ns)
  {
    elem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + getDefaultNSPrefix(ns), ns);
  }

  public Node getNode()
  {
    return m_elem;
  }

  public void appendTo(Node parent)
  {
    parent.appendChild(m_elem);
  }

  public String getNodeName()
  {
    return m_elem.getNodeName();
  }

  public NodeList getElementsByTagNameNS(String ns, String localName)
  {
    return m_elem.getElementsByTagNameNS(ns, localName);
  }

  public String getAttribute(String name)
  {
    return m_elem.getAttribute(name);
  }

  public void setAttribute(String name, String value)
  {
    m_elem.setAttributeNS(null, name, value);
  }

  public void setNodeValue(String value)
  {
    m_elem.setNodeValue(value);
  }

  public Document getOwnerDocument()
  {
    return m_elem.getOwnerDocument();
  }

  /** Sets the ID attribute and marks it as the element's ID, so that "#id" references resolve. */
  protected void setIdAttribute(String id)
  {
    m_elem.setAttributeNS(null, "ID", id);
    m_elem.setIdAttributeNS(null, "ID", true);
  }

  /** xs:dateTime in UTC. */
  protected void setDateAttribute(String name, Date date)
  {
    setAttribute(name, date.toInstant().toString());
  }

  /** The attribute's value, null when it is absent. */
  protected String getAttributeOrNull(String name)
  {
    return m_elem.hasAttribute(name) ? m_elem.getAttribute(name) : null;
  }

  /** Null when the attribute is absent. */
  protected Date getDateAttribute(String name)
  {
    String value = m_elem.getAttribute(name);
    return (value.length() == 0) ? null : Date.from(Instant.parse(value.trim()));
  }

  /** Appends a child prefix:localName in ns holding the given text; returns it. */
  protected Element appendChild(String ns, String localName, String text)
  {
    Element child = m_elem.getOwnerDocument().createElementNS(ns, getDefaultNSPrefix(ns) + ":" + localName);
    addNSPrefixAttrDefault(child, ns);
    if (text != null)
    {
      child.setTextContent(text);
    }
    m_elem.appendChild(child);
    return child;
  }

  /** The first child element ns:localName, or null. */
  protected Element getChildElement(String ns, String localName)
  {
    List<Element> children = getChildElements(m_elem, ns, localName);
    return children.isEmpty() ? null : children.get(0);
  }

  /** The child elements ns:localName of parent, in document order. */
  protected static List<Element> getChildElements(Node parent, String ns, String localName)
  {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
      {
        result.add((Element) n);
      }
    }
    return result;
  }
}
