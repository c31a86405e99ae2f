/*
 * Links legacy configuration collections to collections in a modern management API.
 * constructSingleConfigProps stores the configuration array, customer and label in the props. The
 * pre-handlers then create, look up or modify the modern collection and record its ids, and the
 * post-handlers store those ids and publish the profile. The shared Properties object is the only
 * state carried between steps, so each post-handler depends on keys its pre-handler or builder
 * set, such as "operation", "profile_id" and the lowercase id keys. The operation is always read
 * from the first entry of the first configuration, so every flow needs a non-empty configuration
 * array.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.model.SingleConfiguration;
import com.me.dc.configuration.api.v1.service.config.MDMConfiguration;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.dc.integration.mdm.mdmactions.ConfigurationAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMConfigHandler extends ConfigHandler implements ConfigExtnOperations {

    /**
     * Cached singleton, created lazily the first time getInstance runs under the class lock.
     */
    private static MDMConfigHandler cfgHandler = null;
    String className = IPPrinterConfigHandler.class.getName();
    Logger logger = Logger.getLogger("MDMModernMgmtLogger");

    public static synchronized MDMConfigHandler getInstance() {
        if (cfgHandler == null) {
            cfgHandler = new MDMConfigHandler();
        }
        return cfgHandler;
    }

    /**
     * Gives true only when the props hold Boolean true under "isMDMConfig". A missing key gives
     * false, and any non-Boolean value fails the cast.
     */
    public Boolean isMDMConfig(Properties prop) {
        boolean returnType = false;
        Boolean isMDMConfig = (Boolean) prop.get("isMDMConfig");
        if (isMDMConfig != null) {
            returnType = isMDMConfig.booleanValue();
        }
        return returnType;
    }

    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        Properties collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
        collectionProps.put("isMDMConfig", true);
        collectionProps.put("ConfigArray", collnObject.configurationArray);
        collectionProps.put("CUSTOMER_ID", collnObject.customerId);
        collectionProps.put("Label", collnObject.label);
        return collectionProps;
    }

    /**
     * Needs "ConfigArray" and a "collectionDO" that holds a Collection row. Operation 1 creates a
     * modern collection and operation 2 looks one up by removeCollectionID. Any other value leaves
     * the modern id null, but the mapping row is still added. Any failure becomes SyMException
     * 1002, so the legacy persist is stopped rather than saved without a link.
     */
    public Properties persistCollectionPreHandling(Properties collectionProps) throws SyMException {
        SingleConfiguration[] configurations = (SingleConfiguration[]) collectionProps.get("ConfigArray");
        int operation = ((MDMConfiguration) configurations[0].configArray[0]).operation;
        collectionProps.put("operation", operation);
        try {
            WritableDataObject collnDO = (WritableDataObject) collectionProps.get("collectionDO");
            Object collnID = collnDO.getRow("Collection").get("COLLECTION_ID");
            Long mdmCollnID = null;
            if (operation == 1) {
                JSONObject response = createNewCollectionFromModernForAdd(collectionProps, configurations);
                // The response uses lowercase keys, so this reads "collection_id", and the value
                // is parsed from its string form.
                mdmCollnID = Long.parseLong(response.get("COLLECTION_ID".toLowerCase()).toString());
                collectionProps.put("profile_id", Long.parseLong(response.get("profile_id").toString())); // put the profile id after post data has been handled
            }
            else if (operation == 2) {
                mdmCollnID = ModernConfigurationHandler.getInstance().getModernCollectionID(((MDMConfiguration) configurations[0].configArray[0]).removeCollectionID);
            }
            // The row is only added to the in-memory data object here. It is written when the
            // caller persists collectionDO.
            Row row = new Row("CollectionToModernCollection");
            row.set("COLLECTION_ID", collnID);
            row.set("MODERN_COLLECTION_ID", mdmCollnID);
            row.set("OPERATION_TYPE", operation); // the row is saved for both add and remove
            collnDO.addRow(row);
            logger.log(Level.INFO, "[Modern] [Configuration][legacy] : Added row for legacy to modern colleciton in DO");
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "[Modern] [Configuration][legacy]  : Creating modern Collection has Failed. reason 1. MDMAI failure, 2. Improper data sent");
            logger.log(Level.WARNING, "Exception Trace", e);
            throw new SyMException(1002, new Throwable("Error in PreHandler"));
        }
        return collectionProps;
    }

    /**
     * Errors are logged and swallowed, so on failure the props come back without whichever keys
     * come after the failing call. persistModifiedCollectionPostHandling then works with those
     * missing values.
     */
    public Properties persistModifiedCollectionPreHandling(Properties collectionProps) {
        Long collectionID = (Long) collectionProps.get("collectionId");
        try {
            // The mapped modern id is put into the request body so the API modifies that existing
            // collection instead of creating a new one.
            Long mdmCollection = (Long) DBUtil.getValueFromDB("CollectionToModernCollection", "COLLECTION_ID", collectionID, "MODERN_COLLECTION_ID");
            SingleConfiguration[] configurations = (SingleConfiguration[]) collectionProps.get("ConfigArray");
            Long customerID = (Long) collectionProps.get("CUSTOMER_ID");
            Long userID = (Long) collectionProps.get("userID");
            String label = (String) collectionProps.get("Label");
            JSONObject postData = getMDMAPIJSONForPosting(configurations, label, customerID, userID);
            JSONObject body = postData.getJSONObject("msg_body");
            body.put("COLLECTION_ID".toLowerCase(), mdmCollection);
            int operation = ((MDMConfiguration) configurations[0].configArray[0]).operation;
            collectionProps.put("operation", operation);
            JSONObject response = DCApiFactoryProvider.getDCModernMgmtAPI().configurationListener(ConfigurationAction.MODIFY_MODERN_COLLECTION, postData);
            collectionProps.put("profile_id", Long.parseLong(response.get("profile_id").toString())); // put the profile id after post data has been handled
            collectionProps.put("MODERN_COLLECTION_ID".toLowerCase(), Long.parseLong(response.get("COLLECTION_ID".toLowerCase()).toString())); // have the id again for updating db
            collectionProps.put("OPERATION_TYPE".toLowerCase(), operation); // have only when modified succeeded
            logger.log(Level.INFO, "[Modern] [Configuration][legacy]  : Success in modifying colleciton in modern ");
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "[Modern] [Configuration][legacy]  : Modifying modern Collection has Failed. reason 1. MDMAI failure, 2. Improper data sent");
            logger.log(Level.WARNING, "Exception Trace", e);
        }
        return collectionProps;
    }

    /**
     * Finds the mapping row by legacy collection id and overwrites its modern id and operation
     * type with the values from the lowercase keys set during pre-handling. When no mapping row
     * exists, nothing is updated or published.
     */
    public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
        Long collectionID = (Long) collectionProps.get("collectionId");
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("CollectionToModernCollection", new Criteria(Column.getColumn("CollectionToModernCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("CollectionToModernCollection");
                row.set("MODERN_COLLECTION_ID", collectionProps.get("MODERN_COLLECTION_ID".toLowerCase()));
                row.set("OPERATION_TYPE", collectionProps.get("OPERATION_TYPE".toLowerCase()));
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
                // Casting to int unboxes the value, so a missing "operation" throws here. The
                // catch below then logs it.
                if ((int) collectionProps.get("operation") == 1) { // this checks if the request is to add or delete.
                    Long profileID = (Long) collectionProps.get("profile_id");
                    Long customerID = (Long) collectionProps.get("CUSTOMER_ID");
                    publishProfile(profileID, customerID, collectionProps);
                }
            }
        }
        catch (Exception e) { // failures are logged and not rethrown
            logger.log(Level.WARNING, "[Modern] [Configuration][legacy]  : Publishing modern Collection has Failed. reason 1. MDMAI failure, 2. Improper data sent");
            logger.log(Level.WARNING, "[Modern] [Configuration][legacy]  : Exception Trace", e);
        }

        return collectionProps;
    }
    

    /**
     * Builds the request as msg_header.filters {customer_id, user_id} plus a msg_body. The body
     * holds profile_name, formed as label + "_" + current epoch millis so each post gets a
     * distinct name, and a payloads object. Each configuration adds one payloads entry keyed by
     * its modern config name, holding an array of its items.
     */
    private JSONObject getMDMAPIJSONForPosting(SingleConfiguration[] configurations, String profileName, Long customerID, Long userID) throws Exception {
        JSONObject jsonObject = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject filter = new JSONObject();
        filter.put("customer_id", customerID);
        filter.put("user_id", userID);
        header.put("filters", filter);
        body.put("profile_name", profileName + "_" + System.currentTimeMillis());
        jsonObject.put("msg_body", body);
        jsonObject.put("msg_header", header);
        JSONObject payloads = new JSONObject();
        body.put("payloads", payloads);

        for (SingleConfiguration singleConfiguration : configurations) {
            Configuration[] mdmconfigs = (Configuration[]) singleConfiguration.configArray;
            JSONArray array = new JSONArray();
            for (Configuration mdmConfiguration:mdmconfigs) {
                // JSONObject copies the configProps map, then its keys are converted to snake case
                // to match the API's field style.
                JSONObject details = new JSONObject(((MDMConfiguration) mdmConfiguration).configProps);
                details = SingleConfigUtil.convertToSnakeCase(details);
                // payload_id is removed from each item before posting.
                details.remove("payload_id");
                array.put(details);
            }
            payloads.put(ModernConfigurationHandler.getInstance().getModernConfigName(singleConfiguration.configID), array);
            // platform_type is overwritten on every loop pass, so the body keeps the platform of
            // the last configuration.
            body.put("platform_type", ModernConfigurationHandler.getInstance().getModernConfigPlatform(singleConfiguration.configID));
        }
        return jsonObject;
    }

    /**
     * Publishes only for operation 1, which was set by persistCollectionPreHandling; removals are
     * not published. Publish failures are logged, and the props are returned unchanged.
     */
    public Properties persistCollectionPostHandling(Properties collectionProps) {
        if ((int) collectionProps.get("operation") == 1) {
            Long profileID = (Long) collectionProps.get("profile_id");
            try {
                Long customerID = (Long) collectionProps.get("CUSTOMER_ID");
                publishProfile(profileID, customerID, collectionProps);
            }
            catch (Exception e) { // failures are logged and not rethrown
                logger.log(Level.WARNING, "[Modern] [Configuration][legacy]  : Publishing modern Collection has Failed. reason 1. MDMAI failure, 2. Improper data sent");
                logger.log(Level.WARNING, "[Modern] [Configuration][legacy]  : Exception Trace", e);
            }
        }

        return collectionProps;
    }

    /**
     * The publish request carries only a header: the same customer/user filters plus
     * resource_identifier.profile_id, with no msg_body. Any response without isSuccessfull set to
     * true throws SyMException 1002.
     */
    private void publishProfile(Long profileID, Long customerID, Properties collectionProps) throws Exception {
        Long userID = (Long) collectionProps.get("userID");
        JSONObject jsonObject = new JSONObject();
        JSONObject header = new JSONObject();

        JSONObject resourceIdentifier = new JSONObject();

        JSONObject filter = new JSONObject();
        filter.put("customer_id", customerID);
        filter.put("user_id", userID);
        header.put("filters", filter);
        // JSONObject.put returns the same object, so this nests {"profile_id": profileID} under
        // resource_identifier.
        header.put("resource_identifier", resourceIdentifier.put("profile_id", profileID));
        jsonObject.put("msg_header", header);
        JSONObject response = DCApiFactoryProvider.getDCModernMgmtAPI().configurationListener(ConfigurationAction.PUBLISH_MODERN_COLLECTION, jsonObject);
        if (!response.optBoolean("isSuccessfull", Boolean.FALSE)) {
            throw new SyMException(1002, new Throwable("Error in publishing modern Collection"));
        }
    }

    
    /**
     * Posts the built JSON as a create request and returns the raw response for the caller to read
     * collection_id and profile_id. A missing or false isSuccessfull flag counts as failure.
     */
    private JSONObject createNewCollectionFromModernForAdd(Properties collectionProps, SingleConfiguration[] configurations) throws Exception {
        Long customerID = (Long) collectionProps.get("CUSTOMER_ID");
        Long userID = (Long) collectionProps.get("userID");
        String label = (String) collectionProps.get("Label");
        JSONObject mdmAPIJSON = getMDMAPIJSONForPosting(configurations, label, customerID, userID);
        JSONObject response = DCApiFactoryProvider.getDCModernMgmtAPI().configurationListener(ConfigurationAction.CREATE_MODERN_COLLECTION, mdmAPIJSON);
        try {
            if (!response.optBoolean("isSuccessfull", Boolean.FALSE)) {
                throw new SyMException(1002, new Throwable("MDM Collection Creation Failed"));
            }
        }
        catch (Exception ex) {
            // The SyMException thrown just above is caught here and wrapped again, so callers get
            // a 1002 whose cause is another 1002.
            throw new SyMException(1002, ex);
        }
        return response;
    }

}
