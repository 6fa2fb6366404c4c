// Stand-in for oracle.ocs.management.configuration.ActiveConfiguration (the collaboration server's management API): builds the site's management objects from one properties file.
package oracle.ocs.management.configuration;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.ocs.management.model.AuthenticationService;
import oracle.ocs.management.model.AuthenticationServiceInstance;
import oracle.ocs.management.model.BeehiveInstance;
import oracle.ocs.management.model.IdentityProviderService;
import oracle.ocs.management.model.IdentityProviderServiceInstance;
import oracle.ocs.management.model.LdapServer;
import oracle.ocs.management.model.ManagedOc4j;
import oracle.ocs.management.model.SAMLIdentity;
import oracle.ocs.management.model.Site;
import oracle.ocs.management.model.VirtualServer;

/*
 * The settings file is a java.util.Properties file whose path is the system
 * property oracle.ocs.management.cfg. It is read on every getCurrentSnapshot();
 * when the property is unset or the file is missing, the snapshot is empty.
 * A file gives one site, one identity provider service and one authentication
 * service (each with one instance), both running in one managed Oc4j.
 *
 *   site.server.name   host name of the site's virtual server
 *   site.http.port     its HTTP port (optional)
 *   site.https.port    its HTTPS port (optional)
 *   site.ssl           true: the server's URL is https on site.https.port
 *   idp.url            IdP URL (optional: else <server URL>/ocsidp/samlv20)
 *   idp.sp.url         SP URL (optional)
 *   idp.key.alias      key alias of the IdP's SAML identity
 *   sp.key.alias       key alias of the SP's SAML identity
 *   wallet.file        wallet of the Beehive instance: a .p12 or .sso file,
 *                      or a directory holding cwallet.sso (none when unset)
 *   wallet.password    the wallet's password
 *   saml.identity.<id>=<alias>[,service]
 *                      SAML registration of the authentication service
 *   ldap.host          the site has an LDAP server (only its presence counts)
 */
public class ActiveConfiguration
{
  private static final String SYSTEM_PROP_CFG = "oracle.ocs.management.cfg";
  private static final String SAML_IDENTITY_PREFIX = "saml.identity.";

  public ConfigurationSnapshot getCurrentSnapshot()
  {
    List<Object> objects = new ArrayList<Object>();
    String location = System.getProperty(SYSTEM_PROP_CFG);
    if (location == null || !Files.isRegularFile(Paths.get(location))) {
      return new ConfigurationSnapshot(objects);
    }

    Properties p = new Properties();
    Path path = Paths.get(location);
    try (Reader r = Files.newBufferedReader(path)) {
      p.load(r);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read " + path, e);
    }

    LdapServer ldap = (value(p, "ldap.host") == null) ? null : new LdapServer();
    VirtualServer vs = new VirtualServer(value(p, "site.server.name"),
                                         port(p, "site.http.port"),
                                         port(p, "site.https.port"),
                                         Boolean.parseBoolean(value(p, "site.ssl")));
    Site site = new Site(vs, ldap);

    String wallet = value(p, "wallet.file");
    String walletPwd = p.getProperty("wallet.password");
    BeehiveInstance ocsInst = (wallet == null) ? null :
      new BeehiveInstance(wallet, (walletPwd == null) ? null : walletPwd.toCharArray());
    ManagedOc4j oc4j = new ManagedOc4j(ocsInst);

    IdentityProviderService idpSvc =
      new IdentityProviderService(value(p, "idp.url"), value(p, "idp.sp.url"),
                                  identity(value(p, "idp.key.alias"), false),
                                  identity(value(p, "sp.key.alias"), true), site);

    Map<String, SAMLIdentity> samlRegMap = new TreeMap<String, SAMLIdentity>();
    for (String name : p.stringPropertyNames()) {
      if (name.startsWith(SAML_IDENTITY_PREFIX) && value(p, name) != null) {
        String[] v = value(p, name).split(",", 2);
        samlRegMap.put(name.substring(SAML_IDENTITY_PREFIX.length()),
                       new SAMLIdentity(v[0].trim(), v.length > 1 && v[1].trim().equals("service")));
      }
    }
    AuthenticationService authSvc = new AuthenticationService(samlRegMap, site);

    for (Object o : Arrays.asList(site, vs, ldap, ocsInst, oc4j, idpSvc,
                                  new IdentityProviderServiceInstance(idpSvc, oc4j),
                                  authSvc, new AuthenticationServiceInstance(authSvc, oc4j))) {
      if (o != null) {
        objects.add(o);
      }
    }
    return new ConfigurationSnapshot(objects);
  }

  // Trimmed value, null when unset or blank.
  private static String value(Properties p, String key)
  {
    String v = p.getProperty(key);
    return (v == null || v.trim().isEmpty()) ? null : v.trim();
  }

  private static Integer port(Properties p, String key)
  {
    String v = value(p, key);
    return (v == null) ? null : Integer.valueOf(v);
  }

  private static SAMLIdentity identity(String alias, boolean isService)
  {
    return (alias == null) ? null : new SAMLIdentity(alias, isService);
  }
}
