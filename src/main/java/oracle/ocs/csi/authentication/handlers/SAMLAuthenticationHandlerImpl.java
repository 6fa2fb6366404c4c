/*
 * Exposes a SAML authentication handler that does no protocol work itself. Every operation except
 * setProfile and toString lazily builds a single delegate chosen by the SAML profile and forwards
 * the call to it. The profile comes from the constructor (Web SSO by default) or from setProfile,
 * and it is read only when the delegate is first created, so it must be set before any delegating
 * call. The client info kept by the base class is handed to the delegate when the delegate is
 * created, and again just before a token is requested. Most public methods wrap their work in
 * entry and exit trace logging, guarded by LogUtils.isTrace so the log arguments are built only
 * when tracing is on.
 */
package oracle.ocs.csi.authentication.handlers;

import java.util.logging.Logger;

import oracle.csi.AuthenticationToken;
import oracle.csi.CsiException;
import oracle.ocs.csi.authentication.framework.AuthIdMap;
import oracle.ocs.csi.authentication.framework.SAMLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.SAMLProfile;
import oracle.ocs.csi.authentication.handlers.impl.ProtocolInfoCollector;
import oracle.ocs.csi.authentication.handlers.impl.saml.SAML20WebSSOAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * The <code>SAMLAuthenticationHandlerImpl</code> handles
 * inbound requests to authenticate using the SAML
 * authentication mechanism.
 */

public class SAMLAuthenticationHandlerImpl extends ProtocolInfoCollector implements SAMLAuthenticationHandler
{
    /**
     * Needed for serialization
     */
    private static final long serialVersionUID = 557748810637013812L;

    /**
     * The name of this class.
     */
    private static final String s_className = SAMLAuthenticationHandlerImpl.class.getName();

    /**
     * The logger for this class.
     */
    private static Logger s_logger = Logger.getLogger(s_className);
 
    /**
     * Function names for logging.
     */
    private static final String FUNCNAME_XTOR                      = "SAMLAuthenticationHandlerImpl";
    /**
     * Method names passed to LogUtils so each entry, exit and debug record names its operation;
     * getInstance reuses FUNCNAME_SET_DELEGATE for its own debug record.
     */
    private static final String FUNCNAME_GET_RESPONSE_DATA         = "getResponseData";
    private static final String FUNCNAME_SET_PROFILE               = "setProfile";
    private static final String FUNCNAME_PUSH_DATA                 = "pushData";
    private static final String FUNCNAME_SET_DELEGATE              = "setDelegate";
    private static final String FUNCNAME_GET_AUTHENTICATION_TOKEN  = "getAuthenticationToken";
    private static final String FUNCNAME_IS_DONE                   = "isDone";
    private static final String FUNCNAME_IS_CLIENT_DATA_AVAILABLE  = "isClientDataAvailable";
    private static final String FUNCNAME_IS_CLIENT_DATA_NEEDED     = "isClientDataNeeded";
    private static final String FUNCNAME_SET_ID                    = "setId";

    /**
     * The authentication profile (Web SSO)
     */
    private SAMLProfile m_profile = null;

    /**
     * The SAML 2.0 authentication handler implementation.
     */
    private SAMLAuthenticationHandler m_handler = null;
    
    /**
     * The public no-args constructor.
     */
    public SAMLAuthenticationHandlerImpl()
    {
        // Defaults to the Web SSO profile, which is the only profile getInstance maps to a
        // delegate.
        this(SAMLProfile.WEB_SSO);
    }

    /**
     * Constructs a new <code>AuthenticationHandler</code>.
     * 
     * @param profile The SAML profile.
     */
    public SAMLAuthenticationHandlerImpl(SAMLProfile profile)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object[] {profile});
        }

        // The profile is only stored here; no delegate is built until the first forwarding call
        // reads this field.
        m_profile = profile;

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }

    @Override
    public String getResponseData()
    {
        String resp = null;

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, null);
        }

        // Creates the delegate on first use; every forwarding method starts with this call, so any
        // of them may be the first method a caller invokes.
        setDelegate();

        resp = m_handler.getResponseData();

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, new Object[] {resp});
        }

        return resp;
    }

    @Override
    public void pushData(String data) throws CsiException
    {
        if (LogUtils.isTrace(s_logger))
        {
            // The entry trace passes a LogUtils.ConfidentialInfo object and not the argument, so
            // the pushed authentication data does not reach the log.
            LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA, new Object[] {new LogUtils.ConfidentialInfo()});
        }

        setDelegate();

        m_handler.pushData(data);

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
        }
    }

    @Override
    public AuthenticationToken getAuthenticationToken()
    {
        AuthenticationToken token = null;

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, null);
        }

        setDelegate();
        // Client info is pushed again even though setDelegate already passed it at creation, so
        // anything the base class gathered after the delegate was built reaches it before the
        // token is made.
        m_handler.setClientInfo(m_clientInfo);

        token = m_handler.getAuthenticationToken();

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, new Object[] {token});
        }

        return token;
    }

    @Override
    public boolean isClientDataAvailable()
    {
        boolean available = false;

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, null);
        }

        setDelegate();

        available = m_handler.isClientDataAvailable();

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, new Object[] {available});
        }

        return available;
    }

    @Override
    public boolean isClientDataNeeded()
    {
        boolean needed = false;

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, null);
        }

        setDelegate();

        needed = m_handler.isClientDataNeeded();

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, new Object[] {needed});
        }

        return needed;
    }

    @Override
    public boolean isDone()
    {
        boolean done = false;

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_IS_DONE, null);
        }

        setDelegate();

        done = m_handler.isDone();

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_DONE, new Object[] {done});
        }

        return done;
    }

    /*
     * @see oracle.ocs.csi.authentication.framework.SAMLAuthenticationHandler#setProfile(oracle.ocs.csi.authentication.framework.protocol.SAMLProfile)
     */
    @Override
    public void setProfile(SAMLProfile profile)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_SET_PROFILE, new Object[] {profile});
        }

        // This takes effect only while no delegate exists; once m_handler is set it is never
        // replaced, so a later profile change is stored and logged while the existing delegate
        // keeps handling calls.
        m_profile = profile;
        if (LogUtils.isDebug(s_logger))
        {
            LogUtils.debug(s_logger, s_className, FUNCNAME_SET_PROFILE, "Authentication profile [%s] set.", m_profile);
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_PROFILE, null);
        }
    }

    /**
     * Sets the delegate authentication handler implementation based on
     * the profile.
     */
    private void setDelegate()
    {
        // The null check makes creation happen once, and every later call reuses the same delegate
        // object for the rest of the exchange.
        if (m_handler == null)
        {
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DELEGATE,
                               "Authentication handler implementation for SAML profile [%s] has not been intantiated.",
                               m_profile);
            }

            // Builds the delegate from whatever profile is current at this moment.
            m_handler = getInstance(m_profile);
            // Gives the new delegate the client info gathered by the base class so far.
            m_handler.setClientInfo(m_clientInfo);
        }
    }

    /**
     * Instantiates the SAML authentication handler implementation
     * based on the profile.
     * @param profile The SAML profile.
     * @return The SAML authentication handler implementation.
     */
    private SAMLAuthenticationHandler getInstance(SAMLProfile profile)
    {
        SAMLAuthenticationHandler handler = null;

        // A switch on an enum throws NullPointerException for a null value, so a profile must have
        // been set. For example, WEB_SSO yields a new SAML20WebSSOAuthenticationHandlerImpl.
        switch (profile)
        {
            case WEB_SSO:
                handler = new SAML20WebSSOAuthenticationHandlerImpl();
                break;
            // Any profile other than WEB_SSO produces a null result.
            default:
                handler = null;
                break;
        }

        if (LogUtils.isDebug(s_logger))
        {
            LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DELEGATE,
                           "Authentication handler implementation [%s] intantiated.",
                           handler);
        }

        return handler;
    }

    /*
     * @see oracle.ocs.csi.authentication.framework.SAMLAuthenticationHandler#setId(java.lang.String)
     */
    @Override
    public void setId(String id)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_SET_ID, new Object[] {id});
        }

        // setId and setAuthIdMap also force creation of the delegate, so configuring the handler
        // fixes its profile from then on.
        setDelegate();

        m_handler.setId(id);

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_ID, null);
        }
    }

    @Override
    public void setAuthIdMap(AuthIdMap mapper) {
        // Unlike the other forwarding methods, this one does no trace logging.
        setDelegate();
        m_handler.setAuthIdMap(mapper);
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Returns the interface's Class.toString, for example "interface
        // oracle.ocs.csi.authentication.framework.SAMLAuthenticationHandler". This is the same for
        // every instance, whatever its profile or state.
        return SAMLAuthenticationHandler.class.toString();
    }
}
