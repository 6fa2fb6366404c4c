package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.io.Serializable;

/**
 * The Challenge interface provides the abstract methods that must be implemented for different types of supported challenges.
 */
public interface Challenge extends Serializable {

    /**
     * Gets all directives as string value that compose this challenge.
     * @return a string representation of all directives forming this challenge.
     */
    public String getChallenge ();

    /**
     * Gets a directive in this challenge.
     * @param name the name of the directive
     * @return string array containing value(s) of the directive; null if not existed.
     */
    public String [] getDirective (String name);

}
