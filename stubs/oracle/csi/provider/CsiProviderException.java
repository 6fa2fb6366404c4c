// Stand-in for oracle.csi.provider.CsiProviderException (the collaboration server's API): checked error of a service provider.
package oracle.csi.provider;

import oracle.csi.CsiException;

public class CsiProviderException extends CsiException
{
  private static final long serialVersionUID = 1L;

  public CsiProviderException(String message)
  {
    super(message);
  }
}
