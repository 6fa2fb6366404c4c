// Stand-in for oracle.security.jazn.spi.xml.ChecksumHelper (vendor JAAS library): reversible ASCII (hex) encoding of obfuscated passwords.
package oracle.security.jazn.spi.xml;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class ChecksumHelper
{
  public static String encAsc(byte[] data)
  {
    return HexFormat.of().formatHex(data);
  }

  public static String decAsc(String text)
  {
    return new String(HexFormat.of().parseHex(text), StandardCharsets.UTF_8);
  }
}
