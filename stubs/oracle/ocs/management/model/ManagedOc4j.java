// Stand-in for oracle.ocs.management.model.ManagedOc4j (the collaboration server's management model): an application server process managed by a Beehive instance.
package oracle.ocs.management.model;

public class ManagedOc4j extends Oc4j
{
  private final BeehiveInstance m_beehiveInstance;

  public ManagedOc4j(BeehiveInstance beehiveInstance)
  {
    m_beehiveInstance = beehiveInstance;
  }

  public BeehiveInstance getBeehiveInstance() { return m_beehiveInstance; }
}
