package oracle.ocs.csi.authentication.handlers.impl.jaas.callback;

import java.util.logging.Logger;

import javax.security.auth.callback.Callback;

import oracle.ocs.csi.authentication.framework.protocol.SupportedMechanism;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * Implementation of utility callback used for storing/collecting partial result
 * of message digest used in authentication protocol
 * 
 * 
 */
public class SecureHashCallback implements Callback {
  /**
   * Embedded diagnostics
   */
  private static final String s_className      = SecureHashCallback.class
                                                   .getName();
  private static Logger       s_logger         = Logger
                                                   .getLogger(SecureHashCallback.s_className);
  private static final String FUNCNAME_XTOR    = "SecureHashCallback";

  /**
   * SASL digest name
   */
  public static final String  SASL_DIGEST_MD5  = SupportedMechanism.SASL_DIGEST_MD5
                                                   .getProtocolMechanism();
  /**
   * Digest mechanism used for HTTP protocol authentication
   */
  public static final String  HTTP_DIGEST      = SupportedMechanism.HTTP_DIGEST
                                                   .getProtocolMechanism();

  /**
   * Partial hash value of entity to be collected in later processing step
   */
  private byte[]              m_partial        = null;
  // Type of back-end authentication used to obtain stored password or secure
  // hash
  private String              m_type           = null;

  /**
   * Constructor.
   */
  public SecureHashCallback(String type) {
    if (LogUtils.isTrace(s_logger)) {
      LogUtils.entering(s_logger, s_className,
        SecureHashCallback.FUNCNAME_XTOR, null);
    }

    m_type = type;

    if (LogUtils.isTrace(s_logger)) {
      LogUtils.exiting(s_logger, s_className,
        SecureHashCallback.FUNCNAME_XTOR, null);
    }
  }

  /**
   * REturn type of this instance
   * 
   * @return
   */
  public String getType() {
    return m_type;
  }

  /**
   * Clear out partial hash value
   */
  public void clearSecureHash() {
    if (m_partial != null) {
      for (int i = 0, size = (m_partial).length; i < size; i++) {
        m_partial[i] = 0;
      }
      m_partial = null;
    }
  }

  /**
   * Retrieve partial hash value
   * 
   * @return
   */
  public byte[] getSecureHash() {
    if (m_partial != null) {
      return m_partial.clone();
    }
    return null;
  }

  /**
   * Set partial hash value
   * 
   * @param partial
   */
  public void setSecureHash(byte[] partial) {
    if (partial != null) {
      m_partial = partial.clone();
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
