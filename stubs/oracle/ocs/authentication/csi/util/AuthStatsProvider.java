// Stand-in for oracle.ocs.authentication.csi.util.AuthStatsProvider (the collaboration server's API): counts logins and sums the time spent in each step.
package oracle.ocs.authentication.csi.util;

import java.util.concurrent.atomic.AtomicLong;

public class AuthStatsProvider
{
  private final AtomicLong m_loginSuccess = new AtomicLong();
  private final AtomicLong m_loginFailure = new AtomicLong();
  private final AtomicLong m_ucSuccess = new AtomicLong();
  private final AtomicLong m_ucFailure = new AtomicLong();

  // Summed nanoseconds per timer
  private final AtomicLong m_loginTime = new AtomicLong();
  private final AtomicLong m_ucSetupTime = new AtomicLong();
  private final AtomicLong m_collatedLdapBindTime = new AtomicLong();
  private final AtomicLong m_individualLdapBindTime = new AtomicLong();
  private final AtomicLong m_collatedLdapSearchTime = new AtomicLong();
  private final AtomicLong m_individualLdapSearchTime = new AtomicLong();

  public AuthStatsProvider()
  {
  }

  public void countLoginSuccess() { m_loginSuccess.incrementAndGet(); }
  public void countLoginFailure() { m_loginFailure.incrementAndGet(); }
  public void countUCSuccess() { m_ucSuccess.incrementAndGet(); }
  public void countUCFailure() { m_ucFailure.incrementAndGet(); }

  public long startLoginTimer() { return start(); }
  public void endLoginTimer(long start) { end(m_loginTime, start); }
  public long startUCSetupTimer() { return start(); }
  public void encUCSetupTimer(long start) { end(m_ucSetupTime, start); }
  public long startCollatedLdapBindTimer() { return start(); }
  public void endCollatedLdapBindTimer(long start) { end(m_collatedLdapBindTime, start); }
  public long startIndividualLdapBindTimer() { return start(); }
  public void endIndividualLdapBindTimer(long start) { end(m_individualLdapBindTime, start); }
  public long startCollatedLdapSearchTimer() { return start(); }
  public void endCollatedLdapSearchTimer(long start) { end(m_collatedLdapSearchTime, start); }
  public long startIndividualLdapSearchTimer() { return start(); }
  public void endIndividualLdapSearchTimer(long start) { end(m_individualLdapSearchTime, start); }

  // Callers take 0 to mean "not started", so a start time is never 0
  private static long start()
  {
    long now = System.nanoTime();
    return (now != 0) ? now : 1;
  }

  private static void end(AtomicLong sum, long start)
  {
    sum.addAndGet(System.nanoTime() - start);
  }
}
