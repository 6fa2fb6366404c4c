// Stand-in for oracle.csi.Principal (the collaboration server's API): a resolved user with its principal type (PRIMARY, PROTOCOL, VOICE).
package oracle.csi;

import java.io.Serializable;

public interface Principal extends java.security.Principal, Serializable
{
  String getPrincipalType();
}
