// Stand-in for oracle.security.crypto.util.CryptoUtils (Oracle's crypto library): reads a PKCS#8 DER private key through KeyFactory.
package oracle.security.crypto.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import oracle.security.crypto.core.PrivateKey;

public class CryptoUtils
{
  private static final String[] s_keyAlgs = {"RSA", "DSA"};

  public static PrivateKey inputPrivateKey(InputStream in)
    throws IOException
  {
    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(in.readAllBytes());
    GeneralSecurityException last = null;
    for (String alg : s_keyAlgs)
    {
      try
      {
        return new PrivateKey(KeyFactory.getInstance(alg).generatePrivate(spec));
      }
      catch (GeneralSecurityException e)
      {
        last = e;
      }
    }
    throw new IOException("Unable to read the PKCS#8 private key.", last);
  }
}
