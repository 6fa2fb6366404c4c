// Stand-in for oracle.ocs.cspi.Password (the collaboration server's API): a password that its user wipes after use.
package oracle.ocs.cspi;

import java.util.Arrays;

public class Password
{
  private final char[] m_password;

  public Password(char[] password)
  {
    m_password = password;
  }

  public char[] getPassword()
  {
    return m_password;
  }

  public void destroy()
  {
    if (m_password != null)
    {
      Arrays.fill(m_password, '\0');
    }
  }
}
