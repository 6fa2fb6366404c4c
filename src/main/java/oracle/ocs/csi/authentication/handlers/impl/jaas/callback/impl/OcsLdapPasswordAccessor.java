/*
 * Looks up a user's password in an LDAP directory and returns it as characters. initialize must
 * run first: it checks the connection properties and stores them in one class-wide configuration
 * that every instance shares, built once and then left as it is. getPassword binds with the
 * configured service account and searches for the user's entry. It reads the attribute that the
 * configuration gives for the "DEFAULT" digest type and converts the first value returned to a
 * char array without any Base64 or prefix handling.
 */
package oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl;

import java.util.Map;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.PasswordAccessor;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * Password accessor for accessing plain text password written as a LDAP
 * attribute.
 */
public class OcsLdapPasswordAccessor implements PasswordAccessor
{
    /**
     * The class name.
     */
    private final static String s_className =
                                        OcsLdapPasswordAccessor.class.getName();

    /**
     * Logger.
     */
    private static Logger s_logger =
                                   Logger.getLogger(s_className);

    /**
     * Function names.
     */
    private static final String FUNCNAME_XTOR = "OcsLdapPasswordAccessor";
    private static final String FUNCNAME_GET_PASSWORD = "getPassword";
    private static final String FUNCNAME_INITIALIZE = "initialize";

    /**
     * LDAP accessor related configuration information.
     */
    private static AccessorConfigUtils.LdapAccessorCfg s_cfg = null;

    /**
     * OcsLdapPasswordAccessor is an implementation of PasswordAccessor by
     * using an LDAP store.
     */
    public OcsLdapPasswordAccessor()
    {
        // The constructor only writes trace entry and exit records; configuration lives in the
        // static s_cfg, so initialize is still required before any lookup.
        final String funcName = FUNCNAME_XTOR;
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, funcName, null);
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, funcName, null);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * oracle.ocs.csi.authentication.handlers.impl.jaas.callback.PasswordAccessor
     * #getPassword(java.lang.String)
     */
    @Override
    public char[] getPassword(String authid) throws Exception
    {
        // Passes a null realm; the two-argument form only logs the realm and never uses it in the
        // lookup.
        return getPassword(authid, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * oracle.ocs.csi.authentication.handlers.impl.jaas.callback.PasswordAccessor
     * #getPassword(java.lang.String, java.lang.String)
     */
    @Override
    public char[] getPassword(String authid, String realm) throws Exception
    {
        final String funcName = FUNCNAME_GET_PASSWORD;
        if (LogUtils.isDebug(s_logger))
        {
            LogUtils.debug(s_logger, s_className, funcName,
                           "Auth id [%s]; realm [%s].",
                           authid, realm);
        }

        // Fails at once when initialize has never completed, because every LDAP setting used below
        // comes from s_cfg.
        if (s_cfg == null)
        {
            throw new Exception("Accessor is not initialized.");
        }

        InitialLdapContext ctx = null;
        // The bind and search sit inside the try so that the finally block closes the context on
        // every exit, including the early null returns; if the bind itself fails, ctx stays null
        // and nothing is closed.
        try
        {
            // Bind as user
            ctx =
                    LdapUtils.bindAsUser(s_cfg.getUser(), s_cfg.getPwd(),
                                         s_cfg.getUrl(),
                                         s_cfg.getReferralMode(),
                                         s_cfg.getSslConfigName(),
                                         Boolean.toString(s_cfg.isUseConnectPool()));
            // Get user's distinguished name and digest attribute.
            final Object[] res =
                    LdapUtils.getUserAttr(ctx, authid,
                                          s_cfg.getUserObjClass(),
                                          s_cfg.getUserNameAttr(),
                                          s_cfg.getDigestAttr("DEFAULT"),
                                          s_cfg.getUserSearchBase());

            // Get user's distinguished name.
            final String dn = (String) res[0];
            // Get digest credentials.
            final Object[] creds = (Object[]) res[1];
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, funcName, "dn [%s].",
                               dn);
            }

            // An entry with no value for the attribute gives null rather than an exception.
            if ((creds == null) || (creds.length <= 0))
            {
                return null;
            }

            // Only the first value is used, and it is returned as stored, so a value such as
            // "{type}..." keeps its prefix.
            final Object cred = creds[0];
            if (cred instanceof String)
            {
                return ((String)cred).toCharArray();
            }
            if (cred instanceof byte[])
            {
                // Byte values are read as UTF-8 text; "UTF8" is a charset name that Java accepts.
                return new String((byte[]) cred, "UTF8").toCharArray();
            }
            if (cred instanceof char[])
            {
                return (char[])cred;
            }
            // A value of any other type gives null.
            return null;
        }
        finally
        {
            // A NamingException from close is swallowed so that it cannot replace the password
            // being returned or an exception already on its way out.
            if (ctx != null)
            {
                try
                {
                    ctx.close();
                }
                catch (NamingException ex)
                {
                    // Ignore
                }
            }
        }
    }
    /**
     * Format a message for a missing property.
     *
     * @param prop Property name.
     * @return The property missing message.
     */
    private String getMissingPropMsg(String prop)
    {
        final StringBuilder buffer = new StringBuilder(128);
        buffer.append("Property [");
        buffer.append(prop);
        buffer.append("] is not specified.");
        return buffer.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * oracle.ocs.csi.authentication.handlers.impl.jaas.callback.PasswordAccessor
     * #initialize(java.util.Map)
     */
    @Override
    public void initialize(Map<String, String> props) throws Exception
    {
        final String funcName = FUNCNAME_INITIALIZE;

        // The configuration is built only on the first successful call for the class; later calls
        // do not read props, so properties that differ on a later call have no effect.
        if (s_cfg == null)
        {
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, funcName,
                               "Initializing accessor plugin [%s]...",
                               this.toString());
            }

            // Each required key that is absent stops initialization with an exception naming that
            // key; only the first missing key, in this order, is reported.
            String realm = props.get("beehive.security.authentication.realm");
            if (realm == null)
            {
                throw new Exception(getMissingPropMsg("beehive.security.authentication.realm"));
            }

            String type = props.get("beehive.security.authentication.ldap.type");
            if (type == null)
            {
                throw new Exception(getMissingPropMsg("beehive.security.authentication.ldap.type"));
            }

            String host = props.get("beehive.security.authentication.ldap.host");
            if (host == null)
            {
                throw new Exception(getMissingPropMsg("beehive.security.authentication.ldap.host"));
            }

            String ssl = props.get("beehive.security.authentication.ldap.ssl.enabled");
            // A missing flag means plain LDAP; only a case-insensitive "true" turns SSL on.
            boolean useSsl = (ssl != null) ? Boolean.parseBoolean(ssl) : false;

            String port = null;
            // The port key read depends on the SSL flag, and the key that is not chosen is
            // ignored; the error message names both because either one may be the one required.
            if (useSsl)
            {
                port = props.get("beehive.security.authentication.ldap.ssl.port");
            }
            else
            {
                port = props.get("beehive.security.authentication.ldap.port");
            }
            if (port == null)
            {
                throw new Exception(getMissingPropMsg(
                                                      "beehive.security.authentication.ldap.port, beehive.security.authentication.ldap.ssl.port"));

            }

            String user = props.get("beehive.security.authentication.ldap.user");
            if (user == null)
            {
                throw new Exception(getMissingPropMsg("beehive.security.authentication.ldap.user"));
            }

            String password = props.get("beehive.security.authentication.ldap.password");
            if (password == null)
            {
                throw new Exception(getMissingPropMsg("beehive.security.authentication.ldap.password"));
            }

            String userSearchBase = props.get("beehive.security.authentication.ldap.user.searchbase");
            if (userSearchBase == null)
            {
                throw new Exception(getMissingPropMsg("beehive.security.authentication.ldap.user.searchbase"));
            }

            String userObjClass = props.get("beehive.security.authentication.ldap.user.objclass");
            if (userObjClass == null)
            {
                throw new Exception(getMissingPropMsg("beehive.security.authentication.ldap.user.objclass"));
            }

            String userNameAttr =
                    props.get("beehive.security.authentication.ldap.attr.primary");
            if (userNameAttr == null)
            {
                throw new Exception(getMissingPropMsg("beehive.security.authentication.ldap.attr.primary"));
            }
            // The values from here on are optional and are stored as given, possibly null.
            String digestAttrs =
                    props.get("beehive.security.authentication.ldap.attr.digest");

            String hash = props.get("beehive.security.authentication.securehash");
            // Secure hash use defaults to false when the key is absent.
            boolean useHash = (hash != null) ? Boolean.parseBoolean(hash) : false;
            String trustStore = props.get("beehive.security.authentication.ssl.trust.store");
            String trustStoreType =
                props.get("beehive.security.authentication.ssl.trust.store.type");
            String trustStorePassword =
                props.get("beehive.security.authentication.ssl.trust.store.password");

            // s_cfg is assigned only after all required checks pass, so a failed initialize leaves
            // the accessor uninitialized and can be retried. Pooling, the "follow" referral mode
            // and the SSL configuration name are fixed below and do not come from props.
            s_cfg = new AccessorConfigUtils.LdapAccessorCfg();
            // Set authentication realm.
            s_cfg.setRealm(realm);
            // Set store type.
            s_cfg.setType(type);
            // Set host.
            s_cfg.setHost(host);
            // Set port.
            s_cfg.setPort(port);

            // Set ssl.
            s_cfg.setUseSsl(useSsl);
            // Set user.
            s_cfg.setUser(user);
            // Set password.
            s_cfg.setPwd(password);

            // Set user search base.
            s_cfg.setUserSearchBase(userSearchBase);
            // Set user object class
            s_cfg.setUserObjClass(userObjClass);
            // Set user name attribute.
            s_cfg.setUserNameAttr(userNameAttr);
            // Set use hash
            s_cfg.setUseHash(useHash);
            // Set digest attributes.
            s_cfg.setDigestAttr(digestAttrs);

            // Set ssl trust store.
            s_cfg.setTrustStore(trustStore);
            // Set ssl trust store type.
            s_cfg.setTrustStoreType(trustStoreType);
            // Set ssl trust store password.
            s_cfg.setTrustStorePwd(trustStorePassword);

            // Set use connection pooling.
            s_cfg.setUseConnectPool(true);
            // Set referral mode.
            s_cfg.setReferralMode("follow");
            // Set ssl configuration
            s_cfg.setSslConfig("beehive.security.authentication.ssl");

            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, funcName, "%s", s_cfg.toString());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Returns only the class name, which is what the initialization log message shows to
        // identify the plugin.
        return getClass().getName();
    }
}
