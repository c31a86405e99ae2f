package com.me.dcop.license.api.v1.controller;

import com.me.dc.common.api.annotations.AllowEntityFilter;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.license.factory.LicenseOpFactoryProvider;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * The empty path places each method's path directly under the provider's base path.
 */
@Path("")
public class LicenseOpController {
    
    /**
     * Field-injected context used by getCustomerID and licenseUpgrade. migrateToFreeEdition takes
     * its own parameter of the same name, which shadows this field.
     */
    @Context
    ContainerRequestContext requestContext;

    private Long getCustomerID(){
        String customerIDStr = (String)requestContext.getProperty("X-Customer");
        // Null when the "X-Customer" property is empty or "all", so the upgrade runs without a
        // specific customer. Any other value must parse as a long, or NumberFormatException is
        // thrown.
        Long customerID=!customerIDStr.equalsIgnoreCase("") && !customerIDStr.equalsIgnoreCase("all")?Long.parseLong(customerIDStr):null;
        return customerID;
    }

    /**
     * Only this endpoint and licenseMeta carry AllowEntityFilter; license/endpoints does not.
     */
    @GET
    @AllowEntityFilter
    @javax.ws.rs.Path("license")
    @Produces("application/licenseDetails.v1+json")
    public Map getLicenseDetails() throws DCAPIException {
          return LicenseOpFactoryProvider.getLicenseOpServiceObject().getLicenseDetails();
    }

    @GET
    @javax.ws.rs.Path("license/endpoints")
    @Produces("application/licenseEndpointsDetails.v1+json")
    public Map getLicenseEndpointsDetails() throws DCAPIException {
        return LicenseOpFactoryProvider.getLicenseOpServiceObject().getLicenseEndpointsDetails();
    }

    @GET
    @AllowEntityFilter
    @javax.ws.rs.Path("licenseMeta")
    @Produces({"application/licenseMeta.v1+json" })
    public Map getLicenseMeta() throws DCAPIException {
          return LicenseOpFactoryProvider.getLicenseOpServiceObject().getLicenseMeta();
    }

    /**
     * POST request to migrate the license to Free Edition.
     * @param freeEdnMigrationDetailsMap The details of the migration to Free Edition.
     * @param requestContext Injected request context to get the current user
     * @return Map containing the migration status
     * @throws DCAPIException Exception thrown when migration to Free Edition fails
     */
    @POST
    @javax.ws.rs.Path("license/freeEditionMigration")
    @Produces({"application/freeEditionMigrationStatus.v1+json"})
    public Map migrateToFreeEdition(Map<String,Object> freeEdnMigrationDetailsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // The principal is cast to DCUser, and only its login ID is passed to the migration.
        DCUser dcUser= (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return LicenseOpFactoryProvider.getLicenseOpServiceObject().migrateToFreeEdition(dcUser.getLoginID(), freeEdnMigrationDetailsMap);
    }

    /**
     * POST request to upgrade the license.
     * @param licenseUpgradeDetailsMap the required parameters needed to upgrade license
     * @param httpServletRequest Injected HttpRequest passed on to the license upgrade
     * @return Map containing the upgrade status
     * @throws DCAPIException Exception thrown when the license upgrade fails
     */
    @POST
    @Path("license/upgrade")
    @Consumes({"application/licenseUpgradeDetails.v1+json" })
    @Produces({"application/licenseUpgradeStatus.v1+json" })
    @RestrictMatched("Probe")
    @CustomerSegmented
    public Map licenseUpgrade(Map<String,Object> licenseUpgradeDetailsMap,@Context HttpServletRequest httpServletRequest) throws DCAPIException{
        DCUser dcUser= (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The customer ID may be null, and it is passed through unchanged together with the full
        // user and the raw request.
        return LicenseOpFactoryProvider.getLicenseOpServiceObject().upgradeLicense(licenseUpgradeDetailsMap,getCustomerID(),dcUser,httpServletRequest);
    }
}
