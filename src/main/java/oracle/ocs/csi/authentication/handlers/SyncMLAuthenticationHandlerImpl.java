/*
 * Front end for SyncML authentication that picks a concrete handler (plain, or MD5 v1.0/v1.1) from
 * the configured type and forwards the protocol calls to it. The delegate is built lazily by
 * isDelegated on the first forwarded call, so setAuthType has to come before any other call to
 * take effect. When no delegate can be built, the error goes to the exception handler instead of
 * the caller, and the forwarding methods either skip the call or return a fixed fallback.
 * getAuthenticationToken then yields a FAILURE token. Client info comes from the inherited
 * m_clientInfo and is copied onto the delegate.
 */
package oracle.ocs.csi.authentication.handlers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

import oracle.csi.AuthenticationContext;
import oracle.csi.AuthenticationState;
import oracle.csi.AuthenticationToken;
import oracle.csi.CsiException;
import oracle.ocs.csi.authentication.framework.AuthIdMap;
import oracle.ocs.csi.authentication.framework.SyncMLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SyncMLAuthType;
import oracle.ocs.csi.authentication.handlers.impl.ProtocolInfoCollector;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.syncml.MD5AuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.syncml.PlainAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;

public class SyncMLAuthenticationHandlerImpl extends ProtocolInfoCollector implements SyncMLAuthenticationHandler {

  private static final long serialVersionUID = -1633660377450358947L;

  private final static String s_className = 
    SyncMLAuthenticationHandlerImpl.class.getName();
  private static Logger s_logger = Logger.getLogger(s_className);
  
  /**
   * Method names passed to the trace and debug logging calls so that each log entry names the
   * method it came from.
   */
  private final static String FUNCNAME_XTOR = "SyncMLAuthenticationHandlerImpl";
  private final static String FUNCNAME_SET_AUTH_TYPE = "setAuthType";
  private final static String FUNCNAME_INIT_DELEGATE = "initDelegate";
  private final static String FUNCNAME_PUSH_DATA = "pushData";
  private final static String FUNCNAME_GET_AUTHENTICATION_TOKEN = "getAuthenticationToken";
  private final static String FUNCNAME_IS_DONE = "isDone";
  private final static String FUNCNAME_GET_RESPONSE_DATA = "getResponseData";
  private final static String FUNCNAME_IS_CLIENT_DATA_AVAILABLE = "isClientDataAvailable";
  private final static String FUNCNAME_IS_CLIENT_DATA_NEEDED = "isClientDataNeeded";
  private final static String FUNCNAME_IS_DELEGATED = "isDelegated";
  private final static String FUNCNAME_SET_NONCE = "setNonce";
  
  /**
   * Shared by all instances and never changed after the static block; it tags the tokens this
   * class builds itself with the SYNCML protocol.
   */
  private static AuthenticationContext s_authContext = new AuthenticationContext();
  static {
    s_authContext.put(ProtocolAuthentication.SYNCML);
  }

  /**
   * Not serialized; initTransientFields rebuilds it in the constructor and after deserialization,
   * so isDelegated can always reach it.
   */
  private transient ExceptionHandler m_errHandler = null;
  
  private void initTransientFields() {
    m_errHandler = new BasicExceptionHandler(s_logger, s_className);
  }

  /**
   * Default serialization only, so m_delegate and m_type are written and a restored handler keeps
   * both its type and its delegate.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }
  
  private void readObject(ObjectInputStream in) 
      throws IOException, ClassNotFoundException {
    // defaultReadObject leaves the transient error handler null, so it has to be recreated here
    // before any forwarding method can report a failure.
    in.defaultReadObject();
    initTransientFields();
  }
  
  public SyncMLAuthenticationHandlerImpl() {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
    }
    initTransientFields();
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }
  }
	
  /**
   * Null until the first forwarded call, and never replaced once set, which freezes m_type from
   * then on.
   */
  private SyncMLAuthenticationHandler m_delegate = null;
  /**
   * Used when setAuthType is never called.
   */
  private SyncMLAuthType m_type = SyncMLAuthType.PLAIN;
	
  public SyncMLAuthType getAuthType() {
    return m_type;
  }
  
  public void setAuthType(SyncMLAuthType type) {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_SET_AUTH_TYPE, 
          new Object[] {type});
    }
    // Ignored once the delegate exists: the running handler would not change, so a late request is
    // dropped silently.
    if (m_delegate == null) {
      m_type = type;
    }
    // Logs m_type, not the argument, so after a delegate exists this shows the type still in use.
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_SET_AUTH_TYPE, 
          "Authentication type [%s] set.", m_type);
    }
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_AUTH_TYPE, null);
    }
  }
	
  private void initDelegate(SyncMLAuthType type) {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_INIT_DELEGATE, 
          new Object[]{type});
    }
    // Both MD5 versions share one implementation and receive the type, so that implementation can
    // tell v1.0 from v1.1.
    switch (type) {
    case PLAIN:
      m_delegate = new PlainAuthenticationHandlerImpl();
      break;
    case MD5_V10:
      m_delegate = new MD5AuthenticationHandlerImpl(type);
      break;
    case MD5_V11:
      m_delegate = new MD5AuthenticationHandlerImpl(type);
      break;
    // Any other constant leaves the delegate null, which the check below turns into an
    // initialization error.
    default:
      m_delegate = null;
      break;
    }
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_INIT_DELEGATE, 
          "Authentication responsibility is delegated to class [%s].", 
          m_delegate);
    }
    if (m_delegate == null) {
      // Thrown rather than returned; isDelegated catches it and reports false.
      throw new ExtendedRuntimeException(
          "SyncML Authentication Type [" + type.toString() + "] is unsupported.", 
          AuthErrors.INITIALIZATION_ERROR);
    }
    
    if (LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_INIT_DELEGATE, 
          "Setting ClientInfo on delegate.");
    }
    // The delegate sees the client info as it stands at creation; getAuthenticationToken copies it
    // again later.
    m_delegate.setClientInfo(m_clientInfo);
    
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT_DELEGATE, null);
    }
  }
  
  private boolean isDelegated() {
    // m_delegate is created lazily on first use
    try {
	    if (m_delegate == null) {
	      if (LogUtils.isDebug(s_logger)) {
	        LogUtils.debug(s_logger, s_className, FUNCNAME_IS_DELEGATED, 
	            "Authentication handler implementation for SyncML auty type " +
	            "[%s] has not been intantiated.", m_type);
	      }
	      initDelegate(m_type);
	    }
    } catch (ExtendedRuntimeException e) {
      // m_delegate stays null, so the next forwarded call retries creation and reports the same
      // error again.
      m_errHandler.handle(e);
      return false;
    }
    return true;
  }
  
  public void setNonce(String nonce) {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_SET_NONCE, 
          new Object[] {nonce});
    }
    // Without a delegate the nonce is dropped.
    if (isDelegated()) {
      m_delegate.setNonce(nonce);
    }
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_NONCE, null);
    }
  }

  public AuthenticationToken getAuthenticationToken() {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, 
          null);
    }
    AuthenticationToken token = null;
    if (isDelegated()) {
      // m_clientInfo may have been set after the delegate was created
      m_delegate.setClientInfo(m_clientInfo);
      token = m_delegate.getAuthenticationToken();
    } else {
      // No delegate: the verifier builds a FAILURE token carrying the SYNCML context and the
      // current client info.
      try {
        AuthenticationTokenVerifier verifier = 
          AuthenticationTokenVerifier.getInstance();
        token = verifier.verifiable(
            null,
            null,
            false,
            AuthenticationState.FAILURE,
            s_authContext,
            m_clientInfo,
            null);
      } catch (Exception e) {
        m_errHandler.handle(new ExtendedRuntimeException(
            "Unable to create a verifiable authentication token.", 
            AuthErrors.AUTH_TOKEN_CREATION_FAILURE, e));
        // Last resort if the verifier throws: a plain FAILURE token with the same context and
        // client info, so this branch still yields a token.
        token = new AuthenticationToken(null, null, false, 
            AuthenticationState.FAILURE, s_authContext, m_clientInfo, 0L, null);
      }
    }
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, 
          new Object[]{token}); 
    }
    return token;
  }

  public void pushData(String cred, String name) throws CsiException {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA, 
          new Object[]{new LogUtils.ConfidentialInfo(), name});
    }
    if (isDelegated()) {
      m_delegate.pushData(cred, name);
    }
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
    }
  }

  public boolean isDone() {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_DONE, null);
    }
    // Reported as done when no delegate can be built.
    boolean done = true;
    if (isDelegated()) {
      done = m_delegate.isDone();
    }
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_DONE, 
          new Object[]{done});
    }
    return done;
  }

  public String getResponseData() {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, null);
    }
    // Stays null when no delegate can be built.
    String resp = null;
    if (isDelegated()) {
      resp = m_delegate.getResponseData();
    }
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, 
          new Object[]{resp});
    }
    return resp;
  }

  public boolean isClientDataAvailable() {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, 
          null);
    }
    // Reported as unavailable when no delegate can be built.
    boolean available = false;
    if (isDelegated()) {
      available = m_delegate.isClientDataAvailable();
    }
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, 
          new Object[] {available});
    }
    return available;
  }

  /**
   * Returns whether the delegate handler needs more client data,
   * or false if no delegate handler could be created.
   */
  public boolean isClientDataNeeded() {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, 
          null);
    }
    boolean needed = false;
    if (isDelegated()) {
      needed = m_delegate.isClientDataNeeded();
    }
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, 
          new Object[] {needed});
    }
    return needed;
  }
  
  public void setAuthIdMap(AuthIdMap mapper) {
    // Calling this creates the delegate if needed, which fixes the auth type; the mapper is
    // dropped when creation fails.
    if (isDelegated()) {
      m_delegate.setAuthIdMap(mapper);
    }
  }
  
  public void setSurrogateAuth(boolean enable) {
    // Like setAuthIdMap, this creates the delegate on first use and drops the flag when creation
    // fails.
    if (isDelegated()) {
      m_delegate.setSurrogateAuth(enable);
    }
  }
  
  @Override
  public String toString() {
    // Returns the interface's Class.toString text, such as "interface
    // oracle.ocs.csi.authentication.framework.SyncMLAuthenticationHandler", the same for every
    // instance.
    return SyncMLAuthenticationHandler.class.toString();
  }
}
