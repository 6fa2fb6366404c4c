package oracle.ocs.csi.authentication.framework.protocol;

/**
 * SyncMLAuthType
 * 
 * The SyncMLAuthType enumeration defines the constants that identifies
 * the SyncML authentication types implementation.
 */
public enum SyncMLAuthType 
{
	PLAIN,
	MD5_V10,
	MD5_V11;
}
