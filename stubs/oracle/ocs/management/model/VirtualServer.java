// Stand-in for oracle.ocs.management.model.VirtualServer (the collaboration server's management model): the site's HTTP front end (host name, ports, SSL on or off).
package oracle.ocs.management.model;

public class VirtualServer
{
  private final String m_serverName;
  private final Integer m_httpPort;
  private final Integer m_httpSslPort;
  private final boolean m_httpSslEnabled;

  public VirtualServer(String serverName, Integer httpPort,
                       Integer httpSslPort, boolean httpSslEnabled)
  {
    m_serverName = serverName;
    m_httpPort = httpPort;
    m_httpSslPort = httpSslPort;
    m_httpSslEnabled = httpSslEnabled;
  }

  public String getServerName() { return m_serverName; }

  public Integer getHttpPort() { return m_httpPort; }

  public Integer getHttpSslPort() { return m_httpSslPort; }

  public boolean isHttpSslEnabled() { return m_httpSslEnabled; }
}
