// Stand-in for oracle.ocs.management.model.SAMLIdentity (the collaboration server's management model): a SAML party's key alias and whether it is a service.
package oracle.ocs.management.model;

public class SAMLIdentity
{
  private final String m_keyAlias;
  private final boolean m_isService;

  public SAMLIdentity(String keyAlias, boolean isService)
  {
    m_keyAlias = keyAlias;
    m_isService = isService;
  }

  public String getKeyAlias() { return m_keyAlias; }

  public boolean isService() { return m_isService; }
}
