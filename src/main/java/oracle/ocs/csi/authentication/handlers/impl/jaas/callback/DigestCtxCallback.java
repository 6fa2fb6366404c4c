package oracle.ocs.csi.authentication.handlers.impl.jaas.callback;

import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * Implementation of utility callback used for collecting key and value of
 * message digest
 * 
 * 
 */
public class DigestCtxCallback implements Callback {
  /**
   * Embedded diagnostics
   */
  private static final String s_className      = DigestCtxCallback.class
                                                   .getName();
  private static Logger       s_logger         = Logger
                                                   .getLogger(DigestCtxCallback.s_className);
  @SuppressWarnings("unused")
  private static final String FUNCNAME_XTOR    = "DigestCtxCallback";

  // Context
  private Map<String, String> m_ctx            = null;

  /**
   * Constructor.
   */
  public DigestCtxCallback() {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, DigestCtxCallback.FUNCNAME_XTOR,
        null);
    }

    // All fields are nullified on instantiation

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, DigestCtxCallback.FUNCNAME_XTOR,
        null);
    }
  }

  /**
   * Retrieve context from Callback
   * 
   * @return
   */
  public Map<String, String> getContext() {
    return m_ctx;
  }

  /**
   * Set context
   * 
   * @param context
   */
  public void setContext(Map<String, String> context) {
    m_ctx = context;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return s_className;
  }
}
