package com.me.emsalerts.notifications.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The alert notification settings: events (EMSEvents, by code, in sub categories), the mediums they go out
 * through (EventMediums), the templates (NotificationTemplate with their content per medium in
 * TemplateToMediumRel; a sub category's default template is the one DC-SYSTEM-USER created) and which
 * user's or target's alerts of an event go out through which template and medium for which customer
 * (EventToTemplateRel with EventTemplateCustomerRel or EventTemplateTargetRel), with the recipients
 * (EventEmailDetails, EventSMSDetails, EventPhoneNoDetails).
 */
public class TemplatesUtil {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");
    private static final String REL = "EventToTemplateRel";

    // ---- look-ups ------------------------------------------------------------------------------------

    private static DataObject get(String table, Criteria criteria) throws DataAccessException {
        return SyMUtil.getPersistence().get(table, criteria);
    }

    private static Object firstValue(String table, String column, Criteria criteria) {
        try {
            DataObject dobj = get(table, criteria);
            return dobj.isEmpty() ? null : dobj.getFirstValue(table, column);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read " + table + "." + column, ex);
            return null;
        }
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The id of the medium of that name (EMAIL, SMS, PUSH_NOTIFICATION ...); null when there is none. */
    public Long getMediumIdByName(String mediumName) {
        return (Long) firstValue("EventMediums", "MEDIUM_ID", new Criteria(Column.getColumn("EventMediums", "MEDIUM_NAME"), mediumName, QueryConstants.EQUAL, false));
    }

    public Long getEventIDForCode(Long eventCode) {
        return (Long) firstValue("EMSEvents", "EVENT_ID", eq("EMSEvents", "EVENT_CODE", eventCode));
    }

    public Long getSubCategoryIDForEventCode(Long eventCode) {
        return (Long) firstValue("EMSEvents", "SUB_CATEGORY_ID", eq("EMSEvents", "EVENT_CODE", eventCode));
    }

    public String getEventNameForEventCode(Long eventCode) {
        return (String) firstValue("EMSEvents", "EVENT_NAME", eq("EMSEvents", "EVENT_CODE", eventCode));
    }

    private Long getEventIDForName(String eventName) {
        return (Long) firstValue("EMSEvents", "EVENT_ID", new Criteria(Column.getColumn("EMSEvents", "EVENT_NAME"), eventName, QueryConstants.EQUAL, false));
    }

    /** The ids of the events of the sub category. */
    public List<Long> getAllEventIDsForSubCategory(Long subCategoryID) {
        return values("EMSEvents", "EVENT_ID", eq("EMSEvents", "SUB_CATEGORY_ID", subCategoryID));
    }

    private static <T> List<T> values(String table, String column, Criteria criteria) {
        List<T> values = new ArrayList<>();
        try {
            Iterator rows = get(table, criteria).getRows(table);
            while (rows.hasNext()) {
                T value = (T) ((Row) rows.next()).get(column);
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read " + table + "." + column, ex);
        }
        return values;
    }

    /** The text of the sub category's key information, added to its default alert mail; null when it has none. */
    public String getDefaultKeyInformation(Long subCategoryID) {
        return (String) firstValue("EMSEventSubCategory", "KEY_INFORMATION", eq("EMSEventSubCategory", "SUB_CATEGORY_ID", subCategoryID));
    }

    /** The variables the sub category's templates may use, each as a table of key and description. */
    public List<Hashtable> getEventKeyList(Long subCategoryID) {
        List<Hashtable> keys = new ArrayList<>();
        try {
            Iterator rows = get("EMSEventKeys", eq("EMSEventKeys", "SUB_CATEGORY_ID", subCategoryID)).getRows("EMSEventKeys");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Hashtable key = new Hashtable();
                key.put("key", row.get("EVENT_KEY"));
                key.put("description", row.get("KEY_DESCRIPTION") == null ? "" : row.get("KEY_DESCRIPTION"));
                keys.add(key);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the keys of sub category " + subCategoryID, ex);
        }
        return keys;
    }

    // ---- templates -----------------------------------------------------------------------------------

    /** The sub category's default template (the one DC-SYSTEM-USER created); null when there is none. */
    public Long getDefaultTemplateForSubCategory(Long subCategoryID) {
        Long systemUserID = DMUserHandler.getUserID("DC-SYSTEM-USER");
        return (Long) firstValue("NotificationTemplate", "TEMPLATE_ID",
                eq("NotificationTemplate", "SUB_CATEGORY_ID", subCategoryID).and(eq("NotificationTemplate", "CREATED_BY", systemUserID)));
    }

    /** The template the user made for the sub category for all customers (one tied to no customer); -1 when none. */
    public Long checkAllCustCritFindTemplateID(Long subCategoryID, Long userID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationTemplate"));
            query.addJoin(new Join("NotificationTemplate", "TemplateToCustomerRel", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("NotificationTemplate", "*"));
            query.setCriteria(eq("NotificationTemplate", "SUB_CATEGORY_ID", subCategoryID).and(eq("NotificationTemplate", "CREATED_BY", userID))
                    .and(new Criteria(Column.getColumn("TemplateToCustomerRel", "CUSTOMER_ID"), null, QueryConstants.EQUAL)));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            return dobj.isEmpty() ? -1L : (Long) dobj.getFirstValue("NotificationTemplate", "TEMPLATE_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to find the template of user " + userID, ex);
            return -1L;
        }
    }

    private Long getTemplateID(Long subCategoryID, Criteria ownerCriteria) {
        try {
            SelectQuery query = relQuery(ownerCriteria.and(eq("EMSEvents", "SUB_CATEGORY_ID", subCategoryID)));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                return (Long) dobj.getFirstValue(REL, "TEMPLATE_ID");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to find the template of sub category " + subCategoryID, ex);
        }
        return getDefaultTemplateForSubCategory(subCategoryID);
    }

    /** The template the user's alerts of the sub category go out with for the customer; the default when none is set. */
    public Long getTemplateIDForUser(Long subCategoryID, Long userID, Long customerID) {
        return getTemplateID(subCategoryID, userCriteria(userID, customerID));
    }

    /** The template the target's alerts of the sub category go out with for the customer; the default when none is set. */
    public Long getTemplateIDForTarget(Long subCategoryID, Long targetID, Long customerID) {
        return getTemplateID(subCategoryID, targetCriteria(targetID, customerID));
    }

    /** The templates of the event-template relations. */
    public List<Long> getTemplateIDsForEvents(List eventTemplateRelIDs) throws com.me.devicemanagement.framework.server.exception.SyMException {
        if (eventTemplateRelIDs == null || eventTemplateRelIDs.isEmpty()) {
            return new ArrayList<>();
        }
        return values(REL, "TEMPLATE_ID", new Criteria(Column.getColumn(REL, "EVENT_TEMPLATE_REL_ID"), eventTemplateRelIDs.toArray(), QueryConstants.IN));
    }

    /**
     * Whether the sub category's default template still serves: every medium given ({mediumID, mediumData,
     * defaultTemplate}) is marked as holding the default content.
     */
    public boolean isTemplateDataChangedByUser(List mediumInfo) {
        if (mediumInfo == null || mediumInfo.isEmpty()) {
            return false;
        }
        for (Object medium : mediumInfo) {
            Object isDefault = ((Map) medium).get("defaultTemplate");
            if (isDefault == null || !Boolean.parseBoolean(isDefault.toString())) {
                return false;
            }
        }
        return true;
    }

    /** Whether the medium's content equals that of the sub category's default template. */
    public boolean checkDefaultTemplateData(Long subCategoryID, Long mediumID, String mediumData) {
        Long defaultTemplateID = getDefaultTemplateForSubCategory(subCategoryID);
        Object defaultData = firstValue("TemplateToMediumRel", "MEDIUM_DATA",
                eq("TemplateToMediumRel", "TEMPLATE_ID", defaultTemplateID).and(eq("TemplateToMediumRel", "MEDIUM_ID", mediumID)));
        if (defaultData == null || mediumData == null) {
            return defaultData == mediumData;
        }
        try {
            return new JSONObject(defaultData.toString()).similar(new JSONObject(mediumData));
        } catch (Exception ex) {
            return defaultData.toString().equals(mediumData);
        }
    }

    // ---- event-template relations --------------------------------------------------------------------

    private static SelectQuery relQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(REL));
        query.addJoin(new Join(REL, "EMSEvents", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(REL, "EventTemplateCustomerRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(REL, "EventTemplateTargetRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(REL, "EventEmailDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(REL, "EventSMSDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(REL, "EventPhoneNoDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN));
        for (String table : new String[]{REL, "EMSEvents", "EventTemplateCustomerRel", "EventTemplateTargetRel", "EventEmailDetails", "EventSMSDetails", "EventPhoneNoDetails"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return query;
    }

    private static Criteria customerCriteria(Long customerID) {
        return eq("EventTemplateCustomerRel", "CUSTOMER_ID", customerID);
    }

    /** The user's relations (not a target's) for the customer. */
    private static Criteria userCriteria(Long userID, Long customerID) {
        return eq(REL, "CREATED_BY", userID).and(customerCriteria(customerID))
                .and(new Criteria(Column.getColumn("EventTemplateTargetRel", "TARGET_ID"), null, QueryConstants.EQUAL));
    }

    private static Criteria targetCriteria(Long targetID, Long customerID) {
        return eq("EventTemplateTargetRel", "TARGET_ID", targetID).and(customerCriteria(customerID));
    }

    /** The user's event-template relations for the customer, with their recipients. */
    public DataObject getEventDO(Long userID, Long customerID) throws DataAccessException {
        return SyMUtil.getPersistence().get(relQuery(userCriteria(userID, customerID)));
    }

    /** The target's event-template relations for the customer, with their recipients. */
    public DataObject getEventDOForTarget(Long targetID, Long customerID) throws DataAccessException {
        return SyMUtil.getPersistence().get(relQuery(targetCriteria(targetID, customerID)));
    }

    /** The relation of the event, template and medium that the user set for the customer. */
    public DataObject getEventTemplateRelDO(Long eventID, Long templateID, Long mediumID, Long userID, Long customerID) throws DataAccessException {
        return SyMUtil.getPersistence().get(relQuery(userCriteria(userID, customerID).and(eq(REL, "EVENT_ID", eventID))
                .and(eq(REL, "TEMPLATE_ID", templateID)).and(eq(REL, "MEDIUM_ID", mediumID))));
    }

    private List<Long> enabledEventCodes(Criteria criteria) {
        List<Long> codes = new ArrayList<>();
        try {
            DataObject dobj = SyMUtil.getPersistence().get(relQuery(criteria.and(eq(REL, "ENABLED_STATUS", Boolean.TRUE))));
            Iterator rows = dobj.getRows("EMSEvents");
            while (rows.hasNext()) {
                Long code = (Long) ((Row) rows.next()).get("EVENT_CODE");
                if (!codes.contains(code)) {
                    codes.add(code);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the enabled alerts", ex);
        }
        return codes;
    }

    /** The codes of the events whose alerts the user has switched on for the customer. */
    public ArrayList getAlertsEnabledEventList(Long customerID, Long userID) {
        return new ArrayList(enabledEventCodes(userCriteria(userID, customerID)));
    }

    /** The codes of the events whose alerts are switched on for the target and customer. */
    public ArrayList getAlertsEnabledEventListForTarget(Long customerID, Long targetID) {
        return new ArrayList(enabledEventCodes(targetCriteria(targetID, customerID)));
    }

    private boolean isConfigured(String eventName, Criteria ownerCriteria) {
        Long eventID = getEventIDForName(eventName);
        if (eventID == null) {
            return false;
        }
        try {
            return !SyMUtil.getPersistence().get(relQuery(ownerCriteria.and(eq(REL, "EVENT_ID", eventID)).and(eq(REL, "ENABLED_STATUS", Boolean.TRUE)))).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the alert settings of " + eventName, ex);
            return false;
        }
    }

    /** Whether the user has switched on an alert of the event (by name) for the customer, under "status". */
    public Hashtable isTemplateConfigured(String eventName, Long userID, Long customerID) {
        Hashtable status = new Hashtable();
        status.put("status", isConfigured(eventName, userCriteria(userID, customerID)));
        return status;
    }

    /** Whether an alert of the event (by name) is switched on for the target and customer, under "status". */
    public Hashtable isTemplateConfiguredForTarget(String eventName, Long targetID, Long customerID) {
        Hashtable status = new Hashtable();
        status.put("status", isConfigured(eventName, targetCriteria(targetID, customerID)));
        return status;
    }

    /** Whether the event's alerts go out through the medium with the template for the customer. */
    public boolean getMediumStatus(Long mediumID, Long eventCode, Long templateID, Long customerID, Long targetID) {
        Long eventID = getEventIDForCode(eventCode);
        Criteria criteria = eq(REL, "EVENT_ID", eventID).and(eq(REL, "MEDIUM_ID", mediumID)).and(eq(REL, "TEMPLATE_ID", templateID))
                .and(customerCriteria(customerID)).and(eq(REL, "ENABLED_STATUS", Boolean.TRUE));
        if (targetID != null) {
            criteria = criteria.and(eq("EventTemplateTargetRel", "TARGET_ID", targetID));
        }
        try {
            return !SyMUtil.getPersistence().get(relQuery(criteria)).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the medium status of event " + eventCode, ex);
            return false;
        }
    }

    /** The user who set the target's alerts; null when none has. */
    public Long getUserIDForTarget(Long targetID) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get(relQuery(eq("EventTemplateTargetRel", "TARGET_ID", targetID)));
            return dobj.isEmpty() ? null : (Long) dobj.getFirstValue(REL, "CREATED_BY");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to find the user of target " + targetID, ex);
            return null;
        }
    }

    /**
     * Ties the event to the template and medium for the user and customer, switched on or off; returns the
     * relation's id. An existing relation of the user, customer, event and medium moves to the template.
     */
    public Long addOrUpdateEventTemplateRel(Long eventID, Long templateID, Long mediumID, Long userID, Long customerID, boolean enabled) throws DataAccessException {
        DataObject existing = SyMUtil.getPersistence().get(relQuery(userCriteria(userID, customerID).and(eq(REL, "EVENT_ID", eventID)).and(eq(REL, "MEDIUM_ID", mediumID))));
        if (!existing.isEmpty()) {
            Row row = existing.getFirstRow(REL);
            row.set("TEMPLATE_ID", templateID);
            row.set("ENABLED_STATUS", enabled);
            existing.updateRow(row);
            SyMUtil.getPersistence().update(existing);
            return (Long) row.get("EVENT_TEMPLATE_REL_ID");
        }
        DataObject dobj = SyMUtil.getPersistence().constructDataObject();
        Row row = new Row(REL);
        row.set("EVENT_ID", eventID);
        row.set("TEMPLATE_ID", templateID);
        row.set("MEDIUM_ID", mediumID);
        row.set("CREATED_BY", userID);
        row.set("ENABLED_STATUS", enabled);
        dobj.addRow(row);
        dobj = SyMUtil.getPersistence().add(dobj);
        Long relID = (Long) dobj.getFirstValue(REL, "EVENT_TEMPLATE_REL_ID");
        DataObject customerRel = SyMUtil.getPersistence().constructDataObject();
        Row customerRow = new Row("EventTemplateCustomerRel");
        customerRow.set("EVENT_TEMPLATE_REL_ID", relID);
        customerRow.set("CUSTOMER_ID", customerID);
        customerRel.addRow(customerRow);
        SyMUtil.getPersistence().add(customerRel);
        return relID;
    }

    /**
     * Switches the relation of the event, template and medium on when it has recipients for its medium (an
     * e-mail address or SMS users), off otherwise.
     */
    public void updateAlertStatusMediumDetails(Long eventID, Long templateID, Long mediumID, Long userID, Long customerID) throws DataAccessException {
        DataObject dobj = getEventTemplateRelDO(eventID, templateID, mediumID, userID, customerID);
        if (dobj.isEmpty()) {
            return;
        }
        Row row = dobj.getFirstRow(REL);
        Long relID = (Long) row.get("EVENT_TEMPLATE_REL_ID");
        Criteria relCriteria = eq("EventEmailDetails", "EVENT_TEMPLATE_REL_ID", relID);
        boolean hasRecipients = !get("EventEmailDetails", relCriteria).isEmpty()
                || !get("EventSMSDetails", eq("EventSMSDetails", "EVENT_TEMPLATE_REL_ID", relID)).isEmpty();
        DataObject relDO = get(REL, eq(REL, "EVENT_TEMPLATE_REL_ID", relID));
        Row relRow = relDO.getFirstRow(REL);
        relRow.set("ENABLED_STATUS", hasRecipients);
        relDO.updateRow(relRow);
        SyMUtil.getPersistence().update(relDO);
    }

    // ---- recipients ----------------------------------------------------------------------------------

    private static void setDetail(String table, String column, Long relID, Object value) throws DataAccessException {
        DataObject dobj = get(table, eq(table, "EVENT_TEMPLATE_REL_ID", relID));
        if (dobj.isEmpty()) {
            Row row = new Row(table);
            row.set("EVENT_TEMPLATE_REL_ID", relID);
            row.set(column, value);
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);
        } else {
            Row row = dobj.getFirstRow(table);
            row.set(column, value);
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
    }

    private static void deleteDetail(String table, Long relID) throws DataAccessException {
        SyMUtil.getPersistence().delete(eq(table, "EVENT_TEMPLATE_REL_ID", relID));
    }

    /** Sets the e-mail addresses (comma separated) the relation's alerts go to. */
    public void addOrUpdateEmailAddressToEvent(Long eventTemplateRelID, String emailAddress) throws DataAccessException {
        setDetail("EventEmailDetails", "EMAIL_ADDRESS", eventTemplateRelID, emailAddress);
    }

    public void deleteEmailDetailsToEvent(Long eventTemplateRelID) throws DataAccessException {
        deleteDetail("EventEmailDetails", eventTemplateRelID);
    }

    /** Adds the user to those the relation's SMS alerts go to. */
    public void addOrUpdateSMSDetailsToEvent(Long eventTemplateRelID, Long userID) throws DataAccessException {
        DataObject dobj = get("EventSMSDetails", eq("EventSMSDetails", "EVENT_TEMPLATE_REL_ID", eventTemplateRelID).and(eq("EventSMSDetails", "USER_ID", userID)));
        if (dobj.isEmpty()) {
            Row row = new Row("EventSMSDetails");
            row.set("EVENT_TEMPLATE_REL_ID", eventTemplateRelID);
            row.set("USER_ID", userID);
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);
        }
    }

    public void deleteSMSDetailsToEvent(Long eventTemplateRelID) throws DataAccessException {
        deleteDetail("EventSMSDetails", eventTemplateRelID);
    }

    /** Sets the phone numbers (comma separated) the relation's SMS alerts go to. */
    public void addOrUpdatePhoneNoToEvent(Long eventTemplateRelID, String phoneNo) throws DataAccessException {
        setDetail("EventPhoneNoDetails", "PHONE_NO", eventTemplateRelID, phoneNo);
    }

    public void deletePhoneNoDetailsToEvent(Long eventTemplateRelID) throws DataAccessException {
        deleteDetail("EventPhoneNoDetails", eventTemplateRelID);
    }

    /** The recipients (distinct, comma separated) in the column of the relations' details, for the events. */
    private String recipients(Criteria ownerCriteria, List eventIDs, String mediumName, String table, String column) {
        Set<String> recipients = new LinkedHashSet<>();
        if (eventIDs == null || eventIDs.isEmpty()) {
            return "";
        }
        try {
            DataObject dobj = SyMUtil.getPersistence().get(relQuery(ownerCriteria.and(new Criteria(Column.getColumn(REL, "EVENT_ID"), eventIDs.toArray(), QueryConstants.IN))
                    .and(eq(REL, "MEDIUM_ID", getMediumIdByName(mediumName)))));
            Iterator rows = dobj.getRows(table);
            while (rows.hasNext()) {
                Object value = ((Row) rows.next()).get(column);
                if (value != null) {
                    for (String recipient : value.toString().split(",")) {
                        if (!recipient.trim().isEmpty()) {
                            recipients.add(recipient.trim());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the alert recipients", ex);
        }
        return String.join(",", recipients);
    }

    /** The e-mail addresses the user's alerts of the events go to for the customer, comma separated. */
    public String getEmailAddressForEvent(Long customerID, Long userID, List eventIDs) {
        return recipients(userCriteria(userID, customerID), eventIDs, "EMAIL", "EventEmailDetails", "EMAIL_ADDRESS");
    }

    public String getEmailAddressForTargetEvent(Long customerID, Long targetID, List eventIDs) {
        return recipients(targetCriteria(targetID, customerID), eventIDs, "EMAIL", "EventEmailDetails", "EMAIL_ADDRESS");
    }

    /** The users the user's SMS alerts of the events go to for the customer, comma separated. */
    public String getSMSUserIDForEvent(Long customerID, Long userID, List eventIDs) {
        return recipients(userCriteria(userID, customerID), eventIDs, "SMS", "EventSMSDetails", "USER_ID");
    }

    public String getSMSUserIDForTargetEvent(Long customerID, Long targetID, List eventIDs) {
        return recipients(targetCriteria(targetID, customerID), eventIDs, "SMS", "EventSMSDetails", "USER_ID");
    }

    /** The phone numbers the user's SMS alerts of the events go to for the customer, comma separated. */
    public String getPhoneNoForEvent(Long customerID, Long userID, List eventIDs) {
        return recipients(userCriteria(userID, customerID), eventIDs, "SMS", "EventPhoneNoDetails", "PHONE_NO");
    }

    public String getPhoneNoForTargetEvent(Long customerID, Long targetID, List eventIDs) {
        return recipients(targetCriteria(targetID, customerID), eventIDs, "SMS", "EventPhoneNoDetails", "PHONE_NO");
    }

    /** How many event alerts go out by SMS and are switched on. */
    public int getAlertsConfiguredForSMS() {
        try {
            return SyMUtil.getPersistence().get(REL, eq(REL, "MEDIUM_ID", getMediumIdByName("SMS")).and(eq(REL, "ENABLED_STATUS", Boolean.TRUE))).size(REL);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to count the SMS alerts", ex);
            return 0;
        }
    }
}
