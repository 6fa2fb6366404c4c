/*
 * Before passing each request down the filter chain, checks the subject held by the container's
 * security manager for HTTP requests. When that subject is absent or read-only, it builds a new
 * Subject, fills it with the old principals and credentials, and hands it to runAs with the
 * request; other requests pass straight through.
 */
package oracle.ocs.csi.authentication.utils;

import java.io.IOException;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.ocs.csi.impl.util.Oc4jFeatureUtil;

public class WlsAuthenticationFilter implements Filter {

    public WlsAuthenticationFilter() {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse resp,
                         FilterChain fc) throws IOException, ServletException {
        if (req instanceof HttpServletRequest) {
            Subject s = Oc4jFeatureUtil.getJ2eeSecurityManager().getSubject();

            // A missing or read-only subject is replaced by a writable copy
            if (s==null || s.isReadOnly()) {
                Subject copy = new Subject();
                // A null subject leaves the new Subject with no principals and no credentials.
                if (s!=null) {
                    copy.getPrincipals().addAll(s.getPrincipals());
                    copy.getPrivateCredentials().addAll(s.getPrivateCredentials());
                    copy.getPublicCredentials().addAll(s.getPublicCredentials());
                }

                // The cast holds because of the instanceof check above.
                Oc4jFeatureUtil.getJ2eeSecurityManager().runAs(copy, (HttpServletRequest) req);
            }
        }
        // Runs for every request, whether or not a new subject was made.
        fc.doFilter(req, resp);
    }

    public void init(FilterConfig fcfg) throws ServletException {
    }
}
