/*
 * Builds SoftwareGroupRel rows that link inventory software rows (InvSW) to SCSoftware entries by
 * narrowing in steps: first by vendor, then by application, then by software. Each step matches
 * rows using criteria stored in the SCGroupCriteria tables. executeAutoSoftGroup picks the vendors
 * and creates a fresh DataObject per vendor. That object is passed down through
 * vendorLevelGrouping, applicationLevelGrouping and softwareLevelGrouping, which only add rows to
 * it, and it is persisted once the descent returns. Inventory software is read in pages of 5000
 * and filtered in memory below the vendor level, using criteria that getCriteria assembles from
 * each group's stored rows and pattern.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.inventory.core.InvAutoSoftGroupUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class InvAutoSoftGroupService {

    private static Logger logger = Logger.getLogger("SoftwareGroupLogger");
	//define constants
    private static String sourceClass = "InvAutoSoftGroupService";

    /**
     * Groups one vendor, or every vendor chosen by getVendorIDs when vendorIDInput is 0. The group
     * level is fixed to SOFTWARE here, so the VENDOR and APPLICATION stop checks further down
     * never end the descent from this entry point.
     */
    public void executeAutoSoftGroup(Long vendorIDInput) throws Exception {
        String sourceMethod = "executeAutoSoftGroup";
	    //define variables
        String groupLevel = "SOFTWARE";
        List<Long> vendorIDList = new ArrayList<Long>();

        //get latest crawler sync time
        String updatedTimeString = SyMUtil.getSyMParameter("LAST_VENDOR_UPDATE_TIME");
        SyMLogger.info(logger, sourceClass, sourceMethod, "LAST_VENDOR_UPDATE_TIME : " +
		    updatedTimeString);
        // A missing parameter becomes -1, the marker used below to skip the delete call and to
        // leave the UPDATED_TIME condition out of vendor selection.
        Long last_vendor_update_time =
	        (updatedTimeString == null) ? -1 : Long.valueOf(updatedTimeString);

        //sync with crawler if vendor is sync
        if (last_vendor_update_time != -1) {
            InvAutoSoftGroupUtil.deleteUpdatedVendorSoftwareRel(last_vendor_update_time);
        }

        // Zero selects scheduled mode; any other ID is grouped on its own, without the time window
        // that getVendorIDs applies.
        if (vendorIDInput == 0) {
            vendorIDList = getVendorIDs(last_vendor_update_time);
        }
        else {
            vendorIDList.add(vendorIDInput);
        }

        SyMLogger.info(logger, sourceClass, sourceMethod,
		    "Total count of vendors got to execute auto software grouping is {0}",
		    new Object[]{vendorIDList.size()});
        SyMLogger
		    .debug(logger, sourceClass, sourceMethod, "Vendors got to execute auto software grouping are {0}",
		        new Object[]{vendorIDList.toString()});

        //looping over last updated vendor
        for(Long vendorID : vendorIDList) {
            // Each vendor gets its own DataObject, saved by the add below. An exception from
            // vendorLevelGrouping leaves this loop, so later vendors in the list are not
            // processed.
            DataObject softGroupDO = new WritableDataObject();

            vendorLevelGrouping(softGroupDO, vendorID, last_vendor_update_time, groupLevel);

            SyMUtil.getPersistence().add(softGroupDO);
        }

    }

    /**
     * Returns IDs of vendors whose LAST_DISCOVER_TIME lies in the scheduler window from
     * getSoftFilterTime, plus, when a crawler time is known, vendors whose SCVendor.UPDATED_TIME
     * is later than it. Example: fromTime 100, toTime 200 and crawler time -1 give vendors with
     * LAST_DISCOVER_TIME in (100, 200]; with crawler time 150, a vendor updated at 300 is also
     * returned even if its discovery time is 50.
     */
    private List<Long> getVendorIDs(Long crawlerUpdatedTime) throws Exception {
        List<Long> vendorIDList = new ArrayList<Long>();

        Map<String, Long> filterTime = InvAutoSoftGroupUtil.getSoftFilterTime(false, "InvAutoSoftGroupScheduler");
        Long fromTime = filterTime.get("fromTime");
        Long toTime = filterTime.get("toTime");

        Criteria lastFromTimeCriteria = new Criteria(Column.getColumn("SCVendorDiscovery", "LAST_DISCOVER_TIME"), fromTime, QueryConstants.GREATER_THAN);
        Criteria lastToTimeCriteria = new Criteria(Column.getColumn("SCVendorDiscovery", "LAST_DISCOVER_TIME"), toTime, QueryConstants.LESS_EQUAL);
        // With no fromTime the window has no lower bound, so only the toTime bound applies.
        Criteria lastTimeCriteria = (fromTime == null) ? lastToTimeCriteria : lastFromTimeCriteria.and(lastToTimeCriteria);

        Criteria crawlerSyncTimeCriteria = new Criteria(Column.getColumn("SCVendor", "UPDATED_TIME"), crawlerUpdatedTime, QueryConstants.GREATER_THAN);

        // The crawler condition is joined with OR, so it widens the selection rather than
        // narrowing it.
        Criteria timeCriteria = (crawlerUpdatedTime == -1) ? lastTimeCriteria : lastTimeCriteria.or(crawlerSyncTimeCriteria);

        SelectQuery query = new SelectQueryImpl(Table.getTable("SCVendor"));
        // The inner join leaves out vendors that have no SCVendorDiscovery row, and the IDs are
        // read from that table's rows in the result.
        Join vendorDiscoveryJoin = new Join("SCVendor", "SCVendorDiscovery", new String[]{"VENDOR_ID"}, new String[]
                {"VENDOR_ID"}, Join.INNER_JOIN);
        query.addSelectColumn(Column.getColumn("SCVendorDiscovery", "VENDOR_ID"));
        query.addJoin(vendorDiscoveryJoin);
        query.setCriteria(timeCriteria);

        DataObject vendorDO = SyMUtil.getPersistence().get(query);
        Iterator iterator = vendorDO.getRows("SCVendorDiscovery");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Long vendorID = (Long) row.get("VENDOR_ID");
            vendorIDList.add(vendorID);
        }

        return vendorIDList;
    }

    /**
     * Pages through the vendor's inventory software matched by the vendor's stored criteria plus a
     * time filter, and hands each non-empty page to applicationLevelGrouping.
     */
    private void vendorLevelGrouping(DataObject softGroupDO, Long vendorID, Long crawlerUpdatedTime, String groupLevel)
            throws Exception {
        String sourceMethod = "vendorLevelGrouping()";

        //page through inventory software in batches
        Integer offset = 0;
        // A page shorter than this limit ends the loop. Example: 12000 matches are read as 5000 at
        // offset 0, 5000 at 5000 and 2000 at 10000, then stop; exactly 10000 matches need a third
        // read at offset 10000 that returns 0 rows before stopping.
        Integer limit = 5000;
        //get sc vendor row for the vendorID
        DataObject vendorDO = InvAutoSoftGroupUtil.getCriteriaDO("SCVendor", "VENDOR_ID", "VENDOR_ID", vendorID);

        Criteria crawlerSyncTimeCriteria = new Criteria(Column.getColumn("SCVendor", "UPDATED_TIME"), crawlerUpdatedTime, QueryConstants.GREATER_THAN);
        // Non-null only when this vendor's SCVendor row has UPDATED_TIME after the crawler time;
        // that result sets isFirstTime, which picks the time criteria returned by
        // getInvSoftTimeCriteria.
        Row vendorRow = vendorDO.getRow("SCVendor", crawlerSyncTimeCriteria);
        Criteria vendorCriteria = getCriteria(vendorDO, vendorID);

        //check for the filter process for incremental run
        boolean isFirstTime = (vendorRow != null) ? true : false;
        Criteria timeCriteria = InvAutoSoftGroupUtil.getInvSoftTimeCriteria(isFirstTime, "InvAutoSoftGroupScheduler");

        // vendorCriteria and timeCriteria are fixed before the loop; only offset changes between
        // reads.
        while (true) {
            DataObject inventorySoftwareDO = InvAutoSoftGroupUtil.getInventorySoftware(vendorCriteria.and(timeCriteria), offset, limit);
            Integer softSize = inventorySoftwareDO.size("InvSW");

            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Vendor Level Grouped Software count for the vendorID {0} is {1}.", new Object[]{vendorID, softSize});

            if ((softSize > 0) && (!(groupLevel.equalsIgnoreCase("VENDOR")))) {
                applicationLevelGrouping(softGroupDO, inventorySoftwareDO, vendorID, groupLevel);
            }
            if(softSize < limit) {
                break;
            }
            offset += limit;
        }
    }
    
    /**
     * For each SCApplication row of the vendor with APP_TYPE 3, selects the page's InvSW rows that
     * match that application's stored criteria and passes them to softwareLevelGrouping. The page
     * object is not reduced in this method, so every application is tested against the same rows.
     */
    private void applicationLevelGrouping(DataObject softGroupDO, DataObject inventorySoftwareDO, Long vendorID,
            String groupLevel) throws Exception {
        String sourceMethod = "applicationLevelGrouping";

        //get sc application rows for the vendorID
        DataObject applicationDO = InvAutoSoftGroupUtil.getCriteriaDO("SCApplication", "APPLICATION_ID", "VENDOR_ID", vendorID);
        Criteria appTypeCriteria = new Criteria(Column.getColumn("SCApplication", "APP_TYPE"), 3, QueryConstants.EQUAL);
        Iterator productIterator = applicationDO.getRows("SCApplication", appTypeCriteria);
        while(productIterator.hasNext() && !inventorySoftwareDO.isEmpty()) {
            Row appRow = (Row) productIterator.next();

            Long applicationID = (Long) appRow.get("APPLICATION_ID");
            Criteria applicationCriteria = getCriteria(applicationDO, applicationID);

            // getRows filters rows already held in the page with the application's criteria.
            Iterator iterator = inventorySoftwareDO.getRows("InvSW", applicationCriteria);

            WritableDataObject dataObject = new WritableDataObject();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                dataObject.addRow(row);
            }
            // softwareLevelGrouping receives this clone rather than the page object.
            DataObject invAppMatch = (DataObject) dataObject.clone();
            int softSize = invAppMatch.size("InvSW");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Application Level Grouped Software count for the applicationID {0} is {1}.",
                    new Object[]{applicationID, softSize});

            if ((!invAppMatch.isEmpty()) && (!(groupLevel.equalsIgnoreCase("APPLICATION")))) {
                softwareLevelGrouping(softGroupDO, invAppMatch, applicationID, groupLevel);
            }
        }
    }

    /**
     * Walks the application's SCSoftware rows. For each one, every InvSW row matching its criteria
     * gets a SoftwareGroupRel row pointing at that SOFTWARE_ID, and the working set is then
     * replaced by the result of diff before the next software is tried. The loop ends when
     * software rows run out or the working set is empty. Any failure is logged with the
     * application ID and rethrown.
     */
    private void softwareLevelGrouping(DataObject softGroupDO, DataObject inventorySoftwareDO, Long applicationID,
            String groupLevel) throws Exception {
        String sourceMethod = "softwareLevelGrouping()";

        try {
            //get sc software rows for the applicationID
            DataObject softwareDO = InvAutoSoftGroupUtil.getCriteriaDO("SCSoftware", "SOFTWARE_ID", "APPLICATION_ID", applicationID);
            Iterator softwareIterator = softwareDO.getRows("SCSoftware");
            
            //looping over sc software rows
            while(softwareIterator.hasNext() && !inventorySoftwareDO.isEmpty()) {
                Row soft = (Row) softwareIterator.next();

                Long softID = (Long) soft.get("SOFTWARE_ID");

                Criteria softCriteria = getCriteria(softwareDO, softID);

                Iterator iterator = inventorySoftwareDO.getRows("InvSW", softCriteria);

                WritableDataObject dataObject = new WritableDataObject();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    dataObject.addRow(row);
                }

                DataObject invSoftMatch = (DataObject) dataObject.clone();
                int softSize = invSoftMatch.size("InvSW");
                SyMLogger.info(logger, sourceClass, sourceMethod, "Software Level Grouped Software count for the softwareID {0} is {1}.",
                        new Object[]{softID, softSize});

                if ((!invSoftMatch.isEmpty()) && (groupLevel.equalsIgnoreCase("SOFTWARE"))) {
                    Iterator softMatchRows = invSoftMatch.getRows("InvSW");
                    while(softMatchRows.hasNext()) {
                        Row invSoftRow = (Row) softMatchRows.next();
                        // The InvSW row's own SOFTWARE_ID column supplies INVSW_ID for the
                        // relation, while softID is the matched SCSoftware entry.
                        Long invSoftID = (Long) invSoftRow.get("SOFTWARE_ID");
                        addSoftGroupRelRow(softGroupDO, invSoftID, softID);
                    }
                    // Reassigns only the local reference, so the caller's object is unchanged; the
                    // next software row is matched against the diff result.
                    inventorySoftwareDO = invSoftMatch.diff(inventorySoftwareDO);
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
		        "Error while software level grouping for the applicationID : " + applicationID.toString(), ex);
            throw ex;
        }
    }

    /**
     * Only adds the row to softGroupDO; it reaches the database when executeAutoSoftGroup adds the
     * whole object for the vendor.
     */
    private void addSoftGroupRelRow(DataObject softGroupDO, Long invSWID, Long softwareID) throws DataAccessException {
        Row groupRow = new Row("SoftwareGroupRel");
        groupRow.set("INVSW_ID", invSWID);
        groupRow.set("SOFTWARE_ID", softwareID);
        softGroupDO.addRow(groupRow);
    }

    /**
     * Builds one Criteria for a vendor, application or software ID from the SCGroupCriteria rows
     * and CRITERIA_PATTERN stored for it in criteriaDO, so criteriaDO has to carry rows of those
     * tables for that ID.
     */
    private Criteria getCriteria(DataObject criteriaDO, Long groupID) throws DataAccessException{
        String sourceMethod = "getCriteria()";

        ArrayList<Criteria> criteriaList = new ArrayList<Criteria>();

        // Sorting by CRITERIA_INDEX first means the list handed to createCriteria together with
        // the pattern is built in that index order.
        criteriaDO.sortRows("SCGroupCriteriaRel", new SortColumn[]{new SortColumn(Column.getColumn("SCGroupCriteriaRel", "CRITERIA_INDEX"), Boolean.TRUE)});

        Criteria groupIDCriteria = new Criteria(Column.getColumn("SCGroupCriteriaRel", "GROUP_ID"), groupID, QueryConstants.EQUAL);
        Iterator iterator = criteriaDO.getRows("SCGroupCriteria", groupIDCriteria);
        while (iterator.hasNext()) {
            Row criteriaRow = (Row) iterator.next();

            String operandTable = (String) criteriaRow.get("TABLE_NAME");
            String operandColumn = (String) criteriaRow.get("COLUMN_NAME");

            String dataType = (String) criteriaRow.get("DATA_TYPE");
            Integer comparator = (Integer) criteriaRow.get("COMPARATOR");
            Object value;

            // Only BIGINT values are parsed to Long, and every other type keeps the stored string;
            // a non-numeric value stored as BIGINT throws NumberFormatException.
            if (dataType.equals("BIGINT")) {
                value = Long.valueOf((String) criteriaRow.get("VALUE"));
            }
            else {
                value = (String) criteriaRow.get("VALUE");
            }

            Criteria criteria = new Criteria(Column.getColumn(operandTable, operandColumn), value, comparator, Boolean.FALSE);
            criteriaList.add(criteria);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Total Criteria found for groupID {0} is {1}.",
                new Object[]{groupID, criteriaList.size()});

        // The pattern row is found with the same GROUP_ID condition used for the criteria rows.
        Row patterRow = criteriaDO.getRow("SCGroupCriteriaPattern", groupIDCriteria);

        String criteriaPattern = (String) patterRow.get("CRITERIA_PATTERN");

        InvAutoSoftGroupUtil util = new InvAutoSoftGroupUtil();

        // createCriteria combines the collected criteria into one Criteria according to the
        // pattern string.
        return util.createCriteria(criteriaPattern, criteriaList);
    }

}
