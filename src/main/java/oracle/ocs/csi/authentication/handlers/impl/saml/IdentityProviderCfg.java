package oracle.ocs.csi.authentication.handlers.impl.saml;

/**
 * This interface represents the configuration parameters 
 * for the SAML identity provider.
 */
public interface IdentityProviderCfg extends SAMLProviderCfg
{
  /**
   * Methods returns service provider descriptor for the service provider
   * with specified id. The descriptor identified with the id has to be
   * one of the descriptors returned by method <code>getSPDescs</code>.
   * 
   * Returns null if specified id could not be found among service provider
   * descriptors.
   * 
   * @param id service provider id
   * @return service provider description
   */
  public SAMLProviderDesc getSPDesc(String id);
  

  /**
   * Method returns all service provider descriptors known by this identity
   * provider.
   * 
   * @return all service provider descriptors
   */
  public SAMLProviderDesc[] getSPDescs();
}
