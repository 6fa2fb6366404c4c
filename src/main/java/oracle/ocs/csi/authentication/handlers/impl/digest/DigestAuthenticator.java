package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.AuthenticationException;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;

/**
 * Authenticator class that authenticates a digest. The authentication mechanism depends on
 * the digest strategy used by this instance.
 */
public class DigestAuthenticator {

    private static final String s_className = DigestAuthenticator.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);
    private static final String FUNCNAME_XTOR = "DigestAuthenticator";
    private static final String FUNCNAME_AUTHENTICATE = "authenticate";
   
    private Digester            m_digester = null;
    
    /**
     * Creates an instance with a specific digest calculation strategy.
     * @param strategy {@link Digester} to be used in this authentication.
     */
    public DigestAuthenticator (Digester strategy) {
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object [] {strategy});
        }
      
        this.m_digester     = strategy;
        
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }
    
    /**
     * Carries out the authentication.
     * @param handler The callback handler supplying the information needed by the digest calculation. 
     * @param target The digest to be compared to ensure the digest computed from the key matches with.
     * @return null on successful authentication.
     * @exception AuthenticationException throws in the event of fatal error. e.g. I/O error, 
     * or missing information to complete the calculation.
     * @exception InvalidCredentialException If the mechanism failed to verify an authentic credential.
     */
    public String authenticate (CallbackHandler handler, byte [] target) 
            throws AuthenticationException {
        
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_AUTHENTICATE, new Object [] {
                    handler,LogUtils.byteArryToString(target)});
        }
        
        byte [] base = null;
        
        try {
            base = m_digester.digest(handler);
        } catch (InvalidCredentialException ice) {
            throw ice;
        } catch (Exception ex) {
           throw new AuthenticationException("Unable to verify the digest.", AuthErrors.DIGEST_CALCULATION_FAILURE, ex);
        }
        
        if ( LogUtils.isDebug(s_logger) ) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_AUTHENTICATE, "Compare digest [%s] to calculated digest [%s].", 
                    LogUtils.byteArryToString(target), LogUtils.byteArryToString(base));
        }
        
        if ( target == null || base == null || !Utilities.isEqualBytes(target, base) ) {
           throw new InvalidCredentialException("Credential is invalid.",AuthErrors.DIGEST_VERIFICATION_FAILURE);
        }
        
        // Destroy base
        Utilities.destroyBytes(base);
        
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_AUTHENTICATE, new Object [] { null});
        }
        
        return null;
    }
    
    
}
