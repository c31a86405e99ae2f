/*
 * Serves the saved view filters of a list view over REST: it lists them, returns their filterable
 * columns and the browse values of a column, checks whether a name is taken, and creates, updates,
 * deletes and reads the criteria of a filter. Each handler first checks its required query
 * parameters and, if one is missing, ends the request with the error response from
 * DCAPIResponse.missingParamErrorResponse naming it. Otherwise it delegates to the one
 * DCViewFilterService held by the controller. Most calls pass the caller's login ID, taken from
 * the user principal of the injected SecurityContext.
 */
package com.me.dc.common.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.service.DCViewFilterService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.annotations.MickeyViewRoleMatched;
import com.me.ems.framework.common.api.annotations.ValidFilterIdentity;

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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("dcViewFilters")
public class DCViewFilterController {

    @Context
    SecurityContext securityContext;
    
    @Context
    private HttpServletRequest servletRequest;

    private DCUser getDCUserFromContext() {
        // The cast requires the principal to be a DCUser, or a ClassCastException follows; callers
        // dereference the result at once, so a null principal fails there.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return dcUser;
    }
    
    /**
     * Created directly with new for each controller instance; every handler below goes through
     * this one service object.
     */
    DCViewFilterService dcViewFilterService = new DCViewFilterService();
    
    @GET
    @Produces("application/dcViewFilters.v1+json")
    @MickeyViewRoleMatched
    public Map fetchSavedFilters(@QueryParam("pageID") Long pageID, @QueryParam("viewID") Long viewID) throws DCAPIException {
        if ((pageID == null) || (viewID == null)) {
            // Names every missing parameter in the error: pageID null and viewID 5 gives "pageID",
            // both null gives "pageID,viewID".
            String missingParam = ((pageID == null) && (viewID == null)) ? "pageID,viewID" : ((pageID == null) ? "pageID" : "viewID");
            throw new WebApplicationException(DCAPIResponse.missingParamErrorResponse(missingParam));
        }
        Map savedFilterMap = dcViewFilterService.fetchSavedFilterMap(pageID, viewID, getDCUserFromContext().getLoginID());
        return savedFilterMap;
    }

    @GET
    @Path("filterColumns")
    @Produces("application/dcViewFilterColumns.v1+json")
    @MickeyViewRoleMatched
    public List fetchApplicableCRColumnsForView(@QueryParam("viewID") Long viewID) throws DCAPIException {
        if (viewID == null) {
            String missingParam = "viewID";
            throw new WebApplicationException(DCAPIResponse.missingParamErrorResponse(missingParam));
        }
        return dcViewFilterService.fetchCRColumnDetailsForView(viewID);
    }

    @GET
    @CustomerSegmented
    @Path("filterColumnValues/{columnID}")
    @Produces("application/columnBrowseValues.v1+json")
    @MickeyViewRoleMatched
    public List fetchColumnBrowseValues(@PathParam("columnID") Long columnID, @QueryParam("viewID") Long viewID, @DefaultValue("0") @QueryParam("offset") Integer offset, @DefaultValue("0") @QueryParam("limit") Integer limit, @DefaultValue("") @QueryParam("filter") String filter) throws DCAPIException {
        // The user is read before viewID is checked, so a request without a DCUser principal fails
        // before the missing-parameter response can be sent.
        DCUser dcUser = getDCUserFromContext();
        Long loginID = dcUser.getLoginID();
        if (viewID == null) {
            String missingParam = "viewID";
            throw new WebApplicationException(DCAPIResponse.missingParamErrorResponse(missingParam));
        }
        // Offset and limit default to 0 and filter to the empty string through @DefaultValue. An
        // empty customSearchValues list is added so the service receives the same four keys as
        // from the POST variant below.
        Map filterMap = new HashMap();
        filterMap.put("offset", offset);
        filterMap.put("limit", limit);
        filterMap.put("filter", filter);
        filterMap.put("customSearchValues", new ArrayList());
        return dcViewFilterService.getColumnBrowseValues(columnID, viewID, filterMap, loginID);
    }

    @POST
    @CustomerSegmented
    @Path("filterColumnValues/{columnID}")
    @Produces("application/columnBrowseValues.v1+json")
    @Consumes("application/customBrowseValuesList.v1+json")
    @MickeyViewRoleMatched
    public List fetchCustomColumnBrowseValues(@PathParam("columnID") Long columnID, @QueryParam("viewID") Long viewID, List<String> customSearchValues) throws DCAPIException {
        DCUser dcUser = getDCUserFromContext();
        Long loginID = dcUser.getLoginID();
        if (viewID == null) {
            String missingParam = "viewID";
            throw new WebApplicationException(DCAPIResponse.missingParamErrorResponse(missingParam));
        }
        // The POST variant fixes paging at 0, sets filter to null and sends the request body list
        // as customSearchValues, so both endpoints share one service call and the service must
        // read these exact key names.
        Map filterMap = new HashMap();
        filterMap.put("offset", 0);
        filterMap.put("limit", 0);
        filterMap.put("filter", null);
        filterMap.put("customSearchValues", customSearchValues);
        return dcViewFilterService.getColumnBrowseValues(columnID, viewID, filterMap, loginID);
    }
    
    @GET
    @Path("/filterExists")
    @Produces("application/filterExistStatus.v1+json")
    @MickeyViewRoleMatched
    public Map isFilterNameExists(@QueryParam("filterName") String filterName, @QueryParam("viewID") Long viewID, @QueryParam("pageID") Long pageID) throws DCAPIException {
        Map isFilterExistsMap;
        if ((pageID == null) || (viewID == null) || (filterName == null)) {
            // filterName is checked first and reported alone: filterName and pageID both null
            // gives just "filterName", while a present name with pageID and viewID null gives
            // "pageID,viewID".
            String missingParam = ((filterName == null) ? "filterName" : (((pageID == null) && (viewID == null)) ? "pageID,viewID" : ((pageID == null) ? "pageID" : "viewID")));
            throw new WebApplicationException(DCAPIResponse.missingParamErrorResponse(missingParam));
        }
        
        isFilterExistsMap = dcViewFilterService.isFilterNameExistsCheck(filterName, pageID, viewID, getDCUserFromContext().getLoginID(), null);
        
        return isFilterExistsMap;
    }

    @POST
    @Consumes("application/dcViewFilterDetails.v1+json")
    @Produces("application/dcViewFilter.v1+json")
    public Map saveDCViewFilter(@DefaultValue("false") @QueryParam("isAnonymous") Boolean isAnonymous, Map dcViewFilterMap) throws DCAPIException {
        Map dcViewFilter;
        // isAnonymous is false unless the query says otherwise. The request attribute
        // ZSEC_CONTEXT_PATH must be set, since toString on a missing attribute throws a
        // NullPointerException before the service runs.
        dcViewFilter = dcViewFilterService.saveDCViewFilter(isAnonymous, dcViewFilterMap, getDCUserFromContext().getLoginID(),
                getDCUserFromContext().getName(), servletRequest.getAttribute("ZSEC_CONTEXT_PATH").toString());
        
        return dcViewFilter;
    }
    
    @PUT
    @Path("{filterID}")
    @Consumes("application/dcViewFilterDetails.v1+json")
    @ValidFilterIdentity
    public Response updateDCViewFilter(@PathParam("filterID") Long filterID, Map filterMap) throws DCAPIException {
        // Replies 200 with an empty body; a failure reaches the client only as a DCAPIException
        // thrown by the service.
        dcViewFilterService.updateDCViewFilter(filterID, filterMap, getDCUserFromContext().getLoginID(),
                getDCUserFromContext().getName());
        return Response.ok().build();
    }

    @DELETE
    @Path("{filterID}")
    @ValidFilterIdentity
    public Response deleteFilter(@PathParam("filterID") Long filterID) throws DCAPIException {
        dcViewFilterService.deleteFilter(filterID,getDCUserFromContext().getLoginID(),
                getDCUserFromContext().getName());
        return Response.ok().build();
    }
    
    @GET
    @Path("{filterID}/criteria")
    @Produces("application/dcViewFilterCriteria.v1+json")
    @ValidFilterIdentity
    public com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter getCriteriaJSONForFilter(@PathParam("filterID") Long filterID) throws DCAPIException {
        // The framework's DCViewFilter model is returned as is and serialized under the criteria
        // media type.
        return dcViewFilterService.getCriteriaJSONForFilter(filterID);
    }

}
