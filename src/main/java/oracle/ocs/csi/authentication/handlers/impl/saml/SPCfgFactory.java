/*
 * Picks a ServiceProviderCfg implementation from a provider name. Null or "LOCAL" in any letter
 * case gives a LocalSPCfg, and every other name, including "BEEHIVE", gives an OcsSPCfg. The
 * no-argument overload passes "BEEHIVE", so it always returns an OcsSPCfg.
 */
package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

public class SPCfgFactory {

    private final static String       s_className    = SPCfgFactory.class.getName();
    private static Logger             s_logger       = Logger.getLogger(s_className);

    private static final String FUNCNAME_GET_SP_CFG = "getSPCfg";

    public static ServiceProviderCfg getSPCfg() {
        return getSPCfg("BEEHIVE");
    }

    public static ServiceProviderCfg getSPCfg(String name) {
        if (LogUtils.isTrace(s_logger))
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_SP_CFG, new Object[]{name});

        ServiceProviderCfg cfg = null;
        // The null test comes first, so equalsIgnoreCase is never called on a null name, and a
        // null name counts as "LOCAL".
        if (name == null || name.equalsIgnoreCase("LOCAL")) {
            cfg = new LocalSPCfg();
        }
        else if (name.equalsIgnoreCase("BEEHIVE")) {
            cfg = new OcsSPCfg();
        }
        else {
            cfg = new OcsSPCfg();
        }

        if (LogUtils.isTrace(s_logger))
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_SP_CFG, new Object[]{cfg});

        return cfg;
    }
}
