// Stand-in for oracle.security.xmlsec.dsig.XSSignedInfo (Oracle's XML security library): a ds:SignedInfo being set up, turned into a JSR 105 SignedInfo when signing.
package oracle.security.xmlsec.dsig;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import oracle.security.xmlsec.transform.TransformationException;
import oracle.security.xmlsec.util.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XSSignedInfo extends XMLElement
{
  XSSignedInfo(Document doc, String c14nAlg, String sigAlg, String id)
  {
    super(doc, NS_DS, "SignedInfo");
    if (id != null)
    {
      setAttribute("Id", id);
    }
    new XSAlgorithmIdentifier(doc, "CanonicalizationMethod", c14nAlg).appendTo(m_elem);
    new XSAlgorithmIdentifier(doc, "SignatureMethod", sigAlg).appendTo(m_elem);
  }

  XSSignedInfo(Element elem)
  {
    super(elem);
  }

  public void addReference(XSReference ref)
  {
    ref.appendTo(m_elem);
  }

  SignedInfo toSignedInfo(XMLSignatureFactory f)
    throws SigningException, TransformationException
  {
    List<Reference> refs = new ArrayList<Reference>();
    for (Element r : getChildElements(m_elem, NS_DS, "Reference"))
    {
      refs.add(new XSReference(r).toReference(f));
    }
    String c14nAlg = new XSAlgorithmIdentifier(getChildElement(NS_DS, "CanonicalizationMethod")).getAlgorithm();
    String sigAlg = new XSAlgorithmIdentifier(getChildElement(NS_DS, "SignatureMethod")).getAlgorithm();
    try
    {
      return f.newSignedInfo(f.newCanonicalizationMethod(c14nAlg, (C14NMethodParameterSpec) null),
          f.newSignatureMethod(sigAlg, null), refs, getAttributeOrNull("Id"));
    }
    catch (GeneralSecurityException e)
    {
      throw new SigningException("Unsupported canonicalization [" + c14nAlg + "] or signature [" + sigAlg + "] method.", e);
    }
  }
}
