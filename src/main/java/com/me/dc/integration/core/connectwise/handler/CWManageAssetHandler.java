/*
 * Pushes computer inventory data into CW Manage configurations through its REST API. addToQueue
 * copies qualifying scan entries into the "cw-manage-data" queue and attaches the mapped customer
 * and asset IDs to them. postAssetData later consumes those entries and builds a Properties
 * payload from queue data or database data. It then updates the configuration already mapped to
 * the resource, or matches one by custom conditions, serial number and then name, or creates a new
 * one, and records the resource-to-configuration mapping. transformProperties reshapes every
 * payload into the field layout sent to the API, deletion events may change a configuration's
 * status before mappings are dropped, and asset type mappings live in the CWAssetTypeMapping
 * table.
 */
package com.me.dc.integration.core.connectwise.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.dc.integration.core.ApplnSettingsExtnHandler;
import com.me.dc.integration.core.IntegratedResourceMappingHandler;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.ResourceTypeConstants;
import com.me.dc.integration.core.connectwise.rest.CWCondition;
import com.me.dc.integration.core.connectwise.rest.CWConditionJoin;
import com.me.dc.integration.core.connectwise.rest.CWRestAPI;
import com.me.dc.integration.core.connectwise.util.CWManageConfigurationUtil;
import com.me.dc.integration.core.handler.AssetHandlerInterface;
import com.me.dc.integration.core.handler.InvPropertyHandler;
import com.me.dc.integration.core.tracking.IntegrationMETrackUtil;
import com.me.dc.integration.factory.IntegratedAssetHandler;
import com.me.dc.inventory.api.v1.service.InvComputerHardwareDetailsService;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-instance state; every lookup goes through the shared singletons, the persistence
 * layer or the REST helpers, so one instance can serve several queue entries.
 */
public class CWManageAssetHandler implements AssetHandlerInterface {

    /**
     * Shared by all instances; every message from this handler goes to the "CWManageLogger"
     * channel.
     */
    private static Logger logger = Logger.getLogger("CWManageLogger");

    @Override
    public boolean isAssetDataSyncEnabled() {
        // Reads the "CW_ASSET_DATA" integration flag on each call, so toggling the setting takes
        // effect without a restart.
        return SolutionUtil.getInstance().getIntegrationParams("CW_ASSET_DATA");
    }

    @Override
    public void addToQueue(DCQueueData queueData, Map queueParams) throws Exception {
        // Customer ID of the incoming scan; it is resolved to its CW Manage company below.
        Long customerID = queueData.customerID;

        // Rebuilt on every call. Only scan types 3, 6 and -1 are forwarded; any other type falls
        // through silently with nothing logged.
        HashSet allowedScanTypes = new HashSet(Arrays.asList(new Integer[] {
            Integer.valueOf(3),
            Integer.valueOf(6),
            Integer.valueOf(-1),
        }));

        if (allowedScanTypes.contains(queueData.queueDataType)) {
            // Resolves the integration by its registered name, then the CW Manage company mapped
            // to this customer; a null result means the customer was never mapped and the scan is
            // dropped.
            Long cwIntegID = IntegrationDBUtil.getIntegrationIdOfIntegrationName("ConnectWise PSA");
            Long mappedCustomerID = IntegrationDBUtil.getIntegratedCustomerID(customerID, cwIntegID);
            if (mappedCustomerID != null) {
                // Builds a separate queue entry so the original entry, which other consumers may
                // still read, is left untouched.
                DCQueueData cwQData = new DCQueueData();
                cwQData.queueDataType = queueData.queueDataType;
                cwQData.customerID = queueData.customerID;
                cwQData.remoteOfficeID = queueData.remoteOfficeID;
                cwQData.priority = queueData.priority;
                // The HashMap copy keeps the putAll further down from altering the original
                // entry's extension map; a null extension map makes this constructor throw.
                cwQData.queueExtnTableData = new HashMap(queueData.queueExtnTableData);
                // This reference is shared with the original entry, not copied.
                cwQData.priorityQRefTableData = queueData.priorityQRefTableData;

                cwQData.isAgentQueue = queueData.isAgentQueue;
                cwQData.servletContextPath = queueData.servletContextPath;
                cwQData.requestURI = queueData.requestURI;
                cwQData.contentType = queueData.contentType;
                cwQData.operationValue = queueData.operationValue;
                // Stamped with the time of re-queuing, not the original post time.
                cwQData.postTime = System.currentTimeMillis();
                // The "cw-" prefix keeps this entry's file name apart from the original entry's
                // file name.
                cwQData.fileName = "cw-" + queueData.fileName;
                cwQData.queueData = queueData.queueData;
                // A null payload is replaced by an empty string and logged, so the consumer always
                // gets a non-null value.
                if (cwQData.queueData == null) {
                    cwQData.queueData = "";
                    logger.log(Level.WARNING,"Scan data received is null");
                }
                // May be null when the resource has no mapping yet. That null travels as
                // "mappedResourceID" and makes postAssetData choose the match-or-create path
                // instead of a direct update. queueParams is the caller's map, so it gains both
                // keys.
                Long mappedAssetID = this.getMappedAssetID((Long) queueParams.get("resourceID"));
                queueParams.put("mappedCustomerID", mappedCustomerID);
                queueParams.put("mappedResourceID", mappedAssetID);
                // Runs after the copy, so any key present in both maps takes the queueParams
                // value.
                cwQData.queueExtnTableData.putAll(queueParams);
                DCQueueHandler.addToQueue("cw-manage-data", cwQData);
                logger.log(Level.INFO,"Data added to ConnectWise Queue successfully | Resource ID - {0}",queueParams.get("resourceID"));
            } else {
                logger.log(Level.WARNING,"Skipping Asset Data sync since customerID {0} is not mapped",customerID);
            }
        }
    }

    @Override
    public Long getMappedAssetID(Long resourceID) throws Exception {
        // Looks up the mapping under the "connectwiseManage" settings ID; it returns null when the
        // resource is unmapped.
        Long mappedAssetID = null;
        try {
            Long cwSettingsId = ApplnSettingsExtnHandler.getInstance().getApplnSettingsId("connectwiseManage");
            mappedAssetID = IntegratedResourceMappingHandler.getInstance().getIntegratedProductResourceId(cwSettingsId,resourceID);
        }
        catch(Exception ex) {
            // Logs the resource and rethrows, so callers such as handleAssetDeletion abort on a
            // lookup failure.
            logger.log(Level.SEVERE,"Exception in getting mapped asset ID for resourceID - {0}",resourceID);
            throw ex;
        }
        return mappedAssetID;
    }

    @Override
    public void postAssetData(int scanType, Map assetDataFromQueue, Map queueExtnParams) throws Exception {
        Long resourceID = (Long) queueExtnParams.get("resourceID");
        Long mappedAssetID = (Long) queueExtnParams.get("mappedResourceID");
        if (mappedAssetID != null) {
            logger.log(Level.INFO,"Asset mapping exists for resourceID - {0} , mappedAssetID - {1}",new Object[] {resourceID, mappedAssetID});
            // For scan type 3 the payload is nested under the "2" key and is replaced by that
            // inner map, so the key must be present here.
            if (scanType == 3) {
                assetDataFromQueue = (Map) assetDataFromQueue.get("2");
                InvComputerHardwareDetailsService hardwareDetailsService = new InvComputerHardwareDetailsService();
                // When a disk, network or processor section appears in the scan, the full hardware
                // list for that section is re-read from the database and replaces the queued
                // section. Only the sections that changed are refreshed.
                if (assetDataFromQueue.containsKey("diskDriveDetails") || assetDataFromQueue.containsKey("logicalDiskDetails")) {
                    assetDataFromQueue.putAll(hardwareDetailsService.constructDiskDriveResponse(InvDBUtil.getHardwareDetails(resourceID,"harddisk")));
                }
                if (assetDataFromQueue.containsKey("networkAdapterDetails")) {
                    assetDataFromQueue.putAll(hardwareDetailsService.constructNetworkAdapterResponse(InvDBUtil.getHardwareDetails(resourceID,"network")));
                }
                if (assetDataFromQueue.containsKey("processorDetails")) {
                    assetDataFromQueue.putAll(hardwareDetailsService.constructProcessorResponse(InvDBUtil.getHardwareDetails(resourceID,"processor")));
                }
            }
            // An empty payload means nothing to send; no API call is made.
            if (!assetDataFromQueue.isEmpty()) {
                Properties constructedAssetProps = this.constructAssetPropertiesFromQData(assetDataFromQueue, queueExtnParams);
                // Passing null for existing details makes updateAsset fetch the current
                // configuration first and overlay the new properties on it.
                this.updateAsset(scanType, mappedAssetID, null, constructedAssetProps, queueExtnParams);
            }
            else {
                logger.log(Level.INFO,"Asset data constructed is empty, Skipping update");
            }
        }
        else {
            logger.log(Level.INFO,"Asset mapping not found for resourceID - {0}",resourceID);
            Properties constructedAssetProps;
            // Non-empty payloads of scan types -1 and 6 are built from the queue data alone. Every
            // other case, including type 3 and empty payloads, rebuilds the full record from the
            // database with the queue data laid over it.
            if ((scanType == -1 || scanType == 6) && !assetDataFromQueue.isEmpty()) {
                constructedAssetProps = this.constructAssetPropertiesFromQData(assetDataFromQueue, queueExtnParams);
            }
            else {
                // Unwraps the nested "2" map when present, matching the type 3 handling above.
                if (assetDataFromQueue.containsKey("2")) {
                    assetDataFromQueue = (Map) assetDataFromQueue.get("2");
                }
                constructedAssetProps = this.constructAssetPropertiesFromDBData(assetDataFromQueue, queueExtnParams);
            }
            // Returns the matched configuration already merged with the new properties, or null
            // when no strategy matched.
            Map matchingAssetDetails = this.getMatchingAssetDetails(scanType, constructedAssetProps, queueExtnParams);
            if (matchingAssetDetails != null) {
                // The mapping is stored before the update, so later scans for this resource take
                // the mapped path even if the update fails.
                mappedAssetID = this.addOrUpdateAssetMapping(resourceID, matchingAssetDetails);
                this.updateAsset(scanType, mappedAssetID, matchingAssetDetails, constructedAssetProps, queueExtnParams);
            }
            else {
                // On a successful create the returned map carries the new "id", which becomes the
                // mapping. On a non-201 response the map is empty and the mapping call throws.
                Map createdAssetDetails = this.createAsset(scanType, constructedAssetProps, queueExtnParams);
                this.addOrUpdateAssetMapping(resourceID, createdAssetDetails);
            }
        }
    }

    @Override
    public Map getMatchingAssetDetails(int scanType, Properties constructedAssetData, Map queueExtnParams) throws Exception {
        Map matchingAssetDetails = null;
        try {
            Long mappedCustomerID = (Long) queueExtnParams.get("mappedCustomerID");
            Long cwSettingsId = ApplnSettingsExtnHandler.getInstance().getApplnSettingsId("connectwiseManage");
            // IDs of every configuration already mapped under this settings ID; they are passed to
            // each search as exclusions.
            List<Long> mappedResourceIds = IntegratedResourceMappingHandler.getInstance().getIntegratedProductResourceIds(cwSettingsId);
            String customConditionsStr = SolutionUtil.getInstance().getIntegrationParamsValue("CW_CUSTOM_ASSET_MATCH_CONDITIONS");
            // A null or empty setting disables the custom strategy entirely.
            boolean isCustomCondition = (customConditionsStr != null && !customConditionsStr.isEmpty());
            if (isCustomCondition) {
                Map<String, Object> conditionsMap = new HashMap<String,Object>();
                // The setting is split on comma plus space exactly. For example, "serialNumber,
                // name" yields two parameter names, each looked up in the constructed properties.
                // A missing property puts a null value into this HashMap.
                String[] customConditions = customConditionsStr.split(", ");
                for (String paramName: customConditions) {
                    conditionsMap.put(paramName, constructedAssetData.getProperty(paramName));
                }
                matchingAssetDetails = this.getMatchingAssetByCustomConditions(mappedCustomerID,conditionsMap, mappedResourceIds);
                if (matchingAssetDetails != null) {
                    // Constructed values overwrite the matched configuration's fields of the same
                    // name.
                    matchingAssetDetails.putAll(constructedAssetData);
                    return matchingAssetDetails;
                }
                else {
                    logger.log(Level.INFO,"*** Asset match by Custom condition failed ***");
                }
            }
            String serviceTag = constructedAssetData.getProperty("serialNumber");
            // An empty serial or the "-" placeholder skips the serial search and moves on to the
            // name search.
            if (serviceTag != null && !serviceTag.isEmpty() && !serviceTag.equalsIgnoreCase("-")) {
                matchingAssetDetails = this.getMatchingAssetByServiceTag(mappedCustomerID,serviceTag, mappedResourceIds);
                if (matchingAssetDetails != null) {
                    matchingAssetDetails.putAll(constructedAssetData);
                    return matchingAssetDetails;
                }
                else {
                    logger.log(Level.INFO,"*** Asset match by Service Tag condition failed ***");
                }
            }
            else {
                logger.log(Level.INFO,"*** Service Tag not available | serviceTag value - {0} ***",serviceTag);
            }
            // The name search always runs as the last resort. The name was lowercased by
            // transformProperties, and the search compares it case-insensitively.
            String resourceName = constructedAssetData.getProperty("name");
            matchingAssetDetails = this.getMatchingAssetByName(mappedCustomerID,resourceName, mappedResourceIds);
            if (matchingAssetDetails != null) {
                matchingAssetDetails.putAll(constructedAssetData);
            }
            else {
                logger.log(Level.INFO,"*** Asset match by asset name condition failed ***");
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception in getting asset details for mapping from CW Manage");
            throw ex;
        }
        return matchingAssetDetails;
    }

    /**
     * Adds the company filter into the caller's conditions map. Unlike the other two searches, the
     * first returned configuration is accepted without re-checking its field values.
     */
    private Map getMatchingAssetByCustomConditions(Long mappedCustomerID, Map<String,Object> customConditions, List<Long> mappedResourceIds) throws Exception {
        logger.log(Level.INFO,"*** Finding asset match based on Custom condition in CW Manage ***");
        customConditions.put("company/id", mappedCustomerID);
        JSONObject responseMap = CWManageConfigurationUtil.getConfigurationsByConditionExcluding(customConditions, mappedResourceIds);
        JSONArray responseJSON = responseMap.getJSONArray("responseObject");
        // A 200 response with an empty array counts as no match, not as an error; both return
        // null.
        if (responseMap.getInt("statusCode") == 200) {
            if (responseJSON.length() > 0) {
                JSONObject assetJSON = responseJSON.getJSONObject(0);
                logger.log(Level.INFO,"*** Asset match found based on custom condition in CW Manage ***");
                // Tracking counter for the number of matches made by each strategy.
                IntegrationMETrackUtil.incrementParam("CW_AssetsMappedByCustomCondition");
                return assetJSON.toMap();
            }
        }
        else {
            logger.log(Level.SEVERE,"/company/configurations :: API failed with response - {0}",responseJSON);
        }
        return null;
    }

    /**
     * Despite the parameter name, the caller passes the mapped customer ID, and it is used as the
     * "company/id" filter.
     */
    private Map getMatchingAssetByServiceTag(Long mappedAssetID, String serviceTag, List<Long> mappedResourceIds) throws Exception {
        logger.log(Level.INFO,"*** Finding asset match based on serviceTag in CW Manage ***");
        Map<String,Object> conditions = new HashMap<String,Object>();
        conditions.put("company/id", mappedAssetID);
        conditions.put("serialNumber", serviceTag);
        JSONObject responseMap = CWManageConfigurationUtil.getConfigurationsByConditionExcluding(conditions, mappedResourceIds);
        JSONArray responseJSON = responseMap.getJSONArray("responseObject");
        if (responseMap.getInt("statusCode") == 200) {
            if (responseJSON.length() > 0) {
                JSONObject assetJSON = responseJSON.getJSONObject(0);
                // Re-checks the first result's serial number case-insensitively before accepting
                // it, so a loosely matched result is rejected.
                if (assetJSON.get("serialNumber").toString().equalsIgnoreCase(serviceTag)) {
                    logger.log(Level.INFO,"*** Asset match found based on serviceTag in CW Manage ***");
                    IntegrationMETrackUtil.incrementParam("CW_AssetsMappedByServiceTag");
                    return assetJSON.toMap();
                }
            }
        }
        else {
            logger.log(Level.SEVERE,"/company/configurations :: API failed with response - {0}",responseJSON);
        }
        return null;
    }

    /**
     * Same filter layout as the serial search, keyed on "name" and limited to the customer's
     * company.
     */
    private Map getMatchingAssetByName(Long mappedAssetID, String resourceName, List<Long> mappedResourceIds) throws Exception {
        logger.log(Level.INFO,"*** Finding asset match based on asset name in CW Manage ***");
        Map<String,Object> conditions = new HashMap<String,Object>();
        conditions.put("company/id", mappedAssetID);
        conditions.put("name", resourceName);
        JSONObject responseMap = CWManageConfigurationUtil.getConfigurationsByConditionExcluding(conditions, mappedResourceIds);
        JSONArray responseJSON = responseMap.getJSONArray("responseObject");
        if (responseMap.getInt("statusCode") == 200) {
            if (responseJSON.length() > 0) {
                JSONObject assetJSON = responseJSON.getJSONObject(0);
                // Case-insensitive comparison, so a lowercased local name still matches a
                // mixed-case configuration name.
                if (assetJSON.get("name").toString().equalsIgnoreCase(resourceName)) {
                    logger.log(Level.INFO,"*** Asset match found based on asset name in CW Manage ***");
                    IntegrationMETrackUtil.incrementParam("CW_AssetsMappedByName");
                    return assetJSON.toMap();
                }
            }
        }
        else {
            logger.log(Level.SEVERE,"/company/configurations :: API failed with response - {0}",responseJSON);
        }
        return null;
    }

    @Override
    public Map createAsset(int scanType, Properties constructedAssetData, Map queueExtnParams) throws Exception {
        Map createdAssetDetails = new HashMap();
        try {
            Long resourceID = (Long) queueExtnParams.get("resourceID");
            logger.log(Level.INFO,"*** Creating new asset in in CW Manage for resource ID : {0} ***",resourceID);
            JSONObject responseMap = CWManageConfigurationUtil.createConfiguration(constructedAssetData);
            JSONObject responseJSON = responseMap.getJSONObject("responseObject");
            int statusCode = responseMap.getInt("statusCode");
            if (statusCode == 201) {
                createdAssetDetails = responseJSON.toMap();
                logger.log(Level.INFO,"::::: CREATED CW CONFIGURATION | resourceID - {0} | configurationID - {1} | Params updated - {2} :::::",new Object[] { resourceID, responseJSON.get("id"), constructedAssetData.keySet() });
                IntegrationMETrackUtil.incrementParam("CW_AssetsCreatedInCW");
            }
            else {
                logger.log(Level.SEVERE,"/company/configurations :: API failed with response - {0}",responseMap);
                // The error counter key embeds the status code. For example, a 400 response
                // increments "CW_Error_CreateAssetFailure_400_Count".
                IntegrationMETrackUtil.incrementParam(String.format("CW_Error_%1$s_%2$s_Count","CreateAssetFailure", statusCode));
                // Keeps only the most recent failure body, overwriting the previous one.
                IntegrationMETrackUtil.addOrUpdateParam("CW_LastCreateFailureResponse",responseJSON.toString());
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception in creating asset in CW Manage",ex);
            throw ex;
        }
        return createdAssetDetails;
    }

    @Override
    public Map updateAsset(int scanType, Long mappedAssetID, Map existingAssetDetails, Properties constructedAssetData, Map queueExtnParams) throws Exception {
        Map updatedAssetDetails = new HashMap();
        try {
            Long resourceID = (Long) queueExtnParams.get("resourceID");
            logger.log(Level.INFO,"*** Updating asset details for asset with resource ID - {0} , configID - {1}, in CW Manage ***",new Object[] { resourceID, mappedAssetID });
            Properties configurationAPIParams = new Properties();
            if (existingAssetDetails == null) {
                JSONObject responseMap = CWManageConfigurationUtil.getConfiguration(mappedAssetID);
                int statusCode = responseMap.getInt("statusCode");
                // A failed fetch returns null, while a failed update further down returns an empty
                // map; callers can tell the two apart.
                if (statusCode != 200) {
                    logger.log(Level.INFO,"*** Unable to fetch asset details for updating, CWManage Response : {0}",responseMap);
                    IntegrationMETrackUtil.incrementParam(String.format("CW_Error_%1$s_%2$s_Count","UpdateAssetFailure", statusCode));
                    IntegrationMETrackUtil.addOrUpdateParam("CW_LastUpdateFailureResponse",responseMap.getJSONObject("responseObject").toString());
                    return null;
                }
                JSONObject existingDetailsJSON = responseMap.getJSONObject("responseObject");
                configurationAPIParams.putAll(existingDetailsJSON.toMap());
                // Applied second, so new scan values win over the stored configuration fields.
                configurationAPIParams.putAll(constructedAssetData);
            }
            else {
                configurationAPIParams.putAll(existingAssetDetails);
            }
            // The whole merged configuration is sent, not only the changed fields.
            JSONObject responseMap = CWManageConfigurationUtil.updateConfiguration(mappedAssetID, configurationAPIParams);
            JSONObject responseJSON = responseMap.getJSONObject("responseObject");
            int statusCode = responseMap.getInt("statusCode");
            if (responseMap.getInt("statusCode") == 200) {
                // On 200 the returned map is the configuration as the server reports it after the
                // update.
                updatedAssetDetails = responseJSON.toMap();
                logger.log(Level.INFO,"::::: UPDATED CW CONFIGURATION | resourceID - {0} | configurationID - {1} | Params updated - {2} :::::",new Object[] { resourceID, responseJSON.get("id"), constructedAssetData.keySet() });
                IntegrationMETrackUtil.incrementParam("CW_UpdateAssetCount");
            }
            else {
                logger.log(Level.SEVERE,"/company/configurations :: API failed with response - {0}",responseMap);
                IntegrationMETrackUtil.incrementParam(String.format("CW_Error_%1$s_%2$s_Count","UpdateAssetFailure", statusCode));
                IntegrationMETrackUtil.addOrUpdateParam("CW_LastUpdateFailureResponse",responseJSON.toString());

            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception in updating asset in CW Manage",ex);
        }
        return updatedAssetDetails;
    }

    /**
     * Fetches the configuration, replaces only its "status" with an object holding the given
     * status ID, and sends the whole configuration back. A null status ID is sent as is. Every
     * failure is logged or tracked; nothing is thrown to the caller.
     */
    public void updateAssetStatus(Long resourceID, Long mappedAssetID, Long assetStatusID) {
        try {
            logger.log(Level.INFO,"*** Updating asset status for asset with resource ID - {0} , configID - {1} in CW Manage ***",new Object[] { resourceID, mappedAssetID });
            JSONObject responseMap = CWManageConfigurationUtil.getConfiguration(mappedAssetID);
            JSONObject responseJSON = responseMap.getJSONObject("responseObject");
            int statusCode = responseMap.getInt("statusCode");
            if (statusCode == 200) {
                JSONObject existingDetailsJSON = responseMap.getJSONObject("responseObject");
                Properties configurationAPIParams = new Properties();
                configurationAPIParams.putAll(existingDetailsJSON.toMap());
                Map statusMap = new HashMap();
                statusMap.put("id", assetStatusID);
                // The API takes a status as an object reference, so the ID is wrapped as {"id":
                // statusID} rather than set directly.
                configurationAPIParams.put("status", statusMap);
                responseMap = CWManageConfigurationUtil.updateConfiguration(mappedAssetID, configurationAPIParams);
                responseJSON = responseMap.getJSONObject("responseObject");
                statusCode = responseMap.getInt("statusCode");
                if (statusCode == 200) {
                    logger.log(Level.INFO,"::::: UPDATED CW CONFIGURATION STATUS | resourceID - {0} | configurationID - {1} | Params updated - {2} :::::",new Object[] { resourceID, responseJSON.get("id"), "status" });
                    IntegrationMETrackUtil.incrementParam("CW_UpdateAssetStatusCount");
                }
                else {
                    logger.log(Level.SEVERE,"/company/configurations :: API failed with response - {0}",responseMap);
                    IntegrationMETrackUtil.incrementParam(String.format("CW_Error_%1$s_%2$s_Count","UpdateAssetStatusFailure", statusCode));
                    IntegrationMETrackUtil.addOrUpdateParam("CW_LastUpdateStatusFailureResponse",responseJSON.toString());
                }
            }
            else {
                logger.log(Level.SEVERE,"/company/configurations :: API failed with response - {0}",responseJSON);
                // Fetch failures and update failures share the same error counter and
                // last-response key.
                IntegrationMETrackUtil.incrementParam(String.format("CW_Error_%1$s_%2$s_Count","UpdateAssetStatusFailure", statusCode));
                IntegrationMETrackUtil.addOrUpdateParam("CW_LastUpdateStatusFailureResponse",responseJSON.toString());

            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception in updating asset status to {0} for asset with config id - {1}",new Object[] {assetStatusID, mappedAssetID});
        }
    }

    @Override
    public void handleAssetDeletion(SoMEvent[] somEventArr) throws Exception {
        List<Long> markedResourceIDs = new ArrayList<Long>();
        String assetDelValue = this.getAssetDeleteOption();
        Long deleteStatusID = this.getAssetDeleteStatusID();
        for (SoMEvent somEvent : somEventArr) {
            Long mappedAssetID = this.getMappedAssetID(somEvent.resourceID);
            if (mappedAssetID != null) {
                if ("UPDATE_STATUS".equalsIgnoreCase(assetDelValue)) {
                    this.updateAssetStatus(somEvent.resourceID, mappedAssetID, deleteStatusID);
                }
                markedResourceIDs.add(somEvent.resourceID);
            }
            else {
                logger.log(Level.WARNING,"Asset with resource id - {0} is not mapped, Skipping deletion handling",somEvent.resourceID);
            }
        }
        // A single call removes every collected mapping, even when the array is empty.
        this.deleteAssetMapping(markedResourceIDs.toArray(new Long[0]));
    }

    @Override
    public JSONArray getAssetStatuses(String assetStatusName, int startIndex, int limit) throws Exception {
        Properties queryParams = new Properties();
        queryParams.put("page", startIndex/limit + 1);
        queryParams.put("pageSize", limit);
        CWRestAPI cwRestAPI = new CWRestAPI();
        cwRestAPI.setApiURL("/company/configurations/statuses");
        cwRestAPI.setQueryParams(queryParams);
        if (assetStatusName != null) {
            // Prefix match on the description: "Del" becomes "Del%".
            cwRestAPI.addCondition(CWCondition.LIKE, "description", assetStatusName + "%");
        }
        int statusCode = cwRestAPI.executeRequest();
        if (statusCode == 200) {
            JSONArray responseJSONArr = (JSONArray) cwRestAPI.getResponseObject();
            return responseJSONArr;
        }
        else {
            logger.log(Level.SEVERE,"/company/configurations/statuses :: API failed with response - {0}",cwRestAPI.getResponseObject());
        }
        return null;

    }

    /**
     * Failures are logged and swallowed, so deletion handling finishes even if mappings remain.
     */
    private void deleteAssetMapping(Long[] resourceIDs) {
        logger.log(Level.INFO,"Deleting asset mapping for resource ids - {0}",resourceIDs);
        try {
            Long cwSettingsId = ApplnSettingsExtnHandler.getInstance().getApplnSettingsId("connectwiseManage");
            IntegratedResourceMappingHandler.getInstance().deleteResourceMapping(cwSettingsId, resourceIDs);
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception in deleting resource mapping");
        }
    }

    /**
     * Builds properties from the stored computer record with the queued values laid over it. The
     * record is mapped to API field names through "cw-inv-properties.json". The hardware lists are
     * added to the queue map, not the database map, so they reach the result only through the
     * copies near the end and are not run through the property mapping. The queue map must be
     * non-null because it is written to unconditionally.
     */
    private Properties constructAssetPropertiesFromDBData(Map assetDataFromQueue, Map queueExtnParams) throws Exception {
        Properties assetProperties = new Properties();
        Long resourceID = (Long) queueExtnParams.get("resourceID");
        Map assetDataFromDB = IntegratedAssetHandler.getInstance().getComputerDetailsFromDB(resourceID);
        if (assetDataFromQueue != null) {
            // Queue values replace database values for the same keys.
            assetDataFromDB.putAll(assetDataFromQueue);
        }
        InvComputerHardwareDetailsService hardwareDetailsService = new InvComputerHardwareDetailsService();
        assetDataFromQueue.putAll(hardwareDetailsService.constructDiskDriveResponse(InvDBUtil.getHardwareDetails(resourceID,"harddisk")));
        assetDataFromQueue.putAll(hardwareDetailsService.constructNetworkAdapterResponse(InvDBUtil.getHardwareDetails(resourceID,"network")));
        assetDataFromQueue.putAll(hardwareDetailsService.constructProcessorResponse(InvDBUtil.getHardwareDetails(resourceID,"processor")));

        // Maps database columns to API field names using the "invDBPropertyMapping" section of the
        // mapping file; a null result leaves the properties empty apart from what follows.
        JSONObject invPropHandlerDB = InvPropertyHandler.getInstance().constructJSONFromDBData(assetDataFromDB, "cw-inv-properties.json", "invDBPropertyMapping");
        if (invPropHandlerDB != null) {
            assetProperties.putAll(invPropHandlerDB.toMap());
        }

        try {
            if (assetProperties.containsKey("ram")) {
                // The stored RAM value is treated as megabytes and scaled to bytes first. For
                // example, 8192 becomes 8589934592 bytes before conversion to GB. A parse failure
                // is logged and leaves the raw value in place.
                Long ramInBytes = Long.parseLong(assetProperties.getProperty("ram")) * 1024 * 1024;
                assetProperties.put("ram", InvPropertyHandler.convertBytesToGB(ramInBytes) + " GB");
            }
        }
        catch(Exception ex) {
            logger.log(Level.WARNING,"Exception in constructing RAM parameter",ex);
        }

        String warrantyExpiryDateStr = assetProperties.getProperty("warrantyExpirationDate");
        if (warrantyExpiryDateStr != null) {
            // The stored value is epoch milliseconds and is rewritten as ISO-8601 UTC text by
            // Instant.toString. Zero or negative values remove the field. Non-numeric text throws,
            // and that exception is not caught here.
            Long warrantyExpiryDate = Long.parseLong(warrantyExpiryDateStr);
            if (warrantyExpiryDate > 0 ) {
                String warrantyExpiryDateInMillisStr = Instant.ofEpochMilli(warrantyExpiryDate).toString();
                assetProperties.put("warrantyExpirationDate", warrantyExpiryDateInMillisStr);
            }
            else {
                assetProperties.remove("warrantyExpirationDate");
            }
        }

        String shippingDateStr = assetProperties.getProperty("purchaseDate");
        if (shippingDateStr != null) {
            // Same conversion rules as the warranty date, applied to the purchase date field.
            Long shippingDate = Long.parseLong(shippingDateStr);
            if (shippingDate > 0) {
                String shippingDateInMillisStr = Instant.ofEpochMilli(shippingDate).toString();
                assetProperties.put("purchaseDate", shippingDateInMillisStr);
            }
            else {
                assetProperties.remove("purchaseDate");
            }
        }

        //Network adapter details, Processor details, Disk Drive details, Logical disk details
        if (assetDataFromQueue.containsKey("networkAdapterDetails")) {
            // Copies the raw lists unchanged; transformProperties turns them into text fields and
            // removes them.
            assetProperties.put("networkAdapterDetails",assetDataFromQueue.get("networkAdapterDetails"));
        }
        if (assetDataFromQueue.containsKey("processorDetails")) {
            assetProperties.put("processorDetails",assetDataFromQueue.get("processorDetails"));
        }
        if (assetDataFromQueue.containsKey("diskDriveDetails")) {
            assetProperties.put("diskDriveDetails",assetDataFromQueue.get("diskDriveDetails"));
        }
        if (assetDataFromQueue.containsKey("logicalDiskDetails")) {
            assetProperties.put("logicalDiskDetails",assetDataFromQueue.get("logicalDiskDetails"));
        }

        // Must run last, so the lists copied above are consumed and the final API shapes are
        // applied.
        this.transformProperties(assetProperties, queueExtnParams);
        return assetProperties;
    }

    /**
     * Builds properties straight from the queued scan, then adds the current logged-on user and
     * warranty dates, formats RAM and applies transformProperties. Properties rejects null values,
     * so a null entry in the queue map or a null logged-on user makes this method throw.
     */
    private Properties constructAssetPropertiesFromQData(Map assetDataFromQueue, Map queueExtnParams) throws Exception {
        Properties constructedAssetProps = new Properties();
        constructedAssetProps.putAll(assetDataFromQueue);
        Long resourceID = (Long) queueExtnParams.get("resourceID");
        String loggedOnUser = IntegratedAssetHandler.getInstance().getLoggedOnUser(resourceID);
        constructedAssetProps.put("lastLoginName",loggedOnUser);

        try {
            if (constructedAssetProps.containsKey("ram")) {
                // Here the RAM value is already in bytes, unlike the database path, which scales
                // from megabytes first.
                Long ramInBytes = Long.parseLong(constructedAssetProps.getProperty("ram"));
                constructedAssetProps.put("ram", InvPropertyHandler.convertBytesToGB(ramInBytes) + " GB");
            }
        }
        catch(Exception ex) {
            logger.log(Level.WARNING,"Exception in constructing RAM parameter",ex);
        }

        this.addWarrantyInformation(resourceID, constructedAssetProps);
        this.transformProperties(constructedAssetProps, queueExtnParams);
        return constructedAssetProps;
    }

    /**
     * Fills a Hashtable through InvReportsUtil and copies only positive epoch-millisecond dates,
     * as ISO-8601 text, over any existing warranty or purchase date. Any failure is logged, and
     * the properties keep whatever dates they already had.
     */
    public void addWarrantyInformation(Long resourceID, Properties assetProperties) {
        try {
            Hashtable warrantyDetailsHash = new Hashtable();
            new InvReportsUtil().getComputerWarrantyInfo(resourceID, warrantyDetailsHash);
            if (!warrantyDetailsHash.isEmpty()) {
                Long warrantyExpiryDate = (Long) warrantyDetailsHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE");
                if (warrantyExpiryDate != null && warrantyExpiryDate > 0) {
                    String warrantyExpiryDateStr = Instant.ofEpochMilli(warrantyExpiryDate).toString();
                    assetProperties.put("warrantyExpirationDate", warrantyExpiryDateStr);
                }

                Long shippingDate = (Long) warrantyDetailsHash.get("GENERAL_InvComputerExtn__SHIPPING_DATE");
                if (shippingDate != null && shippingDate > 0) {
                    String shippingDateStr = Instant.ofEpochMilli(shippingDate).toString();
                    assetProperties.put("purchaseDate", shippingDateStr);
                }
            }
        }
        catch(Exception ex) {
            logger.log(Level.WARNING,"Exception in adding warranty info",ex);
        }
    }

    /**
     * Rewrites the properties in place into the field shapes the API takes. Detail lists become
     * text fields and are always removed, so they are never sent raw. Manufacturer, company and
     * type become nested objects. The management and remote links are always set. Called on every
     * payload, whichever builder produced it.
     */
    public void transformProperties(Properties assetProperties, Map queueExtnParams) throws Exception {

        if (assetProperties.containsKey("name")) { // Lowercasing resource names
            // Lowercased so stored names are uniform; the name search relies on case-insensitive
            // comparison.
            String nameInLower = assetProperties.getProperty("name").toLowerCase();
            assetProperties.put("name", nameInLower);
        }

        //Constructing local disk details
        StringBuilder localHardDrivesStr = new StringBuilder();
        List<Map> diskDriveDetails = (List<Map>) assetProperties.get("diskDriveDetails");
        List<Map> logicalDiskDetails = (List<Map>) assetProperties.get("logicalDiskDetails");
        // The text summary is built only when both lists are non-empty; otherwise no
        // "localHardDrives" value is set, though both lists are still removed below.
        if (diskDriveDetails != null && !diskDriveDetails.isEmpty() && logicalDiskDetails != null && !logicalDiskDetails.isEmpty()) {

            //Local disks
            localHardDrivesStr.append("Disk Drives :\n");
            int index = 1;
            for (Map diskDrive: diskDriveDetails) {
                String driveName = (String) diskDrive.get("hardwareName");
                String driveManufacturer = (String) diskDrive.get("hardwareManufacturer");
                String serialNumber = (String) diskDrive.get("serialNumber");
                try {
                    String totalSizeInGBStr;
                    if (diskDrive.containsKey("totalSizeInGB")) {
                        // Lists built from the database carry a ready GB figure; others carry raw
                        // bytes, which are converted. A drive that fails to format is logged and
                        // left out of the text, but it still uses up no index.
                        totalSizeInGBStr = diskDrive.get("totalSizeInGB").toString() + " GB";
                    }
                    else {
                        Long totalSizeInBytes = Long.parseLong(diskDrive.get("totalSizeInBytes").toString());
                        totalSizeInGBStr = InvPropertyHandler.convertBytesToGBorMB(totalSizeInBytes);
                    }
                    // Produces entries such as "1) DiskName | Maker | SN123 | 465 GB". No newline
                    // is appended between drive entries.
                    localHardDrivesStr.append(String.format("%1$s) %2$s | %3$s | %4$s | %5$s",index++,driveName,driveManufacturer,serialNumber,totalSizeInGBStr));
                }
                catch(Exception ex) {
                    logger.log(Level.WARNING,"Exception in constructing drive details for drive " + driveName,ex);
                }
            }
            // Set after the drive section and overwritten further down with the full text
            // including partitions, so the final value holds both sections.
            assetProperties.put("localHardDrives", localHardDrivesStr.toString());
            localHardDrivesStr.append("\n=====================================================\n");

            //Logical disks
            localHardDrivesStr.append("Logical Partitions :\n");
            index = 1;
            for (Map logicalDisk: logicalDiskDetails) {
                String logicalDiskName = (String) logicalDisk.get("logicalDiskName");
                String fileSystem = (String) logicalDisk.get("fileSystem");
                try {
                    String totalSizeInGBStr;
                    String usedSpaceInGBStr;
                    String usedPercentageStr;
                    if (logicalDisk.containsKey("totalSizeInGB")) {
                        totalSizeInGBStr = logicalDisk.get("totalSizeInGB").toString();
                        // For database-built entries, the "usedSpaceInBytes" value is used
                        // directly with a " GB" suffix.
                        usedSpaceInGBStr = logicalDisk.get("usedSpaceInBytes").toString() + " GB";
                        usedPercentageStr = logicalDisk.get("usedSpacePercentage").toString();
                    }
                    else {
                        Long totalSizeInBytes = Long.parseLong(logicalDisk.get("totalSizeInBytes").toString());
                        Long freeSpaceInBytes = Long.parseLong(logicalDisk.get("freeSpaceInBytes").toString());
                        Long usedSpaceInBytes = totalSizeInBytes - freeSpaceInBytes;
                        totalSizeInGBStr = InvPropertyHandler.convertBytesToGBorMB(totalSizeInBytes);
                        usedSpaceInGBStr = InvPropertyHandler.convertBytesToGBorMB(usedSpaceInBytes);
                        // Integer percentage: total 500 and free 125 give used 375 and "75". A
                        // zero total throws ArithmeticException, which is caught, and that
                        // partition is skipped.
                        usedPercentageStr = String.valueOf(usedSpaceInBytes * 100 / totalSizeInBytes);
                    }
                    // The doubled percent sign prints a literal "%", giving lines such as "1) C:
                    // [NTFS] - 375 GB (75%) used of 500 GB".
                    localHardDrivesStr.append(String.format("%1$s) %2$s [%3$s] - %4$s (%5$s%%) used of %6$s\n",index++,logicalDiskName,fileSystem,
                                            usedSpaceInGBStr,usedPercentageStr,totalSizeInGBStr));
                }
                catch(Exception ex) {
                    logger.log(Level.WARNING,"Exception in constructing logical disk details for disk " + logicalDiskName,ex);
                }
            }
            assetProperties.put("localHardDrives", localHardDrivesStr.toString());
        }
        assetProperties.remove("diskDriveDetails");
        assetProperties.remove("logicalDiskDetails");

        //Processor name with speed
        List<Map> processors = (List<Map>) assetProperties.get("processorDetails");
        if (processors != null && !processors.isEmpty()) {
            // Only the first processor's name and speed are used; the count reflects the whole
            // list. A missing "hardwareName" throws out of this method.
            String processorName = processors.get(0).get("hardwareName").toString();
            double processorSpeedInGHz = 0.0;
            try {
                int processorSpeedInMHz = Integer.parseInt(processors.get(0).get("clockSpeed").toString());
                // The clock speed is read as MHz: 2400 becomes 2.40 GHz. A parse failure is logged
                // and leaves 0.00.
                processorSpeedInGHz = processorSpeedInMHz / 1000.0;
            }
            catch(Exception ex) {
                logger.log(Level.WARNING,"Exception in constructing processorSpeed parameter for processor - "+ processorName,ex);
            }
            // The result is cut to at most 100 characters, so long processor names lose their
            // tail, including the count.
            String processorNameStr = String.format("%1$s - %2$.2f GHz | %3$s processor(s)",processorName,processorSpeedInGHz,processors.size());
            if (processorNameStr.length() > 100) {
                processorNameStr = processorNameStr.substring(0,100);
            }
            assetProperties.put("cpuSpeed", processorNameStr);
        }
        assetProperties.remove("processorDetails");

        List<Map> nwAdapters = (List<Map>) assetProperties.get("networkAdapterDetails");
        if (nwAdapters != null && !nwAdapters.isEmpty()) {
            // Uses the first adapter whose "isprimary" value parses as true. The loop stops at
            // that adapter even if it lacks some of the three fields.
            for (Map nwAdapter: nwAdapters) {
                if (!nwAdapter.containsKey("isprimary")) {
                    continue;
                }
                boolean isPrimary = Boolean.parseBoolean(nwAdapter.get("isprimary").toString());
                if (!isPrimary) {
                    continue;
                }
                if (nwAdapter.containsKey("ipAddress")) {
                    String[] ipAddresses = nwAdapter.get("ipAddress").toString().split(", ");
                    assetProperties.put("ipAddress", ipAddresses[0]);
                }
                if (nwAdapter.containsKey("hardwareDeviceID")) {
                    String macAddress = nwAdapter.get("hardwareDeviceID").toString();
                    assetProperties.put("macAddress", macAddress);
                }
                if (nwAdapter.containsKey("defaultIPGateway")) {
                    String gatewayAddress = nwAdapter.get("defaultIPGateway").toString();
                    assetProperties.put("defaultGateway", gatewayAddress);
                }
                break;
            }
            // The fallback checks only "ipAddress". If the primary adapter had no IP address, the
            // first adapter's MAC and gateway overwrite the primary's. If the payload already
            // carried an IP address, the fallback is skipped.
            if (!assetProperties.containsKey("ipAddress")) { //Taking first adapter if no primary adapter found
                Map nwAdapter = nwAdapters.get(0);
                if (nwAdapter.containsKey("ipAddress")) {
                    String[] ipAddresses = nwAdapter.get("ipAddress").toString().split(", ");
                    assetProperties.put("ipAddress", ipAddresses[0]);
                }
                if (nwAdapter.containsKey("hardwareDeviceID")) {
                    String macAddress = nwAdapter.get("hardwareDeviceID").toString();
                    assetProperties.put("macAddress", macAddress);
                }
                if (nwAdapter.containsKey("defaultIPGateway")) {
                    String gatewayAddress = nwAdapter.get("defaultIPGateway").toString();
                    assetProperties.put("defaultGateway", gatewayAddress);
                }
            }
        }
        assetProperties.remove("networkAdapterDetails");

        //Formatting manufacturer
        if (assetProperties.containsKey("manufacturer")) {
            // The API takes the manufacturer as an object, so the plain name is wrapped as
            // {"name": value}.
            Map manufacturerMap = new HashMap();
            manufacturerMap.put("name", assetProperties.getProperty("manufacturer"));
            assetProperties.put("manufacturer", manufacturerMap);
        }

        //Company Details
        Long mappedCustomerID = (Long) queueExtnParams.get("mappedCustomerID");
        Map companyMap = new HashMap();
        companyMap.put("id", mappedCustomerID);
        assetProperties.put("company", companyMap);

        //Mapping Asset Type
        if (assetProperties.containsKey("osType")) {
            String operatingSystem = assetProperties.getProperty("osType");
            Map assetTypeMap = new HashMap();
            // A case-sensitive "Server" substring picks the server type by name. Every other OS
            // uses the configured workstation type ID, which is null when CWAssetTypeMapping has
            // no row for it.
            if (operatingSystem.contains("Server")) {
                assetTypeMap.put("name", "Managed Server");
            }
            else {
                Long mappedAssetType = this.getAssetTypeID(ResourceTypeConstants.WORKSTATION_ID);
                assetTypeMap.put("id", mappedAssetType);
            }
            assetProperties.put("type",assetTypeMap);

            //Using the OS serial number as serial number for Mac
            if (operatingSystem.toLowerCase().contains("mac")) {
                if (assetProperties.containsKey("osSerialNumber")) {
                    assetProperties.put("serialNumber", assetProperties.getProperty("osSerialNumber"));
                }
            }
        }
        // Removed in every case, so it is never sent as its own field.
        assetProperties.remove("osSerialNumber");

        //LoggedOnUser
        if (assetProperties.containsKey("lastLoginName")) {
            String loggedOnUser = assetProperties.getProperty("lastLoginName");
            // An empty name or the "-" placeholder removes the field rather than sending it.
            if (loggedOnUser.isEmpty() || loggedOnUser.equalsIgnoreCase("-")) {
                assetProperties.remove("lastLoginName");
            }
            else {
                assetProperties.put("lastLoginName", loggedOnUser);
            }
        }

        //ManagementLink and RemoteLink
        Long resourceID = (Long) queueExtnParams.get("resourceID");
        // Both links point to the same inventory summary page, since getRemoteControlLink
        // delegates to getAssetManagementLink.
        assetProperties.put("managementLink",this.getAssetManagementLink(resourceID));
        assetProperties.put("remoteLink",this.getRemoteControlLink(resourceID));
    }

    @Override
    public String getAssetManagementLink(Long resourceID) {
        String assetManagementLink = "";
        try {
            String serverURL = ApiFactoryProvider.getUtilAccessAPI().getServerBaseUrlForMail();
            assetManagementLink = serverURL + ProductUrlLoader.getInstance().getValue("inventory_route") + "/computers" + "/" + resourceID + "/summary";
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception in forming asset management link",ex);
        }
        return assetManagementLink;
    }

    @Override
    public String getRemoteControlLink(Long resourceID) {
        // Returns the management link itself; there is no separate remote control URL.
        return this.getAssetManagementLink(resourceID);
    }

    @Override
    public String getSystemManagerLink(Long resourceID) {
        String systemManagerLink = "";
        try {
            String serverURL = ApiFactoryProvider.getUtilAccessAPI().getServerBaseUrlForMail();
            systemManagerLink = serverURL + ProductUrlLoader.getInstance().getValue("tools_route") + "/system-manager" + "/" + resourceID;
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception in constructing system manager link",ex);
        }
        return systemManagerLink;
    }

    @Override
    public Long addOrUpdateAssetMapping(Long resourceID, Map matchingAssetDetails) throws Exception {
        Long mappedAssetID = null;
        try {
            mappedAssetID = Long.parseLong(matchingAssetDetails.get("id").toString());
            Long cwSettingId = ApplnSettingsExtnHandler.getInstance().getApplnSettingsId("connectwiseManage");
            IntegratedResourceMappingHandler.getInstance().addOrUpdateResourceMapping(cwSettingId,resourceID,mappedAssetID);
            logger.log(Level.INFO,"Asset with resourceID - {0} has been mapped with configID - {1}",new Object[] {resourceID, mappedAssetID});
            IntegrationMETrackUtil.incrementParam("CW_TotalAssetsMapped");
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception in adding asset mapping for resourceID - {0}",resourceID);
            throw ex;
        }
        return mappedAssetID;
    }

    /**
     * Returns CONFIG_TYPE_ID from the first CWAssetTypeMapping row for the given resource type ID,
     * or null when no row exists. Errors are logged and rethrown.
     */
    private Long getAssetTypeID(Long resourceTypeID) throws Exception {
        Long configTypeID = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("CWAssetTypeMapping", "RESOURCE_TYPE_ID"), resourceTypeID, 0);
            DataObject dataObject = SyMUtil.getPersistence().get("CWAssetTypeMapping",criteria);
            if (!dataObject.isEmpty()) {
                Row mappingRow = dataObject.getRow("CWAssetTypeMapping");
                configTypeID = Long.parseLong(mappingRow.get("CONFIG_TYPE_ID").toString());
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception while getting CW Manage Asset Type mapping details",ex);
            throw ex;
        }
        return configTypeID;
    }

    @Override
    public List getMappedAssetTypes() {
        List mappedAssetTypes = new ArrayList();
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("CWAssetTypeMapping",(Criteria) null);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("CWAssetTypeMapping");
                while (itr.hasNext()) {
                    Map mappingInfo = new HashMap();
                    Row mappingRow = (Row) itr.next();
                    mappingInfo.put("resourceType", mappingRow.get("RESOURCE_TYPE"));
                    mappingInfo.put("resourceTypeID", mappingRow.get("RESOURCE_TYPE_ID"));
                    mappingInfo.put("configTypeID", mappingRow.get("CONFIG_TYPE_ID"));
                    mappingInfo.put("configType", mappingRow.get("CONFIG_TYPE"));
                    mappedAssetTypes.add(mappingInfo);
                }
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception while getting CW Manage Asset Type mapping details from DB",ex);
        }
        return mappedAssetTypes;
    }

    @Override
    public Map addAssetTypeMapping(List<Map> mappedAssetTypes) {
        Map responseMap = new HashMap();
        try {
            this.addOrUpdateAssetTypeMapping(mappedAssetTypes);
            responseMap.put("mappedAssetTypes", this.getMappedAssetTypes());
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception when mapping asset types");
        }
        return responseMap;
    }

    /**
     * Loads the whole table once and upserts each entry keyed on RESOURCE_TYPE, not the type ID.
     * All changes go to the database in the single update at the end, so a failure before that
     * point saves nothing.
     */
    public void addOrUpdateAssetTypeMapping(List<Map> mappedAssetTypes) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().get("CWAssetTypeMapping",(Criteria) null);
        for (Map mappingInfo: mappedAssetTypes) {
            String assetType = (String) mappingInfo.get("resourceType");
            Criteria assetTypeCriteria = new Criteria(Column.getColumn("CWAssetTypeMapping", "RESOURCE_TYPE"), assetType, 0);
            Row mappingRow = dataObject.getRow("CWAssetTypeMapping", assetTypeCriteria);
            if (mappingRow != null) {
                mappingRow.set("RESOURCE_TYPE_ID", mappingInfo.get("resourceTypeID"));
                mappingRow.set("RESOURCE_TYPE", assetType);
                mappingRow.set("CONFIG_TYPE_ID", mappingInfo.get("configTypeID"));
                mappingRow.set("CONFIG_TYPE", mappingInfo.get("configType"));
                dataObject.updateRow(mappingRow);
            }
            else {
                mappingRow = new Row("CWAssetTypeMapping");
                mappingRow.set("RESOURCE_TYPE_ID", mappingInfo.get("resourceTypeID"));
                mappingRow.set("RESOURCE_TYPE", assetType);
                mappingRow.set("CONFIG_TYPE_ID", mappingInfo.get("configTypeID"));
                mappingRow.set("CONFIG_TYPE", mappingInfo.get("configType"));
                dataObject.addRow(mappingRow);
            }
        }
        SyMUtil.getPersistence().update(dataObject);
    }

    @Override
    public JSONArray getAllAssetTypes() {
        JSONArray configTypeList = new JSONArray();
        try{
            Properties queryParams = new Properties();
            queryParams.put("pageSize", "1000");
            CWRestAPI cwRestAPI = new CWRestAPI();
            cwRestAPI.setApiURL("/company/configurations/types");
            cwRestAPI.setQueryParams(queryParams);
            List requiredAssetTypes = new ArrayList();
            requiredAssetTypes.add("Managed Workstation");
            requiredAssetTypes.add("Managed Server");
            cwRestAPI.addCondition(CWCondition.IN,"name",requiredAssetTypes);
            cwRestAPI.addCondition(CWCondition.EQUALS,"inactiveFlag",false,CWConditionJoin.AND);
            int statusCode = cwRestAPI.executeRequest();
            if (statusCode == 200) {
                JSONArray responseJSON = (JSONArray) cwRestAPI.getResponseObject();
                configTypeList = responseJSON;
            }
            else {
                logger.log(Level.SEVERE,"/company/configurations/types :: API failed with response - {0}",cwRestAPI.getResponseObject());
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception when fetching CW Companies");
        }
        return configTypeList;
    }

    public String getAssetDeleteOption() {
        // Returns the raw setting; handleAssetDeletion compares it case-insensitively with
        // "UPDATE_STATUS".
        return SolutionUtil.getInstance().getIntegrationParamsValue("CW_ASSET_DELETE_OPTION");
    }

    public Long getAssetDeleteStatusID() {
        String assetDelStatusIDStr = SolutionUtil.getInstance().getIntegrationParamsValue("CW_ASSET_DELETE_STATUS_ID");
        // A missing setting or the literal text "null" means no status ID. Any other non-numeric
        // value makes the parse further down throw NumberFormatException.
        if(assetDelStatusIDStr == null || assetDelStatusIDStr.equalsIgnoreCase("null")){
            return null;
        }
        return Long.parseLong(SolutionUtil.getInstance().getIntegrationParamsValue("CW_ASSET_DELETE_STATUS_ID"));
    }

}
