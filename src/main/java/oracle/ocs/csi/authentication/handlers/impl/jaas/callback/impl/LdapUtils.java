package oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import oracle.ocs.csi.authentication.utils.OcsSslConfig;
import oracle.ocs.csi.authentication.utils.OcsSslSocketFactory;

/**
 * Utility for LDAP operation implementation shared by multiple accessor
 * utilities
 * 
 * 
 */
public class LdapUtils {
  // LDAP server related attribute name
  private static final String JNDI_INITIAL_CONTEXT    = "com.sun.jndi.ldap.LdapCtxFactory";
  private static final String JNDI_SEC_AUTH_SIMPLE    = "simple";
  private static final String JNDI_LDAP_CONNECT_POOL  = "com.sun.jndi.ldap.connect.pool";

  private static final String EMPTY_STRING            = "";

  private static final String JNDI_SEC_PROTOCOL_SSL   = "ssl";
  private static final String JAVA_NAMING_LDAP_FACTORY_SOCKET = "java.naming.ldap.factory.socket";

  /**
   * Bind to LDAP server with given credential representing authenticated user
   * using simple scheme
   * 
   * @param user
   *          the user name used to represent authenticated user accessing the
   *          LDAP server
   * @param pwd
   *          the password used for authentication
   * @param url
   *          URL used for LDAP service
   * @param sslCfgName
   *          String containing the configuration for SSL data transportation.
   * @return InitialLdapContext for further LDAP operation
   * @throws NamingException
   */
  public static InitialLdapContext bindAsUser(String user, String pwd,
    String url, String referralMode, String sslCfgName, String useConnectPool)
    throws NamingException {
    Hashtable<String, String> env = null;
    InitialLdapContext ctx = null;
    try {
      // Set environment for LDAP context formation
      env = new Hashtable<String, String>();
      env.put(Context.INITIAL_CONTEXT_FACTORY,
        LdapUtils.JNDI_INITIAL_CONTEXT);
      env.put(Context.SECURITY_AUTHENTICATION,
        LdapUtils.JNDI_SEC_AUTH_SIMPLE);
      env.put(Context.PROVIDER_URL, url);
      env.put(Context.SECURITY_PRINCIPAL, user);
      env.put(Context.SECURITY_CREDENTIALS, pwd);

      if (useConnectPool != null) {
        env.put(LdapUtils.JNDI_LDAP_CONNECT_POOL, useConnectPool);
      }
      if (referralMode != null) {
        env.put(Context.REFERRAL, referralMode);
      }

      if (sslCfgName != null) {
        env.put(Context.SECURITY_PROTOCOL,
          LdapUtils.JNDI_SEC_PROTOCOL_SSL);
      }

      OcsSslConfig sslcfg = OcsSslConfig.getCfg(sslCfgName);
      if (sslcfg != null) {
        env.put(LdapUtils.JAVA_NAMING_LDAP_FACTORY_SOCKET,
          OcsSslSocketFactory.class.getName());
      }
      // Bind to naming service using given credential
      OcsSslConfig.pushCfgName(sslCfgName);
      ctx = new InitialLdapContext(env, null);
    }

    finally {
      OcsSslConfig.popCfgName();
    }
    return ctx;
  }

  /**
   * Search for an user entry using given user name and attributes specifying
   * the search scope
   * 
   * @param ctx
   *          LDAP context to be used for the search
   * @param name
   *          the name of user
   * @param userObjClass
   *          nominal inetOrgPerson object class name used to narrow down the
   *          search scope
   * @param userNameAttr
   *          the nominal (logical) attribute name used to carry the name
   *          (unique) associated with the user entry
   * @param credAttr
   *          the attribute name used for credential retrieval could be values
   *          for password or DN pattern for client certificate
   * @param searchBase
   *          the search base first searched for user entry
   * @return Object[] containing return values of search
   * @throws NamingException
   */
  public static Object[] getUserAttr(InitialLdapContext ctx, String name,
    String userObjClass, String userNameAttr, String credAttr,
    String searchBase) throws NamingException {
    NamingEnumeration results = null;
    String dn = null;
    Object[] cred = null;
    try {
      // Establish search constraints
      SearchControls constraints = new SearchControls();
      constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
      constraints.setReturningAttributes(new String[] { credAttr });

      // Construct an LDAP search filter for finding the entry based on the
      // user name
      StringBuilder buffer = new StringBuilder(128);
      String filter = null;

      // TODO: This will only support a single user object type - this will need
      // to be updated
      if (userObjClass != null) {
        buffer.setLength(0);
        buffer.append("(objectclass=");
        buffer.append(userObjClass);
        buffer.append(")");
        filter = buffer.toString();
      }
      // Combine above with one of name attribute name lookup
      if (filter != null) {
        buffer.setLength(0);
        buffer.append("(&");
        buffer.append(filter);
        buffer.append("(");
        buffer.append(userNameAttr);
        buffer.append("=");
        buffer.append(escapeFilterValue(name));
        buffer.append("))");
        filter = buffer.toString();
      } else {
        buffer.setLength(0);
        buffer.append("(");
        buffer.append(userNameAttr);
        buffer.append("=");
        buffer.append(escapeFilterValue(name));
        buffer.append(")");
        filter = buffer.toString();
      }

      // Search the specified name space from specified node
      results = ctx.search(searchBase, filter, constraints);

      // Scan from search results. Only the first entry will be used to get the
      // attributes
      while (results != null && results.hasMore()) {
        SearchResult si = (SearchResult) results.next();
        String rdn = si.getName();
        if (!rdn.equals(EMPTY_STRING)) {
          dn = rdn.trim().toLowerCase() + "," + searchBase;
          Attribute attr = si.getAttributes().get(credAttr);
          if (attr != null) {
            int size = attr.size();
            cred = new Object[size];

            for (int i = 0; i < size; i++) {
              cred[i] = attr.get(i);
            }
          } else {
            cred = new Object[0];
          }
          break; // from while
        }
      }
    } finally {
      try {
        if (results != null) {
          results.close();
        }
      } catch (NamingException e) {
      }
    }
    return new Object[] { dn, cred };
  }

  // Escape special characters of an LDAP search filter value (RFC 4515)
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\':
          sb.append("\\5c");
          break;
        case '*':
          sb.append("\\2a");
          break;
        case '(':
          sb.append("\\28");
          break;
        case ')':
          sb.append("\\29");
          break;
        case '\0':
          sb.append("\\00");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }
}
