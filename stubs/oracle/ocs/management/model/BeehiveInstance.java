// Stand-in for oracle.ocs.management.model.BeehiveInstance (the collaboration server's management model): a server instance with its wallet (file or directory) and wallet password.
package oracle.ocs.management.model;

public class BeehiveInstance
{
  // The wallet password; secureCopy() hands out a fresh copy each time.
  public static class WalletPassword
  {
    private final char[] m_chars;

    public WalletPassword(char[] chars)
    {
      m_chars = chars;
    }

    public char[] secureCopy()
    {
      return (m_chars == null) ? null : m_chars.clone();
    }
  }

  private final String m_walletDir;
  private final WalletPassword m_walletPassword;

  public BeehiveInstance(String walletDir, char[] walletPassword)
  {
    m_walletDir = walletDir;
    m_walletPassword = new WalletPassword(walletPassword);
  }

  public String getWalletDir() { return m_walletDir; }

  public WalletPassword getWalletPassword() { return m_walletPassword; }
}
