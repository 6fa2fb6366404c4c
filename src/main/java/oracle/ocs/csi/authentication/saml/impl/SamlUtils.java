package oracle.ocs.csi.authentication.saml.impl;

import java.security.Security;

import oracle.security.pki.OraclePKIProvider;

/**
 * SAML helper functions.
 */
public class SamlUtils
{
  private static final String PROVIDER_NAME = "OraclePKI";


  /**
   * Installs the vendor's PKI provider, which makes
   * <code>KeyStore.getInstance("SSO")</code> work. Calling it again does
   * nothing.
   */
  public static synchronized void installOraclePkiProvider()
  {
    if (Security.getProvider(PROVIDER_NAME) == null)
    {
      Security.addProvider(new OraclePKIProvider());
    }
  }
}
