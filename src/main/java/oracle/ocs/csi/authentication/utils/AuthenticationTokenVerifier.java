/*
 * Holds one process-wide max age, read once from a system property, and stamps it into each token
 * it builds.
 */
package oracle.ocs.csi.authentication.utils;

import oracle.csi.AuthenticationContext;
import oracle.csi.AuthenticationState;
import oracle.csi.AuthenticationToken;
import oracle.csi.ClientInfo;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.ConfigurationException;
import oracle.ocs.csi.impl.OcsJaasPrincipal;

/**
 * Makes the authentication tokens that the handlers hand back, with the max
 * age (in milliseconds) of the setting SYSTEM_PROP_MAX_AGE.
 */
public class AuthenticationTokenVerifier {
    public static final String SYSTEM_PROP_MAX_AGE = "oracle.beehive.authentication.token.maxage";
    /**
     * Eight hours in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000.
     */
    public static final long DEFAULT_MAX_AGE = 8L * 60 * 60 * 1000;

    private static AuthenticationTokenVerifier s_instance = null;

    private long m_maxAge;

    private AuthenticationTokenVerifier(long maxAge) {
        m_maxAge = maxAge;
    }

    /**
     * Built lazily on the first call, so later changes to the property are not seen. A value that
     * is not a number makes parseLong throw NumberFormatException and leaves no instance, so the
     * next call reads the property again.
     */
    public static synchronized AuthenticationTokenVerifier getInstance() throws Exception {
        if (s_instance == null) {
            long maxAge = Long.parseLong(System.getProperty(SYSTEM_PROP_MAX_AGE, String.valueOf(DEFAULT_MAX_AGE)));
            // A max age of zero or less is refused as a configuration error, and no instance is
            // kept.
            if (maxAge <= 0)
                throw new ConfigurationException(SYSTEM_PROP_MAX_AGE + " must be positive: " + maxAge, AuthErrors.CONFIG_ERROR);
            s_instance = new AuthenticationTokenVerifier(maxAge);
        }
        return s_instance;
    }

    /**
     * Passes every argument through to AuthenticationToken together with the stored max age.
     */
    public AuthenticationToken verifiable(String authid, String authzid, boolean authenticated,
                                         AuthenticationState state, AuthenticationContext ctx,
                                         ClientInfo clientInfo, OcsJaasPrincipal principal) throws Exception {
        return new AuthenticationToken(authid, authzid, authenticated, state, ctx, clientInfo, m_maxAge, principal);
    }
}
