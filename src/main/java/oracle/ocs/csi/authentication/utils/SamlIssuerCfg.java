/*
 * Resolves the SAML settings for a named identity from an authentication service's SAML
 * registration map and pairs them with the wallet key-store settings of the hosting instance. When
 * no service is passed in, both the constructor and getServices fall back to the first
 * AuthenticationServiceInstance in the active configuration snapshot. The key-store settings are
 * derived from the wallet directory once, cached in a static field and handed to every later
 * config object. KeyStoreConfig only carries that location, type and password, and its toString
 * masks the password.
 */
package oracle.ocs.csi.authentication.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import oracle.ocs.authentication.csi.util.AuthenticationInitializer;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;
import oracle.ocs.management.model.AuthenticationService;
import oracle.ocs.management.model.AuthenticationServiceInstance;
import oracle.ocs.management.model.BeehiveInstance;
import oracle.ocs.management.model.ManagedOc4j;
import oracle.ocs.management.model.Oc4j;
import oracle.ocs.management.model.SAMLIdentity;

public class SamlIssuerCfg
{
    /**
     * Derived from the registration's isService flag, so an identity with no registration reads as
     * ID_PROVIDER.
     */
    public static enum Type {SERVICE, ID_PROVIDER};

    /**
     * Holds the wallet location, key-store type and password; getPassword returns the same array
     * that finalize passes to Utilities.destroyChars, not a copy.
     */
    public static class KeyStoreConfig
    {
        private String  m_location      = null;
        private String  m_type          = null;
        private char [] m_password      = null;

        public KeyStoreConfig(String location, String type, char [] password)
        {
            m_location = location;
            m_type     = type;
            m_password = password;
        }

        @Override
        protected void finalize() throws Throwable { Utilities.destroyChars(m_password); }

        public String getLocation() { return m_location; }

        public String getType() { return m_type; }

        public char[] getPassword() { return m_password; }

        @Override
        public String toString()
        {
            StringBuilder buffer = new StringBuilder();

            buffer.append(KeyStoreConfig.class.getName());
            buffer.append(" [");
            buffer.append(m_location);
            buffer.append(", ");
            buffer.append(m_type);
            buffer.append(", ");

            // Only whether a password is present is shown, never its characters.
            if (m_password==null) buffer.append("null");
            else buffer.append("*****");

            buffer.append("]");

            return buffer.toString();
        }
    }

    // WALLET NAME STRING CONSTANTS

    private static final String DEFAULT_CWALLET_FILENAME        = "cwallet.sso";
    private static final String WALLET_SSO_POSTFIX              = ".sso";
    private static final String WALLET_P12_POSTFIX              = ".p12";
    private static final String TRUSTSTORE_AUTO_LOGIN_WALLET    = "sso";
    private static final String TRUSTSTORE_PKCS12_WALLET        = "pkcs12";
    private static final String FILE_SEPARATOR                  = "/";

    // END WALLET NAME STRING CONSTANTS

    private static KeyStoreConfig s_keyStoreCfg = null;

    private String              m_identity      = null;
    private String              m_alias         = null;
    private SAMLIdentity        m_samlId        = null;
    private boolean             m_isService     = false;
    private KeyStoreConfig      m_keyStoreCfg   = null;

    /**
     * Private, so callers go through getConfig; a null identity is rejected, and an identity
     * absent from the map keeps a null alias and ID_PROVIDER type yet still gets the cached
     * key-store settings.
     */
    private SamlIssuerCfg(String identity, AuthenticationService authsvc)
    {
        if (identity==null) throw new IllegalArgumentException("Provided identity is nulll.");

        m_identity = identity;
        AuthenticationService service = authsvc;

        // Without an explicit service the one behind the active configuration's service instance
        // is used; if none exists, alias and type keep their defaults.
        if (service==null)
        {
            AuthenticationServiceInstance instance = getAuthenticationServiceInstance();

            if (instance!=null) service = (AuthenticationService)instance.getService();
        }

        if (service!=null)
        {
            Map<String, SAMLIdentity> samlRegMap = service.getSAMLRegistrationMap();

            if (samlRegMap!=null)
            {
                m_samlId = samlRegMap.get(identity);

                if (m_samlId!=null)
                {
                    m_alias     = m_samlId.getKeyAlias();
                    m_isService = m_samlId.isService();
                }
            }
        }

        m_keyStoreCfg   = getKeyStoreConfigInstance();
    }

    public String getAlias() { return m_alias; }

    public String getIdentity() { return m_identity; }

    public boolean isService() { return m_isService; }

    public Type getType()
    {
        if (m_isService) return Type.SERVICE;

        return Type.ID_PROVIDER;
    }

    private static AuthenticationServiceInstance getAuthenticationServiceInstance()
    {
        AuthenticationServiceInstance authSvcInst = null;

        // If the snapshot holds several instances, the one returned depends on the collection's
        // iteration order; an empty or null collection yields null.
        Collection<AuthenticationServiceInstance> svcInsts = AuthenticationInitializer.getActiveConfiguration().getCurrentSnapshot().getSystemObjectsByType(AuthenticationServiceInstance.class);

        if ((svcInsts != null) && (svcInsts.size() > 0)) authSvcInst = svcInsts.iterator().next();

        return authSvcInst;
    }

    private KeyStoreConfig getKeyStoreConfigInstance()
    {
        if (s_keyStoreCfg==null)
        {
            AuthenticationServiceInstance authnSvcInst = SamlIssuerCfg.getAuthenticationServiceInstance();

            BeehiveInstance ocsinst = null;

            if (authnSvcInst != null)
            {
                Oc4j oc4j = authnSvcInst.getOc4j();

                // Only a ManagedOc4j exposes the Beehive instance that holds the wallet directory;
                // any other container leaves no key-store config to cache.
                if ((oc4j!=null)&&(oc4j instanceof ManagedOc4j)) ocsinst = ((ManagedOc4j)oc4j).getBeehiveInstance();
            }

            if (ocsinst!=null)
            {
                String keyStore     = ocsinst.getWalletDir();
                String keyStoreType = null;
                // Nothing below assigns it, so the cached config reports a null password.
                char[] keyStorePwd  = null;

                // A null or blank wallet directory leaves the type null, so no config is cached
                // and a later construction tries again.
                if ((keyStore!=null)&&(keyStore.trim().length()>0))
                {
                    // Suffix tests use a trimmed lowercase copy while the stored location keeps
                    // the original text, e.g. "Keys.P12" takes the pkcs12 branch and is stored as
                    // "Keys.P12".
                    String keyStoreLower = keyStore.toLowerCase().trim();

                    if (keyStoreLower.endsWith(WALLET_P12_POSTFIX))
                    {
                        keyStoreType    = TRUSTSTORE_PKCS12_WALLET;
                    }
                    else
                    {
                        if (keyStoreLower.endsWith(WALLET_SSO_POSTFIX))
                        {
                            keyStoreType    = TRUSTSTORE_AUTO_LOGIN_WALLET;
                        }
                        else
                        {
                            // A directory path gets the default auto-login wallet file name:
                            // "/opt/wallet/" and "/opt/wallet" both become
                            // "/opt/wallet/cwallet.sso" with type "sso".
                            if (keyStoreLower.endsWith(FILE_SEPARATOR)) keyStore += DEFAULT_CWALLET_FILENAME;
                            else keyStore += FILE_SEPARATOR + DEFAULT_CWALLET_FILENAME;

                            keyStoreType    = TRUSTSTORE_AUTO_LOGIN_WALLET;
                        }
                    }
                }

                if ((keyStore!=null)&&(keyStoreType!=null))
                {
                    s_keyStoreCfg = new KeyStoreConfig(keyStore, keyStoreType, keyStorePwd);
                }
            }
        }

        return s_keyStoreCfg;
    }

    public KeyStoreConfig getKeyStoreConfig() { return m_keyStoreCfg; }

    public static SamlIssuerCfg getConfig(String identity)
    {
        return getConfig(identity, null);
    }

    public static SamlIssuerCfg getConfig(String identity, AuthenticationService authsvc)
    {
        return new SamlIssuerCfg(identity, authsvc);
    }

    public static String[] getServices()
    {
        return getServices(null);
    }

    /**
     * Returns null when no service can be found, an empty array when the service has no
     * registration map or the map is empty, and otherwise the registered identity names in the
     * map's key order.
     */
    public static String[] getServices(AuthenticationService authsvc)
    {
        AuthenticationService   service = authsvc;

        if (service==null)
        {
            AuthenticationServiceInstance instance = getAuthenticationServiceInstance();

            if (instance!=null) service = (AuthenticationService)instance.getService();
        }

        if (service!=null)
        {
            Map<String, SAMLIdentity> map = service.getSAMLRegistrationMap();

            if (map!=null)
            {
                Set<String> names = map.keySet();

                int size = names.size();

                if (size>0)
                {
                    String [] result = new String [size];

                    // The array is sized to the key set, so toArray fills it in place rather than
                    // allocating another.
                    names.toArray(result);

                    return result;
                }
            }

            return new String[0];
        }

        return null;
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append(SamlIssuerCfg.class.getName());
        buffer.append(" [");
        buffer.append(m_identity);
        buffer.append(", ");
        buffer.append(m_alias);
        buffer.append(", ");

        // Same choice as getType, based on the registration's isService flag.
        if (m_isService) buffer.append(Type.SERVICE);
        else buffer.append(Type.ID_PROVIDER);

        buffer.append(", ");
        buffer.append(m_keyStoreCfg);

        buffer.append("]");

        return buffer.toString();
    }
}
