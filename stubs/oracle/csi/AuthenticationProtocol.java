// Stand-in for oracle.csi.AuthenticationProtocol (the collaboration server's API): protocol and mechanism used.
package oracle.csi;

public enum AuthenticationProtocol
{
  PLAIN, SASL_PLAIN, SASL_CRAM_MD5, SASL_DIGEST_MD5, HTTP_BASIC, HTTP_DIGEST, SAML_WEB_SSO
}
