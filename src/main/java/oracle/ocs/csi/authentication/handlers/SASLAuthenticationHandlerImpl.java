/*
 * Acts as a SASL authentication handler that picks a concrete mechanism handler (PLAIN, DIGEST_MD5
 * or CRAM_MD5) and forwards each protocol call to it. The mechanism defaults to PLAIN and can be
 * changed only until the delegate exists. isDelegated creates the delegate on the first forwarded
 * call and hands it the client info held by the base class. If the delegate cannot be created, the
 * error goes to an exception handler and each method falls back to a fixed result: finished, no
 * data, or a FAILURE authentication token. That exception handler is transient, so readObject
 * rebuilds it after deserialization.
 */
package oracle.ocs.csi.authentication.handlers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

import oracle.csi.AuthenticationContext;
import oracle.csi.AuthenticationState;
import oracle.csi.AuthenticationToken;
import oracle.csi.CsiException;
import oracle.ocs.csi.authentication.framework.AuthIdMap;
import oracle.ocs.csi.authentication.framework.SASLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SASLMechanism;
import oracle.ocs.csi.authentication.handlers.impl.ProtocolInfoCollector;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.sasl.CRAMAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.sasl.DigestAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.sasl.PlainAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;

public class SASLAuthenticationHandlerImpl extends ProtocolInfoCollector implements SASLAuthenticationHandler {
    /**
     * Needed for serialization.
     */
    private static final long serialVersionUID = -4670981803681739252L;

    /**
     * The name of this class.
     */
    private static final String s_className = SASLAuthenticationHandlerImpl.class.getName();

    /**
     * The logger for this class.
     */
    private static Logger s_logger = Logger.getLogger(s_className);

    /**
     * Function names for logging.
     */
    private static final String FUNCNAME_XTOR                      = "SASLAuthenticationHandlerImpl";
    /**
     * Method names passed to LogUtils so each trace and debug record names the operation it came
     * from.
     */
    private static final String FUNCNAME_SET_MECHANISM             = "setMechanism";
    private static final String FUNCNAME_INIT_DELEGATE             = "initDelegate";
    private static final String FUNCNAME_PUSH_DATA                 = "pushData";
    private static final String FUNCNAME_GET_AUTHENTICATION_TOKEN  = "getAuthenticationToken";
    private static final String FUNCNAME_IS_DONE                   = "isDone";
    private static final String FUNCNAME_GET_RESPONSE_DATA         = "getResponseData";
    private static final String FUNCNAME_IS_CLIENT_DATA_AVAILABLE  = "isClientDataAvailable";
    private static final String FUNCNAME_IS_CLIENT_DATA_NEEDED     = "isClientDataNeeded";
    private static final String FUNCNAME_IS_DELEGATED              = "isDelegated";

    /**
     * Server auth context for failures.
     */
    private static AuthenticationContext s_authContext = new AuthenticationContext();
    static {
        // Runs once when the class loads, so every instance shares one context, marked as SASL,
        // for the failure tokens built in getAuthenticationToken.
        s_authContext.put(ProtocolAuthentication.SASL);
    }

    /**
     * Exception handler. Transient; recreated after deserialization.
     */
    private transient ExceptionHandler m_errHandler = null;

    /**
     * Populates the transient fields.
     */
    private void initTransientFields()
    {
        // Called from both the constructor and readObject, because deserialization leaves a
        // transient field null and the catch blocks in this class call m_errHandler.
        m_errHandler = new BasicExceptionHandler(s_logger, s_className);
    }

    /**
     * Custom object serialization method.
     * @see java.io.ObjectOutputStream
     * @param out The object output stream to which to serialize this object.
     * @throws IOException in the event of an I/O error.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the non-transient fields, such as m_delegate and m_mechanism, by default
        // serialization; m_errHandler is skipped because it is transient.
        out.defaultWriteObject();
    }

    /**
     * Custom object deserialization method; restores the transient fields.
     * @see java.io.ObjectInputStream
     * @param in The object input stream from which to deserialize.
     * @throws IOException in the event of an I/O error.
     * @throws ClassNotFoundException in the event that a class referenced
     *                                in the stream cannot be loaded.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Default reading must come first so the non-transient fields are restored before the
        // transient handler is rebuilt.
        in.defaultReadObject();
        // Without this call m_errHandler would stay null after deserialization, and a failed
        // delegate creation would then throw NullPointerException inside isDelegated.
        initTransientFields();
    }

    /**
     * The authentication mechanism implementation.
     */
    private SASLAuthenticationHandler m_delegate = null;

    /**
     * The SASL authentication mechanism
     */
    private SASLMechanism m_mechanism = SASLMechanism.PLAIN;

    /**
     * The public no-args constructor.
     */
    public SASLAuthenticationHandlerImpl()
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
        }

        initTransientFields();

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }

    /*
     * @see oracle.ocs.csi.authentication.framework.SASLAuthenticationHandler#setMechanism(oracle.ocs.csi.authentication.framework.protocol.SASLMechanism)
     */
    @Override
    public void setMechanism(SASLMechanism mechanism)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_SET_MECHANISM, new Object[] {mechanism});
        }
 
        // Once a delegate exists the mechanism is frozen: the new value is ignored, and the debug
        // line below reports the mechanism still in effect, not the one requested.
        if (m_delegate == null) {
            m_mechanism = mechanism;
        }

        if (LogUtils.isDebug(s_logger))
        {
            LogUtils.debug(s_logger, s_className, FUNCNAME_SET_MECHANISM, "Authentication mechanism [%s] set.", m_mechanism);
        }
 
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_MECHANISM, null);
        }
   }

    /*
     * @see oracle.ocs.csi.authentication.framework.SASLAuthenticationHandler#getMechanism()
     */
    @Override
    public SASLMechanism getMechanism()
    {
        // Returns PLAIN unless setMechanism ran before the delegate was built.
        return m_mechanism;
    }

    /**
     * Initializes the delegate authentication handler implementation based on
     * the supplied mechanism.
     * @param mech The SASL authentication mechanism, one of:
     *             {@link SASLMechanism#PLAIN},
     *             {@link SASLMechanism#DIGEST_MD5},
     *             {@link SASLMechanism#CRAM_MD5}.
     */
    private void initDelegate(SASLMechanism mech)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_INIT_DELEGATE, new Object[] {mech});
        }

        // Maps each supported mechanism to a fresh handler; for example, DIGEST_MD5 yields a
        // DigestAuthenticationHandlerImpl. A null mech makes the switch throw NullPointerException
        // before any case runs.
        switch (mech)
        {
            case PLAIN:
                m_delegate = new PlainAuthenticationHandlerImpl();
                break;
            case DIGEST_MD5:
                m_delegate = new DigestAuthenticationHandlerImpl();
                break;
            case CRAM_MD5:
                m_delegate = new CRAMAuthenticationHandlerImpl();
                break;
            // Any other mechanism leaves m_delegate null, which the check below turns into an
            // ExtendedRuntimeException carrying INITIALIZATION_ERROR.
            default:
                m_delegate = null;
                break;
        }

        if (LogUtils.isDebug(s_logger))
        {
            LogUtils.debug(s_logger, s_className, FUNCNAME_INIT_DELEGATE,
                           "Authentication responsibility is delegated to class [%s].",
                           m_delegate);
        }

        // Throwing here leaves m_delegate null, so isDelegated tries to create a delegate again on
        // the next forwarded call.
        if (m_delegate == null) {
            throw new ExtendedRuntimeException("SASL Mechanism [" + mech.toString() + "] is unsupported.", AuthErrors.INITIALIZATION_ERROR);
        }

        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_INIT_DELEGATE, "Setting ClientInfo on delegate.");
        }

        // pass the client information gathered so far on to the delegate.
        m_delegate.setClientInfo(m_clientInfo);

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT_DELEGATE, null);
        }
    }

    @Override
    public void pushData(byte[] authData) throws CsiException
    {
        if (LogUtils.isTrace(s_logger))
        {
            // The entry trace passes a LogUtils.ConfidentialInfo object and not authData, so the
            // raw authentication bytes are not logged.
            LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA, new Object[] {new LogUtils.ConfidentialInfo()});
        }

        // When no delegate can be created the bytes are not forwarded, and this method raises no
        // CsiException of its own for that case.
        if (isDelegated())
        {
            m_delegate.pushData(authData);
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
        }
    }

    /**
     * Determines whether or not the authentication responsibility
     * has been delegated to a handler, creating the delegate if needed.
     * @return <code>true</code> if responsibility has been delegated,
     *         <code>false</code> otherwise.
     */
    private boolean isDelegated() {
        boolean isDelegated = false;

        try {
            // Creation is attempted on every call while m_delegate is null, each time using the
            // mechanism current at that point.
            if (m_delegate == null)
            {
                if (LogUtils.isDebug(s_logger))
                {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_IS_DELEGATED,
                                   "Authentication handler implementation for SASL mechanism [%s] has not been intantiated.",
                                   m_mechanism);
                }

                initDelegate(m_mechanism);
            }

            // Reached only when the delegate already existed or initDelegate returned normally.
            isDelegated = true;
        } catch (ExtendedRuntimeException ere) {
            // The exception is passed to the error handler instead of propagating; if handle
            // returns, the result stays false and the caller takes its fallback path.
            m_errHandler.handle(ere);
        }

        // NOTE: The only way this method will return false is if initDelegate
        //       throws an exception.

        return isDelegated;
    }

    @Override
    public AuthenticationToken getAuthenticationToken()
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, null);
        }

        AuthenticationToken token = null;

        // Client info is pushed again before the token is made, so anything the base class
        // collected after the delegate was created is included.
        if (isDelegated())
        {
            // take the information we've gathered on this connection
            // and send it off to our delegate.
            m_delegate.setClientInfo(m_clientInfo);

            // give it to them.
            token = m_delegate.getAuthenticationToken();
        } else {
            // no delegate could be created, return a failed auth token.
            try {
                // Fallback: builds a FAILURE token with no identity, tied to the shared SASL
                // context and to this handler's client info.
                AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
                token = verifier.verifiable(null,
                                            null,
                                            false,
                                            AuthenticationState.FAILURE,
                                            s_authContext,
                                            m_clientInfo,
                                            null);
            } catch (Exception e) {
                // Any failure while building the verifiable token is reported here. It is then
                // replaced by a directly constructed FAILURE token with the same context and
                // client info, so the fallback path still returns a token object.
                m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.",
                                                                 AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
                                                                 e));

                // fall back to creating an empty authentication token
                token = new AuthenticationToken(null, null, false, AuthenticationState.FAILURE, s_authContext, m_clientInfo, 0L, null);
            }
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, new Object[] {token});
        }

        return token;
    }

    @Override
    public boolean isDone()
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_IS_DONE, null);
        }

        // Defaults to true so that, without a delegate, the caller sees the exchange as finished
        // instead of waiting for further steps.
        boolean done = true;

        if (isDelegated())
        {
            done = m_delegate.isDone();
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_DONE, new Object[] {done});
        }

        return done;
    }

    @Override
    public byte[] getResponseData()
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, null);
        }

        // Stays null when no delegate exists; the exit trace below records null, not the response
        // bytes.
        byte[] resp = null;

        if (isDelegated())
        {
            resp = m_delegate.getResponseData();
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, null);
        }

        return resp;
    }

    @Override
    public boolean isClientDataAvailable()
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, null);
        }

        // False without a delegate, so the caller is not told that client data is waiting.
        boolean available = false;

        if (isDelegated())
        {
            available = m_delegate.isClientDataAvailable();
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, new Object[] {available});
        }

        return available;
    }

    @Override
    public boolean isClientDataNeeded()
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, null);
        }

        // False without a delegate, so the caller does not ask the client for more data.
        boolean needed = false;

        if (isDelegated())
        {
            needed = m_delegate.isClientDataNeeded();
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, new Object[] {needed});
        }

        return needed;
    }

    /*
     * @see oracle.ocs.csi.authentication.framework.SASLAuthenticationHandler#setDirective(java.lang.String, java.lang.String[])
     */
    @Override
    public void setDirective(String directive, String[] values)
    {
        // Configuration calls also create the delegate, which freezes the mechanism, so
        // setMechanism has to be called before any of them; the directive is dropped if creation
        // fails.
        if (isDelegated())
        {
            m_delegate.setDirective(directive, values);
        }
    }

    /*
     * @see oracle.ocs.csi.authentication.framework.SASLAuthenticationHandler#setAuthIdMap(oracle.ocs.csi.authentication.framework.AuthIdMap)
     */
    @Override
    public void setAuthIdMap(AuthIdMap mapper)
    {
        // The mapper reaches only the delegate; nothing is kept here if no delegate can be
        // created.
        if (isDelegated())
        {
            m_delegate.setAuthIdMap(mapper);
        }
    }

    /*
     * @see oracle.ocs.csi.authentication.framework.SASLAuthenticationHandler#setSurrogateAuth(boolean)
     */
    @Override
    public void setSurrogateAuth(boolean enable)
    {
        // The flag is forwarded to the delegate only, so it is lost when no delegate can be
        // created.
        if (isDelegated())
        {
            m_delegate.setSurrogateAuth(enable);
        }
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Returns the interface's Class.toString, for example "interface
        // oracle.ocs.csi.authentication.framework.SASLAuthenticationHandler". This is the same for
        // every instance, whatever its mechanism.
        return SASLAuthenticationHandler.class.toString();
    }
}
