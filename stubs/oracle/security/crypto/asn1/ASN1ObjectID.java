// Stand-in for oracle.security.crypto.asn1.ASN1ObjectID (Oracle's crypto library): an object identifier, compared by its dotted value.
package oracle.security.crypto.asn1;

public class ASN1ObjectID
{
  private final String m_oid;

  public ASN1ObjectID(String oid)
  {
    m_oid = oid;
  }

  public boolean equals(Object o)
  {
    return (o instanceof ASN1ObjectID) && m_oid.equals(((ASN1ObjectID) o).m_oid);
  }

  public int hashCode()
  {
    return m_oid.hashCode();
  }

  public String toString()
  {
    return m_oid;
  }
}
