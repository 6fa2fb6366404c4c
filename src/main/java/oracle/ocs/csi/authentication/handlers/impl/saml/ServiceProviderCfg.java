package oracle.ocs.csi.authentication.handlers.impl.saml;

/**
 * This interface represents the configuration parameters
 * for the SAML service provider.
 */
public interface ServiceProviderCfg extends SAMLProviderCfg
{
  /**
   * Returns the descriptor of the default identity provider, or null
   * if no default identity provider is configured.
   *
   * @return identity provider description
   */
  public SAMLProviderDesc getIdPDesc();


  /**
   * Returns the descriptor of the identity provider with the specified id,
   * or null if it is not one of the descriptors returned by
   * <code>getIdPDescs</code>.
   *
   * @param id identity provider id
   * @return identity provider description
   */
  public SAMLProviderDesc getIdPDesc(String id);


  /**
   * Returns all identity provider descriptors known by this service
   * provider.
   *
   * @return all identity provider descriptors
   */
  public SAMLProviderDesc[] getIdPDescs();
}
