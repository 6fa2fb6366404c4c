// Stand-in for oracle.csi.AuthenticationState (the collaboration server's API): outcome of an authentication.
package oracle.csi;

public enum AuthenticationState
{
  SUCCESS, FAILURE, ERROR_INVALID_CREDENTIALS
}
