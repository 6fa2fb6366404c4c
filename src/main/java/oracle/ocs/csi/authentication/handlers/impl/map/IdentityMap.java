/*
 * Implements AuthIdMap as a pass-through: map and prep both return the alias they are given,
 * unchanged, so an alias and its authentication id are the same string. The only other work is
 * optional debug and trace logging through LogUtils, each guarded by a level check.
 */
package oracle.ocs.csi.authentication.handlers.impl.map;

import java.util.logging.Logger;

import oracle.csi.CsiException;
import oracle.ocs.csi.authentication.framework.AuthIdMap;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

public class IdentityMap implements AuthIdMap {
    private static final long serialVersionUID = 1313976446154826599L;

    private static final String s_className = IdentityMap.class.getName();
    
    private static Logger s_logger = Logger.getLogger(s_className);            
    
    private static final String FUNCNAME_XTOR = "IdentityMap";
    private static final String FUNCNAME_MAP = "map";
    private static final String FUNCNAME_PREP = "prep";
    
    /**
     * The class has no instance state, so the constructor only records entry and exit when trace
     * logging is enabled.
     */
    public IdentityMap() {
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }
    
    /**
     * @see oracle.ocs.csi.authentication.framework.AuthIdMap#map(String)
     */
    @Override
    public String map(String alias) throws CsiException {
        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_MAP, "Alias [%s] => AuthId [%s].", alias, alias);
        }
        // A null alias comes back as null, because no validation or normalization is applied.
        return alias;
    }

    @Override
    public String prep(String alias) throws CsiException {
        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_PREP, "Alias [%s] => Alias [%s].", alias, alias);
        }
        return alias;
    }

    @Override
    public String toString() {
        return IdentityMap.class.toString();
    }

}
