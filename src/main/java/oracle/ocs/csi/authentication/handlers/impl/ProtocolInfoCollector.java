package oracle.ocs.csi.authentication.handlers.impl;

public abstract class ProtocolInfoCollector extends ClientInfoCollector {

  String[] m_holderId = new String[2];
  
  /**
   * Returns Authentication Principal name. 
   * null will be returned if not set.
   * 
   */
  public String getAuthnPrincipalName() {
    return m_holderId!=null && m_holderId.length>=1? m_holderId[0]: null;
  }
  
  /**
   * Returns Authorization Principal name. 
   * null will be returned if not set.
   */
  public String getAuthzPrincipalName() {
    return m_holderId!=null && m_holderId.length>=2? m_holderId[1]: null;
  }
  
  /**
   * Modifies holderId array to set first element as pName.
   * Creates new array if needed and maintains the second
   * element or null if not set.
   * 
   * @param pName The first element
   */
  protected void setAuthnPrincipalName(String pName) {
    if (m_holderId == null || m_holderId.length==0)
      m_holderId = new String[2];
    m_holderId[0] = pName;
  }
  
  /**
   * Modifies holderId array to set second element as pName.
   * Creates new array if needed and maintains the first
   * element or null if not set.
   * 
   * @param pName The second element
   */
  protected void setAuthzPrincipalName(String pName) {
    String authnPName = null;
    if (m_holderId == null || m_holderId.length<2) {
      authnPName = m_holderId!=null && m_holderId.length==1? m_holderId[0]: null;
      m_holderId = new String[2];
      m_holderId[0] = authnPName;
    }
    m_holderId[1] = pName;
  }  
  
}
