/*
 * Reads a user's stored password digest from an LDAP directory and returns it as raw bytes.
 * initialize must run first: it checks the connection and schema properties and stores them in one
 * class-wide configuration that every instance shares, and later calls leave that configuration as
 * it is. getSecureHash binds with the configured service account and looks up the user's entry.
 * Each credential value it returns goes through processString, which splits off an optional {type}
 * prefix and Base64-decodes the rest. When the store type is AUTH_STORE_LDAP_TYPE_ORACLE_ID and
 * the entry has several values, the SASL/MD5 one is preferred; otherwise the first value is used.
 */
package oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl;

import java.util.Map;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.SecureHashAccessor;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.security.crypto.util.Utils;

/**
 * Instances carry no state of their own, because all configuration lives in the static s_cfg, so
 * any instance can serve lookups once one of them has been initialized.
 */
public class OcsLdapHashAccessor implements SecureHashAccessor
{
    /**
     * The class name.
     */
    private final static String s_className =
                                        OcsLdapHashAccessor.class.getName();

    /**
     * Logger.
     */
    private static Logger s_logger =
                                   Logger.getLogger(s_className);

    /**
     * Function names.
     */
    private static final String FUNCNAME_XTOR = "OcsLdapHashAccessor";
    /**
     * Used as the log tag by getSecureHash, even though no method here is named getPassword.
     */
    private static final String FUNCNAME_GET_PASSWORD = "getPassword";
    private static final String FUNCNAME_INITIALIZE = "initialize";

    /**
     * Prefixes in Oracle ID credential.
     */
    private static final String SASL_MD5 = "SASL/MD5";

    /**
     * LDAP accessor related configuration information.
     */
    private static AccessorConfigUtils.LdapAccessorCfg s_cfg = null;

    /**
     * OcsLdapHashAccessor is an implementation of SecureHashAccessor by using
     * an LDAP store.
     */
    public OcsLdapHashAccessor()
    {
        // Does nothing but trace logging; nothing is set up here, so initialize is still required
        // before any lookup.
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
     * oracle.ocs.csi.authentication.handlers.impl.jaas.callback.SecureHashAccessor
     * #getSecureHash(java.lang.String,java.lang.String)
     */
    @Override
    public byte[] getSecureHash(String authid, String type) throws Exception
    {
        // Passes a null realm; the three-argument form only logs the realm and never uses it in
        // the lookup.
        return getSecureHash(authid, type, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * oracle.ocs.csi.authentication.handlers.impl.jaas.callback.SecureHashAccessor
     * #getSecureHash(java.lang.String,java.lang.String,java.lang.String)
     */
    @Override
    public byte[] getSecureHash(String authid, String type, String realm)
                  throws Exception
    {
        final String funcName = FUNCNAME_GET_PASSWORD;
        if (LogUtils.isDebug(s_logger))
        {
            LogUtils.debug(s_logger, s_className, funcName,
                           "Auth id [%s]; type[%s]; realm [%s].",
                           authid, type, realm);
        }

        // Fails at once when initialize has never completed, because every LDAP setting used below
        // comes from s_cfg.
        if (s_cfg == null)
        {
            throw new Exception("Accessor is not initialized.");
        }

        InitialLdapContext ctx = null;
        // The bind and search sit inside the try so that the finally block closes the context on
        // every exit, including the early null returns and any exception from the search; if the
        // bind itself fails, ctx stays null and there is nothing to close.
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
                                          s_cfg.getDigestAttr(type),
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

            // An entry with no digest values gives null rather than an exception.
            if ((creds == null) || (creds.length <= 0))
            {
                return null;
            }

            // Only for this store type can more than one value be examined: a single value goes to
            // getFirstCredential, and two or more go through getCredentialOid to look for the
            // SASL/MD5 entry. Every other store type uses element 0 only.
            if (AccessorConfigUtils.AUTH_STORE_LDAP_TYPE_ORACLE_ID.equals(s_cfg.getType()))
            {
                if (creds.length == 1)
                {
                    return getFirstCredential(creds);
                }
                else
                {
                    return getCredentialOid(creds);
                }
            }
            else
            {
                return getFirstCredential(creds);
            }
        }
        finally
        {
            // A NamingException from close is swallowed so that it cannot replace the digest being
            // returned or an exception already on its way out.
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
     * Get the SASL/MD5 password digest from incoming credentials, falling back
     * to the first parsable credential.
     *
     * @param creds Array of credentials retrieved from LDAP.
     * @return The password digest.
     * @throws Exception Thrown when unable to parse the password digest.
     */
    private byte[] getCredentialOid(final Object[] creds)
                   throws Exception
    {
        // res holds the fallback, which is the first usable value decoded. It is set once and
        // replaced only by a SASL/MD5 match, which also ends the loop. Example: for values
        // ["{SSHA}...", "{SASL/MD5}..."], res is first set from the SSHA data and is then replaced
        // by the SASL/MD5 data before the break.
        byte[] res = null;
        final int size = creds.length;
        for (int i = 0; i < size; i++)
        {
            final Object cred = creds[i];
            // processString runs on each string before its type is checked, so any exception it
            // raises for an earlier value ends the whole lookup, even if a later value is
            // SASL/MD5.
            if (cred instanceof String)
            {
                final Object[] processed = processString((String) cred);
                final String type = (String) processed[0];
                final byte[] data = (byte[]) processed[1];
                if ((type != null) && (type.equals(SASL_MD5)))
                {
                    res = data;
                    break;
                }
                if (res == null)
                {
                    res = data;
                }
            }
            else if (cred instanceof byte[])
            {
                // Raw byte values have no type prefix, so they can only serve as the fallback and
                // never end the search early.
                if (res == null)
                {
                    res = (byte[]) cred;
                }
            }
            else if (cred instanceof char[])
            {
                // A char[] value is turned into a String and treated exactly like a string value,
                // with the same preference for SASL/MD5.
                final Object[] processed = processString(String.valueOf((char[]) cred));
                final String type = (String) processed[0];
                final byte[] data = (byte[]) processed[1];
                if ((type != null) && (type.equals(SASL_MD5)))
                {
                    res = data;
                    break;
                }
                if (res == null)
                {
                    res = data;
                }
            }
        }
        // Null when no value is a String, byte[] or char[]; values of any other type are skipped.
        return res;
    }

    /**
     * Get first parsable password digest from incoming credentials.
     *
     * @param creds Array of credentials retrieved from LDAP.
     * @return Password digest.
     * @throws Exception Thrown when unable to parse password digest.
     */
    private byte[] getFirstCredential(final Object[] creds) throws Exception
    {
        // Only element 0 is examined; both callers have already rejected a null or empty array, so
        // this index exists.
        final Object cred = creds[0];
        if (cred instanceof String)
        {
            // The type half of the processString result is dropped, so a {type} prefix only
            // decides where decoding starts and is not checked.
            return (byte[]) processString((String) cred)[1];
        }
        if (cred instanceof byte[])
        {
            return (byte[]) cred;
        }
        if (cred instanceof char[])
        {
            return (byte[]) processString(new String((char[]) cred))[1];
        }
        // A value of any other type gives null.
        return null;
    }

    /**
     * Process a string from LDAP repository.
     *
     * @param data The string.
     * @return The processed results: [type, type based decoded data].
     * @throws Exception Thrown when unable to decode the string.
     */
    private Object[] processString(final String data)
                     throws Exception
    {
        final Object[] res = new Object[2];
        // There are three cases. "{type}rest" gives the type between the braces and the trimmed
        // rest, Base64-decoded. An opening brace with no closing brace gives a null type and the
        // UTF-8 bytes of the whole string, undecoded. Anything else gives a null type and the
        // whole string Base64-decoded.
        if (data.startsWith("{"))
        {
            final int pos = data.indexOf("}");
            if (pos != -1)
            {
                // Starting at index 1 skips the opening brace, since "}" and "{" are both one
                // character long. For "{SASL/MD5}..." pos is 9, so characters 1 to 8 give the type
                // "SASL/MD5", and decoding starts at index 10.
                res[0] = data.substring("}".length(), pos);
                final String encoded = data.substring(pos + "}".length()).trim();
                res[1] = Utils.fromBase64(encoded);
            }
            else
            {
                res[0] = null;
                res[1] = data.getBytes("UTF8");
            }
        }
        else
        {
            res[0] = null;
            res[1] = Utils.fromBase64(data);
        }
        return res;
    }

    /**
     * Format a message for a missing property.
     *
     * @param prop Property name.
     * @return The property missing message.
     */
    private String getMissingPropMsg(String prop)
    {
        // 128 is only an initial capacity; a longer property name makes the builder grow.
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
     * oracle.ocs.csi.authentication.handlers.impl.jaas.callback.SecureHashAccessor
     * #initialize(java.util.Map)
     */
    @Override
    public void initialize(Map<String, String> props) throws Exception
    {
        final String funcName = FUNCNAME_INITIALIZE;

        // The configuration is built only on the first successful call for the class; once s_cfg
        // is set, later calls do not read props at all, so properties that differ on a later call
        // have no effect.
        if (s_cfg == null)
        {
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, funcName,
                               "Initializing accessor plugin [%s]...",
                               this.toString());
            }

            // Each required key that is absent stops initialization with an exception naming that
            // key. The checks run in this order, so only the first missing key is reported.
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
            // A missing flag means plain LDAP; Boolean.parseBoolean treats any value other than a
            // case-insensitive "true" as false.
            boolean useSsl = (ssl != null) ? Boolean.parseBoolean(ssl) : false;

            String port = null;
            // With SSL on, only the SSL port key is read and the plain port key is ignored, and
            // the reverse when SSL is off; the error message names both keys because either one
            // may be the one required.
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

            // s_cfg is assigned only after every required property has passed its check, so a
            // failed initialize leaves the accessor uninitialized and a later call can try again.
            // Connection pooling, the "follow" referral mode and the SSL configuration name are
            // fixed below and do not come from props.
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
