// Stand-in for oracle.security.crypto.util.Utils (Oracle's crypto library): Base64 helpers over java.util.Base64.
package oracle.security.crypto.util;

import java.util.Base64;

public class Utils
{
  public static String toBase64(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }

  /** Line breaks and other characters outside the Base64 alphabet are skipped. */
  public static byte[] fromBase64(String data)
  {
    return Base64.getMimeDecoder().decode(data);
  }
}
