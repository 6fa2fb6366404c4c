// Stand-in for oracle.ocs.management.model.LdapServer (the collaboration server's management model): the site's directory server; callers only test that it exists.
package oracle.ocs.management.model;

public class LdapServer
{
}
