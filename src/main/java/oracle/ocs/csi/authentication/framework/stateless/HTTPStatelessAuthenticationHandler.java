/*
 * Declares the HTTP form of a stateless authentication handler: its nested State, Data and Config
 * contracts extend the generic ones with a response string, named multi-value data, and HTTP
 * settings for mechanism, surrogate authentication, directives and an id map.
 */
package oracle.ocs.csi.authentication.framework.stateless;

import oracle.ocs.csi.authentication.framework.AuthIdMap;
import oracle.ocs.csi.authentication.framework.protocol.HTTPMechanism;

public interface HTTPStatelessAuthenticationHandler extends StatelessAuthenticationHandler {
  interface State extends StatelessAuthenticationHandler.State {
    /**
     * Method getResponse
     * @return String
    **/
    public String getResponse();
  }

  interface Data extends StatelessAuthenticationHandler.Data {
    /**
     * Method setData
     * @param name String
     * @param values String[]
    **/
    public void setData(String name, String... values);
  }

  interface Config extends StatelessAuthenticationHandler.Config {

    public void setMechanism(HTTPMechanism mechanism);

    public void setSurrogateAuth(boolean isSurrogateAuth);

    /**
     * values is a plain array here, unlike the varargs in Data.setData, so callers must build the
     * array themselves.
     */
    public void setDirective(String directive, String[] values);

    public void setAuthIdMap(AuthIdMap authIdMap);
   }
}
