/*
 * Backs the API for app-configuration payloads on profiles: it adds, lists, reads, modifies and
 * deletes payload items and returns an app's configuration form template. Add and modify build a
 * request JSON from the model with AppConfigUtil and put the app IDs into msg_body. They then
 * store the item through ProfileService and copy the returned item and collection IDs into
 * msg_header.resource_identifier. Finally they pass the request to the AppConfigDataPolicyHandler
 * chosen by the profile's platform type. Handler results come back as JSON and are mapped onto
 * response models with a case-insensitive Jackson mapper. Add, modify and delete each write one
 * summary log line in a finally block, with remarks that read success only when the work
 * completed.
 */
package com.me.mdm.server.profiles.api.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.config.ProfileHandler;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.webclient.mdm.config.ProfileConfigHandler;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.config.AppConfigDataHandler;
import com.me.mdm.server.apps.config.AppConfigDataPolicyHandler;
import com.me.mdm.server.apps.config.AppConfigPolicyDBHandler;
import com.me.mdm.server.apps.config.model.AppConfigModel;
import com.me.mdm.server.apps.config.model.AppConfigProfileResponseModel;
import com.me.mdm.server.apps.config.model.AppConfigResponseModel;
import com.me.mdm.server.apps.config.model.GetAppConfigPayloadModel;
import com.me.mdm.server.apps.config.model.ProfileAppConfigModel;
import com.me.mdm.server.apps.config.utils.AppConfigUtil;
import com.me.mdm.server.config.MDMConfigUtil;
import com.me.mdm.server.onelinelogger.MDMOneLineLogger;
import com.me.mdm.server.profiles.ProfileFacade;
import com.me.mdm.server.profiles.config.ConfigHandler;
import com.me.mdm.server.profiles.config.ProfileConfigurationUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;

public class AppConfigurationService {

   protected static Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * Adds one app configuration payload item to the profile's most recent collection, then
     * registers the configuration with the platform handler and returns its response as a model.
     */
    public AppConfigProfileResponseModel addPayload(ProfileAppConfigModel model) {
        JSONObject secLog = new JSONObject();
        // Starts as the failure remark and is switched only after the platform handler returns, so
        // any exception along the way is logged as create-failed by the finally block.
        String remarks = "create-failed";
        ObjectMapper mapper = new ObjectMapper();
        // Lets handler JSON keys bind to model properties even when their letter case differs from
        // the property names.
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        try {
            logger.log(Level.INFO, "Entered addPayload method for profileId {0}", model.getProfileId());
            org.json.JSONObject obj;

            Long profileID = model.getProfileId();
            // Read before the write only to check for duplicates and to call addPayloadItems; it
            // is replaced by the collection ID that call returns.
            Long collectionID = ProfileHandler.getRecentProfileCollectionID(model.getProfileId());

            Long customerID = model.getCustomerId();

            secLog.put("PROFILE_ID", profileID);
            secLog.put("PAYLOAD_NAME", model.getPayloadId());

            org.json.JSONObject requestJSON = AppConfigUtil.constructAppConfigRequestContext(model);

            // A request without a msg_body object is rejected with COM0006 before any database
            // lookup or write happens.
            if (requestJSON.optJSONObject("msg_body") == null) {
                throw new APIHTTPException("COM0006");
            }

            Long appGroupID = model.getAppGroupId();
            // Stops a second payload for the same app group from being added to the same
            // collection.
            AppConfigPolicyDBHandler.validateAppPayloadNotAlreadyExists(collectionID, appGroupID);
            Long productionAppID = AppConfigPolicyDBHandler.getProductionAppIDFromAppGroupID(appGroupID, customerID);
            AppsUtil.getInstance().getAppIdentifier(productionAppID);

            org.json.JSONObject msgBody = requestJSON.getJSONObject("msg_body");
            // The app IDs are resolved on the server from the app group and customer, and they are
            // put into the body that gets stored.
            msgBody.put("APP_GROUP_ID", appGroupID);
            msgBody.put("APP_ID", productionAppID);

            requestJSON.put("msg_body", msgBody);

            JSONArray payloadArray = new JSONArray();
            // The store takes an array of payload bodies; only one is sent, so only the first
            // returned item ID is used below.
            payloadArray.put(requestJSON.getJSONObject("msg_body"));

            HashMap<String, Object> payloadItems = new ProfileService().addPayloadItems(profileID, collectionID, model.getCustomerId(), model.getUserId(), model.getPayloadId(), payloadArray, true);
            List<Long> configDataItemIds = (List) payloadItems.get("CONFIG_DATA_ITEM_ID");
            Long configDataItemId = configDataItemIds.get(0);
            // The collection actually written to replaces the one read earlier, so the header
            // built below points at where the item lives.
            collectionID = (Long) payloadItems.get("COLLECTION_ID");

            // msg_header.resource_identifier must already exist in the constructed request; if it
            // is missing, the JSONException ends up as COM0004.
            org.json.JSONObject resourceJSON = requestJSON.getJSONObject("msg_header").getJSONObject("resource_identifier");
            resourceJSON.put("payloaditem_id", configDataItemId);
            resourceJSON.put("collection_id", collectionID);

            org.json.JSONObject messageHeader = requestJSON.getJSONObject("msg_header");
            messageHeader.put("resource_identifier", resourceJSON);

            requestJSON.put("msg_header", messageHeader);

            // The profile's platform type selects which policy handler records the configuration.
            obj = AppConfigDataPolicyHandler.getInstance(ProfileUtil.getInstance().getPlatformType(profileID)).addAppConfiguration(requestJSON);
            remarks = "create-success";
            logger.log(Level.INFO, "Payload added now exiting the method");
            return mapper.readValue(obj.toString(), AppConfigProfileResponseModel.class);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addPayload", ex);
            // API errors keep their specific code; any other exception is reduced to the generic
            // COM0004.
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            }
            throw new APIHTTPException("COM0004");
        } finally {
            // Runs on success and failure alike, so every call produces exactly one ADD_PAYLOAD
            // log line.
            secLog.put("REMARKS", remarks);
            MDMOneLineLogger.log(Level.INFO, "ADD_PAYLOAD", secLog);
        }
    }

    /**
     * Lists the items of one payload type in the profile's most recent collection. With include
     * null it returns only the item IDs as strings. With include "payloaditems" (in any case) it
     * returns the full items rendered by the payload's ConfigHandler. Any other include value
     * leaves the array empty.
     */
    public GetAppConfigPayloadModel getPayloads(ProfileAppConfigModel model) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        try {
            logger.log(Level.INFO, "entered getPayloads for profileId {0}", model.getProfileId());
            Long profileID = model.getProfileId();
            Long collectionID = ProfileHandler.getRecentProfileCollectionID(model.getProfileId());
            String payloadName = model.getPayloadId();
            String include = model.getIncludeParams();

            // Checks that the profile exists for this customer before any payload data is read.
            new ProfileFacade().validateIfProfileExists(profileID,model.getCustomerId());

            ProfileConfigurationUtil profileConfigUtil = ProfileConfigurationUtil.getInstance();
            // Maps the payload name to its numeric config ID; an unknown name gives null, which is
            // rejected just below.
            Integer configID = profileConfigUtil.getConfigID(payloadName);

            if (configID == null) {
                throw new APIHTTPException("COM0008", new Object[]{"Payload key not found"});
            }

            // A collection ID of -1 makes the method return null instead of a model, so callers
            // must handle a null result as well as exceptions.
            if (collectionID == -1) {
                return null;
            }

            org.json.JSONObject jsonObject = new org.json.JSONObject();

            jsonObject.put("payload_type", configID);

            jsonObject.put("payload_name", payloadName);

            DataObject configDO = MDMConfigUtil.getConfigDataItemDOByCollectionId(configID, collectionID);
            // A DataObject without ConfigDataItem rows means the collection has no items of this
            // payload type, which is reported as COM0008.
            if (!configDO.containsTable("ConfigDataItem")) {
                throw new APIHTTPException("COM0008", new Object[]{" Payload Items not found for the Payload key {0}", payloadName});
            }
            ConfigHandler configHandler = (ConfigHandler) profileConfigUtil.getPayloadConfigurationHandler(payloadName);
            JSONArray payloadJSON = new JSONArray();
            if ((include != null) && include.equalsIgnoreCase("payloaditems")) {

                payloadJSON = configHandler.DOToAPIJSON(configDO, payloadName);
            } else if (include == null) {
                Iterator<Row> configDataItemIterator = configDO.getRows("ConfigDataItem");
                while (configDataItemIterator.hasNext()) {
                    Row configDataItem = configDataItemIterator.next();
                    // IDs are written as strings, so an item ID of 42 appears in the response as
                    // "42".
                    payloadJSON.put(String.valueOf(configDataItem.get("CONFIG_DATA_ITEM_ID")));
                }
            }
            jsonObject.put("payloaditems", payloadJSON);
            logger.log(Level.INFO, "finished getPayloads");
            return mapper.readValue(jsonObject.toString(), GetAppConfigPayloadModel.class);

        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSONException occurred", e);
            throw new APIHTTPException("COM0005");
        } catch (SyMException | DataAccessException e) {
            logger.log(Level.SEVERE, "SyMException occurred", e);
            throw new APIHTTPException("COM0004");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception has occurred while getting payload" ,ex);
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            }
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Reads a single payload item. The profile ID is taken from the constructed request's resource
     * identifier rather than from the model, and that profile's platform handler produces the
     * response.
     */
    public AppConfigProfileResponseModel getPayloadItem(ProfileAppConfigModel model) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            org.json.JSONObject apiRequest = AppConfigUtil.constructAppConfigRequestContext(model);
            Long profileID = APIUtil.getResourceID(apiRequest, "profile_id");
            int platformType = ProfileUtil.getInstance().getPlatformType(profileID);
            org.json.JSONObject responseModel = AppConfigDataPolicyHandler.getInstance(platformType).getAppConfiguration(apiRequest);
            return mapper.readValue(responseModel.toString(), AppConfigProfileResponseModel.class);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getPayloadItem", ex);
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            }
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Updates one existing payload item in the profile's most recent collection, then applies the
     * change through the platform handler and returns its response.
     */
    public AppConfigProfileResponseModel modifyPayload(ProfileAppConfigModel model) {
        JSONObject secLog = new JSONObject();
        String remarks = "update-failed";
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        try {
            logger.log(Level.INFO,"Entered modifyPayload for profileId {0}", model.getProfileId());

            Long profileID = model.getProfileId();
            Long configDataItemID = model.getPayloadItemId();
            String payloadName = model.getPayloadId();
            Long collectionID = ProfileHandler.getRecentProfileCollectionID(model.getProfileId());


            org.json.JSONObject requestJSON = AppConfigUtil.constructAppConfigRequestContext(model);

            if (requestJSON.optJSONObject("msg_body") == null) {
                throw new APIHTTPException("COM0006");
            }

            // The app IDs come from the stored payload item and overwrite any APP_GROUP_ID or
            // APP_ID sent in the request body, so a modification stays tied to the app the item
            // was created for.
            org.json.JSONObject appDetailsJSON = AppConfigPolicyDBHandler.getPayloadDetailsJSONFromPayloadID(configDataItemID);
            org.json.JSONObject messageBody = requestJSON.getJSONObject("msg_body");
            messageBody.put("APP_GROUP_ID", appDetailsJSON.get("APP_GROUP_ID"));
            messageBody.put("APP_ID", appDetailsJSON.get("APP_ID"));
            requestJSON.put("msg_body", messageBody);

            logger.log(Level.INFO, "entered modifyPayload");
            secLog.put("PROFILE_ID", profileID);
            secLog.put("PAYLOAD_NAME", payloadName);
            secLog.put("PAYLOAD_ITEM_ID", configDataItemID);

            org.json.JSONObject msgBody = requestJSON.getJSONObject("msg_body");
            // The item ID in the body tells modifyPayloadItems which stored item to update.
            msgBody.put("CONFIG_DATA_ITEM_ID",configDataItemID);

            JSONArray payloadArray = new JSONArray();
            payloadArray.put(msgBody);

            HashMap<String, Object> payloadObject = new ProfileService().modifyPayloadItems(profileID, collectionID, model.getCustomerId(), model.getUserId(), payloadName, payloadArray, true);
            collectionID = (Long) payloadObject.get("COLLECTION_ID");
            List<Long> configDataItemIds = (List) payloadObject.get("CONFIG_DATA_ITEM_ID");
            // The item ID and collection ID returned by the store replace the requested ones, and
            // those values are what the header and the platform handler receive.
            configDataItemID = configDataItemIds.get(0);

            org.json.JSONObject resourceJSON = requestJSON.getJSONObject("msg_header").getJSONObject("resource_identifier");
            resourceJSON.put("payloaditem_id", configDataItemID);
            resourceJSON.put("collection_id", collectionID);

            org.json.JSONObject messageHeader = requestJSON.getJSONObject("msg_header");
            messageHeader.put("resource_identifier", resourceJSON);

            requestJSON.put("msg_header", messageHeader);

            logger.log(Level.INFO, "finished modifyPayload");

            org.json.JSONObject responseJSON = AppConfigDataPolicyHandler.getInstance(ProfileUtil.getInstance().getPlatformType(profileID)).modifyAppConfiguration(requestJSON);

            remarks = "update-success";
            logger.log(Level.INFO, "Exiting modifyPayload for profileId {0}", model.getProfileId());
            return mapper.readValue(responseJSON.toString(), AppConfigProfileResponseModel.class);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in modify payload", ex);
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            }
           // Non-API failures become COM0004, while the finally block still logs update-failed.
           throw new APIHTTPException("COM0004");
        } finally {
            secLog.put("REMARKS", remarks);
            MDMOneLineLogger.log(Level.INFO, "MODIFY_PAYLOAD", secLog);
        }
    }

    /**
     * Deletes one payload item after checking the profile, the payload name and that the item
     * belongs to that payload type in the profile's most recent collection.
     */
    public void deletePayload(ProfileAppConfigModel model) {
        JSONObject secLog = new JSONObject();
        String remarks = "delete-failed";
        try {
            logger.log(Level.INFO, "Entered deletePayload for the profileId {0}", model.getProfileId());

            Long profileID = model.getProfileId();
            Long collectionID = ProfileHandler.getRecentProfileCollectionID(model.getProfileId());

            String payloadName = model.getPayloadId();
            Long configDataItemID = model.getPayloadItemId();
            Long customerId = model.getCustomerId();

            secLog.put("PROFILE_ID", profileID);
            secLog.put("PAYLOAD_NAME", payloadName);
            secLog.put("PAYLOAD_ITEM_ID", configDataItemID);

            new ProfileFacade().validateIfProfileExists(profileID,customerId);

            Integer configID = ProfileConfigurationUtil.getInstance().getConfigID(payloadName);
            if (configID == null) {
                throw new APIHTTPException("COM0008",new Object[]{"Payload key not found"});
            }

            // Loads the collection's configuration rows once; the lookups below search this
            // in-memory DataObject and do not query the database again.
            DataObject configDetails = ProfileConfigHandler.getConfigDetailsForCollectionId(collectionID);

            Criteria configDataItemCriteria = new Criteria(Column.getColumn("ConfigDataItem","CONFIG_DATA_ITEM_ID"),configDataItemID,QueryConstants.EQUAL);
            Criteria configIdCriteria = new Criteria(Column.getColumn("ConfigData","CONFIG_ID"),configID,QueryConstants.EQUAL);
            Criteria joinCriteria = new Criteria(Column.getColumn("ConfigData","CONFIG_DATA_ID"),Column.getColumn("ConfigDataItem","CONFIG_DATA_ID"),QueryConstants.EQUAL);

            // Finds the ConfigData row joined to the requested item and restricted to this
            // payload's config ID. It is null when the item is absent from the collection or
            // belongs to another payload type.
            Row configDataRow = configDetails.getRow("ConfigData",configDataItemCriteria,new Join("ConfigData","ConfigDataItem",joinCriteria.and(configIdCriteria),Join.INNER_JOIN));
            if(configDataRow == null )
            {
                throw new APIHTTPException("COM0008", new Object[]{" payloaditem_id - {0}",configDataItemID});
            }

            // The collection status row is read without a null check and its status is cast to
            // Integer, so a missing row fails with the generic COM0004.
            Row collectionStatusRow = configDetails.getRow("CollectionStatus");

            Long configDataId = (Long)configDataRow.get("CONFIG_DATA_ID");
            org.json.JSONObject individualPayloadJSON = new org.json.JSONObject();
            individualPayloadJSON.put("CONFIG_DATA_ITEM_ID", configDataItemID);
            individualPayloadJSON.put("CONFIG_DATA_ID", configDataId);

            int currentCollectionStatus = (Integer)collectionStatusRow.get("PROFILE_COLLECTION_STATUS");
            // For collections in status 110 the configuration is cloned into a new collection before deleting
            if(currentCollectionStatus == 110)
            {
                // The clone step needs the payload's label, config ID, collection and customer,
                // with the item ID nested under the label key.
                String configLabel = (String)configDataRow.get("LABEL");
                individualPayloadJSON.put("CURRENT_CONFIG", configLabel);
                individualPayloadJSON.put("CONFIG_NAME", configLabel);
                individualPayloadJSON.put("CONFIG_ID", configDataRow.get("CONFIG_ID"));
                individualPayloadJSON.put("COLLECTION_ID", collectionID);
                individualPayloadJSON.put("APP_CONFIG", false);

                org.json.JSONObject tempJSON = new org.json.JSONObject();
                tempJSON.put("CONFIG_DATA_ITEM_ID", configDataItemID);
                individualPayloadJSON.put(configLabel,tempJSON);
                individualPayloadJSON.put("CUSTOMER_ID", customerId);

                // After cloning, collectionID points to the new collection, so the deletion below
                // acts on the clone and not on the original.
                collectionID = ProfileConfigHandler.cloneConfigurationsOnModification(individualPayloadJSON);
            }

            ConfigHandler configHandler = (ConfigHandler) ProfileConfigurationUtil.getInstance().getPayloadConfigurationHandler(payloadName);
            configHandler.deletePayloadItems(collectionID, individualPayloadJSON, customerId);
            remarks = "delete-success";
        } catch (Exception e) {
            // API errors are rethrown before the SEVERE log line, so only unexpected failures are
            // logged here; the finally block still records delete-failed.
            if (e instanceof APIHTTPException){
                throw (APIHTTPException)e;
            }
            logger.log(Level.SEVERE, "Exception occurred in deletePayload",e);
            throw new APIHTTPException("COM0004");
        }
        finally {
            secLog.put("REMARKS", remarks);
            MDMOneLineLogger.log(Level.INFO, "DELETE_PAYLOAD_ITEM", secLog);
        }

    }

    /**
     * Returns the configuration form template of the production app in the given app group,
     * wrapped under APP_CONFIG_FORM. The model's app ID is used as the app group ID.
     */
    public AppConfigResponseModel getAppConfigurationTemplate(AppConfigModel model) {
        try {
            logger.log(Level.INFO, "Entered getAppConfigurationTemplate for the appGroupId {0}", model.getAppId());
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

            Long appGroupID = model.getAppId();
            Long customerID = model.getCustomerId();

            Long productionAppID = AppConfigPolicyDBHandler.getProductionAppIDFromAppGroupID(appGroupID, customerID);
            AppConfigDataHandler appConfigDataHandler = new AppConfigDataHandler();
            // The handler's template is parsed into a JSONObject so it is nested as an object in
            // the response and not as a quoted string.
            org.json.JSONObject configTemplate =  new org.json.JSONObject(appConfigDataHandler.getAppConfigTemplate(productionAppID));

            org.json.JSONObject responseJSON = new org.json.JSONObject();
            responseJSON.put("APP_CONFIG_FORM", configTemplate);
            return mapper.readValue(responseJSON.toString(), AppConfigResponseModel.class);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in app configuration template", ex);
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            }
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Checks that the app group exists and belongs to the customer; if not, it throws COM0008.
     * Database errors propagate as DataAccessException and are not wrapped into an API error.
     */
    public void validateAppGroupID(Long appGroupID, Long customerID) throws DataAccessException {
        Criteria appCriteria = new Criteria(new Column("MdAppGroupDetails","APP_GROUP_ID"), appGroupID, QueryConstants.EQUAL);
        Criteria customerCriteria = new Criteria(new Column("MdAppGroupDetails","CUSTOMER_ID"), customerID, QueryConstants.EQUAL);

        DataObject dataObject = DataAccess.get("MdAppGroupDetails", appCriteria.and(customerCriteria));
        if (dataObject.isEmpty()) {
            logger.log(Level.INFO, "{0} app group id not found in server", appGroupID);
            throw new APIHTTPException("COM0008",new Object[]{"Unknown app ID"});
        }
    }
}
