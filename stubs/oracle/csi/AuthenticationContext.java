// Stand-in for oracle.csi.AuthenticationContext (the collaboration server's API): the enums describing how a user authenticated, one per enum type.
package oracle.csi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationContext implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Map<Class<?>, Object> m_values = new HashMap<Class<?>, Object>();

  public void put(Object value)
  {
    Class<?> key = (value instanceof Enum) ? ((Enum<?>)value).getDeclaringClass() : value.getClass();
    m_values.put(key, value);
  }
}
