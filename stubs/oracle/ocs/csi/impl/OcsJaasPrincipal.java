// Stand-in for oracle.ocs.csi.impl.OcsJaasPrincipal (the collaboration server's API): the JAAS principal carrying an authenticated user's context.
package oracle.ocs.csi.impl;

import java.io.Serializable;
import java.security.Principal;

public class OcsJaasPrincipal implements Principal, Serializable
{
  private static final long serialVersionUID = 1L;

  private final String m_name;

  public OcsJaasPrincipal(String name)
  {
    m_name = name;
  }

  public String getName()
  {
    return m_name;
  }

  public boolean equals(Object o)
  {
    return (o instanceof OcsJaasPrincipal) && m_name.equals(((OcsJaasPrincipal)o).m_name);
  }

  public int hashCode()
  {
    return m_name.hashCode();
  }
}
