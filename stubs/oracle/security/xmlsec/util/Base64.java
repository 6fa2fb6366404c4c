// Stand-in for oracle.security.xmlsec.util.Base64 (Oracle's XML security library): Base64 over java.util.Base64, null for bad input.
package oracle.security.xmlsec.util;

public class Base64
{
  /** Null for null or bad input; never throws. Line breaks are allowed. */
  public static byte[] fromBase64(String data)
  {
    try
    {
      return (data == null) ? null : java.util.Base64.getMimeDecoder().decode(data);
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }

  public static String toBase64(byte[] data, boolean lineBreaks)
  {
    return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
  }
}
