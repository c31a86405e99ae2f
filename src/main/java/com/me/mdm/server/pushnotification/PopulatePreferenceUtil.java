/*
 * Static query helpers that load the persistence data the preference population works on, and
 * delete the preference data listed in a diff. The event filter comes from a chain:
 * getEventCodeList reads event codes from the alerts notification JSON through
 * PreferenceDataPopulation.fetchPreferenceDataFromJson, getEventDO loads the matching EMSEvents
 * rows, and getEventIdList turns them into the IDs that restrict getPreferenceDetailsDO and
 * getEventToTempDO. Each call of those two therefore re-reads the JSON and re-queries EMSEvents.
 * Failures are logged rather than thrown: the DataObject getters return null, and getEventIdList
 * and getEventCodeList return an empty list.
 */
package com.me.mdm.server.pushnotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopulatePreferenceUtil {

    private static final Logger LOGGER =Logger.getLogger("PushNotificationLogger");

    /**
     * Loads the login, account, role, event and customer rows for each user whose role is mapped
     * to one of the JSON events through EventToRoleRel, so PreferenceDataPopulation can find the
     * users to notify for each event. The inner joins drop users with no such role mapping or no
     * customer mapping. A null customerId loads the rows of all customers; otherwise only that
     * customer's rows are loaded.
     */
    public static DataObject getPreferenceDetailsDO(Long customerId){
        try {
            SelectQuery userQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            userQuery.addJoin( new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            userQuery.addJoin( new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            userQuery.addJoin( new Join("AaaAuthorizedRole", "EventToRoleRel", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            userQuery.addJoin( new Join("EventToRoleRel", "EMSEvents", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, Join.INNER_JOIN));
            // The left join matches on EVENT_ID alone, so events without preference rows stay in
            // the result, and the event's existing preference rows come in whatever their user or
            // medium; addOrUpdatePreferenceData narrows them by user and medium later.
            userQuery.addJoin( new Join("EMSEvents", "AlertNotificationPreference", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, Join.LEFT_JOIN));
            userQuery.addJoin(new Join("AaaLogin","LoginUserCustomerMapping",new String[]{"USER_ID"},new String[]{"DC_USER_ID"},Join.INNER_JOIN));
            userQuery.addJoin(new Join("LoginUserCustomerMapping", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));

            
            userQuery.addSelectColumn( new Column("AaaLogin", "LOGIN_ID"));
            userQuery.addSelectColumn( new Column("AaaLogin", "USER_ID"));
            userQuery.addSelectColumn( new Column("AaaAuthorizedRole", "ACCOUNT_ID"));
            userQuery.addSelectColumn( new Column("AaaAuthorizedRole", "ROLE_ID"));
            userQuery.addSelectColumn( new Column("AaaAccount", "LOGIN_ID"));
            userQuery.addSelectColumn( new Column("AaaAccount", "ACCOUNT_ID"));
            userQuery.addSelectColumn( new Column("EMSEvents", "EVENT_ID"));
            userQuery.addSelectColumn( new Column("EMSEvents", "EVENT_CODE"));
            userQuery.addSelectColumn( new Column("EventToRoleRel", "EVENT_ID"));
            userQuery.addSelectColumn( new Column("EventToRoleRel", "ROLE_ID"));
            userQuery.addSelectColumn( new Column("AlertNotificationPreference", "EVENT_ID"));
            userQuery.addSelectColumn(new Column("LoginUserCustomerMapping", "DC_USER_ID"));
            userQuery.addSelectColumn(new Column("LoginUserCustomerMapping", "CUSTOMER_ID"));
            userQuery.addSelectColumn( new Column("CustomerInfo", "CUSTOMER_ID"));
           
            // Restricts the result to the events named in the JSON; getEventIdList runs the whole
            // JSON-to-ID chain again here.
            Criteria criteria = new Criteria(Column.getColumn("EMSEvents", "EVENT_ID"), getEventIdList().toArray(), QueryConstants.IN);
            if(customerId!=null){
                criteria = criteria.and(new Criteria(Column.getColumn("CustomerInfo","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }

            userQuery.setCriteria(criteria);
            return DataAccess.get(userQuery);

        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"PopulatePreferenceUtil :: getPreferenceDetailsDO :: Exception while fetching Preference Details DO - ",ex);
        }
        return null;
    }

    /**
     * Loads the event-to-template relations of the JSON events, with their user rows and customer
     * links, which PreferenceDataPopulation edits in memory. Both joins are inner, so a relation
     * is loaded only when it has at least one EventUserDetails row and one
     * EventTemplateCustomerRel row. A null customerId loads the links of every customer.
     */
    public static DataObject getEventToTempDO(Long customerId){
        try {
            SelectQuery eventTempQuery = new SelectQueryImpl(Table.getTable("EventToTemplateRel"));
            eventTempQuery.addJoin(new Join("EventToTemplateRel", "EventUserDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"},Join.INNER_JOIN));
            eventTempQuery.addJoin(new Join("EventToTemplateRel", "EventTemplateCustomerRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"},Join.INNER_JOIN));


            eventTempQuery.addSelectColumn( new Column("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID"));
            eventTempQuery.addSelectColumn( new Column("EventToTemplateRel", "EVENT_ID"));
            eventTempQuery.addSelectColumn( new Column("EventToTemplateRel", "TEMPLATE_ID"));
            eventTempQuery.addSelectColumn( new Column("EventToTemplateRel", "MEDIUM_ID"));
            eventTempQuery.addSelectColumn( new Column("EventToTemplateRel", "CREATED_BY"));
            eventTempQuery.addSelectColumn( new Column("EventToTemplateRel", "ENABLED_STATUS"));
            eventTempQuery.addSelectColumn( new Column("EventUserDetails", "EVENT_TEMPLATE_REL_ID"));
            eventTempQuery.addSelectColumn( new Column("EventUserDetails", "USER_ID"));
            eventTempQuery.addSelectColumn( new Column("EventTemplateCustomerRel", "EVENT_TEMPLATE_REL_ID"));
            eventTempQuery.addSelectColumn( new Column("EventTemplateCustomerRel", "CUSTOMER_ID"));
            Criteria criteria = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), getEventIdList().toArray(), QueryConstants.IN);
            if(customerId!=null){
                criteria= criteria.and(new Criteria(Column.getColumn("EventTemplateCustomerRel","CUSTOMER_ID"),customerId,QueryConstants.EQUAL));
            }


            eventTempQuery.setCriteria(criteria);

            return DataAccess.get(eventTempQuery);

        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"PopulatePreferenceUtil :: getEventToTempDO :: Exception while fetching Event Template DO - ",ex);
        }
        return null;
    }

    /**
     * Loads every EventMediums row with no filter; callers look media up in it by MEDIUM_NAME.
     */
    public static DataObject getMediumDO(){
        try {
            return DataAccess.get("EventMediums",(Criteria) null);

        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"PopulatePreferenceUtil :: getMediumDO :: Exception while fetching Medium DO - ",ex);
        }
        return null;
    }

    /**
     * Collects the EVENT_ID of each EMSEvents row returned by getEventDO, in iteration order.
     */
    public static List getEventIdList(){
        try{
            List eventIdList = new ArrayList();
            DataObject eventDO = getEventDO();

            // getEventDO returns null when its query fails; the exception raised here is then
            // caught below, and the caller gets an empty list.
            if (!eventDO.isEmpty()) {
                Iterator itr = eventDO.getRows("EMSEvents");

                while(itr.hasNext()){
                    Row eventRow = (Row) itr.next();
                    eventIdList.add(eventRow.get("EVENT_ID"));
                }
            }
            return eventIdList;
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"PopulatePreferenceUtil :: getEventIdList :: Exception while fetching event ID List - ",ex);
        }
        return new ArrayList();
    }

    /**
     * Loads the EMSEvents rows whose EVENT_CODE is among the codes in the alerts notification
     * JSON; PreferenceDataPopulation also reads EVENT_ID and SUB_CATEGORY_ID from these rows.
     */
    public static DataObject getEventDO(){
        try{
            return  DataAccess.get("EMSEvents",new Criteria(Column.getColumn("EMSEvents","EVENT_CODE"),getEventCodeList().toArray(),QueryConstants.IN));
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"PopulatePreferenceUtil :: getEventDO :: Exception while fetching event DO - ",ex);
        }
        return null;
    }

    /**
     * Builds one entry for each element of the JSON array, in array order, and keeps duplicates.
     * If any element is not a JSON object, the exception discards the codes already gathered and
     * an empty list is returned.
     */
    public static List getEventCodeList(){
        try{
            List eventCodeList = new ArrayList();
            JSONArray preferenceArray = PreferenceDataPopulation.fetchPreferenceDataFromJson();
            for(int itr=0; itr<preferenceArray.length();itr++){
                JSONObject jsonObject = preferenceArray.getJSONObject(itr);
                // optLong yields 0 for an element with no numeric event code, so such an element
                // adds 0 instead of being skipped.
                eventCodeList.add(jsonObject.optLong(PushNotificationConstants.PreferenceConstants.EVENT_CODE));
            }
            return eventCodeList;
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"PopulatePreferenceUtil :: getEventCodeList :: Exception while fetching event code list - ",ex);
        }
        return new ArrayList();
    }


    /**
     * For each diff entry that has an event code, deletes stored rows in two steps. When
     * IS_NOTIFY_ALL is true, it first deletes the event's EventToTemplateRel rows for each
     * NOTIFY_ALL_MEDIUM medium. It then deletes the event's AlertNotificationPreference rows for
     * each MEDIUM_PREFERENCE key. The criteria hold only event and medium, so the rows of every
     * user and every customer are removed. A null or empty array only logs a warning. Any
     * exception ends the loop, and later entries are not processed.
     */
    public static void deletePreferenceData(JSONArray templateDiffArr) {
        try {
            if(templateDiffArr!=null && templateDiffArr.length()!=0){

                TemplatesUtil templatesUtil = new TemplatesUtil();
                for(int ind=0; ind<templateDiffArr.length(); ind++) {
                    JSONObject tempData = templateDiffArr.getJSONObject(ind);
                    if(tempData!=null && tempData.has(PushNotificationConstants.PreferenceConstants.EVENT_CODE)) {
                        Long eventId = templatesUtil.getEventIDForCode(tempData.getLong(PushNotificationConstants.PreferenceConstants.EVENT_CODE));

                        if(tempData.has(PushNotificationConstants.PreferenceConstants.IS_NOTIFY_ALL) && tempData.optBoolean(PushNotificationConstants.PreferenceConstants.IS_NOTIFY_ALL))
                        {
                            JSONArray mediumList = tempData.getJSONArray(PushNotificationConstants.PreferenceConstants.NOTIFY_ALL_MEDIUM);
                            for(int itr=0; itr<mediumList.length();itr++){
                                String mediumName= mediumList.getString(itr);
                                Long mediumId = templatesUtil.getMediumIdByName(mediumName);

                                // With no table argument, the rows to delete are chosen by the
                                // criteria's EventToTemplateRel columns.
                                Criteria criteria = new Criteria(Column.getColumn("EventToTemplateRel","EVENT_ID"), eventId, QueryConstants.EQUAL);
                                criteria = criteria.and(new Criteria(Column.getColumn("EventToTemplateRel","MEDIUM_ID"), mediumId, QueryConstants.EQUAL));
                                DataAccess.delete(criteria);
                            }
                        }

                        // Each entry must carry MEDIUM_PREFERENCE. Without it, optJSONObject
                        // returns null, the keys() call throws, and the loop ends for all
                        // remaining entries.
                        JSONObject mediumPreferenceJsonObject = tempData.optJSONObject(PushNotificationConstants.PreferenceConstants.MEDIUM_PREFERENCE);
                        Iterator<String> keys = mediumPreferenceJsonObject.keys();
                        while(keys.hasNext())
                        {
                            String mediumName = keys.next();
                            Long mediumId = templatesUtil.getMediumIdByName(mediumName);

                            Criteria criteria = new Criteria(Column.getColumn("AlertNotificationPreference","EVENT_ID"), eventId, QueryConstants.EQUAL);
                            criteria = criteria.and(new Criteria(Column.getColumn("AlertNotificationPreference","MEDIUM_ID"), mediumId, QueryConstants.EQUAL));
                            DataAccess.delete(criteria);
                        }
                    }
                }
            }
            else{
                LOGGER.log(Level.WARNING,"PopulatePreferenceUtil :: deletePreferenceData :: Preference data diff file not found/empty");
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"PopulatePreferenceUtil :: deletePreferenceDiffFile :: Exception while deleting the populated preference data - ",ex);
        }
    }

    /**
     * Returns the CUSTOMER_ID of every CustomerInfo row. The list is created before the query, so
     * on failure it returns the IDs read so far, which may be none.
     */
    public static List<Long> getAllCustomerIDs() {
        List<Long> custIDs= new ArrayList<>();
        SelectQuery selectQuery=new SelectQueryImpl(new Table("CustomerInfo"));
        selectQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_ID"));
        try{
            DataObject dataObject = DataAccess.get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator iterator= dataObject.getRows("CustomerInfo");
                while(iterator.hasNext()) {
                    custIDs.add((Long)((Row)iterator.next()).get("CUSTOMER_ID"));
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception while getting the customer IDs ",e);
        }

        return custIDs;
    }
}
