/*
 * Serves a POST at rmmLicense/upgrade for callers holding the Settings_Write role. It reads the
 * customer from the request's X-Customer property and the user from the security context, passes
 * both with the posted details map to the RMM license service, and returns that service's map as
 * the response.
 */
package com.me.dcrmm.license.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcrmm.license.api.v1.service.DCRMMLicenseOpServiceExtension;

import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("rmmLicense")
public class DCRMMLicenseController
{
    private DCRMMLicenseOpServiceExtension service = new DCRMMLicenseOpServiceExtension();
    @Context
    ContainerRequestContext requestContext;

    private Long getCustomerID()
    {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // An empty value or "all", in any letter case, gives null, meaning no single customer;
        // "42" gives 42L, while non-numeric text makes Long.parseLong throw NumberFormatException.
        Long customerID = (!customerIDStr.equalsIgnoreCase("") && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        return customerID;
    }

    @POST
    @Path("/upgrade")
    @Consumes("application/licenseUpgradeDetails.v1+json")
    @Produces("application/licenseUpgradeStatus.v1+json")
    @RolesAllowed({"Settings_Write"})
    @CustomerSegmented
    public Map licenseUpgrade(Map<String, Object> licenseUpgradeDetailsMap) throws DCAPIException {
        // The principal is cast to DCUser because the service needs the user's name for the
        // upgrade.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return service.upgradeLicense(licenseUpgradeDetailsMap, getCustomerID(), dcUser);
    }
}
