package oracle.ocs.csi.authentication.handlers.impl.http;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.csi.AuthenticationContext;
import oracle.csi.AuthenticationProtocol;
import oracle.csi.AuthenticationState;
import oracle.csi.AuthenticationToken;
import oracle.csi.AuthenticationType;
import oracle.csi.CsiException;
import oracle.csi.Principal;
import oracle.ocs.authentication.csi.util.AuthenticationUtil;
import oracle.ocs.csi.authentication.framework.AuthIdMap;
import oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.HTTPMechanism;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.handlers.AuthenticationHandlerStateSnapshot;
import oracle.ocs.csi.authentication.handlers.impl.ProtocolInfoCollector;
import oracle.ocs.csi.authentication.handlers.impl.digest.Challenge;
import oracle.ocs.csi.authentication.handlers.impl.digest.ChallengeGenerator;
import oracle.ocs.csi.authentication.handlers.impl.digest.DigestAuthenticator;
import oracle.ocs.csi.authentication.handlers.impl.digest.Digester;
import oracle.ocs.csi.authentication.handlers.impl.digest.HttpDigestAuthResponse;
import oracle.ocs.csi.authentication.handlers.impl.digest.HttpDigestChallenge;
import oracle.ocs.csi.authentication.handlers.impl.digest.HttpDigestChallengeResponse;
import oracle.ocs.csi.authentication.handlers.impl.digest.HttpDigestDigester;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.DigestCallbackHandler;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl.AccessorConfigUtils;
import oracle.ocs.csi.authentication.handlers.impl.map.IdentityMap;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthHandlerMetricsUtil;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;
import oracle.ocs.csi.impl.OcsJaasPrincipal;

/**
 * <code>DigestAuthenticationHandlerImpl</code> is the implementation class of
 * the Digest authentication handler.
 * <p>
 * <b>Non-transient data:</b>
 * <p><code>m_snapshot</code>, of type (@link AuthenticationHandlerStateSnapshot}, 
 *    holds a set of internal states of a Digest authentication handler.</p>
 * <p><code>m_mapper</code>, of type (@link AuthIdMap}, 
 *    provides the mapping between a supplied authentication alias and an identity store user id.</p>
 * <p><code>m_surrogateAuth</code>, of type <code>boolean</code>,
 *    specifies if the username in response is a surrogate principal.</p>
 * <p><code>m_gen</code>, of type {@link ChallengeGenerator}, 
 *    holds the challenge generator used to generate the initial authentication challenge.</p>
 * <p><code>m_chal</code>, of type {@link Challenge}, 
 *    contains the initial authentication challenge.</p>
 * <p><code>m_resp</code>, of type {@link Challenge}, 
 *    contains the response to a validated challenge response.</p>
 * <p><code>m_holder</code>, of type {@link Principal}[], 
 *    contains the authentication and authorization principals.</p>
 * <p>Note: the m_snapshot must be updated every time any State method is invoked.
 * <p>
 * <b>Transient data:</b>
 * <p><code>m_errHandler</code>, of type {@link ExceptionHandler}, 
 *    handles the Runtime exceptions thrown by the handler implementation.</p>
 * <p><code>m_state</code>, of type <code>State</code>,
 *    holds the state of the handler.</p>
 *
 */
public class DigestAuthenticationHandlerImpl extends ProtocolInfoCollector
                                             implements HTTPAuthenticationHandler
{
    private static final long serialVersionUID = -7734262141404359476L;
    // Class name
    private static final String         s_className = DigestAuthenticationHandlerImpl.class.getName();
    // Logger object
    private static Logger               s_logger = Logger.getLogger(s_className);
    // Constant -- function names
    private final static String FUNCNAME_XTOR                   = "DigestAuthenticationHandlerImpl";
    private final static String FUNCNAME_SET_DIRECTIVE          = "setDirective";
    private final static String FUNCNAME_PUSH_DATA              = "pushData";
    private final static String FUNCNAME_GET_RESPONSE_DATA      = "getResponseData";
    private final static String FUNCNAME_DO_GENERATE_CHALLENGE  = "doGenerateChallenge";
    private final static String FUNCNAME_DO_GENERATE_AUTH_RESPONSE = "doGenerateAuthResponse";
    private final static String FUNCNAME_DO_STATE_INITIALIZED   = "doStateInitialized";
    private final static String FUNCNAME_DO_STATE_RESPONSE      = "doStateResponse";
    private final static String FUNCNAME_DO_STATE_VALIDATE      = "doStateValidate";
    private final static String FUNCNAME_SET_AUTH_ID_MAP        = "setAuthIdMap";
    private final static String FUNCNAME_EVENT_NEXT             = "event_next";
    private final static String FUNCNAME_EVENT_ERROR            = "event_error";
    // Authentication context
    private static AuthenticationContext s_authContext = new AuthenticationContext();
    static
    {
        s_authContext.put( ProtocolAuthentication.HTTP );
        s_authContext.put( HTTPMechanism.DIGEST );
        s_authContext.put( AuthenticationProtocol.HTTP_DIGEST );
        s_authContext.put( AuthenticationType.PASSWORD );
    }
    // QOP directive values
    private static final String QOP_AUTH = "auth";
    private static final String QOP_AUTH_INT = "auth-int";
    private static final String DEFAULT_QOP = QOP_AUTH;
    // Algorithm directive default
    private static final String DEFAULT_ALGORITHM = "md5-sess";
    // Exception handler
    private transient ExceptionHandler m_errHandler = null;
    
    /**
     * Inner class <code>State</code> defines all the states of Digest authentication.
     */
    private class State
    {
        // Authentication states
        public final static int STATE_UNINITIALIZED         = 0;
        public final static int STATE_INITIALIZED           = 1;
        public final static int STATE_VALIDATE              = 2;
        public final static int STATE_RESPONSE              = 3;
        public final static int STATE_DONE                  = 4;
        public final static int STATE_ERROR                 = 5;
        // State marker
        protected int   m_state;
        public State( final int state )
        {
            m_state = state;
        }
        public State event_next()
        {
            return null;
        }
        public State event_error()
        {
            return null;
        }
        protected State setState( final State state )
        {
            DigestAuthenticationHandlerImpl.this.m_state = state;
            return DigestAuthenticationHandlerImpl.this.m_state;
        }
        protected void takeSnapshot()
        {
            final State state = DigestAuthenticationHandlerImpl.this.m_state;
            m_snapshot = new AuthenticationHandlerStateSnapshot(state.getState(), 
                                                                state.m_isDone,
                                                                state.m_isClientDataNeeded,
                                                                state.m_isClientDataAvailable,
                                                                state.m_response,
                                                                state.m_error);
        }
        public int getState()
        {
            return m_state;
        }
        // Public data
        public boolean m_isDone = false;
        public boolean m_isClientDataNeeded = false;
        public boolean m_isClientDataAvailable = false;
        public String  m_response = null;
        public AuthenticationState m_error = null;
    }
    
    // States
    private transient State state_uninitialized = null;
    private transient State state_initialized = null;
    private transient State state_validate = null;
    private transient State state_response = null;
    private transient State state_done = null;
    private transient State state_error = null;
    // Current state
    private transient State m_state = null;


    /**
     * Initialize the states.
     */
    private void initStates()
    {
        // Uninitialized state
        state_uninitialized = new State( State.STATE_UNINITIALIZED )
        {
            public State event_next()
            {
                State   state = setState( state_initialized );
                state.m_isDone = false;
                state.m_isClientDataNeeded = false;
                state.m_isClientDataAvailable = true;
                state.m_response = null;
                state.m_error = AuthenticationState.FAILURE;
                takeSnapshot();
                if (LogUtils.isDebug( s_logger )) {
                    LogUtils.debug( s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state );
                }
                return state;
            }
            public String toString()
            {
                return "state_uninitialized";
            }
        };
        
        // Initialized state
        state_initialized = new State( State.STATE_INITIALIZED )
        {
            public State event_next()
            {
                State state = setState( state_validate );
                state.m_isDone = false;
                state.m_isClientDataNeeded = true;
                state.m_isClientDataAvailable = false;
                state.m_response = null;
                state.m_error = AuthenticationState.FAILURE;
                takeSnapshot();
                if (LogUtils.isDebug( s_logger )) {
                    LogUtils.debug( s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state );
                }
                return state;
            }
            public State event_error()
            {
                State state = setState( state_error );
                state.m_isDone = true;
                state.m_isClientDataNeeded = false;
                state.m_isClientDataAvailable = false;
                state.m_response = null;
                state.m_error = AuthenticationState.FAILURE;
                takeSnapshot();
                if (LogUtils.isDebug( s_logger )) {
                    LogUtils.debug( s_logger, s_className, FUNCNAME_EVENT_ERROR, "State [%s] => State [%s].", this, state );
                }
                return state;
            }
            public String toString()
            {
                return "state_initialized";
            }
        };
        
        // Validate state
        state_validate = new State( State.STATE_VALIDATE )
        {
            public State event_next()
            {
                State state = setState( state_response );
                state.m_isDone = false;
                state.m_isClientDataNeeded = false;
                state.m_isClientDataAvailable = true;
                state.m_response = null;
                state.m_error = AuthenticationState.FAILURE;
                takeSnapshot();
                if (LogUtils.isDebug( s_logger )) {
                    LogUtils.debug( s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state );
                }
                return state;
            }
            public State event_error()
            {
                State state = setState( state_error );
                state.m_isDone = true;
                state.m_isClientDataNeeded = false;
                state.m_isClientDataAvailable = false;
                state.m_response = null;
                state.m_error = AuthenticationState.FAILURE;
                takeSnapshot();
                if (LogUtils.isDebug( s_logger )) {
                    LogUtils.debug( s_logger, s_className, FUNCNAME_EVENT_ERROR, "State [%s] => State [%s].", this, state );
                }
                return state;
            }
            public String toString()
            {
                return "state_validate";
            }
        };
        
        // Response state
        state_response = new State( State.STATE_RESPONSE )
        {
            public State event_next()
            {
                State state = setState( state_done );
                state.m_isDone = true;
                state.m_isClientDataNeeded = false;
                state.m_isClientDataAvailable = false;
                state.m_response = null;
                state.m_error = AuthenticationState.SUCCESS;
                takeSnapshot();
                if (LogUtils.isDebug( s_logger )) {
                    LogUtils.debug( s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state );
                }
                return state;
            }
            public State event_error()
            {
                State state = setState( state_error );
                state.m_isDone = true;
                state.m_isClientDataNeeded = false;
                state.m_isClientDataAvailable = false;
                state.m_response = null;
                state.m_error = AuthenticationState.FAILURE;
                takeSnapshot();
                if (LogUtils.isDebug( s_logger )) {
                    LogUtils.debug( s_logger, s_className, FUNCNAME_EVENT_ERROR, "State [%s] => State [%s].", this, state );
                }
                return state;
            }
            public String toString()
            {
                return "state_response";
            }
        };

        // Done state
        state_done = new State( State.STATE_DONE )
        {
            public String toString()
            {
                return "state_done";
            }
        };
        
        // Error state
        state_error = new State( State.STATE_ERROR )
        {
            public String toString()
            {
                return "state_error";
            }
        };
    }
    
    /**
     * Initialize the current state based on the supplied state information.
     * <p>A null state information indicates an uninitialized state.
     * 
     * @param snapshot An AuthenticationHandlerStateSnapshot object containing the state information.
     * @return A reference to the current state object.
     */
    private State initState(final AuthenticationHandlerStateSnapshot snapshot)
    {
        if (snapshot == null) {
            // Uninitialized state
            m_state = state_uninitialized;
            return m_state;
        }
        // Create the state object based on the state marker
        final int state = snapshot.getState();
        State newState = null;
        switch (state) {
            case State.STATE_UNINITIALIZED:
                newState = state_uninitialized;
                break;
            case State.STATE_INITIALIZED:
                newState = state_initialized;
                break;
            case State.STATE_VALIDATE:
                newState = state_validate;
                break;
            case State.STATE_RESPONSE:
                newState = state_response;
                break;
            case State.STATE_DONE:
                newState = state_done;
                break;
            case State.STATE_ERROR:
            default:
                newState = state_error;
                break;
        }
        // Update the data for the new state
        newState.m_isDone = snapshot.isDone();
        newState.m_isClientDataNeeded = snapshot.isClientDataNeeded();
        newState.m_isClientDataAvailable = snapshot.isClientDataAvailable();
        newState.m_response = snapshot.getResponse();
        newState.m_error = snapshot.getError();
        // Update the current state
        m_state = newState;
        // Return the current state
        return m_state;
    }
    
    /**
     * Initialize the transient fields of the authentication handler during construction or deserialization.
     * <p>The process involves the following:</p>
     * <p>- Initialize all the other transient fields.</p>
     * <p>- Initialize the state object based on the saved state snapshot.</p>
     */
    private void initTransientFields()
    {
        // Exception handler -- transient
        m_errHandler = new BasicExceptionHandler( s_logger, s_className );
        // Initialize all the states; the order is important!
        initStates();
        // Initialize the current state based on the saved snapshot
        initState(m_snapshot);
    }
    /**
     * Save an instance of this type of object to an object stream.
     * @param out ObjectOutputStream from where the object is saved.
     * @throws IOException if I/O errors occur.
     */
    private void writeObject(final ObjectOutputStream out) 
            throws IOException
    {
        out.defaultWriteObject();
    }
    /**
     * Restore  an instance of this class from a persistent store.
     * @param in ObjectInputStream from which the object is read.
     * @throws IOException if I/O error occurs.
     * @throws ClassNotFoundException if object class is not found.
     */
    private void readObject(final ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Initialize the transient fields
        initTransientFields();
    }
    
    /**
     * <code>DigestAuthenticationHandlerImpl</code> is the constructor of the handler implementation.
     */
    public DigestAuthenticationHandlerImpl()
    {
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
        }
        // Initialize the member variables
        m_snapshot = null;
        // Initialize other transient fields
        initTransientFields();
        // Create and initialize the challenge generator
        m_gen = new ChallengeGenerator(ChallengeGenerator.Type.HTTP_DIGEST);
        setDefaultDirectives( m_gen );
        // Identity map (by default)
        m_mapper = new IdentityMap();
        // Initalize the state of the handler
        m_state.event_next();
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }

    @Override
    public void setDirective(String directive, String[] values)
    {
        if (LogUtils.isDebug( s_logger )) {
            LogUtils.debug( s_logger, s_className, FUNCNAME_SET_DIRECTIVE, "Directive [%s] set to value(s) [%s].", directive, LogUtils.strArryToString(values) );
        }
        m_gen.setDefaultDirective( directive, values );
    }
    
    /**
     * Set the default directives of the challenge generator.
     */
    private void setDefaultDirectives( final ChallengeGenerator gen )
    {
        // Set the nonce size
        m_gen.setNonceSize( 16 );
        // Create and set the QOP default directive
        m_gen.setDefaultDirective( "qop", new String[] {DigestAuthenticationHandlerImpl.DEFAULT_QOP} );
        // Create and set the algorithm default directive
        m_gen.setDefaultDirective( "algorithm", new String[] {DigestAuthenticationHandlerImpl.DEFAULT_ALGORITHM} );
        // Retrieve the default realm configured
        String realm = AccessorConfigUtils.getDefaultRealm();
        if ((realm != null) && (realm.length() > 0)) {
            m_gen.setDefaultDirective( "realm", new String[] {realm} );
        }
    }
    
    /**
     * <code>doGenerateChallenge</code> generates the authentication challenge for a new request.
     */
    private void doGenerateChallenge()
    {
        try {
            // Generate the challenge
            m_chal = m_gen.generateChallenge();
            m_state.m_response = m_chal.getChallenge();
            if (LogUtils.isDebug( s_logger )) {
                LogUtils.debug( s_logger, s_className, FUNCNAME_DO_GENERATE_CHALLENGE, "Challenge [%s] generated.", m_state.m_response );
            }
        }
        catch (final Exception e) {
            throw new ExtendedRuntimeException( "Unable to generate the authentication challenge.", AuthErrors.FAILURE, e );
        }
    }

    /**
     * <code>doGenerateAuthResponse</code> generates the data required for client-side authentication.
     */
    private void doGenerateAuthResponse()
    {
        m_state.m_response = m_resp.getChallenge();
        if (LogUtils.isDebug( s_logger )) {
            LogUtils.debug( s_logger, s_className, FUNCNAME_DO_GENERATE_AUTH_RESPONSE, "Authentication response [%s] generated.", m_state.m_response );
        }
    }
    
    /**
     * Generate an authentication server response to the client challenge response.
     * 
     * @param resp A Challenge object containing the supplied challenge response.
     * @param digest Authentication digest digest to be sent back to client.
     * @return An authentication challenge response (mutual authentication) of type Challenge.
     */
    private Challenge doGenerateAuthResponse(final Challenge resp, final byte[] digest)
    {
        if ((resp == null) || !(resp instanceof HttpDigestChallengeResponse))
            throw new InvalidCredentialException("Unable to interpret the challenge response.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
        //
        final HttpDigestChallengeResponse hcResp = (HttpDigestChallengeResponse)resp;            
        final String qop = hcResp.getQop();
        final String cnonce = hcResp.getCnonce();
        final String nonceCount = hcResp.getNonceCount();
        if (LogUtils.isDebug( s_logger )) {
            LogUtils.debug( s_logger, s_className, FUNCNAME_DO_GENERATE_AUTH_RESPONSE, "qop [%s]; cnonce [%s]; nc [%s].", qop, cnonce, nonceCount );
        }
        //
        final HttpDigestAuthResponse response = new HttpDigestAuthResponse();
        //
        if ((qop != null) && 
            (qop.equals(QOP_AUTH) || qop.equals(QOP_AUTH_INT))) {
            // If qop exists, the following directives must exist:
            //   - cnonce
            //   - nc
            if (cnonce == null) {
                throw new InvalidCredentialException("The credential parameter [cnonce] is not present.", 
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
            if (nonceCount == null) {
                throw new InvalidCredentialException("The credential parameter [nc] is not present.", 
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
            response.setDirective( "qop", new String[] {qop} );
        }
        //
        // Add the computed digest to the response
        if (cnonce != null) {
            response.setDirective( "cnonce", new String[] {cnonce} );
        }
        if (nonceCount != null) {
            response.setDirective( "nc", new String[] {nonceCount} );
        }
        try {
            response.setDirective( "rspauth", new String[] {new String(digest, "UTF8")} );
        }
        catch (final UnsupportedEncodingException e) {
            throw new ExtendedRuntimeException( "Returning digest could not be converted to a string.", AuthErrors.FAILURE, e );
        }
        //
        return response;
    }

    /**
     * <code>doStateInitialized</code> processes the event raised during state uninitialized.
     */
    private void doStateInitialized()
    {
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.entering( s_logger, s_className, FUNCNAME_DO_STATE_INITIALIZED, null );
        }
        // Generate the authentication challenge
        doGenerateChallenge();
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.exiting( s_logger, s_className, FUNCNAME_DO_STATE_INITIALIZED, null );
        }
    }

    /**
     * <code>doStateResponse</code> processes the event raised during state validate.
     */
    private void doStateResponse()
    {
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.entering( s_logger, s_className, FUNCNAME_DO_STATE_RESPONSE, null );
        }
        doGenerateAuthResponse();
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.exiting( s_logger, s_className, FUNCNAME_DO_STATE_RESPONSE, null );
        }
    }
    
    /**
     * Check to see if the supplied challenge response contains the valid digest challenge response data.
     * @param resp The supplied Challenge response.
     * @param digesturi The Request URI specified in the HTTP request.
     */
    private void doValidateChallengeResponse(final Challenge resp, final String digesturi)
    {
        if ((resp == null) || !(resp instanceof HttpDigestChallengeResponse))
            throw new InvalidCredentialException("Unable to interpret the challenge response.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
        // Check the initial challenge before the response
        if ((m_chal == null) || !(m_chal instanceof HttpDigestChallenge))
            throw new InvalidCredentialException("Invalid challenge or no challenge was issued.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);            
        //
        final HttpDigestChallengeResponse hcResp = (HttpDigestChallengeResponse)resp;
        final HttpDigestChallenge hcChal = (HttpDigestChallenge)m_chal;
        //
        String   value = hcResp.getResponse();
        if ((value == null) || (value.length() != 32)) {
            // Credential parameters "response" must be 32 characters long
            throw new InvalidCredentialException("The credential parameter [response] is not 16 bytes long.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
        }
        //
        // Credential parameter "digest-uri" or "uri" is required, if supplied;  its value must match the original Request-URI.
        if (digesturi != null) {
            value = hcResp.getDigestUri();
            if (value == null) {
                throw new InvalidCredentialException("The credential parameter [digest-uri] or [uri] is not present.",
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
            if (!digesturi.equals(value)) {
                throw new InvalidCredentialException("The credential parameter [digest-uri] or [uri] is invalid.",
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
        }
        //
        // Credential parameter "qop" is optional.
        // If supplied, its value must be one of the values in the challenge.
        // An unsupported qop directive value will be considered invalid.
        value = hcResp.getQop();        
        if (value != null) {
            String[] qops = hcChal.getQop();
            if ((qops == null) || (qops.length < 1)) {
                throw new InvalidCredentialException("The original challenge does not contain the challenge parameter [qop].", 
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
            boolean found = false;
            for (int i = 0; i < qops.length; i++) {
                if (value.equalsIgnoreCase(qops[i])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Supplied qop is invalid!
                throw new InvalidCredentialException("The credential parameter [qop] of value [" + value + "] is not supported.", 
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
        }
        //
        // Credential parameter "cnonce" is required.
        // If supplied its value must not be NULL.
        value = hcResp.getCnonce();        
        if (value == null) {
            throw new InvalidCredentialException("The credential parameter [cnonce] is not present.", 
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
        }
        //
        // Credential parameter "nc" is required, if qop is supplied.
        // If supplied its value must not be NULL.
        // If qop is not supplied, [nc] must not be supplied.
        value = hcResp.getNonceCount();
        String[] qops = hcChal.getQop();
        if ((qops != null) && (qops.length >= 1)) {
            // "qop" is present, "nc" must be present too
            if (value == null) {
                throw new InvalidCredentialException("The original challenge contains the challenge parameter [qop]; the challenge parameter [nc] must be present.", 
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
        }
        else {
            // "qop" is not present, "nc" must not be present either
            if (value != null) {
                throw new InvalidCredentialException("The original challenge does not contain the challenge parameter [qop]; the challenge parameter [nc] must not be present.", 
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }        
        }
        //
        // Credential parameter "realm" is optional.
        // If supplied, its value must be one of the realms in the challenge.
        value = hcResp.getRealm();
        if (value != null)
        {
            String[] realms = hcChal.getRealm();
            if ((realms == null) || (realms.length < 1)) {
                throw new InvalidCredentialException("The original challenge does not contain the challenge parameter [realm].", 
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
            boolean found = false;
            // Essentially support case sensitive realm check
            for (int i = 0; i < realms.length; i++)
            {
                if (value.equals(realms[i]))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                // Supplied realm is invalid!
                throw new InvalidCredentialException("The credential parameter [realm] of value [" + value + "] is not valid.", 
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
        }
        //
        // Credential parameter "nonce" is required.
        // If supplied, its value must match one issued via the initial challenge.
        value = hcResp.getNonce();        
        String nonce = hcChal.getNonce();
        if ((value == null) || (nonce == null))
        {
            throw new InvalidCredentialException("The credential parameter [nonce] is not present.", 
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
        }
        if (!value.equals(nonce))
        {
            throw new InvalidCredentialException("The credential parameter [nonce] is not valid.", 
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
        }
        //
        // Credential parameter "opaque" is optional.
        // If supplied, its value must match one issued via the initial challenge.
        value = hcResp.getOpaque();        
        String opaque = hcChal.getOpaque();
        if (opaque != null)
        {
            if (value == null)
            {
                throw new InvalidCredentialException("The credential parameter [opaque] is not present.", 
                            AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
            if (!value.equals(opaque))
            {
                throw new InvalidCredentialException("The credential parameter [opaque] is not valid.", 
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
        }
        //
        // Credential parameter "algorithm" is optional.
        // If supplied, its value must match one provided via the initial challenge.
        value = hcResp.getAlgorithm();        
        if (value != null) {
            String algorithm = hcChal.getAlgorithm();
            if (algorithm == null)
            {
                throw new InvalidCredentialException("The original challenge does not contain the challenge parameter [algorithm].", 
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
            if (!algorithm.equalsIgnoreCase(value))
            {
                // Supplied algorithm is invalid!
                throw new InvalidCredentialException("The credential parameter [algorithm] of value [" + value + "] is not valid.", 
                                                 AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
        }
    }
    
    /**
     * <code>doStateValidate</code> processes the event raised during state validate/response.
     * 
     * @param resp The supplied Challenge response.
     * @param optional The HTTP method name and, if available, the request URI specified in the HTTP request.
     */
    private Principal[] doStateValidate(final Challenge resp, final String... optional)
    {
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.entering( s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, null );
        }
        //
        // The method name is mandatory
        if (optional.length < 1) {
            throw new InvalidCredentialException("Credential parameter [Method] must be supplied.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
        }
        final String   method = optional[0];
        // The request URI is optional
        String requri = null;
        if (optional.length > 1) {
            requri = optional[1];
        }
        if (LogUtils.isDebug( s_logger )) {
            LogUtils.debug( s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, 
                            "HTTP method [%s]; request RUI [%s].", method, requri);
        }
        //
        if (resp == null) {
            throw new InvalidCredentialException("Credential is invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL); 
        }
        // Validate the challenge response: check the compliance and completeness of the response data
        doValidateChallengeResponse( resp, requri );
        
        // Retrieve the user name and digest
        final String[]  username = resp.getDirective( "username" );
        final String[]  digest = resp.getDirective( "response" );
        if (LogUtils.isDebug( s_logger)) {
            LogUtils.debug( s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, 
                            "username [%s]; digest [%s].",
                            LogUtils.strArryToString(username), LogUtils.strArryToString(digest));
        }
        if ((username == null) || (username.length < 1) ||
            (digest == null) || (digest.length < 1)) {
            throw new InvalidCredentialException("Credential is invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
        }
        
        String userName = null;
        String authzid = null;

        // Check if it is a surrogate auth and then look for the authzid
        if (m_surrogateAuth) {
            // Split the supplied name into the authn and authz names
            final String[] authName = Utilities.parseAuthNames( username[0] );
            userName = authName[0];
            if ((userName == null) || (userName.length() < 1)) {
                throw new InvalidCredentialException("Credential is invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL); 
            }
            if ((authzid == null) || (authzid.length() < 1)) {
                authzid = authName[1];
            }
        }
        else {
            userName = username[0];
        }
    
        // Set the authn principal
        setAuthnPrincipalName( userName );
        // Set the authz principal
        setAuthzPrincipalName( authzid );
        
        // Map username to authentication identity name
        String authid = null;
        try {
            final String alias = m_mapper.prep( userName );
            authid = m_mapper.map( alias );
        }
        catch (final Exception e) {
            throw new ExtendedRuntimeException( "Alias [" + userName + "] to auth id mapping failed.", AuthErrors.MAP_ERROR, e );
        }
        
        // Set the mapped authn principal
        setAuthnPrincipalName( authid );
        
        // Create the digest strategy
        final Digester  strategy = new HttpDigestDigester( HttpDigestDigester.Type.HTTP_DIGEST_MD5_AUTH );
        
        // Create the call back handler
        DigestCallbackHandler handler = null;
        // Create the authenticator
        try {
            if (LogUtils.isDebug( s_logger )) {
                LogUtils.debug( s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, "Authenticating the digest..." );
            }
            final DigestAuthenticator   authenticator = new DigestAuthenticator( strategy );
            final Map<String, String> digestCtx = new HashMap<String, String>(4);
            digestCtx.put("method", method);
            if (requri != null) {
                digestCtx.put("uri", requri);
            }
            handler = new DigestCallbackHandler( username[0], resp, digestCtx, authid );
            byte[] rawCred = null;
            try {
                rawCred = digest[0].getBytes( "UTF8" );
            }
            catch (final UnsupportedEncodingException e) {
                throw new InvalidCredentialException( "Digest can not be converted to byte array.",
                                                  AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL, e);
            }
            authenticator.authenticate( handler, rawCred );
            if (LogUtils.isDebug( s_logger )) {
                LogUtils.debug( s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, "The digest is authenticated." );
            }
            // Authentication succeeded; generate authentication information response
            byte[] respDigest = null;
            try {
                final Digester respDigester = new HttpDigestDigester( HttpDigestDigester.Type.HTTP_DIGEST_MD5_RSPAUTH );
                respDigest = respDigester.digest( handler );
            }
            catch (final Exception e) {
                throw new ExtendedRuntimeException( "Unable to generate an authentication information response.", AuthErrors.FAILURE, e);
            }
            // Generate authentication challenge response to the client
            m_resp = doGenerateAuthResponse( resp, respDigest );
        }
        finally {
            if (handler != null) {
                handler.destroy();
            }
        }
        
        String mappedAuthzid = null;
        // Map authzid to authorization identity name
        try {
            if ((authzid != null) && (authzid.length() > 0)) {
                final String alias = m_mapper.prep( authzid );
                mappedAuthzid = m_mapper.map( alias );
            }
        }
        catch (final Exception e) {
            throw new ExtendedRuntimeException( "Alias [" + authzid + "] to auth id mapping failed.", AuthErrors.MAP_ERROR, e );
        }
        
        // Set the authn and authz principals
        setAuthnPrincipalName( authid );
        setAuthzPrincipalName( mappedAuthzid );
        
        // Creating principals
        final Principal[]   result = new Principal[2];
        // Creating the authentication principal
        try {
            if (authid != null) {
                result[0] = AuthenticationUtil.resolvePrincipal( authid );
            }
        }
        catch (final Exception e) {
            throw new ExtendedRuntimeException( "Principal name  [" + authid + "] resolve failed.", 
                                            AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL, e );
        }
        // Creating the authorization principal
        try {
            if (mappedAuthzid != null) {
                result[1] = AuthenticationUtil.resolvePrincipal( mappedAuthzid );
            }
        }
        catch (final Exception e) {
            throw new ExtendedRuntimeException( "Principal name  [" + mappedAuthzid + "] resolve failed.",
                                            AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL, e );
        }
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.exiting( s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, new Object[] {result[0], result[1]} );
        }
        return result;
    }
    
    @Override
    public String getResponseData()
    {
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.entering( s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, null );
        }
        try {
            if (!m_state.m_isClientDataAvailable) {
                throw new ExtendedRuntimeException( "Unable to generate client data because the handler does not expect it.", AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE );
            }
            String response = null;
            if (m_state.getState() == State.STATE_INITIALIZED) {
                doStateInitialized();
                response = m_state.m_response;
            }
            else if (m_state.getState() == State.STATE_RESPONSE) {
                doStateResponse();
                response = m_state.m_response;
            }
            else {
                throw new ExtendedRuntimeException( "Illegal state in the handler.", AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE );
            }
            m_state.event_next();
            if (LogUtils.isTrace( s_logger )) {
                LogUtils.exiting( s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, new Object[] {response} );
            }
            return response;
        }
        catch (final ExtendedRuntimeException e) {
            m_errHandler.handle( e );
            m_state.event_error();
        }
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.exiting( s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, new Object[] {null} );
        }
        return null;
    }
    
    @Override
    public void pushData(final String data, final String... optional) throws CsiException
    {
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.entering( s_logger, s_className, FUNCNAME_PUSH_DATA, new Object[] {data} );
        }
        final AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
        try {
            if (!m_state.m_isClientDataNeeded) {
                throw new ExtendedRuntimeException( "Unable to process the client data because the handler does not expect it.", AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED );
            }
            if (m_state.getState() == State.STATE_VALIDATE) {
                // Parse the supplied data to create a challenge response
                final HttpDigestChallengeResponse   resp = HttpDigestChallengeResponse.parseChallenge( data );
                long starttime = ahm.collectLoginTimeMetrics( 0L );
                try {
                    m_holder = doStateValidate( resp, optional );
                } finally {
                    ahm.collectLoginTimeMetrics(starttime);
                }
            }
            else {
                throw new ExtendedRuntimeException( "Illegal state in the handler.", AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED );
           }
            m_state.event_next();
        }
        catch (final InvalidCredentialException e) {
            m_errHandler.handle( e );
            m_state.event_error();
            m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
            m_state.takeSnapshot();
        }
        catch (final ExtendedRuntimeException e) {
            m_errHandler.handle( e );
            m_state.event_error();
        }
        finally {
            // valid credentials move the handler to the response state, which is done with SUCCESS once the response is sent
            if (m_state.m_error == AuthenticationState.SUCCESS || m_state.getState() == State.STATE_RESPONSE) {
               ahm.collectLoginMetrics(true);
            } else {
               ahm.collectLoginMetrics(false);
            }
        }
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.exiting( s_logger, s_className, FUNCNAME_PUSH_DATA, null );
        }
    }
    
    @Override
    public AuthenticationToken getAuthenticationToken()
    {
        AuthenticationToken token = null;
        if (m_state.getState() == State.STATE_DONE)
        {
            // Capture the authentication result
            final String authid = AuthenticationUtil.getPrincipalName(m_holder[0]);
            final String authzid = AuthenticationUtil.getPrincipalName(m_holder[1]);
            final AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
            final long starttime = ahm.collectUCTimeMetrics( 0L );
            final OcsJaasPrincipal ocsJaasPcpl = AuthenticationUtil.performUCActions( m_holder[0], m_holder[1], m_state.m_error, s_authContext, m_clientInfo );
            ahm.collectUCTimeMetrics(starttime);
            if (ocsJaasPcpl == null) {
                ahm.collectUCSetupMetrics(false);
            } else {
                ahm.collectUCSetupMetrics(true);
            }            
            try {
                final AuthenticationTokenVerifier verifier =  AuthenticationTokenVerifier.getInstance();
                token = verifier.verifiable( authid, authzid, true, m_state.m_error, s_authContext, m_clientInfo, ocsJaasPcpl );
            }
            catch (final Exception e) {
                m_errHandler.handle( new ExtendedRuntimeException( "Unable to create a verifiable authentication token.", AuthErrors.AUTH_TOKEN_CREATION_FAILURE, e ) );
                token = new AuthenticationToken( authid, authzid, true, m_state.m_error, s_authContext, m_clientInfo, 0L, ocsJaasPcpl );
            }
        }
        else {
            AuthenticationUtil.performUCActions( this.getAuthnPrincipalName(), this.getAuthzPrincipalName(), s_authContext,
                                            m_clientInfo );
            try {
                final AuthenticationTokenVerifier verifier =  AuthenticationTokenVerifier.getInstance();
                token = verifier.verifiable( null, null, false, m_state.m_error, s_authContext, m_clientInfo, null );
            }
            catch (final Exception e) {
                m_errHandler.handle( new ExtendedRuntimeException( "Unable to create a verifiable authentication token.", AuthErrors.AUTH_TOKEN_CREATION_FAILURE, e ) );
                token = new AuthenticationToken( null, null, false, m_state.m_error, s_authContext, m_clientInfo, 0L, null );
            }
        }
        return token;
    }
    
    @Override
    public boolean isClientDataAvailable()
    {
        return m_state.m_isClientDataAvailable;
    }
    
    @Override
    public boolean isClientDataNeeded()
    {
        return m_state.m_isClientDataNeeded;
    }
    
    @Override
    public boolean isDone()
    {
        return m_state.m_isDone;
    }

    @Override
    public HTTPMechanism getMechanism() {
        return HTTPMechanism.DIGEST;
    }

    @Override
    public void setMechanism(HTTPMechanism mechanism) {
        // Do nothing
    }
    
    @Override
    public void setAuthIdMap(final AuthIdMap mapper) {
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.entering( s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, new Object[] {mapper} );
        }
        m_mapper = mapper;
        if (LogUtils.isTrace( s_logger )) {
            LogUtils.exiting( s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, null );
        }
    }

    @Override
    public void setSurrogateAuth(final boolean enable) {
        m_surrogateAuth = enable;
    }
    
    @Override
    public String toString()
    {
        return s_className;
    }
    
    // Instance variables
    /**
     * The handler maintains a set of member variables directly impacting the state of the handler.
     * For instance if the state changes, one or more of the variables will change accordingly. These variables are non-transient by definition.
     * When new State transition is made, the state of these instance variables must be saved passing new values to the State Event implementation.
     * The state of internal variables is saved by taking a snapshot
     * (by encapsulating the variables in a separate object), so that it can be re-initialized on deserialization.
     */
    private AuthenticationHandlerStateSnapshot m_snapshot = null;
    // AuthIdMap object         -- non-transient
    private AuthIdMap               m_mapper = null;
    // Push response object
    private Challenge               m_resp = null;
    // Principal array
    private Principal[]             m_holder = null;
    // Digest challenge generator
    private ChallengeGenerator      m_gen = null;
    // Client challenge object
    private Challenge               m_chal = null;
    // Surrogate flag
    private boolean                 m_surrogateAuth = false;

}
