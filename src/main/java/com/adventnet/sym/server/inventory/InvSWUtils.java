package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class InvSWUtils {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static Logger softwareGroupLogger = Logger.getLogger("SoftwareGroupLogger");
    private static Logger softwareDeploymentLogger = Logger.getLogger("SWDeploymentLogger");
    private static String sourceClass = "InvSWUtils";
    private static InvSWUtils swUtils = null;
    private static final int COMMERCIAL_SW_OPTION_ALWAYS = 0;
    private static final int COMMERCIAL_SW_OPTION_ONCE = 1;
    private static final int COMMERCIAL_SW_OPTION_NEVER = 2;
    private static final int COMMERCIAL_SW_MAIL_SUCCESS = 0;
    private static final int COMMERCIAL_SW_MAIL_FAILURE = 1;
    private static final String INVSWVERSIONGROUPING = "InvSWVersionGrouping";
    private static final String IS_AUTO_GROUPING_ENABLED = "IS_AUTO_GROUPING_ENABLED";
    private static final String VERSION_REGEX = "VERSION_REGEX";
    private static final String SOFTWARE_ID = "SOFTWARE_ID";
    private static final String RESOURCEIDVAR = " (Resource.Resource_ID ";
    private static final String OWNER_NAME = "example-owner";
    private static final String APPLICATION_NAME = "<APPLICATION_NAME>";

    /**
     * Creates one shared instance on the first call and returns it afterwards.
     */
    public static InvSWUtils getInstance() {
        if (swUtils == null) {
            swUtils = new InvSWUtils();
        }
        return swUtils;
    }

    /**
     * Reports whether every id in softwareIds is visible to the given login.
     */
    public boolean checkIfSoftwaresManaged(List<Long> softwareIds, long loginID) {
        String sourceMethod = "checkIfSoftwaresManaged";
        boolean isAllComputerManaged = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        // The set removes duplicate ids, so both branches below compare against the number of
        // distinct ids requested.
        Set<Long> sids = new HashSet<>(softwareIds);
        if (!isAllComputerManaged) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserResourceMapping"));
            selectQuery.addJoin(new Join("UserResourceMapping", "InvSWInstalled", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0);
            criteria = criteria.and(new Criteria(new Column("InvSWInstalled", "SOFTWARE_ID"), sids.toArray(), 8));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("InvSWInstalled", "SOFTWARE_ID").distinct().count());
            DataSet dataSet = null;
            Connection conn = null;
            try {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                conn = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, conn);
                while (dataSet.next()) {
                    // A single count row comes back. It is true only when every requested software
                    // appears on some computer mapped to this login, so one missing id makes it
                    // false.
                    if (Integer.parseInt(dataSet.getValue(1).toString()) == sids.size()) {
                        return true;
                    }
                }
            } catch (Exception e) {
        		SyMLogger.error(logger,sourceClass,sourceMethod,"Exception when getting Managed Software status : ", e);
        		return false;
            } finally {
            	// Close failures are only logged at debug level and never change the returned
            	// result.
            	try {
            		if (conn != null) {
						conn.close();
					}
            		if (dataSet != null) {
						dataSet.close();
					}
				} catch (Exception e) {
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Could not close the connection!!"+ e);
				}   
            }
        } else {
            // Whole-customer check used when the login holds the All_Managed_Computer role.
            if (isAllComputerManaged) {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0);
                criteria = criteria.and(new Criteria(new Column("InvSW", "SOFTWARE_ID"), sids.toArray(), 8));
                try {
                    DataObject dataObject = SyMUtil.getPersistence().get("InvSW", criteria);
                    if (dataObject == null || dataObject.isEmpty()) {
                        return false;
                    }
                    // For users who manage all computers, the software only has to exist for the
                    // current customer. Every distinct requested id must match an InvSW row.
                    if(dataObject.size("InvSW") != sids.size()){
                        return false;
                    }
                    return true;
                } catch (DataAccessException e) {
            		SyMLogger.error(logger,sourceClass,sourceMethod,"Exception when getting Managed Software status : ", e);
                    return false;
                }
            }
            
        }
        return false;
    }

    /**
     * Single-id form of checkIfSoftwaresManaged, with the same rules.
     */
    public boolean checkIfSoftwareManaged(Long softwareId, long loginID) {
        List<Long> softwareIDs = new ArrayList<>();
        softwareIDs.add(softwareId);
        return checkIfSoftwaresManaged(softwareIDs, loginID);
    }

    /**
     * Lists software that has at least one installation with a usable CD key or product ID, sorted
     * by name.
     */
    public List getSWHavingCDKey() {
        List listofSW = null;

        String sourceMethod = "getSWHavingCDKey";
        Connection conn = null;
        DataSet ds = null;

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
            query.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            query.addJoin(new Join("InvSWInstalled", "InvSWInstalledCDKey", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
            String invalidKeyString = "Not Available";
            String invalidKeyCharacter = "-";
            // A row counts when its CD key, or else its product ID, is neither "Not Available" nor
            // "-".
            Criteria validKeyCriteria = new Criteria(Column.getColumn("InvSWInstalledCDKey", "CD_KEY"), invalidKeyString, 3, Boolean.FALSE).and(new Criteria(Column.getColumn("InvSWInstalledCDKey", "CD_KEY"), invalidKeyCharacter, 3));
            Criteria validProductIDCriteria = new Criteria(Column.getColumn("InvSWInstalledCDKey", "PRODUCT_ID"), invalidKeyString, 3, Boolean.FALSE).and(new Criteria(Column.getColumn("InvSWInstalledCDKey", "PRODUCT_ID"), invalidKeyCharacter, 3));
            Criteria criteria = validKeyCriteria.or(validProductIDCriteria);
            query.setCriteria(criteria);
            Column column = new Column("InvSW", "SOFTWARE_NAME").maximum();
            column.setColumnAlias("SOFTWARE_NAME");
            query.addSelectColumn(column);
            Column column1 = new Column("InvSW", "SOFTWARE_VERSION").maximum();
            column1.setColumnAlias("SOFTWARE_VERSION");
            query.addSelectColumn(column1);
            SortColumn sortCol = new SortColumn(column, true);
            query.addSortColumn(sortCol);
            // Grouping by SOFTWARE_ID gives one entry per software. Name and version are taken as
            // maxima so they can be selected alongside the group.
            Column groupByCol = Column.getColumn("InvSW", "SOFTWARE_ID");
            query.addSelectColumn(groupByCol);
            List groupColList = new ArrayList();
            groupColList.add(groupByCol);
            GroupByClause groupByClause = new GroupByClause(groupColList);
            query.setGroupByClause(groupByClause);
            // The same grouped query runs twice. The DataObject only decides whether a list is
            // built at all, and the values themselves are read from the DataSet.
            DataObject dobj = SyMUtil.getPersistence().get(query);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject Obtained : {0}", new Object[]{dobj});
            // Returns null when no software has a usable key or when any exception is caught.
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Iterator iterator = dobj.getRows("InvSW");
                listofSW = new ArrayList();
                while(ds.next()) {
                    Row row = (Row) iterator.next();
                    Long swID = (Long) ds.getValue("SOFTWARE_ID");
                    String swName = (String) ds.getValue("SOFTWARE_NAME");
                    String swVersion = (String) ds.getValue("SOFTWARE_VERSION");
                    Hashtable swHash = new Hashtable();
                    swHash.put("SOFTWARE_ID", swID);
                    // Shown as "name (version)", for example "Editor (2.1)".
                    swHash.put("SOFTWARE_NAME", swName + " (" + swVersion + ")");
                    listofSW.add(swHash);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "listofSW : {0}", new Object[]{listofSW});
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting sw info. Rerurning null...", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting sw info. Rerurning null...", ex);
        } finally {
        	try {
        		if (conn != null) {
					conn.close();
				}
        		if (ds != null) {
					ds.close();
				}
			} catch (Exception e) {
        		// Close failures are logged but do not affect the returned list.
        		SyMLogger.error(logger, sourceClass, sourceMethod, "Could not Close the Connection...", e);
			}        	
        }
        return listofSW;
    }

    /**
     * Splits managed software into allowed and prohibited lists, sorted by software name.
     */
    public Hashtable getSWListsByAccessType() {
        String sourceMethod = "getSWListsByAccessType";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Method getSWListsByAccessType has been called...");
        Hashtable swLists = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
            // Grouping by MANAGED_SW_ID gives one entry per managed software.
            query.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"}, 2));
            SortColumn sortCol = new SortColumn("InvSW", "SOFTWARE_NAME", true);
            query.addSortColumn(sortCol);
            query.addSelectColumn(Column.getColumn(null, "*"));
            Column groupByCol = Column.getColumn("InvManagedSW", "MANAGED_SW_ID");
            List groupColList = new ArrayList();
            groupColList.add(groupByCol);
            GroupByClause groupByClause = new GroupByClause(groupColList);
            query.setGroupByClause(groupByClause);

            DataObject dobj = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject Obtained : {0}", new Object[]{dobj});
            // Stays null when there are no managed software rows or an exception is caught.
            // Otherwise both lists are present, even if one is empty.
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Iterator iterator = dobj.getRows("InvSW");
                List allowedSWList = new ArrayList();
                List prohibitedSWList = new ArrayList();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long swID = (Long) row.get("SOFTWARE_ID");
                    String swName = (String) row.get("DISPLAY_NAME");
                    int accessType = (Integer) row.get("IS_USAGE_PROHIBITED");
                    String swDisplayName = swName;
                    // Names longer than 41 characters become their first 40 characters plus "...".
                    // For example, a 50-character name becomes 43 characters. A name of exactly 41
                    // characters is kept whole.
                    int length = swName.length();
                    if (length > 41) {
                        swDisplayName = swName.substring(0, 40) + "...";
                    }
                    Hashtable swHash = new Hashtable();
                    swHash.put("SOFTWARE_ID", swID);
                    swHash.put("SOFTWARE_NAME", swName);
                    swHash.put("DISPLAY_NAME", swDisplayName);
                    // Only IS_USAGE_PROHIBITED value 2 counts as prohibited; every other value
                    // goes to the allowed list.
                    if (accessType == 2) {
                        prohibitedSWList.add(swHash);
                    } else {
                        allowedSWList.add(swHash);
                    }
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "allowedSWList : {0}", new Object[]{allowedSWList});
                SyMLogger.debug(logger, sourceClass, sourceMethod, "prohibitedSWList : {0}", new Object[]{prohibitedSWList});
                swLists = new Hashtable();
                swLists.put("allowedSWList", allowedSWList);
                swLists.put("prohibitedSWList", prohibitedSWList);
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting sw info. Rerurning null...", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting sw info. Rerurning null...", ex);
        }
        return swLists;
    }

    public List getAllSoftware(String filterChar, String softwareType, Long technicianID, int offset) {
        // Default page size is 30.
        return getAllSoftware(filterChar, softwareType, technicianID, offset, 30);
    }

    /**
     * Pages through software matching a display-name filter, optionally narrowed by type and by
     * technician scope.
     */
    public List getAllSoftware(String filterChar, String softwareType, Long technicianID, int offset, int limit) {
        List swList = new ArrayList();
        String sourceMethod = "getAllSoftware";
        Boolean isAllComputersManaged = DMUserHandler.isUserManagingAllComputers(technicianID);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
            query.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"}, 2));
            query.addJoin(new Join("InvSW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
            SortColumn sortCol = new SortColumn("InvSW", "DISPLAY_NAME", true);
            query.addSortColumn(sortCol);
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            query.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            query.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
            query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID", "INVMANUFACTURER.MANUFACTURER_ID"));
            query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
            query.setDistinct(true);
            Criteria criteria = null;
            // An empty filter or one shorter than 3 characters uses operator 10, which the retry
            // below treats as the prefix form. Longer or null filters use operator 12, the
            // substring form.
            if ("".equals(filterChar)) {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false);
            } else if ((filterChar != null) && filterChar.length() < 3) {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false);
            } else {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false);
            }
            // An offset of -1 turns paging off and returns every match.
            if (offset != -1) {
                query.setRange(new Range(offset, limit));
                query.setDistinct(true);
            }
            // A software type of "3" or null applies no type filter.
            if ((softwareType != null) && !softwareType.equalsIgnoreCase("3")) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_TYPE"), softwareType, 0));
            }
            // Technicians who do not manage all computers only see software recorded for them in
            // InvTechSWSummary.
            if ((technicianID != null) && !isAllComputersManaged) {
                query.addJoin(new Join("InvSW", "InvTechSWSummary", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, 0));
            }
            // Rows with SW_FAMILY 3 are filtered out under operator 1 in both the first query and
            // the retry.
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.valueOf(3), 1));
            query.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject Obtained : {0}", new Object[]{dobj});
            // If nothing matched, a short filter is retried as a substring match. The criteria are
            // rebuilt in full because setCriteria replaces them. The InvTechSWSummary join added
            // earlier stays on the query, so it is not added again.
            if (dobj.isEmpty()) {
                // A short filter found nothing as a prefix; retry it as a substring match
                if (filterChar.length() < 3) {
                    criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false);
                    if ((softwareType != null) && !softwareType.equalsIgnoreCase("3")) {
                        criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_TYPE"), softwareType, 0));
                    }
                    if ((technicianID != null) && !isAllComputersManaged) {
                        criteria = criteria.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, 0));
                    }
                    criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.valueOf(3), 1));
                    query.setCriteria(criteria);
                    dobj = SyMUtil.getPersistence().get(query);
                }
            }
            // Each map holds the software id, name, "name(version)" display name, version and
            // manufacturer name.
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Iterator iterator = dobj.getRows("InvSW");
                swList = new ArrayList();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long swID = (Long) row.get("SOFTWARE_ID");
                    String swName = (String) row.get("DISPLAY_NAME");
                    String version = (String) row.get("SOFTWARE_VERSION");
                    String swDisplayName = swName + "(" + version + ")";
                    Long manufacturerID = (Long) row.get("MANUFACTURER_ID");
                    Criteria manufCrit = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0);
                    // The manufacturer name comes from the InvManufacturer rows already loaded in
                    // the same DataObject, matched by MANUFACTURER_ID.
                    String manufacturer = (String) dobj.getRow("InvManufacturer", manufCrit).get("MANUFACTURER_NAME");
                    Hashtable swHash = new Hashtable();
                    // The id is stored as a String here, unlike the Long used in the other
                    // methods' maps.
                    swHash.put("softwareID", String.valueOf(swID));
                    swHash.put("softwareName", swName);
                    swHash.put("softwareDisplayName", swDisplayName);
                    swHash.put("softwareVersion", version);
                    swHash.put("softwareManufacturer", manufacturer);
                    swList.add(swHash);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "swList : {0}", new Object[]{swList});
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting sw info. Rerurning null...", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting sw info. Rerurning null...", ex);
        }
        // On an exception raised before any rows are read, this is the empty list created at the
        // start, not null.
        return swList;
    }

}
