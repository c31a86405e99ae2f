/*
 * Handles a device's queued declaration status report in two passes over its declarations JSON.
 * The first pass compares the server token the device reports for DEFAULT_STATUS_CONFIG_0 with the
 * token stored for the device, and on a mismatch pushes SyncDeclarativeManagement to that device
 * alone. The second pass runs only while the EnableDDMCustomConfig feature is on. It collects
 * every declaration identifier the device reports and unmaps any profile still marked for delete
 * whose payload identifier is missing from that list. processQueuedCommand always returns null and
 * logs failures instead of throwing.
 */
package com.me.mdm.server.ios.declarativeMgmt.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.ios.declarativeMgmt.DeclarativeManagementHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeclarativeManagementDeviceDeclarationsStatusInfoResponse implements CommandResponseProcessor.QueuedResponseProcessor {
    private Logger logger;
    public DeclarativeManagementDeviceDeclarationsStatusInfoResponse(){
        logger =  Logger.getLogger("MDMDeclarativeMgmtLogger");
    }
    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        try {
            logger.log(Level.INFO, "inside DeclarativeManagementDeviceDeclarationsStatusInfoResponse.processQueuedCommand()");
            // optLong gives 0 when RESOURCE_ID is missing, and getJSONObject throws when message
            // is absent; failures from the token check also end in this catch, while the custom
            // pass catches its own.
            Long resourceId = params.optLong("RESOURCE_ID");
            JSONObject declarationsStatusJson = params.getJSONObject("message").optJSONObject("declarations");
            processDDMDeclarationStatusResponse(resourceId, declarationsStatusJson);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while process DDM device info response", ex);
        }

        return null;
    }

    public void processDDMDeclarationStatusResponse(Long resourceId, JSONObject ddmConfigStatusResponse) {
        verifyDDMDeclarationChanges(resourceId, ddmConfigStatusResponse);
        if(MDMFeatureParamsHandler.getInstance().isFeatureEnabled("EnableDDMCustomConfig")) {
            processCustomDeclarationStatusResponse(resourceId, ddmConfigStatusResponse);
        }
    }

    private void verifyDDMDeclarationChanges(Long resourceId, JSONObject ddmConfigStatusResponse) {
        logger.log(Level.INFO, "*** verify the DDM declaration changes for resource : {0}", new Object[]{resourceId});
        JSONArray configArr = ddmConfigStatusResponse.optJSONArray("configurations");
        // An empty configurations array skips the comparison, so no sync is pushed.
        if(configArr.length() > 0) {
            // get current-db deployed server-token
            String currentServerToken = new DeclarativeManagementHandler().getDeclarationServerTokenForDevice(resourceId);
            // find the server-token applied for the default status configuration
            String appliedServerToken = null;
            // appliedServerToken stays null only when no entry has the identifier
            // DEFAULT_STATUS_CONFIG_0, and in that case no sync is sent.
            for (Object configObj : configArr) {
                JSONObject configJson = (JSONObject) configObj;
                if (configJson.optString("identifier").equals("DEFAULT_STATUS_CONFIG_0")) {
                    appliedServerToken = configJson.optString("server-token");
                    break;
                }
            }
            // check whether the server-token is changed
            if (appliedServerToken != null && !appliedServerToken.equals(currentServerToken)) {
                List resList = new ArrayList();
                resList.add(resourceId);
                new DeclarativeManagementHandler().pushAppleSyncDeclarativeManagementCommand(resList, "SyncDeclarativeManagement");
            }
        }
    }

    private void processCustomDeclarationStatusResponse(Long resourceId, JSONObject ddmConfigStatusResponse){
        try {
            List<String> listOfActiveDeclarations = getAppliedDMMDeclarationList(ddmConfigStatusResponse);
            logger.log(Level.INFO, "Applied DDM Declarations for resource : {0}, list : {1}", new Object[]{resourceId, listOfActiveDeclarations});
            // An empty identifier list skips cleanup, so a report without declarations never
            // unmaps profiles.
            if(!listOfActiveDeclarations.isEmpty()) {
                Criteria markedDeleteCri = new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.TRUE, QueryConstants.EQUAL);
                // For example, if the device reports identifiers A and B and the profiles marked
                // for delete are A and C, only C is selected.
                Criteria payloadIdentifierCri = new Criteria(new Column("Profile", "PROFILE_PAYLOAD_IDENTIFIER"), listOfActiveDeclarations.toArray(), QueryConstants.NOT_IN);
                Criteria criteria = markedDeleteCri.and(payloadIdentifierCri);
                SelectQuery selectQuery = new DeclarativeManagementHandler().getCustomDDMSelectQuery(resourceId, criteria);
                DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    deleteUnAppliedDDMDeclaration(resourceId, dataObject);
                }
            }
        }catch (Exception e){
            logger.log(Level.WARNING, "Exception while processing the custom declarations status response", e);
        }
    }

    /**
     * Collects the collection IDs from the selected rows, then drops this device's recent-profile
     * mapping and sets its collection status to 6 with the removal message key. A failure is
     * logged and not rethrown.
     */
    private void deleteUnAppliedDDMDeclaration(Long resourceId, DataObject dataObject) {
        try {
            List<Long> resourceList = new ArrayList<>();
            resourceList.add(resourceId);
            List<Long> collnList = new ArrayList<>();
            Iterator iterator = dataObject.getRows("CollnToResources");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long CollnId = (Long) row.get("COLLECTION_ID");
                collnList.add(CollnId);
            }
            // drop the recent-profile mapping and mark the collections as removed for the device
            ProfileAssociateHandler.deleteRecentProfileForResources(resourceList, collnList);
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceList, collnList, 6, "dc.db.mdm.collection.Successfully_removed_the_policy");
            logger.log(Level.INFO, "un-mapped applied DDM Declarations for resourceList : {0}, CollnList : {1}", new Object[]{resourceList, collnList});
        }catch (Exception ex){
            logger.log(Level.WARNING, "Exception while deleting un-applied custom ddm configurations..", ex);
        }
    }

    /**
     * Treats the value under each key of the declarations object as an array of items and collects
     * each item's identifier. A value that is not an array, or an item without an identifier
     * (org.json get throws), ends the walk, and the identifiers gathered so far are returned.
     */
    private List<String> getAppliedDMMDeclarationList(JSONObject ddmConfigStatusResponse) {
        List<String> resultList = new ArrayList<>();
        try {
            Set<String> keySet = ddmConfigStatusResponse.keySet();
            for (String key : keySet) {
                JSONArray jsonArr = (JSONArray) ddmConfigStatusResponse.get(key);
                for (Object item : jsonArr) {
                    JSONObject jsonObj = (JSONObject) item;
                    if (jsonObj.get("identifier") != null) {
                        resultList.add(jsonObj.optString("identifier"));
                    }
                }
            }
        }catch (Exception e){
            logger.log(Level.WARNING, "Exception occur during persist the active DDM Declarations from Status Json..", e);
        }
        return resultList;
    }

}
