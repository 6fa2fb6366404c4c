// Stand-in for oracle.ocs.authentication.csi.util.AuthenticationUtil (the collaboration server's API): resolves user names to principals and records logons.
package oracle.ocs.authentication.csi.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import oracle.csi.AuthenticationContext;
import oracle.csi.AuthenticationState;
import oracle.csi.ClientInfo;
import oracle.csi.CsiException;
import oracle.csi.Principal;
import oracle.ocs.csi.impl.OcsJaasPrincipal;
import oracle.ocs.csi.impl.util.OcsUserContextUtil;

public class AuthenticationUtil
{
  // Setting prefix: oracle.ocs.principal.type.<name> = PRIMARY | PROTOCOL | VOICE (default PRIMARY)
  private static final String SYSTEM_PROP_PRINCIPAL_TYPE = "oracle.ocs.principal.type.";

  private static final String s_className = AuthenticationUtil.class.getName();
  private static final Logger s_logger = Logger.getLogger(s_className);

  // A resolved user
  private static class ResolvedPrincipal implements Principal
  {
    private static final long serialVersionUID = 1L;

    private final String m_name;
    private final String m_type;

    ResolvedPrincipal(String name, String type)
    {
      m_name = name;
      m_type = type;
    }

    public String getName()
    {
      return m_name;
    }

    public String getPrincipalType()
    {
      return m_type;
    }
  }

  public static Principal resolvePrincipal(String name) throws CsiException
  {
    if (name == null || name.length() == 0)
    {
      throw new CsiException("Unable to resolve a principal from an empty name.");
    }
    return new ResolvedPrincipal(name, System.getProperty(SYSTEM_PROP_PRINCIPAL_TYPE + name, "PRIMARY"));
  }

  public static String getPrincipalName(Principal p)
  {
    return (p != null) ? p.getName() : null;
  }

  // Successful logon: the user context belongs to authz if given, else to authn
  public static OcsJaasPrincipal performUCActions(Principal authn, Principal authz, AuthenticationState state,
                                                  AuthenticationContext ctx, ClientInfo clientInfo)
  {
    Principal user = (authz != null) ? authz : authn;
    if (user == null)
    {
      return null;
    }
    s_logger.logp(Level.INFO, s_className, "performUCActions", "Logon of [{0}] as [{1}]: {2}, client {3}.",
                  new Object[]{getPrincipalName(authn), user.getName(), state, clientInfo});
    return initOcsJaasPrincipal(user.getName(), clientInfo);
  }

  // Failed logon
  public static void performUCActions(String authn, String authz, AuthenticationContext ctx, ClientInfo clientInfo)
  {
    s_logger.logp(Level.INFO, s_className, "performUCActions", "Failed logon of [{0}] as [{1}], client {2}.",
                  new Object[]{authn, authz, clientInfo});
  }

  // The user's principal for the request being served: it goes on the request's Subject too
  public static OcsJaasPrincipal initOcsJaasPrincipal(String user, ClientInfo clientInfo)
  {
    OcsJaasPrincipal principal = (user != null) ? new OcsJaasPrincipal(user) : null;
    if (principal != null)
    {
      cleanAndSet(OcsUserContextUtil.getSubject(), principal);
    }
    return principal;
  }

  // Replaces the Subject's user context principal with the given one
  public static void cleanAndSet(Subject subject, java.security.Principal principal)
  {
    if (subject == null)
    {
      return;
    }
    subject.getPrincipals().removeAll(subject.getPrincipals(OcsJaasPrincipal.class));
    subject.getPrincipals().add(principal);
  }
}
