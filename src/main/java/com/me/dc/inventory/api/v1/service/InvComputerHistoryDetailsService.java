/*
 * Builds a computer's inventory scan history for the API as nested Hashtables. getHistory reads
 * every audit recorded for the computer, collects their audit IDs, then runs one grouped count
 * query for hardware and one for software. It merges the counts into one summary map per audit.
 * getScanHistoryDetails takes one audit's hardware and software change lists from
 * InventoryHistoryDetails and renames their keys through getHardwareHistory and
 * getSoftwareHistory. Both public entry points return the common computer properties instead when
 * the computer has not been scanned. getHWHistoryCounts and getSWHistoryCounts share getBaseQuery,
 * whose select order fixes the column positions they read.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.inventory.InventoryHistoryDetails;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class InvComputerHistoryDetailsService {

    /**
     * Used only to check whether the computer has been scanned and to supply the fallback
     * properties for an unscanned computer.
     */
    InvComputerDetailsService computerDetailsService = new InvComputerDetailsService();
    Logger logger = Logger.getLogger(InvComputerHistoryDetailsService.class.getName());
    String sourceClass = InvComputerHistoryDetailsService.class.getName();

    public Hashtable getHistory(Long resourceID) throws DCAPIException {
        Hashtable historyDetails = new Hashtable();
        try {
            // For an unscanned computer the caller gets the common properties map, which has no
            // "scanHistoryDetails" key, so callers cannot rely on that key being present.
            if (!computerDetailsService.isComputerScanned(resourceID)) {
                return computerDetailsService.getCommonComputerProps(resourceID);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditEntry"));
            // Joins each audit entry to its history rows so the criteria below can filter audits
            // by the computer ID held in InvAuditHistory.
            query.addJoin(new Join("InvAuditEntry", "InvAuditHistory", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2));

            SortColumn sortColumn = new SortColumn(Column.getColumn("InvAuditEntry", "AUDIT_START_TIME"), false);
            query.addSortColumn(sortColumn);
            query.addSelectColumn(Column.getColumn(null, "*"));

            query.setCriteria(new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resourceID, 0));
            DataObject dataObject = DataAccess.get(query);
            // A first pass only gathers audit IDs, so each count query runs once for all audits
            // rather than once per audit.
            Iterator iterator = dataObject.getRows("InvAuditEntry");
            List auditHistoryList = new ArrayList();
            ArrayList<Long> auditIDs = new ArrayList<>();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                auditIDs.add((Long) row.get("AUDIT_ID"));

            }
            // Both count maps are keyed by the same audit IDs taken from this DataObject, so each
            // lookup in the loop below finds a seeded entry.
            Hashtable<Long, Hashtable> softwareHashs = getSWHistoryCounts(auditIDs.toArray(new Long[auditIDs.size()]), resourceID);
            Hashtable<Long, Hashtable> hardwareHashs = getHWHistoryCounts(auditIDs.toArray(new Long[auditIDs.size()]), resourceID);
            // The first iterator is exhausted, so a fresh one is needed to walk the same audit
            // rows again.
            iterator = dataObject.getRows("InvAuditEntry");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                long auditID = (Long) row.get("AUDIT_ID");
                long auditEndTime = (Long) row.get("AUDIT_END_TIME");
                long auditStartTime = (Long) row.get("AUDIT_START_TIME");
                // An end time of 0 falls back to the start time, so an audit without a recorded
                // end still gets a displayable time.
                String auditTimeStr = Utils.getEventTime(auditEndTime == 0l ? auditStartTime : auditEndTime);
                Hashtable auditHash = new Hashtable();
                // Each map is pre-seeded with keys 1, 3 and 4, so the reads below find a value
                // even when an audit has no rows of that type.
                Hashtable softwareHash = softwareHashs.get(auditID);
                Hashtable hardwareHash = hardwareHashs.get(auditID);
                auditHash.put("auditTime", auditTimeStr);
                auditHash.put("auditID", auditID);
                // operation types: 1 and 4 count as added, 3 as removed
                auditHash.put("hardwareAddedCount", (int) hardwareHash.get(1) + (int) hardwareHash.get(4));
                // For example, hardware counts {1=2, 3=1, 4=3} give hardwareAddedCount 5 and
                // hardwareRemovedCount 1.
                auditHash.put("hardwareRemovedCount", hardwareHash.get(3));
                auditHash.put("softwareAddedCount", (int) softwareHash.get(1) + (int) softwareHash.get(4));
                auditHash.put("softwareRemovedCount", softwareHash.get(3));
                auditHistoryList.add(auditHash);

            }
            historyDetails.put("scanHistoryDetails", auditHistoryList);
        } catch (DataAccessException | QueryConstructionException | SQLException e) {
            SyMLogger.error(logger, sourceClass, "getHistoryDetails", "Exception occurred while getting History Information for the resource " + resourceID, e);
            throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return historyDetails;
    }


    /**
     * Builds the shared counting query. It limits InvAuditHistory rows to the given audits of one
     * computer and groups them by operation type and audit ID. Each result row then carries audit
     * ID, operation type and row count at positions 1, 2 and 3, in that order. Both count methods
     * read these positions, so reordering the select columns would break them.
     */
    private SelectQuery getBaseQuery(Long resourceID, Long[] auditIDs) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));

        Criteria criteria = new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditIDs, 8);
        criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), new Long(resourceID.longValue()), 0));
        query.setCriteria(criteria);
        Column operationTypeCol = new Column("InvAuditHistory", "OPERATION_TYPE");
        Column auditIdCol = new Column("InvAuditHistory", "AUDIT_ID");
        List groupByCols = new ArrayList();
        groupByCols.add(operationTypeCol);
        groupByCols.add(auditIdCol);
        GroupByClause groupByClause = new GroupByClause(groupByCols);
        query.setGroupByClause(groupByClause);
        query.addSelectColumn(Column.getColumn("InvAuditHistory", "AUDIT_ID"));
        query.addSelectColumn(Column.getColumn("InvAuditHistory", "OPERATION_TYPE"));
        query.addSelectColumn(operationTypeCol.count());
        return query;
    }

    /**
     * Returns a map from audit ID to a map from operation type to count, for history rows that
     * join to hardware audit rows. Every requested audit starts with types 1, 3 and 4 at zero, so
     * audits with no hardware changes still appear with zero counts.
     */
    public Hashtable getHWHistoryCounts(Long[] auditIDs, long resourceID) throws SQLException, QueryConstructionException {
        Hashtable hashtable = new Hashtable();
        for (Long auditID : auditIDs) {
            Hashtable tempHashtable = new Hashtable();
            tempHashtable.put(1, 0);
            tempHashtable.put(3, 0);
            tempHashtable.put(4, 0);
            hashtable.put(auditID, tempHashtable);
        }
        SelectQuery query = this.getBaseQuery(resourceID, auditIDs);
        query.addJoin(new Join("InvAuditHistory", "InvHWAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
        // The connection and data set are closed in the finally block even when the query throws,
        // and the data set is closed before its connection.
        Connection connection = RelationalAPI.getInstance().getConnection();
        DataSet dataSet = null;
        try {
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next()) {
                Long curAuditID = (Long) dataSet.getValue(1);
                // Result audit IDs come from the same ID list used in the criteria, so this lookup
                // finds the map seeded above.
                Hashtable tempHashtable = (Hashtable) hashtable.get(curAuditID);
                // Overwrites the seeded zero with the grouped count. An operation type other than
                // 1, 3 or 4 is added as an extra key, and getHistory does not read it.
                tempHashtable.put((Integer) dataSet.getValue(2), dataSet.getValue(3));
                hashtable.put(curAuditID, tempHashtable);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

            if (connection != null) {
                connection.close();
            }
        }
        return hashtable;
    }

    /**
     * Works the same way as getHWHistoryCounts, but joins to software audit rows, so only software
     * changes are counted.
     */
    public Hashtable getSWHistoryCounts(Long[] auditIDs, long resourceID) throws SQLException, QueryConstructionException {
        Hashtable hashtable = new Hashtable();
        for (Long auditID : auditIDs) {
            Hashtable tempHashtable = new Hashtable();
            tempHashtable.put(1, 0);
            tempHashtable.put(3, 0);
            tempHashtable.put(4, 0);
            hashtable.put(auditID, tempHashtable);
        }
        SelectQuery query = this.getBaseQuery(resourceID, auditIDs);
        query.addJoin(new Join("InvAuditHistory", "InvSWAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
        Connection connection = RelationalAPI.getInstance().getConnection();
        DataSet dataSet = null;
        try {
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next()) {
                Long curAuditID = (Long) dataSet.getValue(1);
                Hashtable tempHashtable = (Hashtable) hashtable.get(curAuditID);
                tempHashtable.put((Integer) dataSet.getValue(2), dataSet.getValue(3));
                hashtable.put(curAuditID, tempHashtable);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

            if (connection != null) {
                connection.close();
            }
        }
        return hashtable;
    }

    /**
     * Returns the added and removed item lists and their counts for one audit of one computer,
     * using keys named for the API response.
     */
    public Hashtable getScanHistoryDetails(Long resourceID, Long auditID) throws DCAPIException {
        Hashtable auditDetails = new Hashtable();
        try {
            if (!computerDetailsService.isComputerScanned(resourceID)) {
                return computerDetailsService.getCommonComputerProps(resourceID);
            }
            InventoryHistoryDetails inventoryHistoryDetails = new InventoryHistoryDetails();
            // InventoryHistoryDetails supplies the raw hardware history, and getHardwareHistory
            // renames its keys for the response.
            Hashtable hwHistory = getHardwareHistory(inventoryHistoryDetails.getHardwareHistory(auditID, resourceID));
            auditDetails.put("hardwareAddedList", hwHistory.get("hwAddedList"));
            auditDetails.put("hardwareRemovedList", hwHistory.get("hwRemovedList"));
            auditDetails.put("hardwareAddedCount", hwHistory.get("hwAddedCount"));
            auditDetails.put("hardwareRemovedCount", hwHistory.get("hwRemovedCount"));

            Hashtable swHistory = getSoftwareHistory(inventoryHistoryDetails.getSoftwareHistory(auditID, resourceID));
            auditDetails.put("softwareAddedList", swHistory.get("swAddedList"));
            auditDetails.put("softwareRemovedList", swHistory.get("swRemovedList"));
            auditDetails.put("softwareAddedCount", swHistory.get("swAddedCount"));
            auditDetails.put("softwareRemovedCount", swHistory.get("swRemovedCount"));
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, "getScanHistoryDetails", "Exception occurred while getting History Information for the resource " + resourceID, e);
            throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return auditDetails;
    }

    /**
     * Copies the added and removed counts through unchanged and rebuilds each list entry with four
     * renamed fields. Both "hwAddedList" and "hwRemovedList" must be present in the input, because
     * size() is called on each.
     */
    private Hashtable getHardwareHistory(Hashtable hardwareHistory) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("hwAddedCount", hardwareHistory.get("hwAddedCount"));
        hashtable.put("hwRemovedCount", hardwareHistory.get("hwRemovedCount"));

        List hardwareList = (List) hardwareHistory.get("hwAddedList");
        List modifiedList = new ArrayList();
        // Each entry is a new Hashtable holding only the mapped fields, so any other column in the
        // source entry is dropped from the response.
        for (int index = 0; index < hardwareList.size(); index++) {
            Hashtable hashtable1 = (Hashtable) hardwareList.get(index);
            Hashtable history = new Hashtable();
            history.put("hardwareName", hashtable1.get("HARDWARE_NAME"));
            history.put("hardwareManufacturer", hashtable1.get("MANUFACTURER"));
            history.put("hardwareType", hashtable1.get("HARDWARE_TYPE"));
            history.put("message", hashtable1.get("MESSAGE"));
            modifiedList.add(history);
        }
        hashtable.put("hwAddedList", modifiedList);

        hardwareList = (List) hardwareHistory.get("hwRemovedList");
        modifiedList = new ArrayList();
        for (int index = 0; index < hardwareList.size(); index++) {
            Hashtable hashtable1 = (Hashtable) hardwareList.get(index);
            Hashtable history = new Hashtable();
            history.put("hardwareName", hashtable1.get("HARDWARE_NAME"));
            history.put("hardwareManufacturer", hashtable1.get("MANUFACTURER"));
            history.put("hardwareType", hashtable1.get("HARDWARE_TYPE"));
            history.put("message", hashtable1.get("MESSAGE"));
            modifiedList.add(history);
        }
        hashtable.put("hwRemovedList", modifiedList);
        return hashtable;
    }

    /**
     * Mirrors getHardwareHistory for software. It keeps seven renamed fields per entry, and both
     * "swAddedList" and "swRemovedList" must be present in the input.
     */
    private Hashtable getSoftwareHistory(Hashtable softwareHistory) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("swAddedCount", softwareHistory.get("swAddedCount"));
        hashtable.put("swRemovedCount", softwareHistory.get("swRemovedCount"));

        List hardwareList = (List) softwareHistory.get("swAddedList");
        List modifiedList = new ArrayList();
        for (int index = 0; index < hardwareList.size(); index++) {
            Hashtable hashtable1 = (Hashtable) hardwareList.get(index);
            Hashtable history = new Hashtable();
            history.put("softwareManufacturer", hashtable1.get("MANUFACTURER"));
            history.put("licenseType", hashtable1.get("LICENSE_TYPE"));
            history.put("softwareName", hashtable1.get("SOFTWARE_NAME"));
            history.put("softwareVersion", hashtable1.get("VERSION"));
            history.put("accessType", hashtable1.get("ACCESS_TYPE"));
            history.put("installedDate", hashtable1.get("INSTALLED_DATE"));
            history.put("softwareUsage", hashtable1.get("USAGE"));
            modifiedList.add(history);
        }
        hashtable.put("swAddedList", modifiedList);

        // Reuses the same list variables for the removed entries. The added list was already
        // stored under "swAddedList", so reassigning them does not affect it.
        hardwareList = (List) softwareHistory.get("swRemovedList");
        modifiedList = new ArrayList();
        for (int index = 0; index < hardwareList.size(); index++) {
            Hashtable hashtable1 = (Hashtable) hardwareList.get(index);
            Hashtable history = new Hashtable();
            history.put("softwareManufacturer", hashtable1.get("MANUFACTURER"));
            history.put("licenseType", hashtable1.get("LICENSE_TYPE"));
            history.put("softwareName", hashtable1.get("SOFTWARE_NAME"));
            history.put("softwareVersion", hashtable1.get("VERSION"));
            history.put("accessType", hashtable1.get("ACCESS_TYPE"));
            history.put("installedDate", hashtable1.get("INSTALLED_DATE"));
            history.put("softwareUsage", hashtable1.get("USAGE"));
            modifiedList.add(history);
        }
        hashtable.put("swRemovedList", modifiedList);
        return hashtable;
    }
}
