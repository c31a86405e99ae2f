/*
 * Serves the inventory REST API under the "inventory" path, with each endpoint returning a
 * Hashtable, list or boolean serialized under its own versioned JSON media type. Most handlers
 * follow one pattern: read the "X-Customer" request property and the DCUser principal, apply a
 * permission check, then delegate to InventoryService, InvScopedAlertsService or a static
 * inventory utility. Customer handling varies: some endpoints map "all" or a missing value to a
 * null customer, others parse the value directly and so need a numeric ID. Permission failures are
 * thrown as DCAPIException with UNAUTHORIZED status. The target-scoped alert endpoints also depend
 * on the INV_NEW_ALERTS_FLOW feature parameter.
 */
package com.me.dc.inventory.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvFileScanUtil;
import com.adventnet.sym.server.inventory.InvSecurityUtil;
import com.adventnet.sym.server.inventory.InvSummaryGenerator;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.usb.USBDataUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.annotations.ValidScheduledTask;
import com.me.dc.inventory.api.v1.service.InvScopedAlertsService;
import com.me.dc.inventory.api.v1.service.InventoryService;
import com.me.dc.inventory.core.csv.CSVImportType;
import com.me.dc.inventory.core.csv.CSVImporter;
import com.me.dc.inventory.factory.InvFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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

import org.apache.commons.io.IOUtils;

@Path("inventory")
public class InventoryContoller {
	/**
	 * Built once per controller instance by the factory and shared by every handler below that
	 * delegates general inventory work.
	 */
	InventoryService inventoryService = InvFactoryProvider.getInventoryServiceImpl();
	/**
	 * Alert service for the target-scoped endpoints, the INV_NEW_ALERTS_FLOW checks and the custom
	 * group and RO list lookups.
	 */
	InvScopedAlertsService invScopedAlertsService = new InvScopedAlertsService();
    /**
     * Returns the BitLocker detail rows for one resource, taken from InvSecurityUtil as a list of
     * row lists.
     */
    @Path("bitLockers/{resourceID}")
    @ValidResource
    @GET
    public List<List> getBitLockerStatus(@PathParam("resourceID") Long resourceID) {
        try {
            return InvSecurityUtil.getParentBitlockerDetailsList(resourceID);
        } catch (Exception ex) {
            // Any failure in the lookup becomes a 500 with the DC internal-error code, wrapped in
            // WebApplicationException so JAX-RS sends the DC error body rather than a raw
            // exception.
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]));
        }
    }

    /**
     * Starts home-page summary generation for the caller, taking either the queued path or the
     * direct generator call depending on a stored inventory parameter.
     */
    @Path("generateInventoryHomeSummary")
    @POST
    @Produces("application/generateInventoryHomeSummary.v1+json")
    @Consumes("application/generateInventoryHomeSummary.v1+json")
    @CustomerSegmented
    public Hashtable generateInventoryHomeSummary(@Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) {

        String customerIDStr = (String)requestContext.getProperty("X-Customer");
        Long customerID = null;
        // A value of "all", in any letter case, leaves customerID null for the summary call; any
        // other value must be numeric, or Long.parseLong throws NumberFormatException before any
        // work starts.
        if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
            customerID = Long.parseLong(customerIDStr);
        }

        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long loginID=dcUser.getLoginID();
        // Computed once and reused to choose the operation type of the queued task.
        boolean isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginID);
        Hashtable hashtable = new Hashtable();
        // Boolean.parseBoolean is true only for the text "true" ignoring case, so a missing or
        // differently spelled parameter selects the direct generator branch.
        boolean isOptimized = Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"));
        if (isOptimized) {
            try {
                new InvUtil();
                Properties props = new Properties();
                // The queued task receives operation type 6141 for users who manage all computers
                // and 6142 for everyone else, plus the technician and customer IDs; customerID may
                // be null here when the header was "all".
                if (isAdmin) {
                    props.put("operationType", Integer.valueOf(6141));
                } else {
                    props.put("operationType", Integer.valueOf(6142));
                }
                props.put("technicianID", loginID);
                props.put("customerID", customerID);
                InvUtil.executeAsAsynTask(props);
                // This branch reports failure only when building or queueing the task throws;
                // success means the task was handed off, not that the summary exists yet.
                hashtable.put("status", "Home Page Summary Generation Initiated Successfully");
            } catch (Exception e) {
                hashtable.put("status", "Home Page Summary Generation failed");
            }
        } else {
            // The direct branch passes dcUser.isAdminUser() instead of the managing-all-computers
            // flag used above, and has no catch, so a generator exception propagates to the
            // framework instead of producing a "failed" status.
            boolean isMSPFlow = CustomerInfoUtil.getInstance().isMSP();
            InvSummaryGenerator.generateSummaryForHomePage(customerID, loginID, dcUser.isAdminUser(), isMSPFlow);
            hashtable.put("status", "Home Page Summary Generation Initiated Successfully");
        }
        return hashtable;
    }
    
    /**
     * Reports whether summary generation is running and whether the stored summary is current, as
     * string flags.
     */
    @Path("summaryGenerationStatus")
    @GET
    @Produces("application/summaryGenerationStatus.v1+json")
    @CustomerSegmented
    public Hashtable getSummaryGenerationStatus(@Context ContainerRequestContext requestContext,@Context SecurityContext securityContext) {
        Hashtable hashtable = new Hashtable();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long loginID = dcUser.getLoginID();
        String customerIDStr = (String)requestContext.getProperty("X-Customer");
        Long customerID = null;
        if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
            customerID = Long.parseLong(customerIDStr);
        }
        // Values are strings, "true"/"false" for inProgress and "Yes"/"No" for isSummaryUpToDate,
        // so clients must compare text rather than read JSON booleans.
        hashtable.put("inProgress", (inventoryService.isSummaryGenerationInProgress(DCCoreUserHandler.isUserManagingAllComputers(loginID), loginID)) ? "true" : "false");
        // The up-to-date check is scoped by the managing-all-computers flag, login, MSP mode and
        // customer; customerID is null when the header was "all".
        hashtable.put("isSummaryUpToDate", (InvDBUtil.isInvSummaryUpToDate(Boolean.valueOf(DCCoreUserHandler.isUserManagingAllComputers(loginID)), dcUser.getLoginID(), CustomerInfoUtil.getInstance().isMSP(), customerID)) ? "Yes" : "No");
        return hashtable;
    }
    
    /**
     * Answers whether a file scan schedule exists for the customer and user, as "Yes" or "No".
     */
    @Path("fileScanConfigured")
    @GET
    @Produces("application/fileScanConfigured.v1+json")
    @CustomerSegmented
    public Hashtable isFileScanConfigured(@Context ContainerRequestContext requestContext,@Context SecurityContext securityContext) {
        Hashtable hashtable = new Hashtable();
        String customerIDStr = (String)requestContext.getProperty("X-Customer");
        Long customerID = null;
        if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
            customerID = Long.parseLong(customerIDStr);
        }

        // In MSP mode a missing header or "all" is rejected as a missing X-Customer header;
        // outside MSP mode a null customer goes on to the schedule lookup.
        if (customerID == null && CustomerInfoUtil.getInstance().isMSP()) {
            throw new WebApplicationException(DCAPIResponse.missingHeaderErrorResponse("X-Customer"));
        }

        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        try {
            if (new InvFileScanUtil().isFileScanScheduleConfiguredForCustomer(customerID, dcUser.getLoginID())) {
                hashtable.put("status", "Yes");
            } else {
                hashtable.put("status", "No");
            }
        } catch (DataAccessException e) {
            // A database access failure is printed and reported as "No", so callers cannot tell
            // "not configured" from "lookup failed".
            e.printStackTrace();
            hashtable.put("status", "No");
        }
        return hashtable;
    }

    /**
     * Reports whether any inventory scan has completed for the customer; "all" passes a null
     * customer to the check.
     */
    @Path("inventoryScan")
    @GET
    @Produces("application/inventoryScan.v1+json")
    @CustomerSegmented
    public Hashtable inventoryScanDone(@Context ContainerRequestContext requestContext) {
        Hashtable hashtable = new Hashtable();
        
        String customerIDStr = (String)requestContext.getProperty("X-Customer");
        Long customerID = null;
        if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
            customerID = Long.parseLong(customerIDStr);
        }
        hashtable.put("isInventoryScanDone", (InvDBUtil.isInventoryScanDone(customerID)) ? "Yes" : "No");
        return hashtable;
    }

    /**
     * Dismisses an alert for the calling technician by storing "false" under the technician
     * parameter named by alertType.
     */
    @Path("alertMessage")
    @DELETE
    @Produces("application/deleteAlertMessage.v1+json")
    @Consumes("application/deleteAlertMessage.v1+json")
    public Hashtable closeAlertMessage(@QueryParam("alertType") String alertType,@Context ContainerRequestContext requestContext) {
            DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
            Hashtable status = new Hashtable();
            // Keyed by login ID, so dismissing affects only this technician; the status is
            // "success" whenever the update call returns normally.
            InvDBUtil.updateInvTechnicianParameter(dcUser.getLoginID(), alertType, "false");
            status.put("status", "success");
        return status;
    }             
    
    /**
     * Returns scan settings, choosing the customer by deployment mode.
     */
    @Path("scanSettings")
    @GET
    @Produces("application/scanSettings.v1+json")
    @CustomerSegmented
    public Hashtable getScanSettings(@Context ContainerRequestContext requestContext) {
        Long customerId = null;
        // Only MSP mode reads the header, and there it must be a numeric ID; other deployments
        // ignore the header and use the default customer, so an "all" header cannot break this
        // path.
        if(CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String)requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        }
        else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        return inventoryService.getScanSettings(customerId);
    } 

    /**
     * Saves scan settings from the request map after confirming the caller manages all computers;
     * the customer is resolved by mode as in the GET handler.
     */
    @Path("scanSettings")
    @PUT
    @Produces("application/scanSettings.v1+json")
    @Consumes("application/scanSettings.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Hashtable postScanSettings(@Context ContainerRequestContext requestContext, @Context SecurityContext securityContext,Map scanSettingsData) throws DCAPIException {
        Long customerId = null;
        if(CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String)requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        }
        else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }

        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        boolean isUserMgdAllComputers = DMUserHandler.isUserManagingAllComputers(dcUser.getLoginID());
        // Optional.of(true).filter keeps the value and passes, while false is filtered out and
        // orElseThrow raises the 401, so only users managing all computers reach the save.
        Optional.of(isUserMgdAllComputers).filter(isManaged -> isManaged).orElseThrow(() ->  new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]));
        return inventoryService.saveScanSettings(customerId,scanSettingsData);
    }

   

    /**
     * Reports whether USB reporting is enabled for the customer, as the string "true" or "false".
     */
    @Path("usbAuditTrackingEnableStatus")
    @GET
    @Produces("application/usbAuditTrackingEnableStatus.v1+json")
    @CustomerSegmented
    public Hashtable getUSBAuditTrackingStatus(@Context ContainerRequestContext requestContext) {
        Hashtable hashtable = new Hashtable();
        String customerIDStr = (String)requestContext.getProperty("X-Customer");
        // Long.valueOf requires a numeric header; "all" or a missing value throws
        // NumberFormatException here.
        Long customerID = Long.valueOf(customerIDStr);
        Properties isUsbEnabled = USBDataUtil.getInstance().getUsbSettings(customerID);
        // USB_REPORT_ENABLED must be present as a Boolean in the returned settings, because
        // unboxing a null value throws.
        hashtable.put("status", Boolean.toString(((Boolean) isUsbEnabled.get("USB_REPORT_ENABLED")).booleanValue()));
        return hashtable;
    }

    /**
     * Returns software metering status; "all" or a missing header passes a null customer to the
     * service.
     */
    @Path("softwareMeteringSettings")
    @GET
    @Produces("application/softwareMeteringSettings.v1+json")
    @CustomerSegmented
    public Hashtable getMeteringEnabledStatus(@Context ContainerRequestContext requestContext) {
        String customerIDStr = (String)requestContext.getProperty("X-Customer");
        Long customerID = null;
        if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
            customerID = Long.parseLong(customerIDStr);
        }
        return inventoryService.getMeteringEnabledStatus(customerID);
    }

    /**
     * Sets metering status for a customer from the path segment, which is passed to the service as
     * raw text.
     */
    @Path("softwareMeteringSettings/{status}")
    @POST
    @Produces("application/settingsEnableStatus.v1+json")
    @Consumes("application/settingsEnable.v1+json")
    @CustomerSegmented
    public Hashtable updateMeteringEnabledStatus(@Context ContainerRequestContext requestContext,@PathParam("status") String status) {
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        return inventoryService.updateMeteringEnabledStatus(customerID,status);
    }

    /**
     * Returns the next scheduled scan time for the user and customer without a task ID.
     */
    @Path("scheduleScan/nextExecutionTime")
    @GET
    @Produces("application/nextScanExecutiontiming.v1+json")
    @CustomerSegmented
    public Hashtable getNextExecutionTime(@Context ContainerRequestContext requestContext,@QueryParam("scanType") String scanType) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        return inventoryService.getNextScheduleTime(dcUser,customerID);
    }

    /**
     * Returns the next execution time for one scheduled task; the header is still parsed, so a
     * non-numeric customer fails before the lookup, but only taskID reaches the service.
     */
    @Path("scheduleScan/{taskID}/nextExecutionTime")
    @ValidScheduledTask
    @GET
    @Produces("application/nextScanExecutiontiming.v1+json")
    @CustomerSegmented
    public Hashtable getNextExecutionTime(@Context ContainerRequestContext requestContext,@DefaultValue("0") @PathParam("taskID") final Long taskID) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        final Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        return inventoryService.getNextScheduleTime(taskID);
    }

    /**
     * Returns schedule details without naming a task.
     */
    @Path("scheduleScan")
    @GET
    @Produces("application/getScheduleScanInfo.v1+json")
    @CustomerSegmented
    public Hashtable getScheduleScanInfo(@Context ContainerRequestContext requestContext,@QueryParam("scanType") String scanType,@Context HttpServletRequest servletRequest) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        // Passes 0L where the task-specific route passes its taskID, so both routes share a single
        // service method.
        return inventoryService.getScheduleScanInfo(scanType,dcUser,customerID,0L,servletRequest);
    }

    @Path("scheduleScan/{taskID}")
    @GET
    @Produces("application/getScheduleScanInfo.v1+json")
    @ValidScheduledTask
    @CustomerSegmented
    public Hashtable getScheduleScanInfo(@Context ContainerRequestContext requestContext,@QueryParam("scanType") String scanType,@Context HttpServletRequest servletRequest,@DefaultValue("0") @PathParam("taskID") final Long taskID) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        final Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        return inventoryService.getScheduleScanInfo(scanType,dcUser,customerID,taskID,servletRequest);
    }

    /**
     * Looks up the job ID behind a scheduled task, allowed only for users who manage all
     * computers.
     */
    @Path("scheduleScan/jobID/{taskID}")
    @GET
    @Produces("application/getScheduleScanJobID.v1+json")
    @ValidScheduledTask
    @CustomerSegmented
    public Hashtable getScheduleScanJobID(@Context ContainerRequestContext requestContext,@QueryParam("scanType") String scanType,@Context HttpServletRequest servletRequest,@DefaultValue("0") @PathParam("taskID") final Long taskID) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        final Long technicianID = dcUser.getLoginID();
        final Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        final Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        // isAdmin is a Boolean, unboxed for the test; any user who does not manage all computers
        // gets a 401.
        if(isAdmin) {
            return inventoryService.getScheduleScanJobID(taskID,customerID);
        }
        else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    /**
     * Returns a job summary by job ID, with the same managing-all-computers gate as the job-ID
     * lookup; no customer header is read.
     */
    @Path("scheduleScan/jobSummary/{jobID}")
    @GET
    @Produces("application/getScheduleScanJobSummary.v1+json")
    @CustomerSegmented
    public Hashtable getScheduleScanJobSummary(@Context ContainerRequestContext requestContext,@Context HttpServletRequest servletRequest,@DefaultValue("0") @PathParam("jobID") final Long jobID) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        final Long technicianID = dcUser.getLoginID();
        final Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        if(isAdmin) {
            return inventoryService.getScheduleJobSummary(jobID);
        }
        else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    /**
     * Reports whether a schedule of the given scan type exists for the user and customer.
     */
    @Path("scheduleScan/isConfigured")
    @GET
    @Produces("application/isConfigured.v1+json")
    @CustomerSegmented
    public Hashtable isconfigured(@Context ContainerRequestContext requestContext,@QueryParam("scanType") String scanType) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        return inventoryService.isConfigured(scanType,dcUser,customerID);
    }

    /**
     * Enables the schedule for a scan type; file scans need an extra access check first.
     */
    @Path("scheduleScan/enable")
    @POST
    @Produces("application/enableStatus.v1+json")
    @Consumes("application/enableSchedule.v1+json")
    @CustomerSegmented
    public Hashtable enableSchedule(@Context ContainerRequestContext requestContext,@QueryParam("scanType") String scanType) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        // Only scanType "filescan", compared ignoring case, triggers the file-scan access check;
        // null or any other type goes straight to the service, and the same gate guards each
        // schedule mutator below.
        if( (scanType != null) && ("filescan".equalsIgnoreCase(scanType)) ) {
            if( ! InvUtil.checkifScheduleFileScanAccessible(dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }
        return inventoryService.enableSchedule(scanType,dcUser,customerID);
    }
    
    /**
     * Enables one scheduled task by ID after the same file-scan gate; the service receives only
     * the task ID.
     */
    @Path("scheduleScan/{taskID}/enable")
    @POST
    @Produces("application/enableStatus.v1+json")
    @Consumes("application/enableSchedule.v1+json")
    @ValidScheduledTask
    @CustomerSegmented
    public Hashtable enableSchedule(@Context ContainerRequestContext requestContext,@QueryParam("scanType") String scanType,@PathParam("taskID") final Long taskID) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if( (scanType != null) && ("filescan".equalsIgnoreCase(scanType)) ) {
            if( ! InvUtil.checkifScheduleFileScanAccessible(dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }
        return inventoryService.enableSchedule(taskID);
    }

    /**
     * Disables the schedule for a scan type, using the user and customer as the key.
     */
    @Path("scheduleScan/disable")
    @POST
    @Produces("application/disableStatus.v1+json")
    @Consumes("application/disableSchedule.v1+json")
    @CustomerSegmented
    public Hashtable disableSchedule(@Context ContainerRequestContext requestContext, @QueryParam("scanType") String scanType) throws  DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if( (scanType != null) && ("filescan".equalsIgnoreCase(scanType)) ) {
            if( ! InvUtil.checkifScheduleFileScanAccessible(dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }
        return inventoryService.disableSchedule(scanType,dcUser,customerID);
    }

    /**
     * Disables one scheduled task; unlike the enable route, the servlet request is forwarded with
     * the task ID.
     */
    @Path("scheduleScan/{taskID}/disable")
    @POST
    @Produces("application/disableStatus.v1+json")
    @Consumes("application/disableSchedule.v1+json")
    @ValidScheduledTask
    @CustomerSegmented
    public Hashtable disableSchedule(@Context ContainerRequestContext requestContext,@Context HttpServletRequest servletRequest,@QueryParam("scanType") String scanType,@PathParam("taskID") final Long taskID) throws  DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if( (scanType != null) && ("filescan".equalsIgnoreCase(scanType)) ) {
            if( ! InvUtil.checkifScheduleFileScanAccessible(dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }
        return inventoryService.disableSchedule(taskID,servletRequest);
    }

    /**
     * Deletes the schedule for a scan type, keyed by the caller's login ID and customer.
     */
    @Path("scheduleScan")
    @DELETE
    @Produces("application/deleteStatus.v1+json")
    @Consumes("application/deleteSchedule.v1+json")
    @CustomerSegmented
    public Hashtable deleteSchedule(@Context ContainerRequestContext requestContext,@QueryParam("scanType") String scanType) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if( (scanType != null) && ("filescan".equalsIgnoreCase(scanType)) ) {
            if( ! InvUtil.checkifScheduleFileScanAccessible(dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }
        return inventoryService.deleteSchedule(scanType,dcUser.getLoginID(),customerID);
    }


    /**
     * Deletes one scheduled task by ID after the file-scan gate.
     */
    @Path("scheduleScan/{taskID}")
    @DELETE
    @Produces("application/deleteStatus.v1+json")
    @Consumes("application/deleteSchedule.v1+json")
    @ValidScheduledTask
    @CustomerSegmented
    public Hashtable deleteSchedule(@Context ContainerRequestContext requestContext,@QueryParam("scanType") String scanType,@PathParam("taskID") final Long taskID) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if( (scanType != null) && ("filescan".equalsIgnoreCase(scanType)) ) {
            if( ! InvUtil.checkifScheduleFileScanAccessible(dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }
        return inventoryService.deleteSchedule(taskID);
    }

    /**
     * Updates schedule values for a scan type from the request body map.
     */
    @Path("scheduleScan")
    @PUT
    @Produces("application/updateStatus.v1+json")
    @Consumes("application/updateScheduleValues.v1+json")
    @CustomerSegmented
    public Hashtable updateScheduleValues(@Context ContainerRequestContext requestContext,@Context HttpServletRequest servletRequest,Map postData,@QueryParam("scanType") String scanType) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if( (scanType != null) && ("filescan".equalsIgnoreCase(scanType)) ) {
            if( ! InvUtil.checkifScheduleFileScanAccessible(dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }

        // A null task ID selects the scan-type-level schedule; the task route below passes its
        // path ID into the same service method.
        return inventoryService.updateScheduleValues(dcUser,customerID,postData,scanType,null,servletRequest);
    }

    /**
     * Updates values of one scheduled task; taskID goes to the same service method the untargeted
     * update uses.
     */
    @Path("scheduleScan/{taskID}")
    @PUT
    @Produces("application/updateStatus.v1+json")
    @Consumes("application/updateScheduleValues.v1+json")
    @ValidScheduledTask
    @CustomerSegmented
    public Hashtable updateScheduleValues(@Context ContainerRequestContext requestContext,@Context HttpServletRequest servletRequest,Map postData,@QueryParam("scanType") String scanType,@PathParam("taskID") final Long taskID) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if( (scanType != null) && ("filescan".equalsIgnoreCase(scanType)) ) {
            if( ! InvUtil.checkifScheduleFileScanAccessible(dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }

        return inventoryService.updateScheduleValues(dcUser,customerID,postData,scanType,taskID,servletRequest);
    }

    /**
     * Creates a schedule through POST, using the same service method as the update.
     */
    @Path("scheduleScan")
    @POST
    @Produces("application/addStatus.v1+json")
    @Consumes("application/addScheduleValues.v1+json")
    @CustomerSegmented
    public Hashtable addSchedule(@Context ContainerRequestContext requestContext,@Context HttpServletRequest servletRequest,Map postData,@QueryParam("scanType") String scanType) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if( (scanType != null) && ("filescan".equalsIgnoreCase(scanType)) ) {
            if( ! InvUtil.checkifScheduleFileScanAccessible(dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }

        // Identical to the untargeted PUT call, null task ID included, so whether a schedule is
        // added or overwritten is decided inside updateScheduleValues, not by the HTTP method.
        return inventoryService.updateScheduleValues(dcUser,customerID,postData,scanType,null,servletRequest);
    }

    /**
     * Lists custom reports visible to the caller; no customer is read.
     */
    @Path("customReports")
    @GET
    @Produces("application/getCustomReports.v1+json")
    @CustomerSegmented
    public ArrayList getCustomReports(@Context ContainerRequestContext requestContext) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return inventoryService.getCustomReports(dcUser);
    }

    /**
     * Returns alert configuration for the user and customer.
     */
    @Path("configureAlerts")
    @GET
    @Produces("application/getConfigureAlerts.v1+json")
    @CustomerSegmented
    public Hashtable getConfigureAlerts(@Context ContainerRequestContext requestContext) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        // In SAS mode the SDP_ALERTS_DISABLE message is hidden before the configuration is
        // fetched.
        if (CustomerInfoUtil.isSAS()) {
            MessageProvider.getInstance().hideMessage("SDP_ALERTS_DISABLE");
        }
        return inventoryService.getConfigureAlerts(dcUser,customerID);
    }

    /**
     * Saves alert configuration from the request map for the user and customer.
     */
    @Path("configureAlerts")
    @PUT
    @Produces("application/updateConfigureAlertsStatus.v1+json")
    @Consumes("application/updateConfigureAlerts.v1+json")
    @CustomerSegmented
    public Hashtable updateConfigureAlerts(@Context ContainerRequestContext requestContext, Map postData) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        return inventoryService.updateConfigureAlerts(dcUser, customerID, postData);
    }

    /**
     * Returns a bare boolean rather than a status map, so the response body is just true or false.
     */
    @Path("isAlertsConfigured")
    @GET
    @Produces("application/alertsConfiguredStatus.v1+json")
    @CustomerSegmented
    public boolean isAlertsConfigured(@Context ContainerRequestContext requestContext) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        return inventoryService.isAlertsConfigured(dcUser, customerID);
    }
    
    /**
     * Reports whether a mail server is configured; the result is global, with no user or customer
     * input.
     */
    @Path("mailServerStatus")
    @GET
    @Produces("application/mailServerEnabledStatus.v1+json")
    public Hashtable isMailServerEnabled() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("status", ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured());
        
        return hashtable;
    }

    /**
     * Reports whether help desk request integration mode is active, taken from SolutionUtil with
     * no per-user input.
     */
    @Path("helpDeskRequestStatus") 
    @GET
    @Produces("application/helpDeskRequestEnabledStatus.v1+json")
    @CustomerSegmented
    public Hashtable isHTREnabled() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("status", SolutionUtil.getInstance().isInvHTRIntegrationMode());
        
        return hashtable;
    }    

	/**
	 * Returns a page of custom groups matching the name for the user and customer; offset and
	 * limit may be null when omitted and are passed through unchanged.
	 */
	@Path("customGroups")
	@GET
	@Produces("application/customGroupsList.v1+json")
	public List<Hashtable> getComputers(@QueryParam("customGroupName") String customGroupName, @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
			DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
			Long customerId = Long.parseLong((String)requestContext.getProperty("X-Customer"));
			return inventoryService.getCustomGroupsList(customGroupName, dcUser,customerId,offset,limit);
	}
	
    /**
     * Triggers complete summary generation; an absent useOptimized parameter arrives as null and
     * is passed on as is.
     */
    @Path("generateCompleteSummary")
    @GET
    @Produces("application/generateCompleteSummaryStatus.v1+json")
    public Hashtable generateCompleteSummary(@Context SecurityContext securityContext, @Context ContainerRequestContext requestContext, @QueryParam("useOptimized") Boolean isOptimizedMethod) {
        return inventoryService.generateCompleteSummary(isOptimizedMethod);
    }
    
    /**
     * Triggers home-page summary generation through the service, unlike the POST route above,
     * which builds its own task or calls the generator.
     */
    @Path("generateHomePageSummary")
    @GET
    @Produces("application/generateHomePageSummaryStatus.v1+json")
    public Hashtable generateHomePageSummary(@Context SecurityContext securityContext, @Context ContainerRequestContext requestContext, @QueryParam("useOptimized") Boolean isOptimizedMethod) {
        return inventoryService.generateHomePageSummary(isOptimizedMethod);
    }
    
    /**
     * Switches the summary generation flow through the service using the enableOptimizedFlow query
     * flag.
     */
    @Path("modifySummaryGenFlow")
    @GET
    @Produces("application/modifySummaryGenFlowStatus.v1+json")
    @CustomerSegmented
    public Hashtable modifySummaryGenFlow(@QueryParam("enableOptimizedFlow") Boolean enableOptimizedFlow) {
        return inventoryService.modifySummaryGenFlow(enableOptimizedFlow);
    }

    /**
     * Passes the three diff-scan settings to the service as unparsed strings; validation and
     * conversion happen there.
     */
    @Path("modifyDiffScan")
    @GET
    @Produces("application/modifyDiffScanStatus.v1+json")
    public Hashtable modifyDiffScan(@QueryParam("enableDiff") String enableDiff, @QueryParam("enableOneTimeFullScan") String enableOneTimeFullScan, @QueryParam("swNotificationWaitTime") String swNotificationWaitTime, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
        return inventoryService.modifyDiffScan(enableDiff,enableOneTimeFullScan,swNotificationWaitTime);
    }

    /**
     * Passes the compliance scan flag and frequency text to the service unparsed.
     */
    @Path("enableComplianceScan")
    @GET
    @Produces("application/enableComplianceScan.v1+json")
    public Hashtable enableComplianceScan(@QueryParam("enableComplianceScan") String enableComplianceScan, @QueryParam("complianceScanFrequency") String complianceScanFrequency, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
        return inventoryService.enableComplianceScan(enableComplianceScan, complianceScanFrequency);
    }

    /**
     * Passes the event summary setting to the service unchanged.
     */
    @Path("enableEventSummary")
    @GET
    @Produces("application/enableEventSummaryStatus.v1+json")
    public Hashtable enableEventSummary(@QueryParam("eventSummary") String eventSummary, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
        return inventoryService.enableEventSummary(eventSummary);
    }

    /**
     * Passes the full-scan JSON flag to the service unchanged.
     */
    @Path("enableFullScanJSON")
    @GET
    @Produces("application/enableFullScanJSONStatus.v1+json")
    public Hashtable enableFullScanJSON(@QueryParam("enableJSON") String enableJSON, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
        return inventoryService.enableFullScanJSON(enableJSON);
    }

    /**
     * A second overload of enableFullScanJSON on a different path; it delegates to enableHwScan
     * with the enableHwNotify value.
     */
    @Path("hwNotifyScan")
    @GET
    @Produces("application/hwNotifyScanJSONStatus.v1+json")
    public Hashtable enableFullScanJSON(@QueryParam("enableHwNotify") String enableHardwareScan) {
        return inventoryService.enableHwScan(enableHardwareScan);
    }

    /**
     * Runs auto-assignment immediately through the service, with no input from the request.
     */
    @Path("autoAssignNow")
    @GET
    @Produces("application/autoAssignNowStatus.v1+json")
    public Hashtable autoAssignNow(@Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
        return inventoryService.autoAssignNow();
    }

    /**
     * Starts a warranty scan through the service; it reuses the autoAssignNow status media type.
     */
    @Path("initiateWarrantyScan")
    @GET
    @Produces("application/autoAssignNowStatus.v1+json")
    public Hashtable initiateWarrantyScan(@Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
        return inventoryService.initiateWarrantyScan();
    }

    

    /**
     * An overload of getScheduleScanInfo on its own path; it only forwards enableComponentFlow to
     * changeSWComponentFlow.
     */
    @Path("changeSWComponentFlow")
    @GET
    @Produces("application/changeSWComponentFlow.v1+json")
    public Hashtable getScheduleScanInfo(@QueryParam("enableComponentFlow") String enableComponentFlow, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
        return inventoryService.changeSWComponentFlow(enableComponentFlow);
    }
        
    /**
     * Streams a sample CSV for an import type as an attachment.
     */
    @Path("downloadSampleCSV")
    @Produces("application/octet-stream")
    @GET
    public Response downloadSampleCSV(@QueryParam("csvTypeName") String csvTypeName) throws Exception {
        Response.ResponseBuilder response = null;
        try {
            String filePath = null;
            // csvTypeName selects the CSVImportType; a name with no mapping makes this lookup
            // throw, and that exception is caught below like any other.
            String csvSampleFileName = ((CSVImportType) CSVImportType.csvImportRelations.get(csvTypeName)).sampleFileName;
            if(csvSampleFileName == null){
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Specified CSV File does not exist", new String[0]);
            }
            // The file on disk is named after csvTypeName while the download is named after
            // sampleFileName; for example type "X" with sample name "Y" reads sampleCSVLocation +
            // "X.csv" and is served as "Y.csv".
            filePath = CSVImportType.sampleCSVLocation + csvTypeName + ".csv";
            csvSampleFileName = csvSampleFileName + ".csv";
            // The whole file is read into one string in memory before the response is built.
            response = Response.ok(IOUtils.toString(FileAccessUtil.readFileFromServer(filePath)));
            response.header("Content-Disposition","attachment;filename=\"" + csvSampleFileName + "\"");
            response.status(200);
        } catch (Exception e) {
            // Any failure in the lookup, the read or the header setup is handed to
            // InvUtil.handleException with a message.
            InvUtil.handleException(e, "Issue in fetching given file");
        }
        return response.build();
    }

    /**
     * Downloads the rows that failed the last CSV import of the given type for the calling user.
     */
    @Path("import/downloadFailedFile")
    @GET
    @Produces("application/octet-stream")
    public Response downloadImportFailedFile(@Context ContainerRequestContext containerRequestContext,@QueryParam("csvTypeName") String csvTypeName) throws DCAPIException, APIException {
        Response.ResponseBuilder response = null;
        try{
            CSVImportType csvImportType=(CSVImportType) CSVImportType.csvImportRelations.get(csvTypeName);
            DCUser dcUser=(DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
            // Failed content is keyed by user ID, not by the login ID the schedule endpoints use.
            Long userID = dcUser.getUserID();
            response=Response.ok(CSVImporter.getImmutableInstance().getImportFailedContent(userID,csvImportType,".csv"));
            String fileName = csvImportType.errorFileName+".csv";
            response.header("Content-Disposition","attachment;filename=\"" + fileName + "\"");
            // The file name is sent both in Content-Disposition and in the X-FileName header.
            response.header("X-FileName", fileName);
            response.status(200);
        }catch (Exception e) {
            InvUtil.handleException(e, "Issue in downloading failed csv");
        }
        return response.build();
    }

    /**
     * Switches the flow of a view through the service, passing viewID and isOptimized as raw
     * strings.
     */
    @Path("switchViewFlow")
    @PUT
    @Produces("application/switchViewFlow.v1+json")
    public Hashtable switchFlow(@QueryParam("viewID") String viewID, @QueryParam ("isOptimized") String isOptimized, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext){
        return inventoryService.switchViewFlow(viewID, isOptimized);
    }

    /**
     * Checks whether alerts exist for a scope; with INV_NEW_ALERTS_FLOW off it returns a failure
     * map instead of throwing.
     */
    @Path("isAlertConfiguredForTarget")
    @GET
    @Produces("application/isAlertConfiguredForTargetStatus.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Hashtable isAlertConfiguredForTarget(@Context ContainerRequestContext requestContext,@QueryParam("scopeID")Long scopeID, @QueryParam("scopeType")Long scopeType){
        Hashtable hashtable = new Hashtable();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if(InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW")) {
            hashtable = invScopedAlertsService.isAlertConfiguredForTarget(customerID, scopeID, scopeType);
        }
        else {
            hashtable.put("status","failure");
            hashtable.put("statusMessage","New Alerts Flow has not been enabled");
        }
        return hashtable;
    }

    /**
     * Checks whether the caller has target-scoped alerts, under the same feature-flag fallback as
     * the target check above.
     */
    @Path("isAlertConfiguredForUser")
    @GET
    @Produces("application/isAlertConfiguredForUserStatus.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Hashtable isAlertConfiguredForUser(@Context ContainerRequestContext requestContext){
        Hashtable hashtable = new Hashtable();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if(InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW")) {
            hashtable = invScopedAlertsService.isAlertConfiguredForUser(dcUser, customerID);
        }
        else {
            hashtable.put("status","failure");
            hashtable.put("statusMessage","New Alerts Flow has not been enabled");
        }
        return hashtable;
    }

    /**
     * Reads target-scoped alert configuration, refused with 401 when the feature is off or the
     * target is outside the caller's scope.
     */
    @Path("configureAlertsForTarget")
    @GET
    @Produces("application/configureAlertsForTargetStatus.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Hashtable getConfigureAlertsForTarget(@Context ContainerRequestContext requestContext,@QueryParam("targetID")Long targetID) throws DCAPIException {
        InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        // A null targetID skips the scope check, so with the feature on the call proceeds; a given
        // ID must lie within the user's scope.
        if(!InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW") || (targetID != null && !invScopedAlertsUtil.isTargetUnderUserScope(dcUser,customerID,Arrays.asList(targetID)))) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
        else {
            return invScopedAlertsService.getConfigureAlertsForTarget(dcUser, customerID, targetID);
        }
    }

    /**
     * Creates alert configuration for a target after checks on the feature flag, existing mappings
     * and scope ownership.
     */
    @Path("configureAlertsForTarget")
    @POST
    @Produces("application/addConfigureAlertsForTargetStatus.v1+json")
    @Consumes("application/addConfigureAlertsForTargetDetails.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Hashtable addConfigureAlertsForTarget(@Context ContainerRequestContext requestContext,@QueryParam("targetID") Long targetID, Map postData) throws DCAPIException {
        InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        // The body must hold a "targetDetails" map with scopeID and scopeType; values are read via
        // toString, so 7 and "7" parse alike.
        LinkedHashMap targetDetailsMap = (LinkedHashMap) postData.get("targetDetails");
        // Refused if the feature is off, the target already has a scope, the scope already has a
        // target, or the user does not manage the scope; all four must pass before the add call
        // runs with its update flag false.
        if(!InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW") || invScopedAlertsUtil.isScopeMappedForTarget(new ArrayList<>(Arrays.asList(targetID)), customerID) || invScopedAlertsUtil.getTargetIDForScope(customerID,Long.valueOf(targetDetailsMap.get("scopeID").toString()),Long.valueOf(targetDetailsMap.get("scopeType").toString())) != null || !invScopedAlertsUtil.isScopeManagedByUser(dcUser,targetDetailsMap)) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
        else {
            return invScopedAlertsService.addOrUpdateConfigureAlertsForTarget(dcUser, customerID, postData, targetID, false);
        }
    }

    /**
     * Updates alert configuration for a target named in the path, once the feature is on and the
     * target lies within the user's scope.
     */
    @Path("configureAlertsForTarget/{targetID}")
    @PUT
    @Produces("application/updateconfigureAlertsForTargetStatus.v1+json")
    @Consumes("application/updateconfigureAlertsForTargetDetails.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Hashtable updateConfigureAlertsForTarget(@Context ContainerRequestContext requestContext,@PathParam("targetID")Long targetID, Map postData) throws DCAPIException {
        InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if(!InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW") || !invScopedAlertsUtil.isTargetUnderUserScope(dcUser,customerID,Arrays.asList(targetID))) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
        else {
            // Same service method as the add route, with the update flag true.
            return invScopedAlertsService.addOrUpdateConfigureAlertsForTarget(dcUser, customerID, postData, targetID, true);
        }
    }

    /**
     * Saves alert configuration for a target, with stricter checks than the add route.
     */
    @Path("saveConfigureAlertsForTarget")
    @POST
    @Produces("application/saveConfigureAlertsForTargetStatus.v1+json")
    @Consumes("application/saveConfigureAlertsForTargetDetails.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Hashtable saveConfigureAlertsForTarget(@Context ContainerRequestContext requestContext, @QueryParam("targetID") Long targetID, Map postData) throws DCAPIException {
        InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        LinkedHashMap targetDetailsMap = (LinkedHashMap) postData.get("targetDetails");
        // Refused if the feature is off, the scope already maps to a target, the target is outside
        // the user's scope, or the user does not manage the scope.
        if(!InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW") || invScopedAlertsUtil.getTargetIDForScope(customerID,Long.valueOf(targetDetailsMap.get("scopeID").toString()),Long.valueOf(targetDetailsMap.get("scopeType").toString())) != null || !invScopedAlertsUtil.isTargetUnderUserScope(dcUser,customerID,Arrays.asList(targetID)) || !invScopedAlertsUtil.isScopeManagedByUser(dcUser,targetDetailsMap)) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
        else {
            return invScopedAlertsService.saveConfigureAlertsForTarget(dcUser, customerID, postData, targetID);
        }
    }

    /**
     * Deletes alert configuration for the IDs under "targetIDs" in the body.
     */
    @Path("deleteConfigureAlertsForTarget")
    @DELETE
    @Produces("application/deleteConfigureAlertsForTargetStatus.v1+json")
    @Consumes("application/deleteConfigureAlertsForTarget.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Hashtable deleteConfigureAlertsForTarget(@Context ContainerRequestContext requestContext,Map targetIDs) throws DCAPIException {
        InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        // With the feature on, deletion is refused only when the targets are scope-mapped and also
        // outside the user's scope; unmapped targets pass without the scope check.
        if(!InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW") || (invScopedAlertsUtil.isScopeMappedForTarget((List) targetIDs.get("targetIDs"),customerID) && !invScopedAlertsUtil.isTargetUnderUserScope(dcUser,customerID,(List) targetIDs.get("targetIDs")))) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
        else {
            return invScopedAlertsService.deleteConfigureAlertsForTarget(customerID,targetIDs);
        }
    }
    /**
     * Pages through custom groups matching searchValue for the user; no customer header is read.
     */
    @Path("getCGList")
    @GET
    @Produces("application/getCGList.v1+json")
    public ArrayList getCGList(@QueryParam("searchValue") String searchValue, @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit, @Context ContainerRequestContext requestContext) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return invScopedAlertsService.getCGList(searchValue,dcUser,offset,limit);
    }
    /**
     * Same paging and search as the custom group list, delegating to getROList.
     */
    @Path("getROList")
    @GET
    @Produces("application/getROList.v1+json")
    public ArrayList getROList(@QueryParam("searchValue") String searchValue, @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit, @Context ContainerRequestContext requestContext) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return invScopedAlertsService.getROList(searchValue,dcUser,offset,limit);
    }

    /**
     * Reports the state of a named feature parameter through the service.
     */
    @Path("isFeatureParamEnabled")
    @GET
    @Produces("application/isFeatureParamEnabledStatus.v1+json")
    public Hashtable isFeatureParamEnabled(@Context ContainerRequestContext requestContext, @QueryParam("paramName") String paramName) {
        return inventoryService.isFeatureParamEnabled(paramName);
    }

    /**
     * Turns a named feature parameter on or off, outside SAS mode only.
     */
    @Path("toggleFeatureParams")
    @POST
    @Produces("application/toggleFeatureParamsStatus.v1+json")
    @Consumes("application/toggleFeatureParamsDetails.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Hashtable toggleFeatureParams(@Context ContainerRequestContext requestContext, @QueryParam("paramName") String paramName, @QueryParam("isEnabled") boolean isEnabled) throws DCAPIException {
        // In SAS mode the call is refused with a 401 and a message stating the API cannot be used
        // for SAS.
        if(!CustomerInfoUtil.isSAS()) {
            return inventoryService.toggleFeatureParams(paramName, isEnabled);
        }
        else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "This API cannot be used for SAS", new String[0]);
        }
    }

    /**
     * Resets data for the named view and cache through the service; both names are passed
     * unchecked.
     */
    @Path("resetData")
    @GET
    @Produces("application/resetData.v1+json")
    @CustomerSegmented(requireCustomerID=true)
    public Hashtable resetData(@QueryParam("viewName") String viewName, @QueryParam("cacheName") String cacheName){
        return inventoryService.resetData(viewName, cacheName);
    }
    
}
