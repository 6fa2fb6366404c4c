package oracle.ocs.csi.authentication.framework.protocol;

/**
 * ProtocolAuthentication
 * 
 * The ProtocolAuthentication enumeration defines the constants that identifies
 * the protocol implementation.
 */
public  enum ProtocolAuthentication 
{
	SASL,
	HTTP,
	SAML20,
	PASSWORD,
	PIN,
	SYNCML;
}
