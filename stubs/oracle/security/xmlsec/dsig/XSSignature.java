// Stand-in for oracle.security.xmlsec.dsig.XSSignature (Oracle's XML security library): an enveloped ds:Signature set up in place, then computed by javax.xml.crypto.dsig.
package oracle.security.xmlsec.dsig;

import java.util.Collections;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import oracle.security.crypto.core.PrivateKey;
import oracle.security.xmlsec.transform.TransformationException;
import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSSignature extends XMLElement
{
  private XSSignature(Document doc)
  {
    super(doc, NS_DS, "Signature");
  }

  /** A placeholder ds:Signature; the caller puts it where the signature is to go. */
  public static XSSignature newInstance(Document doc, String id)
  {
    XSSignature sig = new XSSignature(doc);
    if (id != null)
    {
      sig.setAttribute("Id", id);
    }
    return sig;
  }

  public XSSignedInfo createSignedInfo(String c14nAlg, String sigAlg, String id)
  {
    return new XSSignedInfo(getOwnerDocument(), c14nAlg, sigAlg, id);
  }

  public void setSignedInfo(XSSignedInfo si)
  {
    Element old = getChildElement(NS_DS, "SignedInfo");
    if (old == null)
    {
      si.appendTo(m_elem);
    }
    else
    {
      m_elem.replaceChild(si.getNode(), old);
    }
  }

  public XSReference createReference()
  {
    return new XSReference(getOwnerDocument());
  }

  public XSAlgorithmIdentifier createTransform(String alg)
  {
    return new XSAlgorithmIdentifier(getOwnerDocument(), "Transform", alg);
  }

  /**
   * Replaces the placeholder by the computed signature. The parent of the placeholder is the signed
   * element; its ID attribute is what "#id" references resolve to.
   */
  public void sign(PrivateKey key, String keyName)
    throws SigningException, TransformationException
  {
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    Element siElem = getChildElement(NS_DS, "SignedInfo");
    if (siElem == null)
    {
      throw new SigningException("The signature has no SignedInfo.", null);
    }
    SignedInfo si = new XSSignedInfo(siElem).toSignedInfo(f);
    KeyInfo ki = null;
    if (keyName != null)
    {
      KeyInfoFactory kif = f.getKeyInfoFactory();
      ki = kif.newKeyInfo(Collections.singletonList(kif.newKeyName(keyName)));
    }
    XMLSignature sig = f.newXMLSignature(si, ki, null, getAttributeOrNull("Id"), null);

    Node parent = m_elem.getParentNode();
    Node next = m_elem.getNextSibling();
    if (!(parent instanceof Element))
    {
      throw new SigningException("The signature is not placed inside the element to sign.", null);
    }
    parent.removeChild(m_elem);
    DOMSignContext ctx = (next == null) ? new DOMSignContext(key.toJavaKey(), parent)
                                        : new DOMSignContext(key.toJavaKey(), parent, next);
    ctx.setDefaultNamespacePrefix("ds");
    ctx.setIdAttributeNS((Element) parent, null, "ID");
    try
    {
      sig.sign(ctx);
    }
    catch (MarshalException e)
    {
      throw new SigningException("Unable to sign.", e);
    }
    catch (XMLSignatureException e)
    {
      throw new SigningException("Unable to sign.", e);
    }
  }
}
