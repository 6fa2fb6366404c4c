// Stand-in for oracle.ocs.cspi.Pin (the collaboration server's API): a PIN (digits) that its user wipes after use.
package oracle.ocs.cspi;

import java.util.Arrays;

public class Pin
{
  private final int[] m_pin;

  public Pin(int[] pin)
  {
    m_pin = pin;
  }

  public int[] getPin()
  {
    return m_pin;
  }

  public void destroy()
  {
    if (m_pin != null)
    {
      Arrays.fill(m_pin, 0);
    }
  }
}
