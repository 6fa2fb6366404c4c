// Stand-in for oracle.security.pki.OraclePKIProvider (vendor PKI library): the JCA provider of the "SSO" key store type, served by the JDK's PKCS12 key store; a wallet in PKCS12 form can be read, cwallet.sso files cannot.
package oracle.security.pki;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public class OraclePKIProvider extends Provider
{
  private static final long serialVersionUID = 1L;

  public OraclePKIProvider()
  {
    super("OraclePKI", "1.0", "KeyStore SSO (PKCS12)");
    putService(new Service(this, "KeyStore", "SSO", "PKCS12", null, null)
    {
      public Object newInstance(Object param)
        throws NoSuchAlgorithmException
      {
        return Security.getProvider("SUN").getService("KeyStore", "PKCS12").newInstance(param);
      }
    });
  }
}
