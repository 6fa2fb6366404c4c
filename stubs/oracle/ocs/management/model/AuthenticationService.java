// Stand-in for oracle.ocs.management.model.AuthenticationService (the collaboration server's management model): the authentication service with its SAML registrations (id to SAMLIdentity) and site.
package oracle.ocs.management.model;

import java.util.Map;

public class AuthenticationService
{
  private final Map<String, SAMLIdentity> m_samlRegistrationMap;
  private final Site m_site;

  public AuthenticationService(Map<String, SAMLIdentity> samlRegistrationMap, Site site)
  {
    m_samlRegistrationMap = samlRegistrationMap;
    m_site = site;
  }

  public Map<String, SAMLIdentity> getSAMLRegistrationMap() { return m_samlRegistrationMap; }

  public Site getSite() { return m_site; }
}
