package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvSWUtils {

    private static Logger logger = Logger.getLogger("InventoryLog");
    
    /**
     * Returns one Hashtable per software, with softwareID stored as a String. excludeSW must hold
     * at least one element, and a first element of 0 means nothing is excluded. Any exception is
     * only logged, so the caller gets the rows collected up to that point, possibly none.
     */
    public List getAvailableSW(String osType, String filterChar, int offset, int limit, long[] excludeSW, Long loginID) {
        logger.log(Level.INFO, "Going to fetch available software for grouping...");
        List availableSWList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            Criteria criteria = new Criteria(Column.getColumn("InvGroupedSW", "SOFTWARE_ID"), null, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.valueOf(3), 1));
            Criteria osCrit = null;
            if (osType != null) {
                selectQuery.addJoin(new Join("InvSW", "InvSWToOSRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                osCrit = new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), osType, 0);
                criteria = criteria != null ? criteria.and(osCrit) : osCrit;
            }
            if ("".equals(filterChar)) {
                Criteria startsWithCrit = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false);
                criteria = criteria != null ? criteria.and(startsWithCrit) : startsWithCrit;
            } else if (filterChar != null && filterChar.length() < 3) {
                Criteria startsWithCrit = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false);
                criteria = criteria != null ? criteria.and(startsWithCrit) : startsWithCrit;
            } else {
                Criteria containsCrit = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false);
                criteria = criteria != null ? criteria.and(containsCrit) : containsCrit;
            }
            // An offset of -1 turns off both paging and DISTINCT, so every matching row comes
            // back; any other value pages with the given limit.
            if (offset != -1) {
                selectQuery.setRange(new Range(offset, limit));
                selectQuery.setDistinct(true);
            }
            // Only the first element decides whether the exclusion applies. An empty array fails
            // here, and the general catch turns that into an empty result.
            if (excludeSW[0] != 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), excludeSW, 9));
            }
            boolean isAllComputerMgd = DMUserHandler.isUserManagingAllComputers(loginID);
            // Users who do not manage all computers only see software that has an InvTechSWSummary
            // row for their own TECH_ID.
            if (loginID != null && !isAllComputerMgd) {
                selectQuery.addJoin(new Join("InvSW", "InvTechSWSummary", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                Criteria techCri = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), loginID, 0);
                criteria = criteria == null ? techCri : criteria.and(techCri);
            }
            selectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            // The InvGroupedSW condition built at the top of the criteria refers to this joined
            // table, so the join must stay in the query.
            selectQuery.addJoin(new Join("InvManagedSW", "InvGroupedSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            selectQuery.addJoin(new Join("InvSW", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"), true);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.setCriteria(criteria);
            logger.log(Level.FINE, "query to get available software list : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            // A short filter that matched nothing as a prefix is retried as a contains search
            if (dobj.isEmpty() && filterChar.length() < 3) {
                // The criteria is rebuilt from scratch because the first one already carries the
                // name condition. Every other condition has to be repeated here in the same form,
                // or the retry would return rows the first query excluded.
                criteria = new Criteria(Column.getColumn("InvGroupedSW", "SOFTWARE_ID"), null, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.valueOf(3), 1));
                criteria = osCrit != null ? criteria.and(osCrit) : criteria;
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false));
                if (loginID != null && !isAllComputerMgd) {
                    Criteria techCri = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), loginID, 0);
                    criteria = criteria == null ? techCri : criteria.and(techCri);
                }
                if (excludeSW[0] != 0) {
                    criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), excludeSW, 9));
                }
                selectQuery.setCriteria(criteria);
                dobj = SyMUtil.getPersistence().get(selectQuery);
            }
            // All manufacturers are loaded once so each row's name is looked up in memory instead
            // of running one query per row. Every MANUFACTURER_ID in the result is expected to
            // have a row here.
            DataObject manDO = SyMUtil.getPersistence().get("InvManufacturer", (Criteria) null);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Iterator rowIterator = dobj.getRows("InvSW");
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    Hashtable swDetailHash = new Hashtable();
                    long swID = (Long) row.get("SOFTWARE_ID");
                    String swName = (String) row.get("DISPLAY_NAME");
                    String version = (String) row.get("SOFTWARE_VERSION");
                    // For example, DISPLAY_NAME "Editor" with version "2.1" gives "Editor(2.1)",
                    // with no space. getGroupedSW builds the same label from SOFTWARE_NAME as
                    // "Editor (2.1)".
                    String swDisplayName = swName + "(" + version + ")";
                    Long manufacturerID = (Long) row.get("MANUFACTURER_ID");
                    Criteria manufCrit = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0);
                    Row manRow = manDO.getRow("InvManufacturer", manufCrit);
                    String manufacturer = (String) manRow.get("MANUFACTURER_NAME");
                    swDetailHash.put("softwareID", String.valueOf(swID));
                    swDetailHash.put("softwareName", swName);
                    swDetailHash.put("softwareDisplayName", swDisplayName);
                    swDetailHash.put("softwareVersion", version);
                    swDetailHash.put("softwareManufacturer", manufacturer);
                    availableSWList.add(swDetailHash);
                }
            }
            logger.log(Level.INFO, "Delete this log - returning software list...");
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Inventory Management : Exception while getting available softwares for manage sw groups", ex);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management : Exception while getting available softwares for manage sw groups", ex);
        }
        return availableSWList;
    }

    /**
     * Lists the software linked to parentSWID through InvManagedSW.MANAGED_SW_ID, parent first and
     * the others in name order. Here softwareID is stored as a Long, not a String. A null parent
     * gives an empty list.
     */
    public List getGroupedSW(Long parentSWID) {
        List availableSWList = new ArrayList();
        try {
            if (parentSWID != null) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
                selectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                Criteria parentIDCrit = new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), parentSWID, 0);
                selectQuery.setCriteria(parentIDCrit);
                selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
                SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"), true);
                selectQuery.addSortColumn(sortColumn);
                DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                    Iterator rowIterator = dobj.getRows("InvSW");
                    while (rowIterator.hasNext()) {
                        Row row = (Row) rowIterator.next();
                        Hashtable swDetailHash = new Hashtable();
                        Long swID = (Long) row.get("SOFTWARE_ID");
                        swDetailHash.put("softwareID", swID);
                        swDetailHash.put("softwareDisplayName", row.get("SOFTWARE_NAME") + " (" + row.get("SOFTWARE_VERSION") + ")");
                        swDetailHash.put("softwareName", row.get("SOFTWARE_NAME"));
                        swDetailHash.put("softwareVersion", row.get("SOFTWARE_VERSION"));
                        // The parent software is always placed first in the list
                        if (swID.equals(parentSWID)) {
                            logger.log(Level.FINE, "Inventory Management : Parent SW Details : " + swDetailHash);
                            // Rows arrive sorted by name, so putting the parent at index 0 moves
                            // it to the front while the others keep their order.
                            availableSWList.add(0, swDetailHash);
                        } else {
                            logger.log(Level.FINE, "Inventory Management : Member SW Details : " + swDetailHash);
                            availableSWList.add(swDetailHash);
                        }
                    }
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Inventory Management : Exception while getting available softwares for manage sw groups", ex);
        }
        return availableSWList;
    }

    /**
     * Returns only the IDs of the group's members, leaving out the parent row itself. A null
     * parent or a failed query gives an empty list.
     */
    public List getChildSoftwareList(Long parentSWID) {
        List childSWList = new ArrayList();
        try {
            if (parentSWID != null) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
                selectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                Criteria parentIDCrit = new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), parentSWID, 0);
                Criteria parentExclusionCrit = new Criteria(Column.getColumn("InvManagedSW", "SOFTWARE_ID"), parentSWID, 1);
                selectQuery.setCriteria(parentIDCrit.and(parentExclusionCrit));
                selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
                DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                    Iterator rowIterator = dobj.getRows("InvSW");
                    while (rowIterator.hasNext()) {
                        Row row = (Row) rowIterator.next();
                        Long swID = (Long) row.get("SOFTWARE_ID");
                        childSWList.add(swID);
                    }
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Inventory Management : Exception while getting available softwares for manage sw groups", ex);
        }
        return childSWList;
    }

    /**
     * Finds auto-grouping candidates, which are software with the same SOFTWARE_NAME as the parent
     * (compared with the case flag off), other than the parent, whose version meets the
     * versionRegex condition. It also applies the InvGroupedSW condition through the joins below.
     * Returns Long IDs.
     */
    public List getMatchedSW(Long parentSWID, String versionRegex) {
        logger.log(Level.INFO, "Going to fetch available software for grouping...");
        List availableSWList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            Criteria criteria = new Criteria(Column.getColumn("InvGroupedSW", "SOFTWARE_ID"), null, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), parentSWID, 1));
            if (parentSWID != null) {
                String softwareName = getSoftwareName(parentSWID);
                // getSoftwareName is called only when parentSWID is not null.
                Criteria parentSWCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName, 0, false);
                criteria = criteria.and(parentSWCriteria);
            }
            if (versionRegex != null) {
                Criteria versionRegexCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), versionRegex, 10, false);
                criteria = criteria.and(versionRegexCriteria);
            }
            selectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            selectQuery.addJoin(new Join("InvManagedSW", "InvGroupedSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            selectQuery.setCriteria(criteria);
            logger.log(Level.FINE, "query to group SW automatically" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Iterator rowIterator = dobj.getRows("InvSW");
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    availableSWList.add((Long) row.get("SOFTWARE_ID"));
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Inventory Management : Exception while getting available softwares for manage sw groups", ex);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management : Exception while getting available softwares for manage sw groups", ex);
        }
        return availableSWList;
    }

    /**
     * For every grouping row with auto-grouping on, matched versions are merged into the current
     * group and the group is rebuilt. When nothing matches, the group is left untouched.
     */
    public void regroupSW() throws Exception {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        SelectQuery query = new SelectQueryImpl(new Table("InvSWVersionGrouping"));
        query.addSelectColumn(Column.getColumn("InvSWVersionGrouping", "SOFTWARE_ID"));
        query.addSelectColumn(Column.getColumn("InvSWVersionGrouping", "IS_AUTO_GROUPING_ENABLED"));
        query.addSelectColumn(Column.getColumn("InvSWVersionGrouping", "VERSION_REGEX"));
        query.setCriteria(new Criteria(Column.getColumn("InvSWVersionGrouping", "IS_AUTO_GROUPING_ENABLED"), true, 0));
        DataObject dObj = DataAccess.get(query);
        if (dObj != null && !dObj.isEmpty()) {
            Iterator<Row> rowIterator = dObj.getRows("InvSWVersionGrouping");
            while (rowIterator.hasNext()) {
                Row invSWVersionGroupingRow = rowIterator.next();
                Boolean isAutoGroupingEnabled = (Boolean) invSWVersionGroupingRow.get("IS_AUTO_GROUPING_ENABLED");
                if (isAutoGroupingEnabled) {
                    Long softwareID = (Long) invSWVersionGroupingRow.get("SOFTWARE_ID");
                    String versionRegex = (String) invSWVersionGroupingRow.get("VERSION_REGEX");
                    List matchedChildSWList = getMatchedSW(softwareID, versionRegex);
                    if (matchedChildSWList.size() > 0) {
                        String groupName = getSoftwareDisplayName(softwareID);
                        // The display name and current children are read before deleteSWGroup
                        // runs, so the rebuilt group keeps them.
                        List childSWList = getChildSoftwareList(softwareID);
                        if (matchedChildSWList.size() > 0) {
                            // This stops IDs that are already children from being added twice. For
                            // example, children [11, 12] and matches [12, 13] give [11, 12, 13].
                            matchedChildSWList.removeAll(childSWList);
                        }
                        childSWList.addAll(matchedChildSWList);
                        // Rebuild the group with its existing children plus the newly matched versions
                        getInstance().deleteSWGroup(softwareID);
                        groupSW(childSWList, softwareID, softwareID, groupName, customerID, isAutoGroupingEnabled, versionRegex);
                    }
                }
            }
        }
    }

    /**
     * Fills the caller's hashtable and returns that same object. When a row exists,
     * isAutoGroupingEnabled is stored as the String "true" or "false". Without a row it is stored
     * as Boolean false with versionRegex "*", so readers must accept both types.
     */
    public Hashtable getGroupingVersionDetails(long softwareID, Hashtable hashtable) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table("InvSWVersionGrouping"));
        query.addSelectColumn(Column.getColumn("InvSWVersionGrouping", "SOFTWARE_ID"));
        query.addSelectColumn(Column.getColumn("InvSWVersionGrouping", "IS_AUTO_GROUPING_ENABLED"));
        query.addSelectColumn(Column.getColumn("InvSWVersionGrouping", "VERSION_REGEX"));
        query.setCriteria(new Criteria(Column.getColumn("InvSWVersionGrouping", "SOFTWARE_ID"), softwareID, 0));
        DataObject dObj = DataAccess.get(query);
        if (dObj != null && !dObj.isEmpty()) {
            Row groupedSWRow = dObj.getFirstRow("InvSWVersionGrouping");
            hashtable.put("isAutoGroupingEnabled", Boolean.toString((Boolean) groupedSWRow.get("IS_AUTO_GROUPING_ENABLED")));
            hashtable.put("versionRegex", groupedSWRow.get("VERSION_REGEX"));
        } else {
            hashtable.put("isAutoGroupingEnabled", false);
            hashtable.put("versionRegex", "*");
        }
        return hashtable;
    }

    /**
     * Brings InvSWSummary.SW_COUNT in line with the network installation count of each listed
     * software. A row is created only when the count is above 0. An existing row is updated when
     * the count is above 0 and deleted when it is 0. With no row and a count of 0, nothing
     * happens.
     */
    public void updateInvSWSummary(List<Long> softwareList) throws DataAccessException, QueryConstructionException, SQLException {
        CustomerInfoUtil.getInstance().isMSP();
        HashMap<Long, Integer> networkInstallationHash = getNetworkInstalltionCount(softwareList);
        ArrayList deleteSWList = new ArrayList();
        Criteria summaryCriteria = new Criteria(Column.getColumn("InvSWSummary", "SOFTWARE_ID"), softwareList.toArray(), 8);
        DataObject swDomainDO = DataAccess.get("InvSWSummary", summaryCriteria);
        Row swDomainRow = null;
        // One timestamp is shared by every row written in this call.
        Long currentTime = System.currentTimeMillis();
        for (Long l : softwareList) {
            long softwareID = l;
            // Software with no entry in the count map is treated as installed nowhere.
            int nwInstallationCount = networkInstallationHash.get(softwareID) != null ? (int) networkInstallationHash.get(softwareID) : 0;
            Criteria crit = new Criteria(Column.getColumn("InvSWSummary", "SOFTWARE_ID"), softwareID, 0);
            swDomainRow = swDomainDO.getRow("InvSWSummary", crit);
            if (swDomainRow == null && nwInstallationCount > 0) {
                swDomainRow = new Row("InvSWSummary");
                swDomainRow.set("SOFTWARE_ID", softwareID);
                swDomainRow.set("SW_COUNT", nwInstallationCount);
                swDomainRow.set("DB_UPDATED_TIME", currentTime);
                swDomainDO.addRow(swDomainRow);
            } else if (swDomainRow != null) {
                if (nwInstallationCount > 0) {
                    swDomainRow.set("SW_COUNT", nwInstallationCount);
                    swDomainRow.set("DB_UPDATED_TIME", currentTime);
                    swDomainDO.updateRow(swDomainRow);
                }
                // Summary rows of software no longer installed anywhere are removed
                if (nwInstallationCount == 0) {
                    deleteSWList.add(softwareID);
                }
            }
        }
        // Rows marked for deletion were left unchanged in swDomainDO, so this write covers only
        // inserts and updates. The deletions are then issued separately by criteria.
        DBHandlerFactoryProvider.getDBHandler().update(swDomainDO);
        if (deleteSWList.size() > 0) {
            Criteria swSummaryDeleteCriteria = new Criteria(Column.getColumn("InvSWSummary", "SOFTWARE_ID"), deleteSWList.toArray(), 8);
            DBHandlerFactoryProvider.getDBHandler().delete(swSummaryDeleteCriteria);
        }
    }
}
