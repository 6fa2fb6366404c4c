/*
 * Runs the server side of a SyncML MD5 digest login as a small state machine held in inner State
 * objects. The constructor moves the handler to the initialized state. A caller then gets a nonce
 * with getResponseData (or supplies one through setNonce), pushes the client's Base64 digest and
 * name with pushData, fetches a next nonce, and reads the result through getAuthenticationToken.
 * Each transition copies the new state's id and flags into a serializable snapshot, so readObject
 * can rebuild the transient State objects and resume at the same step. Name lookup goes through an
 * AuthIdMap, and digest checking goes through a digester chosen by the MD5 version.
 */
package oracle.ocs.csi.authentication.handlers.impl.syncml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

import oracle.csi.AuthenticationContext;
import oracle.csi.AuthenticationState;
import oracle.csi.AuthenticationToken;
import oracle.csi.AuthenticationType;
import oracle.csi.CsiException;
import oracle.csi.Principal;
import oracle.ocs.authentication.csi.util.AuthenticationUtil;
import oracle.ocs.csi.authentication.framework.AuthIdMap;
import oracle.ocs.csi.authentication.framework.SyncMLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SyncMLAuthType;
import oracle.ocs.csi.authentication.handlers.AuthenticationHandlerStateSnapshot;
import oracle.ocs.csi.authentication.handlers.impl.ProtocolInfoCollector;
import oracle.ocs.csi.authentication.handlers.impl.digest.DigestAuthenticator;
import oracle.ocs.csi.authentication.handlers.impl.digest.Digester;
import oracle.ocs.csi.authentication.handlers.impl.digest.NonceGenerator;
import oracle.ocs.csi.authentication.handlers.impl.digest.SyncML10Digester;
import oracle.ocs.csi.authentication.handlers.impl.digest.SyncML11Digester;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.DigestCallbackHandler;
import oracle.ocs.csi.authentication.handlers.impl.map.IdentityMap;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthHandlerMetricsUtil;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;
import oracle.ocs.csi.impl.OcsJaasPrincipal;
import oracle.security.xmlsec.util.Base64;

/**
 * 
 * <p>
 * <b>Title:</b>
 * Oracle Communication Suite MD5 Authentication Handler Implementation
 * </p>
 * 
 * <p>
 * <b>Description:</b>
 * The implementation of the SyncML MD5 authentication handler.
 * <p/>
 * 
 */
public class MD5AuthenticationHandlerImpl extends ProtocolInfoCollector implements SyncMLAuthenticationHandler
{
	private static final long serialVersionUID = -1746671804295295632L;
	
	private static final String s_className = MD5AuthenticationHandlerImpl.class.getName();
	private static Logger s_logger = Logger.getLogger(s_className);
	/**
	 * Method names handed to the trace and debug log helpers so that entry, exit and debug lines
	 * name the method they come from.
	 */
	private static final String FUNCNAME_XTOR = "MD5AuthenticationHandlerImpl";
	private static final String FUNCNAME_PUSH_DATA = "pushData";
	private static final String FUNCNAME_GET_RESPONSE_DATA = "getResponseData";
	private static final String FUNCNAME_DO_GENERATE_NONCE = "doGenerateNonce";
	private static final String FUNCNAME_DO_STATE_INITIALIZED = "doStateInitialized";
	private static final String FUNCNAME_DO_STATE_NEXT_NONCE = "doStateNextNonce";
	private static final String FUNCNAME_DO_STATE_VALIDATE = "doStateValidate";
	private static final String FUNCNAME_SET_AUTH_ID_MAP = "setAuthIdMap";
	private static final String FUNCNAME_EVENT_NEXT = "event_next";
	private static final String FUNCNAME_EVENT_ERROR = "event_error";

	/**
	 * Filled once in the static block and shared by every instance; the constructor points
	 * m_authContext at one of these two by MD5 version.
	 */
	private static AuthenticationContext s_authContext_md5v10 = new AuthenticationContext();
	private static AuthenticationContext s_authContext_md5v11 = new AuthenticationContext();
			
	/**
	 * Transient, as are the State objects below: initTransientFields rebuilds them in both the
	 * constructor and readObject, and only m_snapshot carries the current step across
	 * serialization.
	 */
	private transient ExceptionHandler m_errHandler = null;
	
	private transient State state_uninitialized;
	private transient State state_initialized;
	private transient State state_validate;
	private transient State state_nextnonce;
	private transient State state_done;
	private transient State state_error;
	/**
	 * Current state, one of the six objects above once initTransientFields has run, replaced only
	 * through State.setState or initState.
	 */
	private transient State m_state;
	/**
	 * Copy of the current state's id and flags, retaken on every transition and again after the
	 * status override in pushData's credential catch.
	 */
	private AuthenticationHandlerStateSnapshot m_snapshot;

	/**
	 * One step of the machine. The anonymous subclasses in initStates override event_next and
	 * event_error for the transitions they allow. The base versions return null and leave the
	 * handler's state untouched, and the done and error states inherit them.
	 */
	private class State
    {
        public static final int STATE_UNINITIALIZED = 0;
        public static final int STATE_INITIALIZED   = 1;
        public static final int STATE_VALIDATE      = 2;
        public static final int STATE_NEXTNONCE     = 3;
        public static final int STATE_DONE          = 4;
        public static final int STATE_ERROR         = 5;
	
		/**
		 * This step's id, one of the constants above; initState matches a snapshot by it, and the
		 * public methods test it to decide what to do.
		 */
		protected int m_state;
		
		public State(int state)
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
		
		/**
		 * Writes the outer handler's current state rather than anything in this object, and
		 * returns it so the caller can set the flags of the state being entered.
		 */
		protected State setState(State state)
		{
			MD5AuthenticationHandlerImpl.this.m_state = state;
			return MD5AuthenticationHandlerImpl.this.m_state;
		}	

		/**
		 * Reads the outer current state, so when it is called right after setState it records the
		 * state just entered, not the one whose method is running.
		 */
		protected void takeSnapshot()
		{
			State state = MD5AuthenticationHandlerImpl.this.m_state;
			m_snapshot = new AuthenticationHandlerStateSnapshot(state.m_state,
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
		
        /**
         * Step flags, overwritten each time the state is entered; isDone, isClientDataNeeded and
         * isClientDataAvailable report them directly.
         */
        public boolean m_isDone = false;
        public boolean m_isClientDataNeeded = false;
        public boolean m_isClientDataAvailable = false;
        public String  m_response = null;
        public AuthenticationState m_error = null;  
    }

	/**
	 * Set to an IdentityMap by the constructor; setAuthIdMap replaces it, and doStateValidate uses
	 * whichever mapper is set when it runs.
	 */
	private AuthIdMap m_mapper = null;
	private AuthenticationContext m_authContext = null;
	private SyncMLAuthType m_type = null;
	/**
	 * Raw nonce bytes checked against the client's digest; set by doGenerateNonce or setNonce, and
	 * passed to Utilities.destroyBytes once validation returns.
	 */
	private byte[] m_nonce = null; // this only matters in state_validate
	/**
	 * Filled by doStateValidate: index 0 holds the authentication principal, and index 1 holds the
	 * authorization principal, or null when no authz id was given.
	 */
	private Principal[] m_holder = null; // this only matters in state_done
	private transient NonceGenerator m_gen = null;
	/**
	 * Set by setSurrogateAuth; when true, doStateValidate splits the login name into a user name
	 * and an authz id.
	 */
	private boolean m_surrogateAuth = false;
	
	static {
		s_authContext_md5v10.put(ProtocolAuthentication.SYNCML);
		s_authContext_md5v10.put(SyncMLAuthType.MD5_V10);
		s_authContext_md5v10.put(AuthenticationType.PASSWORD);

		s_authContext_md5v11.put(ProtocolAuthentication.SYNCML);
		s_authContext_md5v11.put(SyncMLAuthType.MD5_V11);
		s_authContext_md5v11.put(AuthenticationType.PASSWORD);		
	}
	
	/**
	 * Builds this handler's six state objects. The allowed moves are uninitialized to initialized,
	 * initialized to validate, validate to nextnonce, and nextnonce to done. Initialized, validate
	 * and nextnonce can also move to error, while done and error have no transitions of their own.
	 */
	private void initStates()
	{
		state_uninitialized = new State(State.STATE_UNINITIALIZED)
		{
			public State event_next()
			{
				// Entered once, from the constructor. The handler now has a nonce to hand out, so
				// only client data available is true.
				State state = setState(state_initialized);
				
				state.m_isDone = false;
		        state.m_isClientDataNeeded = false;
		        state.m_isClientDataAvailable = true;
		        state.m_response = null;
		        state.m_error = AuthenticationState.FAILURE;	
				
				takeSnapshot();	
				
				if (LogUtils.isDebug(s_logger))
				{
					LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT,
							"State [%s] => State [%s].",
							this, state);
				}
				
				return state;
			}

			public String toString()
			{
				return "state_uninitialized";
			}
		};

		state_initialized = new State(State.STATE_INITIALIZED)
		{
			public State event_next()
			{
				// Entered after the first nonce is issued or set; now the client's digest is
				// needed, and nothing is offered to the client.
				State state = setState(state_validate);
				
				state.m_isDone = false;
		        state.m_isClientDataNeeded = true;
		        state.m_isClientDataAvailable = false;
		        state.m_response = null;
		        state.m_error = AuthenticationState.FAILURE;	
				
				takeSnapshot();		
				
				if (LogUtils.isDebug(s_logger))
				{
					LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT,
							"State [%s] => State [%s].",
							this, state);
				}

				return state;
			}
			
			public State event_error()
			{
				// Each error transition marks the handler done with FAILURE and no data flowing
				// either way; pushData may replace that status afterwards.
				State state = setState(state_error);				
				
				state.m_isDone = true;
		        state.m_isClientDataNeeded = false;
		        state.m_isClientDataAvailable = false;
		        state.m_response = null;
		        state.m_error = AuthenticationState.FAILURE;
				
				takeSnapshot();		
				
				if (LogUtils.isDebug(s_logger))
				{
					LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR, 
							"State [%s] => State [%s].",
							this, state);
				}				

				return state;
			}

			public String toString()
			{
				return "state_initialized";
			}			
		};

		state_validate = new State(State.STATE_VALIDATE)
		{
			public State event_next()
			{
				// Entered after a valid digest. A next nonce is available, but the status stays
				// FAILURE until getResponseData hands it out.
				State state = setState(state_nextnonce);
				
				state.m_isDone = false;
		        state.m_isClientDataNeeded = false;
		        state.m_isClientDataAvailable = true;
		        state.m_response = null;
		        state.m_error = AuthenticationState.FAILURE;				
				
				takeSnapshot();	
				
				if (LogUtils.isDebug(s_logger))
				{
					LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT,
							"State [%s] => State [%s].",
							this, state);
				}				

				return state;
			}
			
			public State event_error()
			{
				State state = setState(state_error);
				
				state.m_isDone = true;
		        state.m_isClientDataNeeded = false;
		        state.m_isClientDataAvailable = false;
		        state.m_response = null;
		        state.m_error = AuthenticationState.FAILURE;	
				
				takeSnapshot();		
				
				if (LogUtils.isDebug(s_logger))
				{
					LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR, 
							"State [%s] => State [%s].",
							this, state);
				}				

				return state;
			}

			public String toString()
			{
				return "state_validate";
			}			
		};

		state_nextnonce = new State(State.STATE_NEXTNONCE)
		{
			public State event_next()
			{
				// The only transition that sets SUCCESS; it happens when getResponseData returns
				// the next nonce after a valid digest.
				State state = setState(state_done);				
				
				state.m_isDone = true;
		        state.m_isClientDataNeeded = false;
		        state.m_isClientDataAvailable = false;
		        state.m_response = null;
		        state.m_error = AuthenticationState.SUCCESS;				
				
				takeSnapshot();			
				
				if (LogUtils.isDebug(s_logger))
				{
					LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, 
							"State [%s] => State [%s].",
							this, state);
				}
				
				return state;
			}
			
			public State event_error()
			{
				State state = setState(state_error);	
				
				state.m_isDone = true;
		        state.m_isClientDataNeeded = false;
		        state.m_isClientDataAvailable = false;
		        state.m_response = null;
		        state.m_error = AuthenticationState.FAILURE;		
				
				takeSnapshot();			
				
				if (LogUtils.isDebug(s_logger))
				{
					LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR, 
							"State [%s] => State [%s].",
							this, state);
				}				

				return state;
			}
			
			public String toString()
			{
				return "state_nextnonce";
			}			
		};

		state_done = new State(State.STATE_DONE)
		{
			public String toString()
			{
				return "state_done";
			}			
		};

		state_error = new State(State.STATE_ERROR)
		{
			public String toString()
			{
				return "state_error";
			}			
		};
	}

	/**
	 * Picks the State object matching the snapshot id and copies the snapshot's flags into it, so
	 * a deserialized handler reports what it reported before. A null snapshot means a new handler,
	 * which starts uninitialized. An unknown id falls back to the error state but still takes the
	 * snapshot's flags.
	 */
	private State initState(AuthenticationHandlerStateSnapshot snapshot)
	{
		if (snapshot == null)
		{
			m_state = state_uninitialized;
			return m_state;
		}
		
		int stateId = snapshot.getState();
		State selected = null;
		switch (stateId)
		{
		case State.STATE_UNINITIALIZED:
		{
			selected = state_uninitialized;
		}
		break;
		
		case State.STATE_INITIALIZED:
		{
			selected = state_initialized;
		}
		break;
		
		case State.STATE_VALIDATE:
		{
			selected = state_validate;
		}
		break;
		
		case State.STATE_NEXTNONCE:
		{
			selected = state_nextnonce;
		}
		break;
		
		case State.STATE_DONE:
			selected = state_done;
			break;
			
		case State.STATE_ERROR:
			selected = state_error;
			break;
		
		default:
			selected = state_error;
		}
		
		selected.m_isDone = snapshot.isDone();
		selected.m_isClientDataNeeded = snapshot.isClientDataNeeded();
		selected.m_isClientDataAvailable = snapshot.isClientDataAvailable();
		selected.m_response = snapshot.getResponse();
		selected.m_error = snapshot.getError();			
		
		m_state = selected;	

		return m_state;
	}
	
	private void initTransientFields()
	{
		// Order matters here: initStates must create the State objects before initState can select
		// one of them.
		this.m_errHandler = new BasicExceptionHandler(s_logger, s_className);
		
		// Initialize states
		initStates();	
		
		// Restore state snapshot
		initState(m_snapshot);
		
		// Nonce generator
		m_gen = new NonceGenerator();
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Only non-transient fields are written. The step survives through m_snapshot, while the
		// State objects, error handler and nonce generator are rebuilt on read.
		out.defaultWriteObject(); // Do not serialize transients
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException
	{
		in.defaultReadObject(); // Do not deserialize transients

		// Without this call m_state would be null after deserialization, since transient fields
		// come back as their default values.
		initTransientFields();
	}

	/**
	 * Constructor.
	 * 
	 * @param type SyncML authentication type
	 * @see ProtocolInfoCollector
	 * 
	 */
	public MD5AuthenticationHandlerImpl(SyncMLAuthType type)
	{
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR,
					new Object[] {type});
		}		

		// A null snapshot makes initTransientFields start from the uninitialized state; the
		// event_next call below then moves to initialized and records the first snapshot.
		m_snapshot = null;
		
		// Initialize all transient members
		initTransientFields();
		
		// Determine the authentication type
		m_type = type;
		// Any type other than these two leaves m_authContext null.
		if (m_type == SyncMLAuthType.MD5_V10)
		{
			m_authContext = s_authContext_md5v10;
		}
		else if (m_type == SyncMLAuthType.MD5_V11)
		{
			m_authContext = s_authContext_md5v11;
		}
		
		// Use an identity map by default
		m_mapper = new IdentityMap();
		
		// Initialization is done here
		m_state.event_next(); 
		
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
		}
	}

	/**
	 * Get SyncML authentication type.
	 * 
	 * @return SyncML authentication type
	 * @see ProtocolInfoCollector
	 */
	public SyncMLAuthType getAuthType()
	{
		return m_type;
	}

	/**
	 * Generate a nonce internally
	 * side effect: sets the state response and m_nonce
	 */
	private void doGenerateNonce()
	{
		// The generator's string goes back to the client unchanged, and its Base64-decoded bytes
		// become m_nonce, so the digest is checked against exactly what was sent. Any failure is
		// rethrown as ExtendedRuntimeException with FAILURE, which getResponseData turns into the
		// error state.
		try {
			m_state.m_response = m_gen.generateString();
			m_nonce = Base64.fromBase64(m_state.m_response);
			if (LogUtils.isDebug(s_logger))
			{
				LogUtils.debug(s_logger, s_className, FUNCNAME_DO_GENERATE_NONCE,
						"Nonce [%s] generated.",
						LogUtils.byteArryToString(m_nonce));
			}
		}
		catch (Exception e) {
			throw new ExtendedRuntimeException(
					"Unable to generate a nonce.",
					AuthErrors.FAILURE,
					e);
		}
	}
	
	/**
	 * private method to initialize the handler.
	 */
	private void doStateInitialized()
	{
		// Same nonce generation as doStateNextNonce; the two differ only in the method name they
		// log.
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.entering(s_logger, s_className, FUNCNAME_DO_STATE_INITIALIZED, null);
		}

		doGenerateNonce();

		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_STATE_INITIALIZED, null);
		}
	}

	/**
	 * private method to generate the next nonce.
	 */
	private void doStateNextNonce()
	{
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.entering(s_logger, s_className, FUNCNAME_DO_STATE_NEXT_NONCE, null);
		}

		doGenerateNonce();

		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_STATE_NEXT_NONCE, null);
		}
	}

	/**
	 * private method to validate the credential.
	 */	
    private Principal[] doStateValidate(String name, String cred)
    {
		// Returns the principals stored in m_holder, or throws. Null or empty input raises
		// InvalidCredentialException, while mapping and resolve failures raise
		// ExtendedRuntimeException with their own codes. The authn and authz principal names are
		// updated step by step, so after a throw they hold the last value reached.
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.entering(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, null);
		}
		
		// Verify username
		if (name == null || name.length() < 1 || cred == null)
		{
			throw new InvalidCredentialException(
					"Credential is invalid.",
					AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
		}
		
		if (LogUtils.isDebug(s_logger))
		{
			LogUtils.debug(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE,
					"username [%s].",
					name);
		}

		// Preserve the (potentially) complex name
		setAuthnPrincipalName(name);
		String uzername = null;
		String authzid = null;
		
		if (m_surrogateAuth) {
			// Parse Aliases;
			String[] authName = Utilities.parseAuthNames(name);
			uzername = authName[0];
			if (uzername == null || uzername.length() < 1) {
				throw new InvalidCredentialException(
						"Credential is invalid.",
						AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
			}
			authzid = authName[1];
		} else {
			// Without surrogate, authzid stays null, so the authz mapping and the second principal
			// are skipped later.
			uzername = name;
		}		
		setAuthnPrincipalName(uzername);
		setAuthzPrincipalName(authzid);
		
		// Next get the authentication ID
		String authid = null;
		try {
			// prep runs before map, both here and for the authz id below.
			String alias = m_mapper.prep(uzername);
			authid = m_mapper.map(alias);
		}
		catch (Exception e)
		{
			throw new ExtendedRuntimeException(
					"Alias [" + uzername + "] to auth id mapping failed.",
					AuthErrors.MAP_ERROR,
					e);
		}
		
		// Next the access control ID
		// Done at the final step
		
		// Preserve the authentication ID
		setAuthnPrincipalName(authid);
		
		// Select digester
		Digester strategy = null;
		// MD5_V10 selects SyncML10Digester and MD5_V11 selects SyncML11Digester, matching the
		// context chosen in the constructor.
		if (m_type == SyncMLAuthType.MD5_V10)
		{
			strategy = new SyncML10Digester();
		}
		else if (m_type == SyncMLAuthType.MD5_V11)
		{
			strategy = new SyncML11Digester();
		}
		
		// Validate the digest
		DigestCallbackHandler handler = null;
		try
		{
			if (LogUtils.isDebug(s_logger))
			{
				LogUtils.debug(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE,
						"Authenticating the digest...");
			}
			DigestAuthenticator authenticator = new DigestAuthenticator(strategy);
			// The callback handler gets the full name as received, not the parsed user name,
			// together with the nonce and the mapped auth id.
			handler = new DigestCallbackHandler(name, m_nonce, authid);
			// The credential arrives Base64 encoded, and the authenticator works on the decoded
			// bytes.
			byte[] rawCred = Base64.fromBase64(cred);
			authenticator.authenticate(handler, rawCred);
			if (LogUtils.isDebug(s_logger))
			{
				LogUtils.debug(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE,
						"The digest is authenticated.");
			}
		}
		finally
		{
			// The handler is set only once its constructor returns; when it is set, the finally
			// clause destroys it whether authentication returned or threw.
			if (handler != null)
			{
				handler.destroy();
			}
		}
		
		// Get holder info
		Principal[] result = new Principal[2];

		// gets an access control ID from an AuthzID and preserve it
		String mappedAuthzid = null;
		try {
			// A null or empty authz id skips mapping, which leaves mappedAuthzid null and
			// result[1] unset.
			if (authzid != null && authzid.length()>0) {
				String alias = m_mapper.prep(authzid);
				mappedAuthzid = m_mapper.map(alias);				
			}
		}
		catch (Exception e)
		{
			throw new ExtendedRuntimeException(
					"Alias [" + authzid + "] to auth id mapping failed.",
					AuthErrors.MAP_ERROR,
					e);
		}		
		// Replaces the raw authz id set earlier with its mapped form, or with null.
		setAuthzPrincipalName(mappedAuthzid);
		
		// Authentication principal
		try
		{
			// A null authid leaves result[0] null; resolve errors are rethrown with an
			// invalid-principal code.
			if(authid != null)
				result[0] = AuthenticationUtil.resolvePrincipal(authid);
		}
		catch (Exception e)
		{
			throw new ExtendedRuntimeException(
					"Principal name  [" + authid + "] resolve failed.",
					AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL,
					e);
		}
		
		//Required for surrogate, it is null only for non-surrogate case.
		try {
			if (mappedAuthzid != null) {
				result[1] = AuthenticationUtil.resolvePrincipal(mappedAuthzid);
			}
		}
		catch (Exception e)
		{
			throw new ExtendedRuntimeException(
					"Principal name  [" + mappedAuthzid + "] resolve failed.",
					AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL,
					e);
		}
		
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE, new Object[] {result[0],result[1]});
		}
		
		return result;
	}	
	
	/**
	 * Authentication handlers in the server is more usually not required to
	 * generate any data for the client in the process of authentication.
	 * However, it is used to generate nonce.
	 * 
	 * @return A Base64 encoded string representation of a nonce.
	 */
	public String getResponseData()
	{
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.entering(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, null);
		}		

		try 
		{			
			// Only the initialized and nextnonce states set this flag, so a call at any other step
			// ends in the catch below.
			if (! m_state.m_isClientDataAvailable)
			{
				throw new ExtendedRuntimeException(
						"Unable to generate client data because the handler does not expect it.",
						AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE);
			}
			
			String response = null;
			// Both branches generate a fresh nonce. The state then advances from initialized to
			// validate, or from nextnonce to done.
			if (m_state.getState() == State.STATE_INITIALIZED)
			{
				doStateInitialized();
				response = m_state.m_response;
			}
			else if (m_state.getState() == State.STATE_NEXTNONCE)
			{
				doStateNextNonce();
				response = m_state.m_response;
			}
			else
			{
				throw new ExtendedRuntimeException(
						"Illegal state in the handler.",
						AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE);
			}
			
			m_state.event_next();
			
			if (LogUtils.isTrace(s_logger))
			{
				LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, new Object[] {response});
			}
			
			return response;
		}
		catch (ExtendedRuntimeException e)
		{
			// Errors are logged through the exception handler rather than thrown: the handler
			// moves to error and the caller gets null. In the done or error states the inherited
			// event_error changes nothing.
			m_errHandler.handle(e);
			m_state.event_error();
			
			if (LogUtils.isTrace(s_logger))
			{
				LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, new Object[] {null});
			}
			
			return null;
		}
	}
	
	/**
	 * Push the client credential to the authentication handler to check the
	 * authenticity.
	 * 
	 * @param cred Client credential to be checked. The data format is
	 * handler-specific.
	 * @param name Authentication principal name. The data format is
	 * handler-specific.
	 */
	public void pushData(String cred, String name) throws CsiException
	{
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA,
					new Object[] {"****", name});
		}

		AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
		
		try
		{		
			// Only the validate state needs client data, so a push before a nonce was issued, or a
			// second push, fails here.
			if (! m_state.m_isClientDataNeeded)
			{
				throw new ExtendedRuntimeException(
						"Unable to process the client data because the handler does not expect it.",
						AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);
			}
	
			if (m_state.getState() == State.STATE_VALIDATE)
			{
				// The first call yields a start value that the finally clause hands back, so login
				// time is recorded even when validation throws.
				long starttime = ahm.collectLoginTimeMetrics(0);
				try {
					// m_holder is set only when validation returns; a throw skips the nonce
					// cleanup and the transition below.
					m_holder = doStateValidate(name, cred);
				} finally {
					ahm.collectLoginTimeMetrics(starttime);
				}		
				// for security sake
				Utilities.destroyBytes(m_nonce);

				m_state.event_next();
			}
			else
			{
				throw new ExtendedRuntimeException(
						"Illegal state in the handler.",
						AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);
			}		
		}
		catch (InvalidCredentialException e)
		{
			// Catch clauses are tried in order, so credential failures land here. After
			// event_error the status is replaced with ERROR_INVALID_CREDENTIALS and the snapshot
			// is retaken, so a serialized handler keeps that status.
			m_errHandler.handle(e);
			m_state.event_error();
			m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
			m_state.takeSnapshot();
		}
		catch (ExtendedRuntimeException e)
		{
			m_errHandler.handle(e);
			m_state.event_error();
		}
		finally
		{
			// valid credentials move the handler to the next nonce state, which is done with SUCCESS once the nonce is sent
			if (m_state.m_error == AuthenticationState.SUCCESS || m_state.getState() == State.STATE_NEXTNONCE) {
				// After a valid push the state is nextnonce with the status still FAILURE, so the
				// state test is what counts the login as successful.
				ahm.collectLoginMetrics(true);
			} else {
				ahm.collectLoginMetrics(false);
			}		
		}
		
		if (LogUtils.isTrace(s_logger))
		{
			LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
		}
	}

	/**
	 * Stubbed out local authentication type. Does nothing.
	 * 
	 * @param type Local authentication type.
	 */
	public void setAuthType(SyncMLAuthType type)
	{
		// Do nothing
	}

	/**
	 * Sets the nonce from its Base64 string form.
	 * 
	 * @param nonce Nonce string
	 */
	public void setNonce(String nonce)
	{
		try {
			// Used instead of getResponseData for the first nonce. In the initialized state it
			// decodes a caller-supplied Base64 nonce and moves straight to validate, without
			// setting a response. From validate or nextnonce it moves to error, and in done or
			// error nothing changes.
			if (m_state.getState() != State.STATE_INITIALIZED)
			{
				throw new ExtendedRuntimeException(
						"Illegal state in the handler.",
						AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);
			}	
			
			m_nonce = Base64.fromBase64(nonce);
			m_state.event_next();
		} catch (ExtendedRuntimeException e)
		{
			m_errHandler.handle(e);
			m_state.event_error();
		}
	}

	/**
	 * Returns the instance of AuthenticationToken representing the verification
	 * of the credential.
	 *  
	 * @return Handle to AuthenticationToken instance
	 */
	public AuthenticationToken getAuthenticationToken()
	{
		AuthenticationToken token = null;

		// In done, both principals from m_holder go through user-context setup, and a token marked
		// true is built with the SUCCESS status. At any other step, a token with no ids, false and
		// the current status is built instead.
		if (m_state.getState() == State.STATE_DONE)
		{
			// m_holder[1] is null for a login without an authz id and is passed on as such.
			String authid = AuthenticationUtil.getPrincipalName(m_holder[0]);
			String authzid= AuthenticationUtil.getPrincipalName(m_holder[1]);

			AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();

			long starttime = ahm.collectUCTimeMetrics(0);	
			OcsJaasPrincipal ocsJaasPcpl =  AuthenticationUtil.performUCActions(m_holder[0], m_holder[1],
							                       		 m_state.m_error, m_authContext, m_clientInfo);
			ahm.collectUCTimeMetrics(starttime);
			// A null principal from the user-context setup is counted as a failed setup, but the
			// token is still built with it.
			if(ocsJaasPcpl == null) {
				ahm.collectUCSetupMetrics(false);
			} else {
				ahm.collectUCSetupMetrics(true);
			}

			try
			{
				AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
				token = verifier.verifiable(authid, authzid, true, m_state.m_error, m_authContext,
											m_clientInfo, ocsJaasPcpl);
				
			}
			catch (Exception e)
			{
				m_errHandler.handle(new ExtendedRuntimeException(
						"Unable to create a verifiable authentication token.",
						AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
						e));
				
				// If the verifier throws, a plain token is built from the same values, so the
				// caller still gets the outcome.
				token = new AuthenticationToken(
						authid, authzid, true, m_state.m_error, m_authContext,
						m_clientInfo, 0, ocsJaasPcpl);
			}
		} else {
			// Unfinished or failed logins still run user-context actions, with whatever authn and
			// authz names doStateValidate last set.
			AuthenticationUtil.performUCActions(getAuthnPrincipalName(), getAuthzPrincipalName(),
												m_authContext, m_clientInfo);
			
			try
			{
				AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
				token = verifier.verifiable(null, null, false,m_state.m_error,
											m_authContext, m_clientInfo, null);
				
			}
			catch (Exception e)
			{
				m_errHandler.handle(new ExtendedRuntimeException(
						"Unable to create a verifiable authentication token.",
						AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
						e));
				
				token = new AuthenticationToken( 
						null, null, false, m_state.m_error, m_authContext,
						m_clientInfo, 0, null);
			}
		}

		return token;
	}
	
	/**
	 * Whether this authentication handler has data to send to the client.
	 * 
	 * @return true if the authentication handler has data for the client
	 * (getResponseData). false if the authentication handler has no data.
	 */
	public boolean isClientDataAvailable()
	{
		// These three getters report the current state object's flags; see the transitions in
		// initStates for when each is true.
		return m_state.m_isClientDataAvailable;
	}

	/**
	 * Whether this authentication handler requires additional data from the
	 * client in order to finish authentication process.
	 * 
	 * @return true if the authentication handler expects data from the client
	 * (pushData). false if the authentication handler does not expect any data.
	 */
	public boolean isClientDataNeeded()
	{
		return m_state.m_isClientDataNeeded;
	}

	/**
	 * Whether the authentication process is done.
	 * 
	 * @return true if the authentication handler has finish processing. false
	 * if the authentication handler has not finished processing.
	 */
	public boolean isDone()
	{
		return m_state.m_isDone;
	}
	
	/**
     * Sets the authentication id mapper to lookup the real username in the
     * directory from which the actual password is obtained and verified.
     * 
     * @param mapper The custom auth id mapper.
     */
    public void setAuthIdMap(AuthIdMap mapper)
    {
    	if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, new Object[] { mapper });
        }
    	
    	// doStateValidate calls prep and map on whatever mapper is set, so a replacement takes
    	// effect on the next pushData.
    	m_mapper = mapper;
    	
    	if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, null);
        }
    }

    /**
     * Setup up surrogate authentication. Should be called before
     * pushData(). Default is non-surrogate.
     * 
     * @param enable Set if surrogate authentication is to be performed.
     */
    public void setSurrogateAuth(boolean enable)
    {
        // Read only inside doStateValidate, so it has to be set before the pushData that carries
        // the digest.
        m_surrogateAuth = enable;
    }
    
    public String toString()
    {
    	// Returns the class name only, not the handler's step or type.
    	return s_className;
    }    
}
