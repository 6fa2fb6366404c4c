package oracle.ocs.csi.authentication.handlers.impl.sasl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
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
import oracle.ocs.csi.authentication.framework.SASLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SASLMechanism;
import oracle.ocs.csi.authentication.handlers.AuthenticationHandlerStateSnapshot;
import oracle.ocs.csi.authentication.handlers.impl.ProtocolInfoCollector;
import oracle.ocs.csi.authentication.handlers.impl.digest.Challenge;
import oracle.ocs.csi.authentication.handlers.impl.digest.ChallengeGenerator;
import oracle.ocs.csi.authentication.handlers.impl.digest.CramMD5Digester;
import oracle.ocs.csi.authentication.handlers.impl.digest.DigestAuthenticator;
import oracle.ocs.csi.authentication.handlers.impl.digest.Digester;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.DigestCallbackHandler;
import oracle.ocs.csi.authentication.handlers.impl.map.IdentityMap;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthHandlerMetricsUtil;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;
import oracle.ocs.csi.impl.OcsJaasPrincipal;

/**
 * The authentication handler for the CRAM-MD5 SASL mechanism.<br><br>
 *
 * <b>Supported directives</b><br>
 * This implementation class does not support any directives.
 * 
 * <b>Note:</b> This is not a thread safe implementation class.
 */

public class CRAMAuthenticationHandlerImpl 
    extends ProtocolInfoCollector implements SASLAuthenticationHandler
{
    private static final long serialVersionUID = 8692142332203472605L;

    //class name for logger
    private static final String s_className = CRAMAuthenticationHandlerImpl.class.getName();

    /**
     * The logger.
     */
    private static Logger s_logger = Logger.getLogger(s_className);
    
    // Constants
    /**
     * Constant for function name.
     */
    private static final String FUNCNAME_XTOR = "CRAMAuthenticationHandlerImpl";
    
    /**
     * Constant for function name. 
     */
    private static final String FUNCNAME_PARSE_DATA = "parseData";

    /**
     * Constant for function name. 
     */
    private static final String FUNCNAME_PUSH_DATA = "pushData";

    /**
     * Constant for function name. 
     */
    private static final String FUNCNAME_GET_RESPONSE_DATA = "getResponseData";

    /**
     * Constant for function name. 
     */
    private static final String FUNCNAME_DO_GENERATE_CHALLENGE = "doGenerateChallenge";
    
    /**
     * Constant for function name. 
     */
    private static final String FUNCNAME_DO_STATE_INITIALIZED = "doStateInitialized";
    
    /**
     * Constant for function name. 
     */
    private static final String FUNCNAME_DO_STATE_VALIDATE = "doStateValidate";
    
    /**
     * Constant for function name. 
     */
    private static final String FUNCNAME_SET_AUTH_ID_MAP = "setAuthIdMap";
    
    /**
     * Constant for function name. 
     */
    private static final String FUNCNAME_EVENT_NEXT = "event_next";
    
    /**
     * Constant for function name. 
     */
    private static final String FUNCNAME_EVENT_ERROR = "event_error";
        
	private static  AuthenticationContext s_authContext  = new AuthenticationContext();
	
	static{
		s_authContext.put(ProtocolAuthentication.SASL);	
		s_authContext.put(SASLMechanism.CRAM_MD5);
		s_authContext.put(AuthenticationType.PASSWORD);
		s_authContext.put(AuthenticationProtocol.SASL_CRAM_MD5);
	}
    
    /**
     * Reference to the exception handler.
     * Transient; it is recreated after deserialization.
     */
    private transient ExceptionHandler m_errHandler = null;
    
    /**
     * Reference to the state universe comprised of 
     * <ul>
     *      <li>state_uninitialized</li>
     *      <li>state_initialized</li>
     *      <li>state_validate</li>
     *      <li>state_done</li>
     *      <li>state_error</li>
     * </ul>
     * Transient; the states are rebuilt from the snapshot after deserialization.
     */
    private transient State state_uninitialized, state_initialized, 
                            state_validate, state_done, state_error;
    
    /**
     * Reference to the current state.
     * Transient; it is restored from the snapshot after deserialization.
     */
    private transient State m_state;
    
    /**
     * Snapshot of the current state, kept for serialization.
     */
    private AuthenticationHandlerStateSnapshot m_snapshot;
    
    /**
     * The class representing the internal states and the callback routines.
     */
    private class State
    {
        /**
         * State codes.
         */
        public static final int STATE_UNINITIALIZED = 0;
        public static final int STATE_INITIALIZED   = 1;
        public static final int STATE_VALIDATE      = 2;
        public static final int STATE_DONE          = 3;
        public static final int STATE_ERROR         = 4;
        
        protected int m_state;
        
        // Ctor
        public State(int state)
        {
            m_state = state;
        }
        
        // Default state transition callback methods
        // Subclasses must override these methods as appropriate.
        public State event_next()
        {
            return null;
        }
        
        public State event_error()
        {
            return null;
        }
        
        protected State setState(State state)
        {
            CRAMAuthenticationHandlerImpl.this.m_state = state;
            return CRAMAuthenticationHandlerImpl.this.m_state;
        }
        
        protected void takeSnapshot()
        {
            State state = CRAMAuthenticationHandlerImpl.this.m_state;
            CRAMAuthenticationHandlerImpl.this.m_snapshot = 
                new AuthenticationHandlerStateSnapshot(
                        state.m_state, 
                        state.m_isDone, state.m_isClientDataNeeded, state.m_isClientDataAvailable, 
                        state.m_response, state.m_error);
        }
        
        public int getState()
        {
            return m_state;
        }
        
        public boolean          m_isDone               = false;
        public boolean          m_isClientDataNeeded   = false;
        public boolean          m_isClientDataAvailable= false;
        public String           m_response             = null;
        public AuthenticationState      m_error                = null;
    }
    
    /**
     * Maps aliases to auth ids.
     */
    private AuthIdMap                   m_mapper;
    
    /**
     * Holds the challenge issued by the challenge generator; its nonce is
     * needed to verify the digest sent by the client.
     */
    private Challenge                   m_chal;
    
    /**
     * Holds 
     * <ul>
     *      <li>The 1st element - The authentication principal</li>
     *      <li>The 2nd element - The authorization principal</li>
     * </ul>
     */
    private Principal[]                    m_holder;

    /**
     * Reference to the <code>ChallengeGenerator</code> which will be used
     * to generate a <code>Challenge</code> upon protocol exchange.
     */
    private ChallengeGenerator          m_gen;    
    
    /**
     * Surrogate authentication flag.
     */
    private boolean                     m_surrogateAuth;
    
    /**
     * Initializer.
     */
    private void initStates()
    {        
        // Define states and their transitions
        state_uninitialized = new State(State.STATE_UNINITIALIZED)
        {
            @Override
            public State event_next()
            {
                State state = setState(state_initialized);
                state.m_isDone                = false;
                state.m_isClientDataNeeded      = false;
                state.m_isClientDataAvailable   = true;
                state.m_response                = null;
                state.m_error                   = AuthenticationState.FAILURE;
                takeSnapshot();
                
                if (LogUtils.isDebug(s_logger))
                {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);
                }
                
                return state;
            }
            
            @Override
            public String toString()
            {
                return "state_uninitialized";
            }
        };

        state_initialized = new State(State.STATE_INITIALIZED)
        {
            @Override
            public State event_next()
            {
                State state                      = setState(state_validate);
                state.m_isDone                = false;
                state.m_isClientDataNeeded      = true;
                state.m_isClientDataAvailable   = false;
                state.m_response                = null;
                state.m_error                   = AuthenticationState.FAILURE;
                takeSnapshot();
                
                if (LogUtils.isDebug(s_logger))
                {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);
                }
                
                return state;
            }
            
            @Override
            public State event_error()
            {
                State state                      = setState(state_error);
                state.m_isDone                = true;
                state.m_isClientDataNeeded      = false;
                state.m_isClientDataAvailable   = false;
                state.m_response                = null;
                state.m_error                   = AuthenticationState.FAILURE;
                takeSnapshot();
                
                if (LogUtils.isDebug(s_logger))
                {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR, "State [%s] => State [%s].", this, state);
                }
                
                return state;
            }
            
            @Override
            public String toString()
            {
                return "state_initialized";
            }
        };

        state_validate = new State(State.STATE_VALIDATE)
        {
            @Override
            public State event_next()
            {
                State state = setState(state_done);
                
                state.m_isDone                = true;
                state.m_isClientDataNeeded      = false;
                state.m_isClientDataAvailable   = false;
                state.m_response                = null;
                state.m_error                   = AuthenticationState.SUCCESS;
                takeSnapshot();
                
                if (LogUtils.isDebug(s_logger))
                {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);
                }

                return state;
            }
            
            @Override
            public State event_error()
            {
                State state                      = setState(state_error);
                state.m_isDone                = true;
                state.m_isClientDataNeeded      = false;
                state.m_isClientDataAvailable   = false;
                state.m_response                = null;
                state.m_error                   = AuthenticationState.FAILURE;
                takeSnapshot();
                
                if (LogUtils.isDebug(s_logger))
                {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR, "State [%s] => State [%s].", this, state);
                }

                return state;
            }
            
            @Override
            public String toString()
            {
                return "state_validate";
            }
        };

        state_done = new State(State.STATE_DONE)
        {
            @Override
            public String toString()
            {
                return "state_done";
            }
        };

        state_error = new State(State.STATE_ERROR)
        {
            @Override
            public String toString()
            {
                return "state_error";
            }
        };
    }
    
    /**
     * State initializer based on the snapshot state.
     * @param snapshot The current state snapshot. If null, it initializes to STATE_UNINITIALIZED.
     * @return The current state.
     */
    private State initState(AuthenticationHandlerStateSnapshot snapshot)
    {
        if (snapshot == null)
        {
            m_state = state_uninitialized;
            return m_state;
        }
        
        int stateCode   = snapshot.getState();
        State newState = null;
        switch (stateCode)
        {
            case State.STATE_UNINITIALIZED :
                newState = state_uninitialized; break;
            case State.STATE_INITIALIZED :
                newState = state_initialized; break;
            case State.STATE_VALIDATE :
                newState = state_validate; break;
            case State.STATE_DONE :
                newState = state_done; break;
            case State.STATE_ERROR :
                newState = state_error; break; 
            default:
                newState = state_error;
        }
        
        newState.m_isDone                = snapshot.isDone();
        newState.m_isClientDataNeeded      = snapshot.isClientDataNeeded();
        newState.m_isClientDataAvailable   = snapshot.isClientDataAvailable();
        newState.m_response                = snapshot.getResponse();
        newState.m_error                   = snapshot.getError();
        
        m_state = newState;
        return m_state;
    }
    
    private void initTransientFields()
    {
        m_errHandler = new BasicExceptionHandler(s_logger, s_className);
        this.initStates();
        
        // Initialize state
        this.initState(m_snapshot);
    }
    
    /**
     * Serialization support.
     * @throws IOException If writing to the stream fails.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out. defaultWriteObject();
    }
    
    /**
     * Deserialization support.
     * @throws IOException If reading from the stream fails.
     * @throws ClassNotFoundException 
     */
    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException 
    {
        in.defaultReadObject();
        this.initTransientFields();
        // Deserialization by design bypasses the ctor.
    }
    
    // Ctor
    /**
     * Ctor.
     */
    public CRAMAuthenticationHandlerImpl()
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
        }
        m_snapshot  = null;
        this.initTransientFields();
        this.m_gen      = new ChallengeGenerator(ChallengeGenerator.Type.CRAM_MD5);
        this.m_mapper   = new IdentityMap();
        m_state.event_next();
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }
    
    /**
     * <b>CRAM-MD5</b><br>
     * Generates the challenge and stores it as the response of the current state.
     *  
     * @throws ExtendedRuntimeException If failed to generate a challenge.
     */
    private void doGenerateChallenge()
    {
        try
        {
            m_chal = m_gen.generateChallenge();
            m_state.m_response = m_chal.getChallenge();
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_GENERATE_CHALLENGE, "Challenge [%s] generated.", m_state.m_response);
            }

        }catch(Exception e)
        {
            throw new ExtendedRuntimeException("Unable to generate a nonce.", AuthErrors.FAILURE, e);
        }
    }
    
    /**
     * Challenge the auth initiator with a nonce.
     * @throws ExtendedRuntimeException On challenge failure.
     */
    private void doStateInitialized()
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_DO_STATE_INITIALIZED, null);
        }
        doGenerateChallenge();
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_STATE_INITIALIZED, null);
        }
    }

    /**
     * Maps the user name, authenticates the digest and resolves the principals.
     * @param name The user name, optionally carrying an authzid when surrogate auth is enabled.
     * @param cred The digest sent by the client.
     * @return [0] - The authentication principal, [1] - The authorization principal.
     */
    private Principal[] doStateValidate(String name, String cred)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, null);
        }
        
        // Validate data
        if (name == null || name.length() < 1 || cred == null)
        {
            throw new InvalidCredentialException("Credential is invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
        }
        
        if (LogUtils.isDebug(s_logger))
        {
            LogUtils.debug(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, "username [%s]; digest [%s].", name, cred);
        }
        
        // Set the alias name in the authentication name. The authentication name may be changed subsequently if authzid
        // exists.
        setAuthnPrincipalName(name);
        
        // Authentication ID and authorization ID
        String uzername = null;
        String authzid = null; 
        if (m_surrogateAuth)
        {
            // Collects the authenticator and the authorizer resulting from
            // the principal name and the authorization identifier.
            String[] authName = Utilities.parseAuthNames(name);
            
            uzername = authName[0];
            // Check usernanme
            if (uzername == null || uzername.length() < 1)
            {
                throw new InvalidCredentialException("Credential is invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
            }
            
            authzid = authName[1];
        }else
        {
            uzername = name;
        }
        
        // Update the authentication name with the principal
        setAuthnPrincipalName(uzername);
        
        // Update the authorization name with the authzid
        setAuthzPrincipalName(authzid);

        String authid = null;
                
        // Perform the map
        try
        {
            String alias = m_mapper.prep(uzername);
            
            authid      = m_mapper.map(alias);
            
            // Update the authentication name with authid
            setAuthnPrincipalName(authid);
            
        }catch(Exception e)
        {
            throw new ExtendedRuntimeException("Alias [" + uzername + "] to auth id mapping failed.", AuthErrors.MAP_ERROR, e);
        }
        // Validate the CRAM-MD5 digest
        
        Digester strategy           = new CramMD5Digester();
        DigestCallbackHandler handler = null;
        byte[] rawCred = null;
        
        // Perform the login
        try
        {
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, "Authenticating the digest...");
            }
            
            DigestAuthenticator authenticator = new DigestAuthenticator(strategy);
            
            handler = new DigestCallbackHandler(name, m_chal, authid);
            rawCred = SASLUtils.toBytes(cred);
            authenticator.authenticate(handler, rawCred);
            
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, "The digest is authenticated.");
            }
            
        }finally
        {
            if (handler != null)
            {
                handler.destroy();
            }
            if (rawCred != null)
            {
                Utilities.destroyBytes(rawCred);
            }
        }
        
        // Mapped authzid
        Principal[] result = new Principal[2];
        String mappedAuthzid = null;
        
        try
        {
            if (authzid != null && authzid.length() > 0)
            {
                String alias = m_mapper.prep(authzid);
                
                mappedAuthzid     = m_mapper.map(alias);
            }
            
        }catch(Exception e)
        {
            throw new ExtendedRuntimeException("Alias [" + authzid + "] to auth id mapping failed.", AuthErrors.MAP_ERROR, e);
        }
        
        // Update the authentication name with authid
        setAuthnPrincipalName(authid);
        
        // Update the authorization name with authzid
        setAuthzPrincipalName(mappedAuthzid);
        
        try
        {
            // Resolve authentication principal.
            if (authid != null)
            {
                result[0] = AuthenticationUtil.resolvePrincipal(authid);
            }
            
        }catch(Exception e)
        {
            throw new ExtendedRuntimeException(
                    "Principal name  [" + uzername + "] resolve failed.", 
                    AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL, e);
        }
        
        try
        {
            // Resolve authorization principal.
            if (mappedAuthzid != null)
            {
                result[1] = AuthenticationUtil.resolvePrincipal(mappedAuthzid);
            }
        }catch(Exception e)
        {
            throw new ExtendedRuntimeException(
                    "Principal name  [" + mappedAuthzid + "] resolve failed.", 
                    AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL, e);
        }
        
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, new Object[]{result[0], result[1]});
        }
        
        return result;
    }
    
    /**
     * Invoked by the client code to get the response data.
     * In the initialized state, the challenge (nonce) is generated and returned.
     * 
     * @return The response data, or null on error. <code>m_isDone</code> will indicate whether this method will continue to generate data.
     */
    public byte[] getResponseData()
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, null);
        }
        try
        {
            if (!m_state.m_isClientDataAvailable)
            {
                throw new ExtendedRuntimeException("Unable to generate client data because the handler does not expect it.", 
                                            AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE);
            }

            String response = null;

            // Sanity check before proceeding
            // The challenge can only be issued in the initialized state.
            if (m_state.getState() != State.STATE_INITIALIZED)
            {
                throw new ExtendedRuntimeException("Illegal state in the handler.", 
                                            AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE);
            }
            
            this.doStateInitialized();
            response = m_state.m_response;
            m_state.event_next();
            
            if (LogUtils.isTrace(s_logger))
            {
                LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, new Object[]{response});
            }

            byte[] responseData = null;
            try
            {
                responseData = (response != null) ? response.getBytes("UTF8") : null;
            }catch (UnsupportedEncodingException e)
            {
                throw new ExtendedRuntimeException("Response data could not be converted to byte array.", 
                        AuthErrors.FAILURE, e);
            }
            
            return responseData;
        }catch (ExtendedRuntimeException e)
        {
            m_errHandler.handle(e);
            m_state.event_error();
            
            if (LogUtils.isTrace(s_logger))
            {
                LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, new Object[]{null});
            }
            
            return null;
        }
    }
    
    public AuthenticationToken getAuthenticationToken()
    {
    	AuthenticationToken token = null;
    	
		if (m_state.getState() == State.STATE_DONE )
		{
			String authid = AuthenticationUtil.getPrincipalName(m_holder[0]);  
			String authzid = AuthenticationUtil.getPrincipalName(m_holder[1]); 
									
    		AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
    		
    		long starttime = ahm.collectUCTimeMetrics(0);
    		OcsJaasPrincipal ocsJaasPcpl = AuthenticationUtil.performUCActions(m_holder[0], m_holder[1], m_state.m_error, s_authContext, this.m_clientInfo);
    		ahm.collectUCTimeMetrics(starttime);
    		
    		if (ocsJaasPcpl == null)
    			ahm.collectUCSetupMetrics(false);
    		else
    			ahm.collectUCSetupMetrics(true);
    		
  			try
			{
				AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
				token = verifier.verifiable(authid, authzid, true, m_state.m_error, s_authContext,this.m_clientInfo, ocsJaasPcpl); 		
			}catch(Exception e)
			{
		        m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.", 
                        AuthErrors.AUTH_TOKEN_CREATION_FAILURE, e));		
		        
		        token = new AuthenticationToken(authid, authzid, true, m_state.m_error, s_authContext,this.m_clientInfo, 0, ocsJaasPcpl);
			}
  		
		}else
		{ 
			AuthenticationUtil.performUCActions(getAuthnPrincipalName(), getAuthzPrincipalName(), s_authContext, this.m_clientInfo);
			  	
			try
			{
				AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
				token = verifier.verifiable(null, null, false, m_state.m_error, s_authContext,this.m_clientInfo, null);

			}catch(Exception e)
			{
		        m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.", 
		                                                                AuthErrors.AUTH_TOKEN_CREATION_FAILURE, e));		
		       
		        token = new AuthenticationToken(null, null, false, m_state.m_error, s_authContext,this.m_clientInfo, 0, null);
			}
		}
		
    	return token;
    }
    
    /**
     * Indicates whether the auth handler has any data to be processed by the client.
     * @return Whether data is available.
     */
    public boolean isClientDataAvailable()
    {
        return m_state.m_isClientDataAvailable;
    }
    
    /**
     * Indicates whether the auth handler expects the authenticating party to to send information.
     * @return The flag which indicates whether client data is needed to pushed.
     */
    public boolean isClientDataNeeded()
    {
        return m_state.m_isClientDataNeeded;
    }
    
    /**
     * Indicates whether the handler is done with its processing.
     * @return Whether the processing is done.
     */
    public boolean isDone()
    {
        return m_state.m_isDone;
    }
    
    /**
     * Getter for the authentication mechanisms.
     * @return The authentication mechanism.
     */
    public SASLMechanism getMechanism()
    {
        return SASLMechanism.CRAM_MD5;
    }

    /**
     * Get username and digest from the data resulting from a CRAM-MD5 protocol.
     * @param data The data containing the username and digest
     * @return [0] - Username, [1] - Digest.
    */
    private String[] parseData(String data)
    {
        String[] creds = new String[2];
            
        // Find the last white space
        int idx = data.lastIndexOf(' ');
        if (idx == -1)
        {
            creds[0] = data;
            creds[1] = null;
        }else
        {
            creds[0] = data.substring(0, idx);
            if (idx+1 < data.length())
            {
                creds[1] = data.substring(idx + 1);
            }else
            {
                creds[1] = "";
            }
        }
        if (LogUtils.isDebug(s_logger))
        {
            LogUtils.debug(s_logger, s_className, FUNCNAME_PARSE_DATA, "Parsed username and digest [%s].", LogUtils.strArryToString(creds));
        }
        return creds;     
    }
    
    /**
     * <b>Server</b><br>
     * Pushes the data from the client to the mechanism.
     * @param data  The UTF-8 encoded username and digest sent by the client.
     * @throws CsiException As declared by the handler interface.
     */
    public void pushData(byte[] data)
        throws CsiException
    {
        String authData = null;

        // Convert the byte array
        try
        {
            authData = new String(data, "UTF8");
        }catch (UnsupportedEncodingException e)
        {
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_PUSH_DATA, 
                        "Input data could not be converted to a valid string.  Detail [\n%s\n].", StackTracer.getStackTrace(e));
            }
        }
        
        pushData(authData);
    }
    
    /**
     * Pushes the data from the client to the mechanism.
     * Errors are reported through the handler state rather than thrown.
     * @param data  The username and digest sent by the client.
     * @throws CsiException As declared by the handler interface.
     */
    private void pushData(String data)
        throws CsiException
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA, new Object[]{data});
        }
       
        AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
        try
        {
            if (!m_state.m_isClientDataNeeded)
            {
                throw new ExtendedRuntimeException("Unable to process the client data because the handler does not expect it.", 
                        AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);
            }
        
            // Sanity check before proceeding
            // Client data is only accepted in the validate state.
            if (m_state.getState() != State.STATE_VALIDATE)
            {
                throw new ExtendedRuntimeException("Illegal state in the handler.", 
                                                        AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);
            }
            
            
            String[] creds  = parseData(data);
            String name     = creds[0];
            String cred     = creds[1];
            
            long starttime = ahm.collectLoginTimeMetrics(0);
            try
            {
	            m_holder = doStateValidate(name, cred);
            }finally
            {
            	ahm.collectLoginTimeMetrics(starttime);
            }
            m_state.event_next();
            
        }catch (InvalidCredentialException e)
        {
            m_errHandler.handle(e);
            m_state.event_error();
            m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
            m_state.takeSnapshot();
            // This is a failed auth; it is reported through the state, not thrown.
        }catch (ExtendedRuntimeException e)
        {
            // Process the exception in the exception handler
            m_errHandler.handle(e);
            m_state.event_error();
        }finally
        {
            if (m_state.m_error == AuthenticationState.SUCCESS)
            {
                ahm.collectLoginMetrics(true);
        	}else
            {
            	ahm.collectLoginMetrics(false);
        	}
        }
        
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
        }
    }

    public void setMechanism(SASLMechanism mechanisms)
    {
        // no-op        
    }

    public void setDirective(String directive, String[] values)
    {
        // no-op        
    }
    
    public void setAuthIdMap(AuthIdMap mapper)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, new Object[]{mapper});
        }
        m_mapper = mapper;
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, null);
        }
    }

    public void setSurrogateAuth(boolean enable)
    {
        m_surrogateAuth = enable;
    }
    
    @Override
    public String toString()
    {
        return s_className;
    }
}
