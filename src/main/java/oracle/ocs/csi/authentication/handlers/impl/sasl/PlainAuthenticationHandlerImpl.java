/*
 * Implements the server side of the SASL PLAIN mechanism as a small state machine. Construction
 * moves the handler straight to the initialized state, where it waits for one client message.
 * pushData decodes that message as raw UTF-8 or Base64, splits it on NUL bytes into authzid,
 * authcid and password, and maps the names through the AuthIdMap. It then checks the password
 * against the configured store and moves to done, or to error on failure. getAuthenticationToken
 * builds a token from the stored principals when done and a failure token otherwise. The State
 * objects are transient; serialization keeps only a snapshot, which readObject turns back into the
 * matching state object.
 */
package oracle.ocs.csi.authentication.handlers.impl.sasl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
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
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.map.IdentityMap;
import oracle.ocs.csi.authentication.handlers.impl.password.PwdAuthenticationUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthHandlerMetricsUtil;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;
import oracle.ocs.csi.impl.OcsJaasPrincipal;
import oracle.security.xmlsec.util.Base64;

public class PlainAuthenticationHandlerImpl extends ProtocolInfoCollector implements SASLAuthenticationHandler {
	private static final long serialVersionUID = 3718754253275019881L;

	/* Logging specific data. */
	private static final String s_className = PlainAuthenticationHandlerImpl.class.getName();
	private static Logger s_logger = Logger.getLogger(s_className);
	private static final String FUNCNAME_XTOR = "PlainAuthenticationHandlerImpl";
	private static final String FUNCNAME_PUSH_DATA = "pushData";
	private static final String FUNCNAME_GET_RESPONSE_DATA = "getResponseData";
	private static final String FUNCNAME_AUTHENTICATE = "authenticate";
	private static final String FUNCNAME_SET_AUTH_ID_MAP = "setAuthIdMap";
	private static final String FUNCNAME_EVENT_NEXT = "event_next";
	private static final String FUNCNAME_EVENT_ERROR = "event_error";
	/**
	 * One context, shared by every handler instance, that marks tokens as SASL PLAIN password
	 * authentication; it is passed to user-context setup and token creation.
	 */
	private static AuthenticationContext s_authContext = new AuthenticationContext();

	static {
		s_authContext.put(ProtocolAuthentication.SASL);
		s_authContext.put(SASLMechanism.PLAIN);
		s_authContext.put(AuthenticationType.PASSWORD);
		s_authContext.put(AuthenticationProtocol.SASL_PLAIN);
	}

	/* Authentication specific exception handling. */
	private static class AuthenticationFailureException extends ExtendedRuntimeException {
		private static final long serialVersionUID = 6167621634462959480L;

		/**
		 * Stores the error code in the inherited m_err. pushData catches this subclass separately
		 * so that it can report ERROR_INVALID_CREDENTIALS instead of plain FAILURE.
		 */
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
	 * Transient, so initTransientFields rebuilds it both in the constructor and after
	 * deserialization.
	 */
	private transient ExceptionHandler m_errHandler = null;

	/* Configuration. */
	private String m_cfgName = null;

	/**
	 * <pre>
	 * State.
	 * 
	 *   +-------+
	 *   |       |
	 *   |       |
	 *   +-------+
	 *       |event_next()
	 *       v
	 *   +----------+
	 *   |          | pushData()
	 *   |          | --
	 *   |          | <-
	 *   |          |
	 *   |          |
	 *   +----------+
	 *       |   | event_next()
	 *       |   v
	 *       |  +-------+
	 *       |  |       |
	 *       |  |       |
	 *       |  +-------+
	 *       |event_error()
	 *       v
	 *   +-------+
	 *   |       |
	 *   |       |
	 *   +-------+
	 * </pre>
	 */
	private class State {
		/**
		 * These codes are what the snapshot persists; initState maps each code back to the
		 * matching state instance.
		 */
		public static final int STATE_UNINITIALIZED = 0;
		public static final int STATE_INITIALIZED = 1;
		public static final int STATE_DONE = 2;
		public static final int STATE_ERROR = 3;

		protected int m_state;

		public State(int state) {
			m_state = state;
		}

		/**
		 * The base transitions do nothing and return null. Only the anonymous subclasses in
		 * initStates override them, so an event fired in done or error leaves m_state unchanged.
		 */
		public State event_next() {
			return null;
		}

		public State event_error() {
			return null;
		}

		/**
		 * Writes the outer handler's m_state, not this object's code, and returns the target so
		 * the caller can fill in its flags.
		 */
		protected State setState(State state) {
			PlainAuthenticationHandlerImpl.this.m_state = state;

			return PlainAuthenticationHandlerImpl.this.m_state;
		}

		/**
		 * Copies the outer handler's current state into m_snapshot, the only non-transient record
		 * of progress. Transitions call it after setting their flags; calling it earlier would
		 * persist stale values.
		 */
		protected void takeSnapshot() {
			State state = PlainAuthenticationHandlerImpl.this.m_state;

			m_snapshot = new AuthenticationHandlerStateSnapshot(state.m_state, state.m_isDone, state.m_isClientDataNeeded,
				state.m_isClientDataAvailable, state.m_response, state.m_error);
		}

		public int getState() {
			return m_state;
		}

		/**
		 * The flags live on the State object. Each handler has exactly one instance per state, so
		 * a transition overwrites whatever the target held before.
		 */
		public boolean m_isDone = false;
		public boolean m_isClientDataNeeded = false;
		public boolean m_isClientDataAvailable = false;
		public String m_response = null;
		public AuthenticationState m_error = null;
	}

	/**
	 * One instance per state per handler, created by initStates and selected by reference in
	 * m_state.
	 */
	private transient State state_uninitialized;
	private transient State state_initialized;
	private transient State state_done;
	private transient State state_error;

	private transient State m_state;

	/**
	 * Serialized in place of the transient state objects and refreshed on every transition through
	 * takeSnapshot.
	 */
	private AuthenticationHandlerStateSnapshot m_snapshot;

	/* Authn and authr principal name mapping. */
	private AuthIdMap m_mapper = null;
	/**
	 * Set by authenticate to {authenticated principal, authorization principal or null} and read
	 * by getAuthenticationToken in the done state.
	 */
	private Principal[] m_holder = null;

	/* Surrogate authentication. */
	private boolean m_surrogateAuth = false;

	private void initStates() {
		// Moves to initialized and asks for client data. The error is preset to FAILURE, so a
		// token requested before any data arrives reports failure.
		state_uninitialized = new State(State.STATE_UNINITIALIZED) {
			@Override
			public State event_next() {
				State state = setState(state_initialized);
				state.m_isDone = false;
				state.m_isClientDataNeeded = true;
				state.m_isClientDataAvailable = false;
				state.m_response = null;
				state.m_error = AuthenticationState.FAILURE;

				takeSnapshot();

				if (LogUtils.isDebug(s_logger)) {
					LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);
				}

				return state;
			}

			@Override
			public String toString() {
				return "state_uninitialized";
			}
		};

		state_initialized = new State(State.STATE_INITIALIZED) {
			@Override
			public State event_next() {
				// Success path: marks the exchange done with no further data expected and records
				// SUCCESS.
				State state = setState(state_done);
				state.m_isDone = true;
				state.m_isClientDataNeeded = false;
				state.m_isClientDataAvailable = false;
				state.m_response = null;
				state.m_error = AuthenticationState.SUCCESS;

				takeSnapshot();

				if (LogUtils.isDebug(s_logger)) {
					LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);
				}

				return state;
			}

			@Override
			public State event_error() {
				// Failure path: the exchange is also marked done, so isDone is true whatever the
				// outcome and only m_error tells them apart.
				State state = setState(state_error);
				state.m_isDone = true;
				state.m_isClientDataNeeded = false;
				state.m_isClientDataAvailable = false;
				state.m_response = null;
				state.m_error = AuthenticationState.FAILURE;

				takeSnapshot();

				if (LogUtils.isDebug(s_logger)) {
					LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR, "State [%s] => State [%s].", this, state);
				}

				return state;
			}

			@Override
			public String toString() {
				return "state_initialized";
			}
		};

		// Terminal states override neither event, so they accept no further transitions.
		state_done = new State(State.STATE_DONE) {
			@Override
			public String toString() {
				return "state_done";
			}
		};

		state_error = new State(State.STATE_ERROR) {
			@Override
			public String toString() {
				return "state_error";
			}
		};
	}

	/**
	 * Without a snapshot the handler starts uninitialized. With one, the saved code selects the
	 * state and the saved flags overwrite that state's fields.
	 */
	private State initState(AuthenticationHandlerStateSnapshot snapshot) {
		/* No snapshot, bring up the handler in the initial state, uninitialized. */
		if (snapshot == null) {
			m_state = state_uninitialized;

			return m_state;
		}

		/* Reconstruct the saved state from its snapshot. */
		int stateCode = snapshot.getState();
		State newState = null;

		/* Redirect to the proper reference of the respective state. */
		switch (stateCode) {
			case State.STATE_UNINITIALIZED:
				newState = state_uninitialized;
				break;

			case State.STATE_INITIALIZED:
				newState = state_initialized;
				break;

			case State.STATE_DONE:
				newState = state_done;
				break;

			case State.STATE_ERROR:
				newState = state_error;
				break;

			default:
				// An unknown code is treated as the error state, though its flags still come from
				// the snapshot.
				newState = state_error;
		}

		/* Initialize the state with the remaining data from its snapshot. */
		newState.m_isDone = snapshot.isDone();
		newState.m_isClientDataNeeded = snapshot.isClientDataNeeded();
		newState.m_isClientDataAvailable = snapshot.isClientDataAvailable();
		newState.m_response = snapshot.getResponse();
		newState.m_error = snapshot.getError();

		/* Restore the state of the handler from the persisted state. */
		m_state = newState;

		return m_state;
	}

	/**
	 * Order matters: the states must exist before initState picks one, and m_snapshot must already
	 * be set (null in the constructor, deserialized in readObject).
	 */
	private void initTransientFields() {
		m_errHandler = new BasicExceptionHandler(s_logger, s_className);
		initStates();
		initState(m_snapshot);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Rebuilds the error handler and state objects, which defaultReadObject leaves null
		// because they are transient.
		initTransientFields();
	}

	public PlainAuthenticationHandlerImpl() {
		// Uses a default configuration name, which is later passed to PwdAuthenticationUtils to
		// select the password check setup.
		this("beehive-auth-framework-password");
	}

	public PlainAuthenticationHandlerImpl(String cfgName) {
		if (LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object[] { cfgName });
		}

		// A null snapshot makes initState start from uninitialized.
		m_snapshot = null;

		initTransientFields();

		m_cfgName = cfgName;

		/* Initialize the identity mapper. */
		m_mapper = new IdentityMap();

		// Advances at once to initialized, so a new handler reports isClientDataNeeded true before
		// any data is pushed.
		m_state.event_next();

		if (LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
		}
	}

	@Override
	public void pushData(byte[] data) throws CsiException {
		/* Convert the input byte array into a string. */
		String authData = null;
		
		try {
			// Decodes the client bytes as UTF-8 before authenticate inspects them for Base64
			// encoding.
			authData = new String(data, "UTF8");
		} catch (UnsupportedEncodingException e) {
			if (LogUtils.isDebug(s_logger)) {
				LogUtils.debug(s_logger, s_className, FUNCNAME_PUSH_DATA, "Input data could not be converted to a valid string.  Detail [\n%s\n].", StackTracer.getStackTrace(e));
			}
		}

		pushData(authData);
	}

	private void pushData(String authData) throws CsiException {
		if (LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA, new Object[] { new LogUtils.ConfidentialInfo() });
		}

		// Login outcome and timing are recorded whether authentication succeeds, fails or is
		// rejected.
		AuthHandlerMetricsUtil metrics = new AuthHandlerMetricsUtil();
		try
		{
			try
		{
			// After done or error this flag is false, so later data is rejected. The resulting
			// event_error hits a terminal state and changes nothing.
			if (!m_state.m_isClientDataNeeded) {
				throw new ExtendedRuntimeException("Unable to process the client data because the handler does not expect it.", AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);
			}

			// Authenticate the client's credential.
			switch (m_state.getState()) {
				// Only the initialized state processes data; any other code falls through the
				// switch untouched.
				case State.STATE_INITIALIZED:
	            // The call with 0 yields a start time that the finally block passes back, so
	            // elapsed time is recorded even when authenticate throws.
	            long starttime = metrics.collectLoginTimeMetrics(0);
	            try
	            {
					m_holder = authenticate(authData);
				}
	            finally
	            {
	            	metrics.collectLoginTimeMetrics(starttime);
	            }
	           
					// Reached only if authenticate returned normally; any exception skips the
					// success transition.
					m_state.event_next();

					break;
			}
		} catch (AuthenticationFailureException e) {
			// Caught before its parent ExtendedRuntimeException. The error code set by event_error
			// is then overwritten with ERROR_INVALID_CREDENTIALS and re-snapshotted so the
			// persisted copy agrees.
			m_errHandler.handle(e);
			m_state.event_error();
			m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
			m_state.takeSnapshot();
		} catch (ExtendedRuntimeException e) {
			// Mapping failures, principal resolution failures and unexpected data end here and
			// keep the FAILURE code set by event_error.
			m_errHandler.handle(e);
			m_state.event_error();
		}
	  }
	 finally
	 {
		// The login counts as successful only when the state's error code is SUCCESS.
		if (m_state.m_error == AuthenticationState.SUCCESS)
		{
		  metrics.collectLoginMetrics(true);
		}	
		else
		{
			metrics.collectLoginMetrics(false);
		}
	 }
		if (LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
		}
	}

	private Principal[] authenticate(String credential) {
		if (LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, FUNCNAME_AUTHENTICATE, new Object[] { new LogUtils.ConfidentialInfo() });
		}

		// Slot 0 receives the authenticated principal and slot 1 the authorization principal,
		// which stays null when no authzid is given.
		Principal[] result = new Principal[2];

		/* Parse the raw data or Base64 encoded data to get the inidividual tokens, then parse out the authzid authid and password value. */
		String authzid = null;
		byte[] data = null;

		/* Turn Base64 encoded data to the raw data. */
		if (SASLUtils.isEncoded(credential)) {
			// SASLUtils decides whether the string is Base64; if so it is decoded, otherwise its
			// UTF-8 bytes are used as they are.
			data = Base64.fromBase64(credential);
		}
		else {
			try {
				data = credential.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
			}
		}

		// Covers a failed decode or conversion, before the finally block that zeroes the array.
		if (data == null) {
			throw new AuthenticationFailureException("Unabled to authentication because the credential is bad or invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
		}

		try {
			/* Retrieve the NUL separated [ authzid ] NUL authcid NUL passwd segments. */
			int pos[] = new int[2];
			// -1 marks a separator that has not been found yet.
			pos[0] = -1;
			pos[1] = -1;
			int posIdx = 0;

			// The scan stops at the second NUL, so later NUL bytes become part of the password.
			// For example, for "a\0bob\0pw", pos is {1,5}, authzid is "a", authcid is "bob" and
			// the password is "pw".
			for (int i = 0; i < data.length; ++i) {
				if (data[i] == 0) {
					pos[posIdx++] = i;
					if (posIdx > 1) {
						break;
					}
				}
			}

			// A message with fewer than two NUL separators is rejected as an invalid credential.
			if (pos[0] == -1 || pos[1] == -1) {
				throw new AuthenticationFailureException("Unabled to authentication because the credential is bad or invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
			}

			// Authzid is the NC that the client wishes to login as
			try {
				// A leading NUL means an empty authzid, which leaves authzid null.
				if ((pos[0] - 0) > 0) {
					authzid = new String(data, 0, pos[0], "UTF8");
				}
			} catch (UnsupportedEncodingException e) {
				throw new AuthenticationFailureException("Unabled to authentication because the credential is bad or invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL, e);
			}

			// Authcid is the NC that the client wishes to use to prove his identity
			String uzername = null;

			try {
				// The authcid runs between the two separators and may be empty when they are
				// adjacent; outside surrogate mode it is not rejected here.
				uzername = new String(data, pos[0] + 1, pos[1] - pos[0] - 1, "UTF8");
			} catch (UnsupportedEncodingException e) {
				throw new AuthenticationFailureException("Unabled to authentication because the credential is bad or invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL, e);
			}

			if (LogUtils.isDebug(s_logger)) {
				LogUtils.debug(s_logger, s_className, FUNCNAME_AUTHENTICATE, "Username [%s].", uzername);
			}

			// The name is recorded before any rewriting or mapping, so a failure token can still
			// report what the client sent.
			setAuthnPrincipalName(uzername);

			// In surrogate mode the authcid goes through Utilities.parseAuthNames. The first
			// element becomes the name to authenticate and must be non-empty; the second is used
			// as authzid only when the message carried none.
			if (m_surrogateAuth) {
				String[] authName = Utilities.parseAuthNames(uzername);
				uzername = authName[0]; /* Ensure that the NC authNc portion is used in authenticating the user. */

				if (uzername == null || uzername.length() < 1) {
					throw new AuthenticationFailureException("Unabled to authentication because the credential is bad or invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
				}

				if (authzid == null || authzid.length() < 1) {
					authzid = authName[1];
				}
			}

			setAuthnPrincipalName(uzername);
			setAuthzPrincipalName(authzid);

			// Passwd is the PWD that the client wishes to use to prove his identity
			char[] pwd = new String(data, pos[1] + 1, data.length - pos[1] - 1, StandardCharsets.UTF_8).toCharArray();

			if (LogUtils.isDebug(s_logger)) {
				LogUtils.debug(s_logger, s_className, FUNCNAME_AUTHENTICATE, "Password [%s].", new LogUtils.ConfidentialInfo());
			}

			/* Map ID to its auth identity value and authenticate the user. */
			String authid = null;

			// prep normalizes the alias and map resolves it. Any exception becomes MAP_ERROR,
			// which pushData treats as a general error rather than as bad credentials.
			try {
				String alias = m_mapper.prep(uzername);

				authid = m_mapper.map(alias);
			} catch (Exception e) {
				throw new ExtendedRuntimeException("Alias [" + uzername + "] to auth id mapping failed.", AuthErrors.MAP_ERROR, e);
			}

			// Replaces the recorded authentication name with the mapped id that is actually
			// checked.
			setAuthnPrincipalName(authid);

			try {
				// Any exception from the password check, including a rejected password, becomes an
				// invalid-credential failure.
				result[0] = PwdAuthenticationUtils.authenticate(authid, pwd, m_cfgName);
			} catch (Exception e) {
					throw new AuthenticationFailureException("Unabled to authentication because the credential is bad or invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL, e);
			}
		} finally {
			// Zeroes the decoded bytes on both the success and the failure path.
			destroyByteArray(data);
		}

		/* Map authzid to its projected identity value and resolve it to a principal. */
		String mappedAuthzid = null;

		try {
			// The authzid is mapped only after the password check passes. Without an authzid,
			// mappedAuthzid stays null and slot 1 of the result stays empty.
			if (authzid != null && authzid.length() > 0) {
				String alias = m_mapper.prep(authzid);

				mappedAuthzid = m_mapper.map(alias);
			}
		} catch (Exception e) {
			throw new ExtendedRuntimeException("Alias [" + authzid + "] to auth id mapping failed.", AuthErrors.MAP_ERROR, e);
		}

		setAuthzPrincipalName(mappedAuthzid);

		try {
			if (mappedAuthzid != null) {
				result[1] = AuthenticationUtil.resolvePrincipal(mappedAuthzid);
			}
		} catch (Exception e) {
			throw new ExtendedRuntimeException("Principal name  [" + mappedAuthzid + "] resolve failed.", AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL, e);
		}

		if (LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, FUNCNAME_AUTHENTICATE, new Object[] { result[0], result[1] });
		}

		return result;
	}

	/**
	 * Overwrites every byte with zero in place.
	 */
	private void destroyByteArray(byte[] array) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = 0;
		}
	}

	@Override
	public AuthenticationToken getAuthenticationToken() {
		AuthenticationToken token = null;

		// In the done state the token is built from the principals stored by authenticate;
		// m_holder is set only on that path.
		if (m_state.getState() == State.STATE_DONE)
		{
			String authid = AuthenticationUtil.getPrincipalName(m_holder[0]);
			String authzid = AuthenticationUtil.getPrincipalName(m_holder[1]);
			AuthHandlerMetricsUtil metrics = new AuthHandlerMetricsUtil();
            long starttime = metrics.collectUCTimeMetrics(0);
			// A null return means no user context was created, which is recorded as a failed
			// setup.
			OcsJaasPrincipal ocsJaasPcpl = AuthenticationUtil.performUCActions(m_holder[0], m_holder[1], 
				m_state.m_error, s_authContext, m_clientInfo);
			
			metrics.collectUCTimeMetrics(starttime);
			if (ocsJaasPcpl == null) // false Only when user context token is not created 
			 metrics.collectUCSetupMetrics(false);
			else 
			 metrics.collectUCSetupMetrics(true);

			try {
				AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();

				// If the verifier cannot produce a token, the failure is logged and a plain token
				// with a 0 in that argument position is built instead.
				token = verifier.verifiable(authid, authzid, true, m_state.m_error, s_authContext, m_clientInfo, ocsJaasPcpl);
			} catch (Exception e) {
				m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.", AuthErrors.AUTH_TOKEN_CREATION_FAILURE, e));

				token = new AuthenticationToken(authid, authzid, true, m_state.m_error, s_authContext, m_clientInfo, 0, ocsJaasPcpl);
			}
		} else {
			/* Set the user context for the failed transaction. */
			AuthenticationUtil.performUCActions(getAuthnPrincipalName(), getAuthzPrincipalName(), s_authContext, m_clientInfo);

			// Any other state yields a failure token with no identities. The user context uses
			// whatever names authenticate recorded before it stopped.
			try {
				AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();

				token = verifier.verifiable(null, null, false, m_state.m_error, s_authContext, m_clientInfo, null);
			} catch (Exception e) {
				m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.", AuthErrors.AUTH_TOKEN_CREATION_FAILURE, e));

				token = new AuthenticationToken(null, null, false, m_state.m_error, s_authContext, m_clientInfo, 0, null);
			}
		}

		return token;
	}

	@Override
	public boolean isDone() {
		// True in both done and error, so callers must check the token's state to tell success
		// from failure.
		return m_state.m_isDone;
	}

	@Override
	public byte[] getResponseData() {
		byte[] responseData = null;

		try {
			// Every transition here sets m_response to null, so this returns null unless a
			// restored snapshot carried a response.
			responseData = m_state.m_response != null ? m_state.m_response.getBytes("UTF8") : null;
		} catch (UnsupportedEncodingException e) {
			if (LogUtils.isDebug(s_logger)) {
				LogUtils.debug(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, "Response data could not be converted to byte array.  Detail [\n%s\n].", StackTracer.getStackTrace(e));
			}
		}

		return responseData;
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
	public void setMechanism(SASLMechanism mechanisms) {
		/* Ignore! This mechanism doesn't use this method. */
	}

	@Override
	public SASLMechanism getMechanism() {
		// Always PLAIN, whatever was passed to setMechanism.
		return SASLMechanism.PLAIN;
	}

	@Override
	public void setDirective(String directive, String[] values) {
		/* Ignore! This mechanism doesn't use this method. */
	}

	@Override
	public void setAuthIdMap(AuthIdMap mapper) {
		if (LogUtils.isTrace(s_logger)) {
			LogUtils.entering(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, new Object[] { mapper });
		}

		// Replaces the default IdentityMap; it must be set before pushData for the new mapping to
		// take effect.
		m_mapper = mapper;

		if (LogUtils.isTrace(s_logger)) {
			LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, null);
		}
	}

	@Override
	public void setSurrogateAuth(boolean enable) {
		// Read only inside authenticate, so it must be set before the client data is pushed.
		m_surrogateAuth = enable;
	}

	@Override
	public String toString() {
		// Returns the class name only and exposes no credential or state data.
		return s_className;
	}
}
