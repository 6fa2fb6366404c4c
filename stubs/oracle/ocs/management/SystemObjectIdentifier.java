// Stand-in for oracle.ocs.management.SystemObjectIdentifier (the collaboration server's management API): the id of a system object, a map key compared by its id string.
package oracle.ocs.management;

public class SystemObjectIdentifier
{
  private final String m_id;

  public SystemObjectIdentifier(String id)
  {
    m_id = id;
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof SystemObjectIdentifier)
      && java.util.Objects.equals(m_id, ((SystemObjectIdentifier)o).m_id);
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hashCode(m_id);
  }
}
