package oracle.ocs.csi.authentication.handlers.impl.jaas.callback;

import java.util.logging.Logger;

import javax.security.auth.callback.Callback;

import oracle.ocs.csi.authentication.handlers.impl.digest.Challenge;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * The ChallengeCallback is used by underlying authentication modules to wrap the server
 * challenge in it. The underlying modules may need to access the challenge by utilizing
 * a {@code CallbackHandler}. The challenge is encapsulated in {@code Challenge}. The
 * components of the challenge is used to support the digest protocol.
 * 
 * {@code toString()} returns only the class name, so logging the callback does not
 * print out the challenge it holds.
 * 
 * {@code ChallengeCallback()} instantiates a callback object that can eventually encapsulate
 * the supplied {@code Challenge} object.
 *
 */
public class ChallengeCallback implements Callback {

	//-------------------------------------------------------------------------
	// static initializers
	//-------------------------------------------------------------------------
	private static final String s_className = ChallengeCallback.class.getName ();
	private static Logger s_logger = Logger.getLogger (s_className);
	
	//-------------------------------------------------------------------------
	// constants
	//-------------------------------------------------------------------------
	private static final String FUNCNAME_XTOR = "ChallengeCallback";
	
	
	//-------------------------------------------------------------------------
	// private member variables
	//-------------------------------------------------------------------------
	/** The reference to the challenge object */
    private Challenge m_challenge = null;
	
	
	public ChallengeCallback () {
		super ();
		
		if (LogUtils.isTrace (s_logger)) {
			LogUtils.entering (s_logger, s_className, FUNCNAME_XTOR, null);
		}
		
		if (LogUtils.isTrace (s_logger)) {
			LogUtils.exiting (s_logger, s_className, FUNCNAME_XTOR, null );
		}
	}
	
	/**
	 * Retrieve the challenge object.
	 * @return The underlying Challenge object.
	 */
	public Challenge getChallenge () {
		return m_challenge;
	}
	

	/**
	 * Set the challenge object.
	 * @param challenge The challenge in the type of {@code Challenge}.
	 */
	public void setChallenge (Challenge challenge) {
		m_challenge = challenge;
	}

	
	/**
	 * Retrieve the string representation for the class, which is the class name.
	 */
	@Override
	public String toString () {
		return s_className;
	}
}
