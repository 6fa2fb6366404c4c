package oracle.ocs.csi.authentication.handlers.impl.jaas.callback;

import java.util.logging.Logger;

import javax.security.auth.callback.Callback;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * Implementation of utility callback used for storing/collecting nonce used in
 * authentication protocol
 * 
 * 
 */
public class NonceCallback implements Callback {

  /**
   * Embedded diagnostics
   */
  private static final String s_className   = NonceCallback.class.getName();
  private static Logger       s_logger      = Logger
                                                .getLogger(NonceCallback.s_className);
  @SuppressWarnings("unused")
  private static final String FUNCNAME_XTOR = "NonceCallback";

  /**
   * Nonce generated or server nonce collected
   */
  private byte[]              m_nonce       = null;

  /**
   * Constructor.
   */
  public NonceCallback() {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className, NonceCallback.FUNCNAME_XTOR,
        null);
    }

    // Nonce is nullified on instantiation

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className, NonceCallback.FUNCNAME_XTOR, null);
    }
  }

  /**
   * Clear out nonce.
   */
  public void clearNonce() {
    if (m_nonce != null) {
      for (int i = 0, size = (m_nonce).length; i < size; i++) {
        m_nonce[i] = 0;
      }
      m_nonce = null;
    }
  }

  /**
   * Get nonce
   * 
   * @return
   */
  public byte[] getNonce() {
    if (m_nonce != null) {
      return m_nonce.clone();
    }
    return null;
  }

  /**
   * Set nonce
   * 
   * @param nonce
   */
  public void setNonce(byte[] nonce) {
    if (nonce != null) {
      m_nonce = nonce.clone();
    }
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
