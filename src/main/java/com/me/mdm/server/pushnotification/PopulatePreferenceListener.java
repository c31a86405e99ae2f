/*
 * Seeds and updates a user's alert notification rows from a default preference JSON when a user is
 * added or their roles change. Both handlers load the event mediums, the EMS events and the
 * current customer's event-to-template links, then collect the event ids granted to the user's
 * roles through EventToRoleRel. For each JSON entry whose event is in that set they build
 * AlertNotificationPreference rows, one per medium in mediumPreference. When isNotifyAll is set
 * they also build EventUserDetails rows that point at the link for that event, medium and the
 * sub-category's default template. Any exception is logged and neither handler rethrows.
 */
package com.me.mdm.server.pushnotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopulatePreferenceListener extends AbstractUserListener {

    /**
     * New users get rows only for events their roles grant; entries for other events are skipped
     * without error. A missing event, medium or template link makes getRow yield null and the
     * following get throw, which ends the whole method before either add runs, so nothing is
     * written.
     */
    @Override
    public void userAdded(UserEvent userEvent) {
        try {
            TemplatesUtil templatesUtil = new TemplatesUtil();
            DataObject mediumDO = PopulatePreferenceUtil.getMediumDO();
            DataObject emsEventDO = PopulatePreferenceUtil.getEventDO();
            // Links are read for the customer id CustomerInfoUtil currently holds, so the template
            // lookups below only see that customer's links.
            DataObject eventToTempRelDO = PopulatePreferenceUtil.getEventToTempDO(CustomerInfoUtil.getInstance().getCustomerId());
            JSONArray preferenceArray = PreferenceDataPopulation.fetchPreferenceDataFromJson();
            // Login id is mapped to an account id and then to its role map; only the role ids, the
            // map's values, are used.
            TreeMap<String, Long> userRoles = DMUserHandler.getAuthorizedRolesForAccId(DMUserHandler.getAccountIdForLoginId(userEvent.loginID));
            List<Long> userRolesList = new ArrayList<Long>(userRoles.values());
            Criteria roleCriteria = new Criteria(Column.getColumn("EventToRoleRel", "ROLE_ID"), userRolesList.toArray(), QueryConstants.IN);
            DataObject eventDO = DataAccess.get("EventToRoleRel", roleCriteria);
            // If no role has any event, eventList stays empty, every entry is skipped and both
            // adds receive empty objects.
            List<Long> eventList = new ArrayList<Long>();
            if (!eventDO.isEmpty()) {
                Iterator eventRows = eventDO.getRows("EventToRoleRel");
                while (eventRows.hasNext()) {
                    Row eventRow = (Row) eventRows.next();
                    eventList.add((Long) eventRow.get("EVENT_ID"));
                }
            }
            // Rows are gathered in memory and written by the two adds at the end, preferences
            // first, then user details.
            WritableDataObject preferenceDataObject = new WritableDataObject();
            WritableDataObject userDetailsObject = new WritableDataObject();
            for (int itr = 0; itr < preferenceArray.length(); itr++) {
                JSONObject jsonObject = preferenceArray.getJSONObject(itr);
                // A missing eventCode becomes -1 through optLong; when no EMSEvents row has the
                // code, getRow gives null and the get on the next line throws.
                Criteria emsEventCri = new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), jsonObject.optLong("eventCode", -1), QueryConstants.EQUAL);
                Long eventId = (Long) emsEventDO.getRow("EMSEvents", emsEventCri).get("EVENT_ID");
                Long subCategoryId = (Long) emsEventDO.getRow("EMSEvents", emsEventCri).get("SUB_CATEGORY_ID");
                // The default template is looked up for every entry, even one whose event the user
                // will not get; userModified only looks it up inside its isNotifyAll branch.
                Long templateId = templatesUtil.getDefaultTemplateForSubCategory(subCategoryId);
                if (eventList.contains(eventId)) {
                    // getBoolean throws when isNotifyAll is absent, aborting every entry, whereas
                    // userModified reads it with optBoolean and treats absence as false.
                    if (jsonObject.getBoolean("isNotifyAll")) {
                        JSONArray mediumList = jsonObject.getJSONArray("notifyAllMedium");
                        for (int itr2 = 0; itr2 < mediumList.length(); itr2++) {
                            String mediumName = mediumList.getString(itr2);
                            Criteria mediumCri = new Criteria(Column.getColumn("EventMediums", "MEDIUM_NAME"), mediumName, QueryConstants.EQUAL);
                            Long mediumId = (Long) mediumDO.getRow("EventMediums", mediumCri).get("MEDIUM_ID");
                            Criteria eventCriteria = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventId, QueryConstants.EQUAL);
                            Criteria mediumCriteria = eventCriteria.and(Column.getColumn("EventToTemplateRel", "MEDIUM_ID"), mediumId, 0);
                            Criteria tempCriteria = mediumCriteria.and(Column.getColumn("EventToTemplateRel", "TEMPLATE_ID"), templateId, 0);
                            // The link is matched on event, medium and default template together;
                            // a template with no link for that medium leaves the row null and the
                            // next line throws.
                            Row eventToTempRelRow = eventToTempRelDO.getRow("EventToTemplateRel", tempCriteria);
                            Row eventUserDetailsRow = new Row("EventUserDetails");
                            eventUserDetailsRow.set("EVENT_TEMPLATE_REL_ID", eventToTempRelRow.get("EVENT_TEMPLATE_REL_ID"));
                            eventUserDetailsRow.set("USER_ID", userEvent.userID);
                            userDetailsObject.addRow(eventUserDetailsRow);
                        }
                    }
                    // Each key of mediumPreference is a medium name and its boolean becomes
                    // PREFERENCE, so {"A":true,"B":false} gives two rows, one per medium.
                    // optJSONObject returns null when the key is absent, and keys() then throws.
                    JSONObject mediumPreferenceJsonObject = jsonObject.optJSONObject("mediumPreference");
                    Iterator keys = mediumPreferenceJsonObject.keys();
                    while (keys.hasNext()) {
                        String mediumName = (String) keys.next();
                        Criteria mediumCri = new Criteria(Column.getColumn("EventMediums", "MEDIUM_NAME"), mediumName, QueryConstants.EQUAL);
                        Long mediumId = (Long) mediumDO.getRow("EventMediums", mediumCri).get("MEDIUM_ID");
                        boolean mediumPreference = mediumPreferenceJsonObject.getBoolean(mediumName);
                        Row preferenceRow = new Row("AlertNotificationPreference");
                        preferenceRow.set("EVENT_ID", eventId);
                        preferenceRow.set("USER_ID", userEvent.userID);
                        preferenceRow.set("MEDIUM_ID", mediumId);
                        preferenceRow.set("PREFERENCE", mediumPreference);
                        preferenceDataObject.addRow(preferenceRow);
                    }
                }
            }
            DataAccess.add(preferenceDataObject);
            DataAccess.add(userDetailsObject);
        } catch (Exception e) {
            Logger.getLogger(PopulatePreferenceListener.class.getName()).log(Level.SEVERE, "PopulatePreferenceListener :: userAdded :: Exception while populating preference data for new user - ", e);
        }
    }

    /**
     * Does nothing unless the roles changed. It first removes this user's rows for events the new
     * roles no longer grant, then adds only the rows that are missing. Existing PREFERENCE values
     * are therefore kept even where the JSON default differs: a stored false for an event and
     * medium stays false when the JSON says true.
     */
    @Override
    public void userModified(UserEvent userEvent) {
        if (userEvent.isUserRoleChanged) {
            try {
                TemplatesUtil templatesUtil = new TemplatesUtil();
                DataObject mediumDO = PopulatePreferenceUtil.getMediumDO();
                DataObject emsEventDO = PopulatePreferenceUtil.getEventDO();
                DataObject eventToTempRelDO = PopulatePreferenceUtil.getEventToTempDO(CustomerInfoUtil.getInstance().getCustomerId());
                JSONArray preferenceArray = PreferenceDataPopulation.fetchPreferenceDataFromJson();
                TreeMap<String, Long> userRoles = DMUserHandler.getAuthorizedRolesForAccId(DMUserHandler.getAccountIdForLoginId(userEvent.loginID));
                List<Long> userRolesList = new ArrayList<Long>(userRoles.values());
                Criteria roleCri = new Criteria(Column.getColumn("EventToRoleRel", "ROLE_ID"), userRolesList.toArray(), QueryConstants.IN);
                DataObject eventDO = DataAccess.get("EventToRoleRel", roleCri);
                // The list is raw and holds the EVENT_ID values as read; contains relies on
                // equals, so a Long event id from EMSEvents still matches.
                List eventList = new ArrayList<>();
                if (!eventDO.isEmpty()) {
                    Iterator eventRows = eventDO.getRows("EventToRoleRel");
                    while (eventRows.hasNext()) {
                        Row eventRow = (Row) eventRows.next();
                        eventList.add(eventRow.get("EVENT_ID"));
                    }
                }
                // Both snapshots are read before the deletes below, so they may still hold removed
                // rows. Those rows are only for events outside eventList, which the add loop never
                // checks, so they cannot hide a needed addition.
                DataObject notificationPreferenceDO = DataAccess.get("AlertNotificationPreference", new Criteria(Column.getColumn("AlertNotificationPreference", "USER_ID"), userEvent.userID, QueryConstants.EQUAL));
                DataObject eventUserDetailsDO = DataAccess.get("EventUserDetails", new Criteria(Column.getColumn("EventUserDetails", "USER_ID"), userEvent.userID, QueryConstants.EQUAL));
                // drop preferences for events the user's roles no longer cover
                Criteria alertPreferenceCriteria = new Criteria(Column.getColumn("AlertNotificationPreference", "EVENT_ID"), eventList.toArray(), QueryConstants.NOT_IN);
                // The user filter confines the delete to this user; the event filter alone would
                // also strip other users' preferences.
                Criteria alertPreferenceUserCriteria = alertPreferenceCriteria.and(new Criteria(Column.getColumn("AlertNotificationPreference", "USER_ID"), userEvent.userID, QueryConstants.EQUAL));
                DataAccess.delete("AlertNotificationPreference", alertPreferenceUserCriteria);
                // Links of the whole customer whose event is outside eventList are collected;
                // EventUserDetails is then cleared for this user on those links only.
                List<Object> removedRelIds = new ArrayList<Object>();
                Iterator relRows = eventToTempRelDO.getRows("EventToTemplateRel");
                while (relRows.hasNext()) {
                    Row relRow = (Row) relRows.next();
                    if (!eventList.contains(relRow.get("EVENT_ID"))) {
                        removedRelIds.add(relRow.get("EVENT_TEMPLATE_REL_ID"));
                    }
                }
                // Skipped when every link's event is still granted, so no delete is issued with an
                // empty IN list.
                if (!removedRelIds.isEmpty()) {
                    Criteria userDetailsRelCriteria = new Criteria(Column.getColumn("EventUserDetails", "EVENT_TEMPLATE_REL_ID"), removedRelIds.toArray(), QueryConstants.IN);
                    Criteria userDetailsUserCriteria = userDetailsRelCriteria.and(new Criteria(Column.getColumn("EventUserDetails", "USER_ID"), userEvent.userID, QueryConstants.EQUAL));
                    DataAccess.delete("EventUserDetails", userDetailsUserCriteria);
                }
                WritableDataObject writableDataObject = new WritableDataObject();
                WritableDataObject userDetailsObject = new WritableDataObject();
                for (int itr = 0; itr < preferenceArray.length(); itr++) {
                    JSONObject jsonObject = preferenceArray.getJSONObject(itr);
                    Criteria emsEventCri = new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), jsonObject.optLong("eventCode", -1), QueryConstants.EQUAL);
                    Long eventId = (Long) emsEventDO.getRow("EMSEvents", emsEventCri).get("EVENT_ID");
                    // Only events granted now are handled; an event the user kept is revisited,
                    // but rows it already has are left alone.
                    if (eventList.contains(eventId)) {
                        JSONObject mediumPreferenceJsonObject = jsonObject.optJSONObject("mediumPreference");
                        Iterator keys = mediumPreferenceJsonObject.keys();
                        while (keys.hasNext()) {
                            String mediumName = (String) keys.next();
                            Criteria mediumCri = new Criteria(Column.getColumn("EventMediums", "MEDIUM_NAME"), mediumName, QueryConstants.EQUAL);
                            Long mediumId = (Long) mediumDO.getRow("EventMediums", mediumCri).get("MEDIUM_ID");
                            boolean mediumPreference = mediumPreferenceJsonObject.getBoolean(mediumName);
                            Criteria eventCriteria = new Criteria(Column.getColumn("AlertNotificationPreference", "EVENT_ID"), eventId, QueryConstants.EQUAL);
                            Criteria userCriteria = eventCriteria.and(new Criteria(Column.getColumn("AlertNotificationPreference", "USER_ID"), userEvent.userID, QueryConstants.EQUAL));
                            Criteria mediumCriteria = userCriteria.and(new Criteria(Column.getColumn("AlertNotificationPreference", "MEDIUM_ID"), mediumId, QueryConstants.EQUAL));
                            // Looked up in the snapshot by event, user and medium; only when
                            // absent is a row added, so repeated role changes do not duplicate
                            // rows.
                            Row preferenceRow = notificationPreferenceDO.getRow("AlertNotificationPreference", mediumCriteria);
                            if (preferenceRow == null) {
                                Row addPreferenceRow = new Row("AlertNotificationPreference");
                                addPreferenceRow.set("EVENT_ID", eventId);
                                addPreferenceRow.set("USER_ID", userEvent.userID);
                                addPreferenceRow.set("MEDIUM_ID", mediumId);
                                addPreferenceRow.set("PREFERENCE", mediumPreference);
                                writableDataObject.addRow(addPreferenceRow);
                            }
                        }
                        // optBoolean treats a missing isNotifyAll as false, so such an entry adds
                        // preference rows only.
                        if (jsonObject.optBoolean("isNotifyAll")) {
                            Long subCategoryId = (Long) emsEventDO.getRow("EMSEvents", emsEventCri).get("SUB_CATEGORY_ID");
                            // The template lookup happens here, so entries without isNotifyAll
                            // never need a default template.
                            Long templateId = templatesUtil.getDefaultTemplateForSubCategory(subCategoryId);
                            JSONArray mediumList = jsonObject.getJSONArray("notifyAllMedium");
                            for (int itr2 = 0; itr2 < mediumList.length(); itr2++) {
                                String mediumName = mediumList.getString(itr2);
                                Criteria mediumCri = new Criteria(Column.getColumn("EventMediums", "MEDIUM_NAME"), mediumName, QueryConstants.EQUAL);
                                Long mediumId = (Long) mediumDO.getRow("EventMediums", mediumCri).get("MEDIUM_ID");
                                Criteria eventCriteria = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventId, QueryConstants.EQUAL);
                                Criteria mediumCriteria = eventCriteria.and(Column.getColumn("EventToTemplateRel", "MEDIUM_ID"), mediumId, 0);
                                Criteria tempCriteria = mediumCriteria.and(Column.getColumn("EventToTemplateRel", "TEMPLATE_ID"), templateId, 0);
                                Row eventToTempRelRow = eventToTempRelDO.getRow("EventToTemplateRel", tempCriteria);
                                Criteria eventToTempCri = new Criteria(Column.getColumn("EventUserDetails", "EVENT_TEMPLATE_REL_ID"), eventToTempRelRow.get("EVENT_TEMPLATE_REL_ID"), QueryConstants.EQUAL);
                                // The snapshot is already limited to this user, so matching on the
                                // link id alone is enough.
                                Row eventUserDetailsRow = eventUserDetailsDO.getRow("EventUserDetails", eventToTempCri);
                                if (eventUserDetailsRow == null) {
                                    Row addEventUserDetailsRow = new Row("EventUserDetails");
                                    addEventUserDetailsRow.set("EVENT_TEMPLATE_REL_ID", eventToTempRelRow.get("EVENT_TEMPLATE_REL_ID"));
                                    addEventUserDetailsRow.set("USER_ID", userEvent.userID);
                                    userDetailsObject.addRow(addEventUserDetailsRow);
                                }
                            }
                        }
                    }
                }
                // Only newly built rows are added; when nothing is missing both adds receive empty
                // objects.
                DataAccess.add(writableDataObject);
                DataAccess.add(userDetailsObject);
            } catch (Exception e) {
                Logger.getLogger(PopulatePreferenceListener.class.getName()).log(Level.SEVERE, "PopulatePreferenceListener :: userModified :: Exception while modifying preference data when user role gets modified - ", e);
            }
        }
    }
}
