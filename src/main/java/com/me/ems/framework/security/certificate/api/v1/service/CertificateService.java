/*
 * Handles proxy-certificate import and lookup for the controller. The import resolves the login
 * name, then delegates to CertificateUtils and turns the response entity into a status map. The
 * lookup asks the factory-supplied CertificateManagerAPI for the current customer's proxy
 * filename.
 */
package com.me.ems.framework.security.certificate.api.v1.service;

import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class CertificateService
{

	static Logger logger = Logger.getLogger("ImportCertificateLogger");

	public Map importProxyCertificate(Map proxyCertDetails, SecurityContext securityContext) throws WebApplicationException, IOException
	{
		// Stays null when there is no context, no principal, or lookup fails, and the import still
		// proceeds.
		String loginName = null;

		// A principal that is not a User causes a ClassCastException here, which is caught and
		// logged, not rethrown.
		try
		{
			if (securityContext != null)
			{
				User user = (User) securityContext.getUserPrincipal();

				loginName = (user != null) ? user.getName() : null;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getting currently logged in user name");
		}

		logger.log(Level.INFO,"Entered into importProxyCertificate method of CertificateService");
		
		Response certImportResponse = CertificateUtils.importProxyCertificate(proxyCertDetails, loginName);
		
		// Throws ClassCastException if the entity is not a HashMap; a null entity passes through.
		HashMap Output = (HashMap) certImportResponse.getEntity();
		HashMap settings = new HashMap();
		
        // Without a successCode key, the caller gets an empty map, not an error.
        if(Output != null && Output.containsKey("successCode")) {
			settings.put("proxyStatusCode", 80048L);
			settings.put("proxyResponseMessage", Output.get("message"));
        }
		
		return settings;
	}
   
    public Map getProxyCertificateDetails() throws Exception {
        logger.log(Level.INFO,"loading proxycertificate api!!!");
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		Map proxyCertDetails = new HashMap(); 
		// Defaults to false, so the response always carries this flag.
		proxyCertDetails.put("isProxyCertImported", false);

		// Throws NullPointerException if the manager returns a null map.
		String proxyFilename = (String) ApiFactoryProvider.getCertificateManagerAPI().getProxyCertDetails(customerID).get("proxyCertFilename");

         // An empty filename counts as not imported, the same as a missing one.
         if ((proxyFilename != null) && (!proxyFilename.isEmpty())) {
            proxyCertDetails.put("isProxyCertImported", true);
			proxyCertDetails.put("proxyCertFilename", proxyFilename);
            logger.log(Level.FINE,"isProxy certificate imported: {0}. ProxyFileName : {1} ",new Object[] {proxyCertDetails.get("isProxyCertImported"), proxyCertDetails});
        }
        return proxyCertDetails;
    }

}
