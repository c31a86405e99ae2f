/*
 * Answers GET {resourceID} with one map. The path ID is checked against this controller's resource
 * type, the stored details are read into a map, and the groups the object is a member of are added
 * as links. Unlike the user and computer reports, no parent is added. A DCAPIException reaches the
 * caller as thrown; any other failure inside the try is logged and becomes a 500.
 */
package com.me.dc.reports.api.v1.controller;

import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.reports.api.v1.model.ADReportConstants;
import com.me.dc.reports.api.v1.service.ADReportsService;
import com.me.dc.reports.core.ADReportsUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The Active Directory report of a foreign security principal: its details and the groups it is a member of (as links).
 */
@Path(ADReportConstants.FSP_RELATIVE_URL)
@ProductMatched({"DCEE", "DCP"})
public class FSPReportsController {

    private static Logger logger = Logger.getLogger("ADLogger");

    /** Resource type of the report's objects. */
    private static final int RESOURCE_TYPE = 11;

    @GET
    @Path("/{resourceID}")
    @Produces(ADReportConstants.FSP_ACCEPT_MEDIA_TYPE)
    @ValidResource
    public Map getDetails(@PathParam("resourceID") Long resourceID) throws DCAPIException {
        // Checked before any read and outside the try, so its error goes out unchanged.
        ADReportsService.validateResourceType(resourceID, RESOURCE_TYPE);
        HashMap details = ADReportsUtility.getDetailsAsHash(resourceID);
        try {
            details.put("memberOf", ADReportsService.getLinkDetails(ADReportsUtility.getMemberList(resourceID, null, ADReportConstants.GROUPS_FOR_MEMBER), null));
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching details for resourceID: " + resourceID, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return details;
    }
}
