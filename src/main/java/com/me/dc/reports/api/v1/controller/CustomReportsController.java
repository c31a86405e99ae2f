/*
 * Each handler reads what it needs from the injected request context, which is the user principal
 * and the X-Customer property. It fetches rows through SYMReportUtil or CustomReportsCoreUtil,
 * copies chosen columns of each row into a map under API names, and answers a map holding one key.
 * Missing or malformed input is rejected with 400 before any lookup. Read failures become a 500
 * with a message key, and the delete answers 404 when its helper returns null.
 */
package com.me.dc.reports.api.v1.controller;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.reports.core.CustomReportsCoreUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.reports.SYMReportUtil;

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
 * The custom reports users saved (CRSaveViewDetails without a query, see SYMReportUtil) and the
 * columns they are built from, through CustomReportsCoreUtil. The path and the media types are
 * chosen here, after QueryReportsController:
 * <ul>
 * <li>GET /reports/customReports: the saved custom reports the user reaches for the customer
 * (an admin sees every user's);</li>
 * <li>GET /reports/customReports/columns?module=&amp;subModule=: the displayed columns of a module
 * (of every sub module when none is given);</li>
 * <li>GET /reports/customReports/nameExists?reportName=: whether the name is taken;</li>
 * <li>DELETE /reports/customReports?reportIDs=1,2: deletes those reports (404 when none of them
 * is the user's), answering the IDs deleted.</li>
 * </ul>
 */
@Path("/reports/customReports")
public class CustomReportsController {

    private static final Logger LOGGER = Logger.getLogger("CustomReportLogger");

    /**
     * Injected by JAX-RS for each request; the two helpers below read the principal and the
     * X-Customer property from it.
     */
    @Context
    ContainerRequestContext requestContext;

    /**
     * The principal is cast to DCUser, so the security setup must put a DCUser there.
     */
    private DCUser getUser() {
        return (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    }

    private Long getCustomerIDFromContext() {
        return Long.parseLong((String) requestContext.getProperty("X-Customer"));
    }

    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/allCustomReports.v1+json")
    public Map getCustomReports() throws DCAPIException {
        DCUser dcUser = getUser();
        List reports = new ArrayList();
        try {
            // Passes the user's ID, the customer and the admin flag, with false as the last
            // argument, which is the same call shape as the name check below.
            DataObject crDO = SyMUtil.getPersistence().get(SYMReportUtil.getCRSaveDetailsQuery(dcUser.getUserID(), getCustomerIDFromContext(), dcUser.isAdminUser(), false));
            Iterator rows = crDO.getRows("CRSaveViewDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Each row becomes its own map with API field names; no rows give an empty
                // customReports list, not an error.
                Map report = new HashMap();
                report.put("reportID", row.get("CRSAVEVIEW_ID"));
                report.put("reportName", row.get("DISPLAY_CRVIEWNAME"));
                report.put("viewName", row.get("CRVIEWNAME"));
                report.put("description", row.get("CRVIEW_DESCRIPTION"));
                report.put("userID", row.get("USER_ID"));
                reports.add(report);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the custom reports", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
        Map response = new HashMap();
        response.put("customReports", reports);
        return response;
    }

    @GET
    @Path("/columns")
    @Produces("application/customReportColumns.v1+json")
    public Map getColumns(@QueryParam("module") String module, @QueryParam("subModule") String subModule) throws DCAPIException {
        // A null, empty or blank module is rejected before any read; subModule is passed on as
        // given, null included.
        if (module == null || module.trim().isEmpty()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, "dc.rest.api_param_missing", "module");
        }
        List columns = new ArrayList();
        try {
            DataObject columnsDO = CustomReportsCoreUtil.getCRColumns(module, subModule);
            Iterator rows = columnsDO.getRows("CRColumns");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Map column = new HashMap();
                column.put("columnID", row.get("COLUMN_ID"));
                column.put("subModuleID", row.get("SUB_MODULE_ID"));
                column.put("tableName", row.get("TABLE_NAME"));
                column.put("columnName", row.get("COLUMN_NAME"));
                column.put("displayName", row.get("DISPLAY_NAME"));
                column.put("category", row.get("COLUMN_CATEGORY"));
                column.put("dataType", row.get("DATA_TYPE"));
                columns.add(column);
            }
        } catch (Exception ex) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
        Map response = new HashMap();
        response.put("columns", columns);
        return response;
    }

    @GET
    @Path("/nameExists")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/nameExistStatus.v1+json")
    public Map isReportNameExists(@QueryParam("reportName") String reportName) {
        DCUser dcUser = getUser();
        Map response = new HashMap();
        // reportName is passed as given, null included, and the boolean result is answered under
        // nameExistStatus.
        response.put("nameExistStatus", SYMReportUtil.isCustomReportNameExists(reportName, dcUser.getUserID(), getCustomerIDFromContext(), dcUser.isAdminUser(), false));
        return response;
    }

    @DELETE
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/deletedCustomReports.v1+json")
    public Map deleteCustomReports(@QueryParam("reportIDs") String reportIDs) throws DCAPIException {
        List<Long> crSaveViewIDs = new ArrayList<>();
        try {
            // Blank entries are skipped, so "1, 2,," gives [1, 2]. Duplicates are kept, so "3,3"
            // gives [3, 3]. A null parameter is parsed as empty text.
            for (String reportID : (reportIDs == null ? "" : reportIDs).split(",")) {
                if (!reportID.trim().isEmpty()) {
                    crSaveViewIDs.add(Long.valueOf(reportID.trim()));
                }
            }
        } catch (NumberFormatException ex) {
            crSaveViewIDs.clear();
        }
        if (crSaveViewIDs.isEmpty()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, "dc.rest.api_param_missing", "reportIDs");
        }
        DCUser dcUser = getUser();
        List deleted = CustomReportsCoreUtil.deleteMultipleCR(crSaveViewIDs, dcUser.getUserID(), dcUser.getName(), dcUser.isAdminUser(), getCustomerIDFromContext());
        // A null result from the helper is answered as 404 for reportIDs; otherwise its list is
        // returned as deletedReportIDs.
        if (deleted == null) {
            throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.INVALID_PARAMS, "dc.rest.api_param_missing", "reportIDs");
        }
        Map response = new HashMap();
        response.put("deletedReportIDs", deleted);
        return response;
    }
}
