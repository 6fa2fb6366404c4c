// Stand-in for oracle.ocs.management.model.AuthenticationServiceInstance (the collaboration server's management model): a deployed instance of the authentication service.
package oracle.ocs.management.model;

public class AuthenticationServiceInstance
{
  private final AuthenticationService m_service;
  private final Oc4j m_oc4j;

  public AuthenticationServiceInstance(AuthenticationService service, Oc4j oc4j)
  {
    m_service = service;
    m_oc4j = oc4j;
  }

  public AuthenticationService getService() { return m_service; }

  public Oc4j getOc4j() { return m_oc4j; }
}
