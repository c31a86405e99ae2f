/*
 * Exposes software deployment package operations as REST endpoints under "swDeployment", each
 * bound to its own versioned media type. Most methods only gather inputs from the request: query,
 * path or body values, the calling DCUser from the security context, and a customer id taken from
 * "X-Customer". They then hand off to the shared PackageService field, to static PackageUtil
 * helpers or to a fresh SWPackageHandler. Endpoints that add or update packages first run a
 * storage check and reject the request with 413 before resolving the customer or touching the
 * service. The customer id is read in several ways: some methods use a request property, others
 * the request header, and they differ in what "all" maps to.
 */
package com.me.dc.softwaredeployment.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.annotations.ValidPackage;
import com.me.dc.softwaredeployment.api.v1.service.PackageService;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("swDeployment")
@CustomerSegmented
public class PackageController {
	
	/**
	 * Created once with the controller instance; every service-backed endpoint below goes through
	 * this one field, so the controller itself keeps no other state between calls.
	 */
	private  PackageService softwareService = new PackageService();
	
	@GET
	@Path("template/packageDetails")
	@Produces("application/packageDetails.v1+json")
	public HashMap templateDetails(@QueryParam("patchId") long patchid) throws DCAPIException {
		// patchId is a primitive long, so JAX-RS supplies 0 when the query parameter is absent,
		// and that 0 is forwarded as is.
		return softwareService.templateDetails(patchid);
	}
	
	@POST
	@Path("checkAppxPackage")
	@Produces("application/checkAppxPackage.v1+json")
	@Consumes("application/checkAppxPackage.v1+json")
	@ValidPackage
	@CustomerSegmented(requireCustomerID = true)
	public HashMap checkAppxDetails(Map packageIdsMap) throws DCAPIException {
			// The JSON body arrives as a raw Map and is handed on unchanged; this controller reads
			// none of its keys.
			return softwareService.checkAppxPackage(packageIdsMap);
	}

	@GET
	@Path("templatePackageList")
	@Produces({"application/templatePackageList.v1+json"})
	public List getTemplatePackagesList(@QueryParam("platform") String platform, @DefaultValue("0") @QueryParam("startIndex") Integer startIndex, @DefaultValue("30") @QueryParam("limit") Integer limit, @DefaultValue("") @QueryParam("searchValue") String searchValue) throws DCAPIException {
        // Paging defaults to startIndex 0 and limit 30 with an empty search string, while platform
        // has no default and is null when omitted.
        return softwareService.getTemplatePackageList(platform, startIndex, limit, searchValue);
	}

	@GET
	@Path("templatePackageDetail")
	@Produces({"application/templatePackageDetails.v1+json"})
	public HashMap getTemplatePackagesList(@QueryParam("packageId") Long packageId) throws DCAPIException {
		return softwareService.getSelectedPackageDetail(packageId);
	}
	
	@GET
	@Path("template/notificationDetails")
	@Produces("application/notifyDetails.v1+json")
	public HashMap notifyTemplateDetails() throws DCAPIException {
		return softwareService.templateNotificationDetails();
	}
	
	@GET
	@Path("createdPackagesList")
	@Produces({"application/createdPackages.v1+json"})
	public List getPackages(@Context ContainerRequestContext requestContext, @QueryParam("platform[]") List<String> platformList,
							@DefaultValue("0") @QueryParam("startIndex") Integer startIndex, @QueryParam("limit") Integer limit,
							@DefaultValue("") @QueryParam("searchPackage") String searchPackage, @DefaultValue("") @QueryParam("licenseFilter") String licenseFilter,
							@DefaultValue("") @QueryParam("configType") String configType, @DefaultValue("") @QueryParam("operation") String operation,
							@DefaultValue("all") @QueryParam("userCreationType") String userCreationType) throws DCAPIException {
		// Here the customer comes from a request property, not the header, unlike the deletion and
		// license endpoints further down.
		String customerIDStr = (String)requestContext.getProperty("X-Customer");
		// A missing value or "all" in any case gives a null customer, unlike the later endpoints
		// that fall back to the default customer; "12" becomes 12L, and a non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		// limit has no @DefaultValue, so an omitted limit becomes Integer.MAX_VALUE and the full
		// list is requested, whereas the template list defaults to 30.
		limit = limit == null ? Integer.MAX_VALUE : limit;
		return softwareService.getPackageNames(platformList,customerID, startIndex, limit,searchPackage,licenseFilter,configType, operation,userCreationType,dcUser);
	}




    @GET
    @Path("uninstallSoftwareSuggestion")
    @Produces("application/uninstallSoftwareList.v1+json")
    public List getSoftwareSuggestion(@Context ContainerRequestContext requestContext, @QueryParam("searchType") String searchType, @QueryParam("softwareName") String softwareName, @QueryParam("softwareVersion") String softwareVersion, @DefaultValue("0") @QueryParam("startIndex") Integer startIndex, @DefaultValue("30") @QueryParam("limit") Integer limit, @DefaultValue("")  @QueryParam("searchValue") String searchValue, @Context SecurityContext securityContext) throws DCAPIException {
        // Takes the user from the injected SecurityContext rather than from the request context
        // used by the other endpoints.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return softwareService.getUninstallSoftwareSuggestion(searchType,softwareName,softwareVersion, startIndex, limit,searchValue,dcUser);
    }

	@POST
	@Path("template/notificationSettings/update")
	@Produces("application/updateNotifySettings.v1+json")
	@Consumes("application/updateNotifySettings.v1+json")
	public Map notifyTemplateSettings(Map settings, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
		// Only the user's name is forwarded, not the DCUser object itself.
		return softwareService.templateSettings(settings, dcUser.getName());
	}
		

	
	@POST
	@Path("addPackage/windows")
	@Produces("application/addPackageWindows.v1+json")
	@Consumes("application/addPackageWindows.v1+json")
	public Map windowsManualPackage(Map packageMap, @Context ContainerRequestContext containerRequestContext) throws DCAPIException, DataAccessException {
		// The storage check runs first, with a null package id because this package does not exist
		// yet; a false result ends the call with 413 before any customer lookup.
		if (!softwareService.checkStorageAvailable(packageMap, null)) {
			throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.SW_INTERNAL_ERROR, "Storage limit exceeded", new String[0]);
		}
		// Non-MSP setups always use the default customer; in MSP mode the X-Customer property
		// replaces it unless it equals "All" in any case. For example, "7" gives 7L and "ALL"
		// keeps the default.
		Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
		if (CustomerInfoUtil.getInstance().isMSP()) {
			String custIDStr = (String)containerRequestContext.getProperty("X-Customer");
			if (!custIDStr.equalsIgnoreCase("All")) {
				customerId = Long.parseLong(custIDStr);
			}
		}
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
        return softwareService.addManualPackage(packageMap, dcUser, customerId);
	}
	
	@POST
	@Path("addPackage/mac")
	@Produces("application/addPackageMac.v1+json")
	@Consumes("application/addPackageMac.v1+json")
	public Map macManualPackage(Map packageMap, @Context ContainerRequestContext containerRequestContext) throws DCAPIException, DataAccessException {
		// Same flow as the Windows endpoint; only the media types and the error message text
		// differ, and both reach the same service method.
		if (!softwareService.checkStorageAvailable(packageMap, null)) {
			throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.SW_INTERNAL_ERROR, "Storage Limit Exceed", new String[0]);
		}
		Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
		if (CustomerInfoUtil.getInstance().isMSP()) {
			String custIDStr = (String)containerRequestContext.getProperty("X-Customer");
			if (!custIDStr.equalsIgnoreCase("All")) {
				customerId = Long.parseLong(custIDStr);
			}
		}
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
        return softwareService.addManualPackage(packageMap, dcUser, customerId);
	}
	
	@POST
	@Path("package/{packageID}")
	@ValidPackage
	@Produces("application/packageStatus.v1+json")
	@Consumes("application/updatePackage.v1+json")
	public Map updatePackage(@PathParam("packageID") final long swPackageid, Map packageMap, @Context ContainerRequestContext containerRequestContext) throws DCAPIException, DataAccessException { 
		// Unlike the add endpoints, the existing package id is passed to the storage check instead
		// of null.
		if (!softwareService.checkStorageAvailable(packageMap, swPackageid)) {
			throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.SW_INTERNAL_ERROR, "Storage Limit Exceed", new String[0]);
		}
		// Starts at -1 rather than the default customer, so in MSP mode an "All" value leaves
		// customerId at -1 when it reaches the service. Non-MSP setups overwrite it with the
		// default customer.
		Long customerId = -1L;
		if (CustomerInfoUtil.getInstance().isMSP()) {
		  String custIDStr = (String)containerRequestContext.getProperty("X-Customer");
	      if (!custIDStr.equalsIgnoreCase("All"))
	    	    customerId = Long.parseLong(custIDStr);
		} else {
			customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
		}
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
        return softwareService.updatePackage(swPackageid, packageMap, dcUser, customerId);
	}
	
	@GET
	@Path("packageDetails")
	@ValidPackage
	@Produces("application/packageDetails.v1+json")
	public Map populateMacPackageDetails(@QueryParam("packageID") final long swPackageid, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
		// Same customer resolution as updatePackage, so MSP with "All" passes -1 to the service.
		Long customerId = -1L;
		if (CustomerInfoUtil.getInstance().isMSP()) {
		  String custIDStr = (String)containerRequestContext.getProperty("X-Customer");
	      if (!custIDStr.equalsIgnoreCase("All"))
	    	    customerId = Long.parseLong(custIDStr);
		} else {
			customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
		}
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
        return softwareService.populatePackageDetails(swPackageid, dcUser, customerId);
	}
	
	
	@POST
	@Path("download/reDownloadDepFiles")
	@Consumes("application/reDownloadDepFiles.v1+json")
	@Produces("application/reDownloadDepFiles.v1+json")
	public HashMap<String, Object> reDownloadDepFiles(ArrayList<Long> depFileList) throws DCAPIException {
		// The list of ids from the request body is passed straight to the service, and its map is
		// returned unchanged.
		HashMap<String, Object> hashMap = softwareService.reDownloadDepFiles(depFileList);
		return hashMap;
	}
	
	@GET
	@Path("packageAssociatedDetails")
	@Produces("application/associatedDetails.v1+json")
	@ValidPackage
	public Map packageAssociatedDetails(@QueryParam("packageID") final long swPackageid, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
		// In MSP mode the X-Customer property is parsed as a long unless it is "All", which keeps
		// the default customer.
		Long customerId = null;
		if (CustomerInfoUtil.getInstance().isMSP()) {
			String custIDStr = (String)containerRequestContext.getProperty("X-Customer");
			customerId = custIDStr.equalsIgnoreCase("All") ? CustomerInfoUtil.getInstance().getDefaultCustomer() : Long.parseLong(custIDStr);
		} else {
			customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
		}
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
        return softwareService.getPackageAssociatedDetails(swPackageid, dcUser, customerId);
	}
	
	@POST
	@ValidPackage
	@Path("package/checkForDeletion")
	@Consumes("application/PackageIds.v1+json")
	@Produces("application/PackageIdsToDelete.v1+json")
    public Map checkPackageIdsInUse(Map packageIdsMap, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
		// Reads X-Customer from the HTTP header; a missing header or "all" in any case falls back
		// to the default customer. For example, "3" gives 3L and no header gives the default.
		String customerIDStr = containerRequestContext.getHeaderString("X-Customer");
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
		Long customerID = ((customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))) ?  Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		// Only the "packageIds" entry of the body is used, cast to a raw ArrayList, and the check
		// goes through PackageUtil instead of the service.
		return PackageUtil.checkPackageIdsForDeletion((ArrayList) packageIdsMap.get("packageIds"), customerID,  dcUser);
	}
	
	@POST
	@ValidPackage
	@Path("package/deletePackages")
	@Consumes("application/PackageIds.v1+json")
	@Produces("application/PackageDeletionStatus.v1+json")
    public Map deleteMultiplePackages(Map packageIdsMap, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
		String customerIDStr = containerRequestContext.getHeaderString("X-Customer");
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
		// Same header-based resolution as the deletion check, so both steps resolve the same
		// customer for the same request.
		Long customerID = ((customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))) ?  Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		// The actual deletion goes through the service, while the pre-check above uses
		// PackageUtil; both take the list from the same "packageIds" key.
		return softwareService.deleteMultiplePackages((ArrayList) packageIdsMap.get("packageIds"), customerID,  dcUser);
	}
	
	@GET
	@Path("checkPackageName")
	@Produces("application/checkPackageName.v1+json")
	public Map packageAssociatedDetails(@QueryParam("packageName") final String swPackageName, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
		// Customer resolution is left to PackageUtil.getCustomerID instead of the inline header
		// parsing used elsewhere, and no user is involved in the name check.
		String customerIdStr = containerRequestContext.getHeaderString("X-Customer");
		Long customerID = PackageUtil.getCustomerID(customerIdStr);
		return PackageUtil.checkPackageName(swPackageName, customerID);
	}
	
	@POST
	@Path("package/changeLicenseType")
	@Consumes("application/changeLicenseType.v1+json")
	@Produces("application/changeLicenseType.v1+json")
	@ValidPackage
	public Map changeLicenseType(Map packageIdsMap, @Context ContainerRequestContext containerRequestContext) throws Exception {
		// Declared to throw Exception, so any checked failure from the service reaches the caller
		// without being wrapped in a DCAPIException.
		String customerIDStr = containerRequestContext.getHeaderString("X-Customer");
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
		Long customerID = ((customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all")))?  Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		// The whole body map is forwarded rather than one extracted list, so the service picks the
		// keys it needs.
		return softwareService.changeLicenseType(packageIdsMap,customerID,dcUser);
	}
	
	@GET
	@ValidPackage
	@CustomerSegmented(requireCustomerID = true)
	@Path("installPackageDetails")
	@Produces("application/installPackageDetails.v1+json")
	public Map getInstallPackageDetails(@QueryParam("packageIds") String packageIds, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
		// packageIds is taken as one query string and passed unparsed; the request context
		// parameter is not read here.
		return softwareService.getInstallPackageDetails(packageIds);
	}

	@GET
	@Path("getPackageRestrictionStatus")
	@Produces({"application/getPackageRestrictionStatus.v1+json"})
	public Map getPackageRestrictionStatus(@Context ContainerRequestContext containerRequestContext) throws DataAccessException {
		// Takes no input at all; the result depends only on what the service reads.
		return softwareService.getPackageRestrictionStatus();
	}
	
	@POST
	@Path("package/checkForLicenseType")
	@Consumes("application/PackageIds.v1+json")
	@Produces("application/PackageIdsToLicenseType.v1+json")
	public Map checkForLicenseType(Map packageIdsMap, @Context ContainerRequestContext containerRequestContext) throws DataAccessException, DCAPIException {
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
		// Unlike the deletion check, no customer id is resolved; only the package ids and the user
		// reach PackageUtil.
		return PackageUtil.checkPackageIdsForLicenseType((ArrayList) packageIdsMap.get("packageIds"), dcUser);
	}
	
	@DELETE
	@Path("deleteTasks/{packageID}")
	@Consumes("application/deleteTasks.v1+json")
	@Produces("application/deleteTasks.v1+json")
    public Map deleteAllAssociatedTasks(@PathParam("packageID") final long swPackageId, @Context ContainerRequestContext containerRequestContext, Map isOtherUserValidation) throws Exception {
		// Resolves the customer from the header with the default-customer fallback, as in the
		// deletion endpoints.
		String customerIDStr = containerRequestContext.getHeaderString("X-Customer");
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
		Long customerID = ((customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all")))? Long.parseLong(customerIDStr)  : CustomerInfoUtil.getInstance().getDefaultCustomer();
		// Also forwards the request context itself and the DELETE body map, so the service can
		// read request data beyond the resolved customer and user.
		return softwareService.deleteAllAssociatedTasks(swPackageId,customerID,dcUser,containerRequestContext,isOtherUserValidation);
	}
	@GET
	@Path("tasksDeletionStatus/{packageID}")
	@Consumes("application/tasksDeletionStatus.v1+json")
	@Produces("application/tasksDeletionStatus.v1+json")
    public Map getDeletionStatus(@PathParam("packageID") final long swPackageId, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
		// Takes only the path package id; no customer or user is resolved for this status lookup.
		return softwareService.getAllTasksDeletionStatus(swPackageId);
	}
	/**
     *  return the software package Ids list
     */
    @GET
    @Path("getPackageIds")
    @CustomerSegmented
    @Consumes("application/getPackageIds.v1+json")
    @Produces("application/getPackageIds.v1+json")
    public HashMap getPackageIds() throws DCAPIException
    {
        // Takes no parameters; the class and method @CustomerSegmented annotations are the only
        // request-specific input.
        return softwareService.getPackageIds();
    }
    /**
     *  return the patch Ids of packages created from template
     */
    @GET
    @Path("getTemplatePkgPatchIds")
    @CustomerSegmented
    @Consumes("application/getPackageIds.v1+json")
    @Produces("application/getPackageIds.v1+json")
    public HashMap getTemplatePkgPatchIds() throws DCAPIException
    {
        return softwareService.getTemplatePkgPatchIds();
    }
    /**
     * return the live template patches for the given packageIds
     */
    @POST
    @Path("getLiveTemplatePatch")
    @CustomerSegmented
    @Consumes("application/getPackageIds.v1+json")
    @Produces("application/getPackageIds.v1+json")
    public HashMap getLiveTemplatePatch(Map packageIdsMap) throws DCAPIException {
        // The list is read from the "packageIds" key and cast to a raw List.
        return softwareService.getLiveTemplatePatch((List) packageIdsMap.get("packageIds"));
    }

    /**
     * return the created template packages for the given patch ids
     */
    @POST
    @Path("getCreatedTempPkg")
    @CustomerSegmented
    @Consumes("application/getPackageIds.v1+json")
    @Produces("application/getPackageIds.v1+json")
    public HashMap getCreatedTempPkg(Map patchIdsMap) throws DCAPIException {
        // The ids are read from the "packageIds" key even though the parameter holds patch ids, so
        // callers must send patch ids under that key name.
        return softwareService.getCreatedTempPkg((List) patchIdsMap.get("packageIds"));
    }

    /**
     * return the package file with the given id for the requesting customer
     */
    @GET
    @Path("{fileId}/file")
    @CustomerSegmented
    @Produces({"application/octet-stream"})
    public Response getPackageFile(@PathParam("fileId") Long fileId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerId;
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        // Header-based resolution with the default-customer fallback, as in the deletion
        // endpoints; a non-numeric value throws NumberFormatException.
        customerId = ((customerIdStr != null) && (!customerIdStr.equalsIgnoreCase("all")))? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        // PackageUtil builds the whole Response, including the binary body declared by the
        // octet-stream media type.
        return PackageUtil.getPackageFile(fileId, customerId);
    }

    @POST
	@ValidPackage
	@CustomerSegmented
	@Path("package/restoreArchivedPackages")
	@Consumes("application/PackageRestoreStatus.v1+json")
	@Produces("application/PackageRestoreStatus.v1+json")
    public Map restoreMultiplePackages(Map packageIdsMap, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
		DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
		// Bypasses the service and creates a new SWPackageHandler for each call; only the ids and
		// the user are passed, with no customer id.
		return new SWPackageHandler().restorePackagesFromArchivedState((ArrayList) packageIdsMap.get("packageIds"),dcUser);
	}
}
