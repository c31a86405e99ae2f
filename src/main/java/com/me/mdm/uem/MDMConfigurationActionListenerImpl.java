/*
 * Serves the configuration requests that DC sends for modern management; each arrives as one JSON
 * and is answered with a JSONObject carrying isSuccessfull. Every public method catches any
 * exception, logs it with the request and answers failure(), so a caller never receives an
 * exception. createModernCollection and modifyModernCollection both end in addProfileVersion,
 * which makes a collection and stores the console JSON of each payload item. Most other methods
 * reach the profile from a collection id through getProfileId; publish instead takes the profile
 * id and looks up its current collection in RecentProfileToColln. associateModernCollection and
 * getAppPermissionIdDriver read flat upper-case keys, while the rest read the customer from
 * msg_header.filters.
 */
package com.me.mdm.uem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.permission.config.PermissionConfigDataHandler;
import com.me.mdm.server.directory.DirectoryTemplateHandler;
import com.me.mdm.server.profiles.ProfileFacade;
import com.me.mdm.server.profiles.config.ProfileConfigurationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MDM's side of the configurations DC hands to modern management (the methods that
 * com.me.dc.integration.mdm.mdmactions.ConfigurationAction names, called by
 * GaldeRelDCModernMgmtAPIImpl with one request JSON). A configuration of a modern kind is an MDM
 * configuration profile (PROFILE_TYPE 1) of the customer, each version of it a collection of the
 * profile (ProfileToCollection; the current one in RecentProfileToColln) that holds the payloads
 * as ProfileFacade keeps them: a ConfigData of the payload's CONFIG_ID with an item (ConfigDataItem)
 * for each payload item, whose values are kept as the console gave them (ProfilePayloadItemData).
 * Each method answers isSuccessfull, false when the request fails.
 */
public class MDMConfigurationActionListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    /** Profile.PROFILE_TYPE of a configuration profile. */
    private static final int CONFIGURATION_PROFILE = 1;
    /** CollectionStatus.PROFILE_COLLECTION_STATUS of a published collection. */
    private static final int PUBLISHED = 110;

    /**
     * A new profile (msg_body: profile_name, platform_type, payloads by payload name) of the
     * filters' customer and user, with its first collection; answers its profile_id and
     * collection_id.
     */
    public JSONObject createModernCollection(JSONObject request) {
        try {
            JSONObject filters = request.getJSONObject("msg_header").getJSONObject("filters");
            JSONObject body = request.getJSONObject("msg_body");
            Long customerId = filters.getLong("customer_id");
            DataObject profileDO = new WritableDataObject();
            Row profileRow = new Row("Profile");
            profileRow.set("PROFILE_NAME", body.getString("profile_name"));
            profileRow.set("PROFILE_TYPE", CONFIGURATION_PROFILE);
            // platform_type defaults to 1 when the body has none. SCOPE 0 and the not-trashed flag
            // are fixed for every profile made here.
            profileRow.set("PLATFORM_TYPE", body.optInt("platform_type", 1));
            profileRow.set("SCOPE", 0);
            profileRow.set("IS_MOVED_TO_TRASH", Boolean.FALSE);
            // opt leaves LAST_MODIFIED_BY null when the filters carry no user_id.
            profileRow.set("LAST_MODIFIED_BY", filters.opt("user_id"));
            profileDO.addRow(profileRow);
            Row customerRow = new Row("ProfileToCustomerRel");
            // The customer link takes the profile row's PROFILE_ID before either row is stored,
            // and both rows go into one DataAccess.add.
            customerRow.set("PROFILE_ID", profileRow.get("PROFILE_ID"));
            customerRow.set("CUSTOMER_ID", customerId);
            profileDO.addRow(customerRow);
            DataAccess.add(profileDO);
            Long profileId = (Long) profileRow.get("PROFILE_ID");
            // optLong gives 0 when user_id is absent, so in that case the payload items are added
            // for user 0.
            return addProfileVersion(profileId, customerId, filters.optLong("user_id"), body);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Modern] [Configuration] : Cannot create the profile of " + request, ex);
            return failure();
        }
    }

    /**
     * A new version of the profile of the collection msg_body.collection_id, holding the body's
     * payloads; answers as createModernCollection, with the new collection.
     */
    public JSONObject modifyModernCollection(JSONObject request) {
        try {
            JSONObject filters = request.getJSONObject("msg_header").getJSONObject("filters");
            JSONObject body = request.getJSONObject("msg_body");
            Long customerId = filters.getLong("customer_id");
            // The profile is found from whichever collection the caller holds, so an old or a
            // current version leads to the same profile.
            Long profileId = getProfileId(body.getLong("collection_id"));
            // This check runs before any row is read or changed.
            new ProfileFacade().validateIfProfileExists(profileId, customerId);
            DataObject profileDO = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
            Row profileRow = profileDO.getFirstRow("Profile");
            profileRow.set("PROFILE_NAME", body.getString("profile_name"));
            profileRow.set("LAST_MODIFIED_BY", filters.opt("user_id"));
            profileDO.updateRow(profileRow);
            DataAccess.update(profileDO);
            // Only the name and the last modifier change on the profile. Earlier collections stay
            // in place, and the new collection carries the body's payloads in full.
            return addProfileVersion(profileId, customerId, filters.optLong("user_id"), body);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Modern] [Configuration] : Cannot modify the profile of " + request, ex);
            return failure();
        }
    }

    /** Publishes the current collection of the profile msg_header.resource_identifier.profile_id. */
    public JSONObject publishModernCollection(JSONObject request) {
        try {
            JSONObject header = request.getJSONObject("msg_header");
            // Publishing takes a profile id, not a collection id, and publishes whatever
            // collection RecentProfileToColln names as current at that moment.
            Long profileId = header.getJSONObject("resource_identifier").getLong("profile_id");
            new ProfileFacade().validateIfProfileExists(profileId, header.getJSONObject("filters").getLong("customer_id"));
            Long collectionId = (Long) DataAccess.get("RecentProfileToColln", new Criteria(Column.getColumn("RecentProfileToColln", "PROFILE_ID"), profileId, QueryConstants.EQUAL))
                    .getFirstValue("RecentProfileToColln", "COLLECTION_ID");
            DataObject statusDO = DataAccess.get("CollectionStatus", new Criteria(Column.getColumn("CollectionStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            Row statusRow = statusDO.getFirstRow("CollectionStatus");
            // Only the status and its timestamp are written; the collection's payload rows are not
            // touched.
            statusRow.set("PROFILE_COLLECTION_STATUS", PUBLISHED);
            statusRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
            statusDO.updateRow(statusRow);
            DataAccess.update(statusDO);
            LOGGER.log(Level.INFO, "[Modern] [Configuration] : Collection {0} of profile {1} published", new Object[]{collectionId, profileId});
            return new JSONObject().put("isSuccessfull", true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Modern] [Configuration] : Cannot publish the profile of " + request, ex);
            return failure();
        }
    }

    /**
     * Associates the collection COLLECTION_ID with the devices RESOURCE_ID (operation_type 1), or
     * removes it from them (any other operation_type), for CUSTOMER_ID and USER_ID.
     */
    public JSONObject associateModernCollection(JSONObject request) {
        try {
            Long collectionId = request.getLong("COLLECTION_ID");
            // An operation_type of 1, or none at all, gives action 1 and an association. Any other
            // number, for example 3, gives action 2 and a removal. The same action value also
            // picks the profile command below.
            int action = request.optInt("operation_type", 1) == 1 ? 1 : 2;
            HashMap<Long, Long> profileCollectionMap = new HashMap<>();
            Long profileId = getProfileId(collectionId);
            new ProfileFacade().validateIfProfileExists(profileId, request.getLong("CUSTOMER_ID"));
            profileCollectionMap.put(profileId, collectionId);
            List<Long> resources = new ArrayList<>();
            JSONArray resourceIds = request.getJSONArray("RESOURCE_ID");
            for (int i = 0; i < resourceIds.length(); i++) {
                resources.add(resourceIds.getLong(i));
            }
            Properties properties = new Properties();
            properties.put("customerId", request.getLong("CUSTOMER_ID"));
            properties.put("commandName", ProfileUtil.getInstance().getProfileCommand(CONFIGURATION_PROFILE, action));
            properties.put("profileCollectionMap", profileCollectionMap);
            properties.put("resourceList", resources);
            // The resource list holds device ids, so isGroup is false. loggedOnUser is passed only
            // when USER_ID is present.
            properties.put("isGroup", false);
            properties.put("profileOrigin", true);
            if (request.has("USER_ID")) {
                properties.put("loggedOnUser", request.getLong("USER_ID"));
            }
            if (action == 1) {
                ProfileAssociateHandler.associateCollectionForResource(properties);
            } else {
                ProfileAssociateHandler.disassociateCollectionForResource(properties);
            }
            return new JSONObject().put("isSuccessfull", true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Modern] [Configuration] : Cannot associate " + request, ex);
            return failure();
        }
    }

    /** Moves the profiles of the collections msg_body.COLLECTION_ID of the filters' customer to the trash. */
    public JSONObject moveModernCollectionToTrash(JSONObject request) {
        try {
            Long customerId = request.getJSONObject("msg_header").getJSONObject("filters").getLong("customer_id");
            // The ids come as the caller's array (or a JSONArray).
            Object ids = request.getJSONObject("msg_body").get("COLLECTION_ID");
            // org.json's JSONArray(Object) accepts only an array, so a single number here throws
            // and the request answers failure.
            JSONArray collectionIds = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray(ids);
            for (int i = 0; i < collectionIds.length(); i++) {
                Long profileId = getProfileId(collectionIds.getLong(i));
                new ProfileFacade().validateIfProfileExists(profileId, customerId);
                DataObject profileDO = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
                Row profileRow = profileDO.getFirstRow("Profile");
                profileRow.set("IS_MOVED_TO_TRASH", Boolean.TRUE);
                profileDO.updateRow(profileRow);
                // Each profile is stored separately. If a later id fails, the profiles already
                // trashed stay trashed and the answer is still failure.
                DataAccess.update(profileDO);
            }
            return new JSONObject().put("isSuccessfull", true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Modern] [Configuration] : Cannot trash " + request, ex);
            return failure();
        }
    }

    /**
     * The items of the payload msg_header.resource_identifier.payload_id in the collection
     * resource_identifier.collection_id, as payloaditems: each item's values with its id as
     * payload_id.
     */
    public JSONObject getModernCollectionDetails(JSONObject request) {
        try {
            JSONObject identifier = request.getJSONObject("msg_header").getJSONObject("resource_identifier");
            Long customerId = request.getJSONObject("msg_header").getJSONObject("filters").getLong("customer_id");
            // The collection_id both checks the profile's customer and limits the items.
            // payload_id is turned into the CONFIG_ID that picks the payload's ConfigData.
            new ProfileFacade().validateIfProfileExists(getProfileId(identifier.getLong("collection_id")), customerId);
            Integer configId = ProfileConfigurationUtil.getInstance().getConfigID(identifier.getString("payload_id"));
            SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            // The left join keeps items that have no stored console values; such an item answers
            // only its payload_id.
            query.addJoin(new Join("ConfigDataItem", "ProfilePayloadItemData", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("ConfigDataItem", "*"));
            query.addSelectColumn(Column.getColumn("ProfilePayloadItemData", "*"));
            query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), identifier.getLong("collection_id"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL)));
            // Sorting by EXECUTION_ORDER ascending gives the items in the order they run.
            query.addSortColumn(new SortColumn(Column.getColumn("ConfigDataItem", "EXECUTION_ORDER"), true));
            DataObject itemDO = DataAccess.get(query);
            JSONArray payloadItems = new JSONArray();
            Iterator items = itemDO.getRows("ConfigDataItem");
            while (items.hasNext()) {
                Object itemId = ((Row) items.next()).get("CONFIG_DATA_ITEM_ID");
                // The matching value row is taken by item id from the DataObject already fetched,
                // not by a new query.
                Row dataRow = itemDO.getRow("ProfilePayloadItemData", new Criteria(Column.getColumn("ProfilePayloadItemData", "CONFIG_DATA_ITEM_ID"), itemId, QueryConstants.EQUAL));
                JSONObject item = dataRow == null ? new JSONObject() : new JSONObject((String) dataRow.get("PAYLOAD_DATA"));
                // payload_id is put last, so it replaces any payload_id found in the stored
                // values.
                item.put("payload_id", itemId);
                payloadItems.put(item);
            }
            return new JSONObject().put("isSuccessfull", true).put("payloaditems", payloadItems);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Modern] [Configuration] : Cannot read the collection of " + request, ex);
            return failure();
        }
    }

    /**
     * What msg_header.operation asks of the profile utilities for the filters' customer:
     * "bindpolicytemplate" the directory bind template msg_body.BIND_POLICY_ID,
     * "apppermissions" the app permission configuration msg_body.APP_PERMISSION_CONFIG_ID with
     * its permissions and Apple events, each with whether it is allowed.
     */
    public JSONObject getProfileUtilDetails(JSONObject request) {
        try {
            JSONObject header = request.getJSONObject("msg_header");
            JSONObject body = request.getJSONObject("msg_body");
            Long customerId = header.getJSONObject("filters").getLong("customer_id");
            String operation = header.getString("operation");
            // Operations match without regard to case; for example, "AppPermissions" goes to the
            // second branch.
            if (operation.equalsIgnoreCase("bindpolicytemplate")) {
                return new DirectoryTemplateHandler().getDirectoryTemplate(body.getLong("BIND_POLICY_ID"), customerId);
            }
            if (operation.equalsIgnoreCase("apppermissions")) {
                // Matching on the customer as well as the id means another customer's
                // configuration finds no row. The null row then fails and the catch answers
                // failure.
                Criteria criteria = new Criteria(Column.getColumn("MacAppPermissionConfig", "APP_PERMISSION_CONFIG_ID"), body.getLong("APP_PERMISSION_CONFIG_ID"), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("MacAppPermissionConfig", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                Row configRow = DataAccess.get("MacAppPermissionConfig", criteria).getFirstRow("MacAppPermissionConfig");
                JSONObject config = new JSONObject((String) configRow.get("CONFIG_DATA"));
                JSONObject details = appPermission(config);
                JSONArray appleEvents = new JSONArray();
                JSONArray storedEvents = config.optJSONArray("appleevents");
                // A missing appleevents array leaves the answer's list empty instead of failing.
                // The permissions loop below does the same.
                for (int i = 0; storedEvents != null && i < storedEvents.length(); i++) {
                    JSONObject event = appPermission(storedEvents.getJSONObject(i));
                    // static_code_validation counts as true only for true or "true". A missing key
                    // becomes the text null and so false.
                    event.put("STATIC_CODE_VALIDATION", Boolean.parseBoolean(String.valueOf(storedEvents.getJSONObject(i).opt("static_code_validation"))));
                    appleEvents.put(event);
                }
                details.put("appleevents", appleEvents);
                JSONArray permissions = new JSONArray();
                JSONArray storedPermissions = config.optJSONArray("permissions");
                for (int i = 0; storedPermissions != null && i < storedPermissions.length(); i++) {
                    JSONObject permission = storedPermissions.getJSONObject(i);
                    // Each permission answers only its group name and whether it is allowed; the
                    // other stored fields are dropped.
                    permissions.put(new JSONObject().put("group_name", permission.opt("group_name")).put("allowed", isAllowed(permission)));
                }
                details.put("permissions", permissions);
                return details;
            }
            // Any other operation is logged and answered as failure.
            LOGGER.log(Level.WARNING, "[Modern] [Configuration] : No profile utility {0}", operation);
            return failure();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Modern] [Configuration] : Cannot read the profile utility of " + request, ex);
            return failure();
        }
    }

    /** The identifier, installation path, code requirement and whether it is allowed, as the profile utilities answer them. */
    private static JSONObject appPermission(JSONObject stored) {
        return new JSONObject().put("IDENTIFIER", stored.optString("identifier")).put("INSTALLATION_PATH", stored.optString("installation_path"))
                .put("CODE_REQUIREMENT", stored.optString("code_requirement")).put("allowed", isAllowed(stored));
    }

    private static boolean isAllowed(JSONObject stored) {
        // Both sides go through String.valueOf, so a grant state stored as a number or as its text
        // matches alike, and a missing one never matches.
        return String.valueOf(PermissionConfigDataHandler.APP_PERMISSION_GRANT_STATE_ALLOWED).equals(String.valueOf(stored.opt("grant_state")));
    }

    /**
     * The app permission configuration of CUSTOMER_ID for the app the request describes
     * (identifier, code_requirement, installation_path, permissions, appleevents ...): the one
     * kept for that app, updated, or a new one; answers its APP_PERMISSION_CONFIG_ID.
     */
    public JSONObject getAppPermissionIdDriver(JSONObject request) {
        try {
            Long customerId = request.getLong("CUSTOMER_ID");
            // The request is copied and its id keys are removed, so CONFIG_DATA keeps only the
            // app's description.
            JSONObject config = new JSONObject(request.toMap());
            for (String key : new String[]{"CUSTOMER_ID", "USER_ID", "APP_PERMISSION_CONFIG_ID"}) {
                config.remove(key);
            }
            Criteria criteria = new Criteria(Column.getColumn("MacAppPermissionConfig", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MacAppPermissionConfig", "IDENTIFIER"), config.optString("identifier"), QueryConstants.EQUAL));
            DataObject configDO = DataAccess.get("MacAppPermissionConfig", criteria);
            Row configRow = configDO.getFirstRow("MacAppPermissionConfig");
            // getFirstRow answers null when nothing matched, and that is what selects the add
            // branch.
            if (configRow == null) {
                configRow = new Row("MacAppPermissionConfig");
                configRow.set("CUSTOMER_ID", customerId);
                configRow.set("IDENTIFIER", config.optString("identifier"));
                configRow.set("CONFIG_DATA", config.toString());
                configDO.addRow(configRow);
                DataAccess.add(configDO);
            } else {
                configRow.set("CONFIG_DATA", config.toString());
                configDO.updateRow(configRow);
                DataAccess.update(configDO);
            }
            // The id is read from the row after the write in either branch.
            return new JSONObject().put("isSuccessfull", true).put("APP_PERMISSION_CONFIG_ID", configRow.get("APP_PERMISSION_CONFIG_ID"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Modern] [Configuration] : Cannot keep the app permission configuration of " + request, ex);
            return failure();
        }
    }

    /**
     * A new collection of the profile, made its current one, with the body's payloads (payloads:
     * payload name to an array of items); answers the profile_id and collection_id.
     */
    private JSONObject addProfileVersion(Long profileId, Long customerId, Long userId, JSONObject body) throws Exception {
        // One timestamp serves as both the creation time and the modified time of the new
        // collection.
        long now = System.currentTimeMillis();
        DataObject collectionDO = new WritableDataObject();
        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", body.getString("profile_name"));
        collectionRow.set("CREATION_TIME", now);
        collectionRow.set("MODIFIED_TIME", now);
        collectionDO.addRow(collectionRow);
        // The collection goes to ProfileFacade with the profile and customer, and the id it
        // returns is used for every payload item below.
        Long collectionId = ProfileFacade.addRecentProfileCollection(collectionDO, profileId, customerId);

        JSONObject payloads = body.getJSONObject("payloads");
        ProfileFacade profileFacade = new ProfileFacade();
        for (String payloadName : payloads.keySet()) {
            JSONArray items = payloads.getJSONArray(payloadName);
            // Each id is paired with the item at the same index, so this relies on addPayloadItems
            // answering the CONFIG_DATA_ITEM_ID list in the order of items. The console JSON of
            // item i becomes the stored values of id i.
            List<Long> itemIds = (List<Long>) profileFacade.addPayloadItems(profileId, collectionId, customerId, userId, payloadName, items, false).get("CONFIG_DATA_ITEM_ID");
            DataObject dataDO = new WritableDataObject();
            for (int i = 0; i < itemIds.size(); i++) {
                Row dataRow = new Row("ProfilePayloadItemData");
                dataRow.set("CONFIG_DATA_ITEM_ID", itemIds.get(i));
                dataRow.set("PAYLOAD_DATA", items.getJSONObject(i).toString());
                dataDO.addRow(dataRow);
            }
            // Value rows are added once per payload, after all of that payload's items exist.
            DataAccess.add(dataDO);
        }
        LOGGER.log(Level.INFO, "[Modern] [Configuration] : Profile {0} has collection {1} with payloads {2}", new Object[]{profileId, collectionId, payloads.keySet()});
        // Create and modify both answer through here, so their answers have the same shape.
        return new JSONObject().put("isSuccessfull", true).put("profile_id", profileId).put("collection_id", collectionId);
    }

    /** The profile of the collection; COM0008 when it is no profile's. */
    private static Long getProfileId(Long collectionId) throws Exception {
        Object profileId = DataAccess.get("ProfileToCollection", new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL))
                .getFirstValue("ProfileToCollection", "PROFILE_ID");
        // getFirstValue answers null when no row links the collection. That becomes the COM0008
        // error, which the calling method's catch answers as failure.
        if (profileId == null) {
            throw new APIHTTPException("COM0008", new Object[]{"collection_id - " + collectionId});
        }
        return (Long) profileId;
    }

    private static JSONObject failure() {
        // Every failed request gets only this answer, with no error code or message.
        return new JSONObject().put("isSuccessfull", false);
    }
}
