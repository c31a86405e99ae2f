/*
 * Builds the template description in a fixed order. The header customer and the user id scope the
 * lookup, and the event code is mapped to its subcategory, with unknown codes ending as 404. The
 * e-mail medium id and the user's template id then feed the flags and the medium rows. Only the
 * read of the medium rows is guarded; its failure is logged to the alerts logger and answered as
 * 500. All keys go into one HashMap that is returned as the JSON body.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.adventnet.persistence.Row;
import com.me.emsalerts.notifications.core.MediumDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The e-mail template of an alert event (TemplatesUtil, MediumDAOUtil): GET
 * emailTemplates/{eventCode} answers the event's name, the variables its template may use, whether
 * the user's template is the default one, whether e-mail is on for it and its subject and
 * description, for the signed-in user and the customer of the request. The path and the media
 * type are chosen here, after the DC API's e-mail templates.
 */
@Path("emailTemplates")
public class EmailTemplateController {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    /**
     * One TemplatesUtil per controller instance, used for every lookup of the request.
     */
    private final TemplatesUtil templatesUtil = new TemplatesUtil();

    @Context
    ContainerRequestContext requestContext;

    @GET
    @Path("{eventCode}")
    @Produces("application/emailTemplate.v1+json")
    public Map<String, Object> getEmailTemplate(@PathParam("eventCode") Long eventCode) throws APIException {
        String customer = (String) requestContext.getProperty("X-Customer");
        // A specific customer id is needed: "all" or no header is 400, and any other value is
        // parsed as a number.
        if (customer == null || "all".equalsIgnoreCase(customer)) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "X-Customer");
        }
        Long customerID = Long.valueOf(customer);
        Long userID = ((User) requestContext.getSecurityContext().getUserPrincipal()).getUserID();
        Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(eventCode);
        // Checked before the other lookups, since every later template call is keyed by the
        // subcategory.
        if (subCategoryID == null) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found", String.valueOf(eventCode));
        }
        Long mediumID = templatesUtil.getMediumIdByName("EMAIL");
        Long templateID = templatesUtil.getTemplateIDForUser(subCategoryID, userID, customerID);
        Map<String, Object> template = new HashMap<>();
        template.put("eventName", templatesUtil.getEventNameForEventCode(eventCode));
        template.put("variableInfo", templatesUtil.getEventKeyList(subCategoryID));
        // True only when the user has a template id and it equals the subcategory's default; a
        // user with no template id gets false.
        template.put("defaultTemplate", templateID != null && templateID.equals(templatesUtil.getDefaultTemplateForSubCategory(subCategoryID)));
        // False when no EMAIL medium id is found, without asking for the status; templateID is
        // passed on even when null.
        template.put("emailStatus", mediumID != null && templatesUtil.getMediumStatus(mediumID, eventCode, templateID, customerID, null));
        try {
            Iterator rows = new MediumDAOUtil().getMediumDetailsForTemplates(templateID).getRows("TemplateToMediumRel");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Only the row of the e-mail medium with stored data is read. If several match,
                // the last one's subject and description win; with none, those two keys are absent
                // from the answer.
                if (row.get("MEDIUM_ID").equals(mediumID) && row.get("MEDIUM_DATA") != null) {
                    JSONObject mediumData = new JSONObject(row.get("MEDIUM_DATA").toString());
                    // optString with a null default turns a key missing from MEDIUM_DATA into null
                    // in the answer.
                    template.put("subject", mediumData.optString("subject", null));
                    template.put("description", mediumData.optString("description", null));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the e-mail template of event " + eventCode, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return template;
    }
}
