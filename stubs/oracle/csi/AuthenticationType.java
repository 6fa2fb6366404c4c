// Stand-in for oracle.csi.AuthenticationType (the collaboration server's API): kind of credential used.
package oracle.csi;

public enum AuthenticationType
{
  PASSWORD, PIN
}
