// Stand-in for oracle.security.xmlsec.saml2.util.SAML2Initializer (Oracle's XML security library): library start-up; the JDK-based stand-ins need none.
package oracle.security.xmlsec.saml2.util;

public class SAML2Initializer
{
  public static void initialize()
  {
  }
}
