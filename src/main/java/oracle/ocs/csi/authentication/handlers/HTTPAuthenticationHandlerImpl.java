/*
 * Fronts HTTP authentication by creating a Basic or Digest handler for the chosen mechanism on
 * first use and forwarding each call to it. The mechanism defaults to BASIC and can change only
 * until isDelegated builds the delegate from m_mechanism and hands it the client info inherited
 * from ProtocolInfoCollector. If the delegate cannot be built, the error goes to m_errHandler and
 * each method returns a fallback: done, no client data, a null response, or a failure token. The
 * delegate and mechanism are written by default serialization, while the transient exception
 * handler is rebuilt on deserialization.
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
import oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.HTTPMechanism;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.handlers.impl.ProtocolInfoCollector;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.BasicExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExceptionHandler;
import oracle.ocs.csi.authentication.handlers.impl.exception.ExtendedRuntimeException;
import oracle.ocs.csi.authentication.handlers.impl.http.BasicAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.http.DigestAuthenticationHandlerImpl;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.utils.AuthenticationTokenVerifier;

public class HTTPAuthenticationHandlerImpl extends ProtocolInfoCollector implements HTTPAuthenticationHandler {
  private static final long serialVersionUID = 8728394458098992771L;

  private static final String s_className = HTTPAuthenticationHandlerImpl.class.getName();
  private static Logger s_logger = Logger.getLogger(s_className);

  private static final String FUNCNAME_XTOR                         = "HTTPAuthenticationHandlerImpl";
  private static final String FUNCNAME_SET_MECHANISM                = "setMechanism";
  private static final String FUNCNAME_INIT_DELEGATE                = "initDelegate";
  private static final String FUNCNAME_PUSH_DATA                    = "pushData";
  private static final String FUNCNAME_GET_AUTHENTICATION_TOKEN	    = "getAuthenticationToken";
  private static final String FUNCNAME_IS_DONE                      = "isDone";
  private static final String FUNCNAME_GET_RESPONSE_DATA            = "getResponseData";
  private static final String FUNCNAME_IS_CLIENT_DATA_AVAILABLE     = "isClientDataAvailable";
  private static final String FUNCNAME_IS_CLIENT_DATA_NEEDED        = "isClientDataNeeded";
  private static final String FUNCNAME_IS_DELEGATED                 = "isDelegated";

  /**
   * One context shared by all instances, marked once with the HTTP protocol and attached to both
   * kinds of failure token this class builds itself.
   */
  private static AuthenticationContext s_authContext = new AuthenticationContext();

  static {
    s_authContext.put(ProtocolAuthentication.HTTP);
  } // static initialization block

  /**
   * Not serialized; initTransientFields sets it both in the constructor and in readObject, and
   * every failure path here relies on it being non-null.
   */
  private transient ExceptionHandler m_errHandler = null;
  
  private HTTPAuthenticationHandler m_delegate = null;
  /**
   * Stays BASIC unless setMechanism changes it before the delegate exists.
   */
  private HTTPMechanism m_mechanism = HTTPMechanism.BASIC;

  private void initTransientFields() {
    this.m_errHandler = new BasicExceptionHandler(s_logger, s_className);
  } // initTransientFields()
 
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  } // writeObject()

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Transient fields come back null after defaultReadObject, so the handler must be recreated
    // before any call can report an error.
    initTransientFields();
  } // readObject()

  public HTTPAuthenticationHandlerImpl() {
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
    }
    initTransientFields();
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
    }
  }

  /* (non-Javadoc)
   * @see oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler#setMechanism(oracle.ocs.csi.authentication.framework.protocol.HTTPMechanism)
   */
  @Override
  public void setMechanism(HTTPMechanism mechanism) {
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_SET_MECHANISM, new Object[] { mechanism });
    }

    if(this.m_delegate == null) {
      // The mechanism can only be changed until the delegate has been created.
      this.m_mechanism = mechanism;
    }

    // Logs the mechanism in effect, which is still the old one when the change was ignored.
    if(LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_SET_MECHANISM,
          "Authentication mechanism [%s] set." , this.m_mechanism);
    }
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_SET_MECHANISM, null);
    }
  } /* setMechanism() */

  @Override
  public HTTPMechanism getMechanism() {
    return this.m_mechanism;
  }

  /**
   * Builds the delegate for mech and passes it the current client info; throws
   * ExtendedRuntimeException with INITIALIZATION_ERROR when mech has no handler.
   */
  private void initDelegate(HTTPMechanism mech) {
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_INIT_DELEGATE, new Object[] { mech });
    }

    // A null mech makes this switch throw NullPointerException, which is not an
    // ExtendedRuntimeException and so passes through isDelegated's catch.
    switch (mech) {
      case BASIC:
        this.m_delegate = new BasicAuthenticationHandlerImpl();
        break;
      case DIGEST:
        this.m_delegate = new DigestAuthenticationHandlerImpl();
        break;
      // Any mechanism other than BASIC or DIGEST ends here and triggers the exception below.
      default:
        this.m_delegate = null;
        break;
    }

    if(LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_INIT_DELEGATE,
          "Authentication responsibility is delegated to class [%s].", this.m_delegate);
    }
    if(this.m_delegate == null) {
      throw new ExtendedRuntimeException("HTTP Mechanism [" + mech.toString() + "] is unsupported.",
                                         AuthErrors.INITIALIZATION_ERROR);
    }

    if(LogUtils.isDebug(s_logger)) {
      LogUtils.debug(s_logger, s_className, FUNCNAME_INIT_DELEGATE, "Setting ClientInfo on delegate.");
    }
    // Gives the new delegate the client info gathered so far.
    this.m_delegate.setClientInfo(this.m_clientInfo);

    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_INIT_DELEGATE, null);
    }
  } /* initDelegate() */

  /* (non-Javadoc)
   * @see oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler#pushData(java.lang.String, java.lang.String[])
   */
  @Override
  public void pushData(String authData, String... optional) throws CsiException {
    if(LogUtils.isTrace(s_logger)) {
      // The arguments are logged as a ConfidentialInfo placeholder, not as the raw authData.
      LogUtils.entering(s_logger, s_className, FUNCNAME_PUSH_DATA, new Object[] { new LogUtils.ConfidentialInfo() });
    }

    // When no delegate can be built, the data is not forwarded and the error has already gone to
    // m_errHandler.
    if(isDelegated()) {
      this.m_delegate.pushData(authData, optional);
    }

    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_PUSH_DATA, null);
    }
  } /* pushData() */

  /**
   * Returns true once a delegate exists, creating it on first use; this lazy step fixes the
   * mechanism, since setMechanism ignores changes once m_delegate is set. On an initialization
   * failure the exception is handed to m_errHandler and false is returned; for an unsupported
   * mechanism m_delegate stays null, so each later call retries and reports again.
   */
  private boolean isDelegated() {
    try {
      if(this.m_delegate == null) {
        if(LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className, FUNCNAME_IS_DELEGATED,
              "Authentication handler implementation for HTTP mechanism [%s] has not been intantiated.", this.m_mechanism);
        }
        initDelegate(this.m_mechanism);
      }
      return true;
    } catch (ExtendedRuntimeException e) {
      this.m_errHandler.handle(e);
      return false;
    }
  } /* isDelegated() */

  /* (non-Javadoc)
   * @see oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler#getAuthenticationToken()
   */
  @Override
  public AuthenticationToken getAuthenticationToken() {
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, null);
    }

    AuthenticationToken token = null;

    if(isDelegated()) {
      // Re-sends the client info on every token request, so changes made after the delegate was
      // created reach it.
      this.m_delegate.setClientInfo(this.m_clientInfo);

      token = this.m_delegate.getAuthenticationToken();
    } else {
      try {
        AuthenticationTokenVerifier verifier = AuthenticationTokenVerifier.getInstance();
        // Builds a FAILURE token through the verifier with the shared HTTP context and current
        // client info, so a failed setup still yields a token.
        token = verifier.verifiable(null, null, false, AuthenticationState.FAILURE, s_authContext, this.m_clientInfo, null);
      } catch (Exception e) {
        // The verifier may fail with any exception; report it wrapped in a more meaningful
        // exception and fall back to a plain failure token.
        this.m_errHandler.handle(new ExtendedRuntimeException("Unable to create a verifiable authentication token.", AuthErrors.AUTH_TOKEN_CREATION_FAILURE, e));

        // 0L fills the constructor's extra long argument, which the verifier call does not take;
        // either way the method returns a non-null token.
        token = new AuthenticationToken(null, null, false, AuthenticationState.FAILURE, s_authContext, this.m_clientInfo, 0L, null);
      }
    }

    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_TOKEN, new Object[] { token });
    }
    return token;
  } /* getAuthenticationToken() */

  /* (non-Javadoc)
   * @see oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler#isDone()
   */
  @Override
  public boolean isDone() {
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_DONE, null);
    }

    // Reported as done when no delegate can be built, so a loop waiting on isDone ends instead of
    // waiting for data that cannot be processed.
    boolean done = true;
    if(isDelegated()) {
      done = this.m_delegate.isDone();
    }
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_DONE, new Object[] { done });
    }
    return done;
  } /* isDone() */

  /* (non-Javadoc)
   * @see oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler#getResponseData()
   */
  @Override
  public String getResponseData() {
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, null);
    }

    // Stays null when delegation failed, the same value a caller gets when there is no response to
    // send.
    String resp = null;

    if(isDelegated()) {
      resp = this.m_delegate.getResponseData();
    }

    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_RESPONSE_DATA, new Object[] { resp });
    }
    return resp;
  } /* getResponseData() */

  /* (non-Javadoc)
   * @see oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler#isClientDataAvailable()
   */
  @Override
  public boolean isClientDataAvailable() {
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, null);
    }

    // false without a delegate: no client data can be consumed.
    boolean available = false;
    if(isDelegated()) {
      available = this.m_delegate.isClientDataAvailable();
    }
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_AVAILABLE, new Object[] { available });
    }
    return available;

  } /* isClientDataAvailable() */

  /* (non-Javadoc)
   * @see oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler#isClientDataNeeded()
   */
  @Override
  public boolean isClientDataNeeded() {
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, null);
    }

    // false without a delegate, so the caller is not asked to gather more client data.
    boolean needed = false;
    if(isDelegated()) {
      needed = this.m_delegate.isClientDataNeeded();
    }
    if(LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, FUNCNAME_IS_CLIENT_DATA_NEEDED, new Object[] { needed });
    }
    return needed;
  } /* isClientDataNeeded() */

  /**
   * Like the two setters below, this creates the delegate if needed, so any setMechanism call must
   * come before it or it has no effect.
   */
  public void setDirective(String directive, String values[]) {
    if(isDelegated()) {
      this.m_delegate.setDirective(directive, values);
    }
  } /* setDirective() */

  /**
   * The mapper is handed on as given; nothing is stored here if the delegate cannot be built.
   */
  public void setAuthIdMap(AuthIdMap mapper) {
    if(isDelegated()) {
      this.m_delegate.setAuthIdMap(mapper);
    }
  }

  /**
   * Forwarded only; the flag is lost if the delegate cannot be built.
   */
  public void setSurrogateAuth(boolean isSurrogateAuth) {
    if(isDelegated()) {
      this.m_delegate.setSurrogateAuth(isSurrogateAuth);
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Returns the interface's Class description, which says nothing about this instance or its
    // mechanism.
    return HTTPAuthenticationHandler.class.toString();
  }
}
