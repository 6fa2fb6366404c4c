/*
 * Runs the server side of a SASL DIGEST-MD5 exchange as a small state machine. The first
 * getResponseData call emits a challenge. pushData then accepts the client's digest response,
 * validates it against that challenge, authenticates it and maps the names to principals. A second
 * getResponseData call emits the rspauth reply. Every transition goes through the inner State
 * objects, which set the isDone, isClientDataNeeded and isClientDataAvailable flags that callers
 * poll, and records them in a serializable snapshot so a deserialized handler resumes where it
 * was. Calls made out of order during the exchange end in the error state, and
 * getAuthenticationToken turns the outcome into a token.
 */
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
import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.DigestCallbackHandler;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl.AccessorConfigUtils;
import oracle.ocs.csi.authentication.handlers.impl.map.IdentityMap;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthHandlerMetricsUtil;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;
import oracle.ocs.csi.impl.OcsJaasPrincipal;

/**
 * This class provides a implementation of SASL DIGEST-MD5 mechanism handler.
 */
public class DigestAuthenticationHandlerImpl
  extends ProtocolInfoCollector
  implements SASLAuthenticationHandler
{
  private static final long serialVersionUID = 3284528989211377305L;
  private static final String s_className =
    DigestAuthenticationHandlerImpl.class.getName();
  private static Logger s_logger = Logger.getLogger(s_className);

  /**
   * Method names passed to LogUtils so that trace and debug records show which method wrote them.
   */
  private static final String FUNCNAME_XTOR =
    "DigestAuthenticationHandlerImpl";
  private static final String FUNCNAME_SET_DIRECTIVE = "setDirective";
  private static final String FUNCNAME_PUSH_DATA = "pushData";
  private static final String FUNCNAME_GET_RESPONSE_DATA = "getResponseData";
  private static final String FUNCNAME_DO_GENERATE_CHALLENGE =
    "doGenerateChallenge";
  private static final String FUNCNAME_DO_GENERATE_AUTH_RESPONSE =
    "doGenerateAuthResponse";
  private static final String FUNCNAME_DO_STATE_INITIALIZED =
    "doStateInitialized";
  private static final String FUNCNAME_DO_STATE_RESPONSE = "doStateResponse";
  private static final String FUNCNAME_DO_STATE_VALIDATE = "doStateValidate";
  private static final String FUNCNAME_SET_AUTH_ID_MAP = "setAuthIdMap";
  private static final String FUNCNAME_EVENT_NEXT = "event_next";
  private static final String FUNCNAME_EVENT_ERROR = "event_error";

  /**
   * Shared by every instance and filled once by the static initializer; the same context object is
   * passed into every UC call and token this class creates.
   */
  private static AuthenticationContext s_authContext =
    new AuthenticationContext();
  /**
   * Defaults written into every challenge by setDefaultDirectives; setDirective can replace them
   * per handler.
   */
  private static final String DEFAULT_QOP = "auth";
  private static final String DEFAULT_ALGORITHM = "md5-sess";
  private static final String DEFAULT_CHARSET = "utf-8";

  /**
   * These transient fields are rebuilt by initTransientFields both in the constructor and after
   * deserialization; m_state always points at one of the six State objects below.
   */
  private transient ExceptionHandler m_errHandler = null;
  private transient State state_uninitialized;
  private transient State state_initialized;
  private transient State state_validate;
  private transient State state_response;
  private transient State state_done;
  private transient State state_error;
  private transient State m_state;
  /**
   * Only serialized record of the state machine: takeSnapshot refreshes it on every transition,
   * and initState reads it back after readObject.
   */
  private AuthenticationHandlerStateSnapshot m_snapshot;

  /**
   * One object per state; its public flags describe what the handler expects while in that state
   * and are overwritten by whichever transition enters it. The base event_next and event_error
   * return null and change nothing, so a state without an override has no such transition.
   */
  private class State
  {
    /**
     * Integer codes stored in snapshots; initState maps them back to the matching State objects.
     */
    public static final int STATE_UNINITIALIZED = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_VALIDATE = 2;
    public static final int STATE_RESPONSE = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_ERROR = 5;

    /**
     * Sets this object's own int m_state code, not the outer field of the same name that holds the
     * current State object.
     */
    public State(int state)
    {
      super();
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
     * Switches the handler's current state and returns the new State so the caller can set its
     * flags before takeSnapshot.
     */
    protected State setState(State state)
    {
      DigestAuthenticationHandlerImpl.this.m_state = state;
      return DigestAuthenticationHandlerImpl.this.m_state;
    }

    /**
     * Reads the handler's current state rather than this object, so it must run after setState and
     * after the flags are assigned; pushData calls it a second time after overriding m_error.
     */
    protected void takeSnapshot()
    {
      State state = DigestAuthenticationHandlerImpl.this.m_state;
      DigestAuthenticationHandlerImpl.this.m_snapshot =
          new AuthenticationHandlerStateSnapshot(state.m_state, state.m_isDone,
                                                 state.m_isClientDataNeeded,
                                                 state.m_isClientDataAvailable,
                                                 state.m_response,
                                                 state.m_error);
    }

    public int getState()
    {
      return m_state;
    }

    protected int m_state;
    /**
     * Returned through isDone, isClientDataNeeded and isClientDataAvailable; m_response holds the
     * last outgoing text and m_error the outcome that is passed into tokens.
     */
    public boolean m_isDone = false;
    public boolean m_isClientDataNeeded = false;
    public boolean m_isClientDataAvailable = false;
    public String m_response = null;
    public AuthenticationState m_error = null;
  }

  /**
   * Maps user and authorization names to auth ids; the constructor installs an IdentityMap and
   * setAuthIdMap can replace it.
   */
  private AuthIdMap m_mapper = null;
  /**
   * rspauth value computed in doStateValidate and sent later by doGenerateAuthResponse.
   */
  private byte[] m_digest = null;
  /**
   * Two principals from doStateValidate: [0] for authentication, [1] for authorization, and either
   * may be null; getAuthenticationToken reads them only in the done state.
   */
  private Principal[] m_holder = null;
  private ChallengeGenerator m_gen = null;
  /**
   * Challenge last sent; the client response is checked against its nonce, qop, realm and opaque
   * values.
   */
  private Challenge m_chal = null;
  /**
   * When true, doStateValidate splits the username directive into authentication and authorization
   * names.
   */
  private boolean m_surrogateAuth = false;

  static
  {
    s_authContext.put(ProtocolAuthentication.SASL);
    s_authContext.put(SASLMechanism.DIGEST_MD5);
    s_authContext.put(AuthenticationType.PASSWORD);
    s_authContext.put(AuthenticationProtocol.SASL_DIGEST_MD5);
  }

  /**
   * Builds the six states. Transitions run uninitialized to initialized, initialized to validate,
   * validate to response, and response to done with SUCCESS. Initialized, validate and response
   * can each go to error, which sets done with FAILURE. Uninitialized has no error transition, and
   * done and error have none at all.
   */
  private void initStates()
  {
    state_uninitialized = new State(State.STATE_UNINITIALIZED)
      {
        // Entered only from the constructor; it marks data as available, so the exchange starts
        // with getResponseData producing the challenge.
        public State event_next()
        {
          State state = setState(state_initialized);
          state.m_isDone = false;
          state.m_isClientDataNeeded = false;
          state.m_isClientDataAvailable = true;
          state.m_response = null;
          state.m_error = AuthenticationState.FAILURE;
          takeSnapshot();
          if (LogUtils.isDebug(s_logger))
            LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT,
                           "State [%s] => State [%s].", this, state);
          return state;
        }

        public String toString()
        {
          return "state_uninitialized";
        }
      };

    state_initialized = new State(State.STATE_INITIALIZED)
      {
        // The challenge has been sent, so the handler now waits for the client response and only
        // isClientDataNeeded is set.
        public State event_next()
        {
          State state = setState(state_validate);
          state.m_isDone = false;
          state.m_isClientDataNeeded = true;
          state.m_isClientDataAvailable = false;
          state.m_response = null;
          state.m_error = AuthenticationState.FAILURE;
          takeSnapshot();
          if (LogUtils.isDebug(s_logger))
            LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT,
                           "State [%s] => State [%s].", this, state);
          return state;
        }

        // Ends the exchange: isDone is set, no data flows either way and m_error is FAILURE, which
        // pushData may narrow afterwards.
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
            LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR,
                           "State [%s] => State [%s].", this, state);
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
          // Credentials have passed and the rspauth reply is ready to send, yet m_error stays
          // FAILURE until that reply has gone out.
          State state = setState(state_response);
          state.m_isDone = false;
          state.m_isClientDataNeeded = false;
          state.m_isClientDataAvailable = true;
          state.m_response = null;
          state.m_error = AuthenticationState.FAILURE;
          takeSnapshot();
          if (LogUtils.isDebug(s_logger))
            LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT,
                           "State [%s] => State [%s].", this, state);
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
            LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR,
                           "State [%s] => State [%s].", this, state);
          return state;
        }

        public String toString()
        {
          return "state_validate";
        }
      };

    state_response = new State(State.STATE_RESPONSE)
      {
        public State event_next()
        {
          // Only transition that records SUCCESS; getAuthenticationToken treats this state as
          // authenticated.
          State state = setState(state_done);
          state.m_isDone = true;
          state.m_isClientDataNeeded = false;
          state.m_isClientDataAvailable = false;
          state.m_response = null;
          state.m_error = AuthenticationState.SUCCESS;
          takeSnapshot();
          if (LogUtils.isDebug(s_logger))
            LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT,
                           "State [%s] => State [%s].", this, state);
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
            LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR,
                           "State [%s] => State [%s].", this, state);
          return state;
        }

        public String toString()
        {
          return "state_response";
        }
      };

    // Terminal: with no overrides, both events return null and leave the handler here, and
    // state_error behaves the same way.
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
   * A null snapshot (a new handler) selects state_uninitialized and leaves its flags as they are.
   * Otherwise the code picks the State object and the saved flags, response and error are copied
   * onto it. An unknown code such as 7 falls to state_error but still receives the snapshot's
   * flags.
   */
  private State initState(AuthenticationHandlerStateSnapshot snapshot)
  {
    if (snapshot == null)
    {
      m_state = state_uninitialized;
      return m_state;
    }
    int state = snapshot.getState();
    State stateObj = null;

    switch (state)
    {
      case State.STATE_UNINITIALIZED:
        stateObj = state_uninitialized;
        break;
      case State.STATE_INITIALIZED:
        stateObj = state_initialized;
        break;
      case State.STATE_VALIDATE:
        stateObj = state_validate;
        break;
      case State.STATE_RESPONSE:
        stateObj = state_response;
        break;
      case State.STATE_DONE:
        stateObj = state_done;
        break;
      case State.STATE_ERROR:
        stateObj = state_error;
        break;
      default:
        stateObj = state_error;
        break;
    }
    stateObj.m_isDone = snapshot.isDone();
    stateObj.m_isClientDataNeeded = snapshot.isClientDataNeeded();
    stateObj.m_isClientDataAvailable = snapshot.isClientDataAvailable();
    stateObj.m_response = snapshot.getResponse();
    stateObj.m_error = snapshot.getError();
    m_state = stateObj;
    return m_state;
  }

  /**
   * Order matters: initStates must create the objects before initState can choose one. During
   * deserialization, defaultReadObject has already restored m_snapshot by the time this runs.
   */
  private void initTransientFields()
  {
    m_errHandler = new BasicExceptionHandler(s_logger, s_className);
    initStates();
    initState(m_snapshot);
  }

  /**
   * Default serialization only; the transient State objects are skipped and m_snapshot carries
   * their data instead.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.defaultWriteObject();
  }

  /**
   * Rebuilds the error handler and states from the snapshot just restored by defaultReadObject.
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    initTransientFields();
  }

  public DigestAuthenticationHandlerImpl()
  {
    super();

    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
    // Cleared before initTransientFields so initState starts from state_uninitialized rather than
    // from a snapshot.
    m_snapshot = null;
    initTransientFields();
    // The generator is created and given its defaults before any challenge exists; setDirective
    // can override them afterwards.
    m_gen = new ChallengeGenerator(ChallengeGenerator.Type.DIGEST_MD5);
    setDefaultDirectives(m_gen);
    m_mapper = new IdentityMap();

    // Moves to initialized with client data available, so the server speaks first.
    m_state.event_next();
    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
  }

  /**
   * Overrides one directive on m_gen. doGenerateChallenge builds the challenge from m_gen, so a
   * call made after the first getResponseData cannot change the challenge already sent.
   */
  public void setDirective(String directive, String[] values)
  {
    if (LogUtils.isDebug(s_logger))
      LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE,
                     "Directive [%s] set to value(s) [%s].", directive,
                     LogUtils.strArryToString(values));
    m_gen.setDefaultDirective(directive, values);
  }

  /**
   * Configures the m_gen field, so it must run after m_gen is assigned. A realm directive is added
   * only when AccessorConfigUtils returns a non-empty default realm.
   */
  private void setDefaultDirectives(ChallengeGenerator gen)
  {
    m_gen.setNonceSize(16);
    m_gen.setDefaultDirective("qop", new String[]
                              {
                                DEFAULT_QOP
                              });
    m_gen.setDefaultDirective("charset", new String[]
                              {
                                DEFAULT_CHARSET
                              });
    m_gen.setDefaultDirective("algorithm", new String[]
                              {
                                DEFAULT_ALGORITHM
                              });

    String defaultRealm = AccessorConfigUtils.getDefaultRealm();
    if (defaultRealm != null && defaultRealm.length() > 0)
      m_gen.setDefaultDirective("realm", new String[]
                                {
                                  defaultRealm
                                });
  }

  /**
   * This method generates an authentication challenge.
   */
  private void doGenerateChallenge()
  {
    try
    {
      // The challenge is kept in m_chal so pushData can validate the response against it. Any
      // failure is rethrown as ExtendedRuntimeException, which getResponseData turns into the
      // error state.
      m_chal = m_gen.generateChallenge();
      m_state.m_response = m_chal.getChallenge();
      if (LogUtils.isDebug(s_logger))
        LogUtils.debug(s_logger, s_className, FUNCNAME_DO_GENERATE_CHALLENGE,
                       "Challenge [%s] generated.", m_state.m_response);
    }
    catch (Exception e)
    {
      throw new ExtendedRuntimeException("Unable to generate the authentication challenge.",
                                         AuthErrors.FAILURE, e);
    }
  }

  private void doGenerateAuthResponse()
  {
    try
    {
      // The rspauth value is m_digest, decoded as UTF-8 text; m_digest is set only when
      // doStateValidate got through authentication.
      HttpDigestAuthResponse resp = new HttpDigestAuthResponse();
      resp.setDirective("rspauth", new String[]
                        {
                          new String(m_digest, "UTF8")
                        });
      m_state.m_response = resp.getChallenge();
      if (LogUtils.isDebug(s_logger))
        LogUtils.debug(s_logger, s_className,
                       FUNCNAME_DO_GENERATE_AUTH_RESPONSE,
                       "Authentication response [%s] generated.",
                       m_state.m_response);
    }
    catch (Exception e)
    {
      throw new ExtendedRuntimeException("Unable to generate the authentication response.",
                                         AuthErrors.FAILURE, e);
    }
  }

  private void doStateInitialized()
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_DO_STATE_INITIALIZED,
                        null);
    doGenerateChallenge();
    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_STATE_INITIALIZED,
                       null);
  }

  private void doStateResponse()
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_DO_STATE_RESPONSE,
                        null);
    doGenerateAuthResponse();
    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_STATE_RESPONSE,
                       null);
  }

  /**
   * Validate the response to an authentication challenge. The following
   * parameters are validated:
   * <li>response The response parameter must be 32 characters long.
   * <li>qop If a qop parameter is present, it must be present in the list of
   *     parameters specified in the challenge.
   * <li>cnonce The cnonce parameter must be present.
   * <li>nc The nc parameter must be present.
   * <li>realm If the challenge specified realms, the response must contain
   *     one of them.
   * <li>nonce If the response contains no nonce parameter, the nonce of the
   *     challenge is used; otherwise it must equal the nonce of the challenge.
   * <li>opaque If the challenge contained an opaque parameter, the response
   *     must contain an equal opaque parameter.
   *
   * @param resp
   */
  private void doValidateChallengeResponse(Challenge resp)
  {
    // A response or challenge of any other type is reported as an invalid credential instead of
    // failing on the casts below.
    if (resp == null || !(resp instanceof HttpDigestChallengeResponse))
      throw new InvalidCredentialException("Unable to interpret the challenge response.",
                                           AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
    if (m_chal == null || !(m_chal instanceof HttpDigestChallenge))
      throw new InvalidCredentialException("Invalid challenge or no challenge was issued.",
                                           AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);

    HttpDigestChallengeResponse httpResp = (HttpDigestChallengeResponse)resp;
    HttpDigestChallenge httpChal = (HttpDigestChallenge)m_chal;

    String value = httpResp.getResponse();
    // For example, 16 digest bytes at two characters each give 32; a 31- or 33-character value is
    // rejected before any digest is computed.
    if (value == null || value.length() != 32) // 128-bit md5 converted to string
      throw new InvalidCredentialException("The credential parameter [response] is not 16 bytes long.",
                                           AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);

    // qop may be omitted by the client, but a value it sends must be one the challenge offered,
    // compared case-insensitively, so "AUTH" matches "auth".
    value = httpResp.getQop();
    if (value != null)
    {
      String[] qops = httpChal.getQop();
      if (qops == null || qops.length < 1)
      {
        throw new InvalidCredentialException("The original challenge does not contain the challenge parameter [qop].",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
      }
      boolean found = false;
      for (int i = 0; i < qops.length; i++)
      {
        if (value.equalsIgnoreCase(qops[i]))
        {
          found = true;
          break;
        }
      }
      if (!found)
        throw new InvalidCredentialException("The credential parameter [qop] of value [" +
                                             value + "] is not supported.",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
    }

    value = httpResp.getCnonce();
    if (value == null)
    {
      throw new InvalidCredentialException("The credential parameter [cnonce] is not present.",
                                           AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
    }
    // nc is required whether or not the response carried qop.
    value = httpResp.getNonceCount();
    if (value == null)
    {
      throw new InvalidCredentialException("The original challenge contains the challenge parameter [qop]; the challenge parameter [nc] must be present.",
                                           AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
    }

    // Realms compare case-sensitively; if the challenge lists no realm, any realm or none is
    // accepted.
    String[] realms = httpChal.getRealm();
    if (realms != null && realms.length > 0)
    {
      value = httpResp.getRealm();
      if (value == null)
      {
        throw new InvalidCredentialException("The challenge response must contain the challenge parameter [realm].",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
      }
      else
      {
        boolean found = false;
        for (int i = 0; i < realms.length; i++)
        {
          if (value.equals(realms[i]))
          {
            found = true;
            break;
          }
        }
        if (!found)
          throw new InvalidCredentialException("The credential parameter [realm] of value [" +
                                               value + "] is not valid.",
                                               AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
      }
    }

    value = httpResp.getNonce();
    // The default is written into the response object itself, which doStateValidate later hands to
    // DigestCallbackHandler, so the filled-in nonce goes along with it.
    String nonceValue = httpChal.getNonce();

    // A missing nonce defaults to the one issued in the challenge.

    if (value == null)
      httpResp.setDirective("nonce", new String[]
                            {
                              nonceValue
                            });
    else if (nonceValue == null || !value.equals(nonceValue))
      throw new InvalidCredentialException("The credential parameter [nonce] is not valid.",
                                           AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);

    // opaque is checked only when the challenge carried one; then it must be present and match
    // exactly.
    value = httpResp.getOpaque();
    String opaqueValue = httpChal.getOpaque();
    if (opaqueValue != null)
    {
      if (value == null)
      {
        throw new InvalidCredentialException("The credential parameter [opaque] is not present.",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
      }
      if (!value.equals(opaqueValue))
      {
        throw new InvalidCredentialException("The credential parameter [opaque] is not valid.",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
      }
    }
  }

  /**
   * 
   * @param resp
   * @return an array of two Principals where the first holds the user
   *         Principal, the second holds the authorization Principal.
   */
  private Principal[] doStateValidate(Challenge resp)
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE,
                        null);

    // A null parse result fails before any validation.
    if (resp == null)
      throw new InvalidCredentialException("Credential is invalid.",
                                           AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);

    // In step 1, the client response is being validated.

    doValidateChallengeResponse(resp);

    String[] username = resp.getDirective("username");
    String[] digest = resp.getDirective("response");

    // An authzid directive that is absent, null or empty counts as no authorization name.
    String[] authzid_ = resp.getDirective("authzid");
    String authzid = null;
    if (authzid_ != null && authzid_.length > 0 && authzid_[0] != null &&
        authzid_[0].length() > 0)
      authzid = authzid_[0];

    // Only the first value of username and response is used; an empty array for either is
    // rejected.
    if (username == null || username.length < 1 || digest == null ||
        digest.length < 1)
      throw new InvalidCredentialException("Credential is invalid.",
                                           AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);

    if (LogUtils.isDebug(s_logger))
      LogUtils.debug(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE,
                     "username [%s]; digest [%s].",
                     LogUtils.strArryToString(username),
                     LogUtils.strArryToString(digest));

    // Authenticate the client.

    String uzername = null;
    // With surrogate authentication, username[0] is split into an authentication name [0] and an
    // authorization name [1]. An explicit authzid directive takes precedence over the parsed one,
    // and an empty authentication name is rejected.
    if (m_surrogateAuth)
    {
      String[] authName = Utilities.parseAuthNames(username[0]);
      uzername = authName[0];
      if (uzername == null || uzername.length() < 1)
        throw new InvalidCredentialException("Credential is invalid.",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);

      // Fall back to the authorization name parsed from the user name.

      if (authzid == null || authzid.length() < 1)
        authzid = authName[1];
    }
    else
    {
      uzername = username[0];
    }

    // Names are recorded before mapping and authentication so that, if a later step throws, the
    // failure branch of getAuthenticationToken can still report them.
    setAuthnPrincipalName(uzername);
    setAuthzPrincipalName(authzid);

    // Map the user name to an auth id.

    String authid = null;
    try
    {
      // Mapping is prep followed by map; any exception becomes MAP_ERROR, and on success the
      // recorded authentication name becomes the auth id.
      String alias = m_mapper.prep(uzername);
      authid = m_mapper.map(alias);

      setAuthnPrincipalName(authid);
    }
    catch (Exception e)
    {
      throw new ExtendedRuntimeException("Alias [" + uzername +
                                         "] to auth id mapping failed.",
                                         AuthErrors.MAP_ERROR, e);
    }

    Digester strategy =
      new HttpDigestDigester(HttpDigestDigester.Type.SASL_DIGEST_MD5_AUTH);
    DigestCallbackHandler handler = null;
    try
    {
      if (LogUtils.isDebug(s_logger))
        LogUtils.debug(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE,
                       "Authenticating the digest...");
      DigestAuthenticator authenticator =
        new DigestAuthenticator(strategy);
      // The handler receives the raw username directive rather than the parsed name, plus the
      // validated response and the auth id; the finally block destroys it whatever the outcome.
      handler = new DigestCallbackHandler(username[0], resp, authid);
      byte[] rawCred = null;
      try
      {
        // The client's response text is passed to the authenticator as UTF-8 bytes.
        rawCred = digest[0].getBytes("UTF8");
      }
      catch (UnsupportedEncodingException e)
      {
        throw new InvalidCredentialException("Input digest can not be converted to byte array.",
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL,
                                             e);
      }
      // Checks the client digest with the SASL_DIGEST_MD5_AUTH digester and the values the
      // callback handler supplies.
      authenticator.authenticate(handler, rawCred);
      if (LogUtils.isDebug(s_logger))
        LogUtils.debug(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE,
                       "The digest is authenticated.");

      // Calculate digest data for server authentication.

      try
      {
        // The rspauth digest uses the same handler, so it has to be computed here, before the
        // finally block destroys it; it then waits in m_digest until the response state.
        Digester respDigester =
          new HttpDigestDigester(HttpDigestDigester.Type.SASL_DIGEST_MD5_RSPAUTH);
        m_digest = respDigester.digest(handler);
      }
      catch (Exception e)
      {
        throw new ExtendedRuntimeException("Unable to calculate response authentication digest.",
                                           AuthErrors.DIGEST_CALCULATION_FAILURE,
                                           e);
      }
    }
    finally
    {
      if (handler != null)
      {
        handler.destroy();
      }
    }

    Principal[] result = new Principal[2];
    String mappedAuthzid = null;

    try
    {
      // The authorization name is mapped only when present; otherwise mappedAuthzid and result[1]
      // stay null.
      if (authzid != null && authzid.length() > 0)
      {
        String alias = m_mapper.prep(authzid);
        mappedAuthzid = m_mapper.map(alias);
      }
    }
    catch (Exception e)
    {
      throw new ExtendedRuntimeException("Alias [" + authzid +
                                         "] to auth id mapping failed.",
                                         AuthErrors.MAP_ERROR, e);
    }

    // Final names: the mapped auth id, and the mapped authorization id or null.
    setAuthnPrincipalName(authid);
    setAuthzPrincipalName(mappedAuthzid);

    try
    {
      // result[0] stays null when the mapper returned null.
      if (authid != null)
        result[0] = AuthenticationUtil.resolvePrincipal(authid);
    }
    catch (Exception e)
    {
      throw new ExtendedRuntimeException("Principal name  [" + uzername +
                                         "] resolve failed.",
                                         AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL,
                                         e);
    }
    try
    {
      if (mappedAuthzid != null)
        result[1] = AuthenticationUtil.resolvePrincipal(mappedAuthzid);
    }
    catch (Exception e)
    {
      throw new ExtendedRuntimeException("Principal name  [" +
                                         mappedAuthzid + "] resolve failed.",
                                         AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL,
                                         e);
    }

    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_DO_STATE_VALIDATE,
                       new Object[]
                       {
                         result[0], result[1]
                       });
    return result;
  }

  public byte[] getResponseData()
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA,
                        null);
    try
    {
      // Only the initialized and response states set this flag. A call at any other time throws,
      // and the catch below moves the handler to error, ending the exchange.
      if (!(m_state.m_isClientDataAvailable))
        throw new ExtendedRuntimeException("Unable to generate client data because the handler does not expect it.",
                                           AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE);

      String response = null;
      // Initialized sends the challenge; response sends the rspauth reply.
      if (m_state.getState() == State.STATE_INITIALIZED)
      {
        doStateInitialized();
        response = m_state.m_response;
      }
      else
        if (m_state.getState() == State.STATE_RESPONSE)
        {
          doStateResponse();
          response = m_state.m_response;
        }
        else
          throw new ExtendedRuntimeException("Illegal state in the handler.",
                                             AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_AVAILABLE);

      // Advances before encoding: initialized goes to validate, response goes to done.
      m_state.event_next();
      if (LogUtils.isTrace(s_logger))
        LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA,
                         new Object[]
                         {
                           response
                         });

      byte[] responseData = null;
      try
      {
        // A null response gives null bytes rather than an empty array.
        responseData = (response != null ? response.getBytes("UTF8") : null);
      }
      catch (UnsupportedEncodingException e)
      {
        throw new ExtendedRuntimeException("Response data could not be converted to byte array.",
                                           AuthErrors.FAILURE, e);
      }

      return responseData;
    }
    catch (ExtendedRuntimeException e)
    {
      // The error is logged through m_errHandler, the state moves to error and null is returned
      // instead of throwing. If the failure came after the move to done, state_done ignores
      // event_error and the handler stays done.
      m_errHandler.handle(e);
      m_state.event_error();
      if (LogUtils.isTrace(s_logger))
        LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA,
                         new Object[]
                         {
                           null
                         });

      return null;
    }
  }

  /**
   * Decodes the bytes as UTF-8. A decoding failure is only logged at debug level, and authData,
   * still null, is forwarded as it is.
   */
  public void pushData(byte[] data) throws CsiException
  {
    String authData = null;
    try
    {
      authData = new String(data, "UTF8");
    }
    catch (UnsupportedEncodingException e)
    {
      if (LogUtils.isDebug(s_logger))
        LogUtils.debug(s_logger, s_className, FUNCNAME_PUSH_DATA,
                       "Input data could not be converted to a valid string.  Detail [\n%s\n].",
                       StackTracer.getStackTrace(e));
    }
    pushData(authData);
  }

  /**
   * Accepts the client response only in the validate state. It parses the response, times
   * doStateValidate through the metrics helper, stores the principals in m_holder and advances to
   * response. Invalid credentials end in error with ERROR_INVALID_CREDENTIALS, and other
   * ExtendedRuntimeExceptions end in error with FAILURE; both are handled here rather than thrown.
   * The outer finally records a login success or failure metric.
   */
  private void pushData(String data) throws CsiException
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA,
                        new Object[]
                        {
                          data
                        });

    // Start: Metrics Enablement

    AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();

    try
    {
      // End:Metrics Enablement

      try
      {
        // In the initialized or response state this throws, and the catch ends the exchange in
        // error.
        if (!(m_state.m_isClientDataNeeded))
        {
          throw new ExtendedRuntimeException("Unable to process the client data because the handler does not expect it.",
                                             AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);
        }
        // The flag alone is not enough, because a restored snapshot can set flags on any state;
        // only validate may take client data.
        if (m_state.getState() != State.STATE_VALIDATE)
          throw new ExtendedRuntimeException("Illegal state in the handler.",
                                             AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);

        HttpDigestChallengeResponse resp =
          HttpDigestChallengeResponse.parseChallenge(data);

        // Start: Metrics Enablement

        long starttime = 0;

        // Called once to obtain a start value and again in the finally with that value, so
        // validation is timed whether it returns or throws.
        starttime = ahm.collectLoginTimeMetrics(starttime);

        // End: Metrics Enablement

        try
        {
          m_holder = doStateValidate(resp);
        }
        finally
        {
          // Start: Metrics Enablement

          ahm.collectLoginTimeMetrics(starttime);

          // End: Metrics Enablement
        }

        // Reached only when doStateValidate returned, moving validate to response.
        m_state.event_next();
      }
      catch (InvalidCredentialException e)
      {
        // event_error sets FAILURE and snapshots, so m_error is overridden afterwards and the
        // snapshot retaken to keep the serialized state in line with the finer code.
        m_errHandler.handle(e);
        m_state.event_error();
        m_state.m_error =
            AuthenticationState.ERROR_INVALID_CREDENTIALS;
        m_state.takeSnapshot();
      }
      catch (ExtendedRuntimeException e)
      {
        // Other failures keep the FAILURE that event_error set.
        m_errHandler.handle(e);
        m_state.event_error();
      }

      // Start: Metrics Enablement
    }
    finally
    {
      // valid credentials move the handler to the response state, which is done with SUCCESS once the response is sent
      if (m_state.m_error == AuthenticationState.SUCCESS || m_state.getState() == State.STATE_RESPONSE)
        ahm.collectLoginMetrics(true);
      else
        ahm.collectLoginMetrics(false);
    }

    // End: Metrics Enablement

    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
  }

  /**
   * Returns the authentication token; if the authentication failed, the
   * token carries no principals and is marked as not authenticated.
   * 
   * @return the authentication token
   */
  public AuthenticationToken getAuthenticationToken()
  {
    AuthenticationToken token = null;
    // Done is reached only after a successful pushData and the rspauth getResponseData, so
    // m_holder is filled and m_error is SUCCESS.
    if (m_state.getState() == State.STATE_DONE)
    {
      String authid = AuthenticationUtil.getPrincipalName(m_holder[0]);
      String authzid = AuthenticationUtil.getPrincipalName(m_holder[1]);

      // Start: Metrics Enablement

      AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();

      // End: Metrics Enablement

      OcsJaasPrincipal ocsJaasPcpl = null;

      // Start: Metrics Enablement

      long starttime = 0;

      // The UC call is timed the same way as validation, and the setup metric records whether
      // performUCActions returned a principal.
      starttime = ahm.collectUCTimeMetrics(starttime);

      // End: Metrics Enablement

      ocsJaasPcpl =
          AuthenticationUtil.performUCActions(m_holder[0], m_holder[1],
                                              m_state.m_error, s_authContext,
                                              m_clientInfo);

      // Start: Metrics Enablement

      ahm.collectUCTimeMetrics(starttime);

      if (ocsJaasPcpl == null)
        ahm.collectUCSetupMetrics(false);
      else
        ahm.collectUCSetupMetrics(true);

      // End: Metrics Enablement

      try
      {
        // If the verifier throws, a plain token with the same data is built instead, so the caller
        // still gets a token; the failure is only logged.
        AuthenticationTokenVerifier verifier =
          AuthenticationTokenVerifier.getInstance();
        token =
            verifier.verifiable(authid, authzid, true, m_state.m_error,
                                s_authContext, m_clientInfo, ocsJaasPcpl);
      }
      catch (Exception e)
      {
        m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.",
                                                         AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
                                                         e));

        token =
            new AuthenticationToken(authid, authzid, true, m_state.m_error,
                                    s_authContext, m_clientInfo, 0, ocsJaasPcpl);
      }
    }
    else
    {
      // UC only
      AuthenticationUtil.performUCActions(getAuthnPrincipalName(),
                                          getAuthzPrincipalName(),
                                          s_authContext, m_clientInfo);

      // Not done: names are whatever doStateValidate recorded before it stopped, possibly null.
      // The token is unauthenticated and carries the current m_error, such as FAILURE or
      // ERROR_INVALID_CREDENTIALS.
      try
      {
        AuthenticationTokenVerifier verifier =
          AuthenticationTokenVerifier.getInstance();
        token =
            verifier.verifiable(null, null, false, m_state.m_error,
                                s_authContext, m_clientInfo, null);
      }
      catch (Exception e)
      {
        m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.",
                                                         AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
                                                         e));

        token =
            new AuthenticationToken(null, null, false, m_state.m_error,
                                    s_authContext, m_clientInfo, 0, null);
      }
    }
    return token;
  }

  /**
   * Callers poll these three flags to decide whether to call getResponseData or pushData next or
   * to stop.
   */
  public boolean isClientDataAvailable()
  {
    return m_state.m_isClientDataAvailable;
  }

  public boolean isClientDataNeeded()
  {
    return m_state.m_isClientDataNeeded;
  }

  public boolean isDone()
  {
    return m_state.m_isDone;
  }

  /**
   * The mechanism is fixed; s_authContext records DIGEST_MD5 as well.
   */
  public SASLMechanism getMechanism()
  {
    return SASLMechanism.DIGEST_MD5;
  }

  public void setMechanism(SASLMechanism mechanisms)
  {
  }

  /**
   * Replaces the IdentityMap default; it must be called before pushData, because all mapping
   * happens in doStateValidate.
   */
  public void setAuthIdMap(AuthIdMap mapper)
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP,
                        new Object[]
                        {
                          mapper
                        });
    m_mapper = mapper;
    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP,
                       null);
  }

  /**
   * Read only in doStateValidate, so it must be set before pushData.
   */
  public void setSurrogateAuth(boolean enable)
  {
    m_surrogateAuth = enable;
  }

  public String toString()
  {
    return s_className;
  }

}
