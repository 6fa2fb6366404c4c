package oracle.ocs.csi.authentication.handlers.impl.http;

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
import oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.HTTPMechanism;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.handlers.AuthenticationHandlerStateSnapshot;
import oracle.ocs.csi.authentication.handlers.impl.ProtocolInfoCollector;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.map.IdentityMap;
import oracle.ocs.csi.authentication.handlers.impl.password.PwdAuthenticationUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthHandlerMetricsUtil;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;
import oracle.ocs.csi.impl.OcsJaasPrincipal;
import oracle.security.xmlsec.util.Base64;

public class BasicAuthenticationHandlerImpl extends ProtocolInfoCollector implements HTTPAuthenticationHandler
{
  private static final long   serialVersionUID       = 1831978608484059358L;
  private static final String s_className            = BasicAuthenticationHandlerImpl.class.getName();
  private static Logger       s_logger               = Logger.getLogger(s_className);
  // Method names.
  private static final String FUNCNAME_XTOR          = "BasicAuthenticationHandlerImpl";
  private static final String FUNCNAME_PUSH_DATA     = "pushData";
  private static final String FUNCNAME_AUTHENTICATE  = "authenticate";
  private static final String FUNCNAME_SET_AUTH_ID_MAP = "setAuthIdMap";
  private static final String FUNCNAME_EVENT_NEXT    = "event_next";
  private static final String FUNCNAME_EVENT_ERROR   = "event_error";

  private static AuthenticationContext s_authContext = new AuthenticationContext();

  static
  {
    s_authContext.put(ProtocolAuthentication.HTTP);
    s_authContext.put(HTTPMechanism.BASIC);
    s_authContext.put(AuthenticationProtocol.HTTP_BASIC);
    s_authContext.put(AuthenticationType.PASSWORD);
  }

  /**
   * Inner exception class which indicates the handler fails to verify the 
   * user's identity. Normally the exception is thrown when the provided 
   * credential does not match with the credential in the directory server. 
   * But it can be thrown for other reasons. This exception is provided for 
   * the purpose of analyzing failure cause.
   */
  private static class AuthenticationFailureException extends ExtendedRuntimeException
  {
    private static final long serialVersionUID = 6167621634462959480L;

    /**
     * Constructor.
     *
     * @param msg Message.
     * @param err error code
     */
    public AuthenticationFailureException(String msg, AuthErrors err)
    {
      super(msg);
      m_err = err;
    }

    /**
     * Constructor.
     *
     * @param msg message.
     * @param err error code.
     * @param e Eception to be wrapped.
     */
    public AuthenticationFailureException(String msg, AuthErrors err, Throwable e)
    {
      super(msg, e);
      m_err = err;
    }
  }


  private transient ExceptionHandler m_errHandler = null; 
  private String             m_cfgName = null;
  private transient State    state_uninitialized;
  private transient State    state_initialized;
  private transient State    state_done;
  private transient State    state_error;
  private transient State    m_state;
  private AuthenticationHandlerStateSnapshot      m_snapshot;

  private class State
  {
    public static final int STATE_UNINITIALIZED  = 0;

    public static final int STATE_INITIALIZED    = 1;

    public static final int STATE_DONE           = 2;

    public static final int STATE_ERROR          = 3;

    protected int     m_state;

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

    protected State setState(State state)
    {
      BasicAuthenticationHandlerImpl.this.m_state = state;

      return BasicAuthenticationHandlerImpl.this.m_state;
    }

    public int getState()
    {
      return m_state;
    }

    /**
     * Although this is not part of the state machine, it is provided
     * for the convenience of state saving.
     */
    protected void takeSnapshot()
    {
      State state = BasicAuthenticationHandlerImpl.this.m_state;
      m_snapshot  = new AuthenticationHandlerStateSnapshot(
          state.m_state,
          state.m_isDone,
          state.m_isClientDataNeeded,
          state.m_isClientDataAvailable,
          state.m_response,
          state.m_error);
    }

    public boolean             m_isDone               = false;
    public boolean             m_isClientDataNeeded   = false;
    public boolean             m_isClientDataAvailable = false;
    public String               m_response             = null;
    public AuthenticationState  m_error                = null;
  }

  /**
   * Create the state objects of the state machine.
   */
  private void initStates()
  {
    state_uninitialized = new State(State.STATE_UNINITIALIZED)
    {
      public State event_next()
      {
        State state = setState(state_initialized);

        // ------------------------------------------------
        // For the 1st round, the handler does not have any 
        // output which needs to be sent back to the client.
        // Actually, any response does not make sense in the 
        // context. The handler just expects the credential.
        // ------------------------------------------------
        state.m_isDone               = false;
        state.m_isClientDataNeeded   = true;
        state.m_isClientDataAvailable = false;
        state.m_response             = null;
        state.m_error                = AuthenticationState.FAILURE;

        takeSnapshot();

        if (LogUtils.isDebug(s_logger))
        {
          LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);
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
        State state = setState(state_done);

        // ------------------------------------------------
        // The authentication is finished. The handler does 
        // not have any output which needs to be sent back 
        // to the client and expects no more data.
        // ------------------------------------------------
        state.m_isDone               = true;
        state.m_isClientDataNeeded   = false;
        state.m_isClientDataAvailable = false;
        state.m_response             = null;
        state.m_error                = AuthenticationState.SUCCESS;

        takeSnapshot();

        if (LogUtils.isDebug(s_logger))
        {
          LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);
        }

        return state;
      }

      public State event_error()
      {
        State state = setState(state_error);

        state.m_isDone               = true;
        state.m_isClientDataNeeded   = false;
        state.m_isClientDataAvailable = false;
        state.m_response             = null;
        state.m_error                = AuthenticationState.FAILURE;

        takeSnapshot();

        if (LogUtils.isDebug(s_logger))
        {
          LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR, "State [%s] => State [%s].", this, state);
        }

        return state;
      }

      public String toString()
      {
        return "state_initialized";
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
   * Restore the current state from a snapshot, or start uninitialized if there is none.
   */
  private State initState(AuthenticationHandlerStateSnapshot snapshot)
  {
    if (snapshot == null)
    {
      m_state  = state_uninitialized;
    }
    else
    {
      int state_ = snapshot.getState();

      State state = null;
      switch (state_)
      {
        case State.STATE_UNINITIALIZED:
          state = state_uninitialized;
          break;
        case State.STATE_INITIALIZED:
          state = state_initialized;
          break;
        case State.STATE_DONE:
          state = state_done;
          break;
        case State.STATE_ERROR:
          state = state_error;
          break;
        default:
          state = state_error;
          break;
      }

      // ###################################
      // Initialize state-related fields.
      // ###################################
      state.m_isDone               = snapshot.isDone();
      state.m_isClientDataNeeded   = snapshot.isClientDataNeeded();
      state.m_isClientDataAvailable = snapshot.isClientDataAvailable();
      state.m_response             = snapshot.getResponse();
      state.m_error                = snapshot.getError();

      m_state = state;
    }

    return m_state;
  }


  /**
   * Initialize any transient fields.
   */
  private void initTransientFields()
  {
    m_errHandler = new BasicExceptionHandler(s_logger, s_className);

    initStates();
    initState(m_snapshot);
  }


  /**
   * Serialization.
   */
  private void writeObject(ObjectOutputStream out)
  throws IOException
  {
    // #################################################### 
    // The state objects are transient and not serialized 
    // directly. The state is kept in the snapshot, which 
    // is restored when the object is read back.
    // ####################################################

    out.defaultWriteObject();
  }

  /**
   * Deserialization.
   * @param in  ObjectInputStream.
   * @throws java.io.IOException throws when an I/O exception occurs.
   * @throws java.lang.ClassNotFoundException throws when a class is not found.
   */
  private void readObject(ObjectInputStream in) 
  throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();

    // Initialization for transient fields.
    initTransientFields();
  }


   /**
    * Constructor without configuration name.
    * 
    */
  public BasicAuthenticationHandlerImpl()
  {
    this("beehive-auth-framework-password");
  }

  /**
   * Constructor.
   * 
   * @param cfgName Configuration name related to the service handler.
   */
  public BasicAuthenticationHandlerImpl(String cfgName)
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object[] { cfgName });
    }

    m_snapshot  = null;
    initTransientFields();

    m_cfgName = cfgName;
    m_mapper  = new IdentityMap();

    // [Step - 1]
    m_state.event_next();

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }
  }

  /**
   * Push client data into handler. 
   * The data is the Base64 encoded credential (user name and password).
   * 
   * @param authData user data which is sent the from the client.
   * @param optional optional parameters. 
   * 
   * @throws CsiException throws when an internal error occurs.
   */
  public void pushData(String authData, String ... optional)
    throws CsiException
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA, new Object[] { new LogUtils.ConfidentialInfo() });
    }

    AuthHandlerMetricsUtil  ahm = new  AuthHandlerMetricsUtil();
    try
    {
      if (!m_state.m_isClientDataNeeded)
      {
        throw (new ExtendedRuntimeException(
            "Unable to process the client data because the handler does not expect it.",
            AuthErrors.AUTH_HANDLER_AUTH_DATA_NOT_NEEDED));
      }

      if (m_state.getState() == State.STATE_INITIALIZED)
      {
        // -------------------------------------------
        //   [Step - 1] Authenticate.
        //   [Step - 2] State transition.
        // -------------------------------------------

        // ---------------------------------------- 
        // [Step - 1] Authenticate.
        // ---------------------------------------- 
        long starttime = ahm.collectLoginTimeMetrics(0);
        try
        {
          m_holder = authenticate(authData);
        }
        finally
        {
          ahm.collectLoginTimeMetrics(starttime);
        }
        
        // ---------------------------------------- 
        // [Step - 2] State transition.
        // ---------------------------------------- 
        m_state.event_next();
      }
    }
    catch (AuthenticationFailureException e)
    {
      // Note:
      //   This is a catch block, which indicates that the handler fails to verify
      // the user's identity. Normally the exception is thrown when the provided credential 
      // does not match with the credential in the directory server. But it can be thrown for
      // other reasons. This exception is provided for the purpose of analyzing failure cause.

      m_errHandler.handle(e);
      m_state.event_error();
      m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
      m_state.takeSnapshot();
      // Don't rethrow the exception since the exception is most likely a login failure.
      // As such, this is just a failed login request and does not produce a problem to
      // the framework. It can be dealt as a normal case.
    }
    catch (ExtendedRuntimeException e)
    {
      // Handled and not rethrown; the handler ends in the error state.
      m_errHandler.handle(e);
      m_state.event_error();
    }
    finally 
    {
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
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
    }
  }


  /**
   * Authenticate the user with the provided credential.
   * 
   * @param credential The user's credential.
   */
  private Principal[] authenticate(String credential)
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_AUTHENTICATE, new Object[] { new LogUtils.ConfidentialInfo() });
    }
    Principal[] result = new Principal[2];

    // ===================================================================================
    //   [Step-1] Evaluate the credential by parsing it into the user name and password.
    //   [Step-2] Map the user's alias into an auth identity.
    //   [Step-3] Authenticate the user using the auth identity and password.
    //   [Step-4] Map the surrogate name(if it is needed) into a surrogate user's auth identity.
    //   [Step-5] Resolve the name of the logical user's or surrogate's principal(s).
    // ===================================================================================

    String authzid = null;
    // ############################################
    // [Step - 1] Evaluate the credential by parsing it into the user name and password.
    // ############################################
    byte[]  data = Base64.fromBase64(credential);
    if (data == null)
    {
      throw (new AuthenticationFailureException(
          "Unabled to authentication because the credential is bad or invalid.", 
          AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL));
    }

    try
    {
      int  pos = -1;
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] == (byte) ':')
        {
          pos = i;
          break;
        }
      }
      if (pos == -1)
      {
        throw (new AuthenticationFailureException(
            "Unabled to authentication because the credential is bad or invalid.", 
            AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL));
      }

      String uzername = null;
      try
      {
        uzername = new String(data, 0, pos, "UTF8");
      }
      catch (UnsupportedEncodingException e)
      {
        throw (new AuthenticationFailureException(
            "Unabled to authentication because the credential is bad or invalid.",
            AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL,
            e));
      }
      setAuthnPrincipalName(uzername);

      if (LogUtils.isDebug(s_logger))
      {
        LogUtils.debug(s_logger, s_className, FUNCNAME_AUTHENTICATE, "Username [%s].", uzername);
      }

      // User name formation
      //  <Surrogated user name>  : <Logical user name>
      //  <Logical user name> 
      if (m_surrogateAuth)
      {
        String[] authName = Utilities.parseAuthNames(uzername);
        uzername = authName[0];
        if (uzername == null || uzername.length() < 1)
        {
          throw (new AuthenticationFailureException(
              "Unabled to authentication because the credential is bad or invalid.", 
              AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL));
        }

        authzid = authName[1];
      }
      setAuthnPrincipalName(uzername);
      setAuthzPrincipalName(authzid);

      // Password.
      char[]  pwd    = new String(data, pos + 1, data.length - pos - 1, StandardCharsets.UTF_8).toCharArray();
      if (LogUtils.isDebug(s_logger))
      {
        LogUtils.debug(s_logger, s_className, FUNCNAME_AUTHENTICATE, "Password [%s].", new LogUtils.ConfidentialInfo());
      }

        // ############################################ 
        // [Step - 2] Map the user's alias into an auth identity.
        // ############################################ 
      String authid = null;
      try
      {
        String alias = m_mapper.prep(uzername);
        authid = m_mapper.map(alias);
      }
      catch (Exception e)
      {
        throw (new ExtendedRuntimeException("Alias [" + uzername + "] to auth id mapping failed.", 
            AuthErrors.MAP_ERROR,
            e));
      }
        setAuthnPrincipalName(authid);

      // ############################################ 
      // [Step - 3] Authenticate the user using the auth identity and password.
      // ############################################ 
      try
      {
        result[0] = PwdAuthenticationUtils.authenticate(authid, pwd, m_cfgName);
      }
      catch (Exception e)
      {
        throw (new AuthenticationFailureException(
            "Unabled to authentication because the credential is bad or invalid.",
            AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL,
            e));
      }
    }
    finally
    {
      destroyByteArray(data);
    }


    // ############################################ 
    // [Step - 4] Map the surrogate name(if it is needed) into a surrogate 
    //            user's auth identity.
    // ############################################ 
    String mappedAuthzid = null;
    try
    {
      if (authzid != null && authzid.length() > 0)
      {
        String alias = m_mapper.prep(authzid);
        mappedAuthzid = m_mapper.map(alias);
      }
    }
    catch (Exception e)
    {
      throw (new ExtendedRuntimeException(
          "Alias [" + authzid + "] to auth id mapping failed.",
          AuthErrors.MAP_ERROR,
          e));
    }
    setAuthzPrincipalName(mappedAuthzid);
    // ############################################ 
    // [Step - 5] Resolve the name of the logical user's or 
    // surrogate's principal(s).
    // ############################################ 
    try
    {
      if (mappedAuthzid != null)
      {
        result[1] = AuthenticationUtil.resolvePrincipal(mappedAuthzid);
      }
    }
    catch (Exception e)
    {
      throw (new ExtendedRuntimeException(
          "Principal name  [" + mappedAuthzid + "] resolve failed.",
          AuthErrors.AUTH_FAILURE_INVALID_PRINCIPAL,
          e));
    }

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_AUTHENTICATE, new Object[] { result[0], result[1] });
    }

    return result;
  }


  /**
   * Destroy the array which contains password.
   * @param arr The target.
   */
  private void destroyByteArray(byte[] arr)
  {
    for (int z = 0; z < arr.length; z++)
    {
      arr[z] = 0;
    }
  }


  /**
   * {@inheritDoc}
   */
  public AuthenticationToken getAuthenticationToken()
  {
    AuthenticationToken    token     = null;
    if (m_state.getState() == State.STATE_DONE)
    {
      String authid  = AuthenticationUtil.getPrincipalName(m_holder[0]);
      String authzid = AuthenticationUtil.getPrincipalName(m_holder[1]);

      AuthHandlerMetricsUtil  ahm = new  AuthHandlerMetricsUtil();
      long starttime = ahm.collectUCTimeMetrics(0);

      OcsJaasPrincipal ocsJaasPcpl = AuthenticationUtil.performUCActions(
              m_holder[0], 
              m_holder[1], 
              m_state.m_error,
              s_authContext,
              m_clientInfo);

      ahm.collectUCTimeMetrics(starttime);
      if (ocsJaasPcpl == null)
      {
        ahm.collectUCSetupMetrics(false);
      }
      else
      {
        ahm.collectUCSetupMetrics(true);
      }

      try
      {
        AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
        token = verifier.verifiable(
                authid, 
                authzid, 
                true, // AuthenticationState => SUCCESS
                m_state.m_error,
                s_authContext,
                m_clientInfo,
                ocsJaasPcpl);
      }
      catch (Exception e)
      {
        m_errHandler.handle(
            new ExtendedRuntimeException(
                "Unable to create a verifiable authentication token.",
                AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
                e));
              // Handle exception and do not rethrow the exception.
              token = new AuthenticationToken(
                  authid, 
                  authzid, 
                  true, // AuthenticationState => SUCCESS
                  m_state.m_error,
                  s_authContext,
                  m_clientInfo,
                  0, // max age
                  ocsJaasPcpl);
      }
    }
    else
    {
      // Note: Assume that all attempt are failure unless all user authentications are successful.
      AuthenticationUtil.performUCActions(
              getAuthnPrincipalName(), 
              getAuthzPrincipalName(),
              s_authContext,
              m_clientInfo);

      try
      {
        AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
        token = verifier.verifiable(
                null, 
                null, 
                false, // AuthenticationState => FAILURE 
                m_state.m_error,
                s_authContext,
                m_clientInfo, 
                null);
      }
      catch (Exception e)
      {
        m_errHandler.handle(
            new ExtendedRuntimeException(
                "Unable to create a verifiable authentication token.",
                AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
                e));
              // Handle exception and do not rethrow the exception.
              token = new AuthenticationToken(null, null,
                  false, // AuthenticationState => FAILURE
                  m_state.m_error,
                  s_authContext,
                  m_clientInfo,
                  0, // max age.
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




  public HTTPMechanism getMechanism()
  {
    return HTTPMechanism.BASIC;
  }

  public void setMechanism(HTTPMechanism mechanism)
  {
  }

  public void setDirective(String directive, String[] values)
  {
  }

  /**
   * Set the instance of AuthIdMap to the handler framework. 
   * The framework uses it to get a real authentication id of the user.
   * 
   * @param mapper instance of AuthIdMap.
   */
  public void setAuthIdMap(AuthIdMap mapper)
  {
    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.entering(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, new Object[] { mapper });
    }

    m_mapper = mapper;

    if (LogUtils.isTrace(s_logger))
    {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, null);
    }
  }

  /**
   * Set whether it accept surrogated authentication or not.
   * <p>
   * If enabled, the user name in the credential may carry a surrogate
   * user name in addition to the logical user name.
   * 
   * @param enable it is surrogated authentication mode if it is true. 
   */
  public void setSurrogateAuth(boolean enable)
  {
    m_surrogateAuth = enable;
  }

  private Principal[]  m_holder    = null;
  /**
   * get the class name.
   * 
   * @return class name.
   */
  public String toString() 
  {
    return s_className;
  }


  private AuthIdMap  m_mapper       = null;
  private boolean    m_surrogateAuth = false;
}
