/*
 * Looks up authentication objects in the currently active management configuration, obtained from
 * AuthenticationInitializer. Each call fetches the current snapshot and takes the first object of
 * the requested type that its collection iterator returns. The Beehive instance and LDAP server
 * are both reached from the first AuthenticationServiceInstance, through its OC4J container or
 * through its service's site. When there is no active configuration or the chain yields nothing,
 * the methods return null, and they log progress only when debug logging is enabled. No state is
 * kept between calls beyond the logger and the name constants.
 */
package oracle.ocs.csi.authentication.utils;

import java.util.Collection;
import java.util.logging.Logger;

import oracle.ocs.authentication.csi.util.AuthenticationInitializer;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.management.configuration.ActiveConfiguration;
import oracle.ocs.management.model.AuthenticationService;
import oracle.ocs.management.model.AuthenticationServiceInstance;
import oracle.ocs.management.model.BeehiveInstance;
import oracle.ocs.management.model.LdapServer;
import oracle.ocs.management.model.ManagedOc4j;
import oracle.ocs.management.model.Oc4j;
import oracle.ocs.management.model.Site;

public class AuthenticationCfgUtils {
    /**
     * The class name and the FUNCNAME constants below are passed to LogUtils.debug to mark the
     * source of each log entry.
     */
    private static final String s_className = AuthenticationCfgUtils.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);
    private static final String FUNCNAME_GET_AUTHENTICATION_SERVICE = "getAuthenticationService";
    private static final String FUNCNAME_GET_BEEHIVE_INSTANCE = "getBeehiveInstance";
    private static final String FUNCNAME_GET_LDAP_SERVER = "getLdapServer";

    public AuthenticationCfgUtils() {
        super();
    }
    
    public static AuthenticationService getAuthenticationService() {
        // Checking isDebug first skips building and sending the debug entry when debug output is
        // off.
        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_SERVICE, "Getting authentication service...");
        }
        
        AuthenticationService authnSvc = null;
        Collection<?> svcs;
        // Null when no configuration is active; the method then returns null without logging a
        // not-found message.
        ActiveConfiguration configuration = AuthenticationInitializer.getActiveConfiguration();
        if (configuration != null) {
            svcs = configuration.getCurrentSnapshot().getSystemObjectsByType(AuthenticationService.class);
            // When several services exist, only the first one the iterator returns is used.
            if (svcs != null && svcs.size() > 0) {
                authnSvc = (AuthenticationService) svcs.iterator().next();
                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_SERVICE, "Authentication service obtained.");
                }
            } else {
                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_GET_AUTHENTICATION_SERVICE, "Authentication service could not be found.");
                }
            }
        }
        
        return authnSvc;
    }
    
    public static BeehiveInstance getBeehiveInstance() {
        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_GET_BEEHIVE_INSTANCE, "Getting beehive instance...");
        }
        
        BeehiveInstance ocsInst = null;
        Collection<?> svcInsts;
        AuthenticationServiceInstance authnSvcInst = null;
        ActiveConfiguration configuration = AuthenticationInitializer.getActiveConfiguration();
        if (configuration != null) {
            // The Beehive instance is not read from the service; it hangs off the managed OC4J
            // that hosts the service instance.
            svcInsts = configuration.getCurrentSnapshot().getSystemObjectsByType(AuthenticationServiceInstance.class);
            if (svcInsts != null && svcInsts.size() > 0) {
                authnSvcInst = (AuthenticationServiceInstance) svcInsts.iterator().next();
            }
        }
        if (authnSvcInst != null) {
            Oc4j oc4j = authnSvcInst.getOc4j();
            // Only a ManagedOc4j exposes a Beehive instance, so any other container kind leaves
            // the result null.
            if (oc4j != null && oc4j instanceof ManagedOc4j) {
                ocsInst = ((ManagedOc4j) oc4j).getBeehiveInstance();
                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_GET_BEEHIVE_INSTANCE, "Beehive instance obtained.");
                }
            }
        }
        // Covers every failure path: no configuration, no service instance, or a container that is
        // not managed.
        if (ocsInst == null) {
            if (LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_GET_BEEHIVE_INSTANCE, "Beehive instance could not be obtained.");
            }
        }
        
        return ocsInst;
    }
    
    public static LdapServer getLdapServer() {
        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_GET_LDAP_SERVER, "Getting ldap server...");
        }
        
        Collection<?> svcInsts;
        AuthenticationServiceInstance authnSvcInst = null;
        ActiveConfiguration configuration = AuthenticationInitializer.getActiveConfiguration();
        if (configuration != null) {
            // Same first-instance lookup as getBeehiveInstance, repeated against the current
            // snapshot.
            svcInsts = configuration.getCurrentSnapshot().getSystemObjectsByType(AuthenticationServiceInstance.class);
            if (svcInsts != null && svcInsts.size() > 0) {
                authnSvcInst = (AuthenticationServiceInstance) svcInsts.iterator().next();
            }
                
        }
        LdapServer ldapServer = null;
        if (authnSvcInst != null) {
            // The LDAP server is configured per site, reached through the service that owns the
            // instance.
            Site site = authnSvcInst.getService().getSite();
            if (site != null) {
                ldapServer = site.getLdapServer();
                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_GET_LDAP_SERVER, "Ldap server obtained.");
                }
            }
        }
        // Covers every failure path: no configuration, no service instance, no site, or a site
        // without an LDAP server.
        if (ldapServer == null) {
            if (LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_GET_LDAP_SERVER, "Ldap server could not be obtained.");
            }
        }
        
        return ldapServer;
    }
}
