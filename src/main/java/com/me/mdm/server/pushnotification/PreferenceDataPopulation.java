/*
 * Builds a customer's alert preference data from the entries of the alerts notification JSON and
 * writes it in one step. The constructor loads the customer's user-to-event rows and
 * event-template relations through PopulatePreferenceUtil. populatePreferenceData then passes each
 * JSON entry to createOrUpdatePreference. That method adds or updates EventToTemplateRel,
 * EventTemplateCustomerRel and EventUserDetails rows in eventToTempDO, and
 * AlertNotificationPreference rows in preferenceDetailsDO, all in memory. Nothing reaches the
 * database until updatePreferenceDB, which populatePreferenceData calls only after every entry has
 * been handled without an exception. An instance holds the data loaded for one customerId at
 * construction.
 */
package com.me.mdm.server.pushnotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inserts or updates alert notification preference and event template data using the preference details from the EMS alerts notification JSON.
 *
 */
public class PreferenceDataPopulation {
    private static final Logger LOGGER = Logger.getLogger("PushNotificationLogger");

    /**
     * Working sets for this customer: rows are added or changed here in memory and written only by
     * updatePreferenceDB.
     */
    private final DataObject preferenceDetailsDO;
    private final DataObject eventToTempDO;
    /**
     * System user ID, used as CREATED_BY on relations and for the template lookup; the per-user
     * work in createOrUpdatePreference uses a local variable of the same name instead.
     */
    private final Long userId = DMUserHandler.getDCSystemUserId();
    /**
     * Field initializers run before the constructor body, so media and JSON events are loaded on
     * each construction; neither is filtered by customer.
     */
    private final DataObject mediumDO = PopulatePreferenceUtil.getMediumDO() ;
    private final DataObject emsEventDO = PopulatePreferenceUtil.getEventDO();
    private final Long customerId;
    TemplatesUtil templatesUtil = new TemplatesUtil();


    /**
     * A null customerId makes both loads cover all customers, as PopulatePreferenceUtil does for
     * null.
     */
    public PreferenceDataPopulation(Long customerId) throws SyMException {
        this.customerId = customerId;
        this.preferenceDetailsDO = PopulatePreferenceUtil.getPreferenceDetailsDO(customerId);
        this.eventToTempDO = PopulatePreferenceUtil.getEventToTempDO(customerId);
    }

    /**
     * Parses the JSON text from MDMUtil into an array. Any failure, including text that does not
     * parse, is logged and an empty array is returned, so callers see no entries instead of an
     * error.
     */
    public static JSONArray fetchPreferenceDataFromJson() throws IOException, JSONException {
        JSONArray preferenceArray = new JSONArray();
        try{
             String data = new MDMUtil().getEMSAlertsNotificationJSON();
                preferenceArray = new JSONArray(data);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while fetchPreferenceDataFromJson() ", e);
        }
        return preferenceArray;
    }

    /**
     * Handles one JSON entry. With IS_NOTIFY_ALL true, it ensures a template relation for each
     * NOTIFY_ALL_MEDIUM medium and links every user mapped to the event to each relation. It then
     * sets the preference flag for each user and each MEDIUM_PREFERENCE key. Example: two
     * notify-all media and three mapped users give two relations and six EventUserDetails rows
     * when none exist, and one preference key adds three preference rows. IS_NOTIFY_ALL must be
     * present, or getBoolean throws.
     */
    public void createOrUpdatePreference(JSONObject jsonObject) throws Exception
    {
        List<Object> eventToTempIdList = new ArrayList<>();
        // A missing code becomes -1 and matches no event; getRow then returns null and the call
        // throws, as it does for a code that is not loaded in emsEventDO.
        Criteria emsEventCri = new Criteria(Column.getColumn("EMSEvents","EVENT_CODE"), jsonObject.optLong(PushNotificationConstants.PreferenceConstants.EVENT_CODE,-1) , QueryConstants.EQUAL);
        Long eventId = (Long) emsEventDO.getRow("EMSEvents",emsEventCri).get("EVENT_ID");
        JSONObject mediumPreferenceJsonObject = jsonObject.optJSONObject(PushNotificationConstants.PreferenceConstants.MEDIUM_PREFERENCE);

        if( jsonObject.getBoolean(PushNotificationConstants.PreferenceConstants.IS_NOTIFY_ALL))
        {
            // Each medium name must exist in EventMediums, or the lookup finds no row and the call
            // throws.
            JSONArray mediumList = jsonObject.getJSONArray(PushNotificationConstants.PreferenceConstants.NOTIFY_ALL_MEDIUM);
            for(int itr=0; itr<mediumList.length();itr++){
                String mediumName= mediumList.getString(itr);
                Criteria mediumCri = new Criteria(Column.getColumn("EventMediums","MEDIUM_NAME"), mediumName , QueryConstants.EQUAL);
                Long mediumId = (Long) mediumDO.getRow("EventMediums",mediumCri).get("MEDIUM_ID");
                // The list may hold null where no template was found; populateEventUserDetailsData
                // skips those.
                eventToTempIdList.add(populateEventToTempRelData(jsonObject,mediumId));
            }
        }
        Criteria eventCri = new Criteria(Column.getColumn("EMSEvents","EVENT_CODE"), jsonObject.optLong(PushNotificationConstants.PreferenceConstants.EVENT_CODE,-1) , QueryConstants.EQUAL);
        Row eventRow = preferenceDetailsDO.getRow("EMSEvents",eventCri);
        DataObject userDO =null;
        if(eventRow !=null){
            // getDataObject picks out the loaded rows related to this event row, giving the users
            // mapped to the event together with their preference rows.
            userDO = preferenceDetailsDO.getDataObject(preferenceDetailsDO.getTableNames(), eventRow);
        }
        // An event with no user mapped through a role still gets relations, but no user links or
        // preference rows.
        if( userDO!=null && !userDO.isEmpty()) {
            Iterator itr = userDO.getRows("AaaLogin");
            while(itr.hasNext()){
                Row loginRow = (Row) itr.next();
                // Shadows the userId field: here it is the mapped user, not the system user.
                Long userId = ((Long) loginRow.get("USER_ID"));
                if(jsonObject.getBoolean(PushNotificationConstants.PreferenceConstants.IS_NOTIFY_ALL)) {
                    for (Object eventToTempId : eventToTempIdList) {
                        populateEventUserDetailsData(eventToTempId, userId);
                    }
                }
                // Without MEDIUM_PREFERENCE an empty iterator is used, so getBoolean below runs
                // only when the object exists. Each value must be a boolean or the string true or
                // false, or getBoolean throws.
                Iterator keys = mediumPreferenceJsonObject != null ? mediumPreferenceJsonObject.keys() : new JSONObject().keys();

                while( keys.hasNext() )
                {
                    String mediumName = (String)keys.next();
                    Criteria mediumCri = new Criteria(Column.getColumn("EventMediums","MEDIUM_NAME"), mediumName , QueryConstants.EQUAL);
                    Long mediumId = (Long) mediumDO.getRow("EventMediums",mediumCri).get("MEDIUM_ID");
                    boolean mediumPreference = mediumPreferenceJsonObject.getBoolean(mediumName);
                    addOrUpdatePreferenceData(userDO,userId,eventId,mediumId,mediumPreference);
                }
            }
        }
    }

    /**
     * Looks for the user's existing row for this event and medium in the event's sub-DataObject.
     * If found, its PREFERENCE is overwritten; otherwise a new row is added to
     * preferenceDetailsDO. Failures are logged and swallowed, so one bad row does not stop the
     * remaining media or users.
     */
    private void addOrUpdatePreferenceData(DataObject userDO, Long userId, Long eventId, Long mediumId, boolean mediumPreference)
    {
        try {
            Criteria userCriteria = new Criteria(new Column("AlertNotificationPreference", "USER_ID"), userId, QueryConstants.EQUAL);
            Criteria eventCriteria = userCriteria.and(new Column("AlertNotificationPreference", "EVENT_ID"), eventId, QueryConstants.EQUAL);
            Criteria mediumCriteria = eventCriteria.and(new Criteria(new Column("AlertNotificationPreference", "MEDIUM_ID"), mediumId, QueryConstants.EQUAL));
            Row preferenceRow = userDO.getRow("AlertNotificationPreference", mediumCriteria);
            if(preferenceRow!=null) {
                preferenceRow.set("PREFERENCE", mediumPreference);
                preferenceDetailsDO.updateRow(preferenceRow);
            }
            else{
                preferenceRow = new Row("AlertNotificationPreference");
                preferenceRow.set("EVENT_ID", eventId);
                preferenceRow.set("USER_ID", userId);
                preferenceRow.set("MEDIUM_ID", mediumId);
                preferenceRow.set("PREFERENCE",mediumPreference);
                preferenceDetailsDO.addRow(preferenceRow);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception while populating preference data for new customer. ",e);
        }
    }

    /**
     * Writes relations, user links and customer links first, then preference rows; if the first
     * write throws, the preference rows are not written.
     */
    public void updatePreferenceDB() throws DataAccessException {
        DataAccess.update(eventToTempDO);
        DataAccess.update(preferenceDetailsDO);
    }

    /**
     * Entries are processed in array order. An exception from any entry propagates and skips
     * updatePreferenceDB, so nothing from earlier entries is saved. An empty array writes nothing.
     */
    public void populatePreferenceData() throws Exception {

        JSONArray preferenceArray = fetchPreferenceDataFromJson();

        if(preferenceArray!=null && preferenceArray.length()>0)
        {
            for(int itr=0; itr<preferenceArray.length();itr++){
                JSONObject jsonObject = preferenceArray.getJSONObject(itr);
                createOrUpdatePreference(jsonObject);
            }
            updatePreferenceDB();
        }
    }

    /**
     * Returns the ID of this event's relation for the medium and template: the stored Long of an
     * existing relation, or the UniqueValueHolder a newly added row carries until it is persisted,
     * which lets EventUserDetails rows reference it before an ID exists. Returns null when no
     * template is found or on error.
     */
    public Object populateEventToTempRelData(JSONObject jsonObject, Long mediumId)
    {
        try {
            Criteria emsEventCri = new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), jsonObject.optLong(PushNotificationConstants.PreferenceConstants.EVENT_CODE,-1), QueryConstants.EQUAL);
            Long eventId = (Long) emsEventDO.getRow("EMSEvents", emsEventCri).get("EVENT_ID");
            Long subCategoryId = (Long) emsEventDO.getRow("EMSEvents", emsEventCri).get("SUB_CATEGORY_ID");
            // The template is chosen by the event's sub-category, using the system user; null or
            // -1 means none, and the entry then gets no relation for this medium.
            Long templateId = templatesUtil.checkAllCustCritFindTemplateID(subCategoryId, userId);

            if (templateId == null || templateId == -1L) {
                LOGGER.log(Level.WARNING, "PreferenceDataPopulation :: populateEventToTempRelData :: Template ID is null, can't populate eventToTempRel table data");
                return null;
            }
            Criteria eventCriteria = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventId, QueryConstants.EQUAL);
            Criteria mediumCriteria = eventCriteria.and(Column.getColumn("EventToTemplateRel", "MEDIUM_ID"), mediumId, QueryConstants.EQUAL);
            Criteria tempCriteria = mediumCriteria.and(Column.getColumn("EventToTemplateRel", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
            Row eventToTempRow = (Row) eventToTempDO.getRow("EventToTemplateRel", tempCriteria);
            Row eventToTempCustRow = null;
            // An existing relation counts only if it matches event, medium and template and also
            // has a link to this customer in eventToTempDO.
            if(eventToTempRow!=null) {
                Criteria eventTempCri = new Criteria(Column.getColumn("EventTemplateCustomerRel", "EVENT_TEMPLATE_REL_ID"), eventToTempDO.getRow("EventToTemplateRel", tempCriteria).get("EVENT_TEMPLATE_REL_ID"), QueryConstants.EQUAL);
                Criteria eventTempCustCri = eventTempCri.and(new Criteria(Column.getColumn("EventTemplateCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                eventToTempCustRow = (Row) eventToTempDO.getRow("EventTemplateCustomerRel", eventTempCustCri);
            }
            // When the relation is missing, or exists without this customer's link, a new relation
            // and a new customer link are added, and any existing relation is left unchanged.
            if ((eventToTempRow != null) && (eventToTempCustRow != null))
            {
                // Re-sets the same values and sets ENABLED_STATUS to true, so a disabled relation
                // is enabled again.
                eventToTempRow.set("EVENT_ID", eventId);
                eventToTempRow.set("MEDIUM_ID", mediumId);
                eventToTempRow.set("TEMPLATE_ID", templateId);
                eventToTempRow.set("CREATED_BY", userId);
                eventToTempRow.set("ENABLED_STATUS",true);
                eventToTempDO.updateRow(eventToTempRow);
            }
            else{
                Row eventTempRow = new Row("EventToTemplateRel");
                eventTempRow.set("EVENT_ID", eventId);
                eventTempRow.set("MEDIUM_ID", mediumId);
                eventTempRow.set("TEMPLATE_ID", templateId);
                eventTempRow.set("CREATED_BY", userId);
                eventTempRow.set("ENABLED_STATUS", true);
                eventToTempDO.addRow(eventTempRow);

                Row eventToTempCustNewRow = new Row("EventTemplateCustomerRel");
                // Takes the relation's ID from the row just added so the customer link
                // points at that row.
                eventToTempCustNewRow.set("EVENT_TEMPLATE_REL_ID",eventTempRow.get("EVENT_TEMPLATE_REL_ID"));
                eventToTempCustNewRow.set("CUSTOMER_ID", customerId);
                eventToTempDO.addRow(eventToTempCustNewRow);
                return (UniqueValueHolder) eventTempRow.get("EVENT_TEMPLATE_REL_ID");
            }
            // Returns the stored ID of the existing relation.
            return eventToTempDO.getRow("EventToTemplateRel", tempCriteria).get("EVENT_TEMPLATE_REL_ID");
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"PreferenceDataPopulation :: populateEventToTempRelData :: Exception while populating event template data - ",ex);
        }
        return  (UniqueValueHolder) null;
    }


    /**
     * Adds a user link for the relation unless eventToTempDO already holds one for the same
     * relation and user, so a pass does not duplicate loaded links. A null relation ID, left where
     * no template was found, adds nothing.
     */
    public void populateEventUserDetailsData(Object eventToTempRelId, Long userId) throws DataAccessException {
        if(eventToTempRelId !=null){
            Criteria eventTempCriteria = new Criteria(Column.getColumn("EventUserDetails", "EVENT_TEMPLATE_REL_ID"), eventToTempRelId, QueryConstants.EQUAL);
            Criteria userCriteria = eventTempCriteria.and(Column.getColumn("EventUserDetails", "USER_ID"), userId, QueryConstants.EQUAL);
            Row eventUserRow = (Row) eventToTempDO.getRow("EventUserDetails", userCriteria);
            if(eventUserRow==null){
                eventUserRow = new Row("EventUserDetails");
                eventUserRow.set("EVENT_TEMPLATE_REL_ID", eventToTempRelId);
                eventUserRow.set("USER_ID", userId);
                eventToTempDO.addRow(eventUserRow);
            }
        }
    }

}
