/*
 * Keeps the SspPatchStatus table in step with the patches each resource publishes and with the
 * user name reported for each install, and passes install results on to the patch install-status
 * tables. Published posts arrive as JSON: a full post replaces every row of the resource, while a
 * diff post adds the IDs in array "0" and removes those in array "1". An install post holds one
 * JSON object per AgentParams key. Each object is flattened to Properties, handed to the
 * config-history and install-status updaters, and its USER_NAME is then written onto the matching
 * SspPatchStatus row, which is inserted if absent. Read helpers return a stored user name, a
 * task's deployment type and counts of collections by deployment type.
 */
package com.me.dc.patch.ssp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigStatusUpdator;
import com.adventnet.sym.server.patch.util.PatchAPIUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no state apart from the logger, so any instance behaves like any other.
 */
public class PatchSSPUtil {
    
    Logger PSSP_LOGGER = Logger.getLogger("PatchSSPLogger");

    /**
     * Builds a fresh instance on each call instead of sharing one.
     */
    public static PatchSSPUtil getInstance() {
        return new PatchSSPUtil();
    }
    
    /**
     * Returns true once the adds and deletes have been issued and false when RESOURCE_ID is null
     * or parsing throws. The add and delete helpers catch and log their own exceptions, so a
     * failed insert or delete still yields true here.
     */
    public boolean populatePublishedStatus(JSONObject publishedData, boolean isDiffPost){
        try {
            if(publishedData.getJSONObject("AgentParams").get("RESOURCE_ID") == null){
                PSSP_LOGGER.log(Level.SEVERE, "Resource ID is Empty in SspPatchStatus post - data  :" +publishedData);
                return false;
            }
            
            // Going through toString accepts RESOURCE_ID sent either as a JSON number or as a
            // numeric string, for example 301 or "301".
            Long resourceId = Long.parseLong(publishedData.getJSONObject("AgentParams").get("RESOURCE_ID").toString());
            PSSP_LOGGER.log(Level.FINE, "Publish Post data Received for Resource_Id : " +resourceId);
            
            // key "0" holds the patches to add, key "1" the patches to delete
            if (isDiffPost){
                PSSP_LOGGER.log(Level.INFO, "Publish Post Type is Diff Post");
                if (publishedData.has("0") && publishedData.getJSONArray("0") != null){
                    JSONArray addPatches = publishedData.getJSONArray("0");
                    PSSP_LOGGER.log(Level.INFO, "Publish Post add Array "+addPatches);
                    addSSPPatchStatus(addPatches, resourceId);
                }
                if (publishedData.has("1") && publishedData.getJSONArray("1") != null){
                    JSONArray deletePatches = publishedData.getJSONArray("1");
                    PSSP_LOGGER.log(Level.INFO, "Publish Post delete Array "+deletePatches);
                    deleteSSPPatchStatus(deletePatches, resourceId);
                }
            }
            else{
                PSSP_LOGGER.log(Level.INFO, "Publish Post Type is Full Post");
                // Deleting first with no patch list clears all rows of the resource, so after the
                // add the table holds exactly the IDs in array "0".
                deleteSSPPatchStatus(null, resourceId);
                addSSPPatchStatus(publishedData.getJSONArray("0"), resourceId);
            }
            return true;
        } catch (Exception e) {
            PSSP_LOGGER.log(Level.SEVERE, "Exception occurred while added to PopulatePublishedStatus", e);
        }
        return false;
    }

    /**
     * Every AgentParams entry must carry USER_NAME. The first entry without it, or with a name
     * that fails the special-character check, returns false. Entries handled before that point are
     * already written and are not rolled back.
     */
    public boolean populateSSPInstallStatus(JSONObject publishedData) {
        try {
            JSONObject agentParamObj = publishedData.getJSONObject("AgentParams");
            final Iterator agentParamkeys = agentParamObj.keys();
            while (agentParamkeys.hasNext()) {
                // Each AgentParams value must itself be a JSON object; a plain value makes
                // getJSONObject throw, and the method returns false.
                final Properties paramIdProps = getParamIdObjToProps(agentParamObj.getJSONObject(agentParamkeys.next().toString()));
                if (paramIdProps.containsKey("USER_NAME")) {
                    long resourceId = Long.parseLong(paramIdProps.getProperty("RESOURCE_ID"));
                    PSSP_LOGGER.log(Level.FINE, "Install Post data Received for Resource_Id : " + resourceId +" data : "+publishedData);
                    String userName = paramIdProps.getProperty("USER_NAME");
                    if (!new PatchAPIUtil().validateSpecialCharForLabel(userName)) {
                        PSSP_LOGGER.log(Level.SEVERE, "USER_NAME vuln check failed!!");
                        return false;
                    }
                    if (paramIdProps.containsKey("CONFIG_DATA_ID")) {
                        final Long configId = Long.valueOf(Long.parseLong(paramIdProps.get("CONFIG_DATA_ID").toString()));
                        // Receives the entire flattened entry, not just the config ID.
                        ConfigStatusUpdator.getInstance().addorUpdateConfigHistoryTables(paramIdProps);
                        ConfigStatusUpdator.getInstance().printOneLineConfigStatusUpdatorData(paramIdProps);
                    }
                    // Install status is updated before the user name is stored. A missing or
                    // non-numeric PATCH_ID makes the parse on the next line throw, which ends the
                    // loop with false.
                    constructAndUpdateInstallStatus(paramIdProps);
                    updateSSPPatchStatusUser(userName, resourceId, Long.parseLong(paramIdProps.getProperty("PATCH_ID")));
                } else {
                    PSSP_LOGGER.log(Level.SEVERE, "USER_NAME not available So update Failed, Data : " + publishedData);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            PSSP_LOGGER.log(Level.SEVERE, "Exception occurred while added to populateSSPInstallStatus", e);
        }
        return false;
    }

    /**
     * Works as an upsert: it updates USER_NAME on the row matching both resource and patch, and if
     * no row matches it inserts a new one stamped with the current time.
     */
    private void updateSSPPatchStatusUser(final String userName, final Long resourceId, final Long patchId) throws DataAccessException {
        final UpdateQuery updateQuery = new UpdateQueryImpl("SspPatchStatus");
        final Criteria patchCri = new Criteria(Column.getColumn("SspPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL);
        final Criteria resourceCri = new Criteria(Column.getColumn("SspPatchStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        updateQuery.setCriteria(resourceCri.and(patchCri));
        updateQuery.setUpdateColumn("USER_NAME", userName);
        if (SyMUtil.getPersistenceLite().update(updateQuery) <= 0) {
            PSSP_LOGGER.log(Level.SEVERE, "Entry not available in SspPatchStatus table, So adding entry - ResourceID : " + resourceId + " PatchID : " + patchId);
            final DataObject sspInsert = new WritableDataObject();
            final Row row = new Row("SspPatchStatus");
            row.set("USER_NAME", userName);
            row.set("PATCH_ID", patchId);
            row.set("RESOURCE_ID", resourceId);
            row.set("DB_UPDATED_TIME", System.currentTimeMillis());
            sspInsert.addRow(row);
            SyMUtil.getPersistenceLite().add(sspInsert);
        }
    }
    
    /**
     * Gathers one row per array element into a single DataObject and adds them all in one call.
     * Each element is read as a string and parsed to a Long, so a non-numeric entry throws, and
     * the add is then only logged and no rows are written.
     */
    private void addSSPPatchStatus(JSONArray patches, Long resourceId){
        try {
            DataObject dataObject = new WritableDataObject();
            for (int i = 0; i < patches.length(); i++) {
                Row row = new Row("SspPatchStatus");
                row.set("RESOURCE_ID", resourceId);
                row.set("PATCH_ID", Long.valueOf(patches.getString(i)));
                row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.addRow(row);
            }
            SyMUtil.getPersistenceLite().add(dataObject);
            PSSP_LOGGER.log(Level.INFO, "addSSPPatchStatus for ResourceId : "+resourceId);
        } catch (Exception e) {
            PSSP_LOGGER.log(Level.SEVERE, "Exception occurred while added to SspPatchStatus", e);
        }
    }

    /**
     * A non-null list narrows the delete to those patch IDs through an IN criterion on the
     * resource's rows.
     */
    private void deleteSSPPatchStatus(JSONArray patches, Long resourceId){
        try {
            final DeleteQuery deleteQuery = new DeleteQueryImpl("SspPatchStatus");
            Criteria resourceCri = new Criteria(Column.getColumn("SspPatchStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            // without a patch list, every entry of the resource is deleted
            if (patches != null) {
                resourceCri = resourceCri.and(new Criteria(Column.getColumn("SspPatchStatus", "PATCH_ID"), this.jsonArrToLongArr(patches), QueryConstants.IN));
            }
            deleteQuery.setCriteria(resourceCri);
            // The delete runs inside the log message's string concatenation, so it happens even
            // when INFO logging is off; removing this log line would also remove the delete.
            PSSP_LOGGER.log(Level.INFO, "deleteSSPPatchStatus for ResourceId : "+resourceId +" Rows affected : " +SyMUtil.getPersistenceLite().delete(deleteQuery));
        } catch (Exception e) {
            PSSP_LOGGER.log(Level.SEVERE, "Exception occurred while added to SspPatchStatus", e);
        }
    }

    /**
     * getLong accepts numeric strings as well as numbers, so ["12","13"] and [12,13] both give
     * {12, 13}.
     */
    private Long[] jsonArrToLongArr(final JSONArray jsonArray) throws JSONException {
        final ArrayList<Long> longArrayList = new ArrayList<Long>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            longArrayList.add(jsonArray.getLong(i));
        }
        return longArrayList.toArray(new Long[0]);
    }
    
    /**
     * Numbers are stored as strings because Properties.getProperty returns null for non-String
     * values. For example {"RESOURCE_ID": 301} becomes "301", which later parseLong calls can
     * read. Other values are stored as they are.
     */
    private Properties getParamIdObjToProps(final JSONObject paramIdObj) throws JSONException {
        final Properties paramIdProps = new Properties();
        final Iterator paramKeys = paramIdObj.keys();
        while (paramKeys.hasNext()) {
            final String key = paramKeys.next().toString();
            final Object value = paramIdObj.get(key);
            paramIdProps.put(key, value instanceof Number ? value.toString() : value);
        }
        return paramIdProps;
    }
    
    private void constructAndUpdateInstallStatus(final Properties agentProps) throws Exception {
        final Properties installProps = new Properties();
        // Nothing is done when STATUS is missing or equals "8". Of the remaining statuses, only 7,
        // 17, 6 and 12 lead to a database update; for any other value the props are built and then
        // dropped.
        if (agentProps.containsKey("STATUS") && !agentProps.getProperty("STATUS").equals(String.valueOf(8))) {
            installProps.put("resourceId", Long.valueOf(agentProps.getProperty("RESOURCE_ID")));
            installProps.put("patchId", Long.valueOf(agentProps.getProperty("PATCH_ID")));
            installProps.put("remarks", agentProps.getProperty("REMARKS"));
            // Uses the agent-reported time if there is one, otherwise the server's current time.
            if (agentProps.getProperty("AGENT_TIME") != null) {
                installProps.put("installTime", Long.valueOf(agentProps.getProperty("AGENT_TIME")));
            } else {
                installProps.put("installTime", System.currentTimeMillis());
            }
            final String errCode = agentProps.getProperty("ERROR_CODE");
            // Error codes "-1" and "0" are left out, so only other codes reach errCode.
            if (errCode != null && !errCode.equals("-1") && !errCode.equals("0")) {
                installProps.put("errCode", Long.valueOf(errCode));
            }
            final String collectionId = agentProps.getProperty("COLLECTION_ID");
            if (collectionId != null && !collectionId.equals("")) {
                final Long collnId = Long.valueOf(collectionId);
                installProps.put("collectionid", collnId);
            }
            final String statusStr = agentProps.getProperty("STATUS");
            if (statusStr != null) {
                // A non-numeric STATUS throws NumberFormatException here, which propagates to
                // populateSSPInstallStatus and turns into false.
                final int status = Integer.parseInt(statusStr);
                if (status == 7 || status == 17 || status == 6 || status == 12) {
                    final String error_group_id = agentProps.getProperty("ERROR_GROUP_ID");
                    if (error_group_id != null) {
                        installProps.put("ERROR_GROUP_ID", Long.parseLong(error_group_id));
                    }
                    final String disk_space_available = agentProps.getProperty("DISK_SPACE_AVAILABLE");
                    if (disk_space_available != null) {
                        installProps.put("DISK_SPACE_AVAILABLE", Long.parseLong(disk_space_available));
                    }
                    // Status maps to deployStatus and deployStatusId as 7 to 0 and 206, 17 to 1
                    // and 207, 6 to 2 and 209, and 12 to 3 and 245. These values are Integers,
                    // while the ID fields are Longs.
                    if (status == 7) {
                        installProps.put("deployStatus", 0);
                        installProps.put("deployStatusId", 206);
                    } else if (status == 17) {
                        installProps.put("deployStatus", 1);
                        installProps.put("deployStatusId", 207);
                    } else if (status == 6) {
                        installProps.put("deployStatus", 2);
                        installProps.put("deployStatusId", 209);
                        final String collnstatus = agentProps.getProperty("COLL_STATUS");
                        // For status 6 with COLL_STATUS "6", ERROR_GROUP_ID defaults to 0 only
                        // when the agent sent none, so a value the agent sent is never
                        // overwritten.
                        if (collnstatus != null && collnstatus.equals("6") && error_group_id == null) {
                            installProps.put("ERROR_GROUP_ID", 0);
                        }
                    } else {
                        installProps.put("deployStatus", 3);
                        installProps.put("deployStatusId", 245);
                    }
                    PSSP_LOGGER.log(Level.INFO, "updated SSP install patch status with props ::"+installProps);
                    // Both PatchConfigUtil calls receive the same props, the install-status update
                    // first and then the deployed-time update.
                    new PatchConfigUtil().addOrUpdateInstallPatchStatus(installProps);
                    new PatchConfigUtil().addorUpdatePatchDeployedTimeForCollnResources(installProps);
                }
            }
        }
    }

    /**
     * Returns "--" when no row matches the resource and patch. Otherwise it returns the USER_NAME
     * of the row matching the same criteria, as a string.
     */
    public String getSSPUserName(final Long resourceId, final Long patchId) throws DataAccessException {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SspPatchStatus"));
        final Criteria patchCri = new Criteria(Column.getColumn("SspPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL);
        final Criteria resourceCri = new Criteria(Column.getColumn("SspPatchStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        selectQuery.setCriteria(resourceCri.and(patchCri));
        selectQuery.addSelectColumn(Column.getColumn("SspPatchStatus", "USER_NAME"));
        final DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
        String userName = "--";
        if (dataObject != null && !dataObject.isEmpty()) {
            userName = dataObject.getValue("SspPatchStatus", "USER_NAME", resourceCri.and(patchCri)).toString();
        } else {
            PSSP_LOGGER.log(Level.INFO, "UserName not available for Given ResourceId : " + resourceId + " PatchID : " + patchId);
        }
        return userName;
    }
    
    /**
     * Looks up the task's collection twice, once for the null check and once for the lookup, and
     * returns 0 when the task has no collection.
     */
    public int getDeploymentTypeForTaskId(Long taskId){
       return (new PatchConfigUtil().getCollectionIdFromTask(taskId) != null) ? CollectionUtil.getDeploymentTypeForCollectionId(new PatchConfigUtil().getCollectionIdFromTask(taskId)) : 0;
    }
    
    /**
     * Left-joins collections of the given deployment type to TaskToCollection. For taskType "1" it
     * keeps rows whose joined COLLECTION_ID is compared equal to null, which are collections with
     * no task link. For any other taskType it keeps rows not equal to null, which are collections
     * with a task link.
     */
    public int getCountOfSSPTasks(String taskType, int deploymentType){
        int count = 0;
        try {
            Criteria deployTypeCri = new Criteria(Column.getColumn("CollnToDeploymentType", "DEPLOYMENT_TYPE"), deploymentType, QueryConstants.EQUAL);
            Criteria deployTypeJoinCri = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), null, QueryConstants.NOT_EQUAL);
            if(taskType.equals("1")) {
                deployTypeJoinCri = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), null, QueryConstants.EQUAL);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToDeploymentType"));
            selectQuery.addJoin(new Join("CollnToDeploymentType", "TaskToCollection", new String[] {"COLLECTION_ID"} , new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("CollnToDeploymentType", "COLLECTION_ID"));
            selectQuery.setCriteria(deployTypeCri.and(deployTypeJoinCri));
            DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
            // The count is the size DBUtil reports for CollnToDeploymentType rows in the result.
            // It stays 0 if any step throws, including a null taskType.
            count = DBUtil.getDOSize(dataObject, "CollnToDeploymentType");
            PSSP_LOGGER.log(Level.INFO, "ME-Track Count for TaskType :"+taskType +" DeploymentType :" +deploymentType +" count : " +count);     
            
        } catch (Exception e) {
            PSSP_LOGGER.log(Level.SEVERE, "Exception while fetching Task Count ", e);
        }
        return count;
    }
}
