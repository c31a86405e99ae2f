/*
 * Reads and updates managed mobile devices through one lazily created shared instance. Most
 * lookups go through the private helpers deviceQuery, devices, column, group and count; these log
 * database errors and return null, an empty or partial map, or zero instead of throwing.
 * deviceQuery inner-joins ManagedDevice to Resource and left-joins ManagedDeviceExtn, so criteria
 * may name columns of all three tables. The class also keeps the registered device listeners and
 * passes device events to them. It writes pending DeprovisionHistory rows and queues wipe
 * commands, records check-out results, and permanently deletes retired devices. MANAGED_STATUS 2
 * is the only status treated as managed.
 */
package com.adventnet.sym.server.mdm.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mobile devices under management: ManagedDevice (UDID, PLATFORM_TYPE, AGENT_TYPE,
 * MANAGED_STATUS, AGENT_VERSION) with the device's name (ManagedDeviceExtn) and customer (Resource).
 */
public class ManagedDeviceHandler {

    private static Logger logger = Logger.getLogger("MDMLogger");

    /** ManagedDevice.MANAGED_STATUS of a managed device. */
    public static final int MANAGED = 2;

    /**
     * The shared instance, created on the first getInstance call while the class lock is held.
     */
    private static ManagedDeviceHandler handler = null;

    public static synchronized ManagedDeviceHandler getInstance() {
        if (handler == null) {
            handler = new ManagedDeviceHandler();
        }
        return handler;
    }

    /**
     * A copy-on-write list: each loop in invokeDeviceListeners walks the snapshot taken when it
     * began, so a listener added during an event does not disturb that pass.
     */
    private final List<ManagedDeviceListener> managedDeviceListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Registers the listener for the managed-device events. */
    public void addManagedDeviceListener(ManagedDeviceListener listener) {
        // No duplicate check is made, so a listener added twice is called twice for every event.
        managedDeviceListeners.add(listener);
    }

    /** Tells every registered listener of the event; a failing listener does not stop the others. */
    public void invokeDeviceListeners(DeviceEvent deviceEvent, DeviceEventType eventType) {
        // Listeners are called in the order they were registered, each on the calling thread.
        for (ManagedDeviceListener listener : managedDeviceListeners) {
            try {
                // Each event type calls exactly one listener method, and a type with no case calls
                // nothing. A null eventType throws inside the try, so it is logged once per
                // listener instead of being propagated.
                switch (eventType) {
                    case DEVICE_PRE_REGISTER: listener.devicePreRegister(deviceEvent); break;
                    case DEVICE_REGISTERED: listener.deviceRegistered(deviceEvent); break;
                    case DEVICE_MANAGED: listener.deviceManaged(deviceEvent); break;
                    case DEVICE_PRE_DELETE: listener.devicePreDelete(deviceEvent); break;
                    case DEVICE_DELETED: listener.deviceDeleted(deviceEvent); break;
                    case DEVICE_UNMANAGED: listener.deviceUnmanaged(deviceEvent); break;
                    case DEVICE_DETAILS_CHANGED: listener.deviceDetailChanged(deviceEvent); break;
                    case DEVICE_DEPROVISIONED: listener.deviceDeprovisioned(deviceEvent); break;
                    case DEVICE_PRE_USER_ASSIGNED: listener.devicePreUserAssigned(deviceEvent); break;
                    case DEVICE_USER_ASSIGNED: listener.userAssigned(deviceEvent); break;
                    case DEVICE_POST_SCAN: listener.devicePostScan(deviceEvent); break;
                }
            } catch (Exception ex) {
                // Only Exception is caught; an Error thrown by a listener still ends the loop and
                // reaches the caller.
                logger.log(Level.SEVERE, "Managed device listener " + listener.getClass().getName() + " failed for " + eventType, ex);
            }
        }
    }

    /**
     * Builds the base device query. The inner join drops ManagedDevice rows that have no Resource
     * row, and the left join keeps devices that have no ManagedDeviceExtn row. Selecting every
     * column lets callers read rows of all three tables from one DataObject.
     */
    private static SelectQuery deviceQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // A null criteria leaves the query unfiltered: every device of every customer and status.
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }

    /**
     * Returns null, not an empty DataObject, when the read fails. Callers that then call getRows
     * on the result without a check end in their own catch.
     */
    private static DataObject devices(Criteria criteria) {
        try {
            return SyMUtil.getPersistence().get(deviceQuery(criteria));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading managed devices", ex);
        }
        return null;
    }

    /**
     * IN criteria over ManagedDevice.RESOURCE_ID. A null list throws NullPointerException from
     * toArray, so most callers test for null or empty before calling this.
     */
    private static Criteria resourcesIn(List resourceIds) {
        return new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN);
    }

    /**
     * Matches MANAGED_STATUS 2, the MANAGED constant; devices in any other status are excluded
     * wherever this criteria is used.
     */
    private static Criteria managed() {
        return new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL);
    }

    public Long getResourceIDFromUDID(String udid) {
        return getResourceIDFromUDID(udid, null);
    }

    /** The device with the UDID (of the customer when given); null when there is none. */
    public Long getResourceIDFromUDID(String udid, Long customerID) {
        // The UDID must match exactly. With a customerID, the Resource.CUSTOMER_ID filter also
        // applies; that column is reachable because deviceQuery joins Resource.
        Criteria criteria = new Criteria(Column.getColumn("ManagedDevice", "UDID"), udid, QueryConstants.EQUAL);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        try {
            DataObject dataObject = devices(criteria);
            // If several devices share the UDID, the RESOURCE_ID of the first row is returned. No
            // sort column is set, so which row comes first is not fixed here.
            if (dataObject != null && !dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("ManagedDevice", "RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding device " + udid, ex);
        }
        return null;
    }

    /** The devices' UDIDs, by resource id. */
    public HashMap<Long, String> getResourceID_UDID(List resourceIds) {
        // Ids with no ManagedDevice row are absent from the map. A read failure inside column()
        // gives an empty or partial map, not an exception.
        HashMap<Long, String> udids = new HashMap<Long, String>();
        for (Map.Entry<Long, Object> entry : column(resourceIds, "UDID").entrySet()) {
            udids.put(entry.getKey(), (String) entry.getValue());
        }
        return udids;
    }

    public Map<Long, String> getResourceIdToUdidMap(List<Long> resourceIds, Long customerId) {
        return getResourceID_UDID(resourceIds);
    }

    /** The devices' ManagedDevice.PLATFORM_TYPE, by resource id. */
    public Map<Long, Integer> getResourceToPlatformMap(List resourceIds) {
        // A device whose PLATFORM_TYPE is null maps to null. Ids with no device row have no entry.
        Map<Long, Integer> platforms = new HashMap<Long, Integer>();
        for (Map.Entry<Long, Object> entry : column(resourceIds, "PLATFORM_TYPE").entrySet()) {
            platforms.put(entry.getKey(), (Integer) entry.getValue());
        }
        return platforms;
    }

    /** The devices grouped by platform: PLATFORM_TYPE to the set of their resource ids (a HashSet, as the action invokers take it). */
    public HashMap getPlatformBasedMemberId(List resourceIds) {
        // group() keys each device by platform, then each list is replaced by a HashSet. For
        // example, {1:[5,7], 2:[9]} becomes {1:{5,7}, 2:{9}}. Devices with a null PLATFORM_TYPE
        // land under a null key.
        HashMap byPlatform = group(column(resourceIds, "PLATFORM_TYPE"));
        byPlatform.replaceAll((platform, members) -> new java.util.HashSet((List) members));
        return byPlatform;
    }

    /** The devices grouped by agent: AGENT_TYPE to their resource ids. */
    public Map<Integer, List<Long>> getAgentType(List resourceIds) {
        // Uses the same grouping as getPlatformBasedMemberId but keeps lists. The raw HashMap from
        // group() is returned as Map<Integer, List<Long>> without a check.
        return group(column(resourceIds, "AGENT_TYPE"));
    }

    /**
     * The Android devices among these (of the customer, when given) by how they are managed: 9 the
     * Google-managed ones (AGENT_TYPE 9), 10 those managed through the product's own agent.
     */
    public Map<Integer, List<Long>> getAndroidResourceListOnMgmtType(List resourceIds, Long customerId) {
        Map<Integer, List<Long>> byMgmtType = new HashMap<Integer, List<Long>>();
        // Returns an empty map at once, so resourcesIn never sees a null or empty list.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return byMgmtType;
        }
        // Only rows with PLATFORM_TYPE 2 are read. The optional customer filter uses
        // Resource.CUSTOMER_ID from the join.
        Criteria criteria = resourcesIn(resourceIds).and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 2, QueryConstants.EQUAL));
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        DataObject dataObject = devices(criteria);
        // devices() returns null after a read failure; an empty map is returned then.
        if (dataObject == null) {
            return byMgmtType;
        }
        try {
            Iterator rows = dataObject.getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object agentType = row.get("AGENT_TYPE");
                // AGENT_TYPE 9 goes under key 9, and every other value, null included, goes under
                // key 10. For example, agent types 9, 12 and null give {9:[a], 10:[b, c]}.
                Integer mgmtType = agentType != null && ((Number) agentType).intValue() == 9 ? 9 : 10;
                List<Long> members = byMgmtType.get(mgmtType);
                if (members == null) {
                    members = new ArrayList<Long>();
                    byMgmtType.put(mgmtType, members);
                }
                members.add((Long) row.get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            // A failure part way through returns the groups built so far.
            logger.log(Level.WARNING, "Exception while grouping Android devices " + resourceIds, ex);
        }
        return byMgmtType;
    }

    /** Whether the Android device is managed as a work profile (MdDeviceInfo.IS_PROFILEOWNER). */
    public boolean isProfileOwner(Long resourceID) {
        try {
            // Only an IS_PROFILEOWNER value equal to Boolean.TRUE counts. A missing row, a null or
            // false flag, and a read error all give false.
            DataObject info = SyMUtil.getPersistence().get("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            return !info.isEmpty() && Boolean.TRUE.equals(info.getFirstValue("MdDeviceInfo", "IS_PROFILEOWNER"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the profile owner flag of " + resourceID, ex);
            return false;
        }
    }

    /** The devices among these that are managed as a work profile (MdDeviceInfo.IS_PROFILEOWNER). */
    public List<Long> getProfileOwnerList(List resourceIds) {
        List<Long> profileOwners = new ArrayList<Long>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return profileOwners;
        }
        try {
            // One IN query, with IS_PROFILEOWNER true tested in the database. Ids that have no
            // MdDeviceInfo row, or whose flag is not true, are absent from the result.
            Criteria criteria = new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("MdDeviceInfo", "IS_PROFILEOWNER"), true, QueryConstants.EQUAL));
            Iterator rows = SyMUtil.getPersistence().get("MdDeviceInfo", criteria).getRows("MdDeviceInfo");
            while (rows.hasNext()) {
                profileOwners.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the profile owner flag of " + resourceIds, ex);
        }
        return profileOwners;
    }

    /** Whether the device reported an agent version (ManagedDevice.AGENT_VERSION). */
    public Boolean isAgentVersionNotNull(Long resourceID) {
        // True only when the device row exists and AGENT_VERSION is non-null; an empty string
        // still counts. A missing device and a failed read both give false.
        return column(java.util.Collections.singletonList(resourceID), "AGENT_VERSION").get(resourceID) != null;
    }

    /**
     * Unlike the other readers, this throws a read error to its caller. It returns null when the
     * device has no MdDeviceInfo row and the first row otherwise.
     */
    private static Row deviceInfo(Long resourceID) throws Exception {
        DataObject info = SyMUtil.getPersistence().get("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        return info.isEmpty() ? null : info.getFirstRow("MdDeviceInfo");
    }

    /** Whether the device's OS version (MdDeviceInfo.OS_VERSION) is above the given one. */
    public Boolean isOsVersionGreaterThanForResource(Long resourceID, Float osVersion) {
        try {
            Row info = deviceInfo(resourceID);
            // The Float is turned into text before the VersionChecker comparison; for example,
            // 9.3f becomes "9.3". A missing row or a null OS_VERSION gives false before the
            // checker is called.
            return info != null && info.get("OS_VERSION") != null
                    && new com.adventnet.sym.server.mdm.util.VersionChecker().isGreater((String) info.get("OS_VERSION"), String.valueOf(osVersion));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the OS version of " + resourceID, ex);
            return false;
        }
    }

    /** Whether the Apple device is supervised and runs iOS 9.3 or later. */
    public Boolean isSupervisedAnd9_3Above(Long resourceID) throws Exception {
        // Read errors from deviceInfo propagate to the caller, unlike in the other version checks
        // here. IS_SUPERVISED must equal Boolean.TRUE; a null or false flag, a missing row or a
        // null OS_VERSION gives false before the version is compared with "9.3".
        Row info = deviceInfo(resourceID);
        return info != null && Boolean.TRUE.equals(info.get("IS_SUPERVISED")) && info.get("OS_VERSION") != null
                && new com.adventnet.sym.server.mdm.util.VersionChecker().isGreaterOrEqual((String) info.get("OS_VERSION"), "9.3");
    }

    /** Whether the Windows version is Windows 10 version 1803 (build 10.0.17134) or later. */
    public Boolean isWin10Redstone4OrAboveOSVersion(String osVersion) {
        // A null version gives false without calling the checker; any other version is compared as
        // text with "10.0.17134".
        return osVersion != null && new com.adventnet.sym.server.mdm.util.VersionChecker().isGreaterOrEqual(osVersion, "10.0.17134");
    }

    /** Whether the device is a Windows device (PLATFORM_TYPE 3) running Windows 8.1 (6.3) or later. */
    public Boolean isWindows81OrAboveDevice(Long resourceID) {
        try {
            // Both reads run before any test: PLATFORM_TYPE through column(), which never throws,
            // and OS_VERSION through deviceInfo, which can throw. The result is true only when the
            // platform is 3 and the version passes the check against "6.3".
            Object platform = column(java.util.Collections.singletonList(resourceID), "PLATFORM_TYPE").get(resourceID);
            Row info = deviceInfo(resourceID);
            return platform != null && ((Number) platform).intValue() == 3 && info != null && info.get("OS_VERSION") != null
                    && new com.adventnet.sym.server.mdm.util.VersionChecker().isGreaterOrEqual((String) info.get("OS_VERSION"), "6.3");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the Windows version of " + resourceID, ex);
            return false;
        }
    }

    /** ManagedDevice.AGENT_TYPE of the device; -1 when it is not there. */
    public int getAgentType(Long resourceID) {
        Object agentType = column(java.util.Collections.singletonList(resourceID), "AGENT_TYPE").get(resourceID);
        // -1 covers a missing device, a null AGENT_TYPE, and a failed read, because column()
        // swallows errors.
        return agentType == null ? -1 : ((Number) agentType).intValue();
    }

    /**
     * Inverts a map of id to value into a map of value to list of ids. Any Number value becomes
     * its int, so Long or Short column values land under Integer keys. Null values share a null
     * key. For example, {5:2, 7:2, 9:1} gives {2:[5,7], 1:[9]}; list order follows the input map's
     * iteration.
     */
    private static HashMap group(Map<Long, Object> values) {
        HashMap<Integer, List<Long>> groups = new HashMap<Integer, List<Long>>();
        for (Map.Entry<Long, Object> entry : values.entrySet()) {
            Integer key = entry.getValue() == null ? null : ((Number) entry.getValue()).intValue();
            List<Long> members = groups.get(key);
            if (members == null) {
                members = new ArrayList<Long>();
                groups.put(key, members);
            }
            members.add(entry.getKey());
        }
        return groups;
    }

    /**
     * Reads only the ManagedDevice table, with no joins, and returns each id mapped to the value
     * of one column. Ids without a row are absent, and a row with a null value maps to null, so
     * get() returns null in both cases.
     */
    private static Map<Long, Object> column(List resourceIds, String columnName) {
        Map<Long, Object> values = new HashMap<Long, Object>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return values;
        }
        try {
            Iterator rows = SyMUtil.getPersistence().get("ManagedDevice", resourcesIn(resourceIds)).getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                values.put((Long) row.get("RESOURCE_ID"), row.get(columnName));
            }
        } catch (Exception ex) {
            // A failure part way through returns the entries already read; callers cannot tell
            // this from devices that do not exist.
            logger.log(Level.WARNING, "Exception while reading ManagedDevice." + columnName, ex);
        }
        return values;
    }

    /** The device's name (ManagedDeviceExtn.NAME, else Resource.NAME); null when there is no device. */
    public String getDeviceName(Long resourceId) {
        // Goes through getDeviceNames with a one-element list. The result is also null when both
        // names are null; any other name object is turned into text with String.valueOf.
        Object name = getDeviceNames(java.util.Collections.singletonList(resourceId)).get(resourceId);
        return name == null ? null : String.valueOf(name);
    }

    /** The devices' names, by resource id. */
    public HashMap getDeviceNames(List resourceIds) {
        HashMap names = new HashMap();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return names;
        }
        try {
            // Iterates the Resource rows; because of the inner join, each of them belongs to a
            // device. If devices() returned null, getRows throws here and the catch leaves the map
            // empty.
            DataObject dataObject = devices(resourcesIn(resourceIds));
            Iterator rows = dataObject.getRows("Resource");
            while (rows.hasNext()) {
                Row resource = (Row) rows.next();
                Row extn = dataObject.getRow("ManagedDeviceExtn", new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), resource.get("RESOURCE_ID"), QueryConstants.EQUAL));
                // A non-null ManagedDeviceExtn NAME wins over Resource.NAME. For example, an Extn
                // name "Sales tablet" is used instead of a Resource name "tablet". The Extn row is
                // found within the same DataObject, not by a new query.
                Object name = extn != null && extn.get("NAME") != null ? extn.get("NAME") : resource.get("NAME");
                names.put(resource.get("RESOURCE_ID"), name);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading device names", ex);
        }
        return names;
    }

    /** ManagedDevice.MANAGED_STATUS of the device; null when it is not there. */
    public Integer getManagedDeviceStatus(Long resourceID) {
        Object status = column(java.util.Collections.singletonList(resourceID), "MANAGED_STATUS").get(resourceID);
        // Null for both a missing device and a null MANAGED_STATUS; any Number becomes an Integer.
        return status == null ? null : ((Number) status).intValue();
    }

    /** The status of the device with the UDID; null when there is none. */
    public Integer getManagedDeviceStatus(String udid) {
        // The UDID lookup has no customer filter, so with duplicate UDIDs this uses whichever row
        // getResourceIDFromUDID returns first.
        Long resourceID = getResourceIDFromUDID(udid);
        return resourceID == null ? null : getManagedDeviceStatus(resourceID);
    }

    public String getInstalledAgentVersion(Long resourceID) {
        return (String) column(java.util.Collections.singletonList(resourceID), "AGENT_VERSION").get(resourceID);
    }

    /** The device is no longer managed (or no longer there). */
    public boolean isDeviceRemoved(Long resourceID) {
        Integer status = getManagedDeviceStatus(resourceID);
        // A missing device and every status other than 2 both count as removed. The null test
        // comes first, so the unboxing in the comparison never sees null.
        return status == null || status != MANAGED;
    }

    /** A managed device of the customer has the UDID. */
    public boolean isManagedDevice(String udid, Long customerID) {
        // The UDID lookup is scoped to the customer when customerID is non-null; the status is
        // then read again by resource id.
        Long resourceID = getResourceIDFromUDID(udid, customerID);
        return resourceID != null && !isDeviceRemoved(resourceID);
    }

    private static int count(Criteria criteria) {
        try {
            // Counts rows of the joined device query through DBUtil.getRecordCount. A failure is
            // logged and reported as 0, which cannot be told apart from having no devices.
            return com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount(deviceQuery(criteria));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting managed devices", ex);
        }
        return 0;
    }

    public int getManagedDeviceCount() {
        // Counts managed devices of all customers; no customer filter is applied.
        return count(managed());
    }

    /** Devices enrolled and managed, of every customer. */
    public int getTotalManagedDeviceCount() {
        return getManagedDeviceCount();
    }

    public int getManagedDeviceCountForCustomer(Long customerID) {
        // Adds Resource.CUSTOMER_ID equality to the managed filter, which is reachable through
        // deviceQuery's inner join.
        return count(managed().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
    }

    /**
     * The customer's managed devices enrolled with the remote access agent (ManagedDevice.AGENT_TYPE 101, see
     * RAPAndroidInviteEnrollmentHandler), which runs on Android only: {"android_count": n}.
     */
    public org.json.JSONObject getDeviceCountOfRapManagedDevice(Long customerID) {
        org.json.JSONObject counts = new org.json.JSONObject();
        // All four criteria must hold: managed, the customer, AGENT_TYPE 101 and PLATFORM_TYPE 2.
        // The count goes under the single key android_count and is 0 after a read error.
        counts.put("android_count", count(managed().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ManagedDevice", "AGENT_TYPE"), 101, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 2, QueryConstants.EQUAL))));
        return counts;
    }

    /** Managed Apple devices (platform 1, iOS and its family, or 6, macOS). */
    public int getAppleManagedDeviceCount() {
        // An IN over the values 1 and 6, combined with the managed filter; devices of every
        // customer are counted.
        return count(managed().and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), new Integer[]{1, 6}, QueryConstants.IN)));
    }

    /** The devices under the criteria, each as a map of its ManagedDevice and Resource columns. */
    public List<Map> getManagedDeviceList(Criteria criteria) {
        // A null criteria lists every device, whatever its status or customer. If devices()
        // returns null, getRows throws and the catch returns an empty list.
        List<Map> list = new ArrayList<Map>();
        try {
            DataObject dataObject = devices(criteria);
            Iterator rows = dataObject.getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row device = (Row) rows.next();
                Map map = new HashMap();
                Row resource = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), device.get("RESOURCE_ID"), QueryConstants.EQUAL));
                // Resource columns are merged first and ManagedDevice columns after them, so for a
                // shared column such as RESOURCE_ID the ManagedDevice value is the one kept. Null
                // values are skipped, so an absent key means null.
                for (Row row : new Row[]{resource, device}) {
                    if (row != null) {
                        for (Object column : row.getColumns()) {
                            if (row.get((String) column) != null) {
                                map.put(column, row.get((String) column));
                            }
                        }
                    }
                }
                list.add(map);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while listing managed devices", ex);
        }
        return list;
    }

    /** Sets ManagedDevice.MANAGED_STATUS of the devices. */
    public void updateManagedDeviceStatus(List<Long> resourceIds, int status) {
        updateDeviceColumn(resourceIds, "MANAGED_STATUS", status);
    }

    /** Sets the ManagedDevice column of the devices to the value. */
    private void updateDeviceColumn(List<Long> resourceIds, String column, Object value) {
        // Read, modify, write: loads the ManagedDevice rows, sets the column on each, and writes
        // all of them back with one persistence.update. Ids with no row are skipped. Any failure
        // is only logged, so the caller cannot tell whether the change was stored.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("ManagedDevice", resourcesIn(resourceIds));
            Iterator rows = dataObject.getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set(column, value);
                // updateRow records the change in the DataObject; nothing reaches the database
                // until the update below.
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating " + column + " of devices " + resourceIds, ex);
        }
    }

    /** Sets ManagedDevice.REMARKS of the device. */
    public void updateManagedRemarks(Long resourceID, String remarks) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            // Only the first row matched is changed. A missing device is a silent no-op, and
            // errors are logged, not thrown.
            DataObject dataObject = persistence.get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row row = dataObject.getRow("ManagedDevice");
            if (row != null) {
                row.set("REMARKS", remarks);
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the remarks of device " + resourceID, ex);
        }
    }

    /** Sets ManagedDevice.REMARKS of each of the devices. */
    public void updateManagedRemarks(List<Long> resourceIDs, String remarks) {
        // Goes through the same single read-modify-write as the status update, so every device
        // gets the same remarks.
        updateDeviceColumn(resourceIDs, "REMARKS", remarks);
    }

    /** ManagedDevice.OWNED_BY of the device; -1 when it is not there. */
    public int getDeviceOwnership(Long resourceID) {
        Object owner = column(java.util.Collections.singletonList(resourceID), "OWNED_BY").get(resourceID);
        // -1 covers both a missing device and a null OWNED_BY value.
        return owner == null ? -1 : ((Number) owner).intValue();
    }
    /**
     * Ids of the customer's managed devices (of every customer for null) that the logged-in user may
     * see under role-based device access.
     */
    public List<Long> getManagedDevicesListForLoggedUser(Long customerID) {
        List<Long> deviceIds = new ArrayList<Long>();
        try {
            // Starts from the managed filter; with a null customerID, devices of every customer
            // are included.
            Criteria criteria = managed();
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            // RBDAUtil.getRBDAQuery receives the device query and returns the query that is
            // actually run; the rows it admits decide what the logged-in user sees.
            SelectQuery query = com.me.mdm.server.role.RBDAUtil.getRBDAQuery(deviceQuery(criteria));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("ManagedDevice");
            while (rows.hasNext()) {
                deviceIds.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while listing the devices of the logged-in user", ex);
        }
        return deviceIds;
    }

    /**
     * The managed devices among these (of the customer, when given), each as a map of its Resource,
     * ManagedDevice, ManagedDeviceExtn and MdDeviceInfo columns, by resource id.
     */
    public HashMap<Long, HashMap> getManagedDeviceDetails(List<Long> resourceIds, Long customerId) {
        HashMap<Long, HashMap> details = new HashMap<Long, HashMap>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return details;
        }
        // Only devices with status 2 are included, so unmanaged or unknown ids are absent from the
        // result map.
        Criteria criteria = resourcesIn(resourceIds).and(managed());
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        SelectQuery query = deviceQuery(criteria);
        // MdDeviceInfo is left-joined on top of deviceQuery's joins, so devices without a device
        // info row still appear.
        query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row device = (Row) rows.next();
                Long resourceId = (Long) device.get("RESOURCE_ID");
                HashMap map = new HashMap();
                // The merge order is Resource, ManagedDeviceExtn, MdDeviceInfo, then
                // ManagedDevice, so where tables share a column the later table wins; for example,
                // the Extn NAME replaces Resource.NAME. Null values are skipped and never
                // overwrite.
                Row[] parts = {
                    dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)),
                    dataObject.getRow("ManagedDeviceExtn", new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL)),
                    dataObject.getRow("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)),
                    device};
                for (Row row : parts) {
                    if (row != null) {
                        for (Object column : row.getColumns()) {
                            if (row.get((String) column) != null) {
                                map.put(column, row.get((String) column));
                            }
                        }
                    }
                }
                details.put(resourceId, map);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the details of devices " + resourceIds, ex);
        }
        return details;
    }

    /**
     * Ids of the managed devices with this agent type and platform (of the customer, when given);
     * resourceIds, when given, limits them to those.
     */
    public List<Long> getManagedDevicesForAgent(List resourceIds, int agentType, int platformType, Long customerId) {
        Criteria criteria = managed()
                .and(new Criteria(Column.getColumn("ManagedDevice", "AGENT_TYPE"), agentType, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL));
        // A null resourceIds means no limit on ids; a non-null list is ANDed in as an IN criteria.
        if (resourceIds != null) {
            criteria = criteria.and(resourcesIn(resourceIds));
        }
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        List<Long> deviceIds = new ArrayList<Long>();
        DataObject dataObject = devices(criteria);
        // devices() returns null after a read failure, and an empty list is returned then.
        if (dataObject == null) {
            return deviceIds;
        }
        try {
            Iterator rows = dataObject.getRows("ManagedDevice");
            while (rows.hasNext()) {
                deviceIds.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while listing the devices of agent type " + agentType, ex);
        }
        return deviceIds;
    }
    /**
     * A page (from startIndex, noOfObj devices) of the customer's managed devices that the login may
     * see under role-based device access, those whose name contains searchVal when given; each
     * device as an object of its Resource, ManagedDevice and ManagedDeviceExtn columns.
     */
    public org.json.simple.JSONArray getManagedDeviceList(Long customerID, Long loginID, String searchVal, int startIndex, int noOfObj) {
        org.json.simple.JSONArray devices = new org.json.simple.JSONArray();
        Criteria criteria = managed();
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        // A blank or null searchVal adds nothing. Otherwise the trimmed text is tested with
        // CONTAINS, with the extra false argument, against either the Extn name or the Resource
        // name; the two tests are ORed and then ANDed with the rest.
        if (searchVal != null && !searchVal.trim().isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedDeviceExtn", "NAME"), searchVal.trim(), QueryConstants.CONTAINS, false)
                    .or(new Criteria(Column.getColumn("Resource", "NAME"), searchVal.trim(), QueryConstants.CONTAINS, false)));
        }
        // The query starts with no criteria so the user-device mapping join can be added before
        // the combined criteria is set.
        SelectQuery query = deviceQuery(null);
        // A login whose scope covers all devices gets no extra join or criteria. Any other login
        // is limited by RBDAUtil's mapping criteria for loginID.
        if (!com.me.mdm.server.role.RBDAUtil.hasUserAllDeviceScopeGroup(loginID, false)) {
            query.addJoin(com.me.mdm.server.role.RBDAUtil.getUserDeviceMappingJoin("Resource", "RESOURCE_ID"));
            criteria = criteria.and(com.me.mdm.server.role.RBDAUtil.getUserDeviceMappingCriteria(loginID));
        }
        query.setCriteria(criteria);
        // Sorting by RESOURCE_ID ascending gives a fixed order, so consecutive ranges neither
        // overlap nor skip devices while the data is unchanged.
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"), true));
        query.setRange(new com.adventnet.ds.query.Range(startIndex, noOfObj));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row device = (Row) rows.next();
                Object resourceId = device.get("RESOURCE_ID");
                org.json.simple.JSONObject json = new org.json.simple.JSONObject();
                // The merge order is Resource, ManagedDeviceExtn, then ManagedDevice, so the later
                // table's non-null value wins where a column is shared.
                Row[] parts = {
                    dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)),
                    dataObject.getRow("ManagedDeviceExtn", new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL)),
                    device};
                for (Row row : parts) {
                    if (row != null) {
                        for (Object column : row.getColumns()) {
                            if (row.get((String) column) != null) {
                                json.put(column, row.get((String) column));
                            }
                        }
                    }
                }
                devices.add(json);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while listing the managed devices of customer " + customerID, ex);
        }
        return devices;
    }

    /**
     * Deprovisions the request's devices that are managed devices of its customer: each gets the wipe
     * command of the request's type (2 a complete wipe, EraseDevice; any other a corporate wipe,
     * CorporateWipe) recorded as initiated by the requesting user, and a pending DeprovisionHistory
     * entry with the status and remarks the device takes once the wipe is done (10 wiped, 11 retired),
     * which the device's check-out applies (CheckOutProcessor).
     */
    public void deprovisionDevice(com.me.mdm.server.enrollment.deprovision.DeprovisionRequest deprovisionRequest) {
        List<Long> deviceIds = new ArrayList<Long>();
        try {
            // Only ids that are currently managed, and of the request's customer when one is
            // given, go on. A null device list throws in resourcesIn and is logged by the catch
            // below.
            Criteria criteria = resourcesIn(deprovisionRequest.getDeviceIds()).and(managed());
            if (deprovisionRequest.getCustomerId() != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), deprovisionRequest.getCustomerId(), QueryConstants.EQUAL));
            }
            for (Map device : getManagedDeviceList(criteria)) {
                deviceIds.add((Long) device.get("RESOURCE_ID"));
            }
            if (deviceIds.isEmpty()) {
                logger.log(Level.INFO, "No managed device to deprovision among {0}", deprovisionRequest.getDeviceIds());
                return;
            }
            // Deprovision type 2 selects EraseDevice with history status 10 and the old remark
            // key. Every other type selects CorporateWipe with status 11 and the retire remark
            // key.
            boolean completeWipe = deprovisionRequest.getDeprovisionType() == 2;
            String commandName = completeWipe ? "EraseDevice" : "CorporateWipe";
            // One timestamp is shared by all history rows of this request.
            long now = System.currentTimeMillis();
            Persistence persistence = SyMUtil.getPersistence();
            // All history rows go into one DataObject and are written with one add before any
            // command is queued, so a failed add stops everything before a command is sent.
            DataObject history = persistence.constructDataObject();
            for (Long deviceId : deviceIds) {
                Row row = new Row("DeprovisionHistory");
                row.set("RESOURCE_ID", deviceId);
                row.set("CUSTOMER_ID", deprovisionRequest.getCustomerId());
                row.set("USER_ID", deprovisionRequest.getUserId());
                row.set("WIPE_TYPE", deprovisionRequest.getDeprovisionType());
                row.set("WIPE_REASON", deprovisionRequest.getWipeReason());
                row.set("COMMENT", deprovisionRequest.getRemarks());
                row.set("MANAGED_STATUS", completeWipe ? 10 : 11);
                row.set("REMARKS", completeWipe ? "mdm.deprovision.old_remark" : "mdm.deprovision.retire_remark");
                // WIPE_PENDING true is what latestDeprovision with pendingOnly,
                // getDeprovisiondetails and updatedeprovisionhistory select on.
                row.set("WIPE_PENDING", true);
                row.set("DEPROVISION_TIME", now);
                history.addRow(row);
            }
            persistence.add(history);
            com.adventnet.sym.server.mdm.command.DeviceCommandRepository repository = com.adventnet.sym.server.mdm.command.DeviceCommandRepository.getInstance();
            // Adds the command for all the devices in one call. The command id is then looked up
            // by name alone for the status rows.
            repository.addSecurityCommand(deviceIds, commandName, 1);
            Long commandId = repository.getCommandID(commandName);
            for (Long deviceId : deviceIds) {
                org.json.JSONObject status = new org.json.JSONObject();
                status.put("COMMAND_ID", commandId);
                status.put("RESOURCE_ID", deviceId);
                // org.json drops a key put with a Java null, so JSONObject.NULL keeps ADDED_BY in
                // the status when no user is given.
                status.put("ADDED_BY", deprovisionRequest.getUserId() == null ? org.json.JSONObject.NULL : deprovisionRequest.getUserId());
                status.put("COMMAND_STATUS", 1);
                status.put("REMARKS", deprovisionRequest.getRemarks());
                com.me.mdm.server.command.CommandStatusHandler.populateCommandStatus(status);
            }
            // Devices are notified only after the history and statuses are written. An exception
            // anywhere above skips the notification and is logged as SEVERE; writes already done
            // stay in place.
            com.me.mdm.server.notification.NotificationHandler.getInstance().SendNotification(deviceIds);
            logger.log(Level.INFO, "{0} sent to deprovision devices {1}", new Object[]{commandName, deviceIds});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deprovisioning devices " + deprovisionRequest.getDeviceIds(), ex);
        }
    }

    /**
     * The pending deprovision of the device (its latest DeprovisionHistory entry still waiting for the
     * wipe): MANAGED_STATUS, REMARKS, WIPE_TYPE, WIPE_REASON, COMMENT and USER_ID; null when there is none.
     */
    public org.json.JSONObject getDeprovisiondetails(Long resourceID) {
        // Only a pending entry counts here. Keys whose value is null are left out of the JSON
        // instead of being set to null.
        Row row = latestDeprovision(resourceID, true);
        if (row == null) {
            return null;
        }
        org.json.JSONObject json = new org.json.JSONObject();
        for (String key : new String[]{"MANAGED_STATUS", "REMARKS", "WIPE_TYPE", "WIPE_REASON", "COMMENT", "USER_ID"}) {
            if (row.get(key) != null) {
                json.put(key, row.get(key));
            }
        }
        return json;
    }

    /** The comment given with the device's latest deprovision; null when there is none. */
    public String getDeprovisionComment(Long resourceID) {
        // Looks at the latest entry whether or not it is pending. A null comment and an empty
        // comment both give null.
        Row row = latestDeprovision(resourceID, false);
        Object comment = row == null ? null : row.get("COMMENT");
        return comment == null || String.valueOf(comment).isEmpty() ? null : String.valueOf(comment);
    }

    /** Sets the given columns (all keys but RESOURCE_ID, e.g. WIPE_PENDING) on the device's pending deprovisions. */
    public void updatedeprovisionhistory(org.json.JSONObject deprovisionJson) {
        try {
            // getLong throws if RESOURCE_ID is missing or not numeric; the catch then logs and
            // nothing is changed.
            Long resourceID = deprovisionJson.getLong("RESOURCE_ID");
            Persistence persistence = SyMUtil.getPersistence();
            // Only pending rows are changed, so once WIPE_PENDING is set to false through this
            // method, later pending lookups no longer find them.
            DataObject dataObject = persistence.get("DeprovisionHistory", new Criteria(Column.getColumn("DeprovisionHistory", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("DeprovisionHistory", "WIPE_PENDING"), true, QueryConstants.EQUAL)));
            Iterator rows = dataObject.getRows("DeprovisionHistory");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Every key other than RESOURCE_ID is copied as a column value onto each pending
                // row. For example, {RESOURCE_ID: 5, WIPE_PENDING: false} clears the pending flag
                // on all of device 5's pending entries.
                for (String key : deprovisionJson.keySet()) {
                    if (!"RESOURCE_ID".equals(key)) {
                        row.set(key, deprovisionJson.get(key));
                    }
                }
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the deprovision history " + deprovisionJson, ex);
        }
    }

    private static Row latestDeprovision(Long resourceID, boolean pendingOnly) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeprovisionHistory"));
            query.addSelectColumn(Column.getColumn("DeprovisionHistory", "*"));
            Criteria criteria = new Criteria(Column.getColumn("DeprovisionHistory", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            if (pendingOnly) {
                criteria = criteria.and(new Criteria(Column.getColumn("DeprovisionHistory", "WIPE_PENDING"), true, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            // Sorting DEPROVISION_HISTORY_ID in descending order with a range of one row keeps
            // only the highest id, which is taken as the latest entry.
            query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("DeprovisionHistory", "DEPROVISION_HISTORY_ID"), false));
            query.setRange(new com.adventnet.ds.query.Range(0, 1));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            return dataObject.isEmpty() ? null : dataObject.getFirstRow("DeprovisionHistory");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the deprovision history of device " + resourceID, ex);
        }
        return null;
    }

    /**
     * Records the device's check-out: its status and remarks (ManagedDevice), the remarks and time on
     * its enrollment request, and tells the listeners that it was deprovisioned (wiped from the server,
     * status 10 or 11) or unmanaged (status 4).
     */
    public void updateManagedDeviceDetails(String udid, int managedStatus, String remarks, String enrollmentRequestId, long reqTime, boolean isWipedFromServer) {
        // The UDID lookup has no customer filter. An unknown UDID logs and returns before any
        // write or event.
        Long resourceID = getResourceIDFromUDID(udid);
        if (resourceID == null) {
            logger.log(Level.INFO, "No managed device with UDID {0}", udid);
            return;
        }
        // Status and remarks are two separate writes, each swallowing its own errors, so one can
        // be stored without the other.
        updateManagedDeviceStatus(java.util.Collections.singletonList(resourceID), managedStatus);
        updateManagedRemarks(resourceID, remarks);
        // A null or blank request id skips the enrollment update. A non-numeric id throws
        // NumberFormatException out of this method after status and remarks are already written,
        // and no event is fired.
        Long erid = enrollmentRequestId == null || enrollmentRequestId.trim().isEmpty() ? null : Long.valueOf(enrollmentRequestId.trim());
        if (erid != null) {
            try {
                Persistence persistence = SyMUtil.getPersistence();
                DataObject dataObject = persistence.get("DeviceEnrollmentRequest", new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
                Row row = dataObject.getRow("DeviceEnrollmentRequest");
                if (row != null) {
                    row.set("REMARKS", remarks);
                    // DB_UPDATED_TIME takes the caller's reqTime, not the current time.
                    row.set("DB_UPDATED_TIME", reqTime);
                    dataObject.updateRow(row);
                    persistence.update(dataObject);
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while updating enrollment request " + erid, ex);
            }
        }
        DeviceEvent deviceEvent = new DeviceEvent(resourceID, com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID));
        deviceEvent.udid = udid;
        deviceEvent.enrollmentRequestId = erid;
        Object platform = column(java.util.Collections.singletonList(resourceID), "PLATFORM_TYPE").get(resourceID);
        // platformType is 0 when the device's PLATFORM_TYPE cannot be read or is null.
        deviceEvent.platformType = platform == null ? 0 : ((Number) platform).intValue();
        // DEVICE_DEPROVISIONED fires only when isWipedFromServer is true and the status is 10 or
        // 11, and status 4 fires DEVICE_UNMANAGED. Any other combination, such as status 10
        // without isWipedFromServer, fires no event.
        if (isWipedFromServer && (managedStatus == 10 || managedStatus == 11)) {
            invokeDeviceListeners(deviceEvent, DeviceEventType.DEVICE_DEPROVISIONED);
        } else if (managedStatus == 4) {
            invokeDeviceListeners(deviceEvent, DeviceEventType.DEVICE_UNMANAGED);
        }
    }

    /** The device no longer holds its profiles: its RecentProfileForResource entries are marked for delete. */
    public void removeResourceAssociationsOnUnmanage(Long resourceID) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            // The rows are only flagged MARKED_FOR_DELETE and written back in one update; none is
            // deleted here.
            DataObject dataObject = persistence.get("RecentProfileForResource", new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Iterator rows = dataObject.getRows("RecentProfileForResource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("MARKED_FOR_DELETE", true);
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while removing the associations of device " + resourceID, ex);
        }
    }

    /**
     * Deletes a removed device for good once it has checked out: its enrollment request links, user,
     * profiles, details and resource; the listeners are told before and after. Only a retired device
     * (status 4, 10 or 11, as the enrollment facade removes them) is in the trash; any other is kept.
     */
    public void removeDeviceInTrash(Long resourceID) {
        Integer status = getManagedDeviceStatus(resourceID);
        // Statuses 4, 10 and 11 pass. A missing device or any other status returns before any
        // listener is called or any row is deleted.
        if (status == null || !(status == 4 || status == 10 || status == 11)) {
            logger.log(Level.INFO, "Device {0} with status {1} is not in the trash; kept", new Object[]{resourceID, status});
            return;
        }
        DeviceEvent deviceEvent = new DeviceEvent(resourceID, com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID));
        // Pre-delete listeners run while all the device's rows still exist.
        invokeDeviceListeners(deviceEvent, DeviceEventType.DEVICE_PRE_DELETE);
        try {
            // Rows that refer to the device are deleted before its own ManagedDevice and Resource
            // rows. Each delete is separate, so a failure part way through leaves the earlier
            // deletes done.
            com.adventnet.persistence.DataAccess.delete("EnrollmentRequestToDevice", new Criteria(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"), resourceID, QueryConstants.EQUAL));
            com.adventnet.persistence.DataAccess.delete("ManagedUserToDevice", new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), resourceID, QueryConstants.EQUAL));
            com.adventnet.persistence.DataAccess.delete("RecentProfileForResource", new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            com.adventnet.persistence.DataAccess.delete("ManagedDeviceExtn", new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), resourceID, QueryConstants.EQUAL));
            com.adventnet.persistence.DataAccess.delete("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            com.adventnet.persistence.DataAccess.delete("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            logger.log(Level.INFO, "Removed device {0} deleted", resourceID);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting the removed device " + resourceID, ex);
            // After a failed delete, DEVICE_DELETED is not sent, although DEVICE_PRE_DELETE
            // already was.
            return;
        }
        invokeDeviceListeners(deviceEvent, DeviceEventType.DEVICE_DELETED);
    }

    /** Each device's UDID and serial number (MdDeviceInfo.SERIAL_NUMBER, under SerialNumber). */
    public static HashMap<Long, org.json.JSONObject> getUniquePropsFromResource(List resourceIds) {
        HashMap<Long, org.json.JSONObject> uniqueProps = new HashMap<Long, org.json.JSONObject>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return uniqueProps;
        }
        try {
            // The query selects only these columns. MdDeviceInfo.RESOURCE_ID is included so the
            // matching info row can be found in the DataObject below.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
            query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("ManagedDevice", "UDID"));
            query.addSelectColumn(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("MdDeviceInfo", "SERIAL_NUMBER"));
            query.setCriteria(resourcesIn(resourceIds));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row device = (Row) rows.next();
                // The left join keeps devices without an MdDeviceInfo row, and info is then null.
                Long resourceId = (Long) device.get("RESOURCE_ID");
                Row info = dataObject.getRow("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                org.json.JSONObject props = new org.json.JSONObject();
                // A null UDID is dropped from the JSON by org.json's put, while a missing serial
                // number is stored as an empty string.
                props.put("UDID", device.get("UDID"));
                props.put("SerialNumber", info == null || info.get("SERIAL_NUMBER") == null ? "" : info.get("SERIAL_NUMBER"));
                uniqueProps.put(resourceId, props);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the unique properties of devices " + resourceIds, ex);
        }
        return uniqueProps;
    }
}
