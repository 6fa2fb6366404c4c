// Stand-in for oracle.csi.ClientInfo (the collaboration server's API): where an authentication request came from.
package oracle.csi;

import java.io.Serializable;

public class ClientInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String m_remoteAddress;
  private final String m_userAgent;
  private final String m_protocol;

  public ClientInfo(String remoteAddress, String userAgent, String protocol)
  {
    m_remoteAddress = remoteAddress;
    m_userAgent = userAgent;
    m_protocol = protocol;
  }

  public String toString()
  {
    return "ClientInfo[remoteAddress=" + m_remoteAddress + ", userAgent=" + m_userAgent +
           ", protocol=" + m_protocol + "]";
  }
}
