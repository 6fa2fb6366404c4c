// Stand-in for oracle.ocs.cspi.controls.OcsStreamUtils (the collaboration server's API): names the server instance this code runs in.
package oracle.ocs.cspi.controls;

import oracle.csi.provider.CsiProviderException;
import oracle.ocs.management.SystemObjectIdentifier;

public class OcsStreamUtils
{
  // Setting: id of this instance
  private static final String SYSTEM_PROP_INSTANCE_ID = "oracle.ocs.instance.id";
  private static final String DEFAULT_INSTANCE_ID = "beehive-instance";

  private static final OcsStreamUtils s_instance = new OcsStreamUtils();

  private volatile SystemObjectIdentifier m_id = null;

  public static OcsStreamUtils getInstance()
  {
    return s_instance;
  }

  // Null (metrics off) rather than an unchecked error: every handler constructor comes here
  public Object retrieveServiceOrInstanceId(boolean instance) throws CsiProviderException
  {
    try
    {
      if (m_id == null)
      {
        m_id = new SystemObjectIdentifier(System.getProperty(SYSTEM_PROP_INSTANCE_ID, DEFAULT_INSTANCE_ID));
      }
      return m_id;
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }
}
