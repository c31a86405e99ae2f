/*
 * Reads and stores the e-mail content of the alert template that the calling user has for an
 * event's sub category under the request's customer. Both handlers first map the path's event code
 * to a sub category and look up the EMAIL medium, failing with 404 or 500 before any template is
 * touched. The write then either points the sub category's events back at the default template, or
 * writes the content into the user's own template, creating one if needed, and relinks the events.
 */
package com.me.dc.common.api.v1.controller;

import com.adventnet.persistence.Row;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.emsalerts.notifications.core.MediumDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The e-mail template of an alert event (the EMAIL medium's content, {"subject", "description"},
 * of the template the user's alerts of the event's sub category go out with for the request's
 * customer), through the alert templates code (TemplatesUtil, MediumDAOUtil, TemplatesDAOUtil).
 * The path and the media types are chosen here:
 * <ul>
 * <li>GET emailTemplates/{eventCode}: the event's name, the variables the template may use, the
 * subject and description, whether mails go out and whether the default template is used;</li>
 * <li>PUT emailTemplates/{eventCode} with {"subject", "description"} stores them in the user's own
 * template (made when the user has none), or with {"defaultTemplate": true} goes back to the
 * default; the e-mail alerts of the sub category's events then go out with it, switched on or off
 * as they were.</li>
 * </ul>
 */
@Path("emailTemplates")
public class DCEmailTemplateController {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    private final TemplatesUtil templatesUtil = new TemplatesUtil();

    @Context
    ContainerRequestContext requestContext;

    private DCUser getUser() {
        return (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    }

    private Long getCustomerIDFromContext() {
        // The X-Customer request property must hold the customer ID as a decimal string. A missing
        // or non-numeric value makes Long.parseLong throw NumberFormatException, which is not
        // turned into a DCAPIException here.
        return Long.parseLong((String) requestContext.getProperty("X-Customer"));
    }

    private Long getSubCategoryID(Long eventCode) throws DCAPIException {
        Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(eventCode);
        if (subCategoryID == null) {
            // An event code with no sub category answers 404 with INVALID_PARAMS and the
            // missing-parameter message naming eventCode.
            throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.INVALID_PARAMS, "dc.rest.api_param_missing", "eventCode");
        }
        return subCategoryID;
    }

    private Long getEmailMediumID() throws DCAPIException {
        Long mediumID = templatesUtil.getMediumIdByName("EMAIL");
        if (mediumID == null) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
        return mediumID;
    }

    @GET
    @Path("{eventCode}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/emailTemplate.v1+json")
    public Map getEmailTemplate(@PathParam("eventCode") Long eventCode) throws DCAPIException {
        Long customerID = getCustomerIDFromContext();
        Long subCategoryID = getSubCategoryID(eventCode);
        Long mediumID = getEmailMediumID();
        Long templateID = templatesUtil.getTemplateIDForUser(subCategoryID, getUser().getUserID(), customerID);
        Map template = new HashMap();
        template.put("eventName", templatesUtil.getEventNameForEventCode(eventCode));
        template.put("variableInfo", templatesUtil.getEventKeyList(subCategoryID));
        // This is true only when the user's template ID equals the sub category's default, and a
        // null template ID gives false. For example, user template 12 with default 12 gives true,
        // while 13 with default 12 gives false.
        template.put("defaultTemplate", templateID != null && templateID.equals(templatesUtil.getDefaultTemplateForSubCategory(subCategoryID)));
        template.put("emailStatus", templatesUtil.getMediumStatus(mediumID, eventCode, templateID, customerID, null));
        try {
            Iterator rows = new MediumDAOUtil().getMediumDetailsForTemplates(templateID).getRows("TemplateToMediumRel");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Only EMAIL-medium rows with data count. If several match, the last one read sets
                // subject and description; if none match, both keys stay out of the answer. A
                // member absent from the JSON gives null.
                if (mediumID.equals(row.get("MEDIUM_ID")) && row.get("MEDIUM_DATA") != null) {
                    JSONObject mediumData = new JSONObject(row.get("MEDIUM_DATA").toString());
                    template.put("subject", mediumData.optString("subject", null));
                    template.put("description", mediumData.optString("description", null));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the e-mail template of event " + eventCode, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
        return template;
    }

    @PUT
    @Path("{eventCode}")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/emailTemplate.v1+json")
    public Response saveEmailTemplate(@PathParam("eventCode") Long eventCode, Map emailTemplate) throws DCAPIException {
        Long customerID = getCustomerIDFromContext();
        Long userID = getUser().getUserID();
        Long subCategoryID = getSubCategoryID(eventCode);
        Long mediumID = getEmailMediumID();
        // Only a defaultTemplate whose text is true, in any case, selects the default: Boolean
        // true or "TRUE" both do. An absent key reads as "null" and gives false.
        boolean useDefault = emailTemplate != null && Boolean.parseBoolean(String.valueOf(emailTemplate.get("defaultTemplate")));
        // When the default is selected, subject and description may be left out. Otherwise both
        // must be present, or the call answers 400 before anything is written.
        if (emailTemplate == null || (!useDefault && (emailTemplate.get("subject") == null || emailTemplate.get("description") == null))) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, "dc.rest.api_param_missing", "subject, description");
        }
        try {
            Long defaultTemplateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
            Long currentTemplateID = templatesUtil.getTemplateIDForUser(subCategoryID, userID, customerID);
            // The on/off state is read from the template in use before the change and passed to
            // every relink below, so saving content never turns e-mail alerts on or off.
            boolean enabled = templatesUtil.getMediumStatus(mediumID, eventCode, currentTemplateID, customerID, null);
            Long templateID = defaultTemplateID;
            if (!useDefault) {
                // The user's template is updated in place only when it is their own; a user who is
                // on the default, or has none, gets a new template. For example, current 7 with
                // default 7 gives null, so a template is created, while current 9 with default 7
                // reuses 9.
                templateID = currentTemplateID == null || currentTemplateID.equals(defaultTemplateID) ? null : currentTemplateID;
                Map templateMap = new HashMap();
                templateMap.put("userID", userID);
                templateMap.put("subCategoryID", subCategoryID);
                if (templateID == null) {
                    // A new template needs a name, and the millisecond clock gives each call its
                    // own name unless two calls land in the same millisecond.
                    templateMap.put("templateName", "Template " + System.currentTimeMillis());
                    templateMap.put("description", "Template for event " + eventCode);
                }
                // The returned ID, whether new or the one passed in, is the template that the
                // medium data and event links below use.
                templateID = new TemplatesDAOUtil().addOrUpdateTemplateDetails(templateMap, templateID);
                JSONObject mediumData = new JSONObject();
                mediumData.put("subject", String.valueOf(emailTemplate.get("subject")));
                mediumData.put("description", String.valueOf(emailTemplate.get("description")));
                Map medium = new HashMap();
                medium.put("mediumID", mediumID);
                medium.put("mediumData", mediumData.toString());
                new MediumDAOUtil().populateMediumData(templateID, medium);
            }
            // Every event of the sub category is linked, not just the one in the path. When the
            // default is selected, templateID is still the default ID from above, so all of the
            // events go back to the default.
            for (Long eventID : templatesUtil.getAllEventIDsForSubCategory(subCategoryID)) {
                templatesUtil.addOrUpdateEventTemplateRel(eventID, templateID, mediumID, userID, customerID, enabled);
            }
        } catch (Exception ex) {
            // Any failure while saving answers 500, and the cause is only logged.
            LOGGER.log(Level.SEVERE, "Cannot save the e-mail template of event " + eventCode, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
        return Response.ok().build();
    }
}
