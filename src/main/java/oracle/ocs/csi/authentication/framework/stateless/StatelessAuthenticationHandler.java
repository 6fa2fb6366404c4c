package oracle.ocs.csi.authentication.framework.stateless;

import oracle.csi.AuthenticationToken;

public interface StatelessAuthenticationHandler {

  /**
   * This method is used by the client application to obtain a "cfg" instance.
   * @return Config
  **/
  public Config newConfigInstance();

  /**
   * The custom mechanism implementations must not modify the "data" object
   * provided by the application,i.e. the "data" object provided by the client
   * application.  It should be considered as a read-only object.  Each
   * implementation must internally maintain its Data object, which is to be
   * returned by the "next()" method as part of the "State" instance.  With
   * this in mind, one must implement this method
   * as follows:
   *
   * public Data newDataInstance() {
   *   return new MyDataImpl();
   * }
   *
   * 
   * @return Data
   *
  **/
  public Data newDataInstance();

  /** 
   * This method effectively represents an engine implementation for the custom
   * mechanism handler.  As such, it represents a single iteration of
   * either the client or server side part of the mechanism implementation.
   * 
   * @param cfg Config
   * @param data Data
   * @return State
   * @exception Exception
  **/
  public State next(Config cfg, Data data) throws Exception;
  
  public static interface State {

    /**
     * Method isDone
     * @return boolean
    **/
    public boolean isDone();

    /**
     * State implementations must return a "non-null" AuthenticationToken from
     * this method.
     * @return AuthenticationToken
    **/
    public AuthenticationToken getAuthenticationToken();

    /**
     * State implementations must always return the "cfg" object passed-in as
     * parameter, to the "next(cfg,data)" method from this method.  This is true
     * independent of whether the application needs to redirect or "reinvoke" the
     * handler.
     * 
     * @return Config
    **/
    public Config getConfig();
  } /* End of State */

  public static interface Config { }

  public static interface Data { }
}
