// Stand-in for the snapshot type returned by oracle.ocs.management.configuration.ActiveConfiguration.getCurrentSnapshot() (the collaboration server's management API): a fixed set of system objects, looked up by type.
package oracle.ocs.management.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConfigurationSnapshot
{
  private final List<Object> m_objects;

  public ConfigurationSnapshot(List<Object> objects)
  {
    m_objects = objects;
  }

  public <T> Collection<T> getSystemObjectsByType(Class<T> type)
  {
    List<T> result = new ArrayList<T>();
    for (Object o : m_objects) {
      if (type.isInstance(o)) {
        result.add(type.cast(o));
      }
    }
    return result;
  }
}
