package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Inventory alert helpers: regroups newly found software under existing software groups and reads
 * per-audit software and hardware history for alert text.
 */
public class InvAlertsHandler implements SdpRequestConstants {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";

    /**
     * Labels for the hardware types in stateChangeHWTypes. The label fills the first slot of the
     * specification-change message, so a type added there needs an entry here too.
     */
    public static final HashMap<Integer, String> hwTypetoAlertText = new HashMap<Integer, String>() {{
        put(4, "Logical Partition Disk");
        put(13,"Hard disk"); /* No I18N */
        put(27,"Memory"); /* No I18N */
    }};

    /**
     * Only these hardware types get specification-change text; any other type yields an empty
     * string.
     */
    public static final List<Integer> stateChangeHWTypes = Arrays.asList(4, 13, 27);

    /**
     * For each group entry (SOFTWARE_NAME, VERSION_REGEX, SOFTWARE_ID), finds this customer's
     * InvSW rows with that exact name and a version matching the pattern. It then moves them under
     * the group's SOFTWARE_ID.
     */
    public void checkAndRegroupSW(List<HashMap> groupedSWList, Long customerID) throws Exception {
        String sourceMethod = "checkAndRegroupSW";
        String softwareName = "";
        String versionRegex = "";
        Long softwareID = Long.valueOf(-1);
        boolean isProhibitedSWGrouped = false;
        boolean isSWProhibited = false;
        ArrayList<Long> parentSWList = new ArrayList<Long>();
        for (HashMap groupDetailsHash : groupedSWList) {
            ArrayList matchedChildSWList = new ArrayList();
            softwareName = (String) groupDetailsHash.get("SOFTWARE_NAME");
            versionRegex = (String) groupDetailsHash.get("VERSION_REGEX");
            softwareID = (Long) groupDetailsHash.get("SOFTWARE_ID");

            Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName, 0)
                .and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), versionRegex, 2))
                    .and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0));
            DataObject matchedObjects = DataAccess.get("InvSW", criteria);
            for (Iterator<Row> matchedRowsIterator = matchedObjects.getRows("InvSW"); matchedRowsIterator.hasNext();) {
                Row matchedRow = matchedRowsIterator.next();
                Long matchedSWId = (Long) matchedRow.get("SOFTWARE_ID");
                matchedChildSWList.add(matchedSWId);
            }
            // A group with no matching software is skipped entirely, so its relations and
            // attributes stay as they were.
            if (matchedChildSWList.size() > 0) {
                SyMLogger.info(logger, sourceClass, sourceMethod, "*******************************************************************");
                SyMLogger.info(logger, sourceClass, sourceMethod, "Going to assign these matched software " + matchedChildSWList.toString() + " to existing software groups");
                SyMLogger.info(logger, sourceClass, sourceMethod, "*******************************************************************");
                // Managed IDs are repointed to the parent first, so the relation rebuild below
                // picks up the moved software.
                InvSWUtils.getInstance().updateManagedSWID(new Criteria(Column.getColumn("InvManagedSW", "SOFTWARE_ID"), matchedChildSWList.toArray(), 8), softwareID);
                InvSWUtils.getInstance().deleteFromInvComputerToManagedSWRelTable(softwareID);
                InvSWUtils.getInstance().setInvComputerToManagedSWRel(softwareID);
                InvSWUtils.getInstance().assignParentSWAttrToChildSW(matchedChildSWList, softwareID, customerID);
                parentSWList.add(softwareID);
                isSWProhibited = InvSWUtils.getInstance().getProhibitedStatus(softwareID);
                // Remembers whether any regrouped parent is prohibited, so the XML is rebuilt once
                // after the loop rather than once per group.
                if (!isProhibitedSWGrouped && isSWProhibited) {
                    isProhibitedSWGrouped = true;
                }
                if (isSWProhibited) {
                    InvProhibitedSWReqUtil.generateExclusionFilter(softwareID, matchedChildSWList, customerID, false);
                }
            }

        }
        // Stays false when nothing matched or no matched parent is prohibited, and then the XML is
        // left untouched.
        if (isProhibitedSWGrouped) {
            InvProhibitedSWReqUtil.regenerateXML(customerID);
        }
    }

    /**
     * Returns the SOFTWARE_ID values for one audit of one computer, or an empty list when nothing
     * qualifies.
     */
    public List getValidSoftwareList(Long auditID, Long resourceID) throws Exception {
        List validSoftwareList = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
        selectQuery.addJoin(new Join("InvAuditHistory", "InvSWAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resourceID, 0));
        selectQuery.setCriteria(criteria);

        Column swCol = Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID");
        selectQuery.addSelectColumn(swCol);

        List grpList = new ArrayList();
        grpList.add(swCol);

        Column auditCount = Column.getColumn("InvSWAuditHistory", "INV_AUDIT_HISTORY_ID").count();
        auditCount.setColumnAlias("SW_AUDIT_HISTORY_COUNT");

        // Only software with exactly one audit history entry is taken as valid
        Criteria groupByCriteria = new Criteria(auditCount, 1, 0);

        GroupByClause groupByClause = new GroupByClause(grpList, groupByCriteria);

        selectQuery.setGroupByClause(groupByClause);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet ds = null;

        try (Connection connection = relationalAPI.getConnection();) {
            ds = relationalAPI.executeQuery(selectQuery, connection);
            while (ds.next()) {
                // Column 1 is SOFTWARE_ID, the only selected column.
                validSoftwareList.add(ds.getValue(1));
            }
        }
        if(ds != null) {
            ds.close();
        }
        return validSoftwareList;

    }

    /**
     * Builds the size-change text from this audit's hardware history. It returns "" for other
     * hardware types or when no rows match. A details value with fewer than three "@@@" parts, or
     * a non-numeric size, throws at parse time.
     */
    public String getSpecificationChanges(Long resID, int hwType, Long auditID, int invAlertType) throws DataAccessException {
        String stateHistory = "";
        // -1.0 means no total has been read yet.
        Double totalSize = -1.0;
        Double changedSize = 0.0;
        if (stateChangeHWTypes.contains(hwType)) {
            /*
             * HW_DETAILS holds "@@@"-separated values: the total size at index 1
             * and the changed size at index 2.
             */
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvHWAuditHistory"));
            selectQuery.addSelectColumn(new Column("InvHWAuditHistory", "INV_AUDIT_HISTORY_ID"));
            selectQuery.addSelectColumn(new Column("InvHWAuditHistory", "HW_DETAILS"));
            selectQuery.addJoin(new Join("InvHWAuditHistory", "InvAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvHWAuditHistory", "HARDWARE_TYPE"), hwType, 0));
            // Alert type 2 counts only operation 3 and subtracts sizes. Type 10001 counts
            // operations 1 and 4 and adds sizes. Type 1 also adds sizes but has no operation
            // filter.
            if (invAlertType == 2) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "OPERATION_TYPE"), 3, 0));
            } else if (invAlertType == 10001) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "OPERATION_TYPE"), new Integer[] { 1, 4 }, 8));
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("InvHWAuditHistory");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String detail = row.get("HW_DETAILS").toString();
                    if (detail.contains("@@@")) {
                        String[] parts = detail.split("@@@");
                        // Example for type 2: rows "a@@@500@@@100" then "b@@@500@@@50" give a
                        // total of 500.0 and a changed size of 500 - 100 - 50 = 350.0.
                        if(totalSize == -1.0) {
                            // The first entry gives the total size
                            totalSize = Double.parseDouble(parts[1]);
                            changedSize = totalSize;
                        }
                        Double temp = Double.parseDouble(parts[2]);
                        if (invAlertType == 2) {
                            changedSize = changedSize - temp;
                        } else if (invAlertType == 10001 || invAlertType == 1) {
                            changedSize = changedSize + temp;
                        }
                    }
                }
                // If no row held "@@@", the total stays at -1.0 and the text reads "-1.0 GB".
                String totalSizeStr =  totalSize+" GB";
                String changedSizeStr =  changedSize+ " GB";
                stateHistory = I18N.getMsg("dc.inv.alerts.variablename.hardware_specification_changes_text", new Object[]{hwTypetoAlertText.get(hwType), totalSizeStr, changedSizeStr});
            }
        }
        return stateHistory;
    }
}
