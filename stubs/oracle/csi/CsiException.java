// Stand-in for oracle.csi.CsiException (the collaboration server's API): checked error of the server interface.
package oracle.csi;

public class CsiException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CsiException(String message)
  {
    super(message);
  }

  public CsiException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
