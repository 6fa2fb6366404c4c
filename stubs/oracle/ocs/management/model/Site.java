// Stand-in for oracle.ocs.management.model.Site (the collaboration server's management model): a deployment site with its virtual server and LDAP server.
package oracle.ocs.management.model;

public class Site
{
  private final VirtualServer m_virtualServer;
  private final LdapServer m_ldapServer;

  public Site(VirtualServer virtualServer, LdapServer ldapServer)
  {
    m_virtualServer = virtualServer;
    m_ldapServer = ldapServer;
  }

  public VirtualServer getVirtualServer() { return m_virtualServer; }

  public LdapServer getLdapServer() { return m_ldapServer; }
}
