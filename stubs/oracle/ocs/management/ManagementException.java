// Stand-in for oracle.ocs.management.ManagementException (the collaboration server's management API): checked error raised when the management model lacks a value.
package oracle.ocs.management;

public class ManagementException extends Exception
{
  public ManagementException(String message)
  {
    super(message);
  }
}
