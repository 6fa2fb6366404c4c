/*
 * Authenticates a SyncML client that sends a Base64 "name:password" credential, by running a small
 * state machine that needs exactly one push of client data. The constructor moves the handler from
 * uninitialized to initialized, where it waits; pushData decodes and splits the credential, maps
 * the name through an AuthIdMap, checks the password and optionally resolves a second,
 * authorization principal, then moves to done or error. getAuthenticationToken reads the final
 * state and the principals kept in m_holder to build the token. The transient State objects are
 * rebuilt on deserialization from m_snapshot, which each transition refreshes.
 */
package oracle.ocs.csi.authentication.handlers.impl.syncml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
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
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthenticationException;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.map.IdentityMap;
import oracle.ocs.csi.authentication.handlers.impl.password.PwdAuthenticationUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthHandlerMetricsUtil;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;
import oracle.ocs.csi.impl.OcsJaasPrincipal;
import oracle.security.xmlsec.util.Base64;

public class PlainAuthenticationHandlerImpl extends ProtocolInfoCollector
  implements SyncMLAuthenticationHandler
{
  private static final long serialVersionUID = 2127077727919756780L;
  private static final String s_className =
    PlainAuthenticationHandlerImpl.class.getName();
  private static Logger s_logger = Logger.getLogger(s_className);
  private static final String FUNCNAME_XTOR = "PlainAuthenticationHandlerImpl";
  private static final String FUNCNAME_PUSH_DATA                    = "pushData";
  private static final String FUNCNAME_AUTHENTICATE                 = "authenticate";
  private static final String FUNCNAME_SET_AUTH_ID_MAP              = "setAuthIdMap";
  private static final String FUNCNAME_EVENT_NEXT = "event_next";
  private static final String FUNCNAME_EVENT_ERROR = "event_error";

  /**
   * Shared by every instance and filled once in the static block; it tags each token and
   * user-context call with the SyncML protocol, the plain SyncML type and password authentication.
   */
  private static AuthenticationContext s_authContext;

  static
  {
    s_authContext = new AuthenticationContext();
    s_authContext.put(ProtocolAuthentication.SYNCML);
    s_authContext.put(SyncMLAuthType.PLAIN);
    s_authContext.put(AuthenticationType.PASSWORD);
  }

  private transient ExceptionHandler m_errHandler = null;
  private String m_cfgName = null;
  /**
   * The four State objects are transient because they are anonymous inner classes; after
   * deserialization they are recreated and the current one is chosen from m_snapshot.
   */
  private transient State state_uninitialized;
  private transient State state_initialized;
  private transient State state_done;
  private transient State state_error;
  private transient State m_state;
  /**
   * The serializable copy of the current state's code and flags; takeSnapshot replaces it after
   * each transition, and initState reads it back.
   */
  private AuthenticationHandlerStateSnapshot m_snapshot;

  /**
   * Builds the transitions as overrides: uninitialized to initialized on next, initialized to done
   * on next or to error on error. Done and error keep the base methods, which return null and
   * leave m_state unchanged.
   */
  private void initStates()
  {
    this.state_uninitialized =
        new State(State.STATE_UNINITIALIZED)
        {
          public State event_next()
          {
            // setState switches the handler's m_state first, so the flags below and takeSnapshot
            // act on the new state object.
            State s = setState(state_initialized);
            s.m_isDone = false;
            // Initialized is the only state that sets m_isClientDataNeeded, which is the gate
            // pushData checks before doing anything.
            s.m_isClientDataNeeded = true;
            s.m_isClientDataAvailable = false;
            s.m_response = null;
            s.m_error = AuthenticationState.FAILURE;
            takeSnapshot();
            if (LogUtils.isDebug(s_logger))
            {
              LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, 
                             "State [%s] => State [%s].", this, s);
            }
            return s;
          }

          public String toString()
          {
            return "state_uninitialized";
          }
        };

    this.state_initialized =
        new State(State.STATE_INITIALIZED)
        {
          public State event_next()
          {
            State s = setState(state_done);
            s.m_isDone = true;
            s.m_isClientDataNeeded = false;
            s.m_isClientDataAvailable = false;
            s.m_response = null;
            s.m_error = AuthenticationState.SUCCESS;
            takeSnapshot();
            if (LogUtils.isDebug(s_logger))
            {
              LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, 
                             "State [%s] => State [%s].", this, s);
            }
            return s;
          }

          public State event_error()
          {
            State s = setState(state_error);
            s.m_isDone = true;
            s.m_isClientDataNeeded = false;
            s.m_isClientDataAvailable = false;
            s.m_response = null;
            s.m_error = AuthenticationState.FAILURE;
            takeSnapshot();
            if (LogUtils.isDebug(s_logger))
            {
              LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR, 
                             "State [%s] => State [%s].", this, s);
            }
            return s;
          }

          public String toString()
          {
            return "state_initialized";
          }
        };

    this.state_done =
        new State(State.STATE_DONE)
        {
          public String toString()
          {
            return "state_done";
          }
        };

    this.state_error =
        new State(State.STATE_ERROR)
        {
          public String toString()
          {
            return "state_error";
          }
        };
  }

  /**
   * A null snapshot (new handler) selects uninitialized with its field defaults; otherwise the
   * stored code picks the state object and all five flags are copied onto it.
   */
  private State initState(AuthenticationHandlerStateSnapshot snapshot)
  {
    if (snapshot == null)
    {
      this.m_state = this.state_uninitialized;
      return this.m_state;
    }

    int state = snapshot.getState();
    State s = null;
    switch (state)
    {
    case State.STATE_UNINITIALIZED:
      s = this.state_uninitialized;
      break;

    case State.STATE_INITIALIZED:
      s = this.state_initialized;
      break;

    case State.STATE_DONE:
      s = this.state_done;
      break;

    case State.STATE_ERROR:
      s = this.state_error;
      break;

    // An unknown stored code falls back to the error state, but the flags are still taken from the
    // snapshot as stored.
    default:
      s = this.state_error;
      break;
    }

    s.m_isDone = snapshot.isDone();
    s.m_isClientDataNeeded = snapshot.isClientDataNeeded();
    s.m_isClientDataAvailable = snapshot.isClientDataAvailable();
    s.m_response = snapshot.getResponse();
    s.m_error = snapshot.getError();

    this.m_state = s;
    return this.m_state;
  }

  /**
   * The order matters: initStates must create the state objects before initState picks one, and
   * the error handler must exist before any pushData failure is handled.
   */
  private void initTransientFields()
  {
    this.m_errHandler = new BasicExceptionHandler(s_logger, s_className);
    initStates();
    initState(this.m_snapshot);
  }

  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException,
                                                       ClassNotFoundException
  {
    in.defaultReadObject();
    // defaultReadObject restores m_snapshot, the config name, the mapper, the principals and the
    // surrogate flag, so the transient state can then be rebuilt from the restored snapshot.
    initTransientFields();
  }

  public PlainAuthenticationHandlerImpl()
  {
    this("beehive-auth-framework-password");
  }

  public PlainAuthenticationHandlerImpl(String cfgName)
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, 
                        new Object[] { cfgName });
    }

    this.m_snapshot = null;
    // Runs with m_snapshot null, so m_state starts as uninitialized; the event_next call below
    // relies on this.
    initTransientFields();

    this.m_cfgName = cfgName;
    // IdentityMap is the default mapper until setAuthIdMap replaces it.
    this.m_mapper = new IdentityMap();

    // Leaves a new handler in the initialized state, where it reports that client data is needed.
    this.m_state.event_next();

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }
  }

  /**
   * Only the cred argument is used for authentication; name is only logged. Failures are not
   * rethrown: each caught type is passed to the error handler and recorded in the state, so
   * callers learn the outcome through isDone and the token.
   */
  public void pushData(String cred, String name) throws CsiException
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA, 
                        new Object[] { new LogUtils.ConfidentialInfo(), name });
    }

    AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
    try
    {
      if (!m_state.m_isClientDataNeeded)
      {
        // This exception is caught by the ExtendedRuntimeException branch of this same method. In
        // the done or error state event_error does not transition, so only m_error of the current
        // state is set to FAILURE.
        throw new ExtendedRuntimeException("Unable to process the client " +
                                           "data because the handler does " +
                                           "not expect it.", 
                                           AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED);
      }

      if (this.m_state.getState() == State.STATE_INITIALIZED)
      {
        // The value returned by the first metrics call is passed back in the finally, so the login
        // time is recorded even when authenticate throws.
        long starttime = ahm.collectLoginTimeMetrics(0);
        try
        {
          this.m_holder = authenticate(cred);
        }
        finally
        {
          ahm.collectLoginTimeMetrics(starttime);
        }

        m_state.event_next();
      }
    }
    catch (InvalidCredentialException e)
    {
      m_errHandler.handle(e);
      m_state.event_error();
      // Set after event_error so that it overrides the FAILURE that event_error writes; the second
      // snapshot stores this more specific code.
      m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
      m_state.takeSnapshot();
    }
    catch (AuthenticationException e)
    {
      m_errHandler.handle(e);
      m_state.event_error();
      m_state.m_error = AuthenticationState.FAILURE;
    }
    catch (ExtendedRuntimeException e)
    {
      m_errHandler.handle(e);
      m_state.event_error();
      m_state.m_error = AuthenticationState.FAILURE;
    }
    finally
    {
      // Only a state whose m_error is SUCCESS, which initialized's event_next sets, counts as a
      // successful login.
      if (m_state.m_error == AuthenticationState.SUCCESS)
        ahm.collectLoginMetrics(true);
      else
        ahm.collectLoginMetrics(false);
    }

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
    }
  }

  
  /**
   * Returns a two-slot array: slot 0 holds the authenticated user principal, slot 1 the
   * authorization principal, or null when no authorization id was given or it mapped to null.
   */
  private Principal[] authenticate(String credential)
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_AUTHENTICATE, 
                        new Object[] { new LogUtils.ConfidentialInfo() });
    }

    Principal[] result = new Principal[2];
    // Authorization identity.
    String authzid = null;
    byte[] data = Base64.fromBase64(credential);
    // A null result from the Base64 decoder is treated as bad input, not as an empty credential.
    if (data == null)
    {
      throw new InvalidCredentialException("Unabled to authentication " +
                                           "because base64 decode operation " +
                                           "failed.", 
                                           AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
    }

    try
    {
      // ASCII of ':' is 0x3A; the first colon separates username and password.
      byte split = 0x3A;
      int pos = -1;
      // Only the first separator splits the data: "alice:se:cret" gives name "alice" and password
      // "se:cret". A credential starting with the separator gives an empty name, which only
      // surrogate mode rejects.
      for (int i = 0; i < data.length; i++)
      {
        byte value = data[i];
        if (value == split)
        {
          pos = i;
          break;
        }
      }

      if (pos == -1)
      {
        throw new InvalidCredentialException("Unabled to authentication " +
                                             "because the credential is bad " +
                                             "or invalid.", 
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
      }

      String uzername = null;
      try
      {
        uzername = new String(data, 0, pos, "UTF8");
      }
      catch (UnsupportedEncodingException e)
      {
        throw new InvalidCredentialException("Unabled to authentication " +
                                             "because the credential is bad " +
                                             "or invalid.", 
                                             AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL, 
                                             e);
      }

      // The principal name is set three times, with the raw, parsed and mapped name, so
      // getAuthzPrincipalName and getAuthnPrincipalName show how far authentication got when a
      // later step fails.
      setAuthnPrincipalName(uzername);
      if (LogUtils.isDebug(s_logger))
      {
        LogUtils.debug(s_logger, s_className, FUNCNAME_AUTHENTICATE, 
                       "Username [%s].", uzername);
      }

      /*
       * Surrogate authentication: the username part of the plain auth string
       * carries both the authentication name and the authorization id.
       */
      if (m_surrogateAuth)
      {
        // The parser's result is read only at indexes 0 and 1; index 0 becomes the name to
        // authenticate and index 1 the authorization id, which may be null or empty.
        String[] authName = Utilities.parseAuthNames(uzername);

        uzername = authName[0];
        if (uzername == null || uzername.length() < 1)
        {
          throw new InvalidCredentialException("Unabled to authentication " +
                                               "because the credential " +
                                               "is bad or invalid.", 
                                               AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
        }
        authzid = authName[1];
      }
      setAuthnPrincipalName(uzername);
      setAuthzPrincipalName(authzid);

      // The password is everything after the separator; a trailing separator gives an empty array,
      // which is still passed on for checking.
      char[] pwd = new String(data, pos + 1, data.length - pos - 1, StandardCharsets.UTF_8).toCharArray();

      if (LogUtils.isDebug(s_logger))
      {
        LogUtils.debug(s_logger, s_className, FUNCNAME_AUTHENTICATE, 
                       "Password [%s].", 
                       new LogUtils.ConfidentialInfo());
      }

      // Convert alias to user principal.
      String authid = null;
      try
      {
        // The alias is prepared before mapping; any exception here, including a
        // NullPointerException from a null mapper, becomes a MAP_ERROR.
        String alias = this.m_mapper.prep(uzername);
        authid = this.m_mapper.map(alias);
      }
      catch (Exception e)
      {
        throw new ExtendedRuntimeException("Alias [" + uzername + "] " +
                                           "to auth id mapping failed.", 
                                           AuthErrors.MAP_ERROR, e);
      }

      setAuthnPrincipalName(authid);

      // The mapped id, not the name typed by the client, is what the password is checked against
      // under the configured name.
      result[0] = PwdAuthenticationUtils.authenticate(authid, pwd, this.m_cfgName);
    }
    finally
    {
      // Zeroes the decoded bytes whether authentication succeeded or threw, so the plain
      // credential does not stay in this array.
      destroyByteArray(data);
    }

    String mappedAuthzid = null;
    try
    {
      // Mapping runs only after the password check has passed, so an authorization id is never
      // resolved for a failed login.
      if (authzid != null && authzid.length() > 0)
      {
        String alias = this.m_mapper.prep(authzid);
        mappedAuthzid = this.m_mapper.map(alias);
      }
    }
    catch (Exception e)
    {
      throw new ExtendedRuntimeException("Alias [" + authzid + "] to " +
                                         "auth id mapping failed.", 
                                         AuthErrors.MAP_ERROR, e);
    }

    // Replaces the unmapped authorization id recorded earlier with the mapped value, which may be
    // null.
    setAuthzPrincipalName(mappedAuthzid);
    try
    {
      if (mappedAuthzid != null)
      {
        result[1] = AuthenticationUtil.resolvePrincipal(mappedAuthzid);
      }
    }
    catch (Exception e)
    {
      throw new ExtendedRuntimeException("Principal name  [" + mappedAuthzid +
                                         "] resolve failed.", 
                                         AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL, 
                                         e);
    }

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_AUTHENTICATE, 
                       new Object[] { result[0], result[1] });
    }

    return result;
  }

  private void destroyByteArray(byte[] arr)
  {
    for (int z = 0; z < arr.length; z++)
    {
      arr[z] = 0;
    }
  }

  /**
   * Builds a successful token only in the done state; every other state, including one never
   * pushed, gets a token with null ids, false and the current error code.
   */
  public AuthenticationToken getAuthenticationToken()
  {
    AuthenticationToken token = null;
    if (m_state.getState() == State.STATE_DONE)
    {
      String authid  = AuthenticationUtil.getPrincipalName(m_holder[0]);
      // m_holder[1] is null when no authorization principal was resolved; the token then depends
      // on getPrincipalName's handling of null.
      String authzid = AuthenticationUtil.getPrincipalName(m_holder[1]);
      
      AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();

      long starttime = ahm.collectUCTimeMetrics(0);
      // The user-context result is passed into the token; a null result is counted as a failed
      // setup in the metrics but still yields a token.
      OcsJaasPrincipal ocsJaasPcpl = 
        AuthenticationUtil.performUCActions(m_holder[0], m_holder[1], 
                                            m_state.m_error, s_authContext, 
                                            m_clientInfo);
      ahm.collectUCTimeMetrics(starttime);
      
      if (ocsJaasPcpl == null)
        ahm.collectUCSetupMetrics(false);
      else
        ahm.collectUCSetupMetrics(true);
      // Create an AuthenticationToken and return it.
      try
      {
        AuthenticationTokenVerifier verifier =
          AuthenticationTokenVerifier.getInstance();
        
        token = verifier.verifiable(authid, authzid, true, 
                                    m_state.m_error, s_authContext, 
                                    m_clientInfo, ocsJaasPcpl);
      }
      catch (Exception e)
      {
        m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.", 
                                                         AuthErrors.AUTH_TOKEN_CREATION_FAILURE, 
                                                         e));
        // When a verifiable token cannot be built, a plain token with the same fields and a 0L
        // value is returned instead, so callers still get the outcome.
        token = new AuthenticationToken(authid, authzid, true, 
                                        m_state.m_error, s_authContext, 
                                        this.m_clientInfo, 0L, ocsJaasPcpl);
      }
    }
    else
    {
      // In the failure path the names recorded during authenticate are used, so this call sees
      // whichever names authenticate reached.
      AuthenticationUtil.performUCActions(getAuthnPrincipalName(), getAuthzPrincipalName(), 
                                          s_authContext, m_clientInfo);
      
      // Create an AuthenticationToken and return it.
      try
      {
        AuthenticationTokenVerifier verifier =
          AuthenticationTokenVerifier.getInstance();
        
        token = verifier.verifiable(null, null, false, m_state.m_error, 
                                    s_authContext, m_clientInfo,
                                    null);
      }
      catch (Exception e)
      {
        m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.", 
                                                         AuthErrors.AUTH_TOKEN_CREATION_FAILURE, 
                                                         e));
        token = new AuthenticationToken(null, null, false, 
                                        m_state.m_error, s_authContext, 
                                        m_clientInfo, 0L,
                                        null);
      }
    }

    return token;
  }

  public boolean isDone()
  {
    return m_state.m_isDone;
  }

  public String getResponseData()
  {
    return m_state.m_response;
  }

  public boolean isClientDataAvailable()
  {
    return m_state.m_isClientDataAvailable;
  }

  public boolean isClientDataNeeded()
  {
    return m_state.m_isClientDataNeeded;
  }

  public SyncMLAuthType getAuthType()
  {
    return SyncMLAuthType.PLAIN;
  }

  public void setAuthType(SyncMLAuthType type)
  {
  }

  public void setNonce(String nonce)
  {
  }

  /**
   * Replaces the default IdentityMap; it is used for both the login name and the authorization id,
   * and should be set before pushData.
   */
  public void setAuthIdMap(AuthIdMap mapper)
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, 
                        new Object[] { mapper });
    }

    this.m_mapper = mapper;

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, null);
    }
  }

  // Flag to indicated if to allow pure surrogate authenticaiton.
  public void setSurrogateAuth(boolean enable)
  {
    // Read inside authenticate, so it takes effect only if set before pushData.
    this.m_surrogateAuth = enable;
  }

  public String toString()
  {
    return this.s_className;
  }

  /**
   * A non-static inner class, so setState and takeSnapshot can write the outer handler's m_state
   * and m_snapshot. Its own int m_state is the state code, distinct from the outer field of the
   * same name.
   */
  private class State
  {
    public static final int STATE_UNINITIALIZED = 0;
    public static final int STATE_INITIALIZED   = 1;
    public static final int STATE_DONE          = 2;
    public static final int STATE_ERROR         = 3;
    
    /**
     * Returns null and changes nothing unless a state overrides it; callers here ignore the return
     * value.
     */
    public State event_next()
    {
      // To be overridden.
      return null;
    }

    public State event_error()
    {
      // To be overridden.
      return null;
    }
    
    // Evaulates to the arguments.
    protected State setState(State s)
    {
      PlainAuthenticationHandlerImpl.this.m_state = s;
      return PlainAuthenticationHandlerImpl.this.m_state;
    }
    
    /**
     * Reads the handler's current state rather than this object, so it must run after setState to
     * capture the new state.
     */
    protected void takeSnapshot()
    {
      State s = PlainAuthenticationHandlerImpl.this.m_state;
      PlainAuthenticationHandlerImpl.this.m_snapshot =
        new AuthenticationHandlerStateSnapshot(s.m_state, s.m_isDone, 
                                               s.m_isClientDataNeeded,
                                               s.m_isClientDataAvailable, 
                                               s.m_response, s.m_error);
    }
    
    public State(int state)
    {
      this.m_state = state;
    }
    
    public int getState()
    {
      return this.m_state;
    }
    
    protected int m_state;
    public boolean           m_isDone              = false;
    public boolean           m_isClientDataNeeded  = false;
    public boolean           m_isClientDataAvailable = false;
    public String            m_response            = null;
    /**
     * Null until a transition or snapshot sets it; the fresh uninitialized state never has it set.
     */
    public AuthenticationState m_error             = null;
  }

  private AuthIdMap m_mapper = null;
  /**
   * Filled by a successful pushData and read by getAuthenticationToken only in the done state.
   */
  private Principal[] m_holder = null;
  private boolean m_surrogateAuth = false;
}
