package oracle.ocs.csi.authentication.framework;

import java.io.Serializable;

import oracle.csi.CsiException;

/**
 * 
 * The AuthIdMap interface represents the mechanism used to perform
 * address resolutions and mappings.
 * Two different mappings are defined: the "prep" and the "map".
 * The "prep" mapping represents the preparation for the effective mapping
 * (for example the separation of uid and realm or the user lookup
 * through the username, both used in the "map" mapping).
 * 
 * The "map" mapping represents the effective mapping for the authentication.
 */
public interface AuthIdMap extends Serializable
{
	/**
	 * 
	 * This method takes a String containing a principal and
	 * returns the canonicalized version of that principal.
	 * @param identifier The principal to be normalized
	 * @return the canonicalized principal
	 * @throws CsiException if the identifier cannot be prepared
	 */ 
	public String prep (String identifier) throws CsiException;
	public String map (String identifier) throws CsiException;
}
