// Stand-in for oracle.security.xmlsec.dsig.XSAlgorithmIdentifier (Oracle's XML security library): a ds element naming an algorithm (Transform, DigestMethod, ...) with its parameters.
package oracle.security.xmlsec.dsig;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

import oracle.security.xmlsec.transform.TransformationException;
import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XSAlgorithmIdentifier extends XMLElement
{
  XSAlgorithmIdentifier(Document doc, String localName, String alg)
  {
    super(doc, NS_DS, localName);
    setAttribute("Algorithm", alg);
  }

  XSAlgorithmIdentifier(Element elem)
  {
    super(elem);
  }

  public String getAlgorithm()
  {
    return getAttribute("Algorithm");
  }

  public void addParameter(Element param)
  {
    m_elem.appendChild(param);
  }

  /** This element as a JSR 105 transform; an InclusiveNamespaces PrefixList becomes an ExcC14NParameterSpec. */
  Transform toTransform(XMLSignatureFactory f)
    throws TransformationException
  {
    String alg = getAlgorithm();
    ExcC14NParameterSpec spec = null;
    List<Element> inc = getChildElements(m_elem, CanonicalizationMethod.EXCLUSIVE, "InclusiveNamespaces");
    if (alg.startsWith(CanonicalizationMethod.EXCLUSIVE) && !inc.isEmpty())
    {
      spec = new ExcC14NParameterSpec(Arrays.asList(inc.get(0).getAttribute("PrefixList").trim().split("\\s+")));
    }
    try
    {
      return f.newTransform(alg, spec);
    }
    catch (GeneralSecurityException e)
    {
      throw new TransformationException("Unsupported transform [" + alg + "].", e);
    }
  }
}
