/*
 * Authenticates HTTP clients statelessly: each call to next takes the caller's Config plus
 * optional client Data and returns a State carrying the token, any response text for the client,
 * and a done flag. next checks that both arguments are this class's own Config and Data types,
 * then dispatches on the configured mechanism. Basic completes in one call once client data is
 * present. Digest takes two calls handled by HttpDigestAuthenticationUtils: the first without data
 * yields a challenge, and the second with the client's reply yields the token. Config is filled by
 * the caller's setters before next is called, and the returned State refers back to that same
 * Config.
 */
package oracle.ocs.csi.authentication.handlers.impl.http;

import java.util.HashMap;
import java.util.Map;

import oracle.csi.AuthenticationToken;
import oracle.ocs.csi.authentication.AuthenticationHandlerFactory;
import oracle.ocs.csi.authentication.framework.AuthIdMap;
import oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.HTTPMechanism;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.stateless.HTTPStatelessAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.stateless.StatelessAuthenticationHandler;

public class HTTPStatelessAuthenticationHandlerImpl implements
		HTTPStatelessAuthenticationHandler {
	
	/**
	 * Mutable settings read by next and the Digest helpers; the mechanism and id map start null
	 * and the surrogate flag starts false until the caller sets them.
	 */
	static class Config implements HTTPStatelessAuthenticationHandler.Config {
		
		/**
		 * Only the Digest challenge path copies these into the framework handler; putting the same
		 * directive again replaces its earlier values.
		 */
		private Map<String, String[]> m_directives;
		private HTTPMechanism m_mechanism;
		private boolean m_isSurrogateAuth;
		/**
		 * Optional; when null the helpers skip setAuthIdMap, leaving the framework handler's own
		 * setting.
		 */
		private AuthIdMap m_map;
		
		public Config() {
			super();
			
			m_directives = new HashMap<String, String[]>(8);
			m_mechanism = null;
			m_isSurrogateAuth = false;
			m_map = null;
		}

		public Map<String, String[]> getDirectives() {
			return m_directives;
		}

		public HTTPMechanism getMechanism() {
			return m_mechanism;
		}

		public boolean getSurrogateAuth() {
			return m_isSurrogateAuth;
		}

		@Override
		public void setDirective(String directive, String[] values) {
			m_directives.put(directive, values);
		}

		@Override
		public void setMechanism(HTTPMechanism mechanism) {
			m_mechanism = mechanism;
		}

		@Override
		public void setSurrogateAuth(boolean enable) {
			m_isSurrogateAuth = enable;
		}
		
		public AuthIdMap getAuthIdMap() {
			return m_map;
		}
		
		public void setAuthIdMap(AuthIdMap map) {
			m_map = map;
		}
		
	}
	
	/**
	 * The no-arg constructor defaults isDone to true, but every construction in this code sets all
	 * four fields explicitly afterwards.
	 */
	static class State implements HTTPStatelessAuthenticationHandler.State {
				
		private AuthenticationToken m_token;
		private Config m_config;		
		/**
		 * Text to return to the client, such as the Digest challenge; Basic always leaves it null.
		 */
		private String m_response;
		private boolean m_isDone;
		
		public State () {
			super();
			
			m_token = null;
			m_config = null;
			m_response = null;
			m_isDone = true;
		}
		
		public State(AuthenticationToken token, String response, Config config, boolean isDone) {
			super();
			
			m_token = token;
			m_config = config;
			m_response = response;
			m_isDone = isDone;
		}

		public void setAuthenticationToken(AuthenticationToken  token) {
			m_token = token;
		}

		public void setConfig(Config config) {
			m_config = config;
		}

		public void setResponse(String response) {
			m_response = response;
		}

		public void setIsDone(boolean isDone) {
			m_isDone = isDone;
		}

		@Override
		public AuthenticationToken getAuthenticationToken() {
			return m_token;
		}

		@Override
		public String getResponse() {
			return m_response;
		}

		@Override
		public boolean isDone() {
			return m_isDone;
		}

		@Override
		public StatelessAuthenticationHandler.Config getConfig() {
			return m_config;
		}
		
	}
	
	/**
	 * Client input passed through unchanged to the framework handler's pushData.
	 */
	static class Data implements HTTPStatelessAuthenticationHandler.Data {
		
		private String m_data;
		private String[] m_auxilary;
		
		public Data() {
			super();
			
			m_data = null;
			m_auxilary = null;
		}

		/**
		 * With the varargs form, setData(x) stores an empty array rather than null, so only a Data
		 * that was never set has null auxiliary values.
		 */
		public void setData(String data, String... auxilary) {
			m_data = data;
			m_auxilary = auxilary;
		}

		public String getData() {
			return m_data;
		}
		
		public String[] getAuxData() {
			return m_auxilary;
		}
		
	}

	@Override
	public oracle.ocs.csi.authentication.framework.stateless.StatelessAuthenticationHandler.Config newConfigInstance() {		
		return new Config();
	}

	@Override
	public oracle.ocs.csi.authentication.framework.stateless.StatelessAuthenticationHandler.Data newDataInstance() {
		return new Data();
	}

	/**
	 * A null data argument is allowed and means the client has not sent anything yet; a null or
	 * foreign config, a foreign data type, or an unknown mechanism each raises an Exception.
	 */
	@Override
	public oracle.ocs.csi.authentication.framework.stateless.StatelessAuthenticationHandler.State next(
			oracle.ocs.csi.authentication.framework.stateless.StatelessAuthenticationHandler.Config config,
			oracle.ocs.csi.authentication.framework.stateless.StatelessAuthenticationHandler.Data data)
			throws Exception {
		
		State res;
		
		if (null == config) {
			throw new Exception("Config can not be null.");
		}
		
		if (! (config instanceof Config)) {
			StringBuilder buffer;
			
			buffer = new StringBuilder(128);
			buffer.append("Config [");
			buffer.append(config.getClass().getName());
			buffer.append("] is not an instance of config [");
			buffer.append(Config.class.getName());
			buffer.append("].");
			throw new Exception(buffer.toString());
		}
		
		// Null data is let through here, and the later cast of null to Data does not fail.
		if ((null != data) && (! (data instanceof Data))) {
			StringBuilder buffer;
			
			buffer = new StringBuilder(128);
			buffer.append("Data [");
			buffer.append(data.getClass().getName());
			buffer.append("] is not an instance of data [");
			buffer.append(Data.class.getName());
			buffer.append("].");
			throw new Exception(buffer.toString());
		}
		
		Config cfg = (Config)config;
		HTTPMechanism mechanism = cfg.getMechanism();
		res = null;
		// The mechanism constant is on the left, so an unset (null) mechanism reaches the
		// invalid-mechanism exception rather than a NullPointerException.
		if (HTTPMechanism.BASIC.equals(mechanism)) {
			res = this.handleBasic(cfg, (Data)data);
		}
		else if (HTTPMechanism.DIGEST.equals(mechanism)) {
			res = this.handleDigest(cfg, (Data)data);
		}
		else {
			StringBuilder buffer;
			
			buffer = new StringBuilder(128);
			buffer.append("HTTP mechanism [");
			buffer.append(mechanism);
			buffer.append("] is invaild.");			
			throw new Exception(buffer.toString());
		}
		
		return res;
	}
	
	/**
	 * Without data, returns an unfinished State with no response so the caller knows credentials
	 * are still needed; with data, authenticates in a single push.
	 */
	private HTTPStatelessAuthenticationHandlerImpl.State handleBasic(Config cfg, Data data) throws Exception {
		
		HTTPStatelessAuthenticationHandlerImpl.State res;
		
		if (null == data) {
			res = new HTTPStatelessAuthenticationHandlerImpl.State();
			res.setIsDone(false);
			res.setAuthenticationToken(null);
			res.setResponse(null);
			res.setConfig(cfg);			
		}
		else {
			// A new framework handler is obtained on every call, so nothing from an earlier call
			// carries over; directives are not applied on this path.
			HTTPAuthenticationHandler handler = (HTTPAuthenticationHandler)AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.HTTP);
			handler.setMechanism(cfg.getMechanism());
			handler.setSurrogateAuth(cfg.getSurrogateAuth());
			
			AuthIdMap mapper = cfg.getAuthIdMap();
			if (null != mapper) {
				handler.setAuthIdMap(mapper);
			}
			
			// A new handler must be waiting for client data; anything else is rejected before
			// pushing.
			if (handler.isDone() || (! handler.isClientDataNeeded())) {
				throw new Exception("Authentication handler is in an inconsistent state.");
			}
			
			// Basic must finish after this one push; if the handler still wants more, the call
			// fails instead of returning a partial State.
			handler.pushData(data.getData(), data.getAuxData());
			if (handler.isDone()) {
				res = new HTTPStatelessAuthenticationHandlerImpl.State();
				res.setIsDone(true);
				res.setAuthenticationToken(handler.getAuthenticationToken());
				res.setResponse(null);
				res.setConfig(cfg);
			}
			else {
				throw new Exception("Authentication handler is in an inconsistent state.");
			}
		}
		
		return res;
	}

	/**
	 * Null data starts the exchange by producing a challenge; otherwise the client's reply is
	 * matched to the handler cached for that challenge.
	 */
	private HTTPStatelessAuthenticationHandlerImpl.State handleDigest(Config cfg, Data data) throws Exception {
		
		HTTPStatelessAuthenticationHandlerImpl.State res;
		
		res = null;
		if (null == data) {
			res = HttpDigestAuthenticationUtils.getServerChallenge(cfg);
		}
		else {
			res = HttpDigestAuthenticationUtils.getServerResponse(cfg, data.getData(), data.getAuxData());
		}
		
		return res;
	}
	
}
