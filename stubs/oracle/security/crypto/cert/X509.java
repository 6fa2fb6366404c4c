// Stand-in for oracle.security.crypto.cert.X509 (Oracle's crypto library): an X.509 certificate read through the JDK's CertificateFactory.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class X509
{
  private X509Certificate m_cert;

  public X509()
  {
  }

  /** Reads one certificate, PEM or DER. */
  public void input(InputStream in)
    throws IOException
  {
    try
    {
      m_cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    catch (CertificateException e)
    {
      throw new IOException("Unable to read the X.509 certificate.", e);
    }
  }

  public X500Principal getSubject()
  {
    return m_cert.getSubjectX500Principal();
  }

  public PublicKey getPublicKey()
  {
    return m_cert.getPublicKey();
  }
}
