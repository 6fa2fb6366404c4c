package oracle.ocs.csi.authentication.saml.impl;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

/**
 * SAML helper functions.
 */
public class SamlUtils
{
  private static final String PROVIDER_NAME = "OraclePKI";


  /**
   * Provider of the "SSO" key store type, served by the JDK's PKCS12 key
   * store: a wallet in PKCS12 form can be read; cwallet.sso files cannot.
   */
  private static class OraclePkiProvider extends Provider
  {
    private static final long serialVersionUID = 1L;

    OraclePkiProvider()
    {
      super(PROVIDER_NAME, "1.0", "KeyStore SSO (PKCS12)");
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


  /**
   * Makes <code>KeyStore.getInstance("SSO")</code> work. Calling it again
   * does nothing.
   */
  public static synchronized void installOraclePkiProvider()
  {
    if (Security.getProvider(PROVIDER_NAME) == null)
    {
      Security.addProvider(new OraclePkiProvider());
    }
  }
}
