/*
 * Runs a stateless two-request HTTP Digest exchange by keeping a live authentication handler in a
 * shared cache between requests, keyed by the opaque value of its challenge. getServerChallenge
 * configures a new handler from the config, takes its challenge text, extracts the opaque value
 * with getIdx and caches the handler under it. getServerResponse must come afterwards: it extracts
 * the same opaque value from the client's reply, fetches that handler, drives it to completion and
 * removes it from the cache. Both return a State carrying completion, token, config and the text
 * to send back.
 */
package oracle.ocs.csi.authentication.handlers.impl.http;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ocs.csi.authentication.AuthenticationHandlerFactory;
import oracle.ocs.csi.authentication.framework.AuthIdMap;
import oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.HTTPMechanism;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthenticationHandlerCache;

public class HttpDigestAuthenticationUtils {

	/**
	 * Captures the word characters after "opaque =", with optional quotes, case-insensitively; for
	 * realm="x", opaque="abc123" the group is abc123, while opaque="" yields an empty group that
	 * getIdx rejects.
	 */
	private static final String REGEXP_OPAQUE = "\\s*opaque\\s*=\\s*(?:\")?([\\w]*)(?:\")?";
	private static final Pattern s_pattern;
	
	static {
		s_pattern = Pattern.compile(REGEXP_OPAQUE, Pattern.CASE_INSENSITIVE);
	}
	
	private static String buildErrorMsg (String data) {
		StringBuilder buffer;
		
		buffer = new StringBuilder(128);
		buffer.append("Data [");
		buffer.append(data);
		buffer.append("] does not contain value for the directive [");
		buffer.append("opaque");
		buffer.append("].");
		
		return buffer.toString();
	}
	
	static String getIdx (String data) throws Exception {
		
		String match;
		
		if ((null == data) || (data.length() < 1)) {
			throw new Exception(buildErrorMsg(data));
		}
	
		match = null;
		Matcher matcher = s_pattern.matcher(data);
		// Keeps the last match, so if the directive appears more than once the final occurrence is
		// used as the key.
		while (matcher.find()) {
			match = matcher.group(1);
		}
		
		if ((null == match) || (match.length() < 1)) {
			throw new Exception(buildErrorMsg(data));
		}
		
		return match;
	}
	
	static HTTPStatelessAuthenticationHandlerImpl.State getServerChallenge (HTTPStatelessAuthenticationHandlerImpl.Config cfg) throws Exception {
		
		HTTPAuthenticationHandler handler;
		
		handler = (HTTPAuthenticationHandler)AuthenticationHandlerFactory.getAuthenticationHandler(ProtocolAuthentication.HTTP);
		handler.setMechanism(HTTPMechanism.DIGEST);
		handler.setSurrogateAuth(cfg.getSurrogateAuth());
		
		AuthIdMap mapper = cfg.getAuthIdMap();
		if (null != mapper) {
			handler.setAuthIdMap(mapper);
		}
		
		Map<String, String[]> directives = cfg.getDirectives();
		Set<String> keys = directives.keySet();
		for (String key : keys) {
			handler.setDirective(key, directives.get(key));
		}

		// A freshly configured handler must be unfinished and already have challenge data to send;
		// otherwise there is nothing to put in the first response.
		if (handler.isDone() || (! handler.isClientDataAvailable())) {
			StringBuilder buffer;
			
			buffer = new StringBuilder(128);
			buffer.append("Authentication handler [");
			buffer.append(handler.getClass().getName());
			buffer.append("] is in invalid state.");
			throw new Exception(buffer.toString());
		}
		
		String challenge = handler.getResponseData();
		String idx = HttpDigestAuthenticationUtils.getIdx(challenge);
		
		AuthenticationHandlerCache cache = AuthenticationHandlerCache.getInstance();
		// The cached handler is the only link between the two requests; getServerResponse finds it
		// solely by this opaque key.
		cache.put(idx, handler);
		
		HTTPStatelessAuthenticationHandlerImpl.State state;
		
		state = new HTTPStatelessAuthenticationHandlerImpl.State();
		// An unfinished state with no token tells the caller to send the challenge and wait for
		// the client's reply.
		state.setIsDone(false);
		state.setAuthenticationToken(null);
		state.setConfig(cfg);
		state.setResponse(challenge);
		
		return state;
	}
	
	static HTTPStatelessAuthenticationHandlerImpl.State getServerResponse (HTTPStatelessAuthenticationHandlerImpl.Config cfg, String data, String... optional) throws Exception {
		
		HTTPStatelessAuthenticationHandlerImpl.State state;
		
		// get the ID
		String idx = HttpDigestAuthenticationUtils.getIdx(data);
		
		// fetch authentication handler
		AuthenticationHandlerCache cache = AuthenticationHandlerCache.getInstance();
		// The opaque value echoed by the client selects the handler stored by getServerChallenge.
		HTTPAuthenticationHandler handler = (HTTPAuthenticationHandler)cache.get(idx);
		
		String response;
		response = null;
		// Alternates between pushing the client's data when the handler asks for it and collecting
		// any data it produces, until it reports done; response keeps the last collected data, or
		// null if none was produced.
		while (! handler.isDone()) {
			if (handler.isClientDataNeeded()) {
				handler.pushData(data, optional);
			}
			else {
				if (handler.isClientDataAvailable()) {
					response = handler.getResponseData();
				}
			}
		}
		
		state = new HTTPStatelessAuthenticationHandlerImpl.State();
		state.setIsDone(true);
		state.setAuthenticationToken(handler.getAuthenticationToken());
		state.setConfig(cfg);
		state.setResponse(response);
		
		// once done, invalidate the index and the handler from the cache
		cache.invalidate(idx);
		
		return state;
	}

}
