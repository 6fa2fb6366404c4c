/*
 * Holds a fixed, serializable record of a handler's progress: a numeric state, completion and
 * client-data flags, the response text and an error state, all set in the constructor and only
 * read back through getters.
 */
package oracle.ocs.csi.authentication.handlers;

import java.io.Serializable;

import oracle.csi.AuthenticationState;

public class AuthenticationHandlerStateSnapshot implements Serializable {
  /**
   * Fixed so that serialized snapshots stay readable across builds as long as this value is
   * unchanged.
   */
  private static final long serialVersionUID = -1906526728681969155L;

  /**
   * These defaults are always overwritten, since the only constructor assigns every field.
   */
  private int m_state = 0;
  private boolean m_isDone = false;
  private boolean m_isClientDataNeeded = false;
  private boolean m_isClientDataAvailable = false;

  private String m_response = null;
  private AuthenticationState m_error = null;

  /**
   * Stores each argument as given; res and err may be null, and state is not range-checked.
   */
  public AuthenticationHandlerStateSnapshot(int state, boolean done, boolean isClientDataNeeded, boolean isClientDataAvailable, String res, AuthenticationState err) {
    this.m_state = state;
    this.m_isDone = done;
    this.m_isClientDataNeeded = isClientDataNeeded;
    this.m_isClientDataAvailable = isClientDataAvailable;
    this.m_response = res;
    this.m_error = err;
  }

  /**
   * Method getSerialVersionUID
   * @return long
  **/
  public static long getSerialVersionUID() {
    return serialVersionUID;
  }

  /**
   * Method getState
   * @return int
  **/
  public int getState() {
    return this.m_state;
  }

  /**
   * Method isDone
   * @return boolean
  **/
  public boolean isDone() {
    return this.m_isDone;
  }

  /**
   * Method isClientDataNeeded
   * @return boolean
  **/
  public boolean isClientDataNeeded() {
    return this.m_isClientDataNeeded;
  }

  /**
   * Method isClientDataAvailable
   * @return boolean
  **/
  public boolean isClientDataAvailable() {
    return this.m_isClientDataAvailable;
  }

  /**
   * Method getResponse
   * @return String
  **/
  public String getResponse() {
    return this.m_response;
  }

  /**
   * Method getError
   * @return AuthenticationState
  **/
  public AuthenticationState getError() {
    return this.m_error;
  }

}
