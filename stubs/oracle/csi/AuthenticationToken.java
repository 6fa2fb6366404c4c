// Stand-in for oracle.csi.AuthenticationToken (the collaboration server's API): result of an authentication.
package oracle.csi;

import java.io.Serializable;

import oracle.ocs.csi.impl.OcsJaasPrincipal;

public class AuthenticationToken implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String m_authId;
  private final String m_authzId;
  private final boolean m_authenticated;
  private final AuthenticationState m_state;
  private final AuthenticationContext m_ctx;
  private final ClientInfo m_clientInfo;
  private final long m_maxAge;
  private final OcsJaasPrincipal m_principal;

  public AuthenticationToken(String authid, String authzid, boolean authenticated,
                             AuthenticationState state, AuthenticationContext ctx,
                             ClientInfo clientInfo, long maxAge, OcsJaasPrincipal principal)
  {
    m_authId = authid;
    m_authzId = authzid;
    m_authenticated = authenticated;
    m_state = state;
    m_ctx = ctx;
    m_clientInfo = clientInfo;
    m_maxAge = maxAge;
    m_principal = principal;
  }

  public String getAuthId()
  {
    return m_authId;
  }

  public String getAuthzId()
  {
    return m_authzId;
  }

  public boolean isAuthenticated()
  {
    return m_authenticated;
  }

  public AuthenticationState getState()
  {
    return m_state;
  }

  public String toString()
  {
    return "AuthenticationToken[authid=" + m_authId + ", authzid=" + m_authzId +
           ", authenticated=" + m_authenticated + ", state=" + m_state + "]";
  }
}
