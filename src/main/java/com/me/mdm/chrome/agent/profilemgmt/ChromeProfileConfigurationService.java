/*
 * Handles Chrome profile payloads: it adds, reads, lists, fetches, modifies and deletes payload
 * items for one profile. Each public method takes a ChromeProfileBaseModel request and does the
 * storage work through ChromeProfileConfigDataHandler and the shared profile services. Every
 * method except getPayloadItem first looks up the profile's most recent collection. Results are
 * built as JSON and read back into a ChromeProfileBaseModel with Jackson. The add, modify and
 * delete methods write an audit line in a finally block; its remarks change from failed to success
 * only after the main work has completed.
 */
package com.me.mdm.chrome.agent.profilemgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileHandler;
import com.adventnet.sym.webclient.mdm.config.ProfileConfigHandler;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.mdm.api.chrome.profiles.ChromeProfileAPIConstants;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.chrome.agent.profilemgmt.model.ChromeProfileBaseModel;
import com.me.mdm.server.onelinelogger.MDMOneLineLogger;
import com.me.mdm.server.profiles.ProfileFacade;
import com.me.mdm.server.profiles.api.service.ProfileService;
import com.me.mdm.server.profiles.config.ConfigHandler;
import com.me.mdm.server.profiles.config.ProfileConfigurationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeProfileConfigurationService {
    protected static Logger logger= Logger.getLogger("MDMConfigLogger");
    /**
     * One handler per service instance, used by every method except deletePayload, which creates
     * its own local handler with the same name.
     */
    private ChromeProfileConfigDataHandler chromeProfileConfigDataHandler = new ChromeProfileConfigDataHandler();

    /**
     * Builds the request context and stores its msg_body as a single payload item, then writes the
     * new item id and collection id into the header's resource_identifier. After that it runs the
     * install/remove configuration update for the new item and returns that update's JSON as the
     * model.
     */
    public ChromeProfileBaseModel addPayload(ChromeProfileBaseModel chromeProfileBaseModel) {
        JSONObject secLog = new JSONObject();
        String remarks = "create-failed";
        ObjectMapper objectMapper = new ObjectMapper();
        // With this setting Jackson matches JSON keys to model properties without regard to case,
        // so both upper-case and lower-case keys in the handler's JSON can bind.
        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        try {
            logger.log(Level.INFO, "Entered chrome addPayload method for profileId {0}", chromeProfileBaseModel.getProfileId());
            Long profileID = chromeProfileBaseModel.getProfileId();
            // This is the collection as it was before the add. It is replaced below by the
            // collection id that addPayloadItems returns, and only that returned id reaches the
            // header.
            Long collectionID = ProfileHandler.getRecentProfileCollectionID(chromeProfileBaseModel.getProfileId());

            secLog.put("PROFILE_ID", profileID);
            secLog.put("payload_id", chromeProfileBaseModel.getPayloadId());

            JSONObject chromeProfileDetailWithHeaderJSON = chromeProfileConfigDataHandler.constructChromeConfigRequestContext(chromeProfileBaseModel);
            // optJSONObject returns null when msg_body is missing or is not an object. Such a
            // context fails with COM0006 before anything is stored.
            if (chromeProfileDetailWithHeaderJSON.optJSONObject("msg_body") == null) {
                throw new APIHTTPException("COM0006");
            }

            JSONArray payloadJSONArray = new JSONArray();
            payloadJSONArray.put(chromeProfileDetailWithHeaderJSON.getJSONObject("msg_body"));

            // The payload array holds only the one body built above. The result map is cast
            // without checks, so wrong value types fail later as ClassCastException, which is
            // reported as COM0004.
            HashMap<String, Object> hashMap = (HashMap<String, Object>) new ProfileService().addPayloadItems(profileID, collectionID, chromeProfileBaseModel.getCustomerId(), chromeProfileBaseModel.getUserId(), chromeProfileBaseModel.getPayloadId(), payloadJSONArray, true);
            List<Long> configDataItemIDList = (List<Long>) hashMap.get("CONFIG_DATA_ITEM_ID");
            // Only the first id is used. An empty list throws IndexOutOfBoundsException, which the
            // catch turns into COM0004.
            Long configDataItemID = configDataItemIDList.get(0);
            collectionID = (Long) hashMap.get("COLLECTION_ID");

            // resource_identifier and msg_header are changed in place. The puts that follow store
            // the same objects back under the same keys.
            JSONObject resource_identifier_json = chromeProfileDetailWithHeaderJSON.getJSONObject("msg_header").getJSONObject("resource_identifier");
            resource_identifier_json.put("payloaditem_id", (Object) configDataItemID);
            resource_identifier_json.put("COLLECTION_ID", (Object) collectionID);
            JSONObject JSONMSGHeader = chromeProfileDetailWithHeaderJSON.getJSONObject("msg_header");
            JSONMSGHeader.put("resource_identifier", (Object) resource_identifier_json);
            chromeProfileDetailWithHeaderJSON.put("msg_header", (Object) JSONMSGHeader);
            // Remarks is set before the update step, so the audit line reads create-success even
            // if the update below throws.
            remarks = "create-success";

            JSONObject jsObj = chromeProfileConfigDataHandler.updateInstallorRemoveProfileConfiguration(chromeProfileBaseModel, configDataItemID);
            // The key is lowercased to "profile_id" so that it sits beside the handler's own keys
            // in the JSON that is read back.
            jsObj.put("PROFILE_ID".toLowerCase(), (Object) profileID);
            logger.log(Level.INFO, "Chrome Payload Created for profile ID " + profileID + " and template name " + chromeProfileBaseModel.getPayloadId());
            return objectMapper.readValue(jsObj.toString().getBytes(), ChromeProfileBaseModel.class);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addPayload", ex);
            // An APIHTTPException is rethrown unchanged so that its specific code reaches the
            // caller; any other failure becomes COM0004.
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            }
            else throw new APIHTTPException("COM0004");
        }
        finally {
            // Runs on both success and failure. Remarks still holds create-failed unless the flow
            // got past the item creation.
            secLog.put("REMARKS", remarks);
            MDMOneLineLogger.log(Level.INFO, "ADD_PAYLOAD", secLog.toString());
        }
    }


    /**
     * Validates the request step by step: the profile exists for the customer, the payload name is
     * known, a collection exists, the scope is in range and the template is valid. It then returns
     * the template data together with the existing payload item id, if there is one.
     */
    public ChromeProfileBaseModel getPayloadJSON(ChromeProfileBaseModel chromeProfileBaseModel) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            logger.log(Level.INFO, "entered getPayloadJSON for categoryID{0}", chromeProfileBaseModel.getTemplateId());
            Long profileID = chromeProfileBaseModel.getProfileId();
            Long collectionID = ProfileHandler.getRecentProfileCollectionID(chromeProfileBaseModel.getProfileId());
            String payloadName = chromeProfileBaseModel.getPayloadId();

            ProfileFacade profileFacade = new ProfileFacade();
            profileFacade.validateIfProfileExists(profileID, chromeProfileBaseModel.getCustomerId());

            ProfileConfigurationUtil profileconfigutil = ProfileConfigurationUtil.getInstance();
            // getConfigID maps the payload name to a config id. A null result means the name is
            // unknown.
            Integer payloadKey = profileconfigutil.getConfigID(payloadName);
            if (payloadKey == null) {
                throw new APIHTTPException("COM0008", new Object[] { "Payload key not found" });
            }
            // A collection id of -1 returns null instead of an error. This check comes after the
            // payload name check, so an unknown name still fails even when there is no collection.
            // A null collection id fails on unboxing and is reported as COM0004.
            if (collectionID == -1) {
                return null;
            }

            Integer profileType = chromeProfileBaseModel.getProfileScope();
            // Any scope above OTHER_PROFILE_SCOPE is rejected. A null scope fails on unboxing and
            // becomes COM0004.
            if (profileType > ChromeProfileAPIConstants.OTHER_PROFILE_SCOPE) {
                throw new APIHTTPException("COM0008", new Object[] { "Unknown profile scope" });
            }

            Long templateID = chromeProfileBaseModel.getTemplateId();
            JSONObject responseModel=new JSONObject();

            chromeProfileConfigDataHandler.validateTemplateId(profileType, templateID, chromeProfileBaseModel.getCustomerId());
            List<Object> chromeDataTemplate = chromeProfileConfigDataHandler.getChromeProfileTemplateJSONArr(chromeProfileBaseModel.getTemplateId(), chromeProfileBaseModel.getCustomerId());
            responseModel.put("chrome_template",chromeDataTemplate);

            Long configDataItemID = chromeProfileConfigDataHandler.getConfigDataItemIDfromProfileID(profileID, templateID);
            // Only a positive id is added. For a result of 0 or less, payloaditem_id is left out
            // and the model's property stays unset.
            if(configDataItemID > 0) {
                responseModel.put("payloaditem_id",configDataItemID);
            }

            logger.log(Level.INFO, "Getting chrome payload details completed");
            // Unlike the other methods, this mapper does not enable case-insensitive matching. The
            // keys used here are already lower-case.
            return objectMapper.readValue(responseModel.toString(), ChromeProfileBaseModel.class);
        } catch (APIHTTPException e) {
            throw e;
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSONException occurred in get chrome payload", e);
            throw new APIHTTPException("COM0005");
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception has occurred while getting chrome payload", (Throwable)exception);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Lists every payload stored for the profile within the requested scope. It applies the same
     * payload name check and the same handling of a -1 collection as getPayloadJSON.
     */
    public ChromeProfileBaseModel getPayloads(ChromeProfileBaseModel chromeProfileBaseModel) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        try {
            logger.log(Level.INFO, "In getPayloads of  ChromeProfileConfigurationService for profileId {0}", chromeProfileBaseModel.getProfileId());
            Long collectionID = ProfileHandler.getRecentProfileCollectionID(chromeProfileBaseModel.getProfileId());
            String payloadName = chromeProfileBaseModel.getPayloadId();
            ProfileConfigurationUtil profileConfigUtil = ProfileConfigurationUtil.getInstance();
            Integer configID = profileConfigUtil.getConfigID(payloadName);
            if (configID == null) {
                throw new APIHTTPException("COM0008", new Object[] { "Payload key not found" });
            }
            if (collectionID == -1) {
                return null;
            }

            JSONObject jsonObject=new JSONObject();
            Integer profileType = chromeProfileBaseModel.getProfileScope();
            // Any scope greater than 4 is rejected here. A null scope fails on unboxing and is
            // reported as COM0004.
            if (profileType > 4) {
                throw new APIHTTPException("COM0008", new Object[] { "Unknown Profile type" });
            }
            JSONArray chromeProfilePayloads = chromeProfileConfigDataHandler.getChromeProfilePayloads(chromeProfileBaseModel.getProfileId(), profileType, chromeProfileBaseModel.getCustomerId());
            jsonObject.put("chrome_payloads", chromeProfilePayloads);

            logger.log(Level.INFO, "Get Payloads Ended here");
            return objectMapper.readValue(jsonObject.toString(), ChromeProfileBaseModel.class);
        } catch (APIHTTPException e) {
            throw e;
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSONException occurred", e);
            throw new APIHTTPException("COM0005");
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception has occurred while getting payload", exception);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Loads the stored configuration for the given payload item and customer, then adds the
     * requested item id back into the response so the returned model carries it.
     */
    public ChromeProfileBaseModel getPayloadItem(ChromeProfileBaseModel chromeProfileBaseModel) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            JSONObject responseModel = chromeProfileConfigDataHandler.getChromeProfileConfiguration(chromeProfileBaseModel.getPayloadItemId(), chromeProfileBaseModel.getCustomerId());
            responseModel.put("payloaditem_id",chromeProfileBaseModel.getPayloadItemId());
            return objectMapper.readValue(responseModel.toString(),ChromeProfileBaseModel.class);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getPayloadItem", ex);
            if (ex instanceof APIHTTPException) {
                 throw (APIHTTPException) ex;
            }
            else throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Builds a new request context and loads the stored details of the existing item. It copies
     * the item id and file path into the new body and sends the stored details together with the
     * new body to modifyPayloadItems. Afterwards it looks up the item id again by profile and
     * template, records it with the returned collection id in the header, and runs the
     * install/remove update for that id.
     */
    public ChromeProfileBaseModel modifyPayload(ChromeProfileBaseModel chromeProfileBaseModel) {
        JSONObject secLog = new JSONObject();
        String remarks = "update-failed";
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        try {
            logger.log(Level.INFO, "Entered modifyPayload for profileId {0}", chromeProfileBaseModel.getProfileId());
            Long profileID = chromeProfileBaseModel.getProfileId();
            Long configDataItemID = chromeProfileBaseModel.getPayloadItemId();
            String configName = chromeProfileBaseModel.getPayloadId();
            Long collectionID =  ProfileHandler.getRecentProfileCollectionID(chromeProfileBaseModel.getProfileId());

            JSONObject chromeProfileDetailWithHeaderJSON = chromeProfileConfigDataHandler.constructChromeConfigRequestContext(chromeProfileBaseModel);

            if (chromeProfileDetailWithHeaderJSON.optJSONObject("msg_body") == null) {
                throw new APIHTTPException("COM0006");
            }

            JSONObject chromeProfileDetailsJSON = chromeProfileConfigDataHandler.getPayloadDetailsJSONFromConfigDataItemID(configDataItemID);
            JSONObject msgBody = chromeProfileDetailWithHeaderJSON.getJSONObject("msg_body");
            msgBody.put("payloaditem_id", (Object) configDataItemID);
            // Carries the stored file_path into the new body. get throws JSONException if the
            // stored details lack the key, and that is reported as COM0004.
            msgBody.put("file_path", chromeProfileDetailsJSON.get("file_path"));
            chromeProfileDetailWithHeaderJSON.put("msg_body", (Object) msgBody);

            // The id comes from the stored details, not from the request, and is what the audit
            // line records.
            Long configDataItemIDForPayload = chromeProfileDetailsJSON.getLong("CONFIG_DATA_ITEM_ID");
            secLog.put("PROFILE_ID", profileID);
            secLog.put("payload_id", configName);
            secLog.put("payloaditem_id", configDataItemIDForPayload);

            // Returns the same msg_body object fetched above, so the CONFIG_DATA_ITEM_ID put here
            // also lands in the context.
            msgBody = chromeProfileDetailWithHeaderJSON.getJSONObject("msg_body");
            msgBody.put("CONFIG_DATA_ITEM_ID", configDataItemIDForPayload);
            JSONArray payloadJSONArray = new JSONArray();
            // The array holds the stored details first and the new body second.
            payloadJSONArray.put(chromeProfileDetailsJSON);
            payloadJSONArray.put(msgBody);

            HashMap payloadObject = new ProfileFacade().modifyPayloadItems(profileID, collectionID, chromeProfileBaseModel.getCustomerId(), chromeProfileBaseModel.getUserId(), configName, payloadJSONArray, true);
            Long newcollectionID = (Long)payloadObject.get("COLLECTION_ID");

            // The item id is looked up again after the modification. The audit line keeps the id
            // recorded before the change.
            configDataItemIDForPayload = chromeProfileConfigDataHandler.getConfigDataItemIDfromProfileID(profileID, chromeProfileBaseModel.getTemplateId());
            JSONObject resource_identifier_json = chromeProfileDetailWithHeaderJSON.getJSONObject("msg_header").getJSONObject("resource_identifier");
            resource_identifier_json.put("payloaditem_id", (Object) configDataItemIDForPayload);
            resource_identifier_json.put("COLLECTION_ID", (Object) newcollectionID);
            JSONObject JSONMSGHeader = chromeProfileDetailWithHeaderJSON.getJSONObject("msg_header");
            JSONMSGHeader.put("resource_identifier", (Object) resource_identifier_json);
            chromeProfileDetailWithHeaderJSON.put("msg_header", (Object) JSONMSGHeader);
            remarks = "update-success";

            JSONObject jo = chromeProfileConfigDataHandler.updateInstallorRemoveProfileConfiguration(chromeProfileBaseModel, configDataItemIDForPayload);
            logger.log(Level.INFO, "Completed modifyPayload for chrome with profileId {0}", chromeProfileBaseModel.getProfileId());
            jo.put("PROFILE_ID".toLowerCase(), (Object) profileID);
            return objectMapper.readValue(jo.toString(), ChromeProfileBaseModel.class);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in modify payload", ex);
            if (ex instanceof APIHTTPException) {
                 throw (APIHTTPException) ex;
            }
            else throw new APIHTTPException("COM0004");
        }
        finally {
            secLog.put("REMARKS", remarks);
            MDMOneLineLogger.log(Level.INFO, "MODIFY_PAYLOAD", secLog.toString());
        }
    }

    /**
     * Resolves the template, validates the profile and payload name, and finds the ConfigData row
     * joined to the requested item within the latest collection. When the collection status is
     * 110, it first clones the configurations and switches to the cloned collection and item. It
     * then deletes the Chrome JSON and the payload items through the payload's ConfigHandler.
     */
    public void deletePayload(ChromeProfileBaseModel chromeProfileBaseModel) {
        JSONObject secLog = new JSONObject();
        String remarks = "delete-failed";
        try {
            logger.log(Level.INFO, "Entered deletePayload for the profileId {0}", chromeProfileBaseModel.getProfileId());
            Long profileID = chromeProfileBaseModel.getProfileId();
            Long collectionID = ProfileHandler.getRecentProfileCollectionID(chromeProfileBaseModel.getProfileId());
            String payloadName = chromeProfileBaseModel.getPayloadId();
            Long configDataItemID = chromeProfileBaseModel.getPayloadItemId();
            Long customerId = chromeProfileBaseModel.getCustomerId();
            // This local handler shadows the instance field for the rest of the method.
            ChromeProfileConfigDataHandler chromeProfileConfigDataHandler = new ChromeProfileConfigDataHandler();
            // The template id is read before anything is deleted because it is needed to find the
            // item again after a clone.
            Long templateId = chromeProfileConfigDataHandler.getTemplateIDfromConfigDataItemID(configDataItemID);

            secLog.put("PROFILE_ID", profileID);
            secLog.put("payload_id", payloadName);
            secLog.put("payloaditem_id", configDataItemID);

            ProfileFacade profileFacade = new ProfileFacade();
            profileFacade.validateIfProfileExists(profileID, customerId);
            ProfileConfigurationUtil profileConfigurationUtil = ProfileConfigurationUtil.getInstance();

            Integer configID = profileConfigurationUtil.getConfigID(payloadName);
            if (configID == null) {
                throw new APIHTTPException("COM0008", new Object[] { "Payload key not found" });
            }
            DataObject configDetails = ProfileConfigHandler.getConfigDetailsForCollectionId(collectionID);
            Criteria configDataItemIDCriteria = new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL);
            Criteria configIDCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configID, QueryConstants.EQUAL);
            Criteria joinCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), Column.getColumn("ConfigDataItem", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
            // The join requires both the item id and the payload's config id, so an item that
            // belongs to a different payload type matches no row and gives COM0008.
            Row configDataRow = configDetails.getRow("ConfigData",configDataItemIDCriteria, new Join("ConfigData","ConfigDataItem", joinCriteria.and(configIDCriteria),Join.INNER_JOIN));
            if (configDataRow == null) {
                throw new APIHTTPException("COM0008", new Object[] { " payloaditem_id - {0}", configDataItemID });
            }

            // If configDetails has no CollectionStatus row, reading its status throws
            // NullPointerException, which is reported as COM0004.
            Row profileCollectionRow = configDetails.getRow("CollectionStatus");
            Long configDataId = (Long) configDataRow.get("CONFIG_DATA_ID");
            JSONObject individualPayloadJSON = new JSONObject();
            individualPayloadJSON.put("CONFIG_DATA_ITEM_ID", configDataItemID);
            individualPayloadJSON.put("CONFIG_DATA_ID", configDataId);

            int profileCollectionStatus = (int) profileCollectionRow.get("PROFILE_COLLECTION_STATUS");

            // For status 110, cloneConfigurationsOnModification receives a description of this
            // item, and collectionID and configDataItemID switch to the ids found after the clone.
            // The deletion below then works on those ids.
            if ( profileCollectionStatus == 110) {
                String configLabel=(String)configDataRow.get("LABEL");
                individualPayloadJSON.put("CURRENT_CONFIG",configLabel);
                individualPayloadJSON.put("CONFIG_NAME", configLabel);
                individualPayloadJSON.put("CONFIG_ID", configDataRow.get("CONFIG_ID"));
                individualPayloadJSON.put("COLLECTION_ID", collectionID);
                individualPayloadJSON.put("APP_CONFIG", false);
                JSONObject tempJSON=new JSONObject();
                tempJSON.put("CONFIG_DATA_ITEM_ID", configDataItemID);
                // The entry keyed by the item's label carries the item id that the clone step
                // reads for this config.
                individualPayloadJSON.put(configLabel, tempJSON);
                individualPayloadJSON.put("CUSTOMER_ID",customerId);
                collectionID = ProfileConfigHandler.cloneConfigurationsOnModification(individualPayloadJSON);
                configDataItemID = chromeProfileConfigDataHandler.getConfigDataItemIDfromProfileID(profileID, templateId);
            }
            // This uses the item id that may have been switched above. individualPayloadJSON still
            // holds the original CONFIG_DATA_ITEM_ID and CONFIG_DATA_ID.
            chromeProfileConfigDataHandler.deleteChromeProfileJSON(configDataItemID);
            // The handler is chosen by payload name and cast to ConfigHandler. A handler of
            // another type fails the cast and is reported as COM0004.
            ConfigHandler configHandler=(ConfigHandler)ProfileConfigurationUtil.getInstance().getPayloadConfigurationHandler(payloadName);
            configHandler.deletePayloadItems(collectionID, individualPayloadJSON, customerId);
            remarks = "delete-success";
        } catch (Exception e) {
            // An APIHTTPException is rethrown without logging; any other exception is logged and
            // then replaced by COM0004.
            if (e instanceof APIHTTPException) {
                 throw (APIHTTPException) e;
            }
            logger.log(Level.SEVERE, "Exception occurred in deletePayload", e);
            throw new APIHTTPException("COM0004");
        }finally {
            // Remarks reads delete-success only if both deletions above completed.
            secLog.put("REMARKS", remarks);
            MDMOneLineLogger.log(Level.INFO, "DELETE_PAYLOAD_ITEM", secLog.toString());
        }
    }
}
