/*
 * Holds the string constants that name authentication store settings and store kinds, plus a
 * static pass-through that returns the supported mechanisms from AccessorConfigUtils.
 */
package oracle.ocs.csi.authentication.handlers.impl.utils;

import oracle.ocs.csi.authentication.framework.protocol.SupportedMechanism;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl.AccessorConfigUtils;

public class AuthStoreUtils {
    public static final String SYSTEM_PROP_AUTH_STORE_TYPE = "oracle.beehive.authentication.store.type";
    public static final String SYSTEM_PROP_AUTH_STORE = "oracle.beehive.authentication.store";
    public static final String AUTH_STORE_TYPE_DB = "db";
    public static final String AUTH_STORE_TYPE_LDAP = "ldap";

    /**
     * AUTH_STORE_DB and AUTH_STORE_TYPE_DB both hold "db", so a "db" value matches either
     * constant.
     */
    public static final String AUTH_STORE_DB = "db";
    public static final String AUTH_STORE_AD = "ad";
    public static final String AUTH_STORE_OID = "oid";
    public static final String AUTH_STORE_SOD = "sod";
    public static final String AUTH_STORE_ITD = "itd";

    /**
     * Delegates with no checks or handling of its own.
     */
    public static SupportedMechanism[] getSupportedMechanisms(){
    								 return AccessorConfigUtils.getSupportedMechanisms();
                                  }
}
