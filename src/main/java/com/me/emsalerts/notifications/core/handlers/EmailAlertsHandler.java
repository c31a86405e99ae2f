/*
 * Builds an alert's mail text and sends it. constructAlertData picks the template for the alert's
 * event sub category and reads that template's subject and body for the alert's medium. It adds
 * the sub category's key information for default templates only, then fills in the alert's
 * variables. sendAlert takes a map of that shape, plus an optional "additionalParams" JSON object,
 * and hands it to the framework mail API, reducing the outcome to a status map. The only shared
 * state is the TemplatesUtil instance the methods use for lookups.
 */
package com.me.emsalerts.notifications.core.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.emsalerts.notifications.core.AlertDetails;
import com.me.emsalerts.notifications.core.AlertsUtil;
import com.me.emsalerts.notifications.core.MediumDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends an alert by e-mail: its subject and body come from the template the technician's alerts of the
 * event use (the sub category's default otherwise), with the alert's $variables$ filled in.
 */
public class EmailAlertsHandler {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    private final TemplatesUtil templatesUtil = new TemplatesUtil();

    /** The mail of the alert: {subject, description, eventCode, customerID}. */
    public HashMap<String, Object> constructAlertData(AlertDetails alertDetails) throws Exception {
        HashMap<String, Object> alertData = new HashMap<>();
        // Without a technician the sub category's default template is used; with one, the template
        // comes from getTemplateIDForUser for that technician and customer.
        Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(alertDetails.eventCode);
        Long defaultTemplateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
        Long templateID = alertDetails.technicianID == null ? defaultTemplateID
                : templatesUtil.getTemplateIDForUser(subCategoryID, alertDetails.technicianID, alertDetails.customerID);
        // A caller-supplied medium wins, so a push notification alert gets the text stored for its
        // own medium instead of the "EMAIL" one.
        Long mediumID = alertDetails.mediumID != null ? alertDetails.mediumID : templatesUtil.getMediumIdByName("EMAIL");
        // These stay empty, not null, when the template has no row for the medium or that row has
        // no MEDIUM_DATA; the mail then goes out with blank text.
        String subject = "";
        String description = "";
        DataObject mediumDO = new MediumDAOUtil().getMediumDetailsForTemplates(templateID);
        // The template's data object can hold one relation row per medium, so the row is picked by
        // the medium ID resolved above.
        Row mediumRow = mediumDO.getRow("TemplateToMediumRel", new Criteria(Column.getColumn("TemplateToMediumRel", "MEDIUM_ID"), mediumID, QueryConstants.EQUAL));
        if (mediumRow != null && mediumRow.get("MEDIUM_DATA") != null) {
            JSONObject mediumData = new JSONObject((String) mediumRow.get("MEDIUM_DATA"));
            // optString yields "" for a missing key, so a JSON object lacking "subject" or
            // "description" gives a blank part rather than an exception.
            subject = mediumData.optString("subject");
            description = mediumData.optString("description");
        }
        // Key information is appended only when the chosen template is the default one; a
        // technician's own template is sent as stored, and a null template ID adds nothing.
        if (templateID != null && templateID.equals(defaultTemplateID)) {
            String keyInformation = templatesUtil.getDefaultKeyInformation(subCategoryID);
            if (keyInformation != null) {
                description += keyInformation;
            }
        }
        AlertsUtil alertsUtil = new AlertsUtil();
        // Expansion runs after the key information is appended, so any variables inside that
        // information are filled in too.
        alertData.put("subject", alertsUtil.expandedContent(alertDetails.alertProps, subject));
        alertData.put("description", alertsUtil.expandedContent(alertDetails.alertProps, description));
        alertData.put("eventCode", alertDetails.eventCode);
        // The "customerID" key is left out, rather than stored as null, when the alert has no
        // customer.
        if (alertDetails.customerID != null) {
            alertData.put("customerID", alertDetails.customerID);
        }
        return alertData;
    }

    /** The e-mail addresses the technician's alerts of the event go to for the customer, comma separated. */
    public String getRecipients(Long eventID, Long mediumID, Long customerID, Long technicianID) {
        // mediumID is not used; the event is passed as a one-element list to the shared lookup.
        return templatesUtil.getEmailAddressForEvent(customerID, technicianID, Collections.singletonList(eventID));
    }

    /** Mails the alert to the recipients (comma separated); the answer's status is success or error. */
    public HashMap<String, Object> sendAlert(Object recipients, HashMap alertData) {
        HashMap<String, Object> response = new HashMap<>();
        try {
            // A null recipients value is passed through as null; any other object is turned into
            // its string form.
            MailDetails mailDetails = new MailDetails(null, recipients == null ? null : recipients.toString());
            mailDetails.subject = (String) alertData.get("subject");
            mailDetails.bodyContent = (String) alertData.get("description");
            // Only a JSONObject is taken as additional parameters; a value of any other type under
            // that key is ignored.
            if (alertData.get("additionalParams") instanceof JSONObject) {
                mailDetails.additionalParams = (JSONObject) alertData.get("additionalParams");
            }
            JSONObject result = ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);
            // A result without "Status" counts as a failure, and the reason is copied from
            // "Error", which is "" when absent.
            boolean sent = result.optBoolean("Status", false);
            response.put("status", sent ? "success" : "error");
            if (!sent) {
                response.put("error", result.optString("Error"));
            }
        } catch (Exception ex) {
            // An exception also yields "error" status, but without an "error" entry; the details
            // are only in the log.
            LOGGER.log(Level.WARNING, "Unable to mail the alert to " + recipients, ex);
            response.put("status", "error");
        }
        return response;
    }
}
