package oracle.ocs.csi.authentication.utils;

import javax.servlet.http.HttpServletRequest;

import oracle.csi.ClientInfo;

/**
 * Makes the readers that describe the client of an HTTP request.
 */
public class ClientInfoFactory
{
  // Reads the client description from a request
  public interface Reader
  {
    ClientInfo readClientInfo(HttpServletRequest r);
  }

  // Fills ClientInfo from the remote address, user agent and protocol
  private static final Reader s_httpReader = new Reader()
  {
    public ClientInfo readClientInfo(HttpServletRequest r)
    {
      return new ClientInfo(r.getRemoteAddr(), r.getHeader("User-Agent"), r.getProtocol());
    }
  };

  // The same reader serves every service
  public static Reader getClientInfoReader(Object serviceInterface)
  {
    return s_httpReader;
  }
}
