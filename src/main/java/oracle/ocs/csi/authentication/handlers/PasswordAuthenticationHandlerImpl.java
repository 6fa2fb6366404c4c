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
import oracle.ocs.csi.authentication.framework.PasswordAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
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
import oracle.ocs.csi.authentication.utils.AuthenticationTimer;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;
import oracle.ocs.csi.impl.OcsJaasPrincipal;
import oracle.ocs.cspi.Password;

/**
 * PasswordAuthenticationHandlerImpl is specific to the password authentication, this implementation
 * performs password authentication on server side.
 * Class <code>PasswordAuthenticationHandler</code> provides -
 * 1. Notification of client provided authentication protocol data (e.g. username/password). 
 *
 * ******************************************************************
 * NOTE: Methods in this implementation are NOT thread safe
 * ******************************************************************
 */
public class PasswordAuthenticationHandlerImpl extends ProtocolInfoCollector 
                                               implements PasswordAuthenticationHandler
{
  private static final long serialVersionUID = 1755873955798602177L;
  private static final String s_className = PasswordAuthenticationHandlerImpl.class.getName();
  private static Logger s_logger = Logger.getLogger(s_className);
  
  private static final String FUNCNAME_XTOR                     = "PasswordAuthenticationHandlerImpl";
  private static final String FUNCNAME_PUSH_DATA                = "pushData";
  private static final String FUNCNAME_GET_AUTHENTICATION_TOKEN = "getAuthenticationToken";
  private static final String FUNCNAME_IS_DONE                  = "isDone";
  private static final String FUNCNAME_IS_CLIENT_DATA_AVAILABLE = "isClientDataAvailable";
  private static final String FUNCNAME_IS_CLIENT_DATA_NEEDED    = "isClientDataNeeded";
  private static final String FUNCNAME_SET_AUTH_ID_MAP          = "setAuthIdMap";
  private static final String FUNCNAME_EVENT_NEXT               = "event_next";
  private static final String FUNCNAME_EVENT_ERROR              = "event_error";

  /**
   * Constructor
   *
   * Creates a handler using the given configuration name.
   */
  public PasswordAuthenticationHandlerImpl(String configName)          
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, configName);
    
    //========================================
    // Initialize
    //========================================
    m_snapshot = null;
    initTransientFields();
    m_cfgName = configName;
    
    m_mapper = new IdentityMap();
    
    m_state = m_state.event_next();
    
    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
  }
  
  /**
   * Constructor
   *
   * Default constructor using the default configuration name.
   */
  public PasswordAuthenticationHandlerImpl() 
  {
    this("beehive-auth-framework-password");
  }
 

  @Override
  public void pushData(String username, Password password) throws CsiException
  {
    if (AuthenticationTimer.isTimerEnabled())
    {
      final AuthenticationTimer timer = AuthenticationTimer.pushTimer(s_className, FUNCNAME_PUSH_DATA);
      timer.setStartTime(System.currentTimeMillis());
    }

    try
    {
      if (LogUtils.isTrace(s_logger))
        LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA, username, new LogUtils.ConfidentialInfo());
      
      if ((username == null)|| (password == null) || (username.length()==0))
      {
        m_state.event_error();
        m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
        m_state.takeSnapshot();
        if (LogUtils.isTrace(s_logger))
          LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
        return;
      }
      
      // Set authn principal name.
      this.setAuthnPrincipalName(username);
      
      // Get metrics instance.
      AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
      
      try
      {
        String uzername = null;
        String authzid = null;
        if (m_surrogateAuth)
        {
          final String[] authName = Utilities.parseAuthNames(username);
          uzername = authName[0];
          if (uzername==null || uzername.length()<1)
          {
            throw new InvalidCredentialException("Credential is invalid.", AuthErrors.AUTH_FAILURE_INVALID_CREDENTIAL);
          }
          authzid = authName[1];
        }
        else
          uzername = username;
        
        // Set authn principal name.
        this.setAuthnPrincipalName(uzername);
        
        // Set authn principal name.
        this.setAuthzPrincipalName(authzid);
        
        String authid = null;
        try
        {
          final String alias = m_mapper.prep(uzername);
          authid = m_mapper.map(alias);
        }
        catch (Exception e)
        {
          throw new ExtendedRuntimeException("Alias ["+uzername+"] to auth id mapping failed.",
                                             AuthErrors.MAP_ERROR,
                                             e);
        }
        
        // Set authn principal name.
        this.setAuthnPrincipalName(authid);
        
        m_holder = new Principal[2];
        long starttime = ahm.collectLoginTimeMetrics(0L);
        try
        {
          m_holder[0] = PwdAuthenticationUtils.authenticate(authid,
                                                            password.getPassword(),
                                                            m_cfgName);
        }
        finally
        {
          ahm.collectLoginTimeMetrics(starttime);
        }
        
        try
        {
          if (authzid != null && authzid.length()>0)
          {
            final String alias = m_mapper.prep(authzid);
            final String authzid_ = m_mapper.map(alias);
            
            // If getting a mapped id, we will use it.
            if (authzid_ != null)
            {
              // Set authz principal name.
              this.setAuthzPrincipalName(authzid_);
              
              // Get the principal object based on the mapped authz id
              m_holder[1] = AuthenticationUtil.resolvePrincipal(authzid_);
            }
          }
        }
        catch (Exception e)
        {
          throw new ExtendedRuntimeException("Alias ["+authzid+"] to auth id mapping failed.",
                                             AuthErrors.MAP_ERROR,
                                             e);
        }
        
        m_state.event_next();
      }
      catch (InvalidCredentialException ex)
      {
        m_errHandler.handle(ex);
        m_state.event_error();
        m_state.m_error = AuthenticationState.ERROR_INVALID_CREDENTIALS;
        m_state.takeSnapshot();
      }
      catch (AuthenticationException ex)
      {
        m_errHandler.handle(ex);
        m_state.event_error();
        m_state.m_error = AuthenticationState.FAILURE;
      }
      catch (ExtendedRuntimeException ege)
      {
        m_errHandler.handle(ege);
        m_state.event_error();
        m_state.m_error = AuthenticationState.FAILURE;
      }
      finally
      {
        password.destroy();
        if (m_state.m_error == AuthenticationState.SUCCESS)
          ahm.collectLoginMetrics(true);
        else
          ahm.collectLoginMetrics(false);
      }
      
      if (LogUtils.isTrace(s_logger))
        LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
    }
    finally
    {

      if (AuthenticationTimer.isTimerEnabled())
      {
        final AuthenticationTimer timer = AuthenticationTimer.popTimer();
        timer.setEndTime(System.currentTimeMillis());
      }
    }
  }
  
  @Override
  public AuthenticationToken getAuthenticationToken()
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, null);
    
    AuthenticationToken token = null;

    if (m_state.getState() == State.STATE_DONE)
    {
      // Get the principal name from the holder.
      String authid  = AuthenticationUtil.getPrincipalName(m_holder[0]);
      String authzid = AuthenticationUtil.getPrincipalName(m_holder[1]);
        
      AuthHandlerMetricsUtil ahm = new AuthHandlerMetricsUtil();
      
      long starttime = ahm.collectUCTimeMetrics(0L);
      OcsJaasPrincipal ocsJaasPcpl = AuthenticationUtil.performUCActions(m_holder[0], m_holder[1], m_state.m_error, s_authContext, m_clientInfo);
      ahm.collectUCTimeMetrics(starttime);
      
      if (ocsJaasPcpl == null)
        ahm.collectUCSetupMetrics(false);
      else
        ahm.collectUCSetupMetrics(true);
      
      try
      {
        AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
        token = verifier.verifiable(authid, authzid, true, m_state.m_error, s_authContext, m_clientInfo, ocsJaasPcpl);
      }
      catch (Exception ex)
      {
        m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.",
                                                         AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
                                                         ex));
        token = new AuthenticationToken(authid, 
                                        authzid, 
                                        true, 
                                        m_state.m_error, 
                                        s_authContext, 
                                        m_clientInfo,
                                        0L,
                                        ocsJaasPcpl);
      }
    }
    else
    {
      AuthenticationUtil.performUCActions(this.getAuthnPrincipalName(),
                                          this.getAuthzPrincipalName(),
                                          s_authContext,
                                          m_clientInfo);
      try
      {
        AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
        token = verifier.verifiable(null, null, false, m_state.m_error, s_authContext, m_clientInfo, null);
      }
      catch (Exception ex)
      {
        m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.",
                                                         AuthErrors.AUTH_TOKEN_CREATION_FAILURE,
                                                         ex));
        token = new AuthenticationToken(null, 
                                        null, 
                                        false, 
                                        m_state.m_error, 
                                        s_authContext, 
                                        m_clientInfo,
                                        0L,
                                        null);
      }
    }
    
    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, token);
    
    return token;
  }

  /**
   * Indicates whether server side data has been made available to be sent back to the client.
   * 
   * @return boolean True, indicates server side data has been made available to be sent back to the client
   *                 False, otherwise.
   * 
   * Implementation Details
   *   - For authentication using only username/password this method will always be
   *     false.
   */
  @Override
  public boolean isClientDataAvailable()
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, null);
    
    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, m_state.m_isClientDataAvailable);
    
    return m_state.m_isClientDataAvailable;
  }

  /**
   * Indicates whether client data is needed. More specifically, the <code>isClientDataNeeded</code>
   * is defined as the time before a protocol structure is complete, and the driver either pushes
   * data to the client, i.e. sets the server authentication data to be sent back to the client, 
   * e.g. protocol PLAIN needs only one end to provide data, or pulls data from the client or both 
   * directions.
   *
   * @return boolean True, indicates client data is needed. False, indicates that it is not a time
   *                 to provide client data.
   */
  @Override
  public boolean isClientDataNeeded()
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, null);
    
    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, m_state.m_isClientDataNeeded);
    
    return
      m_state.m_isClientDataNeeded;
  }

  /**
   * isDone determines when negotiation is complete. All information has been received, both from client side code
   * and server side code. 
   *
   * @return boolean True, when negotiation is complete. False, otherwise.
   */
  @Override
  public boolean isDone()
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_DONE, null);
    
    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_DONE, m_state.m_isDone);
    
    return m_state.m_isDone;
  }
  
  /**
   * Sets the mapper used to map aliases to authentication ids.
   * 
   * @param mapper the alias to authentication id mapper
   */
  @Override
  public void setAuthIdMap(AuthIdMap mapper)
  {
    if (LogUtils.isTrace(s_logger))
      LogUtils.entering(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, mapper);
    
    m_mapper = mapper;
    
    if (LogUtils.isTrace(s_logger))
      LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_AUTH_ID_MAP, null);
  }
  
  /**
   * Set value of m_surrogateAuth
   * 
   * @param enable
   */
  public void setSurrogateAuth(boolean enable)
  {
    m_surrogateAuth = enable;
  }
  
  /**
   * Returns the name of class.
   * 
   */
  @Override
  public String toString()
  {
    return PasswordAuthenticationHandler.class.toString();
  }
  
  //**************************************************************************
  // STATE CLASS
  //**************************************************************************
  /**
   * State of the authentication handler, following the state pattern.
   */
  private class State 
  {

    public static final int STATE_UNINITIALIZED = 0;
    public static final int STATE_INITIALIZED   = 1;
    public static final int STATE_DONE          = 2;
    public static final int STATE_ERROR         = 3;
    
    protected int m_state;
    
    /**
     * Constructor
     * 
     * @param state int The enumerated value of state.
     */
    public State(int state) {
      m_state = state;    
    }

    /**
     * Event transition to the next state. Derived classes will override this method.
     * 
     * @return State Derived classes will return their corresponding next state.
     */
    public State event_next()
    {
      return null;
    }

    /**
     * Event indicates error has occurred, and that we are in an error state. Derived classes
     * will override this method.
     *
     * @return Derived classes will return their corresponding error state.
     */   
    public State event_error()
    {
      return null;
    }

    /**
     * Sets the current state of the handler so that it can be used in later calls.
     *
     * @param state
     * @return State
     */    
    protected State setState(State state) { 
      PasswordAuthenticationHandlerImpl.this.m_state = state; 
      return PasswordAuthenticationHandlerImpl.this.m_state;
    }
    
    protected void takeSnapshot() {
      State state = PasswordAuthenticationHandlerImpl.this.m_state;
      m_snapshot = new AuthenticationHandlerStateSnapshot(state.m_state, 
                                                          state.m_isDone, 
                                                          state.m_isClientDataNeeded, 
                                                          state.m_isClientDataAvailable,
                                                          state.m_response, 
                                                          state.m_error);
    }
    
    /**
     * Return the internal state of this object, an integer constant.
     *
     * @return int
     */
    public int getState() { 
      return m_state; 
    }

    //========================================
    // Per-state data.
    //========================================
    public boolean             m_isDone               = false;
    public boolean             m_isClientDataNeeded   = false;
    public boolean             m_isClientDataAvailable= false;
    public String              m_response             = null;
    public AuthenticationState m_error                = null;

  }
  
  // the name of this authentication handlers configuration
  private String m_cfgName = null;
  
  private transient ExceptionHandler m_errHandler = null;
  
  // User defined states.
  private transient State state_uninitialized, state_initialized, state_done, state_error;
  
  // Internal current state.
  private transient State m_state;
  
  private AuthenticationHandlerStateSnapshot m_snapshot;
  
  // A mapper to map from username to username which will be used to perform authentication.
  private AuthIdMap m_mapper = null;
  
  // An array to hold transitional value from result of authentication to
  // uses of Universal Context API to generate an authentication token.
  private Principal[] m_holder = null;
  
  // A boolean to indicate whether authentication involves surrogate authentication or not.
  private boolean m_surrogateAuth = false;
  
  private static AuthenticationContext s_authContext = new AuthenticationContext();
  static
  {
    s_authContext.put(ProtocolAuthentication.PASSWORD);
    s_authContext.put(AuthenticationProtocol.PLAIN);
    s_authContext.put(AuthenticationType.PASSWORD);
  }
  
  private void initStates()
  {
    // // // // // // // // // // // // // // // // // // //
    // S T A T E
    // //////////////////////////////////////////////////////
    state_uninitialized = new State(State.STATE_UNINITIALIZED) 
    {
      @Override
      public State event_next()
      {
        // a) determine resulting state
        // b) assign a algorithm specific state object to resulting state.
        State state = setState(state_initialized);

        // c) modify algorithm specific state.
        state.m_isDone                = false;
        state.m_isClientDataNeeded    = true;
        state.m_isClientDataAvailable = false;
        state.m_response              = null;
        state.m_error                 = AuthenticationState.FAILURE;
        
        // d) take a snapshot of the algorithm specific state.
        takeSnapshot();
        
        if (LogUtils.isDebug(s_logger))
          LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);

        return state;
      }
      
      @Override
      public String toString()
      {
        return "state_uninitialized";
      }
    };

    // // // // // // // // // // // // // // // // // // //
    // S T A T E
    // //////////////////////////////////////////////////////
    
    state_initialized = new State(State.STATE_INITIALIZED) 
    {
      @Override
      public State event_next()
      {
        // a) determine resulting state
        // b) assign a algorithm specific state object to resulting state.
        State state = setState(state_done);

        // c) modify algorithm specific state.
        state.m_isDone                = true;
        state.m_isClientDataNeeded    = false;
        state.m_isClientDataAvailable = false;
        state.m_response                = null;
        state.m_error                 = AuthenticationState.SUCCESS;
        
        // d) take a snapshot of the algorithm specific state.
        takeSnapshot();
        
       
        if (LogUtils.isDebug(s_logger))
          LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_NEXT, "State [%s] => State [%s].", this, state);

        return state;
      }
      
      @Override
      public State event_error()
      {
        // a) determine resulting state
        // b) assign a algorithm specific state object to resulting state.
        State state = setState(state_error);

        // c) modify algorithm specific state.
        state.m_isDone                = true;
        state.m_isClientDataNeeded    = false;
        state.m_isClientDataAvailable = false;
        state.m_response                = null;
        state.m_error                 = AuthenticationState.FAILURE;
        
        // d) take a snapshot of the algorithm specific state.
        takeSnapshot();
        
        if (LogUtils.isDebug(s_logger))
          LogUtils.debug(s_logger, s_className, FUNCNAME_EVENT_ERROR, "State [%s] => State [%s].", this, state);

        return state;
      }
      
      @Override
      public String toString()
      {
        return "state_initialized";
      }
    };
    
    // // // // // // // // // // // // // // // // // // //
    // S T A T E
    // //////////////////////////////////////////////////////

    state_done = new State(State.STATE_DONE) 
    {
      @Override
      public String toString()
      {
        return "state_done";
      }
    };

    // // // // // // // // // // // // // // // // // // //
    // S T A T E
    // //////////////////////////////////////////////////////

    state_error = new State(State.STATE_ERROR) 
    {
      @Override
      public String toString()
      {
        return "state_error";
      }
    };
  }
  
  private State initState(AuthenticationHandlerStateSnapshot snapshot)
  {
    // No snapshot yet: start from the uninitialized state.
    if (snapshot == null)
    {
      m_state = state_uninitialized;
      return m_state;
    }
    
    final int stateCode = snapshot.getState();
    
    State newState = null;
    switch (stateCode)
    {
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
      newState = state_error;
    }
    
    newState.m_isDone                = snapshot.isDone();
    newState.m_isClientDataNeeded    = snapshot.isClientDataNeeded();
    newState.m_isClientDataAvailable = snapshot.isClientDataAvailable();
    newState.m_response              = snapshot.getResponse();
    newState.m_error                 = snapshot.getError();
    
    m_state = newState;
    return m_state;
  }
  
  /**
   * Initialize transient fields.
   * 
   */
  private void initTransientFields()
  {
    m_errHandler            = new BasicExceptionHandler(s_logger, s_className);
    
    initStates();
    
    initState(m_snapshot);
  }

  private void writeObject(java.io.ObjectOutputStream out) throws IOException
  { 
    out.defaultWriteObject();
  }
  
  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    
    initTransientFields();
  }
  
}
