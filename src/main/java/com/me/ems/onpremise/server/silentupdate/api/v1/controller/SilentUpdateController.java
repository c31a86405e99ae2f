/*
 * Serves the quick fixes this server received as JSON, along with the switch for approving
 * emergency fixes automatically. The GET handler reads every fix and its state rows in one
 * DataObject from SilentUpdateHelper. It pairs each SilentUpdateDetails row with its
 * SilentUpdateDetailsExtn row by SILENT_UPDATE_ID, then adds the current switch value. The PUT
 * handler checks the caller, then the body, and only then writes the switch through the same
 * helper.
 */
package com.me.ems.onpremise.server.silentupdate.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.silentupdate.ondemand.SilentUpdateHelper;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The quick fixes (silent updates) the server received, as SilentUpdateHelper keeps them: GET silent-updates
 * answers each fix with its state (newest first) and whether emergency fixes are applied without approval;
 * PUT silent-updates/settings {"isEmergencyUpdateAutoApproveEnabled"} changes that (administrators only).
 * The paths are chosen here.
 */
@Path("silent-updates")
@Produces(MediaType.APPLICATION_JSON)
public class SilentUpdateController {

    /**
     * Used both as the JSON key in the GET answer and as the only key the PUT body must carry, so
     * the two stay in step.
     */
    private static final String EMERGENCY_AUTO_APPROVE = "isEmergencyUpdateAutoApproveEnabled";

    @Context
    SecurityContext securityContext;

    @GET
    public Map<String, Object> getSilentUpdates() throws Exception {
        List<Map<String, Object>> fixes = new ArrayList<>();
        DataObject details = SilentUpdateHelper.getInstance().getQPPMDetails(null, false);
        // A missing DataObject becomes a 500 with GENERIC0005 rather than an empty list.
        if (details == null) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        Iterator rows = details.getRows("SilentUpdateDetails");
        while (rows.hasNext()) {
            Row fix = (Row) rows.next();
            // The state row is looked up inside the already loaded DataObject, not by a new query;
            // a fix with no such row gets no status, statusUpdatedTime or remarks keys at all.
            Row state = details.getRow("SilentUpdateDetailsExtn", new Criteria(Column.getColumn("SilentUpdateDetailsExtn", "SILENT_UPDATE_ID"),
                    fix.get("SILENT_UPDATE_ID"), QueryConstants.EQUAL));
            Map<String, Object> entry = new HashMap<>();
            entry.put("silentUpdateId", fix.get("SILENT_UPDATE_ID"));
            entry.put("uniqueId", fix.get("UNIQUE_ID"));
            entry.put("fixName", fix.get("FIX_NAME"));
            entry.put("description", fix.get("DESCRIPTION"));
            entry.put("isEmergency", fix.get("IS_EMERGENCY"));
            entry.put("receivedTime", fix.get("RECEIVED_TIME"));
            if (state != null) {
                entry.put("status", state.get("TASK_STATUS"));
                entry.put("statusUpdatedTime", state.get("STATUS_UPDATED_TIME"));
                entry.put("remarks", state.get("REMARKS"));
            }
            fixes.add(entry);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("silentUpdates", fixes);
        result.put(EMERGENCY_AUTO_APPROVE, SilentUpdateHelper.getInstance().isEmergencyFixApproveEnabled());
        return result;
    }

    @PUT
    @Path("settings")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateSettings(Map<String, Object> settings) throws APIException {
        // The principal is cast to User and checked first, so a non-administrator gets 403 even
        // when the body is also bad.
        if (!((User) securityContext.getUserPrincipal()).isAdminUser()) {
            throw new APIException(Response.Status.FORBIDDEN, "USER0005", "ems.rest.authentication.unauthorized");
        }
        // Only a JSON boolean passes: a missing key, a null body or a string such as "true" each
        // give 400 naming the key.
        if (settings == null || !(settings.get(EMERGENCY_AUTO_APPROVE) instanceof Boolean)) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", EMERGENCY_AUTO_APPROVE);
        }
        SilentUpdateHelper.getInstance().setEmergencyFixApproveEnabled((Boolean) settings.get(EMERGENCY_AUTO_APPROVE));
        // Success answers 204 with no body.
        return Response.noContent().build();
    }
}
