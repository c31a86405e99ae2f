package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvSWUtils {
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvSWUtils";
    
    /**
     * Lists software matching filterChar for the given technician, sorted by display name. Each
     * entry is a Hashtable with keys softwareID, softwareName, softwareDisplayName,
     * softwareVersion and softwareManufacturer. Returns null when nothing matches or on any
     * exception caught here.
     */
    public List getAllAllowedSoftware(String filterChar, long[] excludeSW, int noOfOS, Long technicianID, int offset, int limit) {
        List swList = null;
        String sourceMethod = "getAllAllowedSoftware";
        Boolean isAllComputerManaged = DMUserHandler.isUserManagingAllComputers(technicianID);
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        try { 
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
            query.addJoin(new Join("InvSW", "InvManagedSW",
                                   new String[] {"SOFTWARE_ID"}, new String[] {"MANAGED_SW_ID"}, 2));
            query.addJoin(new Join("InvSW", "InvSWToOSRel",
                                   new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2), 1);
            criteria = criteria.and(new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), excludeSW, 9));
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), Integer.valueOf(1), 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 3, 1));


            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            query.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            query.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
            query.addSortColumn(new SortColumn("InvSW", "DISPLAY_NAME", true));

            // Empty filters and short filters (under 3 characters) use comparator 10. Longer
            // filters, and a null filter, use 12.
            if("".equals(filterChar)) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false));
            } else if (filterChar != null && filterChar.length() < 3) { //Less than 3 characters in search criteria
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false));
            }
            // -1 disables paging and returns every match.
            if(offset!=-1){
                query.setRange(new Range(offset, limit));
            }
            // Users managing all computers are joined to InvSWSummary. Other technicians are
            // joined to InvTechSWSummary and filtered by their TECH_ID. With a null technicianID
            // and no all-computer access, neither join is added.
            if(isAllComputerManaged){
                query.addJoin(new Join("InvSW", "InvSWSummary",
                    new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},1));
            } else if (technicianID != null && !isAllComputerManaged) {
                query.addJoin(new Join("InvSW", "InvTechSWSummary",
                    new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},1));
            criteria = criteria.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, 0));
            }
            query.setCriteria(criteria);
            // Distinct, because the joins can return the same InvSW row more than once.
            query.setDistinct(true);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject Obtained : {0}", new Object[] { dobj });

                // Retry when nothing matched a short filter. The query object is reused, so its
                // joins and range stay and only the criteria change: the name is now matched with
                // comparator 12 instead of 10.
                if(dobj.isEmpty() && filterChar.length() < 3) {
                    criteria = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2),
                                            1);
                    criteria = criteria.and(new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"),
                                                         excludeSW, 9));
                    criteria = criteria.and(new Criteria(Column.
                                                         getColumn("InvSWToOSRel", "OS_PLATFORM"),
                                                         Integer.valueOf(1), 0));
                    criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar,
                                                         12, false));
                    criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 3, 1));
                    // The TECH_ID condition must stay tied to the same condition that added the
                    // InvTechSWSummary join above.
                    if (technicianID != null && !isAllComputerManaged) {
                        criteria = criteria.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"),
                        technicianID, 0));
                    }
                    query.setCriteria(criteria);
                    query.setDistinct(true);
                    dobj = SyMUtil.getPersistence().get(query);
                }
            // All manufacturer rows are read once and looked up in memory for each software row,
            // instead of one query per row.
            DataObject manDO = SyMUtil.getPersistence().get("InvManufacturer", (Criteria) null);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Iterator iterator = dobj.getRows("InvSW");
                swList = new ArrayList();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long swID = (Long) row.get("SOFTWARE_ID");
                    String swName = (String) row.get("DISPLAY_NAME");
                    String version = (String) row.get("SOFTWARE_VERSION");
                    // E.g. "Editor" with version "2.1" gives "Editor(2.1)".
                    String swDisplayName = swName + "(" + version + ")";
                    Long manufacturerID = (Long) row.get("MANUFACTURER_ID");
                    Criteria manufCrit = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0);
                    Row manRow = manDO.getRow("InvManufacturer", manufCrit);
                    String manufacturer = (String) manRow.get("MANUFACTURER_NAME");
                    Hashtable swHash = new Hashtable();
                    // The ID is stored as a String here, unlike the Long kept by getCommercialSW
                    // and getManagedSW.
                    swHash.put("softwareID", String.valueOf(swID));
                    swHash.put("softwareName", swName);
                    swHash.put("softwareDisplayName", swDisplayName);
                    swHash.put("softwareVersion", version);
                    swHash.put("softwareManufacturer", manufacturer);
                    swList.add(swHash);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "swList : {0}", new Object[] { swList });
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting sw info. Rerurning null...", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting sw info. Rerurning null...", ex);
        }
        return swList;
    }
    /**
     * Sets IS_USAGE_PROHIBITED to accessType for every listed ID in batches and deletes their
     * InvSWProhibited rows. It then reports all IDs to the diff list. A null or empty list only
     * logs a warning.
     */
    public void changeSWAccessType(List listOfSW, int accessType) {
        String sourceMethod = "changeSWAccessType";
        if (listOfSW != null && listOfSW.size() > 0) {
            try {
                Column criteriaColumn = Column.getColumn("InvSW", "SOFTWARE_ID");
                // swIds keeps the whole original list, because listOfSW is reassigned to shorter
                // sublists while batching. The diff-list event at the end must receive every ID.
                List swIds = listOfSW;
                if (listOfSW.size() < 200) {
                    Criteria swCriteria = new Criteria(criteriaColumn, listOfSW.toArray(), 8);
                    updateTableColumns("InvSW", "IS_USAGE_PROHIBITED", accessType, swCriteria);
                    Criteria versionCriteria = new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), listOfSW.toArray(), 8);
                    // The InvSWProhibited rows for these IDs are deleted whatever accessType is
                    // set.
                    SyMUtil.getPersistenceLite().delete(versionCriteria);
                } else {
                    // Batches hold at most 200 IDs. For 450 IDs the loop handles 0-199 and 200-399
                    // and leaves 50 for the final call below. For exactly 200 or 400 IDs the
                    // remainder is a full 200-ID batch, never an empty one.
                    while (listOfSW.size() > 200) {
                        List subList = listOfSW.subList(0, 200);
                        listOfSW = listOfSW.subList(200, listOfSW.size());
                        Criteria swCriteria = new Criteria(criteriaColumn, subList.toArray(), 8);
                        updateTableColumns("InvSW", "IS_USAGE_PROHIBITED", accessType, swCriteria);
                        Criteria versionCriteria = new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), subList.toArray(), 8);
                        SyMUtil.getPersistenceLite().delete(versionCriteria);
                    }
                    Criteria swCriteria = new Criteria(criteriaColumn, listOfSW.toArray(), 8);
                    updateTableColumns("InvSW", "IS_USAGE_PROHIBITED", accessType, swCriteria);
                    Criteria versionCriteria = new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), listOfSW.toArray(), 8);
                    SyMUtil.getPersistenceLite().delete(versionCriteria);
                }
                // Runs once with the full list, after every batch has been written.
                InvPostPopulationHandler.updateSWAccessTypeFromUIEventToDiffList(swIds, accessType);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Prohibited SW added!!!");
            } catch (DataAccessException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while updating software access type...", ex);
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while updating software access type...", ex);
            }
        } else {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot set access type.  Software list is empty.");
        }
    }
    
    /**
     * Sets one column, plus DB_UPDATED_TIME to the current time, on all rows matching
     * updateCriteria.
     */
    private void updateTableColumns(String updateTable, String updateColumn, Object updateValue, Criteria updateCriteria)
        throws Exception {
        String sourceMethod = "updateTableColumns";
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(updateTable);
            updateQuery.setUpdateColumn(updateColumn, updateValue);
            updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            updateQuery.setCriteria(updateCriteria);
            DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
        } catch (DataAccessException e) {
            // Only logged, not rethrown, so changeSWAccessType goes on with the next batch and
            // still sends the diff-list event. Other exceptions propagate to the caller.
            SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occurred while updating table columns : ", e);
        }
    }
    
    /**
     * Sets SW_TYPE for every listed ID in batches of 200, then follows up by type. Type 1 adds
     * commercial details when the change is manual and reports the IDs as true. Type 2 deletes
     * their InvCommercialSWDetails rows and reports them as false. Any other type only updates
     * InvSW.
     */
    public void changeSWType(List listOfSW, int swType, boolean isManualUpdate) {
        String sourceMethod = "changeSWType";
        if (listOfSW != null && listOfSW.size() > 0) {  
            try {
                Criteria criteria = null;
                // swList keeps the full list for the commercial-details and event steps below,
                // since listOfSW is narrowed to sublists during batching.
                List swList = listOfSW;
                if(listOfSW.size() < 200)
                {
                    criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), listOfSW.toArray(), 8);
                    updateSWType(criteria, swType);
                }
                else
                {
                    // Same 200-ID batching as changeSWAccessType: 450 IDs become 200, 200 and a
                    // final 50.
                    while(listOfSW.size() > 200)
                    {
                        List subList = listOfSW.subList(0, 200);
                        listOfSW = listOfSW.subList(200, listOfSW.size());
                        criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), subList.toArray(), 8);
                        updateSWType(criteria, swType);
                    }
                    criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), listOfSW.toArray(), 8);
                    updateSWType(criteria, swType);
                }
                // Only manual changes to type 1 create InvCommercialSWDetails entries; automatic
                // ones just send the event.
                if (swType == 1 && isManualUpdate) {
                	updateInvCommercialSWDetails(swList, true, 1);
                	logger.log(Level.INFO, "Manual SW Type Update! ");
    				InvPostPopulationHandler.updateSWTypeEventToDiffList(swList, true);
                }
                
                if (swType == 1 && !isManualUpdate) {
					InvPostPopulationHandler.updateSWTypeEventToDiffList(swList, true);
				}
				
                if (swType == 2)
                {
                    // Uses the full list in one criteria, not 200-ID batches.
                    criteria = new Criteria(Column.getColumn("InvCommercialSWDetails", "SOFTWARE_ID"), swList.toArray(), 8);
                    DataAccess.delete("InvCommercialSWDetails",criteria);
                    if (isManualUpdate) {
                    	logger.log(Level.INFO, "Manual SW Type Update! ");
					}
					InvPostPopulationHandler.updateSWTypeEventToDiffList(swList, false);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "software type " + swType + " has been successfully assigned to software IDs : " + swList);
            } catch (DataAccessException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while updating software access type...", ex);
            }
        } else {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot set software type.  Software list is empty.");
        }   
    }
	
		/**
		 * Also resets UPDATE_TYPE to 0 and stamps UPDATED_TIME and DB_UPDATED_TIME. The two
		 * timestamps come from separate clock reads and can differ by a millisecond.
		 */
		public void updateSWType(Criteria criteria, int updateType) throws DataAccessException {
			String sourceMethod = "updateSWType";
			try {
				UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
				updateQuery.setUpdateColumn("SW_TYPE", updateType);
				updateQuery.setUpdateColumn("UPDATED_TIME", System.currentTimeMillis());
				updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
				updateQuery.setUpdateColumn("UPDATE_TYPE", 0);
				updateQuery.setCriteria(criteria);
				DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
			} catch (DataAccessException e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", e);
				// Rethrown so changeSWType stops at the failing batch and skips the
				// commercial-details and event steps. Earlier batches have already been issued.
				throw e;
			}
		}
    
    
    /**
     * Lists InvSW rows with SW_TYPE 1 as Hashtables keyed SOFTWARE_ID (a Long), SOFTWARE_NAME and
     * DISPLAY_NAME. Returns null, not an empty list, when none exist or reading fails.
     */
    public List getCommercialSW() {
        String sourceMethod = "getCommercialSW";
        List managedSW = null;
        try {
                Criteria criteria = new Criteria(Column.getColumn("InvSW", "SW_TYPE"), new Integer(1), 0);
                DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Data Object Obtained : {0}", new Object[]{dobj});
                if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                    Iterator iterator = dobj.getRows("InvSW");
                    managedSW = new ArrayList();
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        long swID = (Long) row.get("SOFTWARE_ID");
                        String swName = (String) row.get("SOFTWARE_NAME");
                        String swDisplayName = swName;
                        int length = swName.length();
                        // Names over 25 characters are cut to 24 characters plus "...". A
                        // 30-character name becomes 27 characters; a 25-character name is kept
                        // whole.
                        if(length > 25) {
                                swDisplayName = swName.substring(0, 24) + "...";
                        }
                        Hashtable swHash = new Hashtable();
                        swHash.put("SOFTWARE_ID", swID);
                        swHash.put("SOFTWARE_NAME", swName);
                        swHash.put("DISPLAY_NAME", swDisplayName);
                        managedSW.add(swHash);
                    }
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "managedSW : {0}", new Object[]{managedSW});
                }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting commercial software...", ex);
        }
        return managedSW;
    }

    
    /**
     * Lists SW_TYPE 1 software joined to InvManagedSW, sorted by display name. Returns null when
     * nothing matches or reading fails.
     */
    public List getManagedSW() {
        String sourceMethod = "getManagedSW";
        List managedSW = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW", "InvManagedSW",
                    new String[] {"SOFTWARE_ID"}, new String[] {"MANAGED_SW_ID"}, 2));
            
            SortColumn sortCol = new SortColumn("InvSW", "DISPLAY_NAME",true);
            selectQuery.addSortColumn(sortCol);
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "SW_TYPE"), new Integer(1), 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME"));
            Column groupByCol = Column.getColumn("InvSW", "SOFTWARE_ID");
            Column swNameGroupByCol = Column.getColumn("InvSW", "SOFTWARE_NAME");
            Column displayNameIDGroupByCol = Column.getColumn("InvSW", "DISPLAY_NAME");
            List groupColList = new ArrayList();
            groupColList.add(groupByCol);
            groupColList.add(swNameGroupByCol);
            groupColList.add(displayNameIDGroupByCol);
            // Every selected column is grouped, so each combination of SOFTWARE_ID, name and
            // display name appears once however many InvManagedSW rows match it.
            GroupByClause groupByClause = new GroupByClause(groupColList);
            selectQuery.setGroupByClause(groupByClause);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "select Query : {0}", new Object[]{selectQuery});
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Data Object Obtained : {0}", new Object[]{dobj});
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Iterator iterator = dobj.getRows("InvSW");
                managedSW = new ArrayList();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long swID = (Long) row.get("SOFTWARE_ID");
                    // Both the SOFTWARE_NAME and DISPLAY_NAME entries come from the DISPLAY_NAME
                    // column here.
                    String swName = (String) row.get("DISPLAY_NAME");
                    String swDisplayName = swName;
                    int length = swName.length();
                    if (length > 25) {
                        swDisplayName = swName.substring(0, 24) + "...";
                    }
                        Hashtable swHash = new Hashtable();
                        swHash.put("SOFTWARE_ID", swID);
                        swHash.put("SOFTWARE_NAME", swName);
                        swHash.put("DISPLAY_NAME", swDisplayName);
                        managedSW.add(swHash);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "managedSW : {0}", new Object[]{managedSW});
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting commercial software...", ex);
        }
        return managedSW;
    }



    
    /**
     * Returns the display names of software installed on computers with MANAGED_STATUS 61,
     * filtered by filterChar. Returns null when nothing matches or on error.
     */
    public List getAllSWName(String filterChar, int rangeIndex) {
        List swList = null;
        String sourceMethod = "getAllSWName";
        try { 
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
            query.addJoin(new Join("InvSW", "InvManagedSW",
                                   new String[] {"SOFTWARE_ID"}, new String[] {"MANAGED_SW_ID"}, 2));
            SortColumn sortCol = new SortColumn("InvSW", "DISPLAY_NAME",true);
            query.addSortColumn(sortCol);
            query.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            query.addJoin(new Join("InvSW", "InvSWInstalled",
                    new String[] { "SOFTWARE_ID" }, new String[] {"SOFTWARE_ID"}, 2));
            query.addJoin(new Join("InvSWInstalled", "ManagedComputer",
                                        new String[] { "COMPUTER_ID" }, new String[] {"RESOURCE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), 0);
            // Paging (30 per page from rangeIndex) and distinct apply only to an empty filter. A
            // non-empty filter returns every match.
            if("".equals(filterChar)) {
                if(rangeIndex!=-1){
                   query.setRange(new Range(rangeIndex, 30));
                   query.setDistinct(true); 
                }
                                         
            } else if (filterChar != null && filterChar.length() < 3) { //Less than 3 characters in search criteria
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false));
            }
            query.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject Obtained : {0}", new Object[] { dobj });
            // Fallback for short filters that found nothing: the name is rematched with comparator
            // 12. The reused query keeps any range and distinct setting from the first pass.
            if(dobj.isEmpty() && filterChar.length() < 3) {
                    criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false));
                    query.setCriteria(criteria);
                    dobj = SyMUtil.getPersistence().get(query);
                }
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Iterator iterator = dobj.getRows("InvSW");
                swList = new ArrayList();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String swName = (String) row.get("DISPLAY_NAME");
                    // Different software IDs can share a display name. Each name is kept once, in
                    // sorted order.
                    if(!swList.contains(swName)){
                        swList.add(swName);
                    }
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "swList : {0}", new Object[] { swList });
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting sw info. Rerurning null...", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting sw info. Rerurning null...", ex);
        }
        return swList;
    }
    
}
