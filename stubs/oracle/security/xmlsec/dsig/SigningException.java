// Stand-in for oracle.security.xmlsec.dsig.SigningException (Oracle's XML security library): a checked failure while building or computing a signature.
package oracle.security.xmlsec.dsig;

public class SigningException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SigningException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
