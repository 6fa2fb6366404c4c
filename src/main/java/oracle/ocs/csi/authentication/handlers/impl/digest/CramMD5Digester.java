package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.InvalidCredentialException;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.ChallengeCallback;
import oracle.ocs.csi.authentication.handlers.impl.sasl.SASLUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;

/**
 * The CRAM-MD5 digester.
 */
public class CramMD5Digester implements Digester {

    private static final String s_className = CramMD5Digester.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);
    private static final String FUNCNAME_XTOR = "CramMD5Digester";
    private static final String FUNCNAME_DIGEST = "digest";
    private static final String DIGEST_ALG_MD5 = "MD5";
   
   
    /**
     * Creates an instance of this digester.
     */
    public CramMD5Digester() {
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
        }
             
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }
    
    /**
     * Generates CRAM-MD5 digest.
     * @param handler CallbackHandler to obtain the password that is used by this digest calculation. 
     * An instance of password callback must be the second element of the callbacks array.
     * The key must be ASCII string format.
     * Please also note that the key is destroyed right after the digest is returned.
     * A challenge callback must be provided as the third element to this callback handler! 
     * @return digest.
     */
    public byte[] digest (CallbackHandler handler) throws Exception {
       
        byte [] byteKey = null;
        byte [] ikey    = null; // inner pad XOR'd with key. } used for calculating HMAC-MD5
        byte [] okey    = null; // outer pad XOR'd with key. }
        byte [] result  = null; // result of the calculation
        byte [] tmpByteKey = null; // used to destroy array of byteKey if it is necessary to be digested.
        
        if ( LogUtils.isTrace(s_logger) ) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_DIGEST, new Object [] {handler});
        }
                
        if ( handler == null ) {
           throw new InvalidCredentialException("No callback handler.",AuthErrors.DIGEST_CALCULATION_FAILURE);
        }
               
        Callback[] callbacks = new Callback[3];
        callbacks[0] = new NameCallback("username: ");
        callbacks[1] = new PasswordCallback("password: ", false);
        callbacks[2] = new ChallengeCallback();
        
        char [] pazzword = null;
        Challenge challenge = null;
        
        try {
            
            handler.handle(callbacks);
           
            // Set the password
            pazzword = ((PasswordCallback)callbacks[1]).getPassword();
            // Clear the callback's own copy of the password.
            ((PasswordCallback)callbacks[1]).clearPassword();
            
            
           
            if ( pazzword == null ) {
                    throw new Exception("Unable to calculate the digest because the key is missing.");
            }
            
            // Obtain the nonce (challenge) from the callback
            challenge = ((ChallengeCallback)callbacks[2]).getChallenge();

            if ( LogUtils.isDebug(s_logger) ) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_DIGEST, "password [%s]; challenge [%s].", 
                        new LogUtils.ConfidentialInfo(),challenge);
            }

            int size = pazzword.length;
            
            // Convert it to byte array; a key longer than 64 bytes is replaced by its MD5 hash
            byteKey = new byte[size];
            for ( int i = 0; i < size; ++i ) {
                byteKey[i] = (byte)pazzword[i];
            }
            
            MessageDigest md5 = MessageDigest.getInstance(DIGEST_ALG_MD5);
            if ( size > 64) {
                md5.update(byteKey);
                tmpByteKey = byteKey;
                byteKey = md5.digest(); 
                Utilities.destroyBytes(tmpByteKey); // wash the temp byteKey
            }
           
            ikey = SASLUtils.xorIpad(byteKey);
            okey = SASLUtils.xorOpad(byteKey);
           
            // HMAC-MD5: MD5(okey, MD5(ikey, challenge))
            md5.reset();
            md5.update(ikey);
            md5.update(challenge.getChallenge().getBytes("UTF8"));
            Utilities.destroyBytes(byteKey);
            
            byteKey = md5.digest();
            md5.reset();
            md5.update(okey);
            md5.update(byteKey);
            result = md5.digest();
            
            if ( LogUtils.isTrace(s_logger) ) {
                LogUtils.exiting(s_logger, s_className, FUNCNAME_DIGEST, new Object[]{LogUtils.byteArryToString(result)});
            }
            
            return result;

        } catch (IOException ex) {
            throw new InvalidCredentialException(ex.toString(),AuthErrors.DIGEST_CALCULATION_FAILURE, ex);
        } catch (UnsupportedCallbackException ex) {
            throw new InvalidCredentialException("Callback handler provided is not sufficient.",AuthErrors.DIGEST_CALCULATION_FAILURE, ex);
        } finally {
        	// We should destroy the whole array of password obtained from the callback
        	if ( pazzword != null ) {
        		Utilities.destroyChars(pazzword);
        	}
        	
        	if ( byteKey != null ) {
        		Utilities.destroyBytes(byteKey);
        	}
        	
        	if ( ikey != null ) {
        		Utilities.destroyBytes(ikey);
        	}
        	
        	if ( okey != null ) {
        		Utilities.destroyBytes(okey);
        	}
        	
        	
        	if ( challenge != null ) {
        	    challenge = null;
        	}
        	
        	
        }
    }
    
    @Override
    public String toString () {
        return s_className;
    }

}
