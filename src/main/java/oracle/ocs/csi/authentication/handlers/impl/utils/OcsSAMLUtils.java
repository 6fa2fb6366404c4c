package oracle.ocs.csi.authentication.handlers.impl.utils;

import java.util.Collection;

import oracle.ocs.csi.authentication.handlers.impl.saml.OcsCfgUtils;
import oracle.ocs.management.ManagementException;
import oracle.ocs.management.model.IdentityProviderService;
import oracle.ocs.management.model.IdentityProviderServiceInstance;
import oracle.ocs.service.ServiceLocator;
import oracle.ocs.service.util.ServiceLocatorHelper;

public class OcsSAMLUtils {
	// Ocs ServiceLocator
    private static ServiceLocator svcLocator = null;
	private static String spId=null;

	private static String idpId=null;

	public static String getDefaultSpId() throws ManagementException
	{
		if(spId == null)
		{
			Collection<IdentityProviderServiceInstance> ocsSPInstances = getSvcLocator().getActiveConfiguration().getCurrentSnapshot().getSystemObjectsByType(IdentityProviderServiceInstance.class);

			// we should ideally have only one default SP 
			if ( ocsSPInstances != null && ocsSPInstances.size() > 0 )
			{
				IdentityProviderServiceInstance ocsSPInstance = ocsSPInstances.iterator().next(); 
				spId = ((IdentityProviderService)ocsSPInstance.getService()).getSpUrl();
				
				//If sp url is not found in the config, default the sp id to the service instance's endpoint
				if(spId == null)
				{
					String httpUrl = OcsCfgUtils.getHttpServerUrl(ocsSPInstance);
			        if (httpUrl != null) {
                        spId = 			
				                  new StringBuilder().append(httpUrl)
				                               .append("/")
				                               .append("secure-example-servlet-m3")
				                               .append("/")
				                               .append("samlv20") 
				                               .toString();
			        }
				}
			}
		}	

		// if Sp ID is still null - this means we could not get default SP - throw exception
		if(spId == null)
		{
			throw new ManagementException("Unable to retrieve SP ID.");
		}
		
		return spId;
	}

	public static String getDefaultIdpId() throws ManagementException
	{
		if(idpId == null)
		{
			Collection<IdentityProviderServiceInstance> ocsIdPInstances = getSvcLocator().getActiveConfiguration().getCurrentSnapshot().getSystemObjectsByType(IdentityProviderServiceInstance.class);

			// we should ideally have only one default IdP 
			if ( ocsIdPInstances != null && ocsIdPInstances.size() > 0 )
			{
				IdentityProviderServiceInstance ocsIdPInstance = ocsIdPInstances.iterator().next(); 
				idpId = ((IdentityProviderService)ocsIdPInstance.getService()).getIdpUrl();

				//If idp url is not found in the config, default the idp id to the service instance's endpoint
				if(idpId == null)
				{
					String httpUrl = OcsCfgUtils.getHttpServerUrl(ocsIdPInstance);
			        if (httpUrl != null) {
			            idpId = 			
				                  new StringBuilder().append(httpUrl)
				                               .append("/")
				                               .append("ocsidp")
				                               .append("/")
				                               .append("samlv20") 
				                               .toString();
			        }
				}
			}

			// if IDP ID is still null - this means we could not get default IDP - throw exception
			if(idpId == null)
			{
				throw new ManagementException("Unable to retrieve IDP ID.");
			}
		}
		
		return idpId;
	}
	
	public static ServiceLocator getSvcLocator()
	{
		if ( svcLocator == null )
        {
            svcLocator = ServiceLocatorHelper.load();
        }
		
		return svcLocator;
	}

	

}
