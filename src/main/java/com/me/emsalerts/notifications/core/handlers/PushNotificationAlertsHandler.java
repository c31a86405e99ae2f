/*
 * Sends an alert as a push notification to the users who enabled the event's template for the push
 * medium. sendAlert first settles the medium ID and then finds the user IDs with getRecipients. It
 * sends nothing when no user qualifies. Otherwise it borrows EmailAlertsHandler.constructAlertData
 * to build the title and text. Because constructAlertData falls back to the "EMAIL" medium when
 * the alert has none, sendAlert writes the push medium ID into the AlertDetails before that call.
 * As a result the caller's object is changed.
 */
package com.me.emsalerts.notifications.core.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.emsalerts.notifications.core.AlertDetails;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends an alert as a push notification to the mobile devices of the users who switched the event's alerts on
 * through the push notification medium for the customer. Its title and text come from the medium's template as
 * a mail's subject and body do (EmailAlertsHandler), with the alert's $variables$ filled in.
 */
public class PushNotificationAlertsHandler {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    private final TemplatesUtil templatesUtil = new TemplatesUtil();

    /** Sends the alert; the answer's status is success or error. */
    public HashMap<String, Object> sendAlert(AlertDetails alertDetails) {
        HashMap<String, Object> response = new HashMap<>();
        try {
            // The medium is written back into alertDetails, not kept local, so that
            // constructAlertData below reads the push notification template instead of the e-mail
            // one.
            if (alertDetails.mediumID == null) {
                alertDetails.mediumID = templatesUtil.getMediumIdByName("PUSH_NOTIFICATION");
            }
            List<Long> userIDs = getRecipients(templatesUtil.getEventIDForCode(alertDetails.eventCode), alertDetails.mediumID, alertDetails.customerID);
            // Having no recipients counts as success: nothing is sent and the template is never
            // read. This also covers an unknown event code or a missing medium, because
            // getRecipients returns an empty list for a null ID.
            if (userIDs.isEmpty()) {
                LOGGER.log(Level.INFO, "No user gets the alerts of event {0} as push notifications", alertDetails.eventCode);
                response.put("status", "success");
                return response;
            }
            // Any failure while reading the template or expanding variables is thrown here and
            // turned into "error" status by the catch below.
            HashMap<String, Object> alertData = new EmailAlertsHandler().constructAlertData(alertDetails);
            // The subject becomes the notification title and the expanded description its message,
            // with an INFORMATION payload type attached.
            CustomNotificationPayload payload = new CustomNotificationPayload.Builder()
                    .withTitle((String) alertData.get("subject"))
                    .withMessage((String) alertData.get("description"))
                    .withPayload(new CustomPayload.Builder(CustomPayload.NotificationType.INFORMATION).build())
                    .build();
            PushNotificationUtil.getInstance().sendPushNotificationWithCustomPayload(userIDs, payload);
            response.put("status", "success");
        } catch (Exception ex) {
            // Unlike the empty-recipient case, a failed lookup or send reports "error".
            LOGGER.log(Level.WARNING, "Unable to send the alert of event " + alertDetails.eventCode + " as a push notification", ex);
            response.put("status", "error");
        }
        return response;
    }

    /** The users who switched the event's alerts on through the medium for the customer. */
    private List<Long> getRecipients(Long eventID, Long mediumID, Long customerID) throws Exception {
        List<Long> userIDs = new ArrayList<>();
        // A null event or medium would make the equality criteria meaningless, so the query is
        // skipped and no user is notified.
        if (eventID == null || mediumID == null) {
            return userIDs;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("EventToTemplateRel"));
        // The inner join drops event template relations that have no customer row, so only
        // relations tied to the given customer can match.
        query.addJoin(new Join("EventToTemplateRel", "EventTemplateCustomerRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("EventToTemplateRel", "*"));
        // A relation matches only when all four conditions hold: the event, the medium, an enabled
        // status of true and the customer.
        query.setCriteria(new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EventToTemplateRel", "MEDIUM_ID"), mediumID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EventToTemplateRel", "ENABLED_STATUS"), Boolean.TRUE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EventTemplateCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        // Only EventToTemplateRel columns are selected, so only those rows are walked; the joined
        // customer table serves just as a filter.
        Iterator rows = SyMUtil.getPersistence().get(query).getRows("EventToTemplateRel");
        while (rows.hasNext()) {
            // The user is taken from the relation's CREATED_BY column; duplicates are skipped in
            // first-seen order, so two matching rows created by user 5 yield the single entry [5].
            Long userID = (Long) ((Row) rows.next()).get("CREATED_BY");
            if (userID != null && !userIDs.contains(userID)) {
                userIDs.add(userID);
            }
        }
        return userIDs;
    }
}
