/*
 * Serves GET and PUT endpoints under /reports/settings for per-customer user-logon and AD report
 * settings. Each handler reads the customer ID from the "X-Customer" request property and
 * delegates storage to ReportSettingsService. A missing property or the value "all", in any case,
 * yields a null result instead of an error. Both PUT handlers write an audit line through
 * SecurityOneLineLogger in a finally block and route every failure to
 * SoMAPICoreUtil.handleException.
 */
package com.me.dc.reports.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.reports.api.v1.service.ReportSettingsService;
import com.me.dc.som.core.SoMAPICoreUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

@Path("/reports/settings")
public class ReportSettingsController {

    /**
     * One service instance per controller, shared by all four handlers.
     */
    ReportSettingsService reportSettingsService = new ReportSettingsService();
    /**
     * Receives every exception caught by the PUT handlers, so what the client then sees depends on
     * handleException.
     */
    SoMAPICoreUtil coreUtil=new SoMAPICoreUtil();
    /**
     * Returns the stored user-logon settings for one customer. A service failure becomes an
     * APIException with status 500 and code GENERIC0005 carrying the cause's message. A
     * non-numeric ID fails in Long.parseLong before the try and is not wrapped.
     */
    @GET
    @Path("/userLogonReports")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/userLogonReportSettings.v1+json")
    public Map getUserLogonSettings(@Context ContainerRequestContext containerRequestContext)
            throws Exception {
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
            Long customerID = Long.parseLong(customerIDStr);
            Map userLogonSettings;
            try {
                userLogonSettings = reportSettingsService.getUserLogonSettings(customerID);
            } catch (Exception e) {
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", e.getMessage());
            }
            return userLogonSettings;
        }
        // Reached for a null or "all" customer; JAX-RS sends a null return as an empty 204
        // response.
        return null;
    }

    /**
     * Saves user-logon settings, putting the raw settings map into the audit entry before any
     * check.
     */
    @PUT
    @Path("/userLogonReports")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/userLogonReportSettings.v1+json")
    @Produces("application/userLogonReportStatus.v1+json")
    public Response saveUserLogonSettings(@Context ContainerRequestContext containerRequestContext, Map userLogonSettings)
            throws DCAPIException {
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Map response = null;
        JSONObject logData = new JSONObject();
        try {
            logData.put("userLogonSettings", userLogonSettings);
            if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
                Long customerID = Long.parseLong(customerIDStr);
                response = reportSettingsService.saveUserLogonSettings(userLogonSettings, customerID);

                // The service reports success through a Boolean "status" entry. False throws a 500
                // DCAPIException that the catch below also receives, and a missing key fails on
                // unboxing and lands there too.
                if (!(Boolean) response.get("status")) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
                            DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError", new String[0]);
                }
                logData.put("REMARKS", "updated user logon settings");
            } else {
                logData.put("DATA", "Empty Customer ID");
                // Returning from inside the try still runs the finally, so the audit line is
                // written with DATA "Empty Customer ID".
                return null;
            }
        } catch (Exception exception){
            // If handleException returns instead of throwing, execution falls through to the 200
            // response with whatever response holds, possibly null.
            logData.put("REMARKS", "Failed to update user logon settings");
            coreUtil.handleException(exception);
        } finally {
            SecurityOneLineLogger.log("Scope_of_Management","Report_Settings",  logData, Level.INFO);
        }
        return Response.status(Response.Status.OK).entity(response).build();
    }

    /**
     * Follows the same rules as getUserLogonSettings, but for AD report settings.
     */
    @GET
    @Path("/adReports")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/adReportsSettings.v1+json")
    public Map getADReportsSettings(@Context ContainerRequestContext containerRequestContext) throws APIException  {
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
            Long customerID = Long.parseLong(customerIDStr);
            Map adReportsSettings;
            try {
                adReportsSettings = reportSettingsService.getAdReportsSettings(customerID);
            } catch (Exception e) {
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", e.getMessage());
            }
            return adReportsSettings;
        }
        return null;
    }

    @PUT
    @Path("/adReports")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/saveADReportSettings.v1+json")
    @Produces("application/saveADReportStatus.v1+json")
    public Response saveADReportSettings(@Context ContainerRequestContext containerRequestContext, Map adReportSettings) throws DCAPIException {
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        JSONObject logData = new JSONObject();
        Map response = null;
        try {
            // The audit entry gets the masked copy from maskPIIdata rather than the raw map.
            // CUSTOMER_ID is logged as the raw string, including "all".
            Map logDetails = new SoMAPICoreUtil().maskPIIdata(adReportSettings);
            logData.put("adReportSettings", logDetails);
            logData.put("CUSTOMER_ID", customerIDStr);
            if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
                Long customerID = Long.parseLong(customerIDStr);
                response = reportSettingsService.saveADReportSettings(customerID, adReportSettings);
                if (!(Boolean) response.get("status")) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
                            DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError", new String[0]);
                }
                logData.put("REMARKS","Updated AD Report Settings");
            } else {
                // No REMARKS are set on this path, but the finally still logs the entry.
                return null;
            }
        } catch (Exception exception){
            logData.put("REMARKS","Failed to Update AD Report Settings");
            coreUtil.handleException(exception);
        } finally {
            SecurityOneLineLogger.log("Scope_of_Management","Ad_Report_Settings",  logData, Level.INFO);
        }
        return Response.status(Response.Status.OK).entity(response).build();
    }
}
