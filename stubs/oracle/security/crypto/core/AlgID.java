// Stand-in for oracle.security.crypto.core.AlgID (Oracle's crypto library): a public key algorithm identifier (its OID).
package oracle.security.crypto.core;

import oracle.security.crypto.asn1.ASN1ObjectID;

public class AlgID
{
  public static final AlgID rsaEncryption = new AlgID("1.2.840.113549.1.1.1");
  public static final AlgID dsa = new AlgID("1.2.840.10040.4.1");
  public static final AlgID dsaOld = new AlgID("1.3.14.3.2.12");

  private final ASN1ObjectID m_oid;

  private AlgID(String oid)
  {
    m_oid = new ASN1ObjectID(oid);
  }

  /** Maps a JCA key algorithm name; an unknown name is kept as the (unmatched) identifier. */
  static AlgID forKeyAlgorithm(String alg)
  {
    if ("RSA".equalsIgnoreCase(alg))
    {
      return rsaEncryption;
    }
    if ("DSA".equalsIgnoreCase(alg))
    {
      return dsa;
    }
    return new AlgID(alg);
  }

  public ASN1ObjectID getOID()
  {
    return m_oid;
  }

  public String toString()
  {
    return m_oid.toString();
  }
}
