// Stand-in for oracle.ocs.authentication.csi.util.AuthenticationInitializer (the collaboration server's authentication API): the active configuration and one AuthStatsProvider per service or instance id.
package oracle.ocs.authentication.csi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.ocs.management.SystemObjectIdentifier;
import oracle.ocs.management.configuration.ActiveConfiguration;
import oracle.ocs.service.util.ServiceLocatorHelper;

public class AuthenticationInitializer
{
  private static final Map<SystemObjectIdentifier, AuthStatsProvider> s_statsProviders =
    new ConcurrentHashMap<SystemObjectIdentifier, AuthStatsProvider>();

  public static ActiveConfiguration getActiveConfiguration()
  {
    return ServiceLocatorHelper.load().getActiveConfiguration();
  }

  public static AuthStatsProvider getAuthStatsProvider(SystemObjectIdentifier id)
  {
    return s_statsProviders.get(id);
  }

  public static AuthStatsProvider registerAuthStatsProvider(SystemObjectIdentifier id)
  {
    return s_statsProviders.computeIfAbsent(id, k -> new AuthStatsProvider());
  }
}
