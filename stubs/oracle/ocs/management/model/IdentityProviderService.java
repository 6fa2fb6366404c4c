// Stand-in for oracle.ocs.management.model.IdentityProviderService (the collaboration server's management model): the SAML identity provider service (IdP/SP URLs, key identities, site).
package oracle.ocs.management.model;

public class IdentityProviderService
{
  private final String m_idpUrl;
  private final String m_spUrl;
  private final SAMLIdentity m_idpSAMLIdentity;
  private final SAMLIdentity m_spSAMLIdentity;
  private final Site m_site;

  public IdentityProviderService(String idpUrl, String spUrl,
                                 SAMLIdentity idpSAMLIdentity,
                                 SAMLIdentity spSAMLIdentity, Site site)
  {
    m_idpUrl = idpUrl;
    m_spUrl = spUrl;
    m_idpSAMLIdentity = idpSAMLIdentity;
    m_spSAMLIdentity = spSAMLIdentity;
    m_site = site;
  }

  public String getIdpUrl() { return m_idpUrl; }

  public String getSpUrl() { return m_spUrl; }

  public SAMLIdentity getIdpSAMLIdentity() { return m_idpSAMLIdentity; }

  public SAMLIdentity getSpSAMLIdentity() { return m_spSAMLIdentity; }

  public Site getSite() { return m_site; }
}
