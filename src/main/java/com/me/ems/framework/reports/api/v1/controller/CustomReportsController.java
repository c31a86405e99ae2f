/*
 * Lists saved custom reports, checks report names and deletes reports, with each call scoped to
 * the request's customer from getCustomerID and to the signed-in user from the security context.
 * Listing reads rows through a query that SYMReportUtil builds and turns each row into a map with
 * five keys. The name check and the delete hand the user's id, name and admin flag to
 * SYMReportUtil and CustomReportsCoreUtil. getCustomerID is static because QueryReportsController
 * and ScheduleReportsController reuse it.
 */
package com.me.ems.framework.reports.api.v1.controller;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.reports.core.CustomReportsCoreUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.reports.SYMReportUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The saved custom reports (CRSaveViewDetails without a query, SYMReportUtil) of the customer of
 * the request under /emsapi/reports/customReports: GET lists those the user reaches (an admin sees
 * every user's), GET nameExists?reportName= tells whether the name is taken, DELETE ?reportIDs=1,2
 * deletes those reports (CustomReportsCoreUtil; 404 when none of them is the user's). The path and
 * the media types are chosen here, after the DC API's custom reports.
 */
@Path("reports/customReports")
public class CustomReportsController {

    /**
     * Logs under the shared name CustomReportLogger, not under this class's name.
     */
    private static final Logger LOGGER = Logger.getLogger("CustomReportLogger");

    @Context
    ContainerRequestContext requestContext;

    private User getUser() {
        return (User) requestContext.getSecurityContext().getUserPrincipal();
    }

    /**
     * Reads the X-Customer request property; a missing value or "all" answers 400, since every
     * call here needs a single customer. Otherwise the value must parse with Long.valueOf, so "2"
     * gives 2.
     */
    static Long getCustomerID(ContainerRequestContext requestContext) throws APIException {
        String customer = (String) requestContext.getProperty("X-Customer");
        if (customer == null || "all".equalsIgnoreCase(customer)) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "X-Customer");
        }
        return Long.valueOf(customer);
    }

    @GET
    @Produces("application/customReports.v1+json")
    public Map<String, Object> getCustomReports() throws APIException {
        User user = getUser();
        Long customerID = getCustomerID(requestContext);
        List<Map<String, Object>> reports = new ArrayList<>();
        try {
            // The admin flag is passed so the query can cover every user's reports; the last
            // argument is a fixed false.
            DataObject crDO = SyMUtil.getPersistence().get(SYMReportUtil.getCRSaveDetailsQuery(user.getUserID(), customerID, user.isAdminUser(), false));
            Iterator rows = crDO.getRows("CRSaveViewDetails");
            // Each CRSaveViewDetails row becomes one map with reportID, reportName, viewName,
            // description and userID; no rows give an empty list.
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Map<String, Object> report = new HashMap<>();
                report.put("reportID", row.get("CRSAVEVIEW_ID"));
                report.put("reportName", row.get("DISPLAY_CRVIEWNAME"));
                report.put("viewName", row.get("CRVIEWNAME"));
                report.put("description", row.get("CRVIEW_DESCRIPTION"));
                report.put("userID", row.get("USER_ID"));
                reports.add(report);
            }
        } catch (Exception ex) {
            // Any read failure is logged as a warning and answered as a generic 500, dropping the
            // reports already collected.
            LOGGER.log(Level.WARNING, "Cannot read the custom reports", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        Map<String, Object> response = new HashMap<>();
        response.put("customReports", reports);
        return response;
    }

    @GET
    @Path("nameExists")
    @Produces("application/nameExistStatus.v1+json")
    public Map<String, Object> isReportNameExists(@QueryParam("reportName") String reportName) throws APIException {
        // Only a missing parameter is refused; an empty reportName is passed on to the check.
        if (reportName == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "reportName");
        }
        User user = getUser();
        Map<String, Object> response = new HashMap<>();
        // Answers nameExistStatus with SYMReportUtil's result for this user, customer and admin
        // flag.
        response.put("nameExistStatus", SYMReportUtil.isCustomReportNameExists(reportName, user.getUserID(), getCustomerID(requestContext), user.isAdminUser(), false));
        return response;
    }

    @DELETE
    @Produces("application/deletedCustomReports.v1+json")
    public Map<String, Object> deleteCustomReports(@QueryParam("reportIDs") String reportIDs) throws APIException {
        List<Long> crSaveViewIDs = new ArrayList<>();
        try {
            // Splits on commas and skips blank pieces, so "1, 2," gives [1, 2]; a null parameter
            // splits as an empty string and gives nothing.
            for (String reportID : (reportIDs == null ? "" : reportIDs).split(",")) {
                if (!reportID.trim().isEmpty()) {
                    crSaveViewIDs.add(Long.valueOf(reportID.trim()));
                }
            }
        } catch (NumberFormatException ex) {
            // A single piece that is not a number discards all of them, so "1,x" is refused whole
            // rather than deleting report 1.
            crSaveViewIDs.clear();
        }
        // Nothing parsed, or one bad piece, answers a 400 naming reportIDs.
        if (crSaveViewIDs.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "reportIDs");
        }
        User user = getUser();
        List deleted = CustomReportsCoreUtil.deleteMultipleCR(crSaveViewIDs, user.getUserID(), user.getName(), user.isAdminUser(), getCustomerID(requestContext));
        if (deleted == null) {
            // A null result from deleteMultipleCR answers 404, echoing the raw reportIDs text.
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found", reportIDs);
        }
        Map<String, Object> response = new HashMap<>();
        // The list that deleteMultipleCR returned is answered as is under deletedReportIDs.
        response.put("deletedReportIDs", deleted);
        return response;
    }
}
