package oracle.ocs.csi.authentication.framework.protocol;

/**
 * HTTPMechanism
 * 
 * The HTTPMechanism enumeration defines the constants that identifies
 * the HTTP mechanism implementation.
 */
public enum HTTPMechanism 
{
	BASIC,
	DIGEST;
}
