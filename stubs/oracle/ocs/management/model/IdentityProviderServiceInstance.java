// Stand-in for oracle.ocs.management.model.IdentityProviderServiceInstance (the collaboration server's management model): a deployed instance of the identity provider service.
package oracle.ocs.management.model;

public class IdentityProviderServiceInstance
{
  private final IdentityProviderService m_service;
  private final Oc4j m_oc4j;

  public IdentityProviderServiceInstance(IdentityProviderService service, Oc4j oc4j)
  {
    m_service = service;
    m_oc4j = oc4j;
  }

  public IdentityProviderService getService() { return m_service; }

  public Oc4j getOc4j() { return m_oc4j; }
}
