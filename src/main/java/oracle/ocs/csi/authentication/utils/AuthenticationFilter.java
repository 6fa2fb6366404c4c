/*
 * A servlet filter that keeps the HTTP session in step with the container's authenticated user
 * before passing each request down the chain. For HTTP requests it compares getRemoteUser() with
 * the name stored under BEEHIVE.AUTHENTICATED in the session. When they differ, it invalidates the
 * old session, starts a new one that records the user, and builds a principal from the user and
 * the client information, caching it under ORA_OCS_UC. When they match, the cached principal is
 * passed with the current subject to AuthenticationUtil.cleanAndSet, or it is built and cached if
 * it is missing. When no user is authenticated but the session still names one, the session is
 * replaced with an empty one.
 */
package oracle.ocs.csi.authentication.utils;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.csi.ClientInfo;
import oracle.ocs.authentication.csi.util.AuthenticationUtil;
import oracle.ocs.csi.impl.util.OcsUserContextUtil;
import oracle.ocs.service.util.ServiceLocatorHelper;

/**
 * This class defines the OCS Authentication Filter and is specific
 * to the Beehive environment.
 */
public class AuthenticationFilter implements Filter {
    private static final String s_className = AuthenticationFilter.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);
    private static final String FUNCNAME_DO_FILTER = "doFilter";
    private static final String FUNCNAME_INIT = "init";
    
    /** Beehive authenticated */
    public static final String BEEHIVE_AUTHENTICATED = "BEEHIVE.AUTHENTICATED";
    /**
     * Session attribute caching the principal returned by AuthenticationUtil.initOcsJaasPrincipal.
     */
    private static final String ORA_OCS_UC = "ORA_OCS_UC"; //$NON-NLS-1$
    private static final String OCS_LOGIN_MODULE_APP = "oracle.ocs.csi.authentication.login.modules.OcsLoginModule"; //$NON-NLS-1$
    
    private FilterConfig m_filterConfig = null;

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        if (req instanceof HttpServletRequest) {
            String user = null;
            String authenticated = null;
            Principal ocsJP = null;
            HttpServletRequest request = (HttpServletRequest) req;
            user = request.getRemoteUser();
            // getSession(false) does not create a session, so the session may be null for a
            // request that has none yet.
            HttpSession session = request.getSession(false);
            if (session != null) {
                authenticated = (String) session.getAttribute(BEEHIVE_AUTHENTICATED);
                ocsJP = (Principal) session.getAttribute(ORA_OCS_UC);
            }
            if (s_logger.isLoggable(Level.FINEST)){ s_logger.logp(Level.FINEST, s_className, FUNCNAME_DO_FILTER, "Authenticated User [{0}].", user);} //$NON-NLS-1$
            if (s_logger.isLoggable(Level.FINEST)){ s_logger.logp(Level.FINEST, s_className, FUNCNAME_DO_FILTER, "Stored User [{0}].", authenticated);} //$NON-NLS-1$
        
            if (user != null) {
                // A null stored name, as in a fresh session, also counts as different; e.g. remote
                // user "alice" with stored "bob" drops the old session and starts one that stores
                // "alice".
                if (!user.equals(authenticated)) {
                    if (session != null) {
                        session.invalidate();
                    }
                    // A new session is created after invalidation, so no attribute of the previous
                    // user carries over.
                    session = request.getSession(true);
                    session.setAttribute(BEEHIVE_AUTHENTICATED, user);
                    if (s_logger.isLoggable(Level.FINEST)){ s_logger.logp(Level.FINEST, s_className, FUNCNAME_DO_FILTER, "Session invalidated."); } //$NON-NLS-1$
                    // The client information is read from the request by the reader that
                    // ClientInfoFactory returns for the service interface located by
                    // ServiceLocatorHelper.
                    ClientInfo clientInfo = ClientInfoFactory.getClientInfoReader(ServiceLocatorHelper.load().getServiceInterface()).readClientInfo(request);
                    ocsJP = AuthenticationUtil.initOcsJaasPrincipal(user, clientInfo);
                    // If no principal is built, nothing is cached, so the next request from the
                    // same user reaches the rebuild branch and tries again.
                    if (ocsJP != null) {
                        session.setAttribute(ORA_OCS_UC, ocsJP);
                    }
                } else {
                    if (s_logger.isLoggable(Level.FINEST)){ s_logger.logp(Level.FINEST, s_className, FUNCNAME_DO_FILTER, "Session invalidation is not needed."); } //$NON-NLS-1$
                    if (ocsJP != null) {
                        // The cached principal is passed together with the subject from
                        // OcsUserContextUtil.getSubject() on every request where the user is
                        // unchanged.
                        AuthenticationUtil.cleanAndSet(OcsUserContextUtil.getSubject(),ocsJP);
                    } else {
                        ClientInfo clientInfo = ClientInfoFactory.getClientInfoReader(ServiceLocatorHelper.load().getServiceInterface()).readClientInfo(request);
                        ocsJP = AuthenticationUtil.initOcsJaasPrincipal(user, clientInfo);
                        if (ocsJP != null) {
                            // The session cannot be null here, because the stored name matched a
                            // non-null user and that name is only read from an existing session.
                            session.setAttribute(ORA_OCS_UC, ocsJP);
                        }
                    }
                }
            } else {
                // With no authenticated user but a stored name, the session is replaced by a new
                // one that records no user.
                if (authenticated != null) {
                    if (session != null) {
                        session.invalidate();
                    }
                    session = request.getSession(true);
                    if (s_logger.isLoggable(Level.FINEST)){ s_logger.logp(Level.FINEST, s_className, FUNCNAME_DO_FILTER, "Session invalidated."); } //$NON-NLS-1$
                } else {
                    if (s_logger.isLoggable(Level.FINEST)){ s_logger.logp(Level.FINEST, s_className, FUNCNAME_DO_FILTER, "Session invalidation is not needed."); } //$NON-NLS-1$
                }
            }
        }
        // The chain continues on every path, so this filter never blocks a request.
        chain.doFilter(req, resp);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The config is kept only so its filter name can be logged; destroy clears it.
        m_filterConfig = filterConfig;
        if (s_logger.isLoggable(Level.FINEST)){ s_logger.logp(Level.FINEST, s_className, FUNCNAME_INIT, "Initialize filter [{0}].", m_filterConfig.getFilterName()); } //$NON-NLS-1$
    }

    @Override
    public void destroy() {
        m_filterConfig = null;
    }
}
