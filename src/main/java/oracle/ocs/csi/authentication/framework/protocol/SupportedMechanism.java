/*
 * Value object pairing a protocol name with a mechanism name, both held as strings, with
 * predefined constants for the combinations built from the protocol enums. Protocol-only schemes
 * such as PASSWORD and PIN reuse the protocol name as the mechanism. Equality and hashing depend
 * only on the two strings, so an instance built elsewhere with the same values equals the matching
 * constant.
 */
package oracle.ocs.csi.authentication.framework.protocol;

/**
 * SupportedMechanism
 * 
 * The value object class defines the supported protocol mechansism.
 */
public class SupportedMechanism
{
	/**
	 * Each constant takes its strings from enum toString() values, so it renders however those
	 * enums render.
	 */
	public static final SupportedMechanism					SASL_PLAIN = 			new SupportedMechanism(ProtocolAuthentication.SASL.toString(), 	SASLMechanism.PLAIN.toString()); 	
	public static final SupportedMechanism					SASL_DIGEST_MD5 = 		new SupportedMechanism(ProtocolAuthentication.SASL.toString(), 	SASLMechanism.DIGEST_MD5.toString()); 	
	public static final SupportedMechanism					SASL_CRAM_MD5 = 		new SupportedMechanism(ProtocolAuthentication.SASL.toString(), 	SASLMechanism.CRAM_MD5.toString()); 		
	public static final SupportedMechanism					HTTP_BASIC = 			new SupportedMechanism(ProtocolAuthentication.HTTP.toString(), 	HTTPMechanism.BASIC.toString()); 
	public static final SupportedMechanism					HTTP_DIGEST = 			new SupportedMechanism(ProtocolAuthentication.HTTP.toString(), 	HTTPMechanism.DIGEST.toString());	
	public static final SupportedMechanism					SAML20_WEB_SSO = 		new SupportedMechanism(ProtocolAuthentication.SAML20.toString(), 	SAMLProfile.WEB_SSO.toString());	
	public static final SupportedMechanism					PASSWORD =				new SupportedMechanism(ProtocolAuthentication.PASSWORD.toString(), 	ProtocolAuthentication.PASSWORD.toString()); 	
	public static final SupportedMechanism					PIN =					new SupportedMechanism(ProtocolAuthentication.PIN.toString(), 	ProtocolAuthentication.PIN.toString()); 
	public static final SupportedMechanism					SYNCML_PLAIN =			new SupportedMechanism(ProtocolAuthentication.SYNCML.toString(), 	SyncMLAuthType.PLAIN.toString()); 	
	public static final SupportedMechanism					SYNCML_MD5_V10 =		new SupportedMechanism(ProtocolAuthentication.SYNCML.toString(), 	SyncMLAuthType.MD5_V10.toString()); 	
	public static final SupportedMechanism					SYNCML_MD5_V11 =		new SupportedMechanism(ProtocolAuthentication.SYNCML.toString(), 	SyncMLAuthType.MD5_V11.toString()); 	
	


	/**
	 * Both fields are set only in the constructor, with no setters here, which keeps hashCode
	 * stable while an instance sits in a hash collection.
	 */
	private					String								m_protocol =			null;
	private					String								m_mechanism;
	
	/**
	 * Stores the arguments as given with no null check. Nulls are handled by equals and hashCode
	 * but print as "null" in the string forms.
	 */
	public 	SupportedMechanism(String protocol, String mechanism)
	{
		m_protocol = protocol;
		m_mechanism = mechanism;
	}
	
	/**
	 * @return the protocol
	 */
	public String getProtocol()
	{
		return m_protocol;
	}
	/**
	 * @return the mechanism
	 */
	public String getMechanism()
	{
		return m_mechanism;
	}
	
	/**
	 * @return the protocol and mechanism joined by a dot
	 */
	public String getProtocolMechanism()
	{
		// Produces "protocol.mechanism": for example, protocol "A" and mechanism "B" give "A.B".
		StringBuilder buffer = new StringBuilder(32);
		
		buffer.append(m_protocol);
		buffer.append(".");
		buffer.append(m_mechanism);
		
		return buffer.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder(32);
		
		buffer.append( "SupportedMechanism [");
		buffer.append(m_protocol);
		buffer.append(".");
		buffer.append(m_mechanism);
		buffer.append("]");
		
		return buffer.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Uses the usual 31-multiplier combination, counting null as 0. With both fields null the
		// result is 31 * (31 * 1 + 0) + 0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_mechanism == null) ? 0 : m_mechanism.hashCode());
		result = prime * result + ((m_protocol == null) ? 0 : m_protocol.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requiring the exact same class means a subclass instance never equals a
		// SupportedMechanism, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		SupportedMechanism other = (SupportedMechanism) obj;
		// Two null mechanisms count as equal, and the protocol check below follows the same rule.
		if (m_mechanism == null)
		{
			if (other.m_mechanism != null)
				return false;
		}
		else if (!m_mechanism.equals(other.m_mechanism))
			return false;
		if (m_protocol == null)
		{
			if (other.m_protocol != null)
				return false;
		}
		else if (!m_protocol.equals(other.m_protocol))
			return false;
		return true;
	}

	

}
