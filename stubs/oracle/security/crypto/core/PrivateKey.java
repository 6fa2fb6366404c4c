// Stand-in for oracle.security.crypto.core.PrivateKey (Oracle's crypto library): wraps a java.security.PrivateKey.
package oracle.security.crypto.core;

import javax.security.auth.DestroyFailedException;

public class PrivateKey
{
  private java.security.PrivateKey m_key;

  public PrivateKey(java.security.PrivateKey key)
  {
    m_key = key;
  }

  public java.security.PrivateKey toJavaKey()
  {
    return m_key;
  }

  public AlgID getAlgID()
  {
    return AlgID.forKeyAlgorithm(m_key.getAlgorithm());
  }

  /** Destroys the key material where the provider allows it and drops the reference. */
  public void erase()
  {
    if (m_key != null)
    {
      try
      {
        m_key.destroy();
      }
      catch (DestroyFailedException e)
      {
        // JDK keys mostly cannot be destroyed; dropping the reference is all that is left.
      }
      m_key = null;
    }
  }
}
