/*
 * Records each listed device against a compliance profile in ComplianceToResource, then passes the
 * profile's collection to ProfileAssociateHandler for distribution to those devices.
 * associateComplianceToDevices does both steps in that order. Existing rows are updated one at a
 * time, and new rows are batched into a single add. The association Properties are built only
 * after all rows are stored. One shared instance is handed out by getInstance, and it keeps no
 * state beyond the logger.
 */
package com.me.mdm.server.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.server.mdm.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Distributes a compliance profile to devices: each device is recorded against the compliance
 * (ComplianceToResource, removed again when the device leaves management) and the compliance's
 * collection is associated with it.
 */
public class ComplianceDistributionHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMDeviceComplianceLogger");
    private static final ComplianceDistributionHandler INSTANCE = new ComplianceDistributionHandler();

    public static ComplianceDistributionHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Takes resource_list (the devices), compliance_id (the compliance profile, also profile_id),
     * collection_id, customer_id, user_id and user_name.
     */
    public void associateComplianceToDevices(JSONObject complianceJSON) throws Exception {
        // resource_list may be a List or a JSONArray; any other value gives an empty list, and the
        // method then returns at 64 after compliance_id and collection_id have already been read.
        List<Long> devices = toLongList(complianceJSON.get("resource_list"));
        Long complianceId = complianceJSON.getLong("compliance_id");
        Long collectionId = complianceJSON.getLong("collection_id");
        if (devices.isEmpty()) {
            return;
        }
        DataObject dataObject = DataAccess.constructDataObject();
        for (Long device : devices) {
            Criteria criteria = new Criteria(Column.getColumn("ComplianceToResource", "COMPLIANCE_ID"), complianceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ComplianceToResource", "RESOURCE_ID"), device, QueryConstants.EQUAL));
            DataObject existing = DataAccess.get("ComplianceToResource", criteria);
            // A device already recorded for this compliance keeps a single row: its collection id
            // and time are overwritten and saved at once, while new rows wait for the single add
            // at 85.
            Row row = existing.isEmpty() ? new Row("ComplianceToResource") : existing.getFirstRow("ComplianceToResource");
            row.set("COMPLIANCE_ID", complianceId);
            row.set("RESOURCE_ID", device);
            row.set("COLLECTION_ID", collectionId);
            row.set("ASSOCIATED_TIME", System.currentTimeMillis());
            if (existing.isEmpty()) {
                dataObject.addRow(row);
            } else {
                existing.updateRow(row);
                DataAccess.update(existing);
            }
        }
        if (!dataObject.isEmpty()) {
            DataAccess.add(dataObject);
        }

        HashMap<Long, Long> profileCollectionMap = new HashMap<>();
        // profile_id falls back to compliance_id, so compliance 101 with collection 202 gives the
        // map {101=202}.
        profileCollectionMap.put(complianceJSON.optLong("profile_id", complianceId), collectionId);
        Properties properties = new Properties();
        properties.put("profileCollectionMap", profileCollectionMap);
        properties.put("resourceList", devices);
        // Action 1 is the code ComplianceFacade passes when associating to groups (2 when
        // removing).
        properties.put("commandName", ProfileUtil.getInstance().getProfileCommand(5, 1));
        properties.put("customerId", complianceJSON.getLong("customer_id"));
        // false marks resourceList as device ids, where ComplianceFacade passes group ids with
        // true.
        properties.put("isGroup", false);
        if (complianceJSON.has("user_id")) {
            properties.put("loggedOnUser", complianceJSON.getLong("user_id"));
        }
        // optString with a null default skips the name when user_name is absent instead of
        // throwing.
        if (complianceJSON.optString("user_name", null) != null) {
            properties.put("loggedOnUserName", complianceJSON.getString("user_name"));
        }
        ProfileAssociateHandler.associateCollectionForResource(properties);
        LOGGER.log(Level.INFO, "Compliance {0} (collection {1}) associated to devices {2}", new Object[]{complianceId, collectionId, devices});
    }

    private List<Long> toLongList(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value instanceof List) {
            for (Object id : (List) value) {
                // Going through the string form accepts Integer, Long or numeric text; a
                // non-numeric entry throws NumberFormatException.
                ids.add(Long.valueOf(String.valueOf(id)));
            }
        } else if (value instanceof JSONArray) {
            ids.addAll(JSONUtil.getInstance().convertLongJSONArrayTOList((JSONArray) value));
        }
        return ids;
    }
}
