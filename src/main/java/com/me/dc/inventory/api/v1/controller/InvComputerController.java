package com.me.dc.inventory.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.v1.service.InvComputerDetailsService;
import com.me.dc.inventory.api.v1.service.InvComputerHardwareDetailsService;
import com.me.dc.inventory.api.v1.service.InvComputerHistoryDetailsService;
import com.me.dc.inventory.api.v1.service.InvComputerSystemDetailsService;
import com.me.dc.inventory.api.v1.service.InvVirtualMachineService;
import com.me.dc.inventory.api.v1.service.InventorySecurityDetailsService;
import com.me.dc.inventory.factory.InvFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * REST resource for per-computer inventory. Customer scope comes from the X-Customer request
 * property, except in one method that reads the header, and the caller comes from the security
 * context's principal.
 */
@Path("inventory/computers")
public class InvComputerController {
    /**
     * The details service comes from InvFactoryProvider, which chooses its implementation. The
     * other services are constructed directly with each controller instance.
     */
    InvComputerDetailsService computerDetailsService = InvFactoryProvider.getInvComputerDetailsImpl();

    InvComputerHardwareDetailsService hardwareDetailsService = new InvComputerHardwareDetailsService();

    InventorySecurityDetailsService securityDetailsService = new InventorySecurityDetailsService();

    InvComputerSystemDetailsService systemDetailsService = new InvComputerSystemDetailsService();

    InvComputerHistoryDetailsService historyDetailsService = new InvComputerHistoryDetailsService();

    InvVirtualMachineService virtualMachineDetailsService = new InvVirtualMachineService();

    /**
     * getComputers returns the managed computers list
     *
     * @return List<Hashtable> containing computer details
     * @responseMessage 200 (OK) : Successful
     * @link @see {InvComputerDetailsService#getComputersList(String, DCUser, Long, Integer, Integer)}
     */

    @GET
    @Path("")
    @Produces("application/computersList.v1+json")
    public List<Hashtable> getComputers(@QueryParam("computerName") String computerName,
                                        @QueryParam("offset") Integer offset,
                                        @QueryParam("limit") Integer limit,
                                        @Context SecurityContext securityContext,
                                        @Context ContainerRequestContext requestContext)
    {
        // The principal is cast to DCUser, so the security layer must have installed a DCUser; any
        // other principal type throws ClassCastException.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        // The X-Customer request property must hold a decimal customer ID here. There is no "all"
        // handling, so a missing property or "all" makes Long.parseLong throw
        // NumberFormatException.
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        // offset and limit are boxed and null when absent. They and computerName are passed on as
        // received.
        return computerDetailsService.getComputersList(computerName, dcUser, customerId, offset, limit);
    }

    /**
     * getWarrantySummary returns the warranties available details
     *
     * @return Hastable containing warranties available details
     * @responseMessage 200 (OK) : Successful
     * @link @see {InvComputerDetailsService#fetchWarantyStatus(String, Long, DCUser)}
     */
    @GET
    @Path("warranties")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/warranties.v1+json")
    public Hashtable getWarrantySummary(@QueryParam("probeID") Long probeID,
                                        @Context ContainerRequestContext requestContext)
    {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // "all" in any letter case, or no property at all, maps to a null customer ID. Any other
        // value must be a decimal long: "12" gives 12, and non-numeric text makes parseLong throw
        // NumberFormatException.
        Long   customerID =
                ((customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))) ?
                        Long.valueOf(Long.parseLong(customerIDStr)) : null;
        // Both the login ID and the full DCUser are passed, so the principal must be present or
        // getLoginID throws NullPointerException.
        Hashtable warrantyDetails = computerDetailsService.fetchWarantyStatus(dcUser.getLoginID(), customerID, dcUser);
        return warrantyDetails;
    }

    /**
     * Update product number
     * <p>
     *
     * @param resourceID sample input.
     *                   <pre>2000000000</pre>
     * @return updateProductNumber response
     * @throws DCAPIException
     * @link @see <pre>{InvComputerDetailsService#updateProductNumber(Long, String)}</pre>
     * @responseMessage 200 (OK) : Successful
     */
    @PUT
    @ValidResource
    @Path("{resourceID}/productNumber")
    @Produces("application/updateProductNumber.v1+json")
    @Consumes("application/updateProductNumber.v1+json")
    public Hashtable updateProductNumber(@PathParam("resourceID") Long resourceID, @QueryParam("productNumber") String productNumber) throws DCAPIException
    {
        // The new product number is taken from the productNumber query parameter; no request body
        // is read even though @Consumes declares a type.
        return computerDetailsService.updateProductNumber(resourceID,productNumber);
    }

    /**
     * initiateWarrantyScan  Api is used to initiate the warranty scan for particular resource
     * <p>
     *
     * @param resourceID : Unique resource identifier
     * @return Response of the request
     */
    @GET
    @ValidResource
    @Path("{resourceID}/scanWarranty")
    @Produces("application/scanWarranty.v1+json")
    public Hashtable initiateWarrantyScan(@PathParam("resourceID") Long resourceID)
    {
        return computerDetailsService.initiateWarrantyScan(resourceID);
    }

    /**
     * initiateInventoryScan  Api is used to initiate the systems scan for particular resource
     * <p>
     *
     * @param resourceID : Unique resource identifier
     * @return Response of the request
     */
    @GET
    @CustomerSegmented
    @ValidResource
    @Path("{resourceID}/scanComputer")
    @Produces("application/scanComputer.v1+json")
    public Hashtable initiateInventoryScan(@PathParam("resourceID") Long resourceID,@Context ContainerRequestContext requestContext,@Context HttpServletRequest request)
    {
    	// The servlet request is handed through to the service together with the caller's login
    	// ID.
    	String customerIDStr = (String) requestContext.getProperty("X-Customer");
        DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long   customerID =
                ((customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))) ?
                        Long.valueOf(Long.parseLong(customerIDStr)) : null;
        return computerDetailsService.initiateInventoryScan(resourceID, customerID, dcUser.getLoginID(), request);
    }
    
    /**
     * This is the scanType variant of the scanComputer endpoint. scanType is a path segment
     * converted to Long, so a non-numeric segment fails conversion and JAX-RS answers 404. Unlike
     * the two-segment variant, it passes no HttpServletRequest on and calls
     * initiateInventoryScanforSDP.
     */
    @GET
    @CustomerSegmented
    @ValidResource
    @Path("{resourceID}/{scanType}/scanComputer")
    @Produces("application/scanComputer.v1+json")
    public Hashtable initiateInventoryScan(@PathParam("resourceID") Long resourceID,@PathParam("scanType") Long scanType,@Context ContainerRequestContext requestContext)
    {
    	String customerIDStr = (String) requestContext.getProperty("X-Customer");
        DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long   customerID =
                ((customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))) ?
                        Long.valueOf(Long.parseLong(customerIDStr)) : null;
        // customerID is null here when X-Customer is "all" or absent.
        return computerDetailsService.initiateInventoryScanforSDP(resourceID,scanType, customerID, dcUser.getLoginID());
    }
    /**
     * getAuditScanSummaryDetails to get scan summary details
     *
     * @param auditID
     * @return summary details
     */
    @GET
    @ValidResource
    @Path("{auditID}/getAuditScanStatus")
    @Produces("application/getAuditScanStatus.v1+json")
    public Hashtable getAuditScanSummaryDetails(@PathParam("auditID") Long auditID,@Context ContainerRequestContext requestContext)
    {
    	// The other methods read the X-Customer request property, but this one reads the raw
    	// X-Customer header. A missing header or "all" gives a null customer ID.
    	String customerIDStr         = requestContext.getHeaderString("X-Customer");
        DCUser dcUser                     = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long   customerID                 = ((customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))) ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        return computerDetailsService.getAuditScanSummaryDetails(auditID,customerID,dcUser.getLoginID());
    }

    /**
     * initiateInventoryScan to get the inventory scan status
     *
     * @param resourceID
     * @return inventory scan Status
     */
    @GET
    @ValidResource
    @Path("{resourceID}/scanStatus")
    @Produces("application/scanStatus.v1+json")
    public Hashtable initiateInventoryScan(@PathParam("resourceID") Long resourceID)
    {
        // This overload shares the name initiateInventoryScan but only reads the status through
        // getInventoryScanStatus. JAX-RS dispatches by path and HTTP method, so the overloaded
        // Java name does not affect routing.
        return computerDetailsService.getInventoryScanStatus(resourceID);
    }

    /**
     * scanInProgress to get the whether the scan for resource is still in progress or not
     *
     * @param resourceID
     * @return Hashtable containing the scan progress status for particualr resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/scanInProgress")
    @Produces("application/scanInProgress.v1+json")
    public Hashtable scanInProgress(@PathParam("resourceID") Long resourceID)
    {
        return computerDetailsService.scanInProgress(resourceID);
    }

    /**
     * agentUpgradeInProgress is to get whether agent upgrade is still in progress or not for particular resource
     *
     * @param resourceID
     * @return Hashtable containing the agent progress status for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/agentUpgradeInProgress")
    @Produces("application/agentUpgradeInProgress.v1+json")
    public Hashtable agentUpgradeInProgress(@PathParam("resourceID") Long resourceID)
    {
        return computerDetailsService.agentUpgradeInProgress(resourceID);
    }

    /**
     * getComputerSummary is used to get the Computer Summary details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing Computer Summary details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/summary")
    @Produces("application/computerSummary.v1+json")
    public Hashtable getComputerSummary(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return computerDetailsService.getComputerSummary(resourceID);
    }

    /**
     * getComputerGeneralInfo is used get to the Generale Computer Information for particular resource
     *
     * @param resourceID
     * @return Hashtable containing General Information details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/generalSummary")
    @Produces("application/computerInfo.v1+json")
    public Hashtable getComputerGeneralInfo(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return computerDetailsService.getGeneralComputerInfo(resourceID);
    }

    /**
     * getAssetSummary is used to get the Asset Summary details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing Asset Summary details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/assetSummary")
    @Produces("application/assetSummary.v1+json")
    public Hashtable getAssetSummary(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return computerDetailsService.getAssetInfo(resourceID);
    }

    /**
     * getOSSummary is used to get the OS Summary details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing OS Summary details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/osInformation")
    @Produces("application/osInformation.v1+json")
    public Hashtable getOSSummary(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return computerDetailsService.getOSSummary(resourceID);
    }

    /**
     * getModernDeviceDetails is used to get the modern device details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing modern device details for particular resource
     */
    @GET
    @CustomerSegmented
    @Path("{resourceID}/modernDevice")
    @Produces("application/modernDevice.v1+json")
    public Hashtable getModernDeviceDetails(@PathParam("resourceID") Long resourceID,@Context ContainerRequestContext requestContext) throws DCAPIException
    {
    	String customerIDStr = (String) requestContext.getProperty("X-Customer");
        	// Same customer mapping as the warranty summary; the full DCUser is passed instead of
        	// only its login ID.
        	Long customerID = ((customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))) ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
    	DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	return computerDetailsService.getModernDeviceDetails(resourceID, customerID, dcUser);
    }

    /**
     * getAvailableHardwares is used to get the available Hardwares names for particular resource
     *
     * @param resourceID
     * @return Hashtable containing available hardwares names for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/availableHardware")
    @Produces("application/availableHardware.v1+json")
    public Hashtable getAvailableHardwares(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        // Available hardware names come from the hardware service, while the hardware summary
        // below comes from computerDetailsService.
        return hardwareDetailsService.getAvailableHardwares(resourceID);
    }

    /**
     * getHardwareSummary is used get the hardware summary details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing hardware summary details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/hardwareSummary")
    @Produces("application/hardwareSummary.v1+json")
    public Hashtable getHardwareSummary(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return computerDetailsService.getHardwareSummary(resourceID);
    }
        
    /**
     * getDiskUsageSummary is used get the disk usage details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing disk usage details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/diskUsageSummary")
    @Produces("application/diskUsageSummary.v1+json")
    public Hashtable getDiskUsageSummary(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return computerDetailsService.getDiskSummary(resourceID);
    }

    /**
     * getHardwareInfo is used get the hardware details for particular type of hardware resource
     *
     * @param resourceID , hardwareType
     * @return Hashtable containing hardware details for particular hardware resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/{hardwareType}")
    @Produces("application/hardwareInfo.v1+json")
    public Hashtable getHardwareInfo(@PathParam("resourceID") Long resourceID, @PathParam("hardwareType") String hardwareType) throws DCAPIException
    {

        // The template {resourceID}/{hardwareType} matches any two-segment GET path. JAX-RS
        // prefers templates with more literal characters, though, so siblings such as summary,
        // software, hardware or bitlocker still go to their own methods. hardwareType therefore
        // only receives segments that no literal path claims, and adding a new literal two-segment
        // GET path takes that segment away from this method.
        return hardwareDetailsService.getHardwareDetails(resourceID, hardwareType);
    }

    /**
     * getHardwareInfo is used get the hardware details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing hardware details for particular resource
     */

    @GET
    @ValidResource
    @Path("{resourceID}/hardware")
    @Produces("application/hardwareInfo.v1+json")
    public Hashtable getHardwareInfo(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {

        // The literal hardware path wins over the {hardwareType} template, so a request for
        // {resourceID}/hardware lands here and never reaches the two-argument overload with
        // hardwareType "hardware".
        return hardwareDetailsService.getHardwareDetails(resourceID);
    }

    /**
     * getSoftwareInfo is used get the software details for particular resource
     *
     * @param resourceID
     * @return Response containing software details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/software")
    @Produces("application/softwareInfo.v1+json")
    public Response getSoftwareInfo(@PathParam("resourceID") Long resourceID,@QueryParam("licensetypefilter") Integer licensetypefilter,
			@QueryParam("accesstypefilter") Integer accesstypefilter,@QueryParam("compliancestatusfilter") Integer compliancestatusfilter,@QueryParam("oscompatibilityfilter") String oscompatibilityfilter,@Context ContainerRequestContext requestContext) throws DCAPIException
    {
    	DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The response starts as 204 No Content and stays so when the service returns null or an
        // empty list. In that case no X-Total-Count header is sent.
        Response response = Response.noContent().build();
        // Absent filter query parameters arrive as null. HashMap accepts null values, while
        // Hashtable.put would throw NullPointerException for them.
        HashMap parameterList = new HashMap();
        parameterList.put("resid",resourceID);
        parameterList.put("licensetypefilter", licensetypefilter);
        parameterList.put("accesstypefilter", accesstypefilter);
        parameterList.put("compliancestatusfilter", compliancestatusfilter);
        parameterList.put("oscompatibilityfilter", oscompatibilityfilter);
        List swList = computerDetailsService.getSoftwareDetails(dcUser.getLoginID(),resourceID,parameterList);
        if (swList != null && !swList.isEmpty()){
        	// X-Total-Count is the size of the list returned in this response, so it counts only
        	// the delivered rows; for 25 rows the header is 25.
        	int totalCount = swList.size();
            response = Response.ok(swList).header("X-Total-Count",totalCount).build();
        }
       return response;
        
        
    }

    /**
     * getBitLockerInfo is used get get the BitLocker details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing BitLocker details for particular resource
     */
    @GET
    @ValidResource(checkCustomerRel = true)
    @Path("{resourceID}/bitlocker")
    @Produces("application/bitlockerInfo.v1+json")
    public Hashtable getBitLockerInfo(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        // All three BitLocker endpoints declare @ValidResource(checkCustomerRel = true), unlike
        // the other resource endpoints in this class.
        return securityDetailsService.getBitLockerInfo(resourceID);
    }

    /**
     * getBitLockerRecoveryKey is used get the BitLocker revoery key for particular resource.
     *
     * @param resourceID, driveName
     * @return Hashtable containing BitLocker recovery key for particular resource
     */
    @GET
    @ValidResource(checkCustomerRel = true)
    @Path("{resourceID}/bitLockerRecoveryKey")
    @Produces("application/bitLockerRecoveryKey.v1+json")
    public Hashtable getBitLockerRecoveryKey(@PathParam("resourceID") Long resourceID,
                                         @QueryParam("driveName") String driveName,@Context ContainerRequestContext requestContext) throws DCAPIException
    {
        DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The caller's DCUser goes to the service together with the drive name. driveName is null
        // when the query parameter is absent.
        return securityDetailsService.getBitLockerRecoveryKey(resourceID, driveName, dcUser);
    }
    
    @GET
    @ValidResource(checkCustomerRel = true)
    @Path("{resourceID}/isRecoveryKeyAccessible")
    @Produces("application/isRecoveryKeyAccessible.v1+json")
    public Hashtable checkRecoveryKeyAccessible(@PathParam("resourceID") Long resourceID,@Context ContainerRequestContext requestContext) throws DCAPIException
    {
    	DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	// Accessibility is asked for the calling DCUser, not only for the resource.
    	return securityDetailsService.checkRecoveryKeyAccessible(resourceID, dcUser);
    }

    /**
     * @param resourceID
     * @return Hashtable containing anti virus details for particular resource
     * @link @see {InventorySecurityDetailsService#getAntiVirusInfo(Long)}
     */
    @GET
    @ValidResource
    @Path("{resourceID}/antivirus")
    @Produces("application/antivirusInfo.v1+json")
    public Hashtable getAntivirusInfo(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return securityDetailsService.getAntiVirusInfo(resourceID);
    }

    /**
     * getMacFirewallInfo is used get the Mac Firewall details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing Mac Firewall details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/macFirewall")
    @Produces("application/macFirewall.v1+json")
    public Hashtable getMacFirewallInfo(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return securityDetailsService.getMacFirewallInfo(resourceID);
    }

    /**
     * getMacFileVault is used to get the Mac FileVault details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing Mac FileVault details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/macFileVault")
    @Produces("application/macFileVault.v1+json")
    public Hashtable getMacFileVault(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return securityDetailsService.getMacFileVaultInfo(resourceID);
    }

    /**
     * getFirewallInfo is used to get the Firewall details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing Firewall details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/firewall")
    @Produces("application/firewallInfo.v1+json")
    public Hashtable getFirewallInfo(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return securityDetailsService.getFirewallInfo(resourceID);
    }

    /**
     * @param resourceID
     * @return Hashtable containing Security details for particular resource
     * @link @see {InventorySecurityDetailsService#getSecurityInfo(Long)}
     */
    @GET
    @ValidResource
    @Path("{resourceID}/security")
    @Produces("application/securityInfo.v1+json")
    public Hashtable getSecurityInfo(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return securityDetailsService.getSecurityInfo(resourceID);
    }

    /**
     * getServiceDetails is used to get the service details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing service details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/service")
    @Produces("application/serviceInfo.v1+json")
    public Hashtable getServiceDetails(@PathParam("resourceID") Long resourceID, @QueryParam("serviceID") Long serviceID) throws DCAPIException
    {
        // serviceID is a boxed Long, so an absent query parameter arrives as null. A non-numeric
        // value fails conversion and JAX-RS answers 404. The same holds for userID, shareID,
        // groupID and auditID below.
        return systemDetailsService.getServicesDetails(resourceID, serviceID);
    }

    /**
     * getUserDetails is used to get the user details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing user details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/user")
    @Produces("application/userInfo.v1+json")
    public Hashtable getUserDetails(@PathParam("resourceID") Long resourceID, @QueryParam("userID") Long userID) throws DCAPIException
    {
        return systemDetailsService.getUserDetails(resourceID, userID);
    }

    /**
     * getShareDetails is used to get the share details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing share details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/share/permissions")
    @Produces("application/shareInfo.v1+json")
    public Hashtable getShareDetails(@PathParam("resourceID") Long resourceID, @QueryParam("shareID") Long shareID) throws DCAPIException
    {
        return systemDetailsService.getShareDetails(resourceID, shareID);
    }

    /**
     * getGroupDetails is used to get the group details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing group details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/group")
    @Produces("application/groupInfo.v1+json")
    public Hashtable getGroupDetails(@PathParam("resourceID") Long resourceID, @QueryParam("groupID") Long groupID) throws DCAPIException
    {
        return systemDetailsService.getGroupDetails(resourceID, groupID);
    }

    /**
     * getScanHistory is used to get the Scan History for particular resource
     *
     * @param resourceID
     * @return Hashtable containing Scan History list.
     */
    @GET
    @ValidResource
    @Path("{resourceID}/scanHistory")
    @Produces("application/scanHistoryInfo.v1+json")
    public Hashtable getScanHistory(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return historyDetailsService.getHistory(resourceID);
    }

    /**
     * getScanHistoryDetails is used to get the Scan History details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing Scan History details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/history")
    @Produces("application/scanHistoryDetailInfo.v1+json")
    public Hashtable getScanHistoryDetails(@PathParam("resourceID") Long resourceID, @QueryParam("auditID") Long auditID) throws DCAPIException
    {
        return historyDetailsService.getScanHistoryDetails(resourceID, auditID);
    }

    /**
     * Close Alert Message
     * <p>
     *
     * @param alertType type of the alert to close
     * @return Hashtable containing either status as success or failure
     * @responseMessage 200 (OK) : Successful
     */
    @DELETE
    @ValidResource
    @Path("{resourceID}/alertMessage")
    @Produces("application/deleteAlertMessage.v1+json")
    @Consumes("application/deleteAlertMessage.v1+json")
    public Hashtable closeAlertMessage(@QueryParam("alertType") String alertType,@Context ContainerRequestContext requestContext)
    {
        // The resourceID path segment is not bound to a parameter, so the status update is keyed
        // only by the caller's login ID and alertType.
        DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return computerDetailsService.updateAlertMessageStatus(dcUser.getLoginID(),alertType);
    }

    /**
     * Get file summary details
     *
     * @return file summary details
     */
    @GET
    @ValidResource
    @Path("{resourceID}/fileScanDetails")
    @Produces("application/fileScanDetails.v1+json")
    public Hashtable getFileSummaryDetails(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return computerDetailsService.getFileSummaryDetails(resourceID);
    }

    /**
     * Get Managed Computer groups
     *
     * @param resourceID request parameter.
     *                   <pre></pre>
     * @return Hashtable List of groups.
     * @responseMessage 200 (OK) : Successful
     */
    @GET
    @ValidResource
    @Path("{resourceID}/groups")
    @Produces("application/groupList.v1+json")
    public Hashtable getGroupsList(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return computerDetailsService.getAvailableGroups(resourceID);
    }

    /**
     * Get USB audit data availability
     *
     * @return USB audit data availability
     */
    @GET
    @ValidResource
    @Path("{resourceID}/usbAudit/count")
    @Produces("application/usbAuditDataAvailability.v1+json")
    public Hashtable getUsbAuditDataAvailability(@PathParam("resourceID") Long resourceID)
    {
        return computerDetailsService.getUsbAuditDataAvailability(resourceID);
    }

    /**
     * Initiate system scan
     *
     * @return
     * @responseMessage 200 (OK) : Successful
     */
    @POST
    @CustomerSegmented
    @Path("scan")
    @Produces("application/scanStatus.v1+json")
    @Consumes("application/inventoryScan.v1+json")
    public Hashtable initiateInventoryScan(@Context ContainerRequestContext requestContext,Map postData) throws DCAPIException
    {

        // postData is the request body deserialized into a raw Map, and its keys are interpreted
        // by scanSystems.
        DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // A concrete numeric customer ID is required. "all" or a missing property makes parseLong
        // throw NumberFormatException.
        Long   customerID        = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return computerDetailsService.scanSystems(postData, dcUser, customerID);
    }

    /**
     * Stop the ongoing Inventory scan
     * <p/>
     *
     *
     * @return
     * @responseMessage 200 (OK) : Successful
     */
    @POST
    @CustomerSegmented
    @Path("scan/stop")
    @Produces("application/scanStopStatus.v1+json")
    @Consumes("application/stopInventoryScan.v1+json")
    public Hashtable stopOnGoingInventoryScan(@Context ContainerRequestContext requestContext)
    {
        // Stopping is scoped only by customer ID, with no user or resource passed. "all" or a
        // missing value throws NumberFormatException.
        Long   customerID        = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return computerDetailsService.stopInventoryScan(customerID);
    }

    /**
     * Check whether the given systems include WAN computers
     * <p/>
     *
     * @return
     * @responseMessage 200 (OK) : Successful
     */
    @POST
    @CustomerSegmented
    @Path("scan/isWanComputer")
    @Produces("application/isWanComputerStatus.v1+json")
    @Consumes("application/isWanComputer.v1+json")
    public Hashtable isWanComputer(@Context ContainerRequestContext requestContext,Map postData) throws DCAPIException
    {

        DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Same customer rule as the scan endpoint: a concrete numeric ID, with "all" or absence
        // throwing NumberFormatException.
        Long   customerID        = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return computerDetailsService.hasWanComputers(postData, dcUser.getLoginID(), customerID);
    }

    /**
     * get Scan status
     * <p/>
     *
     * @return
     * @responseMessage 200 (OK) : Successful
     */
    @POST
    @CustomerSegmented
    @Path("scan/status")
    @Produces("application/scanStatus.v1+json")
    @Consumes("application/scanStatus.v1+json")
    public Hashtable getScanStatus(@Context ContainerRequestContext requestContext,Map postData)
    {
        DCUser dcUser            = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The body is passed through as a raw Map together with the login ID and a concrete
        // numeric customer ID. "all" or absence throws NumberFormatException.
        Long   customerID        = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return computerDetailsService.getScanStatus(postData, dcUser.getLoginID(), customerID);
    }

    /**
     * getCertificateStoreScanStatus  Api is used to get the scan status for certificate store for particular resource
     * <p>
     *
     * @param resourceID : Unique resource identifier
     * @return Response of the request
     */
    @GET
    @ValidResource
    @Path("{resourceID}/certificate/storeScanStatus")
    @Produces("application/certificateStoreScanStatus.v1+json")
    public Hashtable getCertificateStoreScanStatus(@PathParam("resourceID") Long resourceID)
    {
        return computerDetailsService.getCertificateStoreScanStatus(resourceID);
    }

    /**
     * Get available services
     * <p>
     *
     * @param searchString request parameter.
     *                     <pre></pre>
     * @param offset       request parameter.
     *                     <pre></pre>
     * @param limit        request parameter.
     *                     <pre></pre>
     * @return List of services.
     * @responseMessage 200 (OK) : Successful
     * @responseMessage 400 (Bad Request) : Missing customer ID header.
     */
    @GET
    @CustomerSegmented
    @Path("services")
    @Produces("application/services.v1+json")
    public List getServices(@Context ContainerRequestContext requestContext,@QueryParam("searchString") String searchString,
                              @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit)
    {
        String              customerIDStr = (String) requestContext.getProperty("X-Customer");
        // The customer is mandatory only on an MSP setup. There, a missing X-Customer property
        // ends the request with 400 Bad Request and CUSTOMER_HEADER_MISSING before any lookup.
        if (customerIDStr == null && CustomerInfoUtil.getInstance().isMSP()) {
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CUSTOMER_HEADER_MISSING, "dc.rest.customer_header.missing", new String[0]));
        }
        // A missing property, reachable only outside MSP, falls back to the default customer.
        // "all" in any case gives null, meaning no single customer. Otherwise the value is parsed:
        // "7" gives 7, and non-numeric text throws NumberFormatException.
        Long customerID      = (customerIDStr != null)?(customerIDStr.equalsIgnoreCase("all")) ? null : Long.valueOf(Long.parseLong(customerIDStr)):CustomerInfoUtil.getInstance().getDefaultCustomer();
        DCUser              dcUser  = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return computerDetailsService.getAllServices(customerID,searchString,offset,limit,dcUser.getLoginID());
    }

    /**
     * Get all groups
     * <p>
     *
     * @param searchString request parameter.
     *                     <pre></pre>
     * @param offset       request parameter.
     *                     <pre></pre>
     * @param limit        request parameter.
     *                     <pre></pre>
     * @return List of groups.
     * @responseMessage 200 (OK) : Successful
     * @responseMessage 400 (Bad Request) : Missing customer ID header.
     */
    @GET
    @CustomerSegmented
    @Path("groups")
    @Produces("application/groups.v1+json")
    public List getGroups(@Context ContainerRequestContext requestContext,@QueryParam("searchString") String searchString,
                          @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) throws DCAPIException
    {
        String              customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Same customer rules as getServices: MSP requires the value, otherwise the default
        // customer is used.
        if (customerIDStr == null && CustomerInfoUtil.getInstance().isMSP()) {
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CUSTOMER_HEADER_MISSING, "dc.rest.customer_header.missing", new String[0]));
        }
        Long customerID      = (customerIDStr != null)?(customerIDStr.equalsIgnoreCase("all")) ? null : Long.valueOf(Long.parseLong(customerIDStr)):CustomerInfoUtil.getInstance().getDefaultCustomer();
        DCUser              dcUser  = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return computerDetailsService.getAllGroups(customerID,searchString,offset,limit,dcUser.getLoginID());
    }

    /**
     * Get all certificates
     * <p>
     *
     * @param searchString request parameter.
     *                     <pre></pre>
     * @param offset       request parameter.
     *                     <pre></pre>
     * @param limit        request parameter.
     *                     <pre></pre>
     * @return List of certificates.
     * @responseMessage 200 (OK) : Successful
     * @responseMessage 400 (Bad Request) : Missing customer ID header.
     */
    @GET
    @CustomerSegmented
    @Path("certificates")
    @Produces("application/certificates.v1+json")
    public List getCertificates(@Context ContainerRequestContext requestContext,@QueryParam("searchString") String searchString,
                          @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) throws DCAPIException
    {
        String              customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Same customer rules as getServices: MSP requires the value, otherwise the default
        // customer is used.
        if (customerIDStr == null && CustomerInfoUtil.getInstance().isMSP()) {
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CUSTOMER_HEADER_MISSING, "dc.rest.customer_header.missing", new String[0]));
        }
        Long customerID      = (customerIDStr != null)?(customerIDStr.equalsIgnoreCase("all")) ? null : Long.valueOf(Long.parseLong(customerIDStr)):CustomerInfoUtil.getInstance().getDefaultCustomer();
        DCUser              dcUser  = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return computerDetailsService.getAllCertificates(customerID,searchString,offset,limit,dcUser.getLoginID());
    }

    /**
     * Get modern management details
     * <p>
     *
     * @param resourceID
     * @return Map containing Modern Management details for particular resource
     */
    @GET
    @ValidResource
    @CustomerSegmented
    @Path("{resourceID}/modernManagementDetails")
    @Produces("application/modernManagementDetails.v1+json")
    public Map getModernManagementDetails(@PathParam("resourceID") Long resourceID,
                                              @Context ContainerRequestContext containerRequestContext) throws DCAPIException
    {
    	String customerIDStr          = (String) containerRequestContext.getProperty("X-Customer");
    	// Long.valueOf parses the property strictly, so "all" or a missing value throws
    	// NumberFormatException. This endpoint needs one concrete customer ID.
    	Long   customerID             = Long.valueOf(customerIDStr);
        return computerDetailsService.getModernManagementDetails(resourceID,customerID);
    }
    
    /**
     * getVirtualMachineProcessorInfo is used to get the virtual machine processor details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing virtual machine details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/VMProcessorUsageDetails")
    @Produces("application/VMProcessorUsageDetails.v1+json")
    public Hashtable getVirtualMachineProcessorInfo(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return virtualMachineDetailsService.getVirtualMachineProcessorInfo(resourceID);
    }  
    
    /**
     * getVirtualMachineMemoryInfo is used to get the virtual machine memory details for particular resource
     *
     * @param resourceID
     * @return Hashtable containing virtual machine details for particular resource
     */
    @GET
    @ValidResource
    @Path("{resourceID}/VMMemoryUsageDetails")
    @Produces("application/VMMemoryUsageDetails.v1+json")
    public Hashtable getVirtualMachineMemoryInfo(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        return virtualMachineDetailsService.getVirtualMachineMemoryInfo(resourceID);
    }


    /**
     * @param resourceID,    resourceName, domainName
     * @return Hashtable containing Computer summary details
     */
    @GET
    @Path("computerSummary")
    @Produces("application/computerSummary.v1+json")
    public Hashtable getInvComputerSummary(@Context ContainerRequestContext requestContext,
                                           @QueryParam("resourceID") Long resourceID, @QueryParam("resourceName") String resourceName,
                                           @QueryParam("domainName") String domainName) throws DCAPIException
    {
        // resourceID is a query parameter here, not a path segment, and the method carries no
        // @ValidResource. The computer may be named by ID or by name and domain; all three are
        // optional and null when absent.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return computerDetailsService.getComputerSummary(resourceID, resourceName, domainName, dcUser.getLoginID());
    }

    @GET
    @Path("warrantyDetails")
    @Produces("application/warrantyDetails.v1+json")
    public Hashtable getWarrantyDetails(@Context ContainerRequestContext requestContext,
                                        @QueryParam("resourceID") Long resourceID,
                                        @QueryParam("resourceName") String resourceName,
                                        @QueryParam("domainName") String domainName) throws DCAPIException {
        // Takes the same lookup inputs as getInvComputerSummary, so the same null rules apply.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return computerDetailsService.getWarrantyDetails(resourceID, resourceName, domainName, dcUser.getLoginID());
    }

}
