/*
 * Each endpoint checks its required query parameters, then calls one DCViewFilterService method,
 * passing the signed-in user's login ID (and, for writes, the user's name), and returns the result
 * unchanged. A DCAPIException from the service is converted by toAPIException, keeping its HTTP
 * status, code and message. No other exception is caught here.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.service.DCViewFilterService;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The saved view filters of the report views for the signed-in user, through DCViewFilterService:
 * GET viewFilters?pageID=&amp;viewID= (the saved filters), GET viewFilters/filterColumns?viewID=,
 * GET viewFilters/filterColumnValues/{columnID}?viewID=, GET viewFilters/filterExists, POST
 * viewFilters (save), PUT and DELETE viewFilters/{filterID} and GET viewFilters/{filterID}/criteria.
 * The path and the media types are chosen here, after the DC API's view filters.
 */
@Path("viewFilters")
public class ViewFilterController {

    @Context
    SecurityContext securityContext;

    /**
     * Used only by saveViewFilter to work out the context path it passes to the service.
     */
    @Context
    HttpServletRequest servletRequest;

    DCViewFilterService viewFilterService = new DCViewFilterService();

    private User getUser() {
        return (User) securityContext.getUserPrincipal();
    }

    /**
     * The service's status and message are kept, so clients see the same error the DC API would
     * give. The code is turned into text because APIException takes a string code.
     */
    private static APIException toAPIException(DCAPIException ex) {
        return new APIException(ex.getHttpStatus(), String.valueOf(ex.getErrorCode()), ex.getErrorMsg());
    }

    /**
     * names is reported whole, whichever value is missing; for example,
     * requireParams("pageID,viewID", 5L, null) reports "pageID,viewID". Only null counts as
     * missing, so an empty filterName passes.
     */
    private static void requireParams(String names, Object... values) throws APIException {
        for (Object value : values) {
            if (value == null) {
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", names);
            }
        }
    }

    @GET
    @Produces("application/viewFilters.v1+json")
    public Map fetchSavedFilters(@QueryParam("pageID") Long pageID, @QueryParam("viewID") Long viewID) throws APIException {
        // Both IDs are required before the user's saved filters for that page and view are
        // fetched.
        requireParams("pageID,viewID", pageID, viewID);
        try {
            return viewFilterService.fetchSavedFilterMap(pageID, viewID, getUser().getLoginID());
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }

    @GET
    @Path("filterColumns")
    @Produces("application/viewFilterColumns.v1+json")
    public List fetchFilterColumns(@QueryParam("viewID") Long viewID) throws APIException {
        requireParams("viewID", viewID);
        try {
            return viewFilterService.fetchCRColumnDetailsForView(viewID);
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }

    @GET
    @Path("filterColumnValues/{columnID}")
    @Produces("application/columnBrowseValues.v1+json")
    public List fetchColumnBrowseValues(@PathParam("columnID") Long columnID, @QueryParam("viewID") Long viewID,
            @DefaultValue("0") @QueryParam("offset") Integer offset, @DefaultValue("0") @QueryParam("limit") Integer limit,
            @DefaultValue("") @QueryParam("filter") String filter) throws APIException {
        requireParams("viewID", viewID);
        // Builds the paging and search map the service expects. Absent query values default to
        // offset 0, limit 0 and an empty filter, and customSearchValues is always an empty list.
        Map filterMap = new HashMap();
        filterMap.put("offset", offset);
        filterMap.put("limit", limit);
        filterMap.put("filter", filter);
        filterMap.put("customSearchValues", new ArrayList());
        try {
            return viewFilterService.getColumnBrowseValues(columnID, viewID, filterMap, getUser().getLoginID());
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }

    @GET
    @Path("filterExists")
    @Produces("application/filterExistStatus.v1+json")
    public Map isFilterNameExists(@QueryParam("filterName") String filterName, @QueryParam("viewID") Long viewID, @QueryParam("pageID") Long pageID) throws APIException {
        // The order of names here differs from the order of the values, which makes no difference
        // because the whole list is reported.
        requireParams("filterName,pageID,viewID", filterName, pageID, viewID);
        try {
            // The last argument is always null on this endpoint.
            return viewFilterService.isFilterNameExistsCheck(filterName, pageID, viewID, getUser().getLoginID(), null);
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }

    @POST
    @Consumes("application/viewFilterDetails.v1+json")
    @Produces("application/viewFilter.v1+json")
    public Map saveViewFilter(@DefaultValue("false") @QueryParam("isAnonymous") Boolean isAnonymous, Map viewFilterMap) throws APIException {
        // A ZSEC_CONTEXT_PATH request attribute, when present, takes the place of the servlet
        // context path. It is read as an Object, hence the toString.
        Object contextPath = servletRequest.getAttribute("ZSEC_CONTEXT_PATH");
        try {
            // isAnonymous defaults to false when the query parameter is absent, and the body map
            // is passed on without checks.
            return viewFilterService.saveDCViewFilter(isAnonymous, viewFilterMap, getUser().getLoginID(), getUser().getName(),
                    contextPath != null ? contextPath.toString() : servletRequest.getContextPath());
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }

    @PUT
    @Path("{filterID}")
    @Consumes("application/viewFilterDetails.v1+json")
    public Response updateViewFilter(@PathParam("filterID") Long filterID, Map filterMap) throws APIException {
        try {
            viewFilterService.updateDCViewFilter(filterID, filterMap, getUser().getLoginID(), getUser().getName());
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
        // Updates answer 200 with an empty body, unlike the 204 of the quick link update.
        return Response.ok().build();
    }

    @DELETE
    @Path("{filterID}")
    public Response deleteFilter(@PathParam("filterID") Long filterID) throws APIException {
        try {
            // The delete is keyed by filterID, together with the user's login ID and name, and
            // answers 200 when the service raises no error.
            viewFilterService.deleteFilter(filterID, getUser().getLoginID(), getUser().getName());
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
        return Response.ok().build();
    }

    @GET
    @Path("{filterID}/criteria")
    @Produces("application/viewFilterCriteria.v1+json")
    public DCViewFilter getCriteriaJSONForFilter(@PathParam("filterID") Long filterID) throws APIException {
        try {
            // No user is passed here, so the service looks the criteria up by filterID alone.
            return viewFilterService.getCriteriaJSONForFilter(filterID);
        } catch (DCAPIException ex) {
            throw toAPIException(ex);
        }
    }
}
