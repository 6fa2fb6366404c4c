package oracle.ocs.csi.authentication.handlers.impl.jaas.callback;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.ocs.csi.authentication.handlers.impl.digest.Challenge;
import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl.AccessorConfigUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;

/**
 * This CallbackHandler handles the Callbacks used for digest authentication
 * for supplying the username, password, generated random nonce and the received challenge.
 * Together with this CallbackHandler, simple application classes supporting the
 * Digest protocol may be established for cocurrent authentications.
 * 
 * If no password is supplied on instantiation, the password or the secure hash (H(A1))
 * is obtained through the configured accessor plugin when the Callbacks are handled.
 * 
 *
 */
public class DigestCallbackHandler implements CallbackHandler {

	//-------------------------------------------------------------------------
	// static initializers
	//-------------------------------------------------------------------------
	private static final String s_className = DigestCallbackHandler.class.getName ();
    private static Logger s_logger = Logger.getLogger (s_className);
   
    //-------------------------------------------------------------------------
  	// constants
  	//-------------------------------------------------------------------------
	private static final String FUNCNAME_XTOR = "DigestCallbackHandler";
	private static final String FUNCNAME_HANDLE = "handle";
	
	
	//-------------------------------------------------------------------------
    // private member variables
    //-------------------------------------------------------------------------
    private String m_username = null;
    private char[] m_password = null;
    private byte[] m_partial = null;
    private byte[] m_nonce = null;
    private Challenge m_challenge = null;
    
    private Map<String, String> m_ctx = null;
    
    private String m_authid = null;
    
    
    /**
     * The constructor. The nonce initiated from the client side will be
     * used instead of the Challenge from the server side.
     * 
     * @param username The username in plain text used for the subject
     * @param nonce The random nonce generated locally (optional).
     */
    public DigestCallbackHandler (String username, byte[] nonce) {
    	
    	this (username, nonce, null);
    }
    
    /**
     * The constructor. The nonce initiated from the client side will be
     * used instead of the Challenge from the server side.
     * 
     * @param username The username in plain text used for the subject
     * @param nonce The random nonce generated locally (optional).
     * @param authid The authorization id to obtain pre-hashed password for check with the digest response (optional).
     */
    public DigestCallbackHandler (String username, byte[] nonce, String authid) {
    	
    	super ();
    	
    	if (LogUtils.isTrace (s_logger)) {
        	LogUtils.entering (s_logger, s_className, FUNCNAME_XTOR, new Object [] {username, LogUtils.byteArryToString (nonce), authid});
        }
    	
    	m_username = username;
    	
    	if (nonce != null) {
    		m_nonce = nonce.clone ();
    	}
    	
    	if (authid != null) {
    		m_authid = authid;
    	}
    	
    	if (LogUtils.isTrace (s_logger)) {
    		LogUtils.exiting (s_logger, s_className, FUNCNAME_XTOR, null);
    	}
    }
    
    
    /**
     * The constructor. The instantiation could use this constructor when the subject
     * is intending to perform digest authentication. No {@code Map} context is set, so a
     * {@code DigestCtxCallback} receives {@code null}.
     * 
     * @param username The username in plain text used for the subject
     * @param challenge The challenge from server to be handled.
     */
    public DigestCallbackHandler (String username, Challenge challenge) {
    	
    	this (username, challenge, (String)null);
    }


    /**
     * The constructor. The instantiation could use this constructor when the subject
     * is intending to perform digest authentication. No {@code Map} context is set, so a
     * {@code DigestCtxCallback} receives {@code null}.
     * 
     * @param username The username in plain text used for the subject
     * @param challenge The challenge from server to be handled.
     * @param authid The authorization id to obtain pre-hashed password for check with the digest response (optional).
     */
    public DigestCallbackHandler (String username, Challenge challenge, String authid) {
    	
    	if (LogUtils.isTrace (s_logger)) {
        	LogUtils.entering (s_logger, s_className, FUNCNAME_XTOR, new Object [] {username, challenge});
        }
    	
    	m_username = username;
    	m_challenge = challenge;
    	
    	if (authid != null) {
    		m_authid = authid;
    	}
    	
    	if (LogUtils.isTrace (s_logger)) {
    		LogUtils.exiting (s_logger, s_className, FUNCNAME_XTOR, null);
    	}
    }
    
    
    /**
     * The constructor. The instantiation could use this constructor when the subject
     * is intending to perform digest authentication. A {@code DigestCtxCallback} will be supplied with the
     * {@code Map} context when this class handles the callback.
     * 
     * @param username The username in plain text used for the subject
     * @param challenge The challenge from server to be handled.
     * @param ctx The context in the type of {@code Map} used for the context callback.
     */
    public DigestCallbackHandler (String username, Challenge challenge, Map<String, String> ctx) {
    	
    	this (username, challenge, ctx, (String)null);
    }
    

    /**
     * The constructor. The instantiation could use this constructor when the subject
     * is intending to perform digest authentication. A {@code DigestCtxCallback} will be supplied with the
     * {@code Map} context when this class handles the callback.
     * 
     * @param username The username in plain text used for the subject
     * @param challenge The challenge from server to be handled.
     * @param ctx The context in the type of {@code Map} used for the context callback.
     * @param authid The authorization id to obtain pre-hashed password for check with the digest response (optional).
     */
    public DigestCallbackHandler (String username, Challenge challenge, Map<String, String> ctx, String authid) {
    	
    	if (LogUtils.isTrace (s_logger)) {
        	LogUtils.entering (s_logger, s_className, FUNCNAME_XTOR, new Object [] {username, challenge, ctx});
        }
    	
    	m_username = username;
    	m_challenge = challenge;
    	m_ctx = ctx;
    	
    	if (authid != null) {
    		m_authid = authid;
    	}
    	
    	if (LogUtils.isTrace (s_logger)) {
    		LogUtils.exiting (s_logger, s_className, FUNCNAME_XTOR, null);
    	}
    }
    
    
    /**
     * The constructor.
     * 
     * @param username The username in plain text used for the subject
     * @param password The password in plain text used for the subject (optional)
     * @param nonce The random nonce generated locally (optional).
     * @param challenge The challenge from server to be handled.
     */
    public DigestCallbackHandler (String username, char[] password, byte[] nonce, Challenge challenge) {
    	
    	if (LogUtils.isTrace (s_logger)) {
        	LogUtils.entering (s_logger, s_className, FUNCNAME_XTOR, new Object [] {username, new LogUtils.ConfidentialInfo (), LogUtils.byteArryToString (nonce), challenge});
        }
    	
    	m_username = username;
    	
    	if (nonce != null) {
    		m_nonce = nonce.clone ();
    	}
    	
    	if (password != null) {
    		m_password = password.clone ();
    	}
    	
    	m_challenge = challenge;
    	
    	if (LogUtils.isTrace (s_logger)) {
    		LogUtils.exiting (s_logger, s_className, FUNCNAME_XTOR, null);
    	}
    }


    /**
     * The constructor. The instantiation could use this constructor when the subject
     * is intending to perform digest authentication. The provided {@code Map} context will be supplied to a
     * {@code DigestCtxCallback} by the {@code CallbackHandler}.
     * 
     * @param username The username in plain text used for the subject
     * @param password The password in plain text used for the subject (optional)
     * @param nonce The random nonce generated locally (optional).
     * @param challenge The challenge from server to be handled.
     * @param ctx The context in the type of {@code Map} used for the context callback.
     */
    public DigestCallbackHandler (String username, char[] password, byte[] nonce, Challenge challenge, Map <String, String> ctx) {
    	
    	if (LogUtils.isTrace (s_logger)) {
        	LogUtils.entering (s_logger, s_className, FUNCNAME_XTOR, new Object [] {username, new LogUtils.ConfidentialInfo (), LogUtils.byteArryToString (nonce), challenge, ctx });
        }
    	
    	m_username = username;
    	
    	if (nonce != null) {
    		m_nonce = nonce.clone ();
    	}
    	
    	if (password != null) {
    		m_password = password.clone ();
    	}
    	
    	m_challenge = challenge;
    	m_ctx = ctx;
    	
    	if (LogUtils.isTrace (s_logger)) {
    		LogUtils.exiting (s_logger, s_className, FUNCNAME_XTOR, null);
    	}
    }
    
    
	@Override
	/**
	 * Handles the supplied callbacks. This method handles the following type of digest callbacks:
	 * 		{@code NameCallback}
	 * 		{@code PasswordCallback}
	 * 		{@code SecureHashCallback}
	 * 		{@code NonceCallback}
	 * 		{@code ChallengeCallback}
	 * 		{@code DigestCtxCallback}
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		
		if (LogUtils.isTrace (s_logger)) {
			LogUtils.entering (s_logger, s_className, FUNCNAME_HANDLE, null);
		}

		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks [i] instanceof NameCallback) {
				NameCallback nc = (NameCallback)callbacks [i];
				nc.setName (m_username);
				
				if (LogUtils.isDebug (s_logger)) {
					LogUtils.debug (s_logger, s_className, FUNCNAME_HANDLE, "Callback [%s] set to value [%s].", NameCallback.class.getName (), m_username);
				}
			}
			else if (callbacks [i] instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback)callbacks [i];
				
				// obtain the password for digest authentication if the password is not provided.
		  		boolean usePwd = true;
	  			if ((m_password == null) && (m_username != null)) {
	  				try {
		  				// normally, the authorization ID is just the username, in other cases, 
		  				// the creator of an instance of DigestCallbackHandler should specify the authorization id
		  				if (m_authid == null) {
		  					m_authid = m_username;
		  				}
		  				
		  				// check first if the hash is to be used for the callback for secure hash
			  			if (AccessorConfigUtils.useSecureHash ()) {
			  				usePwd = false;
			  				m_password = null;
			  			}
			  			else {
				  			usePwd = true;
				  			// fetch the password if the accessor is available.
				  			PasswordAccessor accessor = AccessorConfigUtils.getPwdAccessorPlugin (); 
				  			if (accessor != null) {
				  				m_password = accessor.getPassword (m_authid);
				  			}
			  			}
	  				}
	  				catch (Exception e) {
	  					// if there is any exception, throw a new IOException
	  					throw new IOException (StackTracer.getStackTrace (e));
	  				}
	  			}
	  			
	  			// if the password still is not obtained, throw IOException
	  			if ((m_password == null) && usePwd) {
	  				throw new IOException ("Unable to obtain the password.");
	  			}
		  		
				pc.setPassword (m_password);
				
				
				if (LogUtils.isDebug (s_logger)) {
					LogUtils.debug (s_logger, s_className, FUNCNAME_HANDLE, "Callback [%s] set to value [%s].", PasswordCallback.class.getName (), new LogUtils.ConfidentialInfo ());
				}
			}
			else if (callbacks [i] instanceof SecureHashCallback) {
				SecureHashCallback hc = (SecureHashCallback)callbacks [i];
				
				// obtain the hash for digest authentication if the hash is not provided.
		  		boolean useHash = true;
	  			if ((m_partial == null) && (m_username != null)) {
	  				try {
		  				// normally, the authorization ID is just the username, in other cases, 
		  				// the creator of an instance of DigestCallbackHandler should specify the authorization id
		  				if (m_authid == null) {
		  					m_authid = m_username;
		  				}
		  				
		  				// check first if the hash is to be used for the callback for secure hash
			  			if (AccessorConfigUtils.useSecureHash ()) {
			  				useHash = true;
			  				// fetch the partial if the accessor is available.
				  			SecureHashAccessor accessor = AccessorConfigUtils.getHashAccessorPlugin ();
				  			if (accessor != null) {
				  				m_partial = accessor.getSecureHash (m_authid, hc.getType ());
				  			}
			  			}
			  			else {
				  			useHash = false;
				  			m_partial = null;
			  			}
	  				}
	  				catch (Exception e) {
	  					// if there is any exception, throw a new IOException
	  					throw new IOException (StackTracer.getStackTrace (e));
	  				}
	  			}
	  			
	  			// if the hash still is not obtained, throw IOException
	  			if ((m_partial == null) && useHash) {
	  				throw new IOException ("Unable to obtain the hash.");
	  			}
		  		
				hc.setSecureHash(m_partial);
				
				if (LogUtils.isDebug (s_logger)) {
					LogUtils.debug (s_logger, s_className, FUNCNAME_HANDLE, "Callback [%s] set to value [%s].", SecureHashCallback.class.getName (), new LogUtils.ConfidentialInfo ());
				}
			}
			else if (callbacks [i] instanceof NonceCallback) {
				NonceCallback nc = (NonceCallback)callbacks [i];
				nc.setNonce (m_nonce);
				
				if (LogUtils.isDebug (s_logger)) {
					LogUtils.debug (s_logger, s_className, FUNCNAME_HANDLE, "Callback [%s] set to value [%s].", callbacks[i], LogUtils.byteArryToString (m_nonce));
				}
			}
			else if (callbacks [i] instanceof ChallengeCallback) {
				ChallengeCallback cc = (ChallengeCallback)callbacks [i];
				cc.setChallenge (m_challenge);
				
				if (LogUtils.isDebug (s_logger)) {
					LogUtils.debug (s_logger, s_className, FUNCNAME_HANDLE, "Callback [%s] set to value [%s].", callbacks[i], m_challenge);
				}
			}
			else if (callbacks [i] instanceof DigestCtxCallback) {
				DigestCtxCallback dcc=  (DigestCtxCallback)callbacks [i];
				dcc.setContext (m_ctx);
				
				if (LogUtils.isDebug (s_logger)) {
					LogUtils.debug (s_logger, s_className, FUNCNAME_HANDLE, "Callback [%s] set to value [%s].", callbacks[i], m_ctx);
				}
			}
			else {					
				if (LogUtils.isDebug (s_logger)) {
					LogUtils.debug (s_logger, s_className, FUNCNAME_HANDLE, "Callback [%s] can not be handled.", callbacks [i] == null ? null : callbacks [i].getClass().getName ());
				}
				throw new UnsupportedCallbackException (callbacks[i], "Unrecognized Callback");
			}
		}
		
		if (LogUtils.isTrace (s_logger)) {
			LogUtils.exiting (s_logger, s_className, FUNCNAME_HANDLE, null);
		}
	}
	
	
	/**
	 * Explicitly overwrite all the confidential instance variables and release the reference to the objects.
	 */
	public void destroy () {
		
		m_username = null;
		
		if (m_nonce != null) {
			Utilities.destroyBytes (m_nonce);
		}
		
		if (m_password != null) {
			Utilities.destroyChars (m_password);
		}
		
		if (m_partial != null) {
			Utilities.destroyBytes (m_partial);
		}
		
		m_nonce = null;
		m_password = null;
		m_partial = null;
		m_challenge = null;
		
		if (m_ctx != null) {
			m_ctx.clear ();
		}
		
		m_ctx = null;		
		m_authid = null;
	}
	

	/**
	 * Retrieve the string representation for the class, which is the class name.
	 */
	@Override
	public String toString () {
		return s_className;
	}
}
