// Stand-in for oracle.ocs.framework.service.ResourceManager (the collaboration server's API): hands out the server's PostgreSQL data source.
package oracle.ocs.framework.service;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class ResourceManager
{
  // Settings: system property first, else the environment variable
  private static final String SYSTEM_PROP_DB_URL = "oracle.ocs.db.url";
  private static final String SYSTEM_PROP_DB_USER = "oracle.ocs.db.user";
  private static final String SYSTEM_PROP_DB_PASSWORD = "oracle.ocs.db.password";
  private static final String ENV_DB_URL = "BEEHIVE_DB_URL";
  private static final String ENV_DB_USER = "BEEHIVE_DB_USER";
  private static final String ENV_DB_PASSWORD = "BEEHIVE_DB_PASSWORD";

  private static final ResourceManager s_instance = new ResourceManager();

  public static ResourceManager getInstance()
  {
    return s_instance;
  }

  // Every name gets the one configured database
  public DataSource getDataSource(String name)
  {
    PGSimpleDataSource ds = new PGSimpleDataSource();
    String url = setting(SYSTEM_PROP_DB_URL, ENV_DB_URL);
    if (url != null)
    {
      ds.setURL(url);
    }
    ds.setUser(setting(SYSTEM_PROP_DB_USER, ENV_DB_USER));
    ds.setPassword(setting(SYSTEM_PROP_DB_PASSWORD, ENV_DB_PASSWORD));
    return ds;
  }

  private static String setting(String prop, String env)
  {
    String value = System.getProperty(prop);
    return (value != null) ? value : System.getenv(env);
  }
}
