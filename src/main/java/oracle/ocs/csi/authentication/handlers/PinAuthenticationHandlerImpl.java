/*
 * Authenticates a user by username and PIN through a small state machine: construction moves the
 * handler to a state that waits for client data. pushData maps the username to an authentication
 * id, authenticates the PIN under the configured name and records login metrics. The outcome then
 * moves the handler to a done or an error state. getAuthenticationToken issues an authenticated
 * token in the done state and an unauthenticated one otherwise, falling back to a plain token if
 * the verifier throws. The query methods read flags from the current State object, and each
 * transition copies them into a snapshot. Of this class's own fields, only the config name,
 * snapshot, mapper and holder are serialized; readObject rebuilds the transient State objects and
 * error handler from the snapshot.
 */
package oracle.ocs.csi.authentication.handlers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
import oracle.ocs.csi.authentication.framework.PinAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.handlers.impl.ProtocolInfoCollector;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthenticationException;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.map.IdentityMap;
import oracle.ocs.csi.authentication.handlers.impl.password.PinAuthenticationUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthHandlerMetricsUtil;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;
import oracle.ocs.csi.impl.OcsJaasPrincipal;
import oracle.ocs.cspi.Pin;

/**
 * PIN authentication handler.
 *
 */
public class PinAuthenticationHandlerImpl
  extends ProtocolInfoCollector
  implements PinAuthenticationHandler
{
  private static final long serialVersionUID = 2501602005203582131L;
  private static final String s_className = PinAuthenticationHandlerImpl.class.getName();
  private static Logger s_logger = Logger.getLogger(s_className);

  /**
   * Method names passed to the trace and debug log calls so each entry, exit or transition line
   * names the method it came from.
   */
  private static final String FUNCNAME_XTOR = "PinAuthenticationHandlerImpl";
  private static final String FUNCNAME_PUSH_DATA = "pushData";
  private static final String FUNCNAME_GET_AUTHENTICATION_TOKEN = "getAuthenticationToken";
  private static final String FUNCNAME_IS_DONE = "isDone";
  private static final String FUNCNAME_IS_CLIENT_DATA_AVAILABLE = "isClientDataAvailable";
  private static final String FUNCNAME_IS_CLIENT_DATA_NEEDED = "isClientDataNeeded";
  private static final String FUNCNAME_SET_AUTH_ID_MAP = "setAuthIdMap";
  private static final String FUNCNAME_EVENT_NEXT = "event_next";
  private static final String FUNCNAME_EVENT_ERROR = "event_error";

  /**
   * Shared by all instances: marks every token as PIN authentication over the plain protocol, and
   * is handed both to the user-context actions and to token creation.
   */
  private static AuthenticationContext s_authContext = new AuthenticationContext();
  static
  {
    s_authContext.put(ProtocolAuthentication.PIN);
    s_authContext.put(AuthenticationProtocol.PLAIN);
    s_authContext.put(AuthenticationType.PIN);
  }

  /**
   * Configuration name handed to PinAuthenticationUtils.authenticate on each pushData; serialized
   * with the handler.
   */
  private String m_cfgName = null;
  private transient ExceptionHandler m_errHandler = null;
  /**
   * One State object per state, built by initStates; transient because the current code and flags
   * travel across serialization in m_snapshot instead.
   */
  private transient State state_uninitialized;
  private transient State state_initialized;
  private transient State state_done;
  private transient State state_error;
  /**
   * Current state; pushData and every query method read flags from it, so initState must have set
   * it before any public method runs.
   */
  private transient State m_state;
  /**
   * Copy of the current state code and its five flags, retaken by each transition; the only state
   * information that survives serialization.
   */
  private AuthenticationHandlerStateSnapshot m_snapshot;

  /**
   * In the base class event_next and event_error return null and change nothing, so only the
   * overrides in initStates define transitions: uninitialized to initialized, and initialized to
   * done or error; done and error ignore further events.
   */
  private class State
  {
    public State(
      int state
      )
    {
      // Inside State, m_state is this inner class's int field, which shadows the outer
      // current-state reference, so this stores the state code.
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
     * Makes the given object the handler's current state and returns it, so a transition can fill
     * that object's flags in place.
     */
    protected State setState(
      State  state
      )
    {
      PinAuthenticationHandlerImpl.this.m_state = state;
      return PinAuthenticationHandlerImpl.this.m_state;
    }

    /**
     * Captures the handler's current state, not necessarily this object; pushData calls it again
     * after overwriting m_error so the snapshot holds the final code.
     */
    protected void takeSnapshot()
    {
      State state = PinAuthenticationHandlerImpl.this.m_state;
      PinAuthenticationHandlerImpl.this.m_snapshot = new AuthenticationHandlerStateSnapshot(
          state.m_state,
          state.m_isDone,
          state.m_isClientDataNeeded,
          state.m_isClientDataAvailable,
          state.m_response,
          state.m_error
          );
    }

    public int getState()
    {
      return m_state;
    }

    /**
     * Codes stored in snapshots and mapped back to State objects by initState; changing them would
     * restore serialized handlers into the wrong state.
     */
    public static final int STATE_UNINITIALIZED = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_ERROR = 3;

    /**
     * Each transition sets all five flags on the target state before taking a snapshot, and the
     * public query methods return them directly.
     */
    public boolean              m_isDone = false;
    public boolean              m_isClientDataNeeded = false;
    public boolean              m_isClientDataAvailable = false;
    public String               m_response = null;
    public AuthenticationState  m_error = null;

    protected int               m_state;
  }

  /**
   * Builds the four State objects; must run before initState, which assigns one of these fields to
   * m_state.
   */
  private void initStates()
  {
    this.state_uninitialized = this.new State(State.STATE_UNINITIALIZED)
    {
      public State event_next()
      {
        // Entered once, from the constructor: the handler now waits for a username and PIN, and
        // m_error starts at FAILURE so a token requested before pushData reports failure.
        State state = setState(state_initialized);
        state.m_isDone = false;
        state.m_isClientDataNeeded = true;
        state.m_isClientDataAvailable = false;
        state.m_response = null;
        state.m_error = AuthenticationState.FAILURE;
        takeSnapshot();
        if (LogUtils.isDebug(s_logger))
          LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);
        return state;
      }
      public String toString()
      { return "state_uninitialized"; }
    };

    this.state_initialized = this.new State(State.STATE_INITIALIZED)
    {
      public State event_next()
      {
        // Reached only by a successful pushData; getAuthenticationToken issues an authenticated
        // token only in this state.
        State state = setState(state_done);
        state.m_isDone = true;
        state.m_isClientDataNeeded = false;
        state.m_isClientDataAvailable = false;
        state.m_response = null;
        state.m_error = AuthenticationState.SUCCESS;
        takeSnapshot();
        if (LogUtils.isDebug(s_logger))
          LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);
        return state;
      }
      public State event_error()
      {
        // Used for rejected input and failed authentication: isDone is true but m_error is
        // FAILURE, which pushData may overwrite with a more specific code.
        State state = setState(state_error);
        state.m_isDone = true;
        state.m_isClientDataNeeded = false;
        state.m_isClientDataAvailable = false;
        state.m_response = null;
        state.m_error = AuthenticationState.FAILURE;
        takeSnapshot();
        if (LogUtils.isDebug(s_logger))
          LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR, "State [%s] => State [%s].", this, state);
        return state;
      }
      public String toString()
      { return "state_initialized"; }
    };

    this.state_done = this.new State(State.STATE_DONE)
    {
      public String toString()
      { return "state_done"; }
    };

    this.state_error = this.new State(State.STATE_ERROR)
    {
      public String toString()
      { return "state_error"; }
    };
  }

  /**
   * With no snapshot the handler starts uninitialized; otherwise the snapshot's code picks the
   * State object and its flags are copied onto it. Example: a snapshot with code 2, isDone true
   * and SUCCESS restores state_done with those values. An unknown code falls to state_error but
   * still takes the snapshot's flags.
   */
  private State initState(
    AuthenticationHandlerStateSnapshot snapshot
    )
  {
    if (snapshot == null)
    {
      m_state = state_uninitialized;
      return m_state;
    }

    int state = snapshot.getState();
    State state_ = null;
    switch (state)
    {
    case State.STATE_UNINITIALIZED:
      state_ = state_uninitialized;
      break;
    case State.STATE_INITIALIZED:
      state_ = state_initialized;
      break;
    case State.STATE_DONE:
      state_ = state_done;
      break;
    case State.STATE_ERROR:
      state_ = state_error;
      break;
    default:
      state_ = state_error;
      break;
    }

    state_.m_isDone = snapshot.isDone();
    state_.m_isClientDataNeeded = snapshot.isClientDataNeeded();
    state_.m_isClientDataAvailable = snapshot.isClientDataAvailable();
    state_.m_response = snapshot.getResponse();
    state_.m_error = snapshot.getError();
    m_state = state_;

    return m_state;
  }

  /**
   * Shared by the constructor and readObject; initStates must come before initState because
   * initState picks one of the objects it creates.
   */
  private void initTransientFields()
  {
    m_errHandler =
        new BasicExceptionHandler(s_logger, s_className);
    initStates();
    initState(m_snapshot);
  }

  private void writeObject(
    ObjectOutputStream out
    )
    throws IOException
  {
    // The transient state objects are rebuilt from m_snapshot
    // when the handler is read back.
    out.defaultWriteObject();
  }

  /**
   * defaultReadObject restores m_snapshot first, so initTransientFields can rebuild the current
   * state from it.
   */
  private void readObject(
    ObjectInputStream in
    )
    throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    initTransientFields();
  }


  //////////////////////////////////////////////////////////////////////////
  //
  // Member instances/classes
  //
  //////////////////////////////////////////////////////////////////////////

  private AuthIdMap m_mapper = null;
  /**
   * Principal returned by a successful PIN authentication; getAuthenticationToken reads the
   * authenticated name from it and passes it to the user-context actions.
   */
  private Principal m_holder = null;

  /**
   * Creates a handler that authenticates against the given configuration.
   *
   * @param configName configuration name used for PIN authentication
   */
  public PinAuthenticationHandlerImpl (
    String configName
    )
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, configName);

    // A null snapshot makes initState start uninitialized; the event_next below then moves to
    // initialized, so a new handler reports isClientDataNeeded true and isDone false.
    m_snapshot = null;
    initTransientFields();

    m_cfgName = configName;
    // Default mapping; setAuthIdMap may replace it, which only affects pushData calls made
    // afterwards.
    m_mapper = new IdentityMap();

    m_state.event_next();

    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
  }

  public PinAuthenticationHandlerImpl(
  )
  {
    this("beehive-auth-framework-pin");
  }

  /**
   *
   * Push the cspi.Pin data to the handler.
   *
   * The <code>pin</code> will be destroyed before returning
   * via its <code>destroy()</code> method.
   *
   * @param username username of the user trying to log in
   * @param pin      PinData containing the user's pincode
   */
  public void pushData(
    String   username,
    Pin pin
    )
    throws CsiException
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA, username, new LogUtils.ConfidentialInfo());

    // Rejects a null or empty username or a null pin without authenticating. From initialized this
    // enters the error state, and the snapshot is retaken so it records ERROR_INVALID_CREDENTIALS
    // rather than the FAILURE set by event_error.
    if ( username == null
      || (pin == null )
      || (username.length() == 0)
      )
    {
      m_state.event_error();
      m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
      m_state.takeSnapshot();
      if (LogUtils.isTrace(s_logger))
        LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
      return;
    }

    // Records the name as typed first, so a name is set even if mapping fails; it is replaced by
    // the mapped id once mapping succeeds.
    setAuthnPrincipalName(username);


    AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();

    try
    {

      String authid = null;

      try
      {
        // Map username to authentication id
        String  alias = m_mapper.prep(username);
        authid = m_mapper.map(alias);
      }
      catch (Exception exception)
      {
        // Any mapping failure, including the NullPointerException from a null mapper, is wrapped
        // with MAP_ERROR and reaches the ExtendedRuntimeException handler below, ending in the
        // error state with FAILURE.
        throw new ExtendedRuntimeException("Alias ["+ username + "] to auth id mapping failed.",
            AuthErrors.MAP_ERROR,
            exception
            );
      }

      // Called with 0, the returned value is kept as the start time; the finally passes it back so
      // elapsed login time is recorded even when authenticate throws.
      long starttime = ahm.collectLoginTimeMetrics(0);

      // Store the mapped authid. This would be used for installing ucp if
      // required by metrics util.
      setAuthnPrincipalName(authid);

      try
      {
        // m_holder is assigned only when authenticate returns; the event_next after this block
        // then moves to done with SUCCESS, while failures jump to the catch blocks below.
        m_holder = PinAuthenticationUtils.authenticate(authid,
          pin.getPin(),
          m_cfgName
          );
      }

      finally
      {
        ahm.collectLoginTimeMetrics(starttime);
      }

      m_state.event_next();
    }
    catch (InvalidCredentialException exception)
    {
      // Wrong credentials: error state with ERROR_INVALID_CREDENTIALS, and the snapshot is retaken
      // so it holds that code.
      m_errHandler.handle(exception);
      m_state.event_error();
      m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
      m_state.takeSnapshot();

    }
    catch (AuthenticationException exception)
    {
      // Other failures keep the FAILURE code that event_error already set and captured, so no new
      // snapshot is needed.
      m_errHandler.handle(exception);
      m_state.event_error();
      m_state.m_error = AuthenticationState.FAILURE;
    }
    catch (ExtendedRuntimeException exception)
    {
      m_errHandler.handle(exception);
      m_state.event_error();
      m_state.m_error = AuthenticationState.FAILURE;
    }
    finally
    {
      // The PIN is destroyed on each outcome that gets this far. The login metric counts success
      // only when m_error is SUCCESS, which only the done transition sets.
      pin.destroy();

      if (m_state.m_error == AuthenticationState.SUCCESS)
      {
        ahm.collectLoginMetrics(true);
      }
      else
      {
        ahm.collectLoginMetrics(false);
      }


    }

    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
  }


  /**
   * Returns an <code>AuthenticationToken</code> for the Subject.
   * @see AuthenticationToken
   *
   */
  public AuthenticationToken getAuthenticationToken(
  )
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, null);

    AuthenticationToken token = null;
    // Only a successful pushData reaches STATE_DONE; the initialized state (no data pushed yet)
    // and the error state both take the unauthenticated branch.
    if (m_state.getState() == State.STATE_DONE)
    {
      //set the metadata followed by creating a verifiable token

      String authid = AuthenticationUtil.getPrincipalName(m_holder);

      // Perform uc actions for metrics.
      AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
      OcsJaasPrincipal ocsJaasPcpl = null;

      // Times the user-context actions; the setup metric then records whether they produced a
      // principal.
      long starttime = ahm.collectUCTimeMetrics(0);

      ocsJaasPcpl = AuthenticationUtil.performUCActions(m_holder,
                                                        null,
                                                        m_state.m_error,
                                                        s_authContext,
                                                        m_clientInfo );
      ahm.collectUCTimeMetrics(starttime);

      if ( ocsJaasPcpl == null )
        ahm.collectUCSetupMetrics(false);
      else
        ahm.collectUCSetupMetrics(true);

      try
      {
        // If the verifier throws, the error is reported through m_errHandler and a plain token
        // with the same values and 0L is built instead, so the caller gets a token either way.
        AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
        token = verifier.verifiable(authid,
                                    null,
                                    true,
                                    m_state.m_error,
                                    s_authContext,
                                    m_clientInfo,
                                    ocsJaasPcpl
                                   );
      }
      catch (Exception exception)
      {
        m_errHandler.handle(
          new ExtendedRuntimeException("Unable to create a verifiable authentication token.",
            AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
            exception
            )
          );

        token = new AuthenticationToken(
          authid,
          null,
          true,
          m_state.m_error,
          s_authContext,
          m_clientInfo,
          0L,
          ocsJaasPcpl
          );
      }
    }
    else
    {
      // Perform uc actions for metrics.
      AuthenticationUtil.performUCActions(getAuthnPrincipalName(),
                                          getAuthzPrincipalName(),
                                       s_authContext,
                                       m_clientInfo );

      // Unauthenticated path: the user-context actions run with the principal names the collector
      // holds, and the token carries no principal, authenticated false and the current m_error,
      // such as ERROR_INVALID_CREDENTIALS or FAILURE.
      try
      {
        // Return a verifiable token for the unauthenticated attempt
        AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
        token = verifier.verifiable(null,
                                    null,
                                    false,
                                    m_state.m_error,
                                    s_authContext,
                                    m_clientInfo,
                                    null
                                  );
      }
      catch (Exception exception)
      {
        m_errHandler.handle(
          new ExtendedRuntimeException("Unable to create a verifiable authentication token.",
            AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
            exception
            )
          );

        token = new AuthenticationToken(
          null,
          null,
          false,
          m_state.m_error,
          s_authContext,
          m_clientInfo,
          0L,
          null
          );
      }
    }

    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, token);

    return (token);
  }


  /**
   * Returns true if client data is available.
   *
   */
  public boolean isClientDataAvailable(
  )
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, null);

    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, m_state.m_isClientDataAvailable);

    // False in every state the transitions set, since this handler never has data to send back to
    // the client.
    return m_state.m_isClientDataAvailable;
  }


  /**
   * Returns true if more client data is needed.
   *
   */
  public boolean isClientDataNeeded(
  )
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, null);

    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, m_state.m_isClientDataNeeded);

    // True only in the initialized state, from construction until pushData moves the handler to
    // done or error.
    return m_state.m_isClientDataNeeded;
  }


  /**
   * Returns true if no more data can be processed.
   *
   * This does not imply that authentication has been successful.
   *
   */
  public boolean isDone(
  )
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_DONE, null);

    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_DONE, m_state.m_isDone);

    // True in both done and error, so callers must check the token's error code to learn whether
    // authentication succeeded.
    return m_state.m_isDone;
  }


  /**
   * Sets how to map a user-specified alias to an authentication id.
   *
   * @param mapper how to use an alias to create a authentication id
   */
  public void setAuthIdMap(
    AuthIdMap mapper
    )
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, mapper);

    // No null check: a null mapper makes the next pushData fail at mapping and end in the error
    // state with FAILURE.
    m_mapper = mapper;

    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, null);
  }

  /**
   * Returns the interface's Class.toString, so every instance prints the same text regardless of
   * its state or configuration.
   */
  public String toString()
  { return (PinAuthenticationHandler.class.toString()); }
}
