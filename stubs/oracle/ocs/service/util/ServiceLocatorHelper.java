// Stand-in for oracle.ocs.service.util.ServiceLocatorHelper (the collaboration server's service API): gives the process-wide ServiceLocator.
package oracle.ocs.service.util;

import oracle.ocs.service.ServiceLocator;

public class ServiceLocatorHelper
{
  private static final ServiceLocator s_locator = new ServiceLocator();

  public static ServiceLocator load()
  {
    return s_locator;
  }
}
