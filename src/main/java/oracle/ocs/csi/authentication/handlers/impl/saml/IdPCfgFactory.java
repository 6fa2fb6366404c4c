/*
 * Maps an identity-provider name to a new configuration object: null or "LOCAL" in any case gives
 * a LocalIdPCfg, and every other name gives an OcsIdPCfg. Entry and exit are traced only when
 * trace logging is on, and the no-argument form passes "BEEHIVE".
 */
package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * Identity Provider configuration factory.
 */
public class IdPCfgFactory
{
    // Logging ////////////////////////////////////////////////////////////////////////////////////

    private static final String s_className = IdPCfgFactory.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);

    // Function names
    private static final String FUNCNAME_GET_IDP_CFG = "getIdPCfg";

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    // P U B L I C   M E T H O D S
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    /**
     * Get a BEEHIVE (OCS) IdP configuration.
     */
    public static IdentityProviderCfg getIdPCfg()
    {
        return getIdPCfg("BEEHIVE");
    }

    /**
     * Get an IdP configuration of the specified name.
     */
    public static IdentityProviderCfg getIdPCfg(String name)
    {
        // The guard avoids building the argument array when tracing is off.
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_IDP_CFG, new Object[] {name});
        }

        IdentityProviderCfg cfg = null;
        // The null test must come first, or equalsIgnoreCase would throw on a null name; null
        // selects the local configuration.
        if (name == null || name.equalsIgnoreCase("LOCAL"))
        {
            cfg = new LocalIdPCfg();
        }
        else if (name.equalsIgnoreCase("BEEHIVE"))
        {
            cfg = new OcsIdPCfg();
        }
        else
        {
            // Any unrecognised name, for example "SAML", falls through to the same type as
            // "BEEHIVE", so a lookup never fails.
            cfg = new OcsIdPCfg();
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_IDP_CFG, new Object[] {cfg});
        }

        // Each call creates a new instance, so callers share no configuration state.
        return cfg;
    }
}
