package oracle.ocs.csi.authentication.framework.protocol;

/**
 * SASLMechanism
 * 
 * The SASLMechanism enumeration defines the constants that identifies
 * the SASL mechanism implementation.
 */
public enum SASLMechanism 
{
	PLAIN,
	DIGEST_MD5,
	CRAM_MD5;
}
