// Stand-in for oracle.ocs.authentication.csi.util.LogonRecordUtil (the collaboration server's API): names a principal type for the logon record.
package oracle.ocs.authentication.csi.util;

public class LogonRecordUtil
{
  // Returns "PRIMARY", "PROTOCOL" or "VOICE", or null for an unknown type
  public static String getPrincipalType(String type)
  {
    if ("PRIMARY".equals(type) || "PROTOCOL".equals(type) || "VOICE".equals(type))
    {
      return type;
    }
    return null;
  }
}
