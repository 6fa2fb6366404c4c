// Stand-in for oracle.ocs.csi.impl.util.OcsUserContextUtil (the collaboration server's API): the Subject of the request being served.
package oracle.ocs.csi.impl.util;

import javax.security.auth.Subject;

public class OcsUserContextUtil
{
  public static Subject getSubject()
  {
    return Oc4jFeatureUtil.getJ2eeSecurityManager().getSubject();
  }
}
