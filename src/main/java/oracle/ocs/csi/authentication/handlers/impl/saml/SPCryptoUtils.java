package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Base64;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.ConfigurationException;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.util.CryptoUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is utility class containing the signing, verification and key
 * reading functions of the SAML providers. No method throws a checked
 * exception; failures are reported as <code>ExtendedRuntimeException</code>.
 */
public class SPCryptoUtils
{
  //  Class name.
  private static final String s_className = SPCryptoUtils.class.getName();


  //  Logger.
  private static Logger s_logger = Logger.getLogger(s_className);


  //  Algorithms. JDK 17 refuses the SHA-1 ones at validation.
  private static final String SIG_ALG_RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
  private static final String SIG_ALG_DSA_SHA256 = "http://www.w3.org/2009/xmldsig11#dsa-sha256";
  private static final String DIGEST_ALG_SHA256  = "http://www.w3.org/2001/04/xmlenc#sha256";
  private static final String C14N_ALG_EXCLUSIVE = "http://www.w3.org/2001/10/xml-exc-c14n#";

  private static final String PEM_BEGIN = "-----BEGIN PRIVATE KEY-----";
  private static final String PEM_END   = "-----END PRIVATE KEY-----";


  /**
   * Function name: verifyEnveloped
   * Verifies an enveloped signature; the element holding the signature
   * is the one referred to through its ID attribute.
   *
   * @param sig <code>ds:Signature</code> element
   * @param key signer's public key
   * @throws ExtendedRuntimeException if the signature is invalid or cannot be read
   */
  private static final String FUNCNAME_VERIFY_ENVELOPED = "verifyEnveloped";


  public static void verifyEnveloped(final Element sig, final PublicKey key)
  {
    if (LogUtils.isTrace(s_logger)) LogUtils.entering(s_logger, s_className, FUNCNAME_VERIFY_ENVELOPED, null);

    boolean valid = false;
    try
    {
      DOMValidateContext ctx = new DOMValidateContext(key, sig);
      //  A parsed document has no ID-typed attributes; name the one of the signed element.
      ctx.setIdAttributeNS((Element) sig.getParentNode(), null, "ID");
      valid = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    }
    catch (MarshalException e)
    {
      throw new ExtendedRuntimeException("Unable to read the signature.", AuthErrors.SAML_SIG_VERIFICATION_FAILURE, e);
    }
    catch (XMLSignatureException e)
    {
      throw new ExtendedRuntimeException("Unable to verify the signature.", AuthErrors.SAML_SIG_VERIFICATION_FAILURE, e);
    }
    if (!valid)
    {
      throw new ExtendedRuntimeException("Invalid signature.", AuthErrors.SAML_SIG_VERIFICATION_FAILURE);
    }

    if (LogUtils.isTrace(s_logger)) LogUtils.exiting(s_logger, s_className, FUNCNAME_VERIFY_ENVELOPED, null);
  }


  /**
   * Function name: signEnveloped
   * Signs the document element with an enveloped signature (RSA or DSA
   * with SHA-256, exclusive canonicalization). For a <code>Response</code>
   * each <code>Assertion</code> is signed instead.
   *
   * @param doc document to sign
   * @param key signer's private key
   */
  private static final String FUNCNAME_SIGN_ENVELOPED = "signEnveloped";


  public static void signEnveloped(final Document doc, final PrivateKey key)
  {
    if (LogUtils.isTrace(s_logger)) LogUtils.entering(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, null);

    try
    {
      new OCSDomXmlSigner(new OCSDomXmlSigner.SignatureParams(null, DIGEST_ALG_SHA256, C14N_ALG_EXCLUSIVE, key)).signEnveloped(doc);
    }
    catch (Exception e)
    {
      throw new ExtendedRuntimeException("Unable to sign the document.", AuthErrors.FAILURE, e);
    }

    if (LogUtils.isTrace(s_logger)) LogUtils.exiting(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, null);
  }


  /**
   * Function name: getSigAlg
   * Returns the signature algorithm URI matching the key.
   *
   * @param key private key (RSA or DSA)
   * @return signature algorithm URI
   */
  public static String getSigAlg(final PrivateKey key)
  {
    ASN1ObjectID oid = key.getAlgID().getOID();
    if (oid.equals(AlgID.rsaEncryption.getOID()))
    {
      return SIG_ALG_RSA_SHA256;
    }
    if (oid.equals(AlgID.dsa.getOID()) || oid.equals(AlgID.dsaOld.getOID()))
    {
      return SIG_ALG_DSA_SHA256;
    }
    throw new ExtendedRuntimeException("Public key alg [" + key.getAlgID() + "] is not supported.", AuthErrors.FAILURE);
  }


  /**
   * Function name: doReadCertificate
   * Reads an X.509 certificate (PEM or DER) from a file path or URL.
   *
   * @param location file path or URL
   * @return certificate
   * @throws ConfigurationException if the certificate cannot be read
   */
  private static final String FUNCNAME_DO_READ_CERTIFICATE = "doReadCertificate";


  public static X509 doReadCertificate(final String location)
  {
    if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_CERTIFICATE, "Reading certificate [%s].", location);

    try (InputStream in = open(location))
    {
      X509 cert = new X509();
      cert.input(in);
      return cert;
    }
    catch (Exception e)
    {
      throw new ConfigurationException("Unable to read the certificate [" + location + "].", AuthErrors.CONFIG_ERROR, e);
    }
  }


  /**
   * Function name: doReadPrivateKey
   * Reads a PKCS#8 private key (DER, or PEM "PRIVATE KEY") from a file path or URL.
   *
   * @param location file path or URL
   * @return private key
   * @throws ConfigurationException if the key cannot be read
   */
  private static final String FUNCNAME_DO_READ_PRIVATE_KEY = "doReadPrivateKey";


  public static PrivateKey doReadPrivateKey(final String location)
  {
    if (LogUtils.isDebug(s_logger)) LogUtils.debug(s_logger, s_className, FUNCNAME_DO_READ_PRIVATE_KEY, "Reading private key [%s].", location);

    try (InputStream in = open(location))
    {
      byte[] data = in.readAllBytes();
      String text = new String(data, StandardCharsets.ISO_8859_1);
      int begin = text.indexOf(PEM_BEGIN);
      if (begin >= 0)
      {
        data = Base64.getMimeDecoder().decode(text.substring(begin + PEM_BEGIN.length(), text.indexOf(PEM_END, begin)));
      }
      return CryptoUtils.inputPrivateKey(new ByteArrayInputStream(data));
    }
    catch (Exception e)
    {
      throw new ConfigurationException("Unable to read the private key [" + location + "]; PKCS#8 DER or PEM is expected.",
                                       AuthErrors.CONFIG_ERROR, e);
    }
  }


  //  A URL, or else a file path.
  private static InputStream open(final String location)
    throws IOException
  {
    try
    {
      return new URL(location).openStream();
    }
    catch (MalformedURLException e)
    {
      return new FileInputStream(location);
    }
  }
}
