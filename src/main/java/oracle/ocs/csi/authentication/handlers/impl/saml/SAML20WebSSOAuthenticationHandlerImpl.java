package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.csi.AuthenticationContext;
import oracle.csi.AuthenticationProtocol;
import oracle.csi.AuthenticationState;
import oracle.csi.AuthenticationToken;
import oracle.csi.CsiException;
import oracle.csi.Principal;
import oracle.ocs.authentication.csi.util.AuthenticationUtil;
import oracle.ocs.csi.authentication.framework.AuthIdMap;
import oracle.ocs.csi.authentication.framework.SAMLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SAMLProfile;
import oracle.ocs.csi.authentication.handlers.AuthenticationHandlerStateSnapshot;
import oracle.ocs.csi.authentication.handlers.impl.ProtocolInfoCollector;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.map.IdentityMap;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthHandlerMetricsUtil;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;
import oracle.ocs.csi.impl.OcsJaasPrincipal;

/**
 * <p>
 * SAML authentication handler SAML 2.0 Web SSO profile implementation.
 *</p>
 *
 * <p>
 * <b><i>IMPORTANT</i></b>: the handler implementation is a stateful implementation.
 *</p>
 *
 * <p>
 * This implementation is serializable. It relies on default Java object serialization mechanism and
 * the methods writeObject(ObjectOutputStream out) and readObject(ObjectInputStream in).
 * </p>
 * <p>
 * The state of an object is captured in a serializable state representation class  
 * <code>AuthenticationHandlerStateSnapshot</code>. Transient objects initializations are additionally 
 * handled in the state restoration method <code>initTransientFields</code>.
 *</p>
 *
 * <p>
 * The push data operation injects the client data into the  authentication handler.
 *</p>
 * <p>
 * The get response data operation get the response content that should be sent to the client.
 *</p>
 * <p>
 * The authentication handler processor goes through the following stages of authentication processing:
 *<ul>
 *<li>uninitialized: the object is being created.</li>
 *<li>initialized: the object is ready to generate the SAML request to be sent to the client.</li>
 *<li>validate: the object is waiting for the client data (SAML response) to be pushed in.</li>
 *<li>done: the object has successfully completed client data processing and the associated authentication token is in place.</li>
 *</ul>
 *</p>
 * <p>
 * If there has been an error during processing the object will switch to the error state.
 *<ul>
 * <li>error: the object has encountered an error from which it cannot recover so the processing is terminated.</li>
 *</ul>
 *</p>
 * 
 * <p>
 * <b><i>IMPORTANT</i></b>: 
 * The implementation is caching all object state data which is not a transient or static data.
 *</p>
 */
public class SAML20WebSSOAuthenticationHandlerImpl extends ProtocolInfoCollector implements SAMLAuthenticationHandler {
	/**
	 * Serial version id.
	 */
	private static final long serialVersionUID = -10002700902505251L;
	
	/**
	 * Class name of the implementation
	 */
	private static final String s_className = SAML20WebSSOAuthenticationHandlerImpl.class.getName();

	/**
	 * Logger instance
	 */
	private static Logger s_logger = Logger.getLogger(s_className);
	
	/**
	 * Function names
	 */
	private static final String FUNCNAME_XTOR                  = "SAML20WebSSOAuthenticationHandlerImpl";
	private static final String FUNCNAME_SET_ID                = "setId";
	private static final String FUNCNAME_PUSH_DATA             = "pushData"; 
	private static final String FUNCNAME_GET_RESPONSE_DATA     = "getResponseData";
	private static final String FUNCNAME_DO_STATE_INITIALIZED  = "doStateInitialized";
	private static final String FUNCNAME_DO_STATE_VALIDATE     = "doStateValidate";
	private static final String FUNCNAME_SET_AUTH_ID_MAP       = "setAuthIdMap";
	private static final String FUNCNAME_EVENT_NEXT            = "event_next";
	private static final String FUNCNAME_EVENT_ERROR           = "event_error";

	/**
	 * Base authentication context for this handler implementation type used during the generation of an
	 * authentication token. It holds the handler type specific authentication parameters:
	 * 
	 * <ul>
	 * <li><code>ProtocolAuthentication.SAML20</code></li>
	 * <li><code>SAMLProfile.WEB_SSO</code></li>
	 * <li><code>AuthenticationProtocol.SAML_WEB_SSO</code></li>
	 * </ul>
	 */
	private static AuthenticationContext s_authContext = new AuthenticationContext();
	static {
		s_authContext.put(ProtocolAuthentication.SAML20);
		s_authContext.put(SAMLProfile.WEB_SSO);
		s_authContext.put (AuthenticationProtocol.SAML_WEB_SSO);
	}

	/**
     * Custom exception class for auth handler authentication failures.
     */
    private static class AuthenticationFailureException extends ExtendedRuntimeException {
		/**
		 * Serial version id.
		 */
		private static final long serialVersionUID = -7450990592189732671L;

		public AuthenticationFailureException(String msg, AuthErrors err) {
			super(msg);
			m_err = err;
		}

		public AuthenticationFailureException(String msg, AuthErrors err, Throwable e) {
			super(msg, e);
			m_err = err;
		}
	}

    /**
	 * Exception handler
	 */
	private transient ExceptionHandler m_errHandler = null;
	
	/**
	 * Generic state family class. Not to be directly instantiated.
	 */
	private class State {
		public static final int STATE_UNINITIALIZED = 0;
		public static final int STATE_INITIALIZED   = 1;
		public static final int STATE_VALIDATE		= 2;
		public static final int STATE_DONE          = 3;
		public static final int STATE_ERROR         = 4;
		protected int m_state;
		
		/**
		 * Constructor
		 * @param state state ordinal
		 */
		public State(int state) {
			m_state = state;
		}
		
		public State event_next() {
			return null;
		}
		
		public State event_error() {
			return null;
		}
		
		protected State setState(State state) {
			SAML20WebSSOAuthenticationHandlerImpl.this.m_state = state;
			return SAML20WebSSOAuthenticationHandlerImpl.this.m_state;
		}
		
		protected void takeSnapshot() {
			State    state    = SAML20WebSSOAuthenticationHandlerImpl.this.m_state;
			/*
			 * Take snapshot based on the state.
			 */
			m_snapshot = new AuthenticationHandlerStateSnapshot(
					state.getState(),
					state.m_isDone,
					state.m_isClientDataNeeded,
					state.m_isClientDataAvailable,
					state.m_response, 
					state.m_error);
		}
		
		public int getState() {
			return m_state;
		}
		
		public boolean m_isDone = false;
		public boolean m_isClientDataNeeded = false;
		public boolean m_isClientDataAvailable = false;
		public String  m_response = null;
		public AuthenticationState   m_error = null;
	};

    /**
     * Handler state snapshot used for handler state persistence
     */
	private AuthenticationHandlerStateSnapshot m_snapshot;
	
	/**
	 * State families in possible values.
	 * 
	 *  uninitialized --next--> initialized --next--> validate --next--> done
	 *                               |                    |
	 *                               +-------error--------+-------------> error
	 */
	private transient State state_uninitialized;
	private transient State state_initialized;
	private transient State state_validate;
	private transient State state_done;
	private transient State state_error;

	/**
	 * Current working state of the handler.
	 */
	private transient State m_state;

	/**
	 * Creates the handler state objects.
	 */
	private void initStates() {
		/*
		 * Handler state uninitialized ready to be created.
		 */
		state_uninitialized = new State(State.STATE_UNINITIALIZED) {
			@Override
			public State event_next() {
				final String XFUNCNAME = FUNCNAME_EVENT_NEXT;
				/*
				 * Transition into the state: initialized.
				 */
				State state = setState(state_initialized);
				state.m_isDone = false;
				state.m_isClientDataNeeded = false;
				state.m_isClientDataAvailable = true;
				state.m_response = null;
				state.m_error = AuthenticationState.FAILURE;
				takeSnapshot();
				if(LogUtils.isDebug(s_logger)) {
					LogUtils.debug(s_logger, s_className, XFUNCNAME, "State [%s] => State [%s].", this, state);
				}
				return state;
			}
			
			public String toString() {
				return "state_uninitialized";
			}
		};
		/*
		 * Handler state initialized.
		 */
		state_initialized = new State(State.STATE_INITIALIZED) {
			@Override
			public State event_next() {
				final String XFUNCNAME = FUNCNAME_EVENT_NEXT;
				/*
				 * Transition into the state: validate.
				 */
				State state = setState(state_validate);
				state.m_isDone = false;
				state.m_isClientDataNeeded = true;
				state.m_isClientDataAvailable = false;
				state.m_response = null;
				state.m_error = AuthenticationState.FAILURE;
				takeSnapshot();
				if(LogUtils.isDebug(s_logger)) {
					LogUtils.debug(s_logger, s_className, XFUNCNAME, "State [%s] => State [%s].", this, state);
				}
				return state;
			}
			
			@Override
			public State event_error() {
				final String XFUNCNAME = FUNCNAME_EVENT_ERROR;
				/*
				 * Transition into the state: error.
				 */
				State state = setState(state_error);
				state.m_isDone = true;
				state.m_isClientDataNeeded = false;
				state.m_isClientDataAvailable = false;
				state.m_response = null;
				state.m_error = AuthenticationState.FAILURE;
				takeSnapshot();
				if(LogUtils.isDebug(s_logger)) {
					LogUtils.debug(s_logger, s_className, XFUNCNAME, "State [%s] => State [%s].", this, state);
				}
				return state;
			}
			
			public String toString() {
				return "state_initialized";
			}
		};
		/*
		 * Handler state validate.
		 */
		state_validate = new State(State.STATE_VALIDATE) {
			@Override
			public State event_next() {
				final String XFUNCNAME = FUNCNAME_EVENT_NEXT;
				/*
				 * Transition into the state: done.
				 */
				State state = setState(state_done);
				state.m_isDone = true;
				state.m_isClientDataNeeded = false;
				state.m_isClientDataAvailable = false;
				state.m_response = null;
				state.m_error = AuthenticationState.SUCCESS;
				takeSnapshot();
				if(LogUtils.isDebug(s_logger)) {
					LogUtils.debug(s_logger, s_className, XFUNCNAME, "State [%s] => State [%s].", this, state);
				}
				return state;
			}
			@Override
			public State event_error() {
				final String XFUNCNAME = FUNCNAME_EVENT_ERROR;
				/*
				 * Transition into the state: error.
				 */
				State state = setState(state_error);
				state.m_isDone = true;
				state.m_isClientDataNeeded = false;
				state.m_isClientDataAvailable = false;
				state.m_response = null;
				state.m_error = AuthenticationState.FAILURE;
				takeSnapshot();
				if(LogUtils.isDebug(s_logger)) {
					LogUtils.debug(s_logger, s_className, XFUNCNAME, "State [%s] => State [%s].", this, state);
				}
				return state;
			}
			
			public String toString() {
				return"state_validate";
			}
		};
		/*
		 * Handler state done.
		 */
		state_done = new State(State.STATE_DONE) {
			@Override
			public String toString() {
				return "state_done";
			}
		};
		/*
		 * Handler state error.
		 */
		state_error = new State(State.STATE_ERROR) {
			@Override
			public String toString() {
				return "state_error";
			}
		};
	}

	/**
	 * Initialize current state of the handler from the given handler state snapshot.
	 * Should be called upon restoring the handler from the snapshot.
	 */
	private State initState(AuthenticationHandlerStateSnapshot snapshot) {
		if(snapshot == null) {
			m_state = state_uninitialized;
			return m_state;
		}
		int state = snapshot.getState();
        State state_ = null;
		switch(state) {
		case State.STATE_UNINITIALIZED:
			state_ = state_uninitialized;
			break;
		case State.STATE_INITIALIZED:
			state_ = state_initialized;
			break;
		case State.STATE_VALIDATE:
			state_ = state_validate;
			break;
		case State.STATE_DONE:
			state_ = state_done;
			break;
		case State.STATE_ERROR:
			state_ = state_error;
			break;
		default:
			// unknown state ordinal falls back to the error state
			state_ = state_error;
			break;
		}
		/*
		 * Initialize the snapshot data
		 */
		state_.m_isDone                = snapshot.isDone();
		state_.m_isClientDataNeeded    = snapshot.isClientDataNeeded();
		state_.m_isClientDataAvailable = snapshot.isClientDataAvailable();
		state_.m_response              = snapshot.getResponse();
		state_.m_error                 = snapshot.getError();
		/*
		 * Restore the corresponding working State object
		 */
		m_state = state_;
		return m_state;
	}
	/**
	 * Should be called to initialize the object's transient state fields prior to using the object.
	 */
	private void initTransientFields() {
		/*
		 * Initialize the exception handler.
		 */
		m_errHandler = new BasicExceptionHandler(s_logger, s_className);
		/* 
		 * Every reference after this point assumes proper initialization of the error handler.
		 */
		/*
		 * Process in sequential order.
		 */
		initStates();
		initState(m_snapshot);
		try {
			initCore(m_id);
		} catch (Exception e) {
			m_errHandler.handle(e);
			m_state.event_error();
		}
	}
	
	/**
	 * Custom write object method.
	 * @param out output stream
	 * @throws IOException
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * Custom read object method.
	 * @param in input stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void  readObject(java.io.ObjectInputStream  in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		/*
		 * Once the default read is performed initialize transient fields.
		 */
		initTransientFields();
	}
	
	/**
	 * Id mapper used for performing authentication id mapping.
	 */
	private AuthIdMap m_mapper = null; 
	
    /**
	 * SAML 2.0 engine API.
	 */
	private transient SPCore m_core = null;

    /**
	 * Authenticated Principal holder.
	 */
	private Principal m_holder = null;

	/**
	 *  Provider profile identity string.
	 */
	private String m_id = null;

	/**
	 *  Id of the SAML request sent; the response must answer it.
	 */
	private String m_requestId = null;
	
	/**
	 * Default handler implementation constructor.
	 */
	public SAML20WebSSOAuthenticationHandlerImpl() {
		final String XFUNCNAME = FUNCNAME_XTOR;
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, XFUNCNAME, null);
		}
		m_snapshot = null;
		initTransientFields();
		m_mapper   = new IdentityMap();
		/*
		 * Transition to initialized state.
		 */
		m_state.event_next();
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, XFUNCNAME, null);
		}
	}

	@Override
	public String getResponseData() {
		final String XFUNCNAME = FUNCNAME_GET_RESPONSE_DATA;
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, XFUNCNAME, null);
		}
		try {
			if(!m_state.m_isClientDataAvailable) {
				throw new ExtendedRuntimeException("Unable to generate client data because the handler does not expect it.", 
					AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE);
			}
			String response = null;
			/*
			 * Expected state: initialized
			 */
			switch(m_state.getState()) {
			case State.STATE_INITIALIZED:
				/*
				 * Expected state. Get the SAML request.
				 */
				doStateInitialized();
				/*
				 * Exit processing with the state propagated response saml request to send to the client
				 */
				response = m_state.m_response;
				/*
				 * Transition to the "validate" state.
				 */
				m_state.event_next();
				if(LogUtils.isTrace(s_logger)) {
					LogUtils.exiting(s_logger, s_className, XFUNCNAME, new Object[] {response});
				}
		        return response;
			default:
				/*
				 * We are in an unexpected state.
				 */
				throw new ExtendedRuntimeException("Illegal state in the handler.", 
					AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE);
			}
		} catch (ExtendedRuntimeException e) {
			m_errHandler.handle(e);
			m_state.event_error();
		}
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, XFUNCNAME, new Object[] {null});
		}
        return null;
	}
	
	/**
	 * Actual performer of the initialized stage action.
	 */
	private void doStateInitialized() {
		final String XFUNCNAME = FUNCNAME_DO_STATE_INITIALIZED;
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, XFUNCNAME, null);
		}
		OutputStream output = new ByteArrayOutputStream();
		Map<String, String> outmap = new HashMap<String, String>(8);	
		try {
			m_core.processSamlWebSsoStep_1(output, outmap);
			/*
			 * Put response message representing the request to send to the http post engine.
			 */
			String request = output.toString();
			m_requestId = outmap.get("samlp:AuthnRequest.ID");
			/**
			 * Generate the authentication request from the data passed:
			 * 1 SAML request string, 2 destination, 3 request ID
			 */
			String response = HttpPostBindingUtils.makeHttpPostRequest(request,
					    outmap.get("samlp:AuthnRequest.Destination"),
					    outmap.get("samlp:AuthnRequest.ID"));
			/*
			 * Save the created SAML request to be sent to the client. 
			 */
			m_state.m_response = response;
		} finally {
			try {
				output.close();
			} catch (IOException e) {
				/*
				 * Ignore exception.
				 */
			}
		}
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, XFUNCNAME, null);
		}
	}
	
	
	/**
	 * Actual performer of the validate stage action.
	 * 
	 * Extracts the SAML response from the posted data, verifies it, maps the name id
	 * to an auth id and resolves the principal.
	 *  
	 * @param data response data posted by the client
	 */
	private void doStateValidate(String data) {
		final String XFUNCNAME = FUNCNAME_DO_STATE_VALIDATE;
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, XFUNCNAME, null);
		}
		/**
		 * Decode the data.
		 */
		Map<String, String> outmap = new HashMap<String, String>(8);
		HttpPostBindingUtils.getSamlResponseFromPostParams(data, outmap);
		String decodedData = outmap.get("SAMLResponse");
		if (decodedData == null || decodedData.length() < 1) {
			throw new AuthenticationFailureException("Response is empty.", 
					AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
		}
		InputStream input = null;
		try {
			/*
			 * Transform the response in  SAML response that can be verified.
			 */
			input = new ByteArrayInputStream(decodedData.getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
			throw new ExtendedRuntimeException("SAML response could not be converted to byte array.", 
				AuthErrors.FAILURE, e);
		}
		/*
		 * Verify the response.
		 */
		String uzer = null;
		try {
			Map<String, String> verifiables = new HashMap<String, String>(8);
			verifiables.put(SPCore.VERIFIABLE_REQUEST_ID, m_requestId);
			Map<String, String> output = new HashMap<String, String>(8);
			m_core.processSamlWebSsoStep_5(input, output, verifiables);
			uzer = output.get("saml:NameID");
		} catch (ExtendedRuntimeException e) {
			throw new AuthenticationFailureException("Unable to verify and validate the assertion.", 
				AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL, e);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				/*
				 * Ignore errors at this point in time.
				 */
			}
		}
		/*
		 * Process the username, map it to auth id.
		 */
		setAuthnPrincipalName(uzer);
		String authid     = null;
		try {
			String alias = m_mapper.prep(uzer);
			authid       = m_mapper.map(alias);
		} catch (Exception e) {
			throw new ExtendedRuntimeException("Alias [" + uzer + "] to auth id mapping failed.", 
				AuthErrors.MAP_ERROR, e);
		}
		setAuthnPrincipalName(authid);
		if(authid == null) {
			throw new AuthenticationFailureException("Alias [" + uzer + "] maps to no auth id.", 
				AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL);
		}
		try {
			m_holder = AuthenticationUtil.resolvePrincipal(authid);
		} catch (Exception e) {
			throw new ExtendedRuntimeException("Principal name  [" + authid + "] resolve failed.", 
				AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL, e);
		} 
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, XFUNCNAME, null);
		}
	}

	@Override
	public void pushData(String data) throws CsiException {
		final String XFUNCNAME = FUNCNAME_PUSH_DATA;
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, XFUNCNAME, new Object[] {data});
		}
		AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
		try{
			try {
				if(!m_state.m_isClientDataNeeded) {
					throw new ExtendedRuntimeException("Unable to process the client data because the handler does not expect it.",
										AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);
				}
				/*
				 * Expected state: validate
				 */
				switch (m_state.getState()) {
				case State.STATE_VALIDATE:
					/*
					 * Expected state. Verify the saml response.
					 */
					long starttime = ahm.collectLoginTimeMetrics(0);
					try{
						doStateValidate(data);
					}finally{
						ahm.collectLoginTimeMetrics(starttime);
					}
					/*
					 * Transition to the "done" state.
					 */
					m_state.event_next();
					break;
				default:
					/*
					 * We are in an unexpected state.
					 */
					throw new ExtendedRuntimeException("Illegal state in the handler.",
							AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);
				}
			} catch (final AuthenticationFailureException e) {
				m_errHandler.handle(e);
				m_state.event_error();
				/*
				 * Override the actual error state.
				 */
				m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
				m_state.takeSnapshot();
			} catch (final ExtendedRuntimeException e) {
				m_errHandler.handle(e);
				m_state.event_error();
			} 
		}finally{
			if(m_state.m_error == AuthenticationState.SUCCESS){
				ahm.collectLoginMetrics(true);
			}else{
				ahm.collectLoginMetrics(false);
			}
		}
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, XFUNCNAME, null);
		}
	}

	@Override
	public void setProfile(SAMLProfile profile) {
	}
	
	@Override
	public AuthenticationToken getAuthenticationToken() {
		AuthenticationToken token = null;
		if(m_state.getState() == State.STATE_DONE) {
			/*
			 * All is done so we are ready to return a verifiable authentication token.
			 */
			String authid = null;
			/*
			 * Resolve the minimal necessary entities to include in a token.
			 * The actual population of data of the token is delegated to the AuthenticationUtil class.
			 */
			authid = AuthenticationUtil.getPrincipalName(m_holder);
			/*Trigger User create action Before constructing an Authentication Token*/
			AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
			long starttime = ahm.collectUCTimeMetrics(0);
			OcsJaasPrincipal ocsJaasPcpl = AuthenticationUtil.performUCActions(m_holder, null, m_state.m_error, 
					s_authContext, m_clientInfo);
			ahm.collectUCTimeMetrics(starttime);
			if(ocsJaasPcpl == null) {
			    ahm.collectUCSetupMetrics(false);
			}
			else {
			    ahm.collectUCSetupMetrics(true);
			}
			try {
				AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
				/*
				 * Get and return the auth token.
				 */
				token = verifier.verifiable(authid, null, true, m_state.m_error, 
						s_authContext, m_clientInfo, ocsJaasPcpl);
			} catch (Exception e) {
				m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.", 
						AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
						e));
				token = new AuthenticationToken(authid, null, true, 
						m_state.m_error, s_authContext, m_clientInfo, 0, ocsJaasPcpl);
			}
		} else {
			
			//Trigger User Create action before constructing an Authentication Token when authentication is failed
			AuthenticationUtil.performUCActions(getAuthnPrincipalName(), getAuthzPrincipalName(),
					s_authContext, m_clientInfo);
			
			/*
			 * The authentication was not done, so the token carries no principal.
			 */
			try {
				AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
				/*
				 * Get and return the token.
				 */
				token = verifier.verifiable(null, null, false, m_state.m_error, 
						s_authContext, m_clientInfo,null);
			} catch (Exception e) {
				m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.", 
						AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
						e));
				token = new AuthenticationToken(null, null, false, 
						m_state.m_error, s_authContext, m_clientInfo, 0, null);
			}
		}
		return token;
	}

	@Override
	public boolean isClientDataAvailable() {
		return m_state.m_isClientDataAvailable;
	}

	@Override
	public boolean isClientDataNeeded() {
		return m_state.m_isClientDataNeeded;
	}

	@Override
	public boolean isDone() {
		return m_state.m_isDone;
	}

	@Override
	public void setId(String id) {
		final String XFUNCNAME = FUNCNAME_SET_ID;
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, XFUNCNAME, new Object[] {id});
		}
		m_id = id;
		if(LogUtils.isDebug(s_logger)) {
			LogUtils.debug(s_logger, s_className, XFUNCNAME, "SAML provider id set to value [%s].", id);
		}
		try {
			initCore(m_id);
		} catch (Exception e) {
			m_errHandler.handle(e);
			m_state.event_error();
		}
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, XFUNCNAME, null);
		}		
	}
	
	private void initCore(String id) throws Exception {
	    if(id == null) {
	        return;
	    }
		/*
		 * The id uniquely identifies this provider and is used to create the core engine for
		 * this specific provider configuration.
		 */
		if(m_core == null && id != null) {
			m_core = new SPCore(id);
		}
	}
	
	@Override
	public void setAuthIdMap(AuthIdMap mapper) {
		final String XFUNCNAME = FUNCNAME_SET_AUTH_ID_MAP;
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, XFUNCNAME, new Object[] {mapper});
		}
		m_mapper = mapper;
		if(LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, XFUNCNAME, null);
		}
	}


	@Override
	public String toString() {
		return s_className;
	}
}
