/*
 * Handles two kinds of state. The global export configuration is read through ExportSettingsUtil
 * and written as a JSON string to the EXPORT_SETTINGS parameter. A per-user redact type is kept as
 * a user parameter keyed by the user id. Both writes check their input before storing and answer
 * 204, while the GET methods read straight from ExportSettingsUtil.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.export.ExportSettingsUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.miscellaneous.ExportSettingsPaths;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;

/**
 * How personal data is redacted in exported reports (ExportSettingsUtil), at the paths
 * ExportSettingsPaths names: GET exportsettings answers the settings and PUT exportsettings keeps
 * them (administrators only); GET exportsettings/currentexportredacttype answers the redact type in
 * force; GET and PUT exportsettings/userchosenredactlevel read and keep the signed-in user's own
 * choice ({"redactType": "1".."3"}). The media types are chosen here.
 */
@Path(ExportSettingsPaths.EXPORT_SETTINGS)
public class ExportSettingsController {

    private static final Logger LOGGER = Logger.getLogger(ExportSettingsController.class.getName());

    @Context
    SecurityContext securityContext;

    /**
     * The principal is cast to User; every user-specific call in this class goes through it.
     */
    private User getUser() {
        return (User) securityContext.getUserPrincipal();
    }

    @GET
    @Produces("application/exportSettings.v1+json")
    public Map<String, Object> getExportSettings() {
        return ExportSettingsUtil.getExportConfiguration().toMap();
    }

    @PUT
    @Consumes("application/exportSettings.v1+json")
    public Response updateExportSettings(Map<String, Object> settings) throws APIException {
        // The admin check comes before any input check, so a non-admin gets 403 even for a
        // malformed body.
        if (!getUser().isAdminUser()) {
            throw new APIException(Response.Status.FORBIDDEN, "USER0005", "ems.rest.authentication.unauthorized");
        }
        Object redact = settings == null ? null : settings.get("fw_export_redact_type");
        // The body must hold fw_export_redact_type as an object with non-null enable and default;
        // e.g. {"fw_export_redact_type": {"enable": true}} is 400.
        if (!(redact instanceof Map) || ((Map) redact).get("enable") == null || ((Map) redact).get("default") == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "fw_export_redact_type");
        }
        JSONObject saved = ExportSettingsUtil.getExportConfiguration();
        // Each top-level key of the body replaces the saved one, so keys not sent keep their saved
        // values. A nested object replaces the saved object whole: sending
        // {"enable":false,"default":1} drops any other field saved under fw_export_redact_type.
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            saved.put(entry.getKey(), entry.getValue() instanceof Map ? new JSONObject((Map) entry.getValue()) : entry.getValue());
        }
        // The merged configuration is stored as one JSON string.
        SyMUtil.updateSyMParameter("EXPORT_SETTINGS", saved.toString());
        return Response.noContent().build();
    }

    @GET
    @Path(ExportSettingsPaths.CURRENT_EXPORT_REDACT_TYPE)
    @Produces("application/exportRedactType.v1+json")
    public Map<String, Object> getCurrentExportRedactType() {
        Map<String, Object> result = new HashMap<>();
        result.put("redactType", ExportSettingsUtil.getRedactTypeOfExportSettings());
        return result;
    }

    @GET
    @Path(ExportSettingsPaths.USER_CHOSEN_REDACT_LEVEL)
    @Produces("application/exportRedactType.v1+json")
    public Map<String, Object> getUserChosenRedactLevel() {
        Map<String, Object> result = new HashMap<>();
        result.put("redactType", ExportSettingsUtil.getUserSpecifiedRedactType(getUser().getUserID()));
        return result;
    }

    @PUT
    @Path(ExportSettingsPaths.USER_CHOSEN_REDACT_LEVEL)
    @Consumes("application/exportRedactType.v1+json")
    public Response updateUserChosenRedactLevel(Map<String, Object> redactLevel) throws APIException {
        Object redactType = redactLevel == null ? null : redactLevel.get("redactType");
        // The value must print as exactly 1, 2 or 3: the JSON number 2 passes as "2", while 2.0
        // (printed "2.0"), "12" or "" are 400.
        if (redactType == null || !String.valueOf(redactType).matches("[123]")) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "redactType");
        }
        try {
            // Kept in its string form under export_redact_type for the signed-in user.
            SyMUtil.updateUserParameter(getUser().getUserID(), "export_redact_type", String.valueOf(redactType));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while keeping the user's redact type", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return Response.noContent().build();
    }
}
