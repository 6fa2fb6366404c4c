// Stand-in for oracle.security.xmlsec.transform.TransformationException (Oracle's XML security library): a checked failure to set up a signature transform.
package oracle.security.xmlsec.transform;

public class TransformationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TransformationException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
