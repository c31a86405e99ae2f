/*
 * Exposes query reports by adapting each request to QueryReportsService. getUser copies the
 * signed-in User into a DCUser and passes it to service.showQueryReport,
 * CustomReportsController.getCustomerID supplies the customer, and toAPIException turns the
 * service's DCAPIException into the framework's APIException. Every endpoint calls getUser before
 * the customer is read, so showQueryReport runs on each request before any report work. The
 * endpoints of one controller instance share its service.
 */
package com.me.ems.framework.reports.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.Node;
import com.me.dc.reports.api.v1.service.QueryReportsService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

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

/**
 * The query reports (SQL the user writes, run and saved through QueryReportsService) of the
 * customer of the request under /emsapi/reports/queryReports: GET lists the saved ones, POST data
 * runs a {"query"} without saving it, POST runs and saves a {"reportName", "query",
 * "description"}, GET {reportID} answers a saved report, GET {reportID}/data runs it and DELETE
 * {reportID} deletes it. Each call needs query reports to be enabled. The path and the media types
 * are chosen here, after the DC API's query reports.
 */
@Path("reports/queryReports")
public class QueryReportsController {

    /**
     * Created together with the controller; under the default JAX-RS lifecycle a resource instance
     * is built per request, so each request gets its own service.
     */
    QueryReportsService service = new QueryReportsService();

    @Context
    ContainerRequestContext requestContext;

    /** The service's user: the signed-in user's id, name and roles. */
    private DCUser getUser() throws DCAPIException {
        User user = (User) requestContext.getSecurityContext().getUserPrincipal();
        DCUser dcUser = new DCUser();
        dcUser.setUserID(user.getUserID());
        dcUser.setLoginID(user.getLoginID());
        dcUser.setName(user.getName());
        dcUser.setDisplayName(user.getDisplayName());
        dcUser.setDomainName(user.getDomainName());
        dcUser.setEmail(user.getEmail());
        dcUser.setAuthType(user.getAuthType());
        dcUser.setAllRoles(user.getAllRoles());
        // A DCAPIException thrown here leaves getUser, so the endpoint answers that error before
        // reading the customer or running any query.
        service.showQueryReport(dcUser);
        return dcUser;
    }

    private static APIException toAPIException(DCAPIException ex) {
        // Keeps the service's HTTP status and message, turning its error code into a string.
        return new APIException(ex.getHttpStatus(), String.valueOf(ex.getErrorCode()), ex.getErrorMsg());
    }

    @GET
    @Produces("application/queryReports.v1+json")
    public Node getQueryReports() throws APIException {
        try {
            Node reports = service.getAvailableQueryReports(getUser(), CustomReportsController.getCustomerID(requestContext));
            // A null list is answered as a generic 500; this APIException is not a DCAPIException,
            // so the catch below lets it pass.
            if (reports == null) {
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
            }
            return reports;
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }

    @POST
    @Path("data")
    @Consumes("application/queryReport.v1+json")
    @Produces("application/queryReportData.v1+json")
    public Map runQueryReport(Map queryReport, @DefaultValue("1") @QueryParam("startIndex") Integer startIndex,
            @DefaultValue("100") @QueryParam("limit") Integer limit) throws APIException {
        try {
            // startIndex defaults to 1 and limit to 100 when absent; the last argument is false
            // here and true in saveQueryReport.
            return service.executeQueryReport(queryReport, startIndex, limit, getUser(), CustomReportsController.getCustomerID(requestContext), false);
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }

    @POST
    @Consumes("application/queryReport.v1+json")
    @Produces("application/queryReportData.v1+json")
    public Map saveQueryReport(Map queryReport, @DefaultValue("100") @QueryParam("limit") Integer limit) throws APIException {
        try {
            DCUser user = getUser();
            Long customerID = CustomReportsController.getCustomerID(requestContext);
            // The name check runs before executeQueryReport, so a DCAPIException from it ends the
            // call before the query runs.
            service.reportNameCheck(queryReport, user, customerID);
            // Saving always starts at index 1; only limit comes from the query string.
            return service.executeQueryReport(queryReport, 1, limit, user, customerID, true);
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }

    @GET
    @Path("{reportID}")
    @Produces("application/queryReport.v1+json")
    public Map getQueryReport(@PathParam("reportID") Long reportID) throws APIException {
        try {
            return service.getQueryReportWithID(reportID, getUser(), CustomReportsController.getCustomerID(requestContext), false);
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }

    @GET
    @Path("{reportID}/data")
    @Produces("application/queryReportData.v1+json")
    public Map getQueryReportData(@PathParam("reportID") Long reportID, @DefaultValue("1") @QueryParam("startIndex") Integer startIndex,
            @DefaultValue("100") @QueryParam("limit") Integer limit) throws APIException {
        try {
            // Uses the same paging defaults as runQueryReport: startIndex 1 and limit 100.
            return service.getQueryReportResultWithID(reportID, startIndex, limit, getUser(), CustomReportsController.getCustomerID(requestContext));
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }

    @DELETE
    @Path("{reportID}")
    public Response deleteQueryReport(@PathParam("reportID") Long reportID) throws APIException {
        try {
            service.deleteQueryReport(reportID, getUser(), CustomReportsController.getCustomerID(requestContext));
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
        // Answers 204 with no body once the service returns without an error.
        return Response.noContent().build();
    }
}
