// Stand-in for oracle.security.xmlsec.util.XMLUtils (Oracle's XML security library): random XML names and DOM serialisation through an identity Transformer.
package oracle.security.xmlsec.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XMLUtils
{
  private static final SecureRandom s_random = new SecureRandom();

  /** 32 lowercase hex digits; valid as the rest of an NCName. */
  public static String randomName()
  {
    byte[] b = new byte[16];
    s_random.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  /** Writes node as UTF-8. cleanNS is not supported: namespace declarations are written as they are. */
  public static void toStreamXML(OutputStream out, Node node, boolean pretty, boolean cleanNS)
    throws TransformerException, IOException
  {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.setOutputProperty(OutputKeys.INDENT, pretty ? "yes" : "no");
    t.transform(new DOMSource(node), new StreamResult(out));
    out.flush();
  }

  public static byte[] toBytesXML(Node node, boolean pretty, boolean cleanNS)
    throws TransformerException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      toStreamXML(out, node, pretty, cleanNS);
    }
    catch (IOException e)
    {
      throw new TransformerException(e); // not thrown by a ByteArrayOutputStream
    }
    return out.toByteArray();
  }

  /**
   * Registers an ID attribute name. Nothing to do here: the SAML wrappers mark their ID attributes
   * (setIdAttributeNS) and the signature contexts name the ID attribute of the signed element.
   */
  public static void addIdAttribute(String ns, String attr)
  {
  }
}
