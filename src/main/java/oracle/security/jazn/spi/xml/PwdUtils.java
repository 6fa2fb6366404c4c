/*
 * Converts password strings to and from a form marked by a "{903}" prefix using ChecksumHelper;
 * null, empty input or any failure returns the value unchanged.
 */
package oracle.security.jazn.spi.xml;

public class PwdUtils {

  protected static String obfuscatePwd(String val) {

    byte[] clrCred = null;
    String obCred = val;
    
    try
    {
      if ((val!=null)&&(val.length()>0))
      {
        clrCred = val.getBytes("UTF8");
        if (clrCred!=null) obCred = "{903}"+ChecksumHelper.encAsc(clrCred);
      }
    }
    catch (Throwable t) {}

    return (obCred);
  }


  protected static String deobfuscatePwd(String val)
  {
    try
    {
      if ((val!=null)&&(val.length()>0))
      {
        // A leading "!" marks plain text, which is returned without it; other values lacking the
        // prefix pass through as is.
        if (val.startsWith("!")) return val.substring(1);
        if (!val.startsWith("{903}")) return val;
        return ChecksumHelper.decAsc(val.substring(5));
      }
    }
    catch (Throwable t) {}

    return val;
  }
}
