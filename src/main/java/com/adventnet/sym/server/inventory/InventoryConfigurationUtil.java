/*
 * Finds and removes the scheduler tasks behind technicians' scheduled inventory scans, and builds
 * the per-platform collection that carries such a scan to a technician's computers.
 * addInventoryScanAsConfiguration drives the build: it queries the technician's computers of one
 * platform and groups them by domain into a JSON target description with a domain row and a
 * computer row. createCollectionDO then stores the collection and its config data in one add, and
 * the targets are saved through PersistFilter and ConfigHandler. The config data is linked to the
 * audit at most once per audit, and the collection is deployed last. Every scheduler lookup goes
 * through ApiFactoryProvider's scheduler API.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.filter.PersistFilter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled inventory scans (operation 97, task inventory_scheduled_scan) and file scans (operation 9000, task
 * inventory_scheduled_file_scan) of each technician, found by their schedule names (InvUtil.getScheduleNameForInvTechnician),
 * and the "Inv Scan" collection through which a technician's scheduled scan reaches the computers in the technician's scope.
 */
public class InventoryConfigurationUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");

    private static InventoryConfigurationUtil instance = null;

    /**
     * Synchronized so that concurrent first calls still create a single shared instance.
     */
    public static synchronized InventoryConfigurationUtil getInstance() {
        if (instance == null) {
            instance = new InventoryConfigurationUtil();
        }
        return instance;
    }

    /** The task of the technician's scheduled scan of that kind for the customer; null when none is scheduled. */
    public Long getTaskIDForTechnician(String taskName, Long technicianID, Long customerID) {
        // The constant comes first in equals, so a null taskName does not throw. Any name except
        // the file-scan task maps to 97: "inventory_scheduled_file_scan" gives 9000, while
        // "inventory_scheduled_scan" or null gives 97.
        int operationType = "inventory_scheduled_file_scan".equals(taskName) ? 9000 : 97;
        String scheduleName = InvUtil.getScheduleNameForInvTechnician(operationType, customerID, technicianID);
        // The task ID is asked for only once the schedule is known to exist; otherwise the result
        // is null.
        return ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(scheduleName) ? ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(scheduleName) : null;
    }

    /** As above, for the default customer. */
    public Long getTaskIDForTechnician(String taskName, Long technicianID) {
        // The default customer is taken from CustomerInfoUtil, so the schedule name is built as in
        // the three-argument form.
        return getTaskIDForTechnician(taskName, technicianID, CustomerInfoUtil.getInstance().getDefaultCustomer());
    }

    /** Removes the task's schedule; with deleteTask its scan runs no more at all. */
    public void removeScheduleDetails(Long taskID, boolean deleteTask) {
        try {
            String scheduleName = ApiFactoryProvider.getSchedulerAPI().getScheduleNameForTask(taskID);
            // A task without a schedule name leaves nothing to change, so the scheduler is not
            // called.
            if (scheduleName == null) {
                return;
            }
            if (deleteTask) {
                ApiFactoryProvider.getSchedulerAPI().removeScheduler(scheduleName);
            } else {
                // Without deleteTask the schedule is only disabled and stays under its name.
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, scheduleName);
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so the caller learns nothing of them.
            logger.log(Level.WARNING, "Exception while removing the schedule of task " + taskID, ex);
        }
    }

    /**
     * Creates and deploys the "Inv Scan" collection of a technician's scheduled scan for one platform (taskProps: customerID,
     * technicianID, auditID). It targets the computers of that platform mapped to the technician (UserResourceMapping), by
     * their domains refined to those computers, and links its config data to the scan's audit. Returns the collection's
     * ID; null when the technician has no computer of the platform or the collection could not be created.
     */
    public Long addInventoryScanAsConfiguration(Properties taskProps, String platformID) {
        // These casts and the parseInt below run outside the try. A non-Long property or a
        // non-numeric platformID therefore throws to the caller instead of returning null.
        Long customerID = (Long) taskProps.get("customerID");
        Long technicianID = (Long) taskProps.get("technicianID");
        Long auditID = (Long) taskProps.get("auditID");
        int platform = Integer.parseInt(platformID);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            // The inner joins keep only resources that are mapped to a user and are also
            // computers.
            query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform, QueryConstants.EQUAL));
            // Without a customer, the technician's computers of every customer are taken.
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            DataObject computersDO = SyMUtil.getPersistence().get(query);
            if (computersDO.isEmpty()) {
                logger.log(Level.INFO, "Technician {0} has no computer of platform {1}; no inventory scan collection created", new Object[]{technicianID, platformID});
                return null;
            }
            org.json.JSONArray domainValues = new org.json.JSONArray();
            org.json.JSONArray computerValues = new org.json.JSONArray();
            // Insertion order keeps domains in the order their first computer appears. Each domain
            // is listed once, however many computers share it.
            Map<String, Long> domains = new LinkedHashMap<String, Long>();
            for (Iterator rows = computersDO.getRows("Resource"); rows.hasNext();) {
                Row resourceRow = (Row) rows.next();
                String domain = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
                String name = (String) resourceRow.get("NAME");
                // containsKey is used because the stored domain ID may be null when no domain
                // resource is found. Testing get for null would repeat the lookup and add the
                // domain value again.
                if (!domains.containsKey(domain)) {
                    domains.put(domain, getDomainResourceID(domain, customerID));
                    // The order passed is the array's current length, and targetValue adds one.
                    // For computers A in D1, B in D2 and C in D1, the domains get D1=1 and D2=2.
                    // The computers get D1/A=1, D2/B=2 and D1/C=3.
                    domainValues.put(targetValue(domain, domain, domains.get(domain), null, domainValues.length()));
                }
                // The entered value joins domain and name with a slash, e.g. "D1/A". The
                // computer's own domain is stored on its value.
                computerValues.put(targetValue(domain + "/" + name, name, resourceRow.get("RESOURCE_ID"), domain, computerValues.length()));
            }
            // The domain row is the main target with type 4, and the computer row has type 8.
            // Neither row is an exclusion.
            org.json.JSONArray targetRows = new org.json.JSONArray()
                    .put(targetRow(true, 4, domainValues))
                    .put(targetRow(false, 8, computerValues));
            // Builds the shape {"allTargets":[{"singleTargetComponent":[domainRow, computerRow]}]}
            // that is handed to PersistFilter.
            org.json.JSONObject allTargets = new org.json.JSONObject().put("allTargets",
                    new org.json.JSONArray().put(new org.json.JSONObject().put("singleTargetComponent", targetRows)));

            DataObject collectionDO = createCollectionDO(customerID, technicianID, platform);
            // The ID is read from the data object that createCollectionDO returns after its add.
            Long collectionID = (Long) collectionDO.getRow("Collection").get("COLLECTION_ID");
            List targetList = PersistFilter.getInstance().getNewTargetDOList(allTargets, technicianID, "Computer");
            ConfigHandler.getInstance().saveFilterData(collectionID, targetList);
            Criteria auditCriteria = new Criteria(Column.getColumn("InvScanCollectionToAuditRel", "AUDIT_ID"), auditID, QueryConstants.EQUAL);
            // The relation row is added only when an auditID is given and the audit has no
            // relation yet. The audit thus keeps the config data of the first collection made for
            // it, and collections for further platforms are not linked. With a null auditID, the
            // short-circuit skips the query built above.
            if (auditID != null && DataAccess.get("InvScanCollectionToAuditRel", auditCriteria).isEmpty()) {
                Row auditRelRow = new Row("InvScanCollectionToAuditRel");
                auditRelRow.set("AUDIT_ID", auditID);
                auditRelRow.set("TECH_ID", technicianID);
                // Links the audit to the config data created with this collection in the same data
                // object.
                auditRelRow.set("CONFIG_DATA_ID", collectionDO.getRow("ConfigData").get("CONFIG_DATA_ID"));
                DataObject auditRelDO = DataAccess.constructDataObject();
                auditRelDO.addRow(auditRelRow);
                DataAccess.add(auditRelDO);
            }
            // Deployment comes last, after the targets and the audit link are stored, and runs
            // under the technician's user name.
            ConfigHandler.getInstance().deployCollection(collectionID, DMUserHandler.getUserName(technicianID));
            logger.log(Level.INFO, "Inventory scan collection {0} deployed for technician {1}, platform {2}", new Object[]{collectionID, technicianID, platformID});
            return collectionID;
        } catch (Exception ex) {
            // Any failure also returns null, the same as having no computers, so the caller cannot
            // tell the two apart.
            logger.log(Level.WARNING, "Exception while adding the inventory scan configuration of technician " + technicianID + " for platform " + platformID, ex);
            return null;
        }
    }

    /**
     * Returns the RESOURCE_ID of the first resource with the domain's name and RESOURCE_TYPE 5,
     * optionally for the customer. Returns null when there is none.
     */
    private Long getDomainResourceID(String domain, Long customerID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domain, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL));
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        DataObject domainDO = SyMUtil.getPersistence().get("Resource", criteria);
        return domainDO.isEmpty() ? null : (Long) domainDO.getFirstRow("Resource").get("RESOURCE_ID");
    }

    /**
     * order is zero-based on input and one-based in the JSON, so 0 becomes 1. isTargetValid is the
     * string "true", and idValue is the ID as text. The id and domain keys are left out when null,
     * so domain values carry no domain key.
     */
    private org.json.JSONObject targetValue(String enteredValue, String displayText, Object id, String domain, int order) {
        org.json.JSONObject value = new org.json.JSONObject().put("enteredValue", enteredValue).put("targetDisplayText", displayText)
                .put("isTargetValid", "true").put("order", order + 1);
        if (id != null) {
            value.put("idValue", id.toString());
        }
        if (domain != null) {
            value.put("domain", domain);
        }
        return value;
    }

    /**
     * Wraps the values in {"singleTargetRow":{"rowProperties":{...},"rowValues":[...]}}. isExclude
     * is always false.
     */
    private org.json.JSONObject targetRow(boolean isMainTarget, int targetType, org.json.JSONArray values) {
        return new org.json.JSONObject().put("singleTargetRow", new org.json.JSONObject()
                .put("rowProperties", new org.json.JSONObject().put("isMainTarget", isMainTarget).put("targetType", targetType).put("isExclude", false))
                .put("rowValues", values));
    }

    /** The collection, with its status, version, schedule, active period, customer and retry rows and its scheduled scan config data (config 1900), saved in one add. */
    private DataObject createCollectionDO(Long customerID, Long technicianID, int platform) throws Exception {
        String description = "Schedule inventory scan.";
        // One timestamp feeds the creation and modified times, the version numbers and the config
        // label, so they all agree.
        long time = System.currentTimeMillis();
        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", "Inv Scan");
        collectionRow.set("CREATION_TIME", time);
        collectionRow.set("MODIFIED_TIME", time);
        collectionRow.set("IS_SINGLE_CONFIG", true);
        collectionRow.set("DESCRIPTION", description);
        collectionRow.set("COLLECTION_TYPE", 1);
        collectionRow.set("PLATFORM_ID", platform);
        collectionRow.set("IS_CONFIG_COLLECTION", false);
        // The value read from the new row before any add is set on each dependent row, so those
        // rows refer to this collection.
        Object collectionID = collectionRow.get("COLLECTION_ID");
        DataObject collectionDO = DataAccess.constructDataObject();
        collectionDO.addRow(collectionRow);
        Row statusRow = new Row("CollectionStatus");
        statusRow.set("COLLECTION_ID", collectionID);
        statusRow.set("STATUS", 2);
        collectionDO.addRow(statusRow);
        Row versionRow = new Row("CollectionVersion");
        versionRow.set("COLLECTION_ID", collectionID);
        // Milliseconds become whole seconds, cast to int; 1234567 ms gives 1234. VERSION and
        // TARGET_VERSION start equal.
        versionRow.set("VERSION", (int) (time / 1000L));
        versionRow.set("TARGET_VERSION", (int) (time / 1000L));
        collectionDO.addRow(versionRow);
        Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID", collectionID);
        schExecutionRow.set("SCHEDULE_ENABLE", 1);
        schExecutionRow.set("EXECUTION_OPTION", 3);
        collectionDO.addRow(schExecutionRow);
        Row activePeriodRow = new Row("CollnActivePeriod");
        activePeriodRow.set("COLLECTION_ID", collectionID);
        collectionDO.addRow(activePeriodRow);
        Row rwStatusRow = new Row("CollectionRWStatus");
        rwStatusRow.set("COLLECTION_ID", collectionID);
        // Uses the same config 1900 as the ConfigData row below.
        rwStatusRow.set("IS_REPWINDOW_ENABLED", ConfigUtil.getRWApplicableStatus(1900));
        collectionDO.addRow(rwStatusRow);
        // The customer relation is added only when a customer is given.
        if (customerID != null) {
            Row customerRow = new Row("CollnToCustomerRel");
            customerRow.set("COLLECTION_ID", collectionID);
            customerRow.set("CUSTOMER_ID", customerID);
            collectionDO.addRow(customerRow);
        }
        Properties retryProps = new Properties();
        retryProps.put("COLLECTION_ID", collectionID);
        retryProps.put("IS_CONFIG_COLLECTION", true);
        retryProps.put("APPLY_ALWAYS", 0);
        retryProps.put("ENABLE_RETRY", false);
        retryProps.put("NO_OF_RETRIES", 1);
        retryProps.put("ENABLE_REFRESH_MIN_RETRY", false);
        retryProps.put("REFRESH_MIN_RETRY", 0);
        retryProps.put("ENABLE_LOGON_STARTUP_MIN_RETRY", false);
        retryProps.put("LOGON_STARTUP_MIN_RETRY", 1);
        // No existing row is passed, and a retry row is added only when one is returned.
        Row retryRow = CollectionUtil.constructCollectionRetryRow((Row) null, retryProps);
        if (retryRow != null) {
            collectionDO.addRow(retryRow);
        }
        Row configDataRow = new Row("ConfigData");
        configDataRow.set("CONFIG_ID", 1900);
        // The label is distinct per technician and millisecond: technician 12 at time 1000 gives
        // "InvScanScheduler_12_1000".
        configDataRow.set("LABEL", "InvScanScheduler_" + technicianID + "_" + time);
        configDataRow.set("CREATION_TIME", time);
        configDataRow.set("MODIFIED_TIME", time);
        configDataRow.set("DESCRIPTION", description);
        configDataRow.set("CONFIG_TYPE", 1);
        collectionDO.addRow(configDataRow);
        Row configStatusRow = new Row("ConfigDataStatus");
        // The status, collection mapping and scan config rows all take the ID from the same
        // ConfigData row, so they refer to one config data.
        configStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        configStatusRow.set("CONFIG_STATUS", 9);
        collectionDO.addRow(configStatusRow);
        Row cfgToCollectionRow = new Row("CfgDataToCollection");
        cfgToCollectionRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        cfgToCollectionRow.set("COLLECTION_ID", collectionID);
        cfgToCollectionRow.set("ORDER_OF_EXECUTION", 0);
        collectionDO.addRow(cfgToCollectionRow);
        Row scanConfigRow = new Row("ScheduledScanConfig");
        scanConfigRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        scanConfigRow.set("SCHEDULED_SCAN_TYPE", 2);
        collectionDO.addRow(scanConfigRow);
        // Every row goes in one add. The caller then reads COLLECTION_ID and CONFIG_DATA_ID from
        // the returned object.
        SyMUtil.getPersistence().add(collectionDO);
        return collectionDO;
    }
}
