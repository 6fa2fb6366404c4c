package oracle.ocs.csi.authentication.handlers.impl.jaas.callback;

import java.io.IOException;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.csi.Principal;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.impl.util.Oc4jFeatureUtil;
import oracle.security.jazn.callback.JAZNContextCallback;
import oracle.security.jazn.callback.UsernameTokenCallback;

/**
 * Implemented version of {@link CallbackHandler} for supporting user name and
 * password based authentication
 * 
 * 
 */
public class UsrPwdCallbackHandler implements CallbackHandler {

  /**
   * Embedded diagnostics
   */
  private static final String s_className       = UsrPwdCallbackHandler.class
                                                    .getName();
  private static Logger       s_logger          = Logger
                                                    .getLogger(UsrPwdCallbackHandler.s_className);
  private static final String FUNCNAME_XTOR     = "UsrPwdCallbackHandler";
  private static final String FUNCNAME_HANDLE   = "handle";

  /**
   * User name
   */
  private String              m_username        = null;

  /**
   * User password
   */
  private char[]              m_password        = null;

  /**
   * Principal object needs to be populated with information collected through
   * this handler
   */
  private Principal           m_principal       = null;

  /**
   * Constructor.
   * 
   * @param username
   *          the user name to be used for {@link NameCallback}
   * @param password
   *          password given to {@link PasswordCallback}
   * @param principal
   */
  public UsrPwdCallbackHandler(String username, char[] password,
    Principal principal) {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(
        s_logger,
        s_className,
        UsrPwdCallbackHandler.FUNCNAME_XTOR,
        new Object[] { username, new LogUtils.ConfidentialInfo(), principal });

    }

    // Keep given user name and password as the preferred choice by the handler
    m_username = username;
    if (password != null) {
      m_password = password.clone();
    }
    m_principal = principal;

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className,
        UsrPwdCallbackHandler.FUNCNAME_XTOR, null);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback
   * .Callback[])
   */
  public void handle(Callback[] callbacks) throws IOException,
    UnsupportedCallbackException {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className,
        UsrPwdCallbackHandler.FUNCNAME_HANDLE, null);
    }

    for (int i = 0, mi = callbacks.length; i < mi; i++) {

      if (callbacks[i] instanceof NameCallback) {
        // Handle call back for collecting user name
        NameCallback nc = (NameCallback) callbacks[i];

        // Set the user name
        nc.setName(m_username);

        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className,
            UsrPwdCallbackHandler.FUNCNAME_HANDLE,
            "Callback [%s] set to value [%s].",
            NameCallback.class.getName(), m_username);
        }

      } else if (callbacks[i] instanceof PasswordCallback) {
        // Handle call back for collecting user password
        PasswordCallback pc = (PasswordCallback) callbacks[i];

        // Set the user password
        pc.setPassword(m_password);

        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className,
            UsrPwdCallbackHandler.FUNCNAME_HANDLE,
            "Callback [%s] set to value [%s].",
            PasswordCallback.class.getName(), new LogUtils.ConfidentialInfo());
        }

      } else if (callbacks[i] instanceof JAZNContextCallback) {
        // JAZNContextCallback is ignored by this handler
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className,
            UsrPwdCallbackHandler.FUNCNAME_HANDLE,
            "Callback [%s] ignored.", JAZNContextCallback.class.getName());
        }

      } else if (Oc4jFeatureUtil.getX509CallbackFeature()
        .isInstanceofX509Callback(callbacks[i])) {
        // X509Callback is ignored by this handler
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className,
            UsrPwdCallbackHandler.FUNCNAME_HANDLE,
            "Callback [%s] ignored.", Oc4jFeatureUtil.getX509CallbackFeature()
              .getX509cbClassName());
        }

      } else if (Oc4jFeatureUtil.getIdenttityCallbackFeature()
        .isInstanceofIdentityCallback(callbacks[i])) {
        // Handle call back for specifying user name without asserting his
        // identification
        Oc4jFeatureUtil.getIdenttityCallbackFeature().setAuthenticationType(
          callbacks[i], ProtocolAuthentication.PIN.toString());
        Oc4jFeatureUtil.getIdenttityCallbackFeature().setIdentityAsserted(
          callbacks[i], false);
        Oc4jFeatureUtil.getIdenttityCallbackFeature().setIdentity(callbacks[i],
          m_username);

        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className,
            UsrPwdCallbackHandler.FUNCNAME_HANDLE,
            "Callback IdentityCallback set to value [%s].", m_username);
        }
      } else if (callbacks[i] instanceof UsernameTokenCallback) {
        // UsernameTokenCallback is ignored by this handler
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className,
            UsrPwdCallbackHandler.FUNCNAME_HANDLE,
            "Callback [%s] ignored.", UsernameTokenCallback.class.getName());
        }

      } else {
        // Other kinds of callbacks cannot be handled
        if (LogUtils.isDebug(s_logger)) {
          LogUtils.debug(s_logger, s_className,
            UsrPwdCallbackHandler.FUNCNAME_HANDLE,
            "Callback [%s] can not be handled.",
            callbacks[i] == null ? null : callbacks[i].getClass().getName());
        }
        throw new UnsupportedCallbackException(callbacks[i],
          "Unrecognized Callback");
      }
    }

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className,
        UsrPwdCallbackHandler.FUNCNAME_HANDLE, null);
    }
  }

  /**
   * Destroy internal variable containing confidential information
   */
  public void destroy() {
    m_username = null;
    if (m_password != null) {
      for (int i = 0; i < m_password.length; i++) {
        m_password[i] = 0;
      }
    }
    m_principal = null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return s_className;
  }

  /**
   * Get instance of principal
   * 
   * @return
   */
  public Principal getPrincipal() {
    return m_principal;
  }
}
