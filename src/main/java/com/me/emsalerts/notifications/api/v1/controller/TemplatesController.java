/*
 * Serves the alert template of one event, looked up by event code, for the signed-in user and the
 * request's customer. The GET reads the sub category's variables and, for each medium row of the
 * user's template, its content, whether the medium is switched on and whether that template is the
 * default. The PUT takes the same medium list back. It keeps the default template or creates or
 * updates the user's own template with the given content, then ties every event of the sub
 * category to that template per medium. Both methods resolve the customer and user from the
 * request context before any look-up.
 */
package com.me.emsalerts.notifications.api.v1.controller;

import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.emsalerts.notifications.core.MediumDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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

/**
 * The alert template of an event for the signed-in user and the request's customer: the variables
 * its content may use and its content and state per medium. Saving keeps the sub category's
 * default template when every medium is marked as holding the default content, else stores the
 * user's own template; the event's alerts of the sub category then go out with it through each
 * medium switched on.
 */
@Path("alerts/templates")
public class TemplatesController {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    /**
     * TemplatesUtil holds only static fields in the shown code, so one instance is shared by all
     * requests.
     */
    private final TemplatesUtil templatesUtil = new TemplatesUtil();

    /** The request's customer (X-Customer, set by the authorization filter), else the server's customer. */
    private static Long getCustomerID(ContainerRequestContext requestContext) {
        // The property value is parsed from its string form, so a Long or a numeric String both
        // work; a non-numeric value throws NumberFormatException.
        Object customerID = requestContext.getProperty("X-Customer");
        return customerID == null ? CustomerInfoUtil.getInstance().getCustomerId() : Long.valueOf(customerID.toString());
    }

    /**
     * The principal must be a User; any other principal type fails the cast with
     * ClassCastException before any query runs.
     */
    private static User getUser(ContainerRequestContext requestContext) {
        return (User) requestContext.getSecurityContext().getUserPrincipal();
    }

    /**
     * Looks up the sub category first, because the template, variables and default flag are all
     * resolved per sub category. A code with no EMSEvents row gives 404.
     */
    @GET
    @Path("{eventCode}")
    @CustomerSegmented
    @Produces("application/templateDetails.v1+json")
    public Map<String, Object> getTemplateDetails(@PathParam("eventCode") Long eventCode, @Context ContainerRequestContext requestContext) throws APIException {
        Long customerID = getCustomerID(requestContext);
        Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(eventCode);
        if (subCategoryID == null) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found");
        }
        Long defaultTemplateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
        // Falls back to the default template when the user has none, so a user who never saved
        // still sees the default content and flags.
        Long templateID = templatesUtil.getTemplateIDForUser(subCategoryID, getUser(requestContext).getUserID(), customerID);
        Map<String, Object> templateDetails = new HashMap<>();
        templateDetails.put("eventName", templatesUtil.getEventNameForEventCode(eventCode));
        templateDetails.put("variableInfo", templatesUtil.getEventKeyList(subCategoryID));
        List<Map<String, Object>> mediumInfo = new ArrayList<>();
        try {
            // Only mediums that have a TemplateToMediumRel row for this template are listed;
            // mediums with no content row are absent from mediumInfo.
            Iterator rows = new MediumDAOUtil().getMediumDetailsForTemplates(templateID).getRows("TemplateToMediumRel");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long mediumID = (Long) row.get("MEDIUM_ID");
                Map<String, Object> medium = new HashMap<>();
                medium.put("mediumID", mediumID);
                medium.put("mediumData", row.get("MEDIUM_DATA"));
                // Passing a null target means no target filter, so only the customer, event,
                // medium and template decide the status.
                medium.put("mediumStatus", templatesUtil.getMediumStatus(mediumID, eventCode, templateID, customerID, null));
                // The flag is the same for every medium, because it compares whole template ids.
                // For example, own template 7 against default 3 gives false on every row.
                medium.put("defaultTemplate", templateID != null && templateID.equals(defaultTemplateID));
                mediumInfo.add(medium);
            }
        } catch (Exception ex) {
            // Any failure while reading rows or statuses becomes a generic 500; the cause stays in
            // the log only.
            LOGGER.log(Level.SEVERE, "Cannot read the template of event " + eventCode, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        templateDetails.put("mediumInfo", mediumInfo);
        return templateDetails;
    }

    /** Body {"mediumInfo": [{"mediumID", "mediumStatus", "mediumData", "defaultTemplate"}, ...]}. */
    @PUT
    @Path("{eventCode}")
    @CustomerSegmented
    @Consumes("application/templateDetails.v1+json")
    public Response saveTemplateDetails(@PathParam("eventCode") Long eventCode, Map<String, Object> templateDetails, @Context ContainerRequestContext requestContext) throws APIException {
        // Customer, user and sub category are resolved before the body is checked. An unknown
        // event code is therefore reported the same way as a missing mediumInfo list.
        Long customerID = getCustomerID(requestContext);
        Long userID = getUser(requestContext).getUserID();
        Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(eventCode);
        // A null body and a body without "mediumInfo" both lead to the 400 below. A "mediumInfo"
        // value that is not a List throws ClassCastException outside the try.
        List mediumInfo = templateDetails == null ? null : (List) templateDetails.get("mediumInfo");
        if (subCategoryID == null || mediumInfo == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "mediumInfo");
        }
        try {
            Long defaultTemplateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
            Long templateID = defaultTemplateID;
            // The default is kept only when every medium carries defaultTemplate "true". For
            // example, [{defaultTemplate:true},{defaultTemplate:false}] makes the check false, so
            // an own template is written.
            if (!templatesUtil.isTemplateDataChangedByUser(mediumInfo)) {
                Long ownTemplateID = templatesUtil.getTemplateIDForUser(subCategoryID, userID, customerID);
                Map<String, Object> templateMap = new HashMap<>();
                templateMap.put("userID", userID);
                templateMap.put("subCategoryID", subCategoryID);
                // When the user still uses the default, ownTemplateID is cleared so a new template
                // is added, named after the current time, rather than overwriting the default. An
                // existing own template keeps its name, because no name is put.
                if (ownTemplateID == null || ownTemplateID.equals(defaultTemplateID)) {
                    templateMap.put("templateName", "Template " + System.currentTimeMillis());
                    templateMap.put("description", "Template for event " + eventCode);
                    ownTemplateID = null;
                }
                // The returned id replaces templateID, so the relations below point at the user's
                // template rather than the default.
                templateID = new TemplatesDAOUtil().addOrUpdateTemplateDetails(templateMap, ownTemplateID);
                // Each medium's content is upserted by template and medium; mediums not in the
                // list keep their stored rows.
                for (Object medium : mediumInfo) {
                    new MediumDAOUtil().populateMediumData(templateID, (Map) medium);
                }
            }
            for (Object medium : mediumInfo) {
                Map mediumMap = (Map) medium;
                // String.valueOf accepts a numeric or string id; a missing mediumID becomes
                // "null", fails parsing and ends as a 500.
                Long mediumID = Long.valueOf(String.valueOf(mediumMap.get("mediumID")));
                // Anything other than a case-insensitive "true", including a missing status,
                // switches the medium off.
                boolean enabled = Boolean.parseBoolean(String.valueOf(mediumMap.get("mediumStatus")));
                // Every event of the sub category gets the same template and status, not only the
                // event in the path.
                for (Long eventID : templatesUtil.getAllEventIDsForSubCategory(subCategoryID)) {
                    templatesUtil.addOrUpdateEventTemplateRel(eventID, templateID, mediumID, userID, customerID, enabled);
                }
            }
        } catch (Exception ex) {
            // Steps already stored before a failure are not undone here; the client only sees the
            // generic 500.
            LOGGER.log(Level.SEVERE, "Cannot save the template of event " + eventCode, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return Response.ok().build();
    }
}
