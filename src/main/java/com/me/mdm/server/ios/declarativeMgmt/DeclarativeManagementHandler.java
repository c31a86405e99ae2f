package com.me.mdm.server.ios.declarativeMgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.notification.NotificationHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declarative device management (DDM) data of Apple devices: the payloads a device reports in its
 * client capabilities (DeviceToDDMClientCapabilities / DDMSupportedPayloads), the server token of
 * the device's status declaration, the custom declarations deployed to a device as profiles
 * (CollnToResources, RecentProfileForResource, Profile, CfgDataToCollection, ConfigDataItem,
 * PayloadTypeDetails) and the DeclarativeManagement sync commands.
 * The status declaration's server token is a digest of the status items the device supports, so it
 * changes exactly when the status subscription declaration the server builds for it changes.
 */
public class DeclarativeManagementHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMDeclarativeMgmtLogger");

    /** Declaration categories of DDMSupportedPayloads.SUPPORTED_PAYLOAD_DECLARATION_TYPE; 5 is the status items. */
    public static final Map<String, Integer> DECLARATION_CATEGORY_TYPES = new HashMap<String, Integer>() {{
        put("activations", 1);
        put("configurations", 2);
        put("assets", 3);
        put("management", 4);
        put("status-items", 5);
    }};

    /**
     * Query over the custom declarations deployed to the resource: its CollnToResources rows joined
     * with the recent profile of each collection, the profile, and the declaration payload of the
     * collection's configuration. The optional criteria is added to the resource criteria.
     */
    public SelectQuery getCustomDDMSelectQuery(Long resourceId, Criteria optCri) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("CollnToResources"));
        selectQuery.addJoin(new Join("CollnToResources", "RecentProfileForResource", new String[]{"COLLECTION_ID", "RESOURCE_ID"}, new String[]{"COLLECTION_ID", "RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("RecentProfileForResource", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ConfigDataItem", "PayloadTypeDetails", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("CollnToResources", "*"));
        selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Profile", "*"));
        selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ConfigDataItem", "*"));
        selectQuery.addSelectColumn(Column.getColumn("PayloadTypeDetails", "*"));
        Criteria criteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        if (optCri != null) {
            criteria = criteria.and(optCri);
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("CollnToResources", "APPLIED_TIME"), false));
        return selectQuery;
    }

    /**
     * The declaration with this identifier among the custom declarations of the resource: its
     * identifier, the applied time as server token, the declaration type and the stored payload.
     * Empty when the resource has no such declaration.
     */
    public JSONObject getDDMCustomDeclarationResponseJSON(Long resourceId, String identifier) {
        JSONObject declaration = new JSONObject();
        try {
            Criteria identifierCri = new Criteria(Column.getColumn("Profile", "PROFILE_PAYLOAD_IDENTIFIER"), identifier, QueryConstants.EQUAL);
            DataObject dataObject = MDMUtil.getPersistence().get(getCustomDDMSelectQuery(resourceId, identifierCri));
            if (dataObject.isEmpty()) {
                LOGGER.log(Level.INFO, "No custom declaration {0} for resource {1}", new Object[]{identifier, resourceId});
                return declaration;
            }
            Row collnRow = dataObject.getFirstRow("CollnToResources");
            Row payloadRow = dataObject.getFirstRow("PayloadTypeDetails");
            declaration.put("Identifier", identifier);
            declaration.put("ServerToken", String.valueOf(collnRow.get("APPLIED_TIME")));
            declaration.put("Type", payloadRow.get("PAYLOAD_TYPE"));
            Object payload = payloadRow.get("PAYLOAD_DATA");
            declaration.put("Payload", payload == null ? new JSONObject() : new JSONObject(payload.toString()));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while building the custom declaration " + identifier + " for resource " + resourceId, ex);
        }
        return declaration;
    }

    /** True when the collection's configuration carries a declaration payload, i.e. it is a custom DDM profile. */
    public boolean isDDMCustomConfigProfileFromCollnId(Long collnId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("CfgDataToCollection"));
        selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ConfigDataItem", "PayloadTypeDetails", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("PayloadTypeDetails", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collnId, QueryConstants.EQUAL));
        return !MDMUtil.getPersistence().get(selectQuery).isEmpty();
    }

    /** The resources of the list that reported DDM client capabilities, in the list's order. */
    public ArrayList<Long> getApplicableDDMResourceList(List resourceIDList) throws Exception {
        ArrayList<Long> applicable = new ArrayList<Long>();
        if (resourceIDList == null || resourceIDList.isEmpty()) {
            return applicable;
        }
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DeviceToDDMClientCapabilities"));
        selectQuery.addSelectColumn(Column.getColumn("DeviceToDDMClientCapabilities", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("DeviceToDDMClientCapabilities", "MANAGED_DEVICE_ID"), resourceIDList.toArray(), QueryConstants.IN));
        DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
        List<Long> capable = new ArrayList<Long>();
        for (Iterator iterator = dataObject.getRows("DeviceToDDMClientCapabilities"); iterator.hasNext(); ) {
            capable.add(Long.valueOf(String.valueOf(((Row) iterator.next()).get("MANAGED_DEVICE_ID"))));
        }
        for (Object resource : resourceIDList) {
            Long resourceId = Long.valueOf(String.valueOf(resource));
            if (capable.contains(resourceId) && !applicable.contains(resourceId)) {
                applicable.add(resourceId);
            }
        }
        return applicable;
    }

    /** Queues the DeclarativeManagement command of this name (SyncDeclarativeManagement, SyncCustomDeclarativeManagement) for the resources and wakes them. */
    public void pushAppleSyncDeclarativeManagementCommand(List resourceList, String commandName) {
        try {
            if (resourceList == null || resourceList.isEmpty()) {
                return;
            }
            Long commandId = DeviceCommandRepository.getInstance().addCommand(commandName);
            DeviceCommandRepository.getInstance().assignCommandToDevices(commandId, resourceList);
            NotificationHandler.getInstance().SendNotification(resourceList, 1);
            LOGGER.log(Level.INFO, "{0} command queued for resources {1}", new Object[]{commandName, resourceList});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while pushing " + commandName + " for " + resourceList, ex);
        }
    }

    /** True when the device has no client capabilities recorded yet. */
    public boolean checkIfNewlyAddedClientCapabilitiesForDevice(Long resourceId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DeviceToDDMClientCapabilities", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL);
        return MDMUtil.getPersistence().get("DeviceToDDMClientCapabilities", criteria).isEmpty();
    }

    /**
     * Replaces the device's recorded supported payloads with those of the report: keys are the
     * declaration categories (activations, configurations, assets, management, status-items), values
     * arrays of payload names. Payload names are added to DDMSupportedPayloads when new.
     */
    public void addOrUpdateDDMSupportedPayloadsForDevice(Long resourceId, JSONObject supportedClientCapabilities, boolean isNewlyAddedClientCapabilities) throws Exception {
        if (!isNewlyAddedClientCapabilities) {
            MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("DeviceToDDMClientCapabilities", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL));
        }
        if (supportedClientCapabilities == null) {
            return;
        }
        DataObject payloadsDO = MDMUtil.getPersistence().get("DDMSupportedPayloads", (Criteria) null);
        DataObject deviceDO = MDMUtil.getPersistence().constructDataObject();
        List<Long> addedIds = new ArrayList<Long>();
        for (String category : supportedClientCapabilities.keySet()) {
            Integer type = DECLARATION_CATEGORY_TYPES.get(category);
            JSONArray names = supportedClientCapabilities.optJSONArray(category);
            if (type == null || names == null) {
                continue;
            }
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                Criteria nameCri = new Criteria(Column.getColumn("DDMSupportedPayloads", "SUPPORTED_PAYLOAD_DECLARATION_NAME"), name, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("DDMSupportedPayloads", "SUPPORTED_PAYLOAD_DECLARATION_TYPE"), type, QueryConstants.EQUAL));
                Row payloadRow = payloadsDO.getRow("DDMSupportedPayloads", nameCri);
                if (payloadRow == null) {
                    DataObject newPayloadDO = MDMUtil.getPersistence().constructDataObject();
                    payloadRow = new Row("DDMSupportedPayloads");
                    payloadRow.set("SUPPORTED_PAYLOAD_DECLARATION_NAME", name);
                    payloadRow.set("SUPPORTED_PAYLOAD_DECLARATION_TYPE", type);
                    newPayloadDO.addRow(payloadRow);
                    newPayloadDO = MDMUtil.getPersistence().add(newPayloadDO);
                    payloadRow = newPayloadDO.getFirstRow("DDMSupportedPayloads");
                    payloadsDO.addRow(payloadRow);
                }
                Long payloadId = Long.valueOf(String.valueOf(payloadRow.get("SUPPORTED_PAYLOAD_ID")));
                if (!addedIds.contains(payloadId)) {
                    addedIds.add(payloadId);
                    Row deviceRow = new Row("DeviceToDDMClientCapabilities");
                    deviceRow.set("MANAGED_DEVICE_ID", resourceId);
                    deviceRow.set("SUPPORTED_PAYLOAD_ID", payloadId);
                    deviceDO.addRow(deviceRow);
                }
            }
        }
        if (!deviceDO.isEmpty()) {
            MDMUtil.getPersistence().add(deviceDO);
        }
    }

    /**
     * Server token of the device's status subscription declaration: a digest of the sorted names of
     * the status items the device supports ("1" when the digest can't be made).
     */
    public String getDeclarationServerTokenForDevice(Long resourceId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("DeviceToDDMClientCapabilities"));
            selectQuery.addJoin(new Join("DeviceToDDMClientCapabilities", "DDMSupportedPayloads", new String[]{"SUPPORTED_PAYLOAD_ID"}, new String[]{"SUPPORTED_PAYLOAD_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("DeviceToDDMClientCapabilities", "*"));
            selectQuery.addSelectColumn(Column.getColumn("DDMSupportedPayloads", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("DeviceToDDMClientCapabilities", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("DDMSupportedPayloads", "SUPPORTED_PAYLOAD_DECLARATION_TYPE"), 5, QueryConstants.EQUAL)));
            DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
            TreeSet<String> names = new TreeSet<String>();
            for (Iterator iterator = dataObject.getRows("DDMSupportedPayloads"); iterator.hasNext(); ) {
                names.add(String.valueOf(((Row) iterator.next()).get("SUPPORTED_PAYLOAD_DECLARATION_NAME")));
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.join(",", names).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                token.append(String.format("%02x", digest[i]));
            }
            return token.toString();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while getting the declaration server token for resource " + resourceId, ex);
            return "1";
        }
    }

    /** The SyncTokens of a DeclarativeManagement command: the declarations token and its time stamp (UTC, ISO 8601). */
    public JSONObject getSyncTokens(String declarationsToken, Date timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject syncTokens = new JSONObject();
        syncTokens.put("DeclarationsToken", declarationsToken);
        syncTokens.put("Timestamp", format.format(timestamp));
        JSONObject data = new JSONObject();
        data.put("SyncTokens", syncTokens);
        return data;
    }
}
