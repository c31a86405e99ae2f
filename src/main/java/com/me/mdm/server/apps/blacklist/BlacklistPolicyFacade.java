/*
 * Answers the blocklist API's read requests by querying the app group, installed app, blocklist
 * status and resource tables and shaping the rows into JSON. Every request first resolves its
 * customer, where an id of -1 means the default customer. Requests naming one app group by path go
 * through appGroupOfPath, which treats another customer's group as not found; the two tree
 * requests share devicesOfAppGroups. The private readers installedDevices, statusRows and
 * deviceNames are shared by the public methods, and installedDevices and deviceNames stop early on
 * empty input. Read failures are logged and surface as COM0004 through failure, except in
 * getBlacklistingStatus, which throws SyMException.
 */
package com.me.mdm.server.apps.blacklist;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.blacklist.constants.BlackListWhiteListConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inventory apps of the API and their block list: the customer's apps found on its devices (app groups,
 * MdAppGroupDetails, with the devices that have one of their versions, MdInstalledAppResourceRel), and the
 * block list state of each app on each device (BlacklistAppCollectionStatus). The path gives the app group
 * as app_id; the tree requests give app_group_ids in the body.
 * The tree shows only the callers of this facade; the answers are its plainest working form.
 */
public class BlacklistPolicyFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    /** The customer's apps: each app group with its name, identifier, platform and the devices that have it. */
    public JSONObject getAppSummary(JSONObject request) {
        Long customerId = customer(request);
        JSONArray apps = new JSONArray();
        try {
            Iterator rows = DataAccess.get("MdAppGroupDetails", new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).getRows("MdAppGroupDetails");
            while (rows.hasNext()) {
                Row group = (Row) rows.next();
                JSONObject app = appGroup(group);
                // The device count is the number of distinct device ids in the installed map, so a
                // device holding two versions of the app counts once.
                Set<Long> devices = installedDevices((Long) group.get("APP_GROUP_ID")).keySet();
                app.put("device_count", devices.size());
                // This counts status rows, not devices: a device blocklisted in both scope 0 and
                // scope 1 adds 2. Each app costs up to four queries here (three in
                // installedDevices, one in statusRows).
                app.put("blocklisted_device_count", statusRows((Long) group.get("APP_GROUP_ID")).size());
                apps.put(app);
            }
        } catch (Exception ex) {
            throw failure("Cannot read the inventory apps", ex);
        }
        return new JSONObject().put("apps", apps);
    }

    /** The devices that have the app group of the path (app_id), each with the version it has. */
    public JSONObject getInvDeviceAppDetails(JSONObject request) {
        Row group = appGroupOfPath(request);
        JSONArray devices = new JSONArray();
        try {
            Map<Long, String> installed = installedDevices((Long) group.get("APP_GROUP_ID"));
            // A device without a Resource row gets a null name, and org.json drops a key put with
            // null, so its entry has no device_name.
            Map<Long, String> names = deviceNames(installed.keySet());
            for (Map.Entry<Long, String> device : installed.entrySet()) {
                devices.put(new JSONObject().put("device_id", device.getKey()).put("device_name", names.get(device.getKey())).put("app_version", device.getValue()));
            }
        } catch (Exception ex) {
            throw failure("Cannot read the devices of the app", ex);
        }
        return appGroup(group).put("devices", devices);
    }

    /** The app group of the path (app_id) with the number of devices it is block listed on, by status. */
    public JSONObject getBlacklistedAppDetails(JSONObject request) {
        Row group = appGroupOfPath(request);
        JSONObject app = appGroup(group);
        try {
            JSONObject byStatus = new JSONObject();
            List<Row> rows = statusRows((Long) group.get("APP_GROUP_ID"));
            for (Row row : rows) {
                // A null STATUS becomes the key "null"; optInt gives 0 for a key not yet seen, so
                // statuses 1, 1, 6 end as {"1":2,"6":1}.
                String status = String.valueOf(row.get("STATUS"));
                byStatus.put(status, byStatus.optInt(status) + 1);
            }
            // Like the summary, this counts one row per device and scope.
            app.put("blocklisted_device_count", rows.size());
            app.put("status_count", byStatus);
        } catch (Exception ex) {
            throw failure("Cannot read the block list of the app", ex);
        }
        return app;
    }

    /**
     * The block list state of the app group of the path (app_id) on each device: status, scope,
     * collection and time. An app group that is not the customer's is refused (SyMException 404).
     */
    public JSONObject getBlacklistingStatus(JSONObject request) throws SyMException {
        Row group;
        try {
            // Any APIHTTPException from the lookup becomes 404, including the COM0004 that failure
            // returns when the read itself fails.
            group = appGroupOfPath(request);
        } catch (APIHTTPException ex) {
            throw new SyMException(404, ex.getErrorMessage());
        }
        JSONArray devices = new JSONArray();
        try {
            List<Row> rows = statusRows((Long) group.get("APP_GROUP_ID"));
            // The set removes duplicates so each device's name is read once, even when it has rows
            // in two scopes.
            Set<Long> ids = new LinkedHashSet<>();
            for (Row row : rows) {
                ids.add((Long) row.get("RESOURCE_ID"));
            }
            Map<Long, String> names = deviceNames(ids);
            // Devices are listed per status row, in read order, so a device blocklisted in two
            // scopes appears twice.
            for (Row row : rows) {
                devices.put(new JSONObject().put("device_id", row.get("RESOURCE_ID")).put("device_name", names.get((Long) row.get("RESOURCE_ID")))
                        .put("status", row.get("STATUS")).put("scope", row.get("SCOPE")).put("collection_id", row.get("COLLECTION_ID")).put("updated_time", row.get("UPDATED_TIME")));
            }
        } catch (Exception ex) {
            throw new SyMException(500, "Cannot read the block list status", ex);
        }
        return appGroup(group).put("devices", devices);
    }

    /** The customer's block list at a glance: apps found, apps block listed, devices with a block listed app. */
    public JSONObject getBlacklistDashboardData(JSONObject request) {
        Long customerId = customer(request);
        JSONObject dashboard = new JSONObject();
        try {
            List<Long> groups = appGroupIds(customerId);
            Set<Long> blocklistedApps = new LinkedHashSet<>();
            Set<Long> devices = new LinkedHashSet<>();
            // Without app groups the IN query is skipped and all three counts stay 0.
            if (!groups.isEmpty()) {
                Iterator rows = DataAccess.get("BlacklistAppCollectionStatus", new Criteria(Column.getColumn("BlacklistAppCollectionStatus", "APP_GROUP_ID"), groups.toArray(), QueryConstants.IN)).getRows("BlacklistAppCollectionStatus");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // The sets collapse rows: an app blocklisted on many devices counts once in
                    // blocklisted_apps, and a device with many blocklisted apps once in the device
                    // count.
                    blocklistedApps.add((Long) row.get("APP_GROUP_ID"));
                    devices.add((Long) row.get("RESOURCE_ID"));
                }
            }
            dashboard.put("total_apps", groups.size());
            dashboard.put("blocklisted_apps", blocklistedApps.size());
            dashboard.put("devices_with_blocklisted_apps", devices.size());
        } catch (Exception ex) {
            throw failure("Cannot read the block list dashboard", ex);
        }
        return dashboard;
    }

    /**
     * The devices for the body's app groups (app_group_ids): with treeType 1 those that have one of the apps,
     * otherwise those the apps are block listed on.
     */
    public JSONObject getDeviceTreeDataForAppGroups(JSONObject request, int treeType) {
        // Throws COM0005 or COM0008 before any name is read when the body's app group ids are
        // missing or not the customer's.
        Set<Long> deviceIds = devicesOfAppGroups(request, treeType);
        JSONArray devices = new JSONArray();
        try {
            for (Map.Entry<Long, String> device : deviceNames(deviceIds).entrySet()) {
                devices.put(new JSONObject().put("device_id", device.getKey()).put("device_name", device.getValue()));
            }
        } catch (Exception ex) {
            throw failure("Cannot read the device tree", ex);
        }
        return new JSONObject().put("devices", devices);
    }

    /** The customer's groups holding a device of the device tree for the body's app groups (see getDeviceTreeDataForAppGroups). */
    public JSONObject getGroupTreeDataForAppGroups(JSONObject request, int treeType) {
        Set<Long> deviceIds = devicesOfAppGroups(request, treeType);
        JSONArray groups = new JSONArray();
        try {
            Set<Long> groupIds = new LinkedHashSet<>();
            if (!deviceIds.isEmpty()) {
                // Group memberships of every device found; a device in two groups adds both, and
                // the set keeps each group once.
                Iterator rows = DataAccess.get("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), deviceIds.toArray(), QueryConstants.IN)).getRows("CustomGroupMemberRel");
                while (rows.hasNext()) {
                    groupIds.add((Long) ((Row) rows.next()).get("GROUP_RESOURCE_ID"));
                }
            }
            // deviceNames reads names from Resource by id, so it serves for group names as well.
            for (Map.Entry<Long, String> group : deviceNames(groupIds).entrySet()) {
                groups.put(new JSONObject().put("group_id", group.getKey()).put("group_name", group.getValue()));
            }
        } catch (Exception ex) {
            throw failure("Cannot read the group tree", ex);
        }
        return new JSONObject().put("groups", groups);
    }

    private Set<Long> devicesOfAppGroups(JSONObject request, int treeType) {
        Long customerId = customer(request);
        JSONObject body = request.optJSONObject("msg_body");
        // The ids come from msg_body; a missing body, a missing array and an empty array all give
        // COM0005.
        JSONArray given = body == null ? null : body.optJSONArray(BlackListWhiteListConstants.ApiConstants.APP_GROUP_IDS);
        if (given == null || given.isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{BlackListWhiteListConstants.ApiConstants.APP_GROUP_IDS});
        }
        Set<Long> devices = new LinkedHashSet<>();
        try {
            List<Long> ownGroups = appGroupIds(customerId);
            for (int i = 0; i < given.length(); i++) {
                // A value that is not a number throws JSONException here, which the generic catch
                // turns into COM0004.
                Long appGroupId = given.getLong(i);
                // The first id that is not one of the customer's app groups refuses the whole
                // request with COM0008, discarding any devices already gathered.
                if (!ownGroups.contains(appGroupId)) {
                    throw new APIHTTPException("COM0008", new Object[]{appGroupId});
                }
                // treeType 1 selects devices that have the app installed; every other value
                // selects devices with a blocklist status row for it.
                if (treeType == 1) {
                    devices.addAll(installedDevices(appGroupId).keySet());
                } else {
                    for (Row row : statusRows(appGroupId)) {
                        devices.add((Long) row.get("RESOURCE_ID"));
                    }
                }
            }
        } catch (APIHTTPException ex) {
            // Rethrown as is so COM0008 is not replaced by the generic COM0004 below.
            throw ex;
        } catch (Exception ex) {
            throw failure("Cannot read the devices of the app groups", ex);
        }
        return devices;
    }

    private static Long customer(JSONObject request) {
        Long customerId = APIUtil.optCustomerID(request);
        // -1 from optCustomerID means the request carries no customer id.
        return customerId == -1L ? CustomerInfoUtil.getInstance().getDefaultCustomer() : customerId;
    }

    /** The customer's app group named by the path (app_id); another's or none is not found (COM0008). */
    private Row appGroupOfPath(JSONObject request) {
        Long appGroupId = APIUtil.getResourceID(request, "app_id");
        Row group = null;
        try {
            // Filtering on the customer too makes another customer's app group look exactly like a
            // missing one.
            DataObject dataObject = DataAccess.get("MdAppGroupDetails", new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customer(request), QueryConstants.EQUAL)));
            group = dataObject.isEmpty() ? null : dataObject.getFirstRow("MdAppGroupDetails");
        } catch (Exception ex) {
            throw failure("Cannot read the app " + appGroupId, ex);
        }
        if (group == null) {
            throw new APIHTTPException("COM0008", new Object[]{appGroupId});
        }
        return group;
    }

    private static JSONObject appGroup(Row group) {
        // Columns that are null are left out of the JSON, because org.json removes a key put with
        // null.
        return new JSONObject().put("app_id", group.get("APP_GROUP_ID")).put("app_name", group.get("GROUP_DISPLAY_NAME"))
                .put("identifier", group.get("IDENTIFIER")).put("platform_type", group.get("PLATFORM_TYPE"));
    }

    private static List<Long> appGroupIds(Long customerId) throws Exception {
        List<Long> ids = new ArrayList<>();
        Iterator rows = DataAccess.get("MdAppGroupDetails", new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).getRows("MdAppGroupDetails");
        while (rows.hasNext()) {
            ids.add((Long) ((Row) rows.next()).get("APP_GROUP_ID"));
        }
        return ids;
    }

    /** The devices that have a version of the app group, with the version. */
    private static Map<Long, String> installedDevices(Long appGroupId) throws Exception {
        // Built in three reads: the app ids of the group, their versions, then the devices that
        // have any of those app ids.
        Map<Long, String> devices = new LinkedHashMap<>();
        Map<Long, String> versions = new HashMap<>();
        Iterator apps = DataAccess.get("MdAppToGroupRel", new Criteria(Column.getColumn("MdAppToGroupRel", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)).getRows("MdAppToGroupRel");
        while (apps.hasNext()) {
            // Each app id starts with a null version, which stays if MdAppDetails has no row for
            // it.
            versions.put((Long) ((Row) apps.next()).get("APP_ID"), null);
        }
        if (versions.isEmpty()) {
            // An app group with no app ids returns before the IN queries, which would otherwise
            // get an empty list.
            return devices;
        }
        Iterator details = DataAccess.get("MdAppDetails", new Criteria(Column.getColumn("MdAppDetails", "APP_ID"), versions.keySet().toArray(), QueryConstants.IN)).getRows("MdAppDetails");
        while (details.hasNext()) {
            Row row = (Row) details.next();
            versions.put((Long) row.get("APP_ID"), (String) row.get("APP_VERSION"));
        }
        Iterator installed = DataAccess.get("MdInstalledAppResourceRel", new Criteria(Column.getColumn("MdInstalledAppResourceRel", "APP_ID"), versions.keySet().toArray(), QueryConstants.IN)).getRows("MdInstalledAppResourceRel");
        while (installed.hasNext()) {
            Row row = (Row) installed.next();
            // A device holding two versions keeps the one from the last row read, while keeping
            // its first insertion position.
            devices.put((Long) row.get("RESOURCE_ID"), versions.get((Long) row.get("APP_ID")));
        }
        return devices;
    }

    /**
     * Every status row of the app group, across all devices and scopes, in read order.
     */
    private static List<Row> statusRows(Long appGroupId) throws Exception {
        List<Row> rows = new ArrayList<>();
        Iterator iterator = DataAccess.get("BlacklistAppCollectionStatus", new Criteria(Column.getColumn("BlacklistAppCollectionStatus", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)).getRows("BlacklistAppCollectionStatus");
        while (iterator.hasNext()) {
            rows.add((Row) iterator.next());
        }
        return rows;
    }

    /** The names of the resources (devices or groups), by id. */
    private static Map<Long, String> deviceNames(Set<Long> resourceIds) throws Exception {
        Map<Long, String> names = new LinkedHashMap<>();
        // An empty id set returns an empty map without querying.
        if (resourceIds.isEmpty()) {
            return names;
        }
        Iterator rows = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)).getRows("Resource");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            names.put((Long) row.get("RESOURCE_ID"), (String) row.get("NAME"));
        }
        return names;
    }

    /**
     * The cause is only logged; the caller gets the bare COM0004 code, so the message never
     * reaches the API response.
     */
    private static APIHTTPException failure(String message, Exception ex) {
        LOGGER.log(Level.SEVERE, message, ex);
        return new APIHTTPException("COM0004");
    }
}
