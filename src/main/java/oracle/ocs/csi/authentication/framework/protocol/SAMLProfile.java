package oracle.ocs.csi.authentication.framework.protocol;

/**
 * SAMLProfile
 * 
 * The SAMLProfile enumeration defines the constants that identifies
 * the SAML profile implementation.
 */
public enum SAMLProfile 
{
	WEB_SSO;
}
