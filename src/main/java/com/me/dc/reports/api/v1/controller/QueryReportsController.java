/*
 * Exposes REST endpoints under /reports/queryReports that list, run, save, update, delete,
 * name-check and export user-written query reports. Each handler reads the caller from the
 * security context and the customer from the "X-Customer" request property. Nearly every handler
 * hands its work to one QueryReportsService held in a field, and most call showQueryReport with
 * the user before the real operation. Save, update, delete and export build a JSONObject of audit
 * details, write it through SecurityOneLineLogger with a SUCCESS or FAILURE remark, and let errors
 * leave as DCAPIException.
 */
package com.me.dc.reports.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.reports.query.QueryReportUtil;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.RestrictMSPNonAdmins;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.Node;
import com.me.dc.reports.api.annotations.QueryReportEnabled;
import com.me.dc.reports.api.v1.service.QueryReportsService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.webclient.reports.SYMReportUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

@Path("/reports/queryReports")
@AllRolesMatched(@RolesAllowed("All_Managed_Computer"))
@RestrictMSPNonAdmins
@QueryReportEnabled
public class QueryReportsController {
    /**
     * Created with the controller instance and shared by all its handlers; each call passes the
     * user and customer ID as arguments rather than reading them from here.
     */
    QueryReportsService service = new QueryReportsService();

    /**
     * Injected by JAX-RS; it supplies the request properties, including "X-Customer", and the
     * security context whose principal every handler casts to DCUser.
     */
    @Context
    ContainerRequestContext requestContext;

    /**
     * Parses the "X-Customer" property as a decimal Long, so "42" gives 42L. A missing value, or a
     * non-numeric one such as "all", makes Long.parseLong throw NumberFormatException, which is
     * not converted to a DCAPIException here.
     */
    private Long getCustomerIDFromContext() {
        return Long.parseLong((String) requestContext.getProperty("X-Customer"));
    }

    /**
     * Answers only when CustomerInfoUtil.isSAS() is true and otherwise responds 403 with
     * REPORT_UNAUTHORIZED. The body is a one-entry map such as {"showQueryReportForCloud": true}
     * carrying QueryReportUtil.isQueryReportEnabled().
     */
    @Path("showQueryReportForCloud")
    @GET
    @Produces("application/queryReportForCLoudStatus.v1+json")
    @CustomerSegmented
    @QueryReportEnabled(isWhitelisted = true)
    public Map showQueryReportForCloud() throws DCAPIException {
        CustomerInfoUtil.getInstance();
        if(!CustomerInfoUtil.isSAS()) {
            throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.REPORT_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
        Map responseMap = new HashMap();
        responseMap.put("showQueryReportForCloud", QueryReportUtil.isQueryReportEnabled());
        return responseMap;
    }

    /**
     * Lists the reports available to the caller for the current customer; a null result from the
     * service becomes a 500 INTERNAL_ERROR rather than an empty body.
     */
    @GET
    @CustomerSegmented
    @Produces("application/allQueryReports.v1+json")
    public Node getAvailableQueryReports() throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        service.showQueryReport(dcUser);
        Node query = service.getAvailableQueryReports(dcUser, getCustomerIDFromContext());

        if (query != null) {
            return query;
        }
        throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError", new String[0]);
    }

    /**
     * Runs an unsaved query from the request body and returns one page of rows, with startIndex
     * defaulting to 1 and limit to 100. reportNameCheck runs first, so a rejected name stops the
     * request before any query executes. The final flag passed is false, whereas saveQueryReport
     * passes true.
     */
    @POST
    @Path("/data")
    @CustomerSegmented
    @Consumes("application/queryReport.v1+json")
    @Produces("application/queryResult.v1+json")
    public Map getTableData(Map queryReport, @DefaultValue("1") @QueryParam("startIndex") Integer startIndex, @DefaultValue("100") @QueryParam("limit") Integer limit) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = getCustomerIDFromContext();
        service.showQueryReport(dcUser);
        service.reportNameCheck(queryReport, dcUser, customerID);
        return service.executeQueryReport(queryReport, startIndex, limit, dcUser, customerID, false);
    }

    /**
     * Saves and runs a new query report, giving the service start index 0, the limit (default 100)
     * and flag true. The audit entry holds domain, auth type, report name, query text and limit,
     * and the finally block writes it whether the call succeeded or threw.
     */
    @POST
    @CustomerSegmented
    @Consumes("application/queryReport.v1+json")
    @Produces("application/savedQueryReport.v1+json")
    public Map saveQueryReport(Map queryReport, @DefaultValue("100") @QueryParam("limit") Integer limit) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = getCustomerIDFromContext();
        service.showQueryReport(dcUser);
        service.reportNameCheck(queryReport, dcUser, customerID);
        JSONObject logData = new JSONObject();
        Map resultSet;
        logData.put("DOMAIN_NAME", dcUser.getDomainName());
        logData.put("AUTH_TYPE", dcUser.getAuthType());
        logData.put("REPORT_NAME", queryReport.get("reportName"));
        logData.put("QUERY", queryReport.get("query"));
        logData.put("LIMIT", limit);
        try {
            resultSet = service.executeQueryReport(queryReport, 0, limit, dcUser, customerID, true);
            logData.put("REMARK", "SUCCESS");
        } catch (DCAPIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        }
        finally {
            SecurityOneLineLogger.log("Server", "Save_query_report", logData, Level.INFO);
        }
        return resultSet;
    }

    /**
     * Returns a page of results for a saved report. startIndex defaults to 1, but limit has no
     * default, so it arrives as null when omitted and is passed on as is.
     */
    @GET
    @CustomerSegmented
    @Path("/{reportID}/data")
    @Produces("application/queryResult.v1+json")
    public Map getTableData(@PathParam("reportID") Long crSaveViewID, @DefaultValue("1") @QueryParam("startIndex") Integer startIndex, @QueryParam("limit") Integer limit) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = getCustomerIDFromContext();
        service.showQueryReport(dcUser);
        return service.getQueryReportResultWithID(crSaveViewID, startIndex, limit, dcUser, customerID);
    }

    /**
     * Fetches the stored definition of a report by ID; saveAsNew defaults to false and goes to the
     * service unchanged.
     */
    @GET
    @CustomerSegmented
    @Path("/{reportID}")
    @Produces("application/queryReportDetails.v1+json")
    public Map getQueryReport(@PathParam("reportID") Long crSaveViewID, @DefaultValue("false") @QueryParam("saveAsNew") boolean saveAsNew) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = getCustomerIDFromContext();
        service.showQueryReport(dcUser);
        return service.getQueryReportWithID(crSaveViewID, dcUser, customerID, saveAsNew);
    }

    /**
     * Updates a saved report and returns the service's result for rows from index 0 up to the
     * limit (default 100). The audit entry follows saveQueryReport but also records CUSTOMER_ID.
     */
    @PUT
    @CustomerSegmented
    @Path("/{reportID}")
    @Consumes("application/queryReport.v1+json")
    @Produces("application/savedQueryReport.v1+json")
    public Map updateQueryReport(@PathParam("reportID") Long crSaveViewID, Map queryReport, @DefaultValue("100") @QueryParam("limit") Integer limit) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = getCustomerIDFromContext();
        service.showQueryReport(dcUser);
        JSONObject logData = new JSONObject();
        Map queryResult;
        logData.put("DOMAIN_NAME", dcUser.getDomainName());
        logData.put("AUTH_TYPE", dcUser.getAuthType());
        logData.put("CUSTOMER_ID", customerID);
        logData.put("REPORT_NAME", queryReport.get("reportName"));
        logData.put("QUERY", queryReport.get("query"));
        logData.put("LIMIT", limit);
        try {
            queryResult = service.updateQueryReport(crSaveViewID, queryReport, dcUser, customerID, 0, limit);
            logData.put("REMARK", "SUCCESS");
        } catch (DCAPIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        }
        finally {
            SecurityOneLineLogger.log("Server", "Modify_query_report", logData, Level.INFO);
        }
        return queryResult;
    }

    /**
     * Runs the body's query against an existing report ID without saving it, returning rows from
     * startIndex (default 1) up to limit (default 100); no audit entry is written.
     */
    @PUT
    @CustomerSegmented
    @Path("/{reportID}/data")
    @Consumes("application/queryReport.v1+json")
    @Produces("application/queryResult.v1+json")
    public Map getTableData(@PathParam("reportID") Long crSaveViewID, Map queryReport, @DefaultValue("1") @QueryParam("startIndex") Integer startIndex, @DefaultValue("100") @QueryParam("limit") Integer limit) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = getCustomerIDFromContext();
        service.showQueryReport(dcUser);
        return service.executeQueryReportWithID(crSaveViewID, queryReport, dcUser, customerID, startIndex, limit);
    }

    /**
     * Deletes a report and answers 204 No Content. The audit entry carries only domain, auth type
     * and the remark, not the report ID.
     */
    @DELETE
    @CustomerSegmented
    @Path("/{reportID}")
    public Response deleteQueryReport(@PathParam("reportID") Long crSaveViewID) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = getCustomerIDFromContext();
        service.showQueryReport(dcUser);
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcUser.getDomainName());
        logData.put("AUTH_TYPE", dcUser.getAuthType());
        try {
            service.deleteQueryReport(crSaveViewID, dcUser, customerID);
            logData.put("REMARK", "SUCCESS");
        } catch (DCAPIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        }
        finally {
            SecurityOneLineLogger.log("Server", "Delete_query_report", logData, Level.INFO);
        }
        return Response.noContent().build();
    }

    /**
     * Checks whether a custom report name is already taken for this user and customer, passing the
     * admin flag and true to SYMReportUtil. The answer is {"nameExistStatus": boolean}, and no
     * DCAPIException is thrown here.
     */
    @GET
    @Path("/nameExists")
    @Produces("application/nameExistStatus.v1+json")
    public Map isReportNameExists(@QueryParam("reportName") String reportName) {
        Map responseMap = new HashMap();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = getCustomerIDFromContext();
        Long userID = dcUser.getUserID();
        boolean isAdmin = dcUser.isAdminUser();
        boolean status = SYMReportUtil.isCustomReportNameExists(reportName, userID, customerID, isAdmin, true);
        responseMap.put("nameExistStatus", status);
        return responseMap;
    }

    /**
     * Loads a saved report's definition (saveAsNew false) and writes the file straight to the
     * servlet response, so the method returns nothing. The report name is recorded as FILE_NAME in
     * the audit entry.
     */
    @GET
    @Path("/{reportID}/export")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public void queryExport(@PathParam("reportID") Long crSaveViewID, @DefaultValue("pdf") @QueryParam("format") String format, @Context HttpServletRequest request,
                                                   @Context HttpServletResponse response) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = getCustomerIDFromContext();
        Map queryReport = service.getQueryReportWithID(crSaveViewID, dcUser, customerID, false);
        String fileName = (String) queryReport.get("reportName");
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcUser.getDomainName());
        logData.put("AUTH_TYPE", dcUser.getAuthType());
        logData.put("FILE_NAME", fileName);
        logData.put("DOWNLOADED_FORMAT", format);
        logData.put("CUSTOMER_ID", customerID);
        try {
            // The format match ignores case, so "PDF" and "csv" both work. Any other value, for
            // example "xlsx", throws 400 INVALID_QUERY inside the try and is logged as a failure
            // like any other error.
            if (format.equalsIgnoreCase("pdf")) {
                service.writePDFQueryResult(queryReport, dcUser, customerID, response);
            } else if (format.equalsIgnoreCase("csv")) {
                service.writeCSVQueryResult(queryReport, dcUser, customerID, response);
            } else {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_QUERY, "Un-Supported format", new String[0]);
            }
        } catch (Exception ex) {
            logData.put("REMARK", "FAILURE");
            SecurityOneLineLogger.log("Server", "Download_query_report", logData, Level.INFO);
            SyMLogger.error(Logger.getLogger("QueryExecutorLogger"), "QueryReportsController", "queryExport", "Exception while exporting QueryReport  : ", ex);
            if (ex instanceof DCAPIException) {
                throw (DCAPIException) ex;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError", new String[0]);
        }
        logData.put("REMARK", "SUCCESS");
        SecurityOneLineLogger.log("Server", "Download_query_report", logData, Level.INFO);
    }

    /**
     * Follows the same export flow as the saved-report variant, but takes the query from the
     * request body instead of loading it by ID, so nothing has to be stored first.
     */
    @POST
    @Path("/export")
    @Consumes("application/queryReport.v1+json")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public void queryExport(Map queryReport, @DefaultValue("pdf") @QueryParam("format") String format, @Context HttpServletRequest request, @Context HttpServletResponse response) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = getCustomerIDFromContext();
        String fileName = (String) queryReport.get("reportName");
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcUser.getDomainName());
        logData.put("AUTH_TYPE", dcUser.getAuthType());
        logData.put("FILE_NAME", fileName);
        logData.put("DOWNLOADED_FORMAT", format);
        logData.put("CUSTOMER_ID", customerID);
        try {
            if (format.equalsIgnoreCase("pdf")) {
                service.writePDFQueryResult(queryReport, dcUser, customerID, response);
            } else if (format.equalsIgnoreCase("csv")) {
                service.writeCSVQueryResult(queryReport, dcUser, customerID, response);
            } else {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_QUERY, "Un-Supported format", new String[0]);
            }
        } catch (Exception ex) {
            logData.put("REMARK", "FAILURE");
            SecurityOneLineLogger.log("Server", "Download_query_report", logData, Level.INFO);
            SyMLogger.error(Logger.getLogger("QueryExecutorLogger"), "QueryReportsController", "queryExport", "Exception while exporting QueryReport  : ", ex);
            if (ex instanceof DCAPIException) {
                throw (DCAPIException) ex;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError", new String[0]);
        }
        logData.put("REMARK", "SUCCESS");
        SecurityOneLineLogger.log("Server", "Download_query_report", logData, Level.INFO);
    }
}
