package oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ocs.csi.authentication.framework.protocol.SupportedMechanism;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.PasswordAccessor;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.SecureHashAccessor;
import oracle.ocs.csi.authentication.handlers.impl.utils.AuthStoreUtils;
import oracle.ocs.csi.authentication.utils.OcsSslConfig;

/**
 * Configuration of the credential store accessors, read from the system
 * properties: the store type under AuthStoreUtils.SYSTEM_PROP_AUTH_STORE_TYPE
 * ("db" by default, or "ldap") and the accessor settings, which all start
 * with PROP_PREFIX.
 */
public class AccessorConfigUtils
{
    public static final String AUTH_STORE_LDAP_TYPE_ORACLE_ID = "oid";

    public static final String PROP_PREFIX = "beehive.security.authentication.";

    private static PasswordAccessor s_pwdAccessor = null;

    private static SecureHashAccessor s_hashAccessor = null;

    private static boolean isLdapStore()
    {
        return AuthStoreUtils.AUTH_STORE_TYPE_LDAP.equals(
            System.getProperty(AuthStoreUtils.SYSTEM_PROP_AUTH_STORE_TYPE, AuthStoreUtils.AUTH_STORE_TYPE_DB));
    }

    /**
     * @return the system properties that start with PROP_PREFIX.
     */
    private static Map<String, String> getAccessorProps()
    {
        Map<String, String> props = new HashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith(PROP_PREFIX))
            {
                props.put(name, System.getProperty(name));
            }
        }
        return props;
    }

    /**
     * @return every mechanism, less those that need a clear password when the
     *         store gives only secure hashes.
     */
    public static SupportedMechanism[] getSupportedMechanisms()
    {
        List<SupportedMechanism> result = new ArrayList<SupportedMechanism>();
        result.add(SupportedMechanism.SASL_PLAIN);
        result.add(SupportedMechanism.SASL_DIGEST_MD5);
        result.add(SupportedMechanism.HTTP_BASIC);
        result.add(SupportedMechanism.HTTP_DIGEST);
        result.add(SupportedMechanism.SAML20_WEB_SSO);
        result.add(SupportedMechanism.PASSWORD);
        result.add(SupportedMechanism.PIN);
        result.add(SupportedMechanism.SYNCML_PLAIN);
        if (!useSecureHash())
        {
            result.add(SupportedMechanism.SASL_CRAM_MD5);
            result.add(SupportedMechanism.SYNCML_MD5_V10);
            result.add(SupportedMechanism.SYNCML_MD5_V11);
        }
        return result.toArray(new SupportedMechanism[result.size()]);
    }

    /**
     * @return the realm of the digest mechanisms, or null.
     */
    public static String getDefaultRealm()
    {
        return System.getProperty(PROP_PREFIX + "realm");
    }

    /**
     * @return true when the digest mechanisms read secure hashes, which only
     *         the LDAP store gives.
     */
    public static boolean useSecureHash()
    {
        return isLdapStore() && Boolean.getBoolean(PROP_PREFIX + "securehash");
    }

    public static synchronized PasswordAccessor getPwdAccessorPlugin() throws Exception
    {
        if (s_pwdAccessor == null)
        {
            PasswordAccessor accessor = isLdapStore() ? new OcsLdapPasswordAccessor() : new OcsDbPasswordAccessor();
            accessor.initialize(getAccessorProps());
            s_pwdAccessor = accessor;
        }
        return s_pwdAccessor;
    }

    public static synchronized SecureHashAccessor getHashAccessorPlugin() throws Exception
    {
        if (s_hashAccessor == null)
        {
            SecureHashAccessor accessor = isLdapStore() ? new OcsLdapHashAccessor() : new OcsDbHashAccessor();
            accessor.initialize(getAccessorProps());
            s_hashAccessor = accessor;
        }
        return s_hashAccessor;
    }

    /**
     * The settings of the LDAP accessors.
     */
    public static class LdapAccessorCfg
    {
        private String m_realm;
        private String m_type;
        private String m_host;
        private String m_port;
        private boolean m_useSsl;
        private String m_user;
        private String m_pwd;
        private String m_userSearchBase;
        private String m_userObjClass;
        private String m_userNameAttr;
        private boolean m_useHash;
        private Map<String, String> m_digestAttrs = new HashMap<String, String>();
        private String m_trustStore;
        private String m_trustStoreType;
        private String m_trustStorePwd;
        private boolean m_useConnectPool;
        private String m_referralMode;
        private String m_sslConfigName;

        public void setRealm(String realm) { m_realm = realm; }
        public void setType(String type) { m_type = type; }
        public String getType() { return m_type; }
        public void setHost(String host) { m_host = host; }
        public void setPort(String port) { m_port = port; }
        public void setUseSsl(boolean useSsl) { m_useSsl = useSsl; }
        public void setUser(String user) { m_user = user; }
        public String getUser() { return m_user; }
        public void setPwd(String pwd) { m_pwd = pwd; }
        public String getPwd() { return m_pwd; }
        public void setUserSearchBase(String base) { m_userSearchBase = base; }
        public String getUserSearchBase() { return m_userSearchBase; }
        public void setUserObjClass(String objClass) { m_userObjClass = objClass; }
        public String getUserObjClass() { return m_userObjClass; }
        public void setUserNameAttr(String attr) { m_userNameAttr = attr; }
        public String getUserNameAttr() { return m_userNameAttr; }
        public void setUseHash(boolean useHash) { m_useHash = useHash; }
        public void setTrustStore(String store) { m_trustStore = store; }
        public void setTrustStoreType(String type) { m_trustStoreType = type; }
        public void setTrustStorePwd(String pwd) { m_trustStorePwd = pwd; }
        public void setUseConnectPool(boolean use) { m_useConnectPool = use; }
        public boolean isUseConnectPool() { return m_useConnectPool; }
        public void setReferralMode(String mode) { m_referralMode = mode; }
        public String getReferralMode() { return m_referralMode; }

        /**
         * @return the URL of the directory; with SSL on, the port is the SSL port.
         */
        public String getUrl()
        {
            return "ldap://" + m_host + ":" + m_port;
        }

        /**
         * @param attrs "TYPE:attr" pairs separated by ',' (a bare name applies
         *        to every type), or null.
         */
        public void setDigestAttr(String attrs)
        {
            m_digestAttrs.clear();
            if (attrs == null)
            {
                return;
            }
            for (String pair : attrs.split(","))
            {
                int pos = pair.indexOf(':');
                if (pos < 0)
                {
                    m_digestAttrs.put("DEFAULT", pair.trim());
                }
                else
                {
                    m_digestAttrs.put(pair.substring(0, pos).trim(), pair.substring(pos + 1).trim());
                }
            }
        }

        /**
         * @return the attribute that holds the credential of the type, else
         *         the DEFAULT one, else userPassword.
         */
        public String getDigestAttr(String type)
        {
            String attr = m_digestAttrs.get(type);
            if (attr == null)
            {
                attr = m_digestAttrs.get("DEFAULT");
            }
            return (attr != null) ? attr : "userPassword";
        }

        /**
         * Names the SSL configuration of the directory connections; with SSL
         * on and a trust store set, registers it as an OcsSslConfig.
         */
        public void setSslConfig(String name)
        {
            m_sslConfigName = name;
            if (m_useSsl && m_trustStore != null)
            {
                OcsSslConfig cfg = new OcsSslConfig(name);
                cfg.setTrustStore(m_trustStore);
                cfg.setTrustStoreType(m_trustStoreType);
                cfg.setTrustStorePwd((m_trustStorePwd != null) ? m_trustStorePwd.toCharArray() : null);
                OcsSslConfig.setCfg(cfg);
            }
        }

        /**
         * @return the SSL configuration name, null while SSL is off.
         */
        public String getSslConfigName()
        {
            return m_useSsl ? m_sslConfigName : null;
        }

        @Override
        public String toString()
        {
            return "LdapAccessorCfg [realm=" + m_realm + ", type=" + m_type + ", url=" + getUrl()
                + ", ssl=" + m_useSsl + ", user=" + m_user + ", pwd=*****, searchbase=" + m_userSearchBase
                + ", objclass=" + m_userObjClass + ", nameattr=" + m_userNameAttr + ", hash=" + m_useHash
                + ", digestattrs=" + m_digestAttrs + ", truststore=" + m_trustStore + "]";
        }
    }
}
