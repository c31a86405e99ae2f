package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.util.CoreDBUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class InvSWUtils {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvSWUtils";

    public synchronized void resetSWGroup(Long parentSWID) throws Exception {
        final String MNAME = "resetSWGroup";
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("InvManagedSW");
            // Column-to-column update: every row grouped under parentSWID gets its MANAGED_SW_ID
            // set back to its own SOFTWARE_ID in one statement.
            Criteria updateCriteria = new Criteria(new Column("InvManagedSW", "MANAGED_SW_ID"), parentSWID, QueryConstants.EQUAL);
            updateQuery.setUpdateColumn("MANAGED_SW_ID", Column.getColumn("InvManagedSW", "SOFTWARE_ID"));
            updateQuery.setCriteria(updateCriteria);
            SyMLogger.debug(logger, sourceClass, MNAME, "resetSWGroup query :" + updateQuery);
            SyMUtil.getPersistenceLite().update(updateQuery);
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, MNAME, "Exception occurred.", e);
            throw e;
        }
    }

    /**
     * Lists of 200 or more IDs go out in batches of 200 while more than 200 remain, then one last
     * batch of 1 to 200; 450 IDs give 200, 200 and 50. Exactly 200 skips the loop and goes as one
     * batch. Each batch is ORed with the parent condition, so rows under parentSWID match in every
     * batch.
     */
    public synchronized void resetSWGroup(List lisSWID, Long parentSWID) throws Exception {
        final String MNAME = "resetSWGroup";
        try {
            Column col = Column.getColumn("InvManagedSW", "SOFTWARE_ID");
            Criteria crit = null;
            if (lisSWID.size() < 200) {
                crit = new Criteria(col, lisSWID.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), parentSWID, QueryConstants.EQUAL));
                executeResetSWGroupQuery(crit);
            } else {
                while (lisSWID.size() > 200) {
                    List subList = lisSWID.subList(0, 200);
                    // subList returns a view, so reassigning only narrows this local reference;
                    // the caller's list keeps its size but must not be structurally changed during
                    // the call.
                    lisSWID = lisSWID.subList(200, lisSWID.size());
                    crit = new Criteria(col, subList.toArray(), QueryConstants.IN);
                    crit = crit.or(new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), parentSWID, QueryConstants.EQUAL));
                    executeResetSWGroupQuery(crit);
                }
                crit = new Criteria(col, lisSWID.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), parentSWID, QueryConstants.EQUAL));
                executeResetSWGroupQuery(crit);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Loads whole rows matching either part of the criteria and points each one back at itself,
     * then writes them in one update.
     */
    private void executeResetSWGroupQuery(Criteria crit) throws Exception {
        final String MNAME = "executeResetSWGroupQuery";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvManagedSW"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            SyMLogger.debug(logger, sourceClass, MNAME, "resetSWGroup query : " + RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Row swRow = null;
            Iterator iter = dobj.getRows("InvManagedSW");
            while (iter.hasNext()) {
                swRow = (Row) iter.next();
                if (swRow != null) {
                    swRow.set("MANAGED_SW_ID", (Long) swRow.get("SOFTWARE_ID"));
                    SyMLogger.debug(logger, sourceClass, MNAME, "Brennan Row : {0}", new Object[]{swRow});
                    dobj.updateRow(swRow);
                }
            }
            SyMLogger.debug(logger, sourceClass, MNAME, "Reset DataObject : " + dobj);
            SyMUtil.getPersistence().update(dobj);
        } catch (Exception ex) {
            throw ex;
        }
    }

    private List getParentSWID(List lisSWID, Long parentSWID) throws Exception {
        final String MNAME = "getParentSWID";
        try {
            SyMLogger.debug(logger, sourceClass, MNAME, "MANAGED_SW_ID : {0}", new Object[]{parentSWID});
            SyMLogger.debug(logger, sourceClass, MNAME, "List of SOFTWARE_ID : " + lisSWID);
            Column col = Column.getColumn("InvManagedSW", "SOFTWARE_ID");
            Criteria crit = null;
            List swIDs = new ArrayList();
            if (lisSWID.size() < 200) {
                crit = new Criteria(col, lisSWID.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                swIDs = getParentSWIDsList(crit);
            } else {
                while (lisSWID.size() > 200) {
                    List subList = lisSWID.subList(0, 200);
                    lisSWID = lisSWID.subList(200, lisSWID.size());
                    crit = new Criteria(col, subList.toArray(), QueryConstants.IN);
                    crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                    // Each batch repeats the parent condition and DISTINCT holds only within one
                    // query, so the same MANAGED_SW_ID can be added once per batch.
                    swIDs.addAll(getParentSWIDsList(crit));
                }
                crit = new Criteria(col, lisSWID.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                swIDs.addAll(getParentSWIDsList(crit));
            }
            SyMLogger.debug(logger, sourceClass, MNAME, "SOFTWARE IDs to return : " + swIDs);
            return swIDs;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Null MANAGED_SW_ID values are skipped; the list is empty when nothing matches.
     */
    private List getParentSWIDsList(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvManagedSW"));
        query.addSelectColumn(new Column("InvManagedSW", "MANAGED_SW_ID").distinct());
        query.setCriteria(criteria);
        List swIDs = new ArrayList();
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    swIDs.add(value);
                }
            }
            ds.close();
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception err) {
            }
        }
        return swIDs;
    }

    /**
     * True when InvGroupedSW holds a row for parentSWID.
     */
    private boolean isSWGroupPresent(Long parentSWID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("InvGroupedSW", "SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
        return !(SyMUtil.getPersistenceLite().get("InvGroupedSW", criteria).isEmpty());
    }

    private boolean isSWGroupPresent(List lisSWID, Long parentSWID) throws Exception {
        final String MNAME = "isSWGroupPresent";
        try {
            Column col = Column.getColumn("InvGroupedSW", "SOFTWARE_ID");
            Criteria crit = null;
            if (lisSWID.size() < 200) {
                crit = new Criteria(col, lisSWID.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                return !CoreDBUtil.checkIfTableEmpty("InvGroupedSW", crit, col);
            } else {
                boolean tableEmpty = false;
                // Stops at the first batch that finds a row; false is returned only when no batch
                // matched.
                while (lisSWID.size() > 200) {
                    List subList = lisSWID.subList(0, 200);
                    lisSWID = lisSWID.subList(200, lisSWID.size());
                    crit = new Criteria(col, subList.toArray(), QueryConstants.IN);
                    crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                    tableEmpty = CoreDBUtil.checkIfTableEmpty("InvGroupedSW", crit, col);
                    if (!tableEmpty) {
                        return true;
                    }
                }
                crit = new Criteria(col, lisSWID.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                tableEmpty = CoreDBUtil.checkIfTableEmpty("InvGroupedSW", crit, col);
                if (!tableEmpty) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Deletes the group entry of parentSWID only; member entries are left alone.
     */
    private synchronized void deleteInvGroupedSWEntry(Long parentSWID) throws Exception {
        final String MNAME = "deleteInvGroupedSWEntry";
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvGroupedSW", "SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
        SyMLogger.debug(logger, sourceClass, MNAME, "Criteria to delete :" + deleteCriteria);
        DataAccess.delete(deleteCriteria);
    }

    private synchronized void deleteInvGroupedSWEntry(List lisSWID, Long parentSWID, Long customerID) throws Exception {
        final String MNAME = "deleteInvGroupedSWEntry";
        try {
            Column col = Column.getColumn("InvGroupedSW", "SOFTWARE_ID");
            Criteria crit;
            if (lisSWID.size() < 200) {
                crit = new Criteria(col, lisSWID.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                DataAccess.delete(crit);
            } else {
                while (lisSWID.size() > 200) {
                    List subList = lisSWID.subList(0, 200);
                    lisSWID = lisSWID.subList(200, lisSWID.size());
                    crit = new Criteria(col, subList.toArray(), QueryConstants.IN);
                    crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                    DataAccess.delete(crit);
                }
                crit = new Criteria(col, lisSWID.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                DataAccess.delete(crit);
            }
            // After the deletes, checks whether this customer still has any grouped software; if
            // none remains, the GROUP_SOFTWARE message is unhidden for that customer.
            SelectQuery query = new SelectQueryImpl(new Table("InvGroupedSW"));
            query.addJoin(new Join("InvGroupedSW", "InvSW",
                    new String[]{"SOFTWARE_ID"},
                    new String[]{"SOFTWARE_ID"},
                    Join.INNER_JOIN));
            query.addSelectColumn(new Column("InvGroupedSW", "SOFTWARE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false);
            query.setCriteria(criteria);
            SyMLogger.debug(logger, sourceClass, MNAME, "deleteInvGroupedSWEntry query : " + RelationalAPI.getInstance().getSelectSQL(query));
            DataObject groupedSWDo = DataAccess.get(query);
            if (groupedSWDo.isEmpty()) {
                MessageProvider.getInstance().unhideMessage("GROUP_SOFTWARE", customerID);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    public void setInvComputerToManagedSWRel(Long parentSWID) throws Exception {
        final String MNAME = "setInvComputerToManagedSWRel";
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvManagedSW"));
        query.addJoin(new Join("InvManagedSW", "InvSW",
                new String[]{"SOFTWARE_ID"},
                new String[]{"SOFTWARE_ID"},
                Join.INNER_JOIN));
        query.addJoin(new Join("InvSW", "InvSWInstalled",
                new String[]{"SOFTWARE_ID"},
                new String[]{"SOFTWARE_ID"},
                Join.INNER_JOIN));
        // ds.getValue(1..3) below reads columns in this select order: computer, managed software,
        // count.
        query.addSelectColumn(new Column("InvSWInstalled", "COMPUTER_ID"));
        query.addSelectColumn(new Column("InvManagedSW", "MANAGED_SW_ID"));
        // Grouped by managed software and computer, so the count is the number of installed
        // software rows per computer under the group; a computer with two member titles installed
        // gets 2.
        query.addSelectColumn(new Column("InvSWInstalled", "COMPUTER_ID").count());
        ArrayList groupList = new ArrayList();
        groupList.add(new Column("InvManagedSW", "MANAGED_SW_ID"));
        groupList.add(new Column("InvSWInstalled", "COMPUTER_ID"));
        GroupByClause groupBy = new GroupByClause(groupList);
        query.setGroupByClause(groupBy);
        query.setCriteria(new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), parentSWID, QueryConstants.EQUAL));
        DataObject newdobj = DataAccess.constructDataObject();
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                Object resourceID = ds.getValue(1);
                Object value = ds.getValue(2);
                Object count = ds.getValue(3);
                // Rows with any null value are skipped rather than stored.
                if (resourceID != null && value != null && count != null) {
                    Row newRow = new Row("InvComputerToManagedSWRel");
                    newRow.set("COMPUTER_ID", resourceID);
                    newRow.set("MANAGED_SW_ID", value);
                    newRow.set("INSTALLATION_COUNT", count);
                    newdobj.addRow(newRow);
                }
            }
            // All rows are added in one call; an empty result adds an empty DataObject.
            DataAccess.add(newdobj);
            ds.close();
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, MNAME, "Exception occurred : ", ex);
            throw ex;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, MNAME, "Exception occurred while closing connection : ", ex);
                throw ex;
            }
        }
    }

    private void setInvComputerToManagedSWRel(List childSWID, Long parentSWID) throws Exception {
        // Member rows are kept with INSTALLATION_COUNT set to 0 rather than deleted.
        UpdateQuery updateQuery = new UpdateQueryImpl("InvComputerToManagedSWRel");
        updateQuery.setCriteria(new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), childSWID.toArray(), QueryConstants.IN));
        updateQuery.setUpdateColumn("INSTALLATION_COUNT", 0);
        SyMUtil.getPersistenceLite().update(updateQuery);
    }

    /**
     * Removes every computer relation row under parentSWID.
     */
    public synchronized void deleteFromInvComputerToManagedSWRelTable(Long parentSWID) throws Exception {
        final String MNAME = "deleteFromCompToSWRelTable";
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), parentSWID, QueryConstants.EQUAL);
        SyMLogger.debug(logger, sourceClass, MNAME, "Criteria to delete :" + deleteCriteria);
        DataAccess.delete(deleteCriteria);
    }

    public synchronized void deleteFromInvComputerToManagedSWRelTable(List<Long> swList) throws Exception {
        final String MNAME = "deleteFromCompToSWRelTable";
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), swList.toArray(), 0);
        SyMLogger.debug(logger, sourceClass, MNAME, "Criteria to delete :" + deleteCriteria);
        DataAccess.delete(deleteCriteria);
    }

    public synchronized List deleteFromCompToSWRelTable(List lisChildSWID, Long parentSWID) throws Exception {
        final String MNAME = "deleteFromCompToSWRelTable";
        try {
            Column col = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
            Criteria crit;
            ArrayList lisResID = new ArrayList();
            if (lisChildSWID.size() < 200) {
                lisResID = getComputerIDS(lisChildSWID, parentSWID);
                crit = new Criteria(col, lisChildSWID.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                SyMLogger.debug(logger, sourceClass, MNAME, "Criteria to delete : {0}", new Object[]{crit});
                DataAccess.delete(crit);
            } else {
                while (lisChildSWID.size() > 200) {
                    List subList = lisChildSWID.subList(0, 200);
                    lisChildSWID = lisChildSWID.subList(200, lisChildSWID.size());
                    // IDs are read before each delete because the rows they come from are gone
                    // afterwards. The first delete also removes every row under parentSWID, so
                    // only the first lookup can return IDs.
                    lisResID.addAll(getComputerIDS(subList, parentSWID));
                    crit = new Criteria(col, subList.toArray(), QueryConstants.IN);
                    crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                    SyMLogger.debug(logger, sourceClass, MNAME, "Criteria to delete : {0}", new Object[]{crit});
                    DataAccess.delete(crit);
                }
                lisResID.addAll(getComputerIDS(lisChildSWID, parentSWID));
                crit = new Criteria(col, lisChildSWID.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(col, parentSWID, QueryConstants.EQUAL));
                SyMLogger.debug(logger, sourceClass, MNAME, "Criteria to delete : {0}", new Object[]{crit});
                DataAccess.delete(crit);
            }
            return lisResID;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * lisChildSWID plays no part in the query: only rows whose MANAGED_SW_ID equals parentSWID are
     * read. Uses its own connection, closed in finally; errors while closing are ignored.
     */
    private ArrayList getComputerIDS(List lisChildSWID, Long parentSWID) throws Exception {
        final String MNAME = "getComputerIDS";
        Connection conn = RelationalAPI.getInstance().getConnection();
        ArrayList lisResID = new ArrayList();
        Column col = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
        Criteria crit = new Criteria(col, parentSWID, QueryConstants.EQUAL);
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputerToManagedSWRel"));
        query.addSelectColumn(new Column("InvComputerToManagedSWRel", "COMPUTER_ID").distinct());
        query.setCriteria(crit);
        SyMLogger.debug(logger, sourceClass, MNAME, "deleteFromCompToSWRelTable query : " + RelationalAPI.getInstance().getSelectSQL(query));
        try {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    lisResID.add(value);
                }
            }
            ds.close();
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception err) {
            }
        }
        return lisResID;
    }

    /**
     * Inserts only when no row exists for parentSWID; an existing row is left unchanged.
     */
    private void addOrUpdateInvGroupedSW(Long parentSWID) throws Exception {
        final String MNAME = "addOrUpdateInvGroupedSW";
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvGroupedSW", "SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("InvGroupedSW", criteria);
            Row row = null;
            SyMLogger.debug(logger, sourceClass, MNAME, "Going to add entry in InvGroupedSW for : " + parentSWID);
            if (dobj.isEmpty()) {
                row = new Row("InvGroupedSW");
                row.set("SOFTWARE_ID", parentSWID);
                dobj.addRow(row);
                SyMUtil.getPersistenceLite().add(dobj);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, MNAME, "Exception occurred.", ex);
            throw ex;
        }
    }

    /**
     * Inserts only when absent; an existing row keeps its own auto-grouping flag and version
     * regex.
     */
    private void addOrUpdateInvSWVersionGrouping(
            long parentSWId,
            boolean isAutoGroupingEnabled,
            String versionRegex) throws DataAccessException {

        Criteria criteria = new Criteria(Column.getColumn("InvSWVersionGrouping", "SOFTWARE_ID"), parentSWId, QueryConstants.EQUAL);
        DataObject dobj = SyMUtil.getPersistence().get("InvSWVersionGrouping", criteria);
        Row row;
        if (dobj.isEmpty()) {
            row = new Row("InvSWVersionGrouping");
            row.set("SOFTWARE_ID", parentSWId);
            row.set("IS_AUTO_GROUPING_ENABLED", isAutoGroupingEnabled);
            row.set("VERSION_REGEX", versionRegex);

            dobj.addRow(row);
            SyMUtil.getPersistenceLite().add(dobj);
        }
    }

    public void deleteSWGroup(Long parentSWID) throws Exception {
        final String MNAME = "deleteSWGroup";
        try {
            // Prohibited status is read before resetProhibitedStatus below changes it; it decides
            // whether the filters are deleted at the end.
            boolean isProhibited = false;
            isProhibited = getInstance().getProhibitedStatus(parentSWID);
            Long startTime = System.currentTimeMillis();
            SyMLogger.debug(logger, sourceClass, MNAME, "Going to delete software group with parent software id : " + parentSWID);
            // Child IDs are read before any table below is changed, and before resetSWGroup
            // rewrites MANAGED_SW_ID on rows under the parent.
            List lisChildSWIDs = getChildSWIDs(parentSWID);
            // The steps run one after another with no shared transaction; a failure rethrows and
            // leaves the earlier steps applied.
            deleteFromInvComputerToManagedSWRelTable(parentSWID);
            deleteInvGroupedSWEntry(parentSWID);
            resetSWGroup(parentSWID);
            resetSWDisplayName(parentSWID);
            resetProhibitedStatus(lisChildSWIDs, parentSWID);
            deleteSWCategoryRel(lisChildSWIDs, parentSWID, true);
            if (isProhibited) {
                deleteSWFilter(lisChildSWIDs, parentSWID);
            }
            SyMLogger.debug(logger, sourceClass, MNAME, "Deleted software group with parent software id : " + parentSWID);
            SyMLogger.debug(logger, sourceClass, MNAME, "Time taken to delete group : " + (System.currentTimeMillis() - startTime));
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, MNAME, "Exception occurred..", ex);
            throw ex;
        }
    }

    /**
     * Sets DISPLAY_NAME back to SOFTWARE_NAME for the first matching row. Null IDs return at once,
     * and errors are logged, not thrown, so callers go on.
     */
    public synchronized void resetSWDisplayName(Long softwareID) {
        String methodName = "resetSWDisplayName";

        if (softwareID == null) {
            SyMLogger.debug(logger, sourceClass, methodName, "Software ID is null.  Method Returning");
            return;
        }

        try {
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
            DataObject dobj = DataAccess.get("InvSW", criteria);
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("InvSW");
                row.set("DISPLAY_NAME", row.get("SOFTWARE_NAME"));
                dobj.updateRow(row);
                SyMUtil.getPersistenceLite().update(dobj);

                SyMLogger.debug(logger, sourceClass, methodName, "Successfully reseted software display name for software id : " + softwareID);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while reseting software display name for sw_id : " + softwareID, ex);
        }
    }
}
