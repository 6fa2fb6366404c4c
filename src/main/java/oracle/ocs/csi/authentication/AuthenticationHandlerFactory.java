/*
 * Builds a new authentication handler for a ProtocolAuthentication value and lists the mechanisms
 * the auth store reports, optionally narrowed to one protocol. Each factory method creates a fresh
 * instance per call, so nothing is cached or shared between callers. Both factory methods return
 * null for protocols they have no branch for. Trace logging brackets each lookup with entry and
 * exit records.
 */
package oracle.ocs.csi.authentication;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.ocs.csi.authentication.framework.BaseAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SupportedMechanism;
import oracle.ocs.csi.authentication.framework.stateless.StatelessAuthenticationHandler;
import oracle.ocs.csi.authentication.handlers.HTTPAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.PasswordAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.PinAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.SAMLAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.SASLAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.SyncMLAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.http.HTTPStatelessAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthStoreUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * AuthenticationHandlerFactory
 * 
 * Creates the authentication handler matching a protocol.
 */
public class AuthenticationHandlerFactory
{
	private static final String					s_className				= AuthenticationHandlerFactory.class.getName();
	private static Logger						s_logger				= Logger.getLogger(s_className);
	/**
	 * Method names for the trace records, kept as constants so each entry and exit pair names the
	 * same method.
	 */
	private static final String					FUNCNAME_GET_AUTHENTICATION_HANDLER				= "getAuthenticationHandler";
	private static final String					FUNCNAME_GET_STATELESS_AUTHENTICATION_HANDLER		= "getStatelessAuthenticationHandler";
	
	public static SupportedMechanism[] enumSupportedMechanisms()
	{
		return AuthStoreUtils.getSupportedMechanisms();
	}
	
	/**
	 * Filters by comparing each mechanism's protocol string with the enum's toString(), so both
	 * must use the same spelling. A null argument skips filtering and returns the store's result
	 * as is.
	 */
	public static SupportedMechanism[] enumSupportedMechanisms(ProtocolAuthentication protocolAuthentication)
	{
		SupportedMechanism[] supported = AuthStoreUtils.getSupportedMechanisms();
		
		if (protocolAuthentication == null)
		{
			return supported;
		}
		
		// Sized to the full list as an upper bound, since at most every entry can match.
		List<SupportedMechanism> result = new ArrayList<SupportedMechanism>(supported.length);
		for (int i=0; i<supported.length; i++)
		{
			if (supported[i].getProtocol().equals(protocolAuthentication.toString()))
			{
				result.add(supported[i]);
			}
		}
		
		// Copying into an exact-length array trims the unused capacity: if the store reports
		// eleven mechanisms and three match, the result has length three.
		SupportedMechanism[] list = new SupportedMechanism[result.size()];
		result.toArray(list);
		
		return list;
	}
	
	/**
	 * Returns a new handler for six protocols and null for any other value, so callers must check
	 * for null. A null argument throws NullPointerException at the switch, before the exit trace
	 * is written.
	 */
	public static BaseAuthenticationHandler getAuthenticationHandler(ProtocolAuthentication protocolMechanism)
	{
		// The guard avoids building the argument array when tracing is off.
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.entering(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_HANDLER,
					new Object[] { protocolMechanism });
		}
		
		BaseAuthenticationHandler authProvider = null;
		switch (protocolMechanism) 
		{
		case SASL:
			authProvider = new SASLAuthenticationHandlerImpl();
			break;
		case PASSWORD:
			authProvider = new PasswordAuthenticationHandlerImpl();
			break;
		case PIN:
			authProvider = new PinAuthenticationHandlerImpl();
			break;
		case SAML20:
			authProvider = new SAMLAuthenticationHandlerImpl();
			break;
		case SYNCML:
			authProvider = new SyncMLAuthenticationHandlerImpl();
			break;
		case HTTP:
			authProvider = new HTTPAuthenticationHandlerImpl();
			break;
		default:
			authProvider = null;
			break;
		}
		
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_HANDLER, new Object[] { authProvider });
		}
		
		return authProvider;
	}
	
	/**
	 * @param protocolMechanism the protocol to create a stateless handler for
	 * @return the stateless handler, or null if the protocol has none
	 */
	public static StatelessAuthenticationHandler getStatelessAuthenticationHandler(ProtocolAuthentication protocolMechanism)
	{
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.entering(s_logger, s_className, FUNCNAME_GET_STATELESS_AUTHENTICATION_HANDLER, new Object[] { protocolMechanism });
		}
		
		StatelessAuthenticationHandler authProvider = null;
		// Only HTTP has a stateless implementation, so every other protocol yields null, including
		// those getAuthenticationHandler serves. A null argument throws NullPointerException here.
		switch (protocolMechanism) 
		{
		case HTTP:
			authProvider = new HTTPStatelessAuthenticationHandlerImpl();
			break;
		default:
			authProvider = null;
			break;
		}
		
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_STATELESS_AUTHENTICATION_HANDLER, new Object[] { authProvider });
		}
		
		return authProvider;
	}
	
}
