/*
 * Base class that keeps the ClientInfo passed to setClientInfo for subclasses to read.
 */
package oracle.ocs.csi.authentication.handlers.impl;

import oracle.csi.ClientInfo;

public abstract class ClientInfoCollector {

  protected ClientInfo m_clientInfo;

  public void setClientInfo(ClientInfo clientInfo) {
    m_clientInfo = clientInfo;
  }
  
}
