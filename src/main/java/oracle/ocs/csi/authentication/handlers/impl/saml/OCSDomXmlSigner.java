/*
 * Signs SAML 2.0 XML documents with enveloped XML signatures. A caller builds a SignatureParams
 * with algorithm URIs and a private key and passes it to the constructor. It then calls
 * signEnveloped with raw bytes, which are parsed, signed and serialized again, or with a DOM
 * Document, which is signed in place. signEnveloped checks the parameters, finds every element
 * named like the document root and hands each one to signElement. signElement either signs that
 * element or, for Response and ArtifactResponse elements that hold assertions, recurses into each
 * Assertion instead. Lookup tables built once when the class loads decide which elements may be
 * signed, which children must stay ahead of the Signature element, and which attribute names carry
 * the ID that the signature Reference points to.
 */
package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.xmlsec.dsig.SigningException;
import oracle.security.xmlsec.dsig.XSAlgorithmIdentifier;
import oracle.security.xmlsec.dsig.XSReference;
import oracle.security.xmlsec.dsig.XSSignature;
import oracle.security.xmlsec.dsig.XSSignedInfo;
import oracle.security.xmlsec.transform.TransformationException;
import oracle.security.xmlsec.util.XMLElement;
import oracle.security.xmlsec.util.XMLUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OCSDomXmlSigner {

  /**
   * Composite map key. In this class it pairs a namespace URI with either a local name or a
   * version string, and equality compares both fields in their stored order.
   */
  private static class TwoFieldKey
  {
    public TwoFieldKey(final Object first, final Object second)
    {
      m_first  = first;
      m_second = second;

      // The hash is fixed at construction, so both arguments must be non-null, because hashCode is
      // called on each. XOR does not depend on order, so ("a","b") and ("b","a") share a hash, yet
      // equals still tells them apart.
      m_hashCode = m_first.hashCode() ^ m_second.hashCode();
    }

    public static TwoFieldKey getInstance(final Object first, final Object second)
    {
      return new TwoFieldKey(first, second);
    }

    public int hashCode()
    {
      return m_hashCode;
    }

    public boolean equals(final Object o)
    {
      if (o == this) {
        return true;
      }

      if (o == null || !(o instanceof TwoFieldKey)) {
        return false;
      }

      TwoFieldKey key = (TwoFieldKey)o;
      return key.m_first.equals(m_first) && key.m_second.equals(m_second);
    }

    private final Object m_first;
    private final Object m_second;

    private int m_hashCode;
  }

  /**
   * Holds the signing algorithm URIs and the private key a signer uses. A null signature algorithm
   * URI is allowed and is later derived from the key, while a null key, digest URI or
   * canonicalization URI makes signing fail.
   */
  public static class SignatureParams
  {
    public SignatureParams(final String sigAlgURI,final String digestAlgURI,
      final String c14nAlgURI,final PrivateKey privateKey)
    {
      m_sigAlgURI = sigAlgURI;
      m_digestAlgURI = digestAlgURI;
      m_c14nAlgURI = c14nAlgURI;
      m_privateKey = privateKey;
    }

    public String getSignatureAlgorithm()
    {
      return m_sigAlgURI;
    }

    public String getDigestAlgorithm()
    {
      return m_digestAlgURI;
    }

    public String getC14NAlgorithm()
    {
      return m_c14nAlgURI;
    }

    public PrivateKey getPrivateKey()
    {
      return m_privateKey;
    }

    /**
     * Drops every reference, including the private key. A signer that later reads this object
     * finds a null key and rejects the signing request.
     */
    public void destroy()
    {
      m_sigAlgURI = null;
      m_digestAlgURI = null;
      m_c14nAlgURI = null;
      m_privateKey = null;
    }

    /**
     * The key is masked, so logging the parameters, as signEnveloped does at debug level, never
     * prints key material.
     */
    public String toString()
    {
      StringBuffer buffer = new StringBuffer(256);
      buffer.append("SignatureParams [");
      buffer.append("SigAlgUri [");
      buffer.append(m_sigAlgURI);
      buffer.append("], DigestAlgUri [");
      buffer.append(m_digestAlgURI);
      buffer.append("], C14nAlgUri [");
      buffer.append(m_c14nAlgURI);
      buffer.append("], private key [*****]]");
      return buffer.toString();
    }

    private String m_digestAlgURI;
    private String m_sigAlgURI;
    private String m_c14nAlgURI;
    private PrivateKey m_privateKey;
  }

  /**
   * QName is an XML qualified name, composed of localpart and namespace.
   */
  private static class QName
    implements java.io.Serializable
  {

    private static final long serialVersionUID = -3227708066188632273L;

    /**
     * Local part of the qualified name.
     */
    private String m_localPart = null;

    /**
     * Namespace of the qualified name.
     */
    private String m_namespace = null;

    /**
     * Prefix of the qualified name, which is not really a part of a qname.
     */
    private String m_prefix = null;

    /**
     * Cached value of the toString() method.
     */
    private transient String m_toStringCache = null;

    /**
     * Hashcode computed flag.
     */
    private transient boolean m_hashCodeComputed = false;

    /**
     * Cached value of the hashCode.
     */
    private transient int m_hashCodeCache = -1;

    /**
     * QName constructor.
     *
     * @param localpart local part of the qualified name
     * @param namespace namespace URI of the qualified name.
     * @param prefix prefix of the qualified name.
     */
    public QName(final String localpart,final String namespace,
                 final String prefix)
    {
      this.m_localPart = localpart;
      this.m_namespace = namespace;
      this.m_prefix = prefix;
      this.m_toStringCache = null;
      this.m_hashCodeComputed = false;
      this.m_hashCodeCache = -1;
    }

    /**
     * QName getInstance method.
     *
     * @param localPart local part of the qualified name.
     * @param namespace namespace URI of the qualified name.
     * @param prefix prefix of the qualified name.
     */
    public static final QName getInstance(final String localPart,final String namespace,
                                          final String prefix)
    {
      return new QName(localPart, namespace, prefix);
    }

    /**
     * Get the local name part of the qualified name.
     *
     * @return result local name part.
     */
    public String getLocalPart()
    {
      return m_localPart;
    }

    /**
     * Get the namespace part of the qualified name.
     *
     * @return result namespace part.
     */
    public String getNamespace()
    {
      return m_namespace;
    }

    /**
     * Get the prefix part of the qualified name.
     *
     * @return result prefix part.
     */
    public String getPrefix()
    {
      return m_prefix;
    }

    /**
     * Equality operator.
     *
     * @param obj object to be tested for equality to this qualified name.
     * @return result result of the equality, true = equal, false = not equal.
     */
    public boolean equals(final Object obj)
    {
      if (this == obj) {
        return true;
      }
      if ((obj == null) || !(obj instanceof QName)) {
        return false;
      }

      final QName q = (QName)obj;
      // The prefix takes no part in equality: names with the same namespace and local part are
      // equal whatever prefix they were read with.
      if (!areEqual(getLocalPart(), q.getLocalPart())) {
        return false;
      }
      if (!areEqual(getNamespace(), q.getNamespace())) {
        return false;
      }
      return true;
    }

    /**
     * Test if two objects are equal.
     *
     * @param obj1 obj 1.
     * @param obj2 obj 2.
     * @return result true = equal.
     */
    private boolean areEqual(Object obj1,Object obj2)
    {
      // Null-safe comparison: two nulls count as equal, and a null against a non-null value never
      // does.
      if (obj1 == null) {
        return obj2 == null;
      }
      else {
        return obj1.equals(obj2);
      }
    }

    /**
     * Get a hashcode for this qualified name.
     *
     * @return result hashcode.
     */
    public int hashCode()
    {
      // The hash is taken from the interned toString text, which is built on first use and
      // includes the prefix when one is set.
      if (m_toStringCache == null) {
        toString();
      }
      if (!m_hashCodeComputed) {
        m_hashCodeCache = m_toStringCache.hashCode();
      }
      return m_hashCodeCache;
    }

    /**
     * toString method.
     *
     * @return result String representation of this QName.
     */
    public String toString()
    {
      // Builds "prefix:localPart", or just the local part when the prefix is null or empty. For
      // example, ("Assertion", ns, "saml") gives "saml:Assertion". A null local part with no
      // prefix yields the empty string.
      if (m_toStringCache == null) {
        StringBuffer buf = new StringBuffer();

        if (m_prefix != null && m_prefix.length() > 0) {
          buf.append(m_prefix);
          buf.append(':');
        }
        if (m_localPart != null) {
          buf.append(m_localPart);
        }

        m_toStringCache = buf.toString();
        m_toStringCache = m_toStringCache.intern();
      }

      return m_toStringCache;
    }

    /**
     * Get the prefix part of the qualified name.
     *
     * @param qname qualified name.
     * @return result prefix.
     */
    public static final String getPrefixPart(String qname)
    {
      // A colon at index 0, or no colon at all, gives null, so ":x" and "x" both have no prefix,
      // while "saml:Issuer" gives "saml".
      int i = qname.indexOf(':');
      if (i > 0) {
        return qname.substring(0, i);
      }
      return null;
    }

    /**
     * Get the localName part of the qualified name.
     *
     * @param qname qualified name.
     * @return result localName.
     */
    public static final String getLocalPart(String qname)
    {
      // Takes the text after the last colon: "a:b" gives "b" and "b" gives "b". A trailing colon,
      // as in "a:", leaves nothing, so null is returned.
      int i = qname.lastIndexOf(':') + 1;
      if (i < qname.length()) {
        return qname.substring(i);
      }
      return null;
    }

    private void readObject(java.io.ObjectInputStream in)
      throws java.io.IOException, java.lang.ClassNotFoundException
    {
      // Transient caches are not serialized and come back at Java defaults, so they are reset to
      // the same starting values the constructor uses and are rebuilt lazily.
      in.defaultReadObject();
      m_toStringCache = null;
      m_hashCodeComputed = false;
      m_hashCodeCache = -1;
    }
  }

  private static final String s_className = OCSDomXmlSigner.class.getName();

  private static Logger s_logger = Logger.getLogger(s_className);

  /**
   * Method names passed to the trace and debug logging calls.
   */
  private static final String FUNCNAME_XTOR = "OCSDomXmlSigner";
  private static final String FUNCNAME_STATIC = "static";
  private static final String FUNCNAME_INIT_MAPS = "initMaps";

  private static final String FUNCNAME_DESTROY = "destroy";
  private static final String FUNCNAME_SIGN_ENVELOPED = "signEnveloped";
  private static final String FUNCNAME_SIGN_ELEMENT = "signElement";
  private static final String FUNCNAME_GET_ID_ATTRIBUTE = "getIdAttribute";
  private static final String FUNCNAME_GET_ID_ATTRIBUTES = "getIdAttributes";

  private static final String SAML20_METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";

  /**
   * Each pre-signature map serves as a set of child element names (namespace, local name) that
   * must stay before the Signature element. Its values are only ever null.
   */
  private static HashMap<TwoFieldKey, Object> assertionPreSigElements = new HashMap<TwoFieldKey, Object>();
  private static HashMap<TwoFieldKey, Object> requestPreSigElements = new HashMap<TwoFieldKey, Object>();
  private static HashMap<TwoFieldKey, Object> responsePreSigElements = new HashMap<TwoFieldKey, Object>();

  /**
   * Maps each signable element name to the set of children that must precede its Signature. Any
   * element name missing from this map cannot be signed, and signElement throws for it.
   */
  private static HashMap<TwoFieldKey, HashMap<TwoFieldKey, Object>> libSAMLSignableElements = new HashMap<TwoFieldKey, HashMap<TwoFieldKey, Object>>();

  /**
   * Keyed by namespace and a "major.minor" version string. Each value lists the attribute names
   * accepted as an element's ID.
   */
  private static HashMap<TwoFieldKey, ArrayList<String>> idAttributes = new HashMap<TwoFieldKey, ArrayList<String>>();
  
  /**
   * Response element names whose Assertion descendants, when present, are signed in place of the
   * response itself.
   */
  private static List<TwoFieldKey> responseElementsWithAssertions = new ArrayList<TwoFieldKey>();

  /**
   * Held by reference from the constructor and cleared by destroy. Every signEnveloped call reads
   * it.
   */
  private SignatureParams m_params;

  /**
   * Runs once when the class loads. It fills the lookup tables before any signer instance can
   * exist, then applies library settings through static calls.
   */
  static
  {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_STATIC, null);
    }
    initMaps();

    // Registers "ID" as the identifier attribute for the assertion, protocol and metadata
    // namespaces, so the library can resolve the '#'+id Reference URIs that signElement builds.
    XMLUtils.addIdAttribute("urn:oasis:names:tc:SAML:2.0:assertion", "ID");
    XMLUtils.addIdAttribute("urn:oasis:names:tc:SAML:2.0:protocol", "ID");
    XMLUtils.addIdAttribute(SAML20_METADATA, "ID");

    // Set default prefix for the Exclusive Canonicalizer.
    XMLElement.setDefaultNSPrefix("http://www.w3.org/2001/10/xml-exc-c14n#", "xc14n");

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_STATIC, null);
    }
  }

  /**
   * Fills the static tables. It is called only from the class initializer, and the tables are only
   * read afterwards, so the unsynchronized HashMaps are never written after startup.
   */
  private static void initMaps()
  {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_INIT_MAPS, null);
    }

    // AssertionPreSigElements
    assertionPreSigElements.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer"), null);

    // RequestPreSigElements
    requestPreSigElements.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer"), null);

    // ResponsePreSigElements
    responsePreSigElements.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer"), null);

    // libSAMLSignableElements.
    libSAMLSignableElements.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion"),        assertionPreSigElements);
    // AuthnRequest and LogoutRequest share one set, and the four response types below share
    // another. Every set holds just Issuer, so each signable element keeps its Issuer ahead of the
    // Signature.
    libSAMLSignableElements.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:protocol",  "AuthnRequest"),     requestPreSigElements);
    libSAMLSignableElements.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:protocol",  "LogoutRequest"),    requestPreSigElements);
    libSAMLSignableElements.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:protocol",  "ArtifactResponse"), responsePreSigElements);
    libSAMLSignableElements.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:protocol",  "LogoutResponse"),   responsePreSigElements);
    libSAMLSignableElements.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:protocol",  "ManageNameIDResponse"),
        responsePreSigElements);
    libSAMLSignableElements.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:protocol",  "NameIDMappingResponse"),
        responsePreSigElements);

    // Response appears only here and not among the signable elements. A Response with no Assertion
    // inside is therefore rejected, while an ArtifactResponse without assertions is signed itself.
    responseElementsWithAssertions.add(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:protocol", "Response"));
    responseElementsWithAssertions.add(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:protocol", "ArtifactResponse"));

    // id attributes.
    final String v20 = "2.0";

    // Three separate lists with the same single entry "ID", one per namespace, each registered
    // under version "2.0". getIdAttributes rebuilds that version key from the numbers 2 and 0.
    final ArrayList<String> samlV20IdList = new ArrayList<String>();
    samlV20IdList.add("ID");

    final ArrayList<String> samlpV20IdList = new ArrayList<String>();
    samlpV20IdList.add("ID");

    final ArrayList<String> mdV20IdList = new ArrayList<String>();
    mdV20IdList.add("ID");

    idAttributes.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:assertion", v20), samlV20IdList);
    idAttributes.put(TwoFieldKey.getInstance("urn:oasis:names:tc:SAML:2.0:protocol", v20), samlpV20IdList);
    idAttributes.put(TwoFieldKey.getInstance(SAML20_METADATA,   v20), mdV20IdList);

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT_MAPS, null);
    }
  }

  /**
   * Stores the parameters without checking them; checks run on each signEnveloped call.
   */
  public OCSDomXmlSigner(final SignatureParams params)
  {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
    }

    m_params = params;

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }
  }

  /**
   * Clears the parameters, including the private key, and drops the reference, so a later
   * signEnveloped call on this signer fails on the null field. The SignatureParams object is the
   * caller's own instance, so anyone else holding it also sees its fields nulled.
   */
  public void destroy()
  {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_DESTROY, null);
    }

    m_params.destroy();
    m_params = null;

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_DESTROY, null);
    }
  }

  /**
   * Parses the bytes with a builder from SPUtils, signs the resulting DOM in place through
   * signEnveloped(Document), and serializes the signed document back to bytes. Parse, signing and
   * serialization errors reach the caller unchanged.
   */
  public byte[] signEnveloped(final byte[] input)
    throws Exception
  {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, null);
    }

    DocumentBuilder parser = SPUtils.newDocumentBuilder();
    Document doc = null;
    try {
      doc = parser.parse(new ByteArrayInputStream(input));
    }
    catch (SAXException e) {
      throw e;
    }
    catch (IOException e) {
      throw e;
    }

    // At debug level the unsigned input is logged as UTF-8 text. The decoding affects only the
    // log, never the bytes that are parsed.
    if (LogUtils.isDebug(s_logger)) {
      String dataToBeSigned = null;
      try {
        dataToBeSigned = new String(input, "UTF8");
      }
      catch (final UnsupportedEncodingException e) {
        // Ignore the exception; the data is logged as null.
      }
      LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, "Sign data [%s].", dataToBeSigned);
    }

    signEnveloped(doc);

    try {
      // Serializes the whole document, so the result includes every Signature element added during
      // signing.
      final byte[] result = XMLUtils.toBytesXML(doc, false, false);

      if (LogUtils.isDebug(s_logger)) {
        String signedDoc = null;
        try {
          signedDoc = new String(result, "UTF8");
        }
        catch (final UnsupportedEncodingException e) {
          // Ignore the exception; the document is logged as null.
        }
        LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, "Signed document [%s].", signedDoc);
      }

      if (LogUtils.isTrace(s_logger)) {
        LogUtils.exiting(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, null);
      }

      return result;
    }
    catch (TransformerException e) {
      throw e;
    }
  }

  /**
   * Checks the parameters, then signs, in document order, every element whose namespace and local
   * name match the root element, the root included, modifying the Document in place.
   */
  public void signEnveloped(Document doc)
    throws Exception
  {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, null);
    }

    // The root's name is wrapped as a QName only for log and error text. The matching below uses
    // its namespace and local part.
    Element docElement = doc.getDocumentElement();
    QName elementName = QName.getInstance(docElement.getLocalName(), docElement.getNamespaceURI(),
        docElement.getPrefix());

    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, "Signature parameters [%s].", m_params);
    }

    // Validate signing parameters.
    PrivateKey privateKey = m_params.getPrivateKey();
    String sigAlgURI = m_params.getSignatureAlgorithm();
    String digestAlgURI = m_params.getDigestAlgorithm();
    String c14nAlgURI = m_params.getC14NAlgorithm();

    // Checks run in this order: key, signature algorithm, digest, then canonicalization. A missing
    // key is therefore reported first.
    if (privateKey == null) {
      throw new Exception("Signing parameter [PrivateKey] cannot be null.");
    }
    // A null signature URI is derived from the key, but only for RSA or DSA keys (either DSA OID).
    // Any other key type is rejected before SPCryptoUtils is consulted.
    if (sigAlgURI == null) {
      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED,
            "Signature algorithm uri is null.  Attempt is to be made to obtain this information from the private key.");
      }
      ASN1ObjectID oid = privateKey.getAlgID().getOID();
      if (!(oid.equals(AlgID.rsaEncryption.getOID()) ||
        oid.equals(AlgID.dsa.getOID()) ||
        oid.equals(AlgID.dsaOld.getOID()))) {
        throw new Exception("Public key alg [" + privateKey.getAlgID() + "] is not supported.");
      }
      sigAlgURI = SPCryptoUtils.getSigAlg(privateKey);
      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, "Signature algorithm uri [%s].", sigAlgURI);
      }
    }
    if (digestAlgURI == null) {
      throw new Exception("Signing parameter [DigestAlgURI] cannot be null.");
    }
    if (c14nAlgURI == null) {
      throw new Exception("Signing parameter [C14nAlgURI] cannot be null.");
    }

    String elementNamespace = elementName.getNamespace();
    // A null namespace or local name becomes the empty string because these values later go into
    // TwoFieldKey, whose constructor calls hashCode on both.
    if (elementNamespace == null) {
      elementNamespace = "";
    }
    String elementLocalName = elementName.getLocalPart();
    if (elementLocalName == null) {
      elementLocalName = "";
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, "Element to process [%s].", elementName);
    }
    // Searches the whole document, not just the root, so descendants that share the root's
    // namespace and local name are each signed as well.
    NodeList nl = doc.getElementsByTagNameNS(elementNamespace, elementLocalName);
    int nlSize = nl.getLength();
    // An empty match is reported as an error rather than silently signing nothing.
    if (nlSize == 0) {
      throw new Exception("Element [" + elementName + "] is not found in document.");
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, "Number of elements to process [%d].", nlSize);
    }

    for (int i = 0; i < nlSize; i++) {
      Element element = (Element)nl.item(i);
      signElement(element, doc, elementName, elementNamespace, elementLocalName, privateKey, sigAlgURI, digestAlgURI,
          c14nAlgURI);
    }

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, null);
    }
  }

  /**
   * Signs one element with an enveloped signature or, for a response holding assertions, recurses
   * into each descendant Assertion instead. In the signing branch the Signature node is placed in
   * the element first, then SignedInfo and the Reference with its transforms are built, and the
   * signature value is computed last.
   */
  private static void signElement(final Element element, final Document doc, final QName elementName,
      String elementNamespace, String elementLocalName, final PrivateKey privateKey, String sigAlgURI,
      String digestAlgURI, String c14nAlgURI)
    throws Exception
  {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_SIGN_ELEMENT, null);
    }

    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT, "Processing element [%s]...", element.getNodeName());
      LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT,
          "QName [%s]; element namespace [%s]; element local name [%s].", elementName, elementNamespace,
          elementLocalName);
    }

    // Created before the branch but used only when this element itself is signed.
    XSSignature signature = XSSignature.newInstance(doc, null);

    // Responses that carry assertions are not signed themselves; their assertions are signed instead.
    if ( !responseElementsWithAssertions.contains(TwoFieldKey.getInstance(elementNamespace, elementLocalName))
        || element.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").getLength() == 0 ) {
      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT, "Element [%s] needs to be signed.",
            element.getNodeName());
      }

      // Get insert before pre-sig elements list.
      HashMap preSigElements = libSAMLSignableElements.get(TwoFieldKey.getInstance(elementNamespace, elementLocalName));
      // A name missing from libSAMLSignableElements, such as a Response with no assertions, cannot
      // be signed.
      if (preSigElements == null) {
        throw new Exception("Element [" + element.getNodeName() + "] is not a signable element.");
      }

      // Find the first child element that must follow the signature.
      NodeList childElements = element.getChildNodes();
      // Scans direct children only, skipping text and comment nodes, and leaves childElement at
      // the first element child not listed as pre-signature, or null. For example, an Assertion
      // with children Issuer, Subject and Conditions stops at Subject, so the Signature lands
      // between Issuer and Subject. An Assertion whose only element child is Issuer ends with
      // null.
      Element childElement = null;
      int size = childElements.getLength();
      for (int i = 0; i < size; i++) {
        Node childNode = childElements.item(i);
        if (childNode.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        childElement = (Element)childNode;
        if (!preSigElements.containsKey(TwoFieldKey.getInstance(childElement.getNamespaceURI(), childElement
            .getLocalName())))
        {
          break;
        }
        // Reset so that a scan ending with only pre-signature children leaves null, which means
        // append.
        childElement = null;
      }

      if (childElement == null) {
        // No element to insert before; append the signature to the element.
        signature.appendTo(element);
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT,
              "The signature is to be appended to the element [%s].", element.getNodeName());
        }
      }
      else {
        // Inserting here puts the Signature right after Issuer, the position SAML 2.0 requires for
        // signed assertions and protocol messages.
        element.insertBefore(signature.getNode(), childElement);
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT,
              "The signature is to be inserted before the element [%s].", childElement.getNodeName());
        }
      }
      // SignedInfo takes the caller's canonicalization and signature algorithm URIs. Under XML
      // Signature this canonicalization method applies to SignedInfo itself, while the Reference
      // transforms below apply to the signed element.
      XSSignedInfo si = signature.createSignedInfo(c14nAlgURI, sigAlgURI, null);
      signature.setSignedInfo(si);

      // Get the ID attribute value of the element to be signed; the Reference URI points to it.
      String id = getIdAttribute(element);
      // A missing or empty ID stops signing, because the Reference could not point at this
      // element.
      if (id == null || id.length() < 1) {
        throw new Exception("No ID attribute present for element [" + element.getNodeName() + "].");
      }
      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT, "Id attribute for the element to be signed [%s].", id);
      }

      // Supply the digest method and the reference to the ID of the signed element.
      XSReference ref = signature.createReference();
      // For an ID of "_abc" this gives the Reference Id "Reference-_abc" and, below, the URI
      // "#_abc".
      ref.setAttribute("Id", "Reference-" + id);
      ref.setDigestMethod(digestAlgURI);
      ref.setURI('#' + id);

      // Append the reference element to the SignedInfo element.
      si.addReference(ref);
      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT, "Reference element added using id [%s].", id);
      }

      // Supply the signature transform information (i.e. algo) especially that is important to indicate
      // this is an enveloped signature.
      XSAlgorithmIdentifier est = signature.createTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
      // The enveloped-signature transform is added first, so the Signature placed inside the
      // element is removed before any canonicalization and digest.
      ref.addTransform(est);

      // Lastly add canonicalization info.
      if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(c14nAlgURI)) {
        // Inclusive canonicalization gets no explicit Reference transform. Any other URI, such as
        // exclusive canonicalization, is added as a second transform after the enveloped one.
        XSAlgorithmIdentifier c14nTrans = signature.createTransform(c14nAlgURI);

        // Special care for ExcC14N.
        if ("http://www.w3.org/2001/10/xml-exc-c14n#".equals(c14nTrans.getAlgorithm())
            || "http://www.w3.org/2001/10/xml-exc-c14n#WithComments".equals(c14nTrans.getAlgorithm()))
        {
          // A PrefixList is added only when the element contains an AttributeValue. Exclusive
          // canonicalization keeps only namespace declarations visibly used by element and
          // attribute names, so "xs" is listed explicitly to keep its declaration.
          String prefixList = null;
          if (element.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue").getLength() > 0) {
            prefixList = "xs";
          }

          if (prefixList != null) {
            // Builds the InclusiveNamespaces parameter in the exclusive canonicalization
            // namespace, using the default prefix set in the static initializer, and also declares
            // that namespace as the element's default.
            Element ins = c14nTrans.getOwnerDocument().createElementNS("http://www.w3.org/2001/10/xml-exc-c14n#", "InclusiveNamespaces");
            XMLElement.addNSPrefixAttrDefault(ins, "http://www.w3.org/2001/10/xml-exc-c14n#");
            ins.setPrefix(XMLElement.getDefaultNSPrefix("http://www.w3.org/2001/10/xml-exc-c14n#"));
            ins.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.w3.org/2001/10/xml-exc-c14n#");
            ins.setAttribute("PrefixList", prefixList);
            c14nTrans.addParameter(ins);
          }
        }

        // Add canonicalization transform to the reference.
        ref.addTransform(c14nTrans);
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT, "Canonicalization information added.");
        }
      }

      // Signing digests the element as it now stands, so the Signature placement, Reference and
      // transforms above must all be in place first. Signing and transform failures are rethrown
      // unchanged.
      try {
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT, "Signing...");
        }
        signature.sign(privateKey, null);
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT, "Signed.");
        }
      }
      catch (SigningException e) {
        throw e;
      }
      catch (TransformationException e) {
        throw e;
      }
    }
    else {
      if (LogUtils.isDebug(s_logger)) {
        LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT,
            "Element [%s] may contain a signable elements.", element.getNodeName());
      }

      // Only the SAML 2.0 assertion namespace is searched.
      final String[] namespaces = {"urn:oasis:names:tc:SAML:2.0:assertion"};
      for (int i = 0, size = namespaces.length; i < size; i++) {
        // Matches descendants at any depth, so nested assertions are also signed, each through its
        // own recursive call.
        NodeList nl = element.getElementsByTagNameNS(namespaces[i], "Assertion");
        int nlSize = nl.getLength();
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ENVELOPED, "Number of elements to process [%d].", nlSize);
        }

        for (int j = 0; j < nlSize; j++) {
          Element assertion = (Element)nl.item(j);
          // The OSFSMustSign attribute is removed before signing, so it is not part of the signed
          // content.
          assertion.removeAttribute("OSFSMustSign");
          String assertionLocalName = assertion.getLocalName();
          String assertionNamespace = assertion.getNamespaceURI();
          // The recursive call passes the assertion's own name, which is not in
          // responseElementsWithAssertions, so that call takes the signing branch.
          QName qName = QName.getInstance(assertionLocalName, assertionNamespace, assertion.getPrefix());
          signElement(assertion, doc, qName, assertionNamespace, assertionLocalName, privateKey, sigAlgURI,
              digestAlgURI, c14nAlgURI);
        }
      }
    }

    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_SIGN_ELEMENT, "Element [%s] processed.", element.getNodeName());
    }

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_SIGN_ELEMENT, null);
    }
  }

  /**
   * Returns the value of the first attribute, in attribute-map order, whose name is listed as an
   * ID for its namespace under SAML 2.0, or null when none matches.
   */
  private static String getIdAttribute(final Element element)
    throws Exception
  {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_GET_ID_ATTRIBUTE, null);
    }

    // The SAML version is fixed at 2.0.
    final int majorVersion = 2;
    final int minorVersion = 0;

    final NamedNodeMap attrMap = element.getAttributes();
    final int szAttr = (attrMap != null) ? attrMap.getLength() : 0;
    for (int i = 0; i < szAttr; i++) {
      Attr attribute = (Attr)attrMap.item(i);
      String attrName = attribute.getLocalName();
      String attrNS = attribute.getNamespaceURI();
      // Attributes created without namespace support have no local name, so the full name is used
      // instead.
      if (attrName == null || attrName.length() < 1) {
        attrName = attribute.getName();
        if (attrName == null) {
          attrName = "";
        }
      }
      // An unprefixed attribute such as ID has no namespace, so it takes the owning element's
      // namespace. For example, ID on a protocol AuthnRequest is looked up under the protocol
      // namespace and matches its "ID" entry.
      if (attrNS == null || attrNS.length() < 1) {
        attrNS = element.getNamespaceURI();
        if (attrNS == null) {
          attrNS = "";
        }
      }

      List ids = getIdAttributes(attrNS, majorVersion, minorVersion);
      // An unknown namespace yields a null list, counted as zero names, so that attribute is
      // passed over.
      final int szIds = (ids != null) ? ids.size() : 0;
      for (int j = 0; j < szIds; j++) {
        String id = (String)ids.get(j);
        if (id.equals(attrName)) {
          String idValue = attribute.getValue();
          if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_GET_ID_ATTRIBUTE, "Found id [%s] in element [%s].", idValue,
                element.getNodeName());
          }
          if (LogUtils.isTrace(s_logger)) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_ID_ATTRIBUTE, null);
          }
          return idValue;
        }
      }
    }

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_ID_ATTRIBUTE, null);
    }

    return null;
  }

  /**
   * Builds the version key from the numbers, so 2 and 0 give "2.0", and returns the ID attribute
   * names registered for the namespace at that version. Returns null when the pair is unknown.
   */
  private static List getIdAttributes(final String nsURI,final int majorVersion,final int minorVersion)
  {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_GET_ID_ATTRIBUTES, null);
    }

    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_GET_ID_ATTRIBUTES,
          "namespace uri [%s]; major version [%s]; minor version [%s].", nsURI, majorVersion, minorVersion);
    }

    List result = null;

    StringBuffer sb = new StringBuffer();
    sb.append(majorVersion);
    sb.append(".");
    sb.append(minorVersion);

    result = idAttributes.get(TwoFieldKey.getInstance(nsURI, sb.toString()));

    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_GET_ID_ATTRIBUTES, "Found [%s].", result);
    }
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_ID_ATTRIBUTES, null);
    }

    return result;
  }
}
