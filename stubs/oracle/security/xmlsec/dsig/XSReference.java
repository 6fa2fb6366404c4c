// Stand-in for oracle.security.xmlsec.dsig.XSReference (Oracle's XML security library): a ds:Reference being set up, turned into a JSR 105 Reference when signing.
package oracle.security.xmlsec.dsig;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import oracle.security.xmlsec.transform.TransformationException;
import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XSReference extends XMLElement
{
  XSReference(Document doc)
  {
    super(doc, NS_DS, "Reference");
  }

  XSReference(Element elem)
  {
    super(elem);
  }

  public void setDigestMethod(String alg)
  {
    new XSAlgorithmIdentifier(getOwnerDocument(), "DigestMethod", alg).appendTo(m_elem);
  }

  public void setURI(String uri)
  {
    setAttribute("URI", uri);
  }

  public void addTransform(XSAlgorithmIdentifier transform)
  {
    Element transforms = getChildElement(NS_DS, "Transforms");
    if (transforms == null)
    {
      transforms = appendChild(NS_DS, "Transforms", null);
    }
    transform.appendTo(transforms);
  }

  Reference toReference(XMLSignatureFactory f)
    throws SigningException, TransformationException
  {
    List<Transform> transforms = new ArrayList<Transform>();
    Element ts = getChildElement(NS_DS, "Transforms");
    if (ts != null)
    {
      for (Element t : getChildElements(ts, NS_DS, "Transform"))
      {
        transforms.add(new XSAlgorithmIdentifier(t).toTransform(f));
      }
    }
    String digestAlg = new XSAlgorithmIdentifier(getChildElement(NS_DS, "DigestMethod")).getAlgorithm();
    try
    {
      return f.newReference(getAttributeOrNull("URI"), f.newDigestMethod(digestAlg, null),
          transforms, null, getAttributeOrNull("Id"));
    }
    catch (GeneralSecurityException e)
    {
      throw new SigningException("Unsupported digest method [" + digestAlg + "].", e);
    }
  }
}
