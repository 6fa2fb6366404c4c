package oracle.ocs.csi.authentication.handlers.impl.utils;

import oracle.csi.provider.CsiProviderException;
import oracle.ocs.authentication.csi.util.AuthStatsProvider;
import oracle.ocs.authentication.csi.util.AuthenticationInitializer;
import oracle.ocs.cspi.controls.OcsStreamUtils;
import oracle.ocs.management.SystemObjectIdentifier;

public class AuthHandlerMetricsUtil {

  //  
  // AuthStatsProvider to collect AuthenticationHandler specific metrics
  //  
  AuthStatsProvider m_authSP = null;
  
  public AuthHandlerMetricsUtil(){  
    // Get the stats provider instance for the current service or instance,
    // registering one if none exists yet
    SystemObjectIdentifier sid = null;
      try {
      sid = (SystemObjectIdentifier)OcsStreamUtils.getInstance().retrieveServiceOrInstanceId(true);
      } 
      catch (CsiProviderException cpe) { 
        sid = null;
      }
      if(sid!=null){
        m_authSP = (AuthStatsProvider)AuthenticationInitializer.getAuthStatsProvider(sid);
        if (m_authSP == null) {
          m_authSP = (AuthStatsProvider)AuthenticationInitializer.registerAuthStatsProvider(sid);
        }
      }
  }
  
  /**
   * - Login Flow
   * Count Login Success/Failure
   *   When success, authenticated should be set to 'true'
   *   When failure, authenticated should be set to 'false'
   * @param authenticated
   */
  public void collectLoginMetrics(boolean authenticated){
    
    if (m_authSP == null) return;
    
    if(authenticated){
      m_authSP.countLoginSuccess();
    }else{
      m_authSP.countLoginFailure();
    }
  }
  
  /**
   * Start/End Login Time Calculation
   *   To start time capture, starttime passed should be '0' and it returns
   * time of initiation call
   *   To stop time capture, starttime passed should be the time returned by  
   * previous call
   * @param starttime
   * @return the start time when starting a capture, otherwise 0
   */
  public long collectLoginTimeMetrics(long starttime){
    
    if (m_authSP == null) return 0;
    
    long retval = 0;
    if(starttime!=0){
      m_authSP.endLoginTimer(starttime);
    }else{
      retval = m_authSP.startLoginTimer();
    }
    return retval;
  }
  
  /**
   * - UC Setup Flow
   * Count UC Setup Success/Failure
   *   When success, authenticated should be set to 'true'
   *   When failure, authenticated should be set to 'false'
   * @param authenticated
   */
  public void collectUCSetupMetrics(boolean authenticated){
    
    if (m_authSP == null) return;
    
    if(authenticated){
      m_authSP.countUCSuccess();
    }else{
      m_authSP.countUCFailure();
    }
  }
  
  /**
   * Start/End UC Setup Time Calculation
   *   To start time capture, starttime passed should be '0' and it returns
   * time of initiation call
   *   To stop time capture, starttime passed should be the time returned by  
   * previous call
   * @param starttime
   * @return the start time when starting a capture, otherwise 0
   */
  public long collectUCTimeMetrics(long starttime){
    
    if (m_authSP == null) return 0;
    
    long retval = 0;
    if(starttime!=0){
        m_authSP.encUCSetupTimer(starttime);
    }else{
      retval = m_authSP.startUCSetupTimer();
    }
    return retval;
  }
  
  /**
   * Start/End LDAP Total Bind Time Calculation
   * Include the Total Time spent in binding to LDAP
   * 
   *   To start time capture, starttime passed should be '0' and it returns
   * time of initiation call
   *   To stop time capture, starttime passed should be the time returned by  
   * previous call
   * @param starttime
   * @return the start time when starting a capture, otherwise 0
   */
  public long collectCollatedLdapBindTimeMetrics(long starttime){
    
    if (m_authSP == null) return 0;
    
    long retval = 0;
    if(starttime!=0){
        m_authSP.endCollatedLdapBindTimer(starttime);
    }else{
      retval = m_authSP.startCollatedLdapBindTimer();
    }
    return retval;
  }
  
  /**
   * Start/End LDAP Individual Bind Time Calculation
   * Include the Individual Time spent in binding to LDAP
   *   To start time capture, starttime passed should be '0' and it returns
   * time of initiation call
   *   To stop time capture, starttime passed should be the time returned by  
   * previous call
   * @param starttime
   * @return the start time when starting a capture, otherwise 0
   */
  public long collectIndividualLdapBindTimeMetrics(long starttime){
    
    if (m_authSP == null) return 0;
    
    long retval = 0;
    if(starttime!=0){
        m_authSP.endIndividualLdapBindTimer(starttime);
    }else{
      retval = m_authSP.startIndividualLdapBindTimer();
    }
    return retval;
  }
  
  /**
   * Start/End LDAP Total Search Time Calculation
   * Include the Total Time spent in Searching LDAP
   * 
   *   To start time capture, starttime passed should be '0' and it returns
   * time of initiation call
   *   To stop time capture, starttime passed should be the time returned by  
   * previous call
   * @param starttime
   * @return the start time when starting a capture, otherwise 0
   */
  public long collectCollatedLdapSearchTimeMetrics(long starttime){
    
    if (m_authSP == null) return 0;
    
    long retval = 0;
    if(starttime!=0){
        m_authSP.endCollatedLdapSearchTimer(starttime);
    }else{
      retval = m_authSP.startCollatedLdapSearchTimer();
    }
    return retval;
  }
  
  /**
   * Start/End LDAP Individual SearchTime Calculation
   * Include the Individual Time spent in searching LDAP
   * 
   *   To start time capture, starttime passed should be '0' and it returns
   * time of initiation call
   *   To stop time capture, starttime passed should be the time returned by  
   * previous call
   * @param starttime
   * @return the start time when starting a capture, otherwise 0
   */
  public long collectIndividualLdapSearchTimeMetrics(long starttime){
    
    if (m_authSP == null) return 0;
    
    long retval = 0;
    if(starttime!=0){
        m_authSP.endIndividualLdapSearchTimer(starttime);
    }else{
      retval = m_authSP.startIndividualLdapSearchTimer();
    }
    return retval;
  }
}
