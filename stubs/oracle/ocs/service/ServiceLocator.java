// Stand-in for oracle.ocs.service.ServiceLocator (the collaboration server's service API): hands out the active configuration and the server's service interface.
package oracle.ocs.service;

import oracle.ocs.management.configuration.ActiveConfiguration;

public class ServiceLocator
{
  private final ActiveConfiguration m_activeConfiguration = new ActiveConfiguration();

  public ActiveConfiguration getActiveConfiguration()
  {
    return m_activeConfiguration;
  }

  // Stands for the server's service interface; its only reader
  // (ClientInfoFactory.getClientInfoReader) ignores it.
  public Object getServiceInterface()
  {
    return this;
  }
}
