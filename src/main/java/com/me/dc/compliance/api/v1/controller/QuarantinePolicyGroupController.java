/*
 * Serves REST endpoints under compliance/quarantine/policy for quarantine policies bound to a
 * custom group: create, edit, delete, read details, summary and rule actions, a PDF export, and
 * suspend or resume of a collection. Seven of the nine handlers read the customer from the
 * X-Customer request property, and the group handlers check the caller through
 * VulUtil.isCGInScope, QuarantineService.isActionRestricted or both before calling the service.
 * Each write handler calls the service twice: first to create, edit or delete the policy group,
 * then to associate or dissociate it with the request context. An event log entry naming the
 * custom group is added only after the service reports success.
 */
package com.me.dc.compliance.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.api.v1.service.QuarantineService;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.annotations.NotVMPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;

/**
 * Every handler path is relative to this base, so the group id segments below resolve as
 * compliance/quarantine/policy/{id}.
 */
@Path("compliance/quarantine/policy")
public class QuarantinePolicyGroupController {

    /**
     * Shared by all instances and used both directly and through SyMLogger, so every handler
     * writes to the same named log.
     */
    private static Logger quarantineLogger = Logger.getLogger("QuarantineLogger");
    /**
     * Passed with each handler's sourceMethod so SyMLogger entries show where they came from.
     */
    private static String sourceClass = QuarantinePolicyGroupController.class.getName();
    /**
     * Created once per controller instance and used for the policy operations, while the
     * restriction checks go through QuarantineService.getInstance() instead.
     */
    QuarantineService quarantineService=new QuarantineService();
    /**
     * Creates a policy group for the custom group named in the body, then associates it, and
     * always returns a map rather than throwing for failures inside the try block.
     */
    @POST
    @Consumes("application/createQuarantinePolicyGroup.v1+json")
    @Produces("application/createQuarantinePolicyGroup.v1+json")
    @CustomerSegmented
    @NotDemoMode
    @NotVMPProfessionalEdition
    public HashMap<String, Object> createQuarantinePolicyGroup(HashMap<String, Object> policiesMap, @Context SecurityContext securityContext,
                                                               @Context ContainerRequestContext requestContext)
            throws DCAPIException {
        String sourceMethod = "createQuarantinePolicyGroup";
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        HashMap<String,Object> result=new HashMap<>();
        try{
            String customerIDStr = (String) requestContext.getProperty("X-Customer");
            // The customer id is null when the property is missing or equals "all" in any case, so
            // "12" gives 12 but "ALL" is rejected below; a non-numeric value throws
            // NumberFormatException.
            Long custId = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
            if (custId == null) {
                // Thrown inside the try, so the caller receives a map with status false rather
                // than this error.
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Customer is not present");
            }
            // The body must carry customGroup as a String holding a number; a numeric JSON value
            // fails the cast and a missing key fails parseLong, both ending in status false.
            Long grpResourceId = Long.parseLong((String) policiesMap.get("customGroup"));
            if (QuarantineService.getInstance().isActionRestricted(grpResourceId, dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "User Not Authorized");
            }
            // The creation result must contain policyGrpId as a Long, because the association step
            // below is keyed on it.
            result = quarantineService.createQuarantinePolicyGroup(policiesMap,custId,dcUser);
            Long policyGrpId=(Long)result.get("policyGrpId");
            // Overwrites the creation map, so the response is the association result and
            // policyGrpId is not returned to the client.
            result = quarantineService.associateQuarantinePolicyGrp(policyGrpId,policiesMap,requestContext);
            // Compares against Boolean true, so the association map must hold status as a Boolean
            // for the event to be recorded.
            if(result.get("status").equals(true)){
                DCEventLogUtil.getInstance().addEvent(14080, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "vmp.quarantineCompliance.deploy_create", SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(grpResourceId), true);
            }
        }catch (Exception e){
            SyMLogger.error(quarantineLogger,sourceClass,sourceMethod,"Exception while creating quarantine policy group",e);
            // Marks failure on whichever map result held when the exception occurred: an empty map
            // before creation, or a service map after it.
            result.put("status",false);
        }
        return result;
    }
    /**
     * Edits the policy group identified by the path and re-associates it; unlike create, errors
     * here propagate to the caller.
     */
    @PUT
    @Path("/{grpResourceId}")
    @Consumes("application/editQuarantinePolicyGrp.v1+json")
    @Produces("application/editQuarantinePolicyGrp.v1+json")
    @CustomerSegmented
    @NotDemoMode
    @NotVMPProfessionalEdition
    public HashMap<String,Object> editQuarantinePolicyGrp(@PathParam("grpResourceId") Long grpResourceId,
                                                          HashMap<String,Object> policiesMap,
                                                          @Context SecurityContext securityContext,
                                                          @Context ContainerRequestContext requestContext) throws Exception{
        HashMap<String,Object> result = new HashMap<>();
        String sourceMethod = "editQuarantinePolicyGrp";
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long loginID = dcUser.getLoginID();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Same customer rule as create: missing or "all" ends the request with INSUFFICIENT_DATA.
        Long custId = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        if (custId == null) {
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Customer is not present");
        }
        // Runs before any change, so an exception from the scope check stops the request before
        // the service is reached.
        VulUtil.getInstance().isCGInScope(grpResourceId, loginID);
        if (!QuarantineService.getInstance().isActionRestricted(grpResourceId, dcUser)) {
            result =quarantineService.editQuarantinePolicyGrp(grpResourceId, policiesMap, custId, dcUser);
            Long policyGrpId=(Long)result.get("policyGrpId");
            // The edit result must supply policyGrpId; the response is the association map, not
            // the edit map.
            result = quarantineService.associateQuarantinePolicyGrp(policyGrpId,policiesMap,requestContext);
            // A missing status key throws here, and since there is no try block the exception
            // reaches the caller.
            if(result.get("status").equals(true)){
                DCEventLogUtil.getInstance().addEvent(14081, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "vmp.quarantineCompliance.deploy_modify", SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(grpResourceId), true);
            }
        }else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "User Not Authorized");
        }
        return result;
    }
    /**
     * Deletes the policy group for the path id and then dissociates it, reading the user from the
     * request context instead of an injected SecurityContext.
     */
    @DELETE
    @Path("/{grpResourceId}")
    @Produces("application/deleteQuarantinePolicyGrp.v1+json")
    @CustomerSegmented
    @NotDemoMode
    @NotVMPProfessionalEdition
    public HashMap<String,Object> deleteQuarantinePolicyGrp(@PathParam("grpResourceId") Long grpResourceId,
                                                            @Context ContainerRequestContext requestContext) throws Exception{
        HashMap<String,Object> result = new HashMap<>();
        String sourceMethod = "deleteQuarantinePolicyGrp";
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long custId = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        if (custId == null) {
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Customer is not present");
        }
        // The user is taken from the request's own security context, after the customer check has
        // passed.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long loginID = dcUser.getLoginID();
        VulUtil.getInstance().isCGInScope(grpResourceId, loginID);
        if (!QuarantineService.getInstance().isActionRestricted(grpResourceId, dcUser)) {
            result = quarantineService.deleteQuarantinePolicyGrp(grpResourceId, custId);
            // Unlike create and edit, the delete result's status is compared with the String
            // "true", so dissociation and the event entry run only for that value.
            if(result.get("status").equals("true")){
                // Replaces the delete result, so on success the response is the dissociation map.
                result = quarantineService.dissociateQuarantinePolicyGrp(grpResourceId,requestContext);
                DCEventLogUtil.getInstance().addEvent(14082, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "vmp.quarantineCompliance.deploy_delete", SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(grpResourceId), true);
            }
        } else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "User Not Authorized");
        }
        return result;
    }
    /**
     * Returns rule details for the group after the scope check; no customer id is read here.
     */
    @GET
    @Path("/{grpResourceId}")
    @Produces("application/getQuarantineRuleDetails.v1+json")
    @CustomerSegmented
    @NotVMPProfessionalEdition
    public HashMap<String,Object> getQuarantineRuleDetails(@PathParam("grpResourceId") Long grpResourceId,
                                                                        @QueryParam("excludeTargets") Boolean excludeTargets,
                                                                        @Context SecurityContext securityContext,
                                                                        @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getQuarantineRuleDetails";
        SyMLogger.info(quarantineLogger, sourceClass, sourceMethod, "Fetch quarantine custom group association details, groupResourceId : "+grpResourceId);
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long loginID = dcUser.getLoginID();
        VulUtil.getInstance().isCGInScope(grpResourceId, loginID);
        // excludeTargets is null when the query parameter is absent and is passed to the service
        // unchanged.
        return quarantineService.getQuarantineRuleDetails(grpResourceId, excludeTargets, dcUser);
    }
    /**
     * Streams a PDF of the group's quarantine policy straight into the servlet response and
     * records the outcome in the security one-line log.
     */
    @GET
    @Path("/{grpResourceId}/export")
    @Produces({"application/octet-stream"})
    @CustomerSegmented
    @NotVMPProfessionalEdition
    public void quarantineGlobalExport(@QueryParam("toolID") String toolID, @PathParam("grpResourceId") Long groupResourceId,
                                   @Context ContainerRequestContext containerRequestContext,
                                   @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        Long loginID = dcUser.getLoginID();
        Long userID = dcUser.getUserID();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        if (customerID == null) {
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Customer is not present");
        }
        // Starts as success and is switched to the failure name by either catch block; the outer
        // finally logs whichever value it holds last.
        String oneLineMethodName = "GENERATE_PDF_REPORT_SUCCESS";
        JSONObject oneLineLoggerObj = new JSONObject();
        VulUtil.getInstance().isCGInScope(groupResourceId, loginID);
        try {
            String reportName = "quarantinePolicy";
            // Looks up the group's Resource row to build the download name: id 501 with NAME
            // "Servers" gives quarantinePolicy-Servers.pdf, and no row leaves
            // quarantinePolicy.pdf.
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("Resource", criteria);
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getRow("Resource");
                String cgName = (String) row.get("NAME");
                reportName = reportName + "-" + cgName;
            }

            String fileName =reportName + ".pdf";
            // toolID comes straight from the query string and may be null; if this call throws,
            // the outer catch turns it into an INTERNAL_ERROR response.
            ByteArrayOutputStream streamToWritePdf = quarantineService.generateQuarantineDocument(toolID,loginID,userID,groupResourceId,customerID,request);
            // These ids are put only after the document is built, so a failure in generation logs
            // an empty JSON object.
            oneLineLoggerObj.put("LOGIN_ID", loginID);
            oneLineLoggerObj.put("USER_ID", userID);
            try {
                int length = streamToWritePdf.size();
                if (length > Integer.MAX_VALUE) {
                    quarantineLogger.log(Level.WARNING, " Content Size is too large to process for quarantine compliance summary view pdf format");
                } else {
                    // Headers are set before any bytes are written; the length comes from the
                    // buffered size, so it matches the body exactly.
                    response.setContentType("application/pdf");
                    response.setContentLength(length);
                    response.setHeader("X-FileName", fileName);
                    response.setHeader("Pragma", "public");
                    response.setHeader("Cache-Control", "max-age=0");
                    // The attachment disposition makes browsers save the PDF under fileName
                    // instead of displaying it.
                    response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
                    OutputStream responseStream = null;
                    try {
                        responseStream = response.getOutputStream();
                        streamToWritePdf.writeTo(responseStream);
                    } catch (IOException ie) {
                        quarantineLogger.log(Level.WARNING, "Exception while writing in response OutputStream for pdf quarantine compliance summary view", ie);
                    } finally {
                        try {
                            if (responseStream != null) {
                                // Closes the servlet stream on every path once it was obtained; a
                                // close failure is only logged.
                                responseStream.close();
                            }
                        } catch (IOException ie) {
                            quarantineLogger.log(Level.WARNING, "response OutputStream not open ", ie);
                        }
                    }
                }
            } catch (Exception ex) {
                oneLineMethodName = "GENERATE_PDF_REPORT_FAILURE";
                quarantineLogger.log(Level.WARNING, "Exception while exporting in quarantineGlobalExport method", ex);
            } finally {
                try {
                    if (streamToWritePdf != null) {
                        // Closing a ByteArrayOutputStream has no effect on its buffer; this block
                        // runs whether or not the write succeeded.
                        streamToWritePdf.close();
                    }
                } catch (IOException ie) {
                    quarantineLogger.log(Level.WARNING, "ByteArrayOutputStream not open for pdf quarantine compliance summary view", ie);
                }
            }

        } catch (Exception ex) {
            oneLineMethodName = "GENERATE_PDF_REPORT_FAILURE";
            quarantineLogger.log(Level.SEVERE, "Exception while forming the response for quarantine compliance view", ex);
            // Only errors outside the inner try reach here, such as the Resource lookup or
            // document generation, and they become an INTERNAL_ERROR response naming the group id.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Download failed for " + groupResourceId);
        } finally {
            // Runs on success and failure alike, so every export attempt leaves exactly one
            // one-line log entry.
            SecurityOneLineLogger.log("Vulnerability Mgmt", oneLineMethodName, String.valueOf(oneLineLoggerObj), Level.INFO);
        }
    }

    /**
     * Returns the group's summary map; the scope check sits outside the try, so its errors
     * propagate while service errors do not.
     */
    @GET
    @Path("/{grpResourceId}/summary")
    @Produces("application/getCGSummaryDetails.v1+json")
    @CustomerSegmented
    @NotVMPProfessionalEdition
    public HashMap<String,Object> getCGSummaryDetails(@PathParam("grpResourceId") Long grpResourceId,
            @Context SecurityContext securityContext,
            @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getCGSummaryDetails";
        HashMap<String,Object> summaryDetails = new HashMap<>();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long loginID = dcUser.getLoginID();
        VulUtil.getInstance().isCGInScope(grpResourceId, loginID);
        try {
            SyMLogger.info(quarantineLogger, sourceClass, sourceMethod, "Fetch Quarantine custom group summary details, groupResourceId : "+grpResourceId);
            summaryDetails = quarantineService.getCGSummaryDetails(grpResourceId);
        } catch (Exception ex) {
            // Service failures are logged and the empty map created above is returned instead of
            // an error.
            SyMLogger.error(quarantineLogger, sourceClass, sourceMethod, "Exception while fetching Quarantine custom group summary details", ex);
        }
        return summaryDetails;
    }

    /**
     * Returns the group's rules and actions as lists of ordered string maps keyed by name, for the
     * customer in X-Customer.
     */
    @GET
    @Path("/{grpResourceId}/ruleActionDetails")
    @Produces("application/quarantineRulesSummary.v1+json")
    @CustomerSegmented
    @NotVMPProfessionalEdition
    public HashMap<String,ArrayList<LinkedHashMap<String,String>>> getPolicyRulesActions(@PathParam("grpResourceId") Long grpResourceId,
                                                                                                           @Context SecurityContext securityContext,
                                                                                                           @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getPolicyRulesActions";
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long loginID = dcUser.getLoginID();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Same customer rule as the write handlers: missing or "all" ends the request with
        // INSUFFICIENT_DATA.
        Long customerId = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        if (customerId == null) {
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Customer is not present");
        }
        SyMLogger.info(quarantineLogger, sourceClass, sourceMethod, "Fetch Quarantine rules and action details, groupResourceId : "+grpResourceId);
        VulUtil.getInstance().isCGInScope(grpResourceId, loginID);
        return quarantineService.getPolicyRulesActions(grpResourceId,customerId);
    }

    /**
     * Suspends a quarantine collection by its id; no custom group scope or restriction check is
     * made here before calling the service.
     */
    @POST
    @Path("{collectionId}/suspend")
    @CustomerSegmented
    @Produces("application/suspendQuarantineCollection.v1+json")
    @Consumes("application/suspendQuarantineCollection.v1+json")
    public Map suspendQuarantineCollection(@PathParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext) throws Exception {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Unlike the group handlers, a missing or "all" customer falls back to the default
        // customer rather than being rejected.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr): CustomerInfoUtil.getInstance().getDefaultCustomer();
        Long loginID = dcUser.getLoginID();
        return quarantineService.suspendCollection(collectionId,customerID,dcUser,loginID);
    }

    /**
     * Resumes a suspended collection, resolving the customer and user exactly as the suspend
     * handler does.
     */
    @POST
    @Path("{collectionId}/resume")
    @CustomerSegmented
    @Produces("application/resumeQuarantineCollection.v1+json")
    @Consumes("application/resumeQuarantineCollection.v1+json")
    public Map resumeQuarantineCollection(@PathParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext) throws Exception {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Falls back to the default customer when X-Customer is absent or "all"; a non-numeric
        // value still throws NumberFormatException.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr): CustomerInfoUtil.getInstance().getDefaultCustomer();
        Long loginID = dcUser.getLoginID();
        return quarantineService.resumeCollection(collectionId,customerID,dcUser,loginID);
    }
}
