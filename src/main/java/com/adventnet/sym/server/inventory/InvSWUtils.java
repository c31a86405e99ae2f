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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import java.util.logging.Level;
import com.adventnet.i18n.I18N;
import com.adventnet.ds.query.QueryConstants;
import com.me.dc.common.util.CoreDBUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import java.util.HashMap;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.ws.rs.core.Response;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.CreatorUtil;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;
import java.util.Collections;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.adventnet.ds.query.QueryConstructionException;
import java.sql.SQLException;
import com.adventnet.ds.query.DerivedTable;
import org.json.JSONArray;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import java.util.stream.Collectors;

public class InvSWUtils {

	//Log Variables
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

    public List getSoftwareByCategory(){
        String sourceMethod = "getSoftwareByCategory";
        Connection conn = null;
        DataSet ds = null;
        List softwareList = new ArrayList();
        try{
            // Retrieve the software details based on the softwre category.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW","InvSWCategoryRel",new String[] { "SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},1));
            selectQuery.addJoin(new Join("InvSWCategoryRel","InvSWCategory",new String[] { "SW_CATEGORY_ID"},new String[] {"SW_CATEGORY_ID"},1));
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW","SOFTWARE_NAME"),true);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.addSelectColumn(new Column("InvSW","SOFTWARE_ID").distinct());
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"));
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            Hashtable swHash = null;
            while(ds.next()){
                long swId = ((Long)ds.getValue(1)).longValue();
                String swName =(String) ds.getValue(2);
                String swCategory =(String) ds.getValue(3);
                Long categoryId =  (Long) ds.getValue(4);
                if(swCategory == null) swCategory = "Not Assigned";
                if(categoryId == null) categoryId = -1L;
                String swDisplyName = swName;
                int length = swName.length();
                if(length > 35) swDisplyName = swName.substring(0, 34)+"...";
                swHash = new Hashtable();
                swHash.put("SW_ID",swId);
                swHash.put("SW_DISPLAY_NAME",swDisplyName);
                swHash.put("SW_NAME",swName);
                swHash.put("SW_CATEGORY",swCategory);
                swHash.put("SW_CATEGORY_ID",categoryId);
                softwareList.add(swHash);
            }
            SyMLogger.debug(logger, sourceClass , sourceMethod,"Software by Category List : {0}",new Object[]{softwareList});
        }catch(Exception exp){
            SyMLogger.error(logger, sourceClass , sourceMethod,"Caught exception while retrieving software by caregories : ",exp);
        }finally{
            try {
                    conn.close();
                    if(ds!=null){
                        ds.close();
                    }
            }catch (Exception e) {
               SyMLogger.error(logger, sourceClass , sourceMethod,"Could not close the connection ",e);
            }
        }
        return softwareList;
    }

    /**
     * This method returns software names along with versions that are not assigned to a software category.
     */
     public List getAllSWByCategory(long exclude[],String filterChar,String osType,int offset){
        String sourceMethod = "getAllSWByCategory";
        Connection conn = null;
        List softwareList = new ArrayList();
        try{
            Criteria osTypeCri = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW","InvSWCategoryRel",new String[] { "SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},1));
            selectQuery.addJoin(new Join("InvSWCategoryRel","InvSWCategory",new String[] { "SW_CATEGORY_ID"},new String[] {"SW_CATEGORY_ID"},1));

            Criteria criteria = null;
            if(exclude[0] != 0){
                criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"),exclude,9);
            }
            if("".equals(filterChar)){

                Criteria filterCri = new Criteria(new Column("InvSW", "SOFTWARE_NAME"), filterChar, 10, false);
                criteria = criteria == null ? filterCri : criteria.and(filterCri);

                if(offset != -1){
                    selectQuery.setRange(new Range(offset,30));
                    selectQuery.setDistinct(true);
                }
            }else if(filterChar != null && filterChar.length() < 3){
                Criteria startsWithCrit = new Criteria(Column.getColumn("InvSW","SOFTWARE_NAME"),filterChar, 10, false);
                criteria = criteria != null ?  criteria.and(startsWithCrit) : startsWithCrit;
            }else{
                Criteria containsCrit = new Criteria(Column.getColumn("InvSW","SOFTWARE_NAME"),filterChar, 12, false);
                criteria = criteria != null ?  criteria.and(containsCrit) : containsCrit;
            }

            if(osType != null && !"all".equalsIgnoreCase(osType)){
                selectQuery.addJoin(new Join("InvSW", "InvSWToOSRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                osTypeCri = new Criteria(new Column("InvSWToOSRel","OS_PLATFORM"),(osType.equalsIgnoreCase("windows") ? 1 : (osType.equalsIgnoreCase("mac") ? 2 : (osType.equalsIgnoreCase("linux") ? 3 : 0))),0); 

                criteria = criteria == null ? osTypeCri : criteria.and(osTypeCri);
            }

            criteria = criteria.and(new Criteria(Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID"), null, 0));

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("InvSW","SOFTWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));

            DataObject dobj = (DataObject) SyMUtil.getPersistence().get(selectQuery);
            if(dobj.isEmpty() && filterChar.length()<3) {
                criteria = null;
                if(exclude[0] !=0){
                    criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"), exclude, 9);
                }
                Criteria containsCrit = new Criteria(Column.getColumn("InvSW","SOFTWARE_NAME"),filterChar, 12, false);
                criteria = (criteria != null ?  criteria.and(containsCrit) : containsCrit);
                criteria =  (osTypeCri == null ? criteria : criteria.and(osTypeCri));
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID"), null, 0));
                selectQuery.setCriteria(criteria);
                dobj = (DataObject) SyMUtil.getPersistence().get(selectQuery);
            }

            if(!dobj.isEmpty() && dobj.containsTable("InvSW")){
                Iterator iter;
                Hashtable swHash;
                iter = dobj.getRows("InvSW");
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    long swId = ((Long) row.get("SOFTWARE_ID")).longValue();
                    String swName = (String)row.get("SOFTWARE_NAME");
                    swHash = new Hashtable();
                    // Appending the software version with the repected software name.
                    swName = swName + "(" + ((String)row.get("SOFTWARE_VERSION"))+ ")";
                    swHash.put("ATTRIBUTES", swId);
                    swHash.put("SOFTWARE_ID", swId);
                    swHash.put("SOFTWARE_NAME", swName);
                    softwareList.add(swHash);
                }
                SyMLogger.debug(logger, sourceClass , sourceMethod,"Software by Category List : {0}",new Object[]{softwareList});
            }
        }catch(Exception exp){
            SyMLogger.error(logger, sourceClass , sourceMethod,"Caught exception while retrieving software by caregories : ",exp);
        }
        return softwareList;
    }

    public List getUnCategorizedSW(long[] exclude, Long technicianID, String filterChar, String osType, int offset) {
        return getUnCategorizedSW(exclude, technicianID, filterChar, osType, offset, 30);
    }

    public List getUnCategorizedSW(long[] exclude, Long technicianID, String filterChar, String osType, int offset, int range) {
        List availableSWList = new ArrayList();
        Boolean isAllComputersManaged = DMUserHandler.isUserManagingAllComputers(technicianID);
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            Criteria criteria = null;
            Criteria techCri = null,osTypeCri = null;
            if (exclude[0] != 0) {
                criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"),exclude, 9);
            }
            selectQuery.addJoin(new Join("InvSW", "InvSWCategoryRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            selectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"}, 2));

            // Getting available softwares in the given computers only.
            if(technicianID != null && !isAllComputersManaged){
                selectQuery.addJoin(new Join("InvSW","InvTechSWSummary",new String[] { "SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},1));
                techCri = new Criteria(Column.getColumn("InvTechSWSummary","TECH_ID"),technicianID,0);
                criteria = (criteria == null ? techCri : criteria.and(techCri));
            }

            if("".equals(filterChar)){

                Criteria filterCri = new Criteria(new Column("InvSW", "DISPLAY_NAME"), filterChar, 10, false);
                criteria = criteria == null ? filterCri : criteria.and(filterCri);
            }else if(filterChar != null && filterChar.length() < 3){
                Criteria startsWithCrit = new Criteria(Column.getColumn("InvSW","DISPLAY_NAME"),filterChar, 10, false);
                criteria = criteria != null ?  criteria.and(startsWithCrit) : startsWithCrit;
            }else{
                Criteria containsCrit = new Criteria(Column.getColumn("InvSW","DISPLAY_NAME"),filterChar, 12, false);
                criteria = criteria != null ?  criteria.and(containsCrit) : containsCrit;
            }

            if(offset != -1){
                selectQuery.setRange(new Range(offset,range));
                selectQuery.setDistinct(true);
            }

            if(osType != null && !"all".equalsIgnoreCase(osType)){
                selectQuery.addJoin(new Join("InvSW", "InvSWToOSRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                osTypeCri = new Criteria(new Column("InvSWToOSRel","OS_PLATFORM"),(osType.equalsIgnoreCase("windows") ? 1 : (osType.equalsIgnoreCase("mac") ? 2 : (osType.equalsIgnoreCase("linux") ? 3 : 0))),0); 
                criteria = criteria.and(osTypeCri);
            }

            criteria = criteria.and(new Criteria(Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID"), null, 0));

            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));

            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW","DISPLAY_NAME"),true);
            selectQuery.addSortColumn(sortColumn);

            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if(dobj.isEmpty() && filterChar.length() < 3) {
                criteria = null;
                if (exclude[0] != 0) {
                    criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"),exclude, 9);
                }
                Criteria containsCrit = new Criteria(Column.getColumn("InvSW","DISPLAY_NAME"), filterChar, 12, false);
                criteria = criteria != null ?  criteria.and(containsCrit) : containsCrit;
                criteria =  (osTypeCri == null ) ? criteria : criteria.and(osTypeCri);
                criteria =  (techCri == null ) ? criteria : criteria.and(techCri);
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID"), null, 0));
                selectQuery.setCriteria(criteria);
                dobj = (DataObject) SyMUtil.getPersistence().get(selectQuery);
            }
            DataObject manDO = SyMUtil.getPersistence().get("InvManufacturer", (Criteria)null);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Iterator rowIterator = dobj.getRows("InvSW");
                while (rowIterator.hasNext()) {
                    Row row = (Row)rowIterator.next();
                    Hashtable swHash = new Hashtable();

                    long swID = (Long)row.get("SOFTWARE_ID");
                    String swName = (String)row.get("DISPLAY_NAME");
                    String version = (String)row.get("SOFTWARE_VERSION");
                    String swDisplayName = swName+"(" +version+ ")";
                    Long manufacturerID = (Long)row.get("MANUFACTURER_ID");
                    Criteria manufCrit =new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"),manufacturerID,0);
                    Row manRow = manDO.getRow("InvManufacturer",manufCrit);
                    String manufacturer = (String)manRow.get("MANUFACTURER_NAME");

                    swHash.put("softwareID",String.valueOf(swID));
                    swHash.put("softwareName", swName);
                    swHash.put("softwareDisplayName", swDisplayName);
                    swHash.put("softwareVersion", version);
                    swHash.put("softwareManufacturer", manufacturer);
                    availableSWList.add(swHash);
                }
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, "getUnCategorizedSW", "Inventory Management : Exception while getting available softwares for manage sw category", ex);
        }
        return availableSWList;
    }

    public  List getSWByCategory(Long categoryID){
        List swList =  new ArrayList();
        String sourceMethod = "getSWByCategory";
        Connection conn = null;
        if(categoryID == null){
            SyMLogger.warning(logger, sourceClass , sourceMethod,"Category ID is null so returning empty list");
            return swList;
        }
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW","InvSWCategoryRel",new String[] { "SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},1));
            selectQuery.addJoin(new Join("InvSWCategoryRel","InvSWCategory",new String[] { "SW_CATEGORY_ID"},new String[] {"SW_CATEGORY_ID"},1));
            Criteria criteria = new Criteria(Column.getColumn("InvSWCategoryRel","SW_CATEGORY_ID"),categoryID, 0);
            selectQuery.setCriteria(criteria);
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW","SOFTWARE_NAME"),true);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.addSelectColumn(new Column("InvSW","SOFTWARE_ID").distinct());
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(selectQuery, conn);
            Hashtable swHash = null;
            while(ds.next()){
                long swId = ((Long)ds.getValue(1)).longValue();
                String swName =(String) ds.getValue(2);
                String swCategory =(String) ds.getValue(3);
                Long categoryId =  (Long) ds.getValue(4);
                String version = (String) ds.getValue(5);

                swHash = new Hashtable();
                swHash.put("softwareID",swId);
                swHash.put("softwareDisplayName", swName+""+"("+version+")");
                swHash.put("softwareName", swName+""+"("+version+")");
                swHash.put("softwareCategory",I18N.getMsg(swCategory));
                swHash.put("categoryID",categoryId);
                swList.add(swHash);
            }
            ds.close();
            SyMLogger.debug(logger, sourceClass , sourceMethod,"Software by Category List : {0}",new Object[]{swList});
        }catch( Exception exp ){
            SyMLogger.error(logger, sourceClass , sourceMethod,"Caught exception while retrieving software by caregories : ",exp);
        }finally{
            try {
                    conn.close();
            }catch ( Exception e ) {
               SyMLogger.error(logger, sourceClass , sourceMethod,"Could not close the connection ",e);
            }
        }
        return swList;
    }

    public String getSWCategoryName(Long categoryID)throws Exception{
        String sourceMethod = "getSWCategoryName";
        String categoryName = null;
        Column col = Column.getColumn("InvSWCategory", "SW_CATEGORY_ID");
        Criteria cri = new Criteria(col,categoryID,0);
        try{
            DataObject dobj  = SyMUtil.getPersistence().get("InvSWCategory",cri);
            Row swCategoryRow = dobj.getFirstRow("InvSWCategory");
            categoryName = (String)swCategoryRow.get("SW_CATEGORY_NAME");
            categoryName=I18N.getMsg(categoryName);
        }catch(DataAccessException ex){
            SyMLogger.error(logger, sourceClass , sourceMethod,"Caught exception while retrieving software category name for ID "+categoryID+" : ",ex);
        }
        return categoryName;
    }

    public List getAvailableSWCategories(){
        String sourceMethod = "getAvailableSWCategories";
        List swCategoryList = new ArrayList();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWCategory"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_NAME"),true);
            query.addSortColumn(sortColumn);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("InvSWCategory");
            while (iterator.hasNext()){
                Hashtable swCategoryHash = new Hashtable();
                Row row = (Row) iterator.next();
                long categoryId = ((Long)row.get("SW_CATEGORY_ID")).longValue();
                String categoryName = I18N.getMsg((String)row.get("SW_CATEGORY_NAME"));
                swCategoryHash.put("SW_CATEGORY_ID",new Long(categoryId));
                swCategoryHash.put("SW_CATEGORY_NAME",new String(categoryName));
                swCategoryList.add(swCategoryHash);
            }
            SyMLogger.debug(logger, sourceClass , sourceMethod,"Software Category List : {0}",new Object[]{swCategoryList});
          }catch(Exception exp){
              SyMLogger.error(logger, sourceClass , sourceMethod,"Caught exception while retrieving software caregories : ",exp);
          }
          return swCategoryList;
    }

    /*
     * Helpers over the software inventory tables. The class has no instance fields, only a static
     * logger and class name.
     */
    /**
     * Points every listed software at categoryId, updating existing relation rows and adding
     * missing ones. A null or empty list returns without touching the database.
     */
    public void assignSWToCategory(List lisSoftwareIDs, Long categoryId) throws DataAccessException {

        String sourceMethod = "assignSWToCategory";
        try {
            // A null or empty list only logs a warning; no exception reaches the caller.
            if (lisSoftwareIDs == null || lisSoftwareIDs.size() <= 0) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot set software category. Software list is empty.");
                return;
            }
            Column col;
            Criteria cri;


            col = Column.getColumn("InvSWCategoryRel", "SOFTWARE_ID");

            cri = new Criteria(col, lisSoftwareIDs.toArray(), 8);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWCategoryRel", cri);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Retrieved dobj : {0}", new Object[]{dobj});

            for (int ii = 0; ii < lisSoftwareIDs.size(); ii++) {

                // Each element's string form must parse as a long (a Long, an Integer or a digit
                // string works). Otherwise NumberFormatException is thrown before the update call,
                // so nothing is written.
                Long swID = Long.parseLong(lisSoftwareIDs.get(ii).toString());

                cri = new Criteria(Column.getColumn("InvSWCategoryRel", "SOFTWARE_ID"), swID, 0);

                // Matched against the fetched DataObject in memory, not in the database. Ids that
                // already have a relation row get a new category; the rest get a new row. All
                // changes go out in one update call.
                Row row = dobj.getRow("InvSWCategoryRel", cri);
                if (row != null) {

                    row.set("SW_CATEGORY_ID", categoryId);
                    dobj.updateRow(row);

                } else {
                    row = new Row("InvSWCategoryRel");
                    row.set("SOFTWARE_ID", swID);
                    row.set("SW_CATEGORY_ID", categoryId);
                    dobj.addRow(row);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated dobj : {0}", new Object[]{dobj});
            SyMUtil.getPersistenceLite().update(dobj);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully assigned category id " + categoryId + " for software " + lisSoftwareIDs);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the software category : ", ex);
            throw ex;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the software category : ", ex);
            // Only unchecked exceptions reach this catch, since DataAccessException is caught
            // above; precise rethrow lets them leave through the declared throws clause.
            throw ex;
        }
    }

    public Long createNewCategory(String categoryName, Long customerId) {
        Long categoryID = null;
        String sourceMethod = "createNewCategory";
        try {
            if (categoryName == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot create software category. Category name is null.");
                return null;
            }
            Column col = Column.getColumn("InvSWCategory", "SW_CATEGORY_NAME");
            // The lookup matches the I18N-resolved text of categoryName, but a new row stores
            // categoryName as given. The match is by name only; customerId is written only on
            // insert.
            Criteria cri = new Criteria(col, I18N.getMsg(categoryName, new Object[0]), 0, false);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWCategory", cri);
            // Find-or-create: if one or more rows match, the first one's id is returned and
            // nothing is written.
            if (dobj.isEmpty()) {
                Row swCategoryRow = new Row("InvSWCategory");
                swCategoryRow.set("SW_CATEGORY_NAME", categoryName);
                swCategoryRow.set("CUSTOMER_ID", customerId);
                swCategoryRow.set("CREATION_TIME", System.currentTimeMillis());
                dobj.addRow(swCategoryRow);
                // The category id is read from the DataObject returned by add, not from the row
                // built above.
                DataObject updatedDobj = SyMUtil.getPersistence().add(dobj);

                SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated Dobj : {0}", new Object[]{updatedDobj});
                Row updatedRow = updatedDobj.getFirstRow("InvSWCategory");

                SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated Row : {0}", new Object[]{updatedRow});
                if (updatedRow != null) {
                    categoryID = (Long) updatedRow.get("SW_CATEGORY_ID");
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully created category " + categoryName + " with category id " + categoryID);

            } else {
                Row row = dobj.getFirstRow("InvSWCategory");
                if (row != null) {
                    categoryID = (Long) row.get("SW_CATEGORY_ID");
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Category " + categoryName + " is already present with ID " + categoryID);
            }


        } catch (DataAccessException ex) {
            // Any failure yields null, the same result as a null name, so callers cannot tell the
            // two apart.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while creating software category : ", ex);
            categoryID = null;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while creating software category : ", ex);
            categoryID = null;
        }
        return categoryID;
    }

    /**
     * Same find-or-create as the two-argument form, but categoryName is not checked for null. The
     * passed categoryID is never stored. It is returned only if the added DataObject has no
     * InvSWCategory row; on any exception the result is null.
     */
    public Long createNewCategory(String categoryName, Long customerId, Long categoryID) {
        String sourceMethod = "createNewCategory";
        try {
            Column col = Column.getColumn("InvSWCategory", "SW_CATEGORY_NAME");
            Criteria cri = new Criteria(col, I18N.getMsg(categoryName, new Object[0]), 0, false);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWCategory", cri);
            if (dobj.isEmpty()) {
                Row swCategoryRow = new Row("InvSWCategory");
                swCategoryRow.set("SW_CATEGORY_NAME", categoryName);
                swCategoryRow.set("CUSTOMER_ID", customerId);
                swCategoryRow.set("CREATION_TIME", System.currentTimeMillis());
                dobj.addRow(swCategoryRow);
                DataObject updatedDobj = SyMUtil.getPersistence().add(dobj);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated Dobj : {0}", new Object[]{updatedDobj});
                Row updatedRow = updatedDobj.getFirstRow("InvSWCategory");
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated Row : {0}", new Object[]{updatedRow});
                if (updatedRow != null) {
                    categoryID = (Long) updatedRow.get("SW_CATEGORY_ID");
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully created category " + categoryName + " with category id " + categoryID);

            } else {
                Row row = dobj.getFirstRow("InvSWCategory");
                if (row != null) {
                    categoryID = (Long) row.get("SW_CATEGORY_ID");
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Category " + categoryName + " is already present with ID " + categoryID);
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while creating software category : ", ex);
            categoryID = null;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while creating software category : ", ex);
            categoryID = null;
        }
        return categoryID;
    }

    /**
     * Returns null when no InvSW row exists for swID or on DataAccessException.
     */
    public String getSoftwareDisplayName(Long swID) {
        String sourceMethod = "getSoftwareDisplayName";

        String swName = null;
        try {

            Column col;
            Criteria cri;


            col = Column.getColumn("InvSW", "SOFTWARE_ID");
            cri = new Criteria(col, swID, 0);

            DataObject dobj = SyMUtil.getPersistence().get("InvSW", cri);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Row row = dobj.getFirstRow("InvSW");
                swName = (String) row.get("DISPLAY_NAME");
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while getting software display name for swID : " + swID, ex);
        }
        return swName;
    }

    /**
     * Returns null when no InvSW row exists for swID or on DataAccessException.
     */
    public String getSoftwareName(Long swID) {
        String sourceMethod = "getSoftwareDisplayName";

        String swName = null;
        try {

            Column col;
            Criteria cri;


            col = Column.getColumn("InvSW", "SOFTWARE_ID");
            cri = new Criteria(col, swID, 0);

            DataObject dobj = SyMUtil.getPersistence().get("InvSW", cri);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Row row = dobj.getFirstRow("InvSW");
                swName = (String) row.get("SOFTWARE_NAME");
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while getting software name for swID : " + swID, ex);
        }
        return swName;
    }

    /**
     * Null id or name is a no-op. Other failures are only logged, so callers get no signal that
     * the update failed.
     */
    public void updateCategoryName(Long categoryId, String categoryName) {

        String sourceMethod = "updateCategoryName";
        try {
            if (categoryId == null || categoryName == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot update software category. ");
                return;
            }
            Column col;
            Criteria cri;


            col = Column.getColumn("InvSWCategory", "SW_CATEGORY_ID");

            cri = new Criteria(col, categoryId, 0);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWCategory", cri);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Retrieved dobj : {0}", new Object[]{dobj});

            if (!dobj.isEmpty()) {

                Row row = dobj.getFirstRow("InvSWCategory");

                if (row != null) {

                    row.set("SW_CATEGORY_NAME", new String(categoryName));
                    dobj.updateRow(row);
                }
            }
            // Runs whether or not a row was changed above.
            SyMUtil.getPersistence().update(dobj);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the category name: ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the category name: ", ex);
        }
    }

    /**
     * Deletes every InvSWCategoryRel row for the category, leaving its software with no category
     * row. A later assignSWToCategory then adds fresh rows. Failures are only logged.
     */
    public void resetSoftwareCategory(Long categoryId) {

        String sourceMethod = "resetSoftwareCategory";
        try {

            if (categoryId == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot reset software category. category id empty.");
                return;
            }


            SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to reset software under category with category id " + categoryId);
            Column categoryIDCol = Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID");
            Criteria deleteCriteria = new Criteria(categoryIDCol, categoryId, 0);
            DataAccess.delete(deleteCriteria);

        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while reseting the software category : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while reseting the software category : ", ex);

        }

    }

    /**
     * Deletes each category id with its own delete call, scoped to customerId. Returns true only
     * if every call completes.
     */
    public boolean deleteCategory(List categoryList, Long customerId) {

        String sourceMethod = "deleteCategory";
        try {

            if (categoryList == null || categoryList.size() <= 0) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot delete category. Category list is empty.");
                return false;
            }


            // If a delete fails part-way, deletes already issued are not undone here and the
            // result is false.
            for (int index = 0; index < categoryList.size(); index++) {
                // Accepts any element whose String.valueOf is a decimal long, such as a Long, an
                // Integer or a digit string.
                Long categoryID = Long.valueOf(String.valueOf(categoryList.get(index)));
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to Delete category with category id " + categoryID);
                Column categoryIDCol = Column.getColumn("InvSWCategory", "SW_CATEGORY_ID");
                Column customerIDCol = Column.getColumn("InvSWCategory", "CUSTOMER_ID");
                Criteria deleteCriteria = new Criteria(categoryIDCol, categoryID, 0);
                deleteCriteria = deleteCriteria.and(new Criteria(customerIDCol, customerId, 0));
                DataAccess.delete(deleteCriteria);
            }

            return true;

        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the software category : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the software category : ", ex);
        }
        return false;
    }

    /**
     * Returns 0 when no summary row exists or on DataAccessException.
     */
    public int getTotalInstallations(Long swID) {
        String sourceMethod = "getTotalInstallations";
        int installations = 0;
        try {

            Column col;
            Criteria cri;


            col = Column.getColumn("InvSWSummary", "SOFTWARE_ID");
            cri = new Criteria(col, swID, 0);

            DataObject dobj = SyMUtil.getPersistence().get("InvSWSummary", cri);

            Row row = dobj.getRow("InvSWSummary");
            if (row != null) {
                // SW_COUNT is unboxed to int, so a null value throws NullPointerException, which
                // is not caught here.
                installations = (Integer) row.get("SW_COUNT");

            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting software installations for software " + swID + "...", ex);
        }
        return installations;
    }

    /**
     * A null swId returns quietly. Every other failure is logged and rethrown to the caller.
     */
    public void updateSwComments(Long swId, String comments) throws DataAccessException {

        String sourceMethod = "updateSwComments";
        try {
            if (swId == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot update software category. software id is null");
                return;
            }
            Column col;
            Criteria cri;


            col = Column.getColumn("InvSW", "SOFTWARE_ID");

            cri = new Criteria(col, swId, 0);
            DataObject dobj = SyMUtil.getPersistence().get("InvSW", cri);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Retrieved dobj : {0}", new Object[]{dobj});

            if (!dobj.isEmpty()) {

                Row row = dobj.getFirstRow("InvSW");

                if (row != null) {

                    row.set("COMMENTS", new String(comments));
                    dobj.updateRow(row);
                }
            }
            SyMUtil.getPersistence().update(dobj);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating comments: ", ex);
            throw ex;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating comments: ", ex);
            throw ex;
        }
    }

    /**
     * Returns a table with SOFTWARE_NAME and COMMENTS. A missing comment becomes an empty string.
     * Any exception is logged and turns into a null result.
     */
    public Hashtable getComments(Long softwareID) {

        String sourceMethod = "getComments";
        String swName = "";
        String comments = "";

            try {
                Criteria criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"), softwareID, 0);
                DataObject dataObject = (DataObject) SyMUtil.getPersistence().get("InvSW", criteria);
                swName = (String) dataObject.getFirstRow("InvSW").get("SOFTWARE_NAME");
                comments = (String) dataObject.getFirstRow("InvSW").get("COMMENTS");
                if (comments == null) {
                    comments = "";
                }
                Hashtable swHash = new Hashtable();
                swHash.put("SOFTWARE_NAME", swName);
                swHash.put("COMMENTS", comments);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Software comments hash : {0}", new Object[]{swHash});
                return swHash;
            } catch (Exception exp) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while geting sw details...", exp);
            }
            return null;
        }

    /**
     * Makes parentSWID the managed software for every child id, then runs the group, relation,
     * display-name, child-attribute and license steps in this order. Any exception is logged and
     * rethrown unchanged.
     */
    public void groupSW(List childSWList, Long parentSWID, Long previousParentID,
            String strParentSWName, Long customerID, boolean isAutoGroupingEnabled,
            String versionRegex) throws Exception {

        String sourceMethod = "groupSW";
        Criteria crit;

        try {

            SyMLogger.debug(logger, sourceClass, sourceMethod, "List of SW_ID : " + childSWList);


            SyMLogger.debug(logger, sourceClass, sourceMethod, "Parent  SW_ID : " + parentSWID);


            Column col = Column.getColumn("InvManagedSW", "SOFTWARE_ID");
            crit = null;
            // swList keeps the full child list, because childSWList is narrowed batch by batch
            // below; the later child steps need every id.
            List swList = childSWList;

            // Batches of at most 200 ids per update. For example, 450 ids give batches of 200, 200
            // and 50; exactly 200 ids take the else branch, skip the loop and go out as one batch;
            // 199 or fewer go out as one batch here.
            if (childSWList.size() < 200) {
                crit = new Criteria(col, childSWList.toArray(), 8);
                updateManagedSWID(crit, parentSWID);
            } else {
                while (childSWList.size() > 200) {
                    List subList = childSWList.subList(0, 200);
                    // childSWList becomes a subList view of the caller's list, so that list must
                    // not be structurally changed while this loop runs.
                    childSWList = childSWList.subList(200, childSWList.size());
                    crit = new Criteria(col, subList.toArray(), 8);
                    updateManagedSWID(crit, parentSWID);
                }
                crit = new Criteria(col, childSWList.toArray(), 8);
                updateManagedSWID(crit, parentSWID);
            }


            SyMLogger.debug(logger, sourceClass, sourceMethod, "addOrUpdateInvGroupedSW");
            addOrUpdateInvGroupedSW(parentSWID);
            addOrUpdateInvSWVersionGrouping(parentSWID, isAutoGroupingEnabled, versionRegex);
            setAutoGroupedSWDetails(customerID);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "setInvComputerToManagedSWRel");
            // The delete for parentSWID runs before the set for the same id.
            deleteFromInvComputerToManagedSWRelTable(parentSWID);
            setInvComputerToManagedSWRel(parentSWID);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "updateGroupDispName");
            updateGroupDisplayName(parentSWID, strParentSWName);

            assignParentSWAttrToChildSW(swList, parentSWID, customerID);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "assignParentSWAttrToChildSW");
            deleteChildLicenseDetails(swList, customerID, parentSWID, previousParentID);

            //Update the parent software table values to true for is in use column
            List<Long> parentSWIDList = new ArrayList<Long>();
            parentSWIDList.add(parentSWID);
            List subList = null;
            if(parentSWIDList.size() > 200){
                subList = parentSWIDList.subList(0, 200);
                setIsInUseColumnToTrue(subList);
                parentSWIDList = parentSWIDList.subList(200, parentSWIDList.size());
            }
            setIsInUseColumnToTrue(parentSWIDList);

            SyMLogger.info(logger, sourceClass, sourceMethod, "successfully updated the software group");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", ex);
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Performing rollback!!");
            throw ex;
        }
    }

    /**
     * Sets IS_IN_USE to true and stamps DB_UPDATED_TIME with the current time for all given ids in
     * one query. Callers keep lists to 200 ids or fewer.
     */
    public void setIsInUseColumnToTrue(List parentSWIDList) throws DataAccessException{
        UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
        updateQuery.setUpdateColumn("IS_IN_USE", true);
        updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
        updateQuery.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), parentSWIDList.toArray(), 8));
        DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
    }

    /**
     * Bulk update without loading rows: every InvManagedSW row matching criteria gets
     * MANAGED_SW_ID set to parentSWID.
     */
    public void updateManagedSWID(Criteria criteria, Long parentSWID) throws Exception {

        String sourceMethod = "updateManagedSWID";
        try {
            UpdateQuery managedSWupdateQuery = new UpdateQueryImpl("InvManagedSW");
            managedSWupdateQuery.setUpdateColumn("MANAGED_SW_ID", parentSWID);
            managedSWupdateQuery.setCriteria(criteria);
            SyMUtil.getPersistenceLite().update(managedSWupdateQuery);
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", e);
            throw e;
        }
    }

    private void updateSoftwareID(Criteria criteria, Long parentSWID) throws Exception {

        String sourceMethod = "updateSoftwareID";

        SelectQuery query = new SelectQueryImpl(Table.getTable("InvManagedSW"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to relate Managed SW : {0}", new Object[]{query});

        try {
            DataObject dobj = SyMUtil.getPersistenceLite().get(query);

            Iterator iter = dobj.getRows("InvManagedSW");
            while (iter.hasNext()) {
                Row swRow = (Row) iter.next();
                if (swRow != null) {
                    swRow.set("MANAGED_SW_ID", parentSWID);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Tamsin Row : {0}", new Object[]{swRow});
                    dobj.updateRow(swRow);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "do to update");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Tamsin DataObject : {0}", new Object[]{dobj});
            SyMUtil.getPersistence().update(dobj);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", ex);
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Performing rollback!!");
            throw ex;
        }
    }

    /**
     * Throws if swID has no InvSW row, so groupSW fails at this step for an unknown parent.
     */
    public void updateGroupDisplayName(Long swID, String strDispName)
            throws Exception {

        String sourceMethod = "updateGroupDisplayName";
        try {
            Criteria crit;

            crit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0);
            DataObject swDObj = SyMUtil.getPersistence().get("InvSW", crit);
            if (swDObj == null || swDObj.isEmpty()) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Given SOFTWARE_ID : " + swID + " is ABSENT in InvSW");
                throw new Exception("Given SOFTWARE_ID : " + swID + " is ABSENT in InvSW");
            }

            Row row;
            // The same criteria used for the fetch picks the row, so this row is the one for swID.
            row = swDObj.getRow("InvSW", crit);
            row.set("DISPLAY_NAME", strDispName);
            swDObj.updateRow(row);
            SyMUtil.getPersistenceLite().update(swDObj);
        }
        catch (Exception ex) {
            throw ex;
        }
    }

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

    /*
     * Besides the shared loggers, instances hold no state. The synchronized methods lock per instance,
     * so they serialize only calls made on the same object.
     */
	/**
	 * This method returns a list of child SW_IDs belonging to a group
	 * 
	 * @param parentSWID
	 * 
	 * @return Sends a list of child SW_IDs
	 * @throws Exception
	 */
	public List getChildSWIDs(Long parentSWID) throws Exception {
		final String sourceMethod = "getChildSWIDs";
		try {
			List parentSWIDs = new ArrayList();
			parentSWIDs.add(parentSWID);
			// A single parent is wrapped in a list with no type filter, so members of any type are
			// returned.
			return getChildSWIDs(parentSWIDs, null);
		} catch(Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", ex);
			// Errors are logged and then rethrown, unlike most methods here, which log and return
			// a default.
			throw ex;
		}
	}

	/**
	 * This method returns a list of child SW_IDs belonging to a group
	 * 
	 * @param parentSWIDs
	 * @param type
	 * 
	 * @return Sends a list of child SW_IDs
	 * @throws Exception
	 */
	public List getChildSWIDs(List parentSWIDs, Integer type) throws Exception {
		final String sourceMethod = "getChildSWIDs";
		try {
			List lisSWID = new ArrayList();
			SelectQuery query = new SelectQueryImpl(Table
					.getTable("InvManagedSW"));
			Criteria crit = new Criteria(Column.getColumn("InvManagedSW",
					"MANAGED_SW_ID"), parentSWIDs.toArray(), QueryConstants.IN);
			if(type != null) {
				// The join matches InvManagedSW.MANAGED_SW_ID to InvSW.SOFTWARE_ID. The type
				// filter therefore tests the group's own SW_TYPE, not each child's.
				query.addJoin(new Join("InvManagedSW", "InvSW", new String[] {
						"MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" },
						Join.INNER_JOIN));
				crit = crit.and(new Criteria(Column.getColumn("InvSW",	"SW_TYPE"), type, QueryConstants.EQUAL));
			}
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			DataObject dobj = DataAccess.get(query);
			// When nothing matches, an empty list is returned, never null.
			if (!dobj.isEmpty())
			{
				Iterator iter = dobj.getRows("InvManagedSW");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					lisSWID.add(row.get("SOFTWARE_ID"));
				}
			}
			return lisSWID;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred.", ex);
			throw ex;
		}
	}

	/**
	 * Assigns the attributes of parent software to its child softwares. (This
	 * method is used when moving child softwares out of a group)
	 * 
	 * @param lisSWID
	 *            List of softwares that belonged to the group
	 * @param parentSWID
	 *            SOFTWARE_ID of software that was holding group data
	 */
	public void assignParentSWAttrToChildSW(List lisSWID, Long parentSWID,
			Long customerID) {
		final String sourceMethod = "assignParentSWAttrToChildSW";
		try {
			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Function called!!");
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"List of SW_IDs : " + lisSWID);
			// Each step below depends on the previous one succeeding. Any exception skips the
			// remaining steps, is logged, and is not rethrown to the caller.
			Row row = InvDBUtil.getSWRowByID(parentSWID);

			// ------------------ change type ---------------------

			changeSWType(lisSWID, (Integer) row.get("SW_TYPE"), true);
			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Changing type SUCCEEDED.");

			// ------------------- changing category ------------------

			Criteria crit = new Criteria(Column.getColumn("InvSWCategoryRel",
					"SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
			DataObject dobj = SyMUtil.getPersistence().get(
					"InvSWCategoryRel", crit);
			// If the parent has no category, the children's category links are all deleted rather
			// than copied.
			if (dobj != null && !dobj.isEmpty()) {
				Row relRow = dobj.getRow("InvSWCategoryRel", crit);
				if (relRow != null) {
					assignSWToCategory(lisSWID, (Long) relRow
							.get("SW_CATEGORY_ID"));
				}
			} else {
				// deleting existing categories
				deleteSWCategoryRel(lisSWID, parentSWID, false);
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Changing Category SUCCEEDED.");

			// ----------------------- changing Access Settings -----------------

			Criteria crit1 = new Criteria(Column.getColumn("InvSW",
					"SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
			DataObject dobj1 = SyMUtil.getPersistence().get("InvSW", crit1);
			if (dobj1 != null && !dobj1.isEmpty()) {
				Row swRow = dobj1.getRow("InvSW", crit1);
				if (swRow != null) {
					changeSWAccessType(lisSWID, (Integer) swRow
							.get("IS_USAGE_PROHIBITED"));
				}
			}
			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Changing Access SUCCEEDED.");

			// ---------------------- changing silent switches ---------------

			Criteria crit2 = new Criteria(Column.getColumn("InvSWSwitches",
					"SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
			DataObject dobj2 = SyMUtil.getPersistence().get("InvSWSwitches",
					crit2);
			if (dobj2 != null && !dobj2.isEmpty()) {
				Row silentSwitchRow = dobj2.getRow("InvSWSwitches", crit2);
				if (silentSwitchRow != null) {
					// Only the parent's switches row is read here, and it is repopulated under
					// parentSWID.
					InvDBUtil.populateInvSWSwitches((String) silentSwitchRow
							.get("SILENT_SWITCH"), parentSWID,
							(Integer)silentSwitchRow.get("MODE"));
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred.", ex);
		}
	}

	/**
	 * Deletes associations of all SOFTWARE_IDs in lisSWID to their categories.
	 * 
	 * @param lisSWID
	 *            List of Software Ids which needs to be disassociated
	 * @param parentSWID
	 *            SOFTWARE_ID of the parent software
	 * @param addParentCrit
	 *            If true, the association of parentSWID itself is not deleted
	 */
	public synchronized void deleteSWCategoryRel(List lisSWID, Long parentSWID,
			boolean addParentCrit) throws Exception {
		final String sourceMethod = "deleteSWCategoryRel";
		try {
			Criteria crit = new Criteria(Column.getColumn("InvSWCategoryRel",
					"SOFTWARE_ID"), lisSWID.toArray(), QueryConstants.IN);

			// With addParentCrit true, the parent's own relation survives even when parentSWID
			// appears in lisSWID.
			if (addParentCrit) {
				crit = crit.and(new Criteria(Column.getColumn(
						"InvSWCategoryRel", "SOFTWARE_ID"), parentSWID,
						QueryConstants.NOT_EQUAL));
			}

			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Criteria for deleting category items : " + crit);
			
			if (crit != null) {
				SyMUtil.getPersistenceLite().delete(crit);
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred.", ex);
			throw ex;
		}
	}

	/**
	 * 
	 * Deletes all Filters that is associated with the softwares that reside
	 * within the List lisSWID
	 * 
	 * @param lisSWID
	 * @param parentSWID
	 * 
	 *            FilterToInvSW ; InvSWProhibited
	 */
	public synchronized void deleteSWFilter(List lisSWID, Long parentSWID)
			throws Exception {
		final String sourceMethod = "deleteSWFilter";
		// lisSWID is processed in sections of 200 entries.

		try {
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			// childSWIDs keeps the whole incoming list, because lisSWID is reassigned to shorter
			// sub-lists below. The regeneration loop at the end must see every ID, not just the
			// last batch.
			List childSWIDs = lisSWID;
			// IDs are deleted in batches of 200 to keep each IN clause bounded. For example, 450
			// IDs run this loop twice (200 + 200) and leave 50 for the block after it. Exactly 200
			// IDs skip the loop. Each subList is a view of the caller's list, not a copy.
			while (lisSWID.size() > 200) {
				// Getting sub-list to process
				List subList = lisSWID.subList(0, 200);

				// The parent is excluded only from the FilterToInvSW delete. Its InvSWProhibited
				// rows are removed if parentSWID is among the IDs.
				Criteria crit = new Criteria(Column.getColumn("FilterToInvSW",
						"SOFTWARE_ID"), subList.toArray(), QueryConstants.IN);
				crit = crit.and(new Criteria(Column.getColumn("FilterToInvSW",
						"SOFTWARE_ID"), parentSWID, QueryConstants.NOT_EQUAL));
				SyMLogger.debug(logger, sourceClass, sourceMethod,
						"Criteria for deleting filter items : " + crit);
				SyMUtil.getPersistence().delete(crit);
				SyMUtil.getPersistenceLite().delete(
						new Criteria(Column.getColumn("InvSWProhibited",
								"SOFTWARE_ID"), subList.toArray(),
								QueryConstants.IN));

				// Sub-list is cut from lisSWID.

				lisSWID = lisSWID.subList(200, lisSWID.size());
			}

			// This handles the remaining 1 to 200 IDs. An empty input list deletes nothing.
			if (lisSWID.size() > 0) {
				Criteria crit = new Criteria(Column.getColumn("FilterToInvSW",
						"SOFTWARE_ID"), lisSWID.toArray(), QueryConstants.IN);
				crit = crit.and(new Criteria(Column.getColumn("FilterToInvSW",
						"SOFTWARE_ID"), parentSWID, QueryConstants.NOT_EQUAL));
				SyMUtil.getPersistence().delete(crit);

				SyMUtil.getPersistenceLite().delete(
						new Criteria(Column.getColumn("InvSWProhibited",
								"SOFTWARE_ID"), lisSWID.toArray(),
								QueryConstants.IN));
			}

			Criteria crit = new Criteria(Column.getColumn("FilterToInvSW",
					"SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
			DataObject dobj = SyMUtil.getPersistence().get("FilterToInvSW",
					crit);
			// Exclusion filters are regenerated for every child only when the parent still has
			// filters of its own. Otherwise the children are left without regeneration.
			if (dobj != null && !dobj.isEmpty()) {
				// Calling method to update allowed softwares
				Iterator itr = childSWIDs.iterator();
				while (itr.hasNext()) {
					InvAutoUninstallSWUtils
							.getInstance()
							.generateExclusionFilterXML(
									Long.parseLong(itr.next().toString()), true,
									customerID);
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred.", ex);
			throw ex;
		}
	}

	/**
	 * Method returns member software details as a list of hashtables
	 * 
	 * @param parentSWID
	 *            Id of group software
	 * 
	 * @return List of member software details.
	 */

	public List getMemberSWDetails(Long parentSWID) {
		final String sourceMethod = "getMemberSWDetails";
		try {
			List swDetailList = new ArrayList();
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("InvSW"));
			selectQuery.addJoin(new Join("InvSW", "InvManagedSW",
							new String[] { "SOFTWARE_ID" },
							new String[] { "SOFTWARE_ID" },
							Join.INNER_JOIN));

			// Members are returned in ascending SOFTWARE_NAME order.
			SortColumn sortCol = new SortColumn("InvSW", "SOFTWARE_NAME",
					true);
			selectQuery.addSortColumn(sortCol);

			Column col = Column.getColumn("InvManagedSW", "MANAGED_SW_ID");
			Criteria crit = new Criteria(col, parentSWID,
					QueryConstants.EQUAL);

			selectQuery.addSelectColumn(Column
					.getColumn("InvSW", "SOFTWARE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("InvSW",
					"SOFTWARE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("InvSW",
					"SOFTWARE_VERSION"));
			selectQuery.addSelectColumn(Column.getColumn("InvSW",
					"INSTALLED_FORMAT"));
			selectQuery.setCriteria(crit);
			
			DataObject dobj = SyMUtil.getPersistence().get(selectQuery);			
			if (dobj != null && !dobj.isEmpty()) {
				Iterator iter = dobj.getRows("InvSW");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					String swName = (String) row.get("SOFTWARE_NAME");
					String version = (String) row.get("SOFTWARE_VERSION");
					Long swID = (Long) row.get("SOFTWARE_ID");
					// A null INSTALLED_FORMAT throws here, which makes the whole method return
					// null.
					String installedFmt = row.get("INSTALLED_FORMAT").toString();
					
					Hashtable swHash = new Hashtable();
					swHash.put("SW_NAME", swName);
					swHash.put("SW_VERSION", version);
					swHash.put("SW_ID", swID);
					swHash.put("INSTALLED_FORMAT", installedFmt);
					swDetailList.add(swHash);
				}
			}
			return swDetailList;
		} catch (Exception ex) {
			SyMLogger
					.error(
							logger,
							sourceClass,
							sourceMethod,
							"Exception occurred while getting member software details for group : "
									+ parentSWID, ex);
			// Callers must tell null (a failure) apart from an empty list (a group with no
			// members).
			return null;
		}
	}

	/**
	 * This method returns the license detail hash table
	 * 
	 * @param licDetailsHash
	 * @return licHash
	 */
	public Hashtable getLicenseDetailHash(HashMap licDetailsHash) {
		final String sourceMethod = "getLicenseDetailHash";
		Hashtable licHash = null;
		try {
			if (licDetailsHash != null) {
				String licensedTo = (String) licDetailsHash.get("LICENSED_TO");
				// Null or empty text fields are shown as "--".
				if (licensedTo == null || "".equals(licensedTo))
					licensedTo = "--";
				String remarks = (String) licDetailsHash.get("REMARKS");
				if (remarks == null || "".equals(remarks))
					remarks = "--";
				String licenseKey = (String) licDetailsHash.get("LICENSE_KEY");
				if (licenseKey == null || "".equals(licenseKey))
					licenseKey = "--";
				String licenseCanonicalPath = (String) licDetailsHash.get("LICENSE_CANONICAL_PATH");
				String licenseFile = "--";
				
				// A path of "--" counts as no file, the same as null. Otherwise the stored file
				// name is wrapped in a link that opens in a new window.
				if (licenseCanonicalPath != null &&  !"--".equals(licenseCanonicalPath)) {
					licenseFile = (String) licDetailsHash.get("LICENSE_FILE_NAME");
					licenseFile = "<a href=\"" + licenseCanonicalPath
							+ "\" target=\"_blank\">" + licenseFile + "</a>";
				}
								
				String invoiceCanonicalPath = (String) licDetailsHash.get("INVOICE_CANONICAL_PATH");
				String invoiceFile = "--";
				if (invoiceCanonicalPath != null && !"--".equals(invoiceCanonicalPath)) {
					invoiceFile = (String) licDetailsHash.get("INVOICE_FILE_NAME");
					invoiceFile = "<a href=\"" + invoiceCanonicalPath
							+ "\" target=\"_blank\">" + invoiceFile + "</a>";
				}
				
				Long purchaseDateLong = (Long) licDetailsHash.get("PURCHASE_DATE");
				Long expiryDateLong = (Long) licDetailsHash.get("EXPIRY_DATE");
				String purchaseDate = "--";
				// A missing expiry date, or one that is zero or negative, is shown as "Never". A
				// missing purchase date shows "--".
				String expiryDate = "Never";
				if(purchaseDateLong != null && purchaseDateLong > 0){
					purchaseDate = Utils.getEventTime(purchaseDateLong);
				}
				if(expiryDateLong != null && expiryDateLong > 0){
					expiryDate = Utils.getEventTime(expiryDateLong);					
				}
				licHash = new Hashtable();
				licHash.put("LICENSED_TO", licensedTo);
				licHash.put("NO_OF_COPIES", licDetailsHash.get("NO_OF_COPIES"));
				licHash.put("PURCHASE_DATE", purchaseDate);
				licHash.put("EXPIRY_DATE", expiryDate);
				licHash.put("REMARKS", remarks);
				licHash.put("LICENSE_KEY", licenseKey);
				licHash.put("LICENSE_FILE_NAME", licenseFile);
				licHash.put("INVOICE_FILE_NAME", invoiceFile);				
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Inventory Management : Exception while getting license detail Hash : ", ex);
		}
		// The result is null when the input is null or when formatting fails.
		return licHash;
	}

	/**
	 * This method returns software detail Hashtable from a HashMap
	 * 
	 * @param swDetailHash
	 * @param softwareID
	 * @param technicianID
	 * @return swHash
	 */
	public Hashtable getSoftwareDetailHash(HashMap swDetailHash, Long softwareID, Long technicianID) {
		final String sourceMethod = "getSoftwareDetailHash";
		Hashtable swHash = null;
		// These two lookups run outside the try block. A failure in either one reaches the caller
		// instead of producing a null result. isAdmin is unboxed in the check below.
		Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
		Boolean isMSP 	= CustomerInfoUtil.getInstance().isMSP();
		
		try {
			if (swDetailHash != null) {
				String swName = (String) swDetailHash.get("SOFTWARE_NAME");
				String version = (String) swDetailHash.get("SOFTWARE_VERSION");
				String manufacturer = (String) swDetailHash.get("MANUFACTURER");
				// SOFTWARE_TYPE, ACCESS_TYPE and TOTAL_INSTALLATIONS must be present. If one is
				// missing, unboxing throws, and the method logs the error and returns null.
				int swType = ((Integer) swDetailHash.get("SOFTWARE_TYPE")).intValue();
				int accessType = ((Integer) swDetailHash.get("ACCESS_TYPE")).intValue();
				int installations = ((Integer) swDetailHash.get("TOTAL_INSTALLATIONS")).intValue();
				int purchasedcopies =0,mappedcomputer =0;
				if(swDetailHash.get("TOTAL_COPIES")!=null){
					purchasedcopies = ((Integer) swDetailHash.get("TOTAL_COPIES")).intValue();
				}				
				if(swDetailHash.get("MAPPED_COMPUTER")!=null){
					mappedcomputer = ((Integer) swDetailHash.get("MAPPED_COMPUTER")).intValue();
				}
				Object complianceStatusObj = swDetailHash.get("COMPLIANCE_STATUS");				
				String licOwner= "";
				if(swDetailHash.get("LICENSEOWNER")!=null){
					licOwner = (String) swDetailHash.get("LICENSEOWNER");
				}				
				// A missing compliance status stays -1 and is shown as not available.
				int compliance = -1;
				if (complianceStatusObj != null)
					compliance = ((Integer) complianceStatusObj).intValue();
				
				
				
				String softwareType = I18N.getMsg("dc.common.UNIDENTIFIED", new Object[] {});
				// Type codes: 1 is commercial, 2 is non-commercial, and any other value is
				// unidentified. Access codes below: 1 is allowed, 2 is prohibited, anything else
				// is not assigned.
				if (swType == 1)
					softwareType = I18N.getMsg("dc.inv.sw.COMMERCIAL", new Object[] {});
				else if (swType == 2)
					softwareType = I18N.getMsg("dc.common.NON_COMMERCIAL", new Object[] {});
				String accessTypeStr = I18N.getMsg("dc.common.NOT_ASSIGNED", new Object[] {});
				if (accessType == 1)
					accessTypeStr = I18N.getMsg("dc.inv.sw.ALLOWED", new Object[] {});
				else if (accessType == 2)
					accessTypeStr = I18N.getMsg("dc.common.PROHIBITED", new Object[] {});
				
				String complianceStatus = I18N.getMsg("dc.common.NOT_AVAILABLE", new Object[] {});
				// Compliance codes: 2 is in compliance, 1 is over-licensed, 0 is under-licensed.
				if (compliance == 2)
					complianceStatus = I18N.getMsg("dc.common.IN_COMPLIANCE", new Object[] {});
				else if (compliance == 1)
					complianceStatus = I18N.getMsg("dc.common.OVER_LICENSED", new Object[] {});
				else if (compliance == 0)
					complianceStatus = I18N.getMsg("dc.common.UNDER_LICENSED", new Object[] {});
                
				// By default the managed count equals the total installations. A technician
				// restricted to some computers, outside MSP mode, gets a per-technician count
				// instead.
				int managedInstallations = 	installations;
				// technicians not managing all computers get the count of their own devices
				if(technicianID != null && !isAdmin && !isMSP) {
					Hashtable primaryColumns = new Hashtable();
					primaryColumns.put("SOFTWARE_ID", softwareID);
					managedInstallations = getCountForTechnician("InvTechSWSummary","SW_COUNT", technicianID, primaryColumns);
				}
					
				swHash = new Hashtable();
				swHash.put("SOFTWARE_NAME", swName);
				swHash.put("SOFTWARE_VERSION", version);
				swHash.put("EDITION_TYPE",swDetailHash.get("EDITION_TYPE"));
				swHash.put("MANUFACTURER", manufacturer);
				swHash.put("SOFTWARE_TYPE", softwareType);
				swHash.put("ACCESS_TYPE", accessTypeStr);
				swHash.put("INSTALLATIONS", installations);
				swHash.put("COMPLIANCE_STATUS", complianceStatus);						
				swHash.put("PURCHASED_COPIES", purchasedcopies);
				swHash.put("MAPPED_COMPUTER", mappedcomputer);
				swHash.put("LICENSE_OWNER", licOwner);
				swHash.put("MANAGED_INSTALLATIONS", managedInstallations);
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Inventory Management : Exception while getting software detail Hash : ", ex);
		}
		return swHash;
	}

	/**
	 * This method checks the IS_UNINSTALLABLE column of InvSW
	 * @param softwareID
	 * @return
	 */
	public boolean isUninstallSupported(Long softwareID){
		boolean uninstallSupported = false;
		final String sourceMethod = "isUninstallSupported";
		try {
			Criteria criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"), softwareID,
					QueryConstants.EQUAL);
			DataObject dobj = SyMUtil.getPersistence().get("InvSW",criteria);
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("InvSW");
				String isUninstallable = (String)row.get("IS_UNINSTALLABLE");
				// The comparison ignores case, so "YES" and "Yes" also count. A null value throws
				// and is reported as not supported.
				if("yes".equals(isUninstallable.toLowerCase())){
					uninstallSupported = true;
				}
			}
	
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking isuninstall supported for softwre id : " +softwareID,ex);
		}
		// Any lookup failure is reported as false.
		return uninstallSupported;
	}

	/*
	 * When software is changed to allowed, all filters and user requests associated to the 
	 * software item are deleted. If no prohibited software remains for the customer, the
	 * configure prohibited software message is unhidden.
	 * 
	 */
	public void removeSoftwareFromProhibited(List listOfSWToAllow,Long customerID){
		final String sourceMethod = "removeSoftwareFromProhibited";

		/**
		 * Setting access type of softwares to allowed.
		 */
		changeSWAccessType(listOfSWToAllow, 1); //setting the software as allowed 
				
		/**
		 * All associated filters are deleted
		 */
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

		try {
			Iterator iterator = listOfSWToAllow.iterator();
			while(iterator.hasNext()) {
				// Entries must be Long. A bad entry throws, which stops processing of the
				// remaining software and skips the wizard check.
				Long softwareID = (Long)iterator.next();
				//to delete the associated filters of the software
				deleteFilters(softwareID);
				//to delete the requests from user against this software
				deleteRequestsFromUsers(null,softwareID,customerId);
			}

			/**
			 * Wizard should be unhidden only when there are no other prohibited software
			 * in the customer.
			 */
			Criteria criteria =
				new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"),
						customerID, QueryConstants.EQUAL, false);
			// Value 2 of IS_USAGE_PROHIBITED marks prohibited software. The wizard message is
			// unhidden only when this customer has none left.
			criteria = criteria.and(new Criteria(
					Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"),
					Integer.valueOf(2), QueryConstants.EQUAL, false));			
			DataObject prohSWDo = DataAccess.get("InvSW", criteria);			
			if(prohSWDo.isEmpty()) {
				// no other prohibited software in the database -> unhide the
				// configure prohibited software wizard
				MessageProvider msgProvider = MessageProvider.getInstance();
				msgProvider.unhideMessage("CONFIGURE_PROHIBITED_SOFTWARE", customerID);
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Inventory Management : exception while deleting filters",ex);

		}
	}

	/**
	 * To delete the user requests for the software from usage prohibited exception requests.
	 * When resourceIDs is null, the requests for the software in the customer are deleted;
	 * otherwise the requests of each resource whose approval status is 0 are deleted.
	 * 
	 * @param resourceIDs
	 * @param softwareID
	 * @param customerId
	 */
	public void deleteRequestsFromUsers(List resourceIDs, Long softwareID, Long customerId){
		final String sourceMethod = "deleteRequestsFromUsers";
		try {
			SelectQuery query =
				new SelectQueryImpl(Table.getTable("InvSWProhibitedExcReq"));	
			query.addSelectColumn(Column.getColumn(null,"*"));
			if(resourceIDs == null){
			      SyMLogger.debug(logger, sourceClass, sourceMethod,"resorce ID list is empty.. Proceeding to remove with sw ID and customer ID" );

				Criteria criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"), 
						softwareID, QueryConstants.EQUAL);
				Criteria criteria1 = new Criteria(Column.getColumn("InvSW","CUSTOMER_ID"), 
						customerId, QueryConstants.EQUAL);
				query.addJoin(new Join("InvSWProhibitedExcReq","InvSW", 
						new String[] {"SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},
						Join.INNER_JOIN));
				query.setCriteria(criteria.and(criteria1));
				// When resourceIDs is null, every request for this software under the customer is
				// deleted, whatever its approval status.
				deleteRequestsFromDB(query);
			}
			else{
			      SyMLogger.debug(logger, sourceClass, sourceMethod,"resorce ID list is NOT empty.. Deleting from InvSWProhibitedExcReq" );

				// An empty list deletes nothing, while a null list takes the per-software branch
				// above. For each resource, only requests with approval status 0 are removed.
				for(int y=0;y<resourceIDs.size();y++){
					Criteria  criteria = new Criteria(Column.getColumn("InvSWProhibitedExcReq","RESOURCE_ID"), 
							resourceIDs.get(y), QueryConstants.EQUAL);
					Criteria approvalCrit = new Criteria(Column.getColumn("InvSWProhibitedExcReq", 
							"PSW_APPROVAL_STATUS"),Integer.valueOf(0), QueryConstants.EQUAL, false);
					// setCriteria replaces the previous resource's criteria, so one query object
					// can be reused for every resource.
					query.setCriteria(criteria.and(approvalCrit));
					deleteRequestsFromDB(query);
				}	
			}			
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Inventory Management : exception while deleting user requests "+softwareID,ex);
		}
	}	

    /*
     * Helper for software inventory rows in InvSW and the tables tied to them. Most methods log and
     * swallow exceptions, so callers see null, false or no effect instead of an error.
     */
    /**
     * Selects the request rows to remove in one of two ways. A null resourceIDs removes by
     * software and customer. Any non-null list, even an empty one, removes by resource and
     * approval status. Failures are only logged.
     */
    public void deleteRequestsFromUsers(final List resourceIDs, final Long[] softwareIDs, final Long customerId) {
        final String sourceMethod = "deleteRequestsFromUsers";
        try {
            SelectQuery reqquery = new SelectQueryImpl(Table.getTable("InvSWProhibitedExcReq"));
            reqquery.addSelectColumn(Column.getColumn(null, "*"));
            // Only null takes this branch. An empty list goes to the else branch.
            if (resourceIDs == null) {
                SyMLogger.debug(logger, InvSWUtils.sourceClass, sourceMethod, "resorce ID list is empty.. Proceeding to remove with sw ID and customer ID");
                final Criteria swIDCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDs, 8);
                final Criteria custIDCri = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerId, 0);
                reqquery.addJoin(new Join("InvSWProhibitedExcReq", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
                reqquery.setCriteria(swIDCri.and(custIDCri));
                this.deleteRequestsFromDB(reqquery);
            }
            else {
                SyMLogger.debug(logger, InvSWUtils.sourceClass, sourceMethod, "resorce ID list is NOT empty.. Deleting from InvSWProhibitedExcReq");
                final Criteria res = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), resourceIDs.toArray(), 8);
                final Criteria pend = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"), Integer.valueOf(0), 0, false);
                reqquery.setCriteria(res.and(pend));
                this.deleteRequestsFromDB(reqquery);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Inventory Management : exception while deleting user requests " + softwareIDs, ex);
        }
    }

    /**
     * Deletes every InvSWProhibitedExcReq row the query matches. It returns true even when nothing
     * matched, and false only when an exception occurred.
     */
    public boolean deleteRequestsFromDB(final SelectQuery query) {
        final String sourceMethod = "deleteRequestsFromDB";
        final List deleteList = new ArrayList<>();
        try {
            final DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                // Rows are copied into a list first, so deleteRow does not change the DataObject
                // while its row iterator is still in use.
                final Iterator iter = dobj.getRows("InvSWProhibitedExcReq");
                while (iter.hasNext()) {
                    final Row row = (Row)iter.next();
                    SyMLogger.debug(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "row to delete from DB is : " + row);
                    deleteList.add(row);
                }
                if (deleteList.size() > 0) {
                    for (int s = 0; s < deleteList.size(); ++s) {
                        final Row r = (Row)deleteList.get(s);
                        dobj.deleteRow(r);
                    }
                }
                // A single update writes every deletion gathered above.
                DataAccess.update(dobj);
            }
            return true;
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Inventory Management : exception while deleting user request query " + query, ex);
            return false;
        }
    }

    /**
     * Deletes the Filter rows linked to one software, using one delete per filter. An exception
     * stops the loop, and it is only logged. If there are no links, the method returns quietly.
     */
    public void deleteFilters(final Long softwareID) {
        final String sourceMethod = "deleteFilters";
        try {
            final Criteria swIDcri = new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, 0);
            final DataObject dobj = SyMUtil.getPersistence().get("FilterToInvSW", swIDcri);
            if (dobj == null || dobj.isEmpty()) {
                return;
            }
            final Iterator rows = dobj.getRows("FilterToInvSW");
            while (rows.hasNext()) {
                final Row row = (Row)rows.next();
                final Long filterID = (Long)row.get("FILTER_ID");
                final Criteria fIdCri = new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterID, 0);
                DataAccess.delete(fIdCri);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Inventory Management : exception while deleting filters for software " + softwareID, ex);
        }
    }

    /**
     * Array form of the method. A single delete, joined through FilterToInvSW, removes the filters
     * for all the given ids.
     */
    public void deleteFilters(final Long[] softwareIDs) {
        final String sourceMethod = "deleteFilters";
        try {
            final DeleteQuery deleteQuery = new DeleteQueryImpl("Filter");
            deleteQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
            final Criteria swIDcri = new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareIDs, 8);
            deleteQuery.setCriteria(swIDcri);
            DataAccess.delete(deleteQuery);
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Inventory Management : exception while deleting filters for software " + softwareIDs, ex);
        }
    }

    /**
     * Finds managed software whose name or display name matches, with the same version. It returns
     * null when nothing matches or on error. Otherwise it returns a table with the keys
     * PARENT_SW_ID, PARENT_SW_NAME and IS_IN_USE.
     */
    public Hashtable getParentSWDetails(final String softwareName, final String version) {
        Hashtable swHash = null;
        final String sourceMethod = "getSoftwareID";
        try {
            final Criteria softwarenameCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName, 0, false);
            final Criteria displayNameCri = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), softwareName, 0, false);
            final Criteria versionCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), version, 0, false);
            Criteria criteria = softwarenameCri.or(displayNameCri);
            criteria = criteria.and(versionCri);
            final SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
            query.addJoin(new Join("InvSW", "InvManagedSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            final DataObject swDobj = SyMUtil.getPersistence().get(query);
            // Only the first InvManagedSW row is used. Its MANAGED_SW_ID is reported as the
            // parent.
            if (!swDobj.isEmpty() && swDobj.containsTable("InvManagedSW")) {
                SyMLogger.debug(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "A software with display name : " + softwareName + " and version : " + version + " is already available in InvSW.  Returning its id...");
                final Row swRow = swDobj.getFirstRow("InvManagedSW");
                final Long parentSWID = (Long)swRow.get("MANAGED_SW_ID");
                final String parentSWName = this.getSoftwareDisplayName(parentSWID);
                final Object isInUse = this.isSoftwareInstalledInNetwork(parentSWID);
                swHash = new Hashtable();
                swHash.put("PARENT_SW_ID", parentSWID);
                swHash.put("PARENT_SW_NAME", parentSWName);
                // Hashtable rejects null values, so a null name or in-use flag throws here. The
                // error is caught below, and null is returned.
                swHash.put("IS_IN_USE", isInUse);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while getting softwareID for : " + softwareName + ", Version : " + version, ex);
        }
        return swHash;
    }

    /**
     * Only users with the All_Managed_Computer role may add software. Otherwise a DCAPIException
     * is thrown. It returns null when the manufacturer cannot be resolved or when any other
     * exception occurs.
     */
    public Long addNewSoftware(final String softwareName, final String version, final String manufacturer, final Long loginID) throws DCAPIException {
        final String sourceMethod = "addNewSoftware";
        SyMLogger.info(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, " Entered add new software : ");
        Long softwareID = null;
        try {
            if (!DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
                InvSWUtils.logger.log(Level.WARNING, "Inventory Management : Manual Software cannot be added by non admin user.");
                throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.inv.lic.unmanaged_sw", new String[0]);
            }
            final long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            final Long manufacturerID = this.addManufacturer(manufacturer);
            if (manufacturerID == null) {
                SyMLogger.warning(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Could not add manufacturer " + manufacturer + ".  Returning null");
                return null;
            }
            Row newInvSWRow = new Row("InvSW");
            newInvSWRow.set("SOFTWARE_NAME", softwareName);
            newInvSWRow.set("SOFTWARE_VERSION", version);
            newInvSWRow.set("DISPLAY_NAME", softwareName);
            newInvSWRow.set("MANUFACTURER_ID", manufacturerID);
            newInvSWRow.set("IS_IN_USE", Boolean.valueOf(false));
            newInvSWRow.set("CUSTOMER_ID", Long.valueOf(customerId));
            newInvSWRow.set("UPDATE_SOURCE", Integer.valueOf(1));
            newInvSWRow.set("DETECTED_TIME", Long.valueOf(System.currentTimeMillis()));
            newInvSWRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
            final DataObject swDobj = new WritableDataObject();
            swDobj.addRow(newInvSWRow);
            // The handler returns the stored row, so SOFTWARE_ID is read from the returned
            // DataObject rather than from the row that was built here.
            final DataObject updatedSWDobj = DBHandlerFactoryProvider.getDBHandler().update(swDobj);
            newInvSWRow = updatedSWDobj.getFirstRow("InvSW");
            softwareID = (Long)newInvSWRow.get("SOFTWARE_ID");
        }
        catch (DCAPIException ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while adding software : " + softwareName + ", Version : " + version + " Manufacturer : " + manufacturer, ex);
            throw ex;
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while adding software : " + softwareName + ", Version : " + version + " Manufacturer : " + manufacturer, ex);
        }
        return softwareID;
    }

    /**
     * Finds a manufacturer by name or creates it. A null, empty or "--" name is stored as
     * "Unknown". It returns null on error.
     */
    private Long addManufacturer(String manufacturer) {
        final String sourceMethod = "addManufacturer";
        Long manufacturerID = null;
        try {
            if (manufacturer == null || "".equals(manufacturer) || "--".equals(manufacturer)) {
                manufacturer = "Unknown";
            }
            final Criteria manuNameCri = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), manufacturer, 0, false);
            final DataObject dobj = SyMUtil.getPersistence().get("InvManufacturer", manuNameCri);
            if (!dobj.isEmpty() && dobj.containsTable("InvManufacturer")) {
                final Row row = dobj.getFirstRow("InvManufacturer");
                manufacturerID = (Long)row.get("MANUFACTURER_ID");
                return manufacturerID;
            }
            Row manufacturerRow = new Row("InvManufacturer");
            manufacturerRow.set("MANUFACTURER_NAME", manufacturer);
            manufacturerRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
            // The row is added to the DataObject fetched above, which had no match, so the update
            // inserts it.
            dobj.addRow(manufacturerRow);
            final DataObject updatedDobj = DBHandlerFactoryProvider.getDBHandler().update(dobj);
            manufacturerRow = updatedDobj.getFirstRow("InvManufacturer");
            manufacturerID = (Long)manufacturerRow.get("MANUFACTURER_ID");
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while adding manufacturer : " + manufacturer, ex);
        }
        return manufacturerID;
    }

    /**
     * Registers a manually added software as its own managed entry, so SOFTWARE_ID and
     * MANAGED_SW_ID are equal. It returns false on failure, and the exception appears only at
     * debug level.
     */
    public boolean addManagedSW(final Long softwareID) {
        final String sourceMethod = "addManagedSW";
        SyMLogger.info(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Going to add managed sw for new manually added software");
        try {
            final Row managedSWRow = new Row("InvManagedSW");
            managedSWRow.set("SOFTWARE_ID", softwareID);
            managedSWRow.set("MANAGED_SW_ID", softwareID);
            final DataObject swdobj = DataAccess.constructDataObject();
            swdobj.addRow(managedSWRow);
            DataAccess.add(swdobj);
            SyMLogger.info(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Added an entry for managed sw..");
            return true;
        }
        catch (Exception ex) {
            SyMLogger.info(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while adding managed software entry");
            SyMLogger.debug(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while adding managed software entry : " + ex);
            return false;
        }
    }

    /**
     * softwareName must not be null, because trim() runs outside the try block. A null version
     * means any version matches. When several rows match, the first one is returned.
     */
    public Long getSoftwareID(String softwareName, final String version, final Long customerID) {
        final String sourceMethod = "getSoftwareID";
        Long swID = null;
        softwareName = softwareName.trim();
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), softwareName, 0, false);
            if (version != null) {
                final Criteria verCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), version, 0);
                criteria = criteria.and(verCri);
            }
            final Criteria custIDCrit = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(custIDCrit);
            final DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                final Row row = dobj.getFirstRow("InvSW");
                swID = (Long)row.get("SOFTWARE_ID");
            }
            return swID;
        }
        catch (DataAccessException ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Caught exception while getting software id for software name : " + softwareName, ex);
            return null;
        }
    }

    /**
     * Returns true even when swID has no InvSW row, because nothing is updated in that case. It
     * returns false only on a DataAccessException.
     */
    public boolean updateSWRow(final Long swID, final String manName, final String version) {
        final String sourceMethod = "updateSWRow";
        try {
            final Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0);
            final DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Row swRow = dobj.getFirstRow("InvSW");
                // The manufacturer id is taken from the row after setManualManufacturerID has
                // processed manName.
                swRow = InvWMIDataHandler.setManualManufacturerID(manName, swRow);
                final Long manuID = (Long)swRow.get("MANUFACTURER_ID");
                final UpdateQuery updatequery = new UpdateQueryImpl("InvSW");
                final Criteria crit = new Criteria(new Column("InvSW", "SOFTWARE_ID"), swID, 0);
                updatequery.setCriteria(crit);
                updatequery.setUpdateColumn("MANUFACTURER_ID", manuID);
                updatequery.setUpdateColumn("SOFTWARE_VERSION", version);
                updatequery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
                SyMUtil.getPersistence().update(updatequery);
            }
            return true;
        }
        catch (DataAccessException ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Caught exception while updating entries for swID : " + swID, ex);
            return false;
        }
    }

    /**
     * Returns the raw IS_IN_USE value. It is null when the id is unknown or the lookup fails.
     */
    public Object isSoftwareInstalledInNetwork(final Long swID) {
        final String sourceMethod = "isSoftwareInstalledInNetwork";
        Object isInUse = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0);
            final DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                final Row row = dobj.getFirstRow("InvSW");
                isInUse = row.get("IS_IN_USE");
            }
        }
        catch (DataAccessException ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Caught exception while checking if the software is installed in the network : " + swID, ex);
            isInUse = null;
        }
        return isInUse;
    }

    /**
     * property is an InvSW column name. The result is null for an unknown swID or on error.
     */
    public Object getSWProperty(final Long swID, final String property) {
        final String sourceMethod = "getSWProperty";
        Object swProperty = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0);
            final DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                final Row row = dobj.getFirstRow("InvSW");
                swProperty = row.get(property);
            }
        }
        catch (DataAccessException ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Caught exception while fetching  property for software : " + swID, ex);
            swProperty = null;
        }
        return swProperty;
    }

    /**
     * Upserts one InvCommercialSWDetails row per software id. SEND_OPTION is 0 when cswSettings is
     * true and 2 otherwise. All the changes are written together at the end.
     */
    private void updateInvCommercialSWDetails(final List listOfSW, final boolean cswSettings, final int mailSent) {
        final String sourceMethod = "updateInvCommercialSWDetails";
        try {
            int sendOption = 2;
            if (cswSettings) {
                sendOption = 0;
            }
            // The whole table is loaded once. Each id is then looked up in memory rather than
            // queried on its own.
            final DataObject cswDO = DataAccess.get("InvCommercialSWDetails", (Criteria)null);
            for (final Object swID : listOfSW) {
                // Ids are parsed from toString(), so the list may hold Longs or numeric strings.
                // One unparsable entry aborts the loop, and nothing is written.
                final Long currentSW = Long.valueOf(swID.toString());
                final Row row = cswDO.getRow("InvCommercialSWDetails", new Criteria(Column.getColumn("InvCommercialSWDetails", "SOFTWARE_ID"), currentSW, 0));
                if (row != null) {
                    row.set("SEND_OPTION", Integer.valueOf(sendOption));
                    row.set("MAIL_SENT", Integer.valueOf(mailSent));
                    cswDO.updateRow(row);
                }
                else {
                    final Row newRow = new Row("InvCommercialSWDetails");
                    newRow.set("SOFTWARE_ID", currentSW);
                    newRow.set("SEND_OPTION", Integer.valueOf(sendOption));
                    newRow.set("MAIL_SENT", Integer.valueOf(mailSent));
                    cswDO.addRow(newRow);
                }
            }
            SyMUtil.getPersistenceLite().update(cswDO);
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, " ", ex);
        }
    }

    /**
     * Builds the request text for the commercial software rows in dobj. The result is one string,
     * and rows are separated by the two characters backslash and n, not by real line breaks.
     */
    private String convertToCSV(final DataObject custDO, final DataObject dobj) {
        final String sourceMethod = "convertToCsv";
        String firstLine = "";
        try {
            Row row = custDO.getFirstRow("CustomerInfo");
            final Long customerID = (Long)row.get("CUSTOMER_ID");
            String customerName = LicenseProvider.getInstance().getCompanyName();
            // customerName must not be null here. A null throws, is caught below, and only the
            // initial empty string is returned, since the header is set later.
            if (customerName.contains(",")) {
                customerName = "\"" + customerName + "\"";
            }
            final String csvPath = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir() + File.separator + "inventory" + File.separator + customerID + File.separator + "commercialSWData" + File.separator + "CommercialSWData.csv";
            // "\\n" in the source is a backslash followed by n, so the header holds that literal
            // pair rather than a newline.
            firstLine = "desktop-central-request-support-form, Commercial_Software, Add \\n Customer_Name,Software_Name,Software_Version,Manufacturer,Date_field ";
            // The date is taken once, so every row gets the same timestamp, formatted like
            // yyyy/MM/dd HH:mm:ss.
            final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            final Date date = new Date();
            final Iterator iter = dobj.getRows("InvSW");
            while (iter.hasNext()) {
                String line = "";
                row = (Row)iter.next();
                final Long manufacturerID = (Long)row.get("MANUFACTURER_ID");
                // Each InvSW row needs its InvManufacturer row in the same dobj. A missing one
                // throws inside the loop, and the method returns the text built up to that point.
                final Row manRow = dobj.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0));
                String manufacturerName = (String)manRow.get("MANUFACTURER_NAME");
                String swName = (String)row.get("SOFTWARE_NAME");
                String swVersion = (String)row.get("SOFTWARE_VERSION");
                // A field that contains a comma is wrapped in double quotes. For example, a
                // manufacturer named Foo, Ltd is written as "Foo, Ltd" so it stays one CSV column.
                if (manufacturerName.contains(",")) {
                    manufacturerName = "\"" + manufacturerName + "\"";
                }
                if (swName.contains(",")) {
                    swName = "\"" + swName + "\"";
                }
                if (swVersion.contains(",")) {
                    swVersion = "\"" + swVersion + "\"";
                }
                line = " \\n " + customerName + "," + swName + "," + swVersion + "," + manufacturerName + "," + dateFormat.format(date);
                firstLine += line;
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception occurred ", ex);
        }
        return firstLine;
    }

    /**
     * Sets MAIL_SENT only on rows that already exist. Ids without a row are skipped. An empty list
     * does nothing except log a message.
     */
    public void updateCommercialSWMailDetails(final ArrayList swList, final int mailSent) {
        final String sourceMethod = "updateCommercialSWMailDetails";
        try {
            if (!swList.isEmpty()) {
                final Criteria criteria = new Criteria(Column.getColumn("InvCommercialSWDetails", "SOFTWARE_ID"), swList.toArray(), 8);
                final DataObject dobj = DataAccess.get("InvCommercialSWDetails", criteria);
                final Iterator iter = dobj.getRows("InvCommercialSWDetails");
                while (iter.hasNext()) {
                    final Row row = (Row)iter.next();
                    row.set("MAIL_SENT", Integer.valueOf(mailSent));
                    dobj.updateRow(row);
                }
                DataAccess.update(dobj);
            }
            else {
                SyMLogger.info(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Data Object obtained is empty..");
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception occurred ", ex);
        }
    }

    /*
     * These are software inventory helpers that set prohibition status in chunks, read warranty data,
     * and post prohibited software and blocked executable details to Creator in batches of 50.
     */
    /**
     * The software ids, plus the parent, are set to status 2 in chunks of at most 200 ids per
     * update. Any failure is logged and not rethrown.
     */
    public void assignProhibitionStatus(List childSW, Long parent) {
        String sourceMethod = "resetProhibitedStatus";
        try {
            // The parent id is added to the caller's list, so the caller sees the extra element
            // afterwards. The parent is marked with status 2 together with its children.
            childSW.add(parent);
            Criteria crit = null;
            Column col = Column.getColumn("InvSW", "SOFTWARE_ID");
            // update the software ids in chunks of 200
            if (childSW.size() < 200) {
                crit = new Criteria(col, childSW.toArray(), 8);
                executeResetPSWStatus(crit, 2);
            } else {
                while (childSW.size() > 200) {
                    List subList = childSW.subList(0, 200);
                    // childSW is rebound to a view of its own tail, so each pass consumes 200 ids
                    // from the front. For example, 450 ids are updated as 200, 200 and then the
                    // remaining 50 after the loop. A list of exactly 200 skips the loop and is
                    // sent in one update.
                    childSW = childSW.subList(200, childSW.size());
                    crit = new Criteria(col, subList.toArray(), 8);
                    executeResetPSWStatus(crit, 2);
                }
                crit = new Criteria(col, childSW.toArray(), 8);
                executeResetPSWStatus(crit, 2);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }

    }

    /**
     * This method is synchronized, so concurrent resets on the same instance run one at a time. It
     * only acts when the parent software row is currently prohibited (2).
     */
    private synchronized void resetProhibitedStatus(List childSW, Long parentSW) {
        String sourceMethod = "resetProhibitedStatus";
        try {
            Criteria crit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), parentSW, 0);
            DataObject dobj = DataAccess.get("InvSW", crit);
            // Children are reset to 1 only while the parent is still 2. The casts throw
            // NullPointerException on a null value, and that ends in the catch with nothing
            // updated.
            int usage = (int) dobj.getFirstRow("InvSW").get("IS_USAGE_PROHIBITED");
            if (usage == 2) {
                // This keeps the full list for the event log, because childSW is rebound to
                // shorter sublists while chunking.
                List allChildSW = childSW;
                Column col = Column.getColumn("InvSW", "SOFTWARE_ID");
                if (childSW.size() < 200) {
                    crit = new Criteria(col, childSW.toArray(), 8);
                    executeResetPSWStatus(crit, 1);
                } else {
                    while (childSW.size() > 200) {
                        List subList = childSW.subList(0, 200);
                        childSW = childSW.subList(200, childSW.size());
                        crit = new Criteria(col, subList.toArray(), 8);
                        executeResetPSWStatus(crit, 1);
                    }
                    crit = new Criteria(col, childSW.toArray(), 8);
                    executeResetPSWStatus(crit, 1);
                }
                // The remark uses 1, matching the status just written to the children, so the log
                // reads as UNPROHIBITED.
                String remarks = appendRemarksForProhibitedStatus(1L, allChildSW);
                InvUtil.addEventLog(1111, CustomerInfoUtil.getInstance().getCustomerId(), remarks, null);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
    }

    /**
     * This method will prepare the remarks to be added in the action log.
     *
     * @param accessType 1 for unprohibited, 2 for prohibited, otherwise unassigned
     * @param swIDs list of software to be updated
     * @return the remarks, or "--" if they could not be prepared
     */
    public String appendRemarksForProhibitedStatus(Long accessType, List swIDs) {
        try {
            StringBuilder remarks = InvDBUtil.getDisplayNameForSWIDs(swIDs);
            if (accessType.longValue() == 1L) {
                return "UNPROHIBITED: " + remarks;
            } else if (accessType.longValue() == 2L) {
                return "PROHIBITED: " + remarks;
            } else {
                return "PROHIBIT UNASSIGNED: " + remarks;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception happens while appending prohibited remarks for action log", e);
            return "--";
        }
    }

    /**
     * Each update also stamps DB_UPDATED_TIME. A DataAccessException is printed and not rethrown,
     * so the remaining chunks still run and callers go on as if the update succeeded.
     */
    private void executeResetPSWStatus(Criteria criteria, int status) {
        UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("IS_USAGE_PROHIBITED", status);
        updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
        try {
            DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    private void deleteChildLicenseDetails(List swList, Long customerID, Long parentSWID, Long previousParentID) {
        String sourceMethod = "deleteChildLicenseDetails";
        try {
            InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
            new InvUtil();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Lis will be deleted for the sw list : " + swList);
            // License rows are deleted before the asynchronous task is queued for the same
            // customer. An exception at either step is logged, and the task is not queued if the
            // deletion throws.
            swLicenseHandler.deleteSWLicense(swList, null, customerID, parentSWID, previousParentID);
            Properties props = new Properties();
            props.put("operationType", 6132);
            props.put("customerID", customerID);
            InvUtil.executeAsAsynTask(props);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully deleted license details");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
    }

    /**
     * This collects SOFTWARE_ID from every InvGroupedSW row. It returns an empty list, or the ids
     * read so far, if the read fails.
     */
    public List getGroupSWParentIDs() {
        String sourceMethod = "getGroupSWParentIDs";
        ArrayList parentSWList = new ArrayList();
        try {
            DataObject dobj = DataAccess.get("InvGroupedSW", (Criteria) null);
            Iterator iter = dobj.getRows("InvGroupedSW");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                parentSWList.add(row.get("SOFTWARE_ID"));
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
        return parentSWList;
    }

    /**
     * This fetches every column of the computer, manufacturer, extension and warranty rows for one
     * computer. It returns null if the query fails.
     */
    public DataObject getWarrantyDO(Long resID) {
        String sourceMethod = "getWarrantyDO";
        DataObject dataObject = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
            query.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
            query.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 1));
            query.addJoin(new Join("InvComputer", "InvWarrantyInfo", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resID, 0);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            dataObject = DataAccess.get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Data Object obtained : " + dataObject);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
        return dataObject;
    }

    /**
     * This method will return data object of warranty details for given resource
     * id list
     *
     * @param resID resource id list for which warranty details are required
     * @return data object of warranty details for given resource id list
     */
    public DataObject getWarrantyDO(ArrayList<Long> resID) {
        String sourceMethod = "getWarrantyDO";
        DataObject dataObject = null;
        try {
            // An empty list returns null without running a query, the same as a failed query.
            if (resID.size() > 0) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
                query.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
                query.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 1));
                query.addJoin(new Join("InvComputer", "InvWarrantyInfo", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 1));
                Criteria crit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resID.toArray(), 8);
                // Only the computer and manufacturer columns are selected, so the warranty and
                // extension joins do not add their columns to the result.
                query.addSelectColumn(new Column("InvComputer", "COMPUTER_ID"));
                query.addSelectColumn(new Column("InvComputer", "MANUFACTURER_ID"));
                query.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_ID"));
                query.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME"));
                query.setCriteria(crit);
                RelationalAPI.getInstance().getSelectSQL(query);
                dataObject = DataAccess.get(query);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Data Object obtained : " + dataObject);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
        return dataObject;
    }

    /**
     * Method to send prohibited S/W details to creator api
     */
    public void sendProhibitedSWDetails() {
        String sourceMethod = "sendProhobitedSWDetails";
        OutputStream outStream = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
            query.addJoin(new Join("InvSW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
            query.addJoin(new Join("InvSW", "InvSWSwitches", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            query.addJoin(new Join("InvSW", "InvProhibitedSWDetails", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            query.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
            query.addSelectColumn(Column.getColumn("InvSW", "INSTALLED_FORMAT"));
            query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
            query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
            query.addSelectColumn(Column.getColumn("InvSWSwitches", "SOFTWARE_ID"));
            query.addSelectColumn(Column.getColumn("InvSWSwitches", "SILENT_SWITCH"));
            query.addSelectColumn(Column.getColumn("InvSWSwitches", "MODE"));
            query.addSelectColumn(Column.getColumn("InvProhibitedSWDetails", "SOFTWARE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), new Integer(2), 0);
            // The null check on the joined InvProhibitedSWDetails.SOFTWARE_ID keeps only
            // prohibited software that has no row there yet. Rows are added by
            // updateProhibitedSWMailDetails after a successful post, so software already sent is
            // skipped on later runs, while software from a failed post is picked up again.
            criteria = criteria.and(new Criteria(Column.getColumn("InvProhibitedSWDetails", "SOFTWARE_ID"), null, 0));
            query.setCriteria(criteria);
            DataObject dobj = DataAccess.get(query);
            Iterator iter = dobj.getRows("InvSW");
            ArrayList<String> fieldList = new ArrayList<>();
            fieldList.add("SoftwareName");
            fieldList.add("SoftwareVersion");
            fieldList.add("Manufacturer");
            fieldList.add("InstallerType");
            fieldList.add("SilentSwitch");
            fieldList.add("UninstallMode");
            fieldList.add("METrackingID");
            List<List<Object>> valuesList = new ArrayList<>();
            String meTrackID = METrackParamManager.getMEDCTrackId();
            ArrayList swList = new ArrayList();
            while (iter.hasNext()) {
                List<Object> list = new ArrayList<>();
                Row row = (Row) iter.next();
                Long manufacturerID = (Long) row.get("MANUFACTURER_ID");
                Row manRow = dobj.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0));
                Long swID = (Long) row.get("SOFTWARE_ID");
                Row swIDRow = dobj.getRow("InvSWSwitches", new Criteria(Column.getColumn("InvSWSwitches", "SOFTWARE_ID"), swID, 0));
                String manufacturerName = String.valueOf(manRow.get("MANUFACTURER_NAME")).trim();
                String swName = String.valueOf(row.get("SOFTWARE_NAME")).trim();
                String swVersion = String.valueOf(row.get("SOFTWARE_VERSION")).trim();
                String installerType = String.valueOf(row.get("INSTALLED_FORMAT")).trim();
                String silentSwitch;
                String silentModeStr;
                // Software with an InvSWSwitches row reports its stored switch. Mode 0 is shown as
                // the pre-filled uninstall command, and any other mode as user specified.
                if (swIDRow != null) {
                    silentSwitch = String.valueOf(swIDRow.get("SILENT_SWITCH")).trim();
                    int silentMode = (int) swIDRow.get("MODE");
                    if (silentMode == 0) {
                        silentModeStr = "Pre-filled Uninstall Command";
                    } else {
                        silentModeStr = "Specified by user";
                    }
                } else {
                    // Without a switch row, only EXE installers are reported as "Not Assigned".
                    // Every other installer type is "Not Applicable", and the mode is left empty.
                    if (!installerType.equalsIgnoreCase("EXE")) {
                        silentSwitch = "Not Applicable";
                    } else {
                        silentSwitch = "Not Assigned";
                    }
                    silentModeStr = "";
                }
                // These values are added in the same order as fieldList, and both lists are passed
                // together to postProhibitedSWDataToCreator. A new field has to be added at the
                // same position in both.
                list.add(swName);
                list.add(swVersion);
                list.add(manufacturerName);
                list.add(installerType);
                list.add(silentSwitch);
                list.add(silentModeStr);
                list.add(meTrackID);
                swList.add(row.get("SOFTWARE_ID"));
                valuesList.add(list);
                // The count is checked right after each add, so every post carries at most 50
                // records. swList is replaced together with valuesList, so each post marks only
                // the ids whose records it sent.
                if ((valuesList.size() % 50) == 0) {
                    postProhibitedSWDataToCreator(valuesList, fieldList, swList);
                    valuesList = new ArrayList<>();
                    swList = new ArrayList();
                }
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "PSW DETAILS:\n" + valuesList.toString());
            // This final call runs even when the last batch is empty, for example when there are
            // no rows or the row count is a multiple of 50.
            postProhibitedSWDataToCreator(valuesList, fieldList, swList);

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }

    /**
     * Method to send data to creator form invoking the creator API
     *
     * @param valuesList list of values to be posted to creator API.
     * @param fieldList list of fields corresponding to their respective values.
     * @param swList list of SW id's whose details are posted
     */
    private static void postProhibitedSWDataToCreator(List<List<Object>> valuesList, List<String> fieldList, ArrayList swList) {
        String sourceMethod = "postProhibitedSWDataToCreator";

        //creator props
        String formName = "ProhibitedSoftware";
        Map<String, String> apiProps = new HashMap<>();
        apiProps.put("zcOwnerName", "<CREATOR_OWNER_NAME>");
        apiProps.put("appLinkName", "<CREATOR_APP_LINK_NAME>");
        apiProps.put("formLinkName", formName);

        List<JSONObject> formData = new ArrayList<>();
        for (List<Object> list : valuesList) {
            JSONObject formRecord = new JSONObject(CreatorUtil.zipListsToMap(fieldList, list));
            formData.add(formRecord);
        }
        try {
            CreatorUtil creatorUtil = new CreatorUtil();
            creatorUtil.setMultiRecordFormData(formData);
            boolean result = creatorUtil.creatorDataPost(apiProps, 1);
            if (result) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Status code obtained is 200.. Modifying Mail status to SENT");
                // Ids are recorded as sent only when the post reports success. On failure nothing
                // is written, so the same software is selected again by sendProhibitedSWDetails.
                InvSWUtils.getInstance().updateProhibitedSWMailDetails(swList);
            } else {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Error Code obtained while posting data to creator : " + creatorUtil.getReturnCode());
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
        }

    }

    /**
     * Method to update InvProhibitedSWDetails table with SW id's whose mail is
     * already sent
     *
     * @param swList list of SW id's whose mail is already sent
     */
    public void updateProhibitedSWMailDetails(ArrayList swList) {
        String sourceMethod = "updateProhibitedSWMailDetails";
        try {
            // An empty list only logs. Ids are parsed from their string form, so any element whose
            // text is a valid long is accepted.
            if (!swList.isEmpty()) {
                DataObject dobj = new WritableDataObject();
                for (int i = 0; i < swList.size(); i++) {
                    Row row = new Row("InvProhibitedSWDetails");
                    row.set("SOFTWARE_ID", Long.parseLong(swList.get(i).toString()));
                    dobj.addRow(row);
                }
                DataAccess.add(dobj);
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Data Object obtained is empty..");
            }

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
    }

    /**
     * Method to send Blockexe details to creator api
     */
    public void sendBlockExeDetails() {
        String sourceMethod = "sendBlockExeDetails";
        OutputStream outStream = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ApplicationDetails"));
            query.addJoin(new Join("ApplicationDetails", "BlockExecutableDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            // Applications that already have a BlockExecutableDetails row are excluded by
            // requiring its joined APP_ID to be null.
            query.setCriteria(new Criteria(Column.getColumn("BlockExecutableDetails", "APP_ID"), null, 0));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_ID"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_NAME"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_VERSION"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "BLOCK_METHOD"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "MD5_HASH"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "SHA256_HASH"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "EXEC_NAME"));
            DataObject dobj = DataAccess.get(query);
            Iterator iter = dobj.getRows("ApplicationDetails");
            ArrayList<String> fieldList = new ArrayList<>();
            fieldList.add("ApplicationName");
            fieldList.add("BlockRule");
            fieldList.add("Version");
            fieldList.add("ExecutableName");
            fieldList.add("MD5Hash");
            fieldList.add("SHA256Hash");
            fieldList.add("METrackingID");
            List<List<Object>> valuesList = new ArrayList<>();
            String meTrackID = METrackParamManager.getMEDCTrackId();
            ArrayList appList = new ArrayList();
            while (iter.hasNext()) {
                List<Object> list = new ArrayList<>();
                Row row = (Row) iter.next();
                String appName = String.valueOf(row.get("APP_NAME")).trim();
                int blockRule = (int) row.get("BLOCK_METHOD");
                String appVersion = String.valueOf(row.get("APP_VERSION")).trim();
                String exeName = String.valueOf(row.get("EXEC_NAME")).trim();
                String md5 = "";
                String sha256 = "";
                // A null hash is sent as an empty string, because String.valueOf on null would
                // send the text "null".
                if (row.get("MD5_HASH") != null) {
                    md5 = String.valueOf(row.get("MD5_HASH")).trim();
                }
                if (row.get("SHA256_HASH") != null) {
                    sha256 = String.valueOf(row.get("SHA256_HASH")).trim();
                }
                String blockRuleStr = "";
                // Only 1 and 2 have labels. Any other block method is sent with an empty
                // BlockRule.
                if (blockRule == 1) {
                    blockRuleStr = "Path";
                } else if (blockRule == 2) {
                    blockRuleStr = "Hash";
                }
                // These values are added in the same order as fieldList, for example BlockRule
                // second and Version third. Keep the two lists in step.
                list.add(appName);
                list.add(blockRuleStr);
                list.add(appVersion);
                list.add(exeName);
                list.add(md5);
                list.add(sha256);
                list.add(meTrackID);

                appList.add(row.get("APP_ID"));
                valuesList.add(list);
                if (valuesList.size() % 50 == 0) {
                    postBlockExeDataToCreator(valuesList, fieldList, appList);
                    valuesList = new ArrayList<>();
                    appList = new ArrayList();
                }
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Blockexe DETAILS:\n" + valuesList.toString());
            // Unlike the prohibited software path, an empty final batch is not posted.
            if (valuesList.size() > 0) {
                postBlockExeDataToCreator(valuesList, fieldList, appList);
            }

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }

	/**
	 * Posts all given records in one multi-record request to the BlockExecutable form. Only after
	 * a successful post are the app IDs recorded in BlockExecutableDetails. Failures are logged
	 * and not rethrown.
	 */
	private static void postBlockExeDataToCreator(List<List<Object>> valuesList, List<String> fieldList, ArrayList appList) {
		String sourceMethod = "postBlockExeDataToCreator";
		String formName = "BlockExecutable";
		Map<String, String> apiProps = new HashMap<>();
		apiProps.put("zcOwnerName", "creator-owner-placeholder");
		apiProps.put("appLinkName", "creator-app-placeholder");
		apiProps.put("formLinkName", formName);
		List<JSONObject> formData = new ArrayList<>();
		for(List<Object> list : valuesList){
			JSONObject formRecord = new JSONObject(CreatorUtil.zipListsToMap(fieldList, list));
			formData.add(formRecord);
		}
		try {
			CreatorUtil creatorUtil = new CreatorUtil();
			creatorUtil.setMultiRecordFormData(formData);
			boolean result = creatorUtil.creatorDataPost(apiProps, 1);
			if(result){
				SyMLogger.debug(logger,sourceClass, sourceMethod, "Status code obtained is 200.. Modifying Mail status to SENT");
				InvSWUtils.getInstance().updateBlockExeMailDetails(appList);
			}else{
				SyMLogger.debug(logger,sourceClass, sourceMethod, "Error Code obtained while posting data to creator : "+creatorUtil.getReturnCode());
			}
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
	}

	/**
	 * Inserts one BlockExecutableDetails row per app ID in a single DataAccess.add call. An empty
	 * list adds nothing, and any exception is only logged.
	 */
	public void updateBlockExeMailDetails(ArrayList appList)
	{
		String sourceMethod = "updateBlockExeMailDetails";
		try{
			if(!(appList.isEmpty())) {
				DataObject dobj = new WritableDataObject();

				for(int i=0 ; i < appList.size(); i++) {
					Row row = new Row("BlockExecutableDetails");
					row.set("APP_ID",appList.get(i));
					dobj.addRow(row);
				}
					DataAccess.add(dobj);
			}
			else
			{
				SyMLogger.info(logger,sourceClass,sourceMethod,"Data Object obtained is empty..");
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
		}
	}

	public void sendSoftwareGroupDetails(){
		String sourceMethod = "sendSoftwareGroupDetails()";
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
		Join manufacturerJoin = new Join("InvSW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2);
		Join groupRelJoin = new Join("InvSW", "SoftwareGroupRel" ,new String[]{"SOFTWARE_ID"}, new String[]{"INVSW_ID"}, 1);
		query.addJoin(manufacturerJoin);
		query.addJoin(groupRelJoin);
		query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
		query.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
		query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
		query.addSelectColumn(Column.getColumn("InvSW", "EDITION_TYPE"));
		query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
		query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
		query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
		query.addSelectColumn(Column.getColumn("SoftwareGroupRel", "INVSW_ID"));
		query.addSelectColumn(Column.getColumn("SoftwareGroupRel", "SOFTWARE_ID"));
		try{
			DataObject softGroupDO = DataAccess.get(query);
			Integer size = softGroupDO.size("InvSW");
			SyMLogger.info(softwareGroupLogger,sourceClass, sourceMethod,"Total Inventory Software to be sent to Creator is {0}", new Object[]{size});

			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			// One timestamp is taken per run, so every batch in this run carries the same
			// Date_Field.
			String submittedDate = dateFormat.format(date);

			Iterator iter = softGroupDO.getRows("InvSW");
			// The order of fieldList must match the order values are added to each row list below.
			// zipListsToMap pairs them by position.
			ArrayList<String> fieldList = new ArrayList<String>();
			fieldList.add("Crawler_Software_ID");
			fieldList.add("Software_Name");
			fieldList.add("Software_Version");
			fieldList.add("Edition_Type");
			fieldList.add("Manufacturer");
			fieldList.add("Date_Field");
			fieldList.add("ME_Tracking_ID");
			List<List<Object>> valuesList = new ArrayList<List<Object>>();
			String customerName = "--";
			String meTrackID = METrackParamManager.getMEDCTrackId();

			while(iter.hasNext()){
				List<Object> list = new ArrayList<Object>();
				Row swRow = (Row) iter.next();
				Long invSWID = (Long) swRow.get("SOFTWARE_ID");
				Long manufacturerID = (Long)swRow.get("MANUFACTURER_ID");
				// manRow is dereferenced with no null check. Each InvSW row is expected to have
				// its manufacturer row present in softGroupDO.
				Row manRow = softGroupDO.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0));
				// Only one SoftwareGroupRel row is read per software. When none exists, the
				// crawler ID is sent as "--".
				Row relRow = softGroupDO.getRow("SoftwareGroupRel", new Criteria(Column.getColumn("SoftwareGroupRel", "INVSW_ID"), invSWID, 0));
				// String.valueOf turns a null column value into the text "null", not a null field.
				String manufacturerName = String.valueOf(manRow.get("MANUFACTURER_NAME")).trim();
				String swName = String.valueOf(swRow.get("SOFTWARE_NAME")).trim();
				String swVersion = String.valueOf(swRow.get("SOFTWARE_VERSION")).trim();
				String swEdition = String.valueOf(swRow.get("EDITION_TYPE")).trim();
				String crawlerID = ((relRow == null) ? "--" : String.valueOf(relRow.get("SOFTWARE_ID")));
				list.add(crawlerID);
				list.add(swName);
				list.add(swVersion);
				list.add(swEdition);
				list.add(manufacturerName);
				list.add(submittedDate);
				list.add(meTrackID);
				valuesList.add(list);
				// The batch is flushed every 50 rows and a fresh list is started, so each post
				// carries at most 50 records. With 120 rows, the posts carry 50, 50 and then 20
				// records after the loop.
				if(valuesList.size()%50==0) { // posting to creator for 50 records at a time
					postSoftGroupDataToCreator(valuesList,fieldList);
					valuesList = new ArrayList<List<Object>>();
				}
			}
			// This also runs when valuesList is empty, for example with zero InvSW rows or exactly
			// 100 rows. In that case an empty batch is posted.
			postSoftGroupDataToCreator(valuesList,fieldList);
		}catch(Exception ex){
			SyMLogger.error(softwareGroupLogger, sourceClass, "sendSoftwareGroupDetails", "Exception Occurred : ", ex);
		}
		softwareGroupLogger.log(Level.INFO, "sendSoftwareGroupDetails completed");
	}

	public void sendCommercialSWDetails() {
		String sourceMethod = "sendCommercialSWDetails";
		OutputStream outStream = null;
		try {
			DataObject dobj = null;
			SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
			query.addJoin(new Join("InvSW", "InvCommercialSWDetails", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
			query.addJoin(new Join("InvSW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
			query.addJoin(new Join("InvSW", "SoftwareDetails", new String[]{"SOFTWARE_NAME"}, new String[]{"SOFTWARE_NAME"}, 1));
			query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
			query.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
			query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
			query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
			query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
			Criteria criteria1 = new Criteria(Column.getColumn("InvSW", "SW_TYPE"), 1, 0);
			Criteria criteria2 = new Criteria(Column.getColumn("InvCommercialSWDetails", "MAIL_SENT"), 1, 0);
			Criteria criteria3 = new Criteria(Column.getColumn("SoftwareDetails", "SOFTWARE_TYPE"), 1 , 1);
			// The null check on SoftwareDetails.SOFTWARE_NAME keeps InvSW rows with no
			// SoftwareDetails row at all, alongside those matching the SOFTWARE_TYPE criterion.
			criteria3 = criteria3.or(new Criteria(Column.getColumn("SoftwareDetails", "SOFTWARE_NAME"), null , 0));
			query.setCriteria(criteria1.and(criteria2).and(criteria3));
			query.setDistinct(true);
			dobj = DataAccess.get(query);

			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			String submittedDate = dateFormat.format(date);

			Iterator iter = dobj.getRows("InvSW");
			ArrayList<String> fieldList = new ArrayList<String>();
			fieldList.add("Customer_Name");
			fieldList.add("Software_Name");
			fieldList.add("Software_Version");
			fieldList.add("Manufacturer");
			fieldList.add("Date_field");
			fieldList.add("ME_Tracking_ID");
			List<List<Object>> valuesList = new ArrayList<List<Object>>();
			String customerName = "--";
			String meTrackID = METrackParamManager.getMEDCTrackId();

			ArrayList swList = new ArrayList();

			while(iter.hasNext()){
				List<Object> list = new ArrayList<Object>();
				Row row = (Row) iter.next();
				String manufacturerName = null;
				String swName = null;
				String swVersion = null;
        Long manufacturerID = (Long)row.get("MANUFACTURER_ID");
        Row manRow = dobj.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0));
				manufacturerName = String.valueOf(manRow.get("MANUFACTURER_NAME")).trim();
        swName = String.valueOf(row.get("SOFTWARE_NAME")).trim();
        swVersion = String.valueOf(row.get("SOFTWARE_VERSION")).trim();
        list.add(customerName);
        list.add(swName);
        list.add(swVersion);
        list.add(manufacturerName);
        list.add(submittedDate);
        list.add(meTrackID);
        // swList stays parallel to valuesList. Both are reset together, so each post only updates
        // the mail status of the software IDs in that same batch.
        swList.add(row.get("SOFTWARE_ID"));
				valuesList.add(list);
				if(valuesList.size()%50==0) { // posting to creator for 50 records at a time
					// If a batch post fails, those IDs are not passed to
					// updateCommercialSWMailDetails, so their mail status is left unchanged.
					postDataToCreator(valuesList,fieldList,swList);
					valuesList = new ArrayList<List<Object>>();
					swList = new ArrayList();
				}
			}
			postDataToCreator(valuesList,fieldList,swList);
		} catch(Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
			}
			catch (IOException ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
			}
		}
	}

	/**
	 * On a successful post, the software IDs of this batch are handed to
	 * updateCommercialSWMailDetails. A failed post leaves them untouched.
	 */
	private static void postDataToCreator(List<List<Object>> valuesList, List<String> fieldList,ArrayList swList) {
		String sourceMethod = "postDataToCreator";
		String formName = "Commercial_Software";
		Map<String, String> apiProps = new HashMap<>();
		apiProps.put("zcOwnerName", "creator-owner-placeholder");
		apiProps.put("appLinkName", "creator-app-placeholder");
		apiProps.put("formLinkName", formName);
		List<JSONObject> formData = new ArrayList<>();
		for(List<Object> list : valuesList){
			JSONObject formRecord = new JSONObject(CreatorUtil.zipListsToMap(fieldList, list));
			formData.add(formRecord);
		}
		try {
			CreatorUtil creatorUtil = new CreatorUtil();
			creatorUtil.setMultiRecordFormData(formData);
			boolean result = creatorUtil.creatorDataPost(apiProps, 1);
			if(result){
				SyMLogger.debug(logger,sourceClass, sourceMethod, "Status code obtained is 200.. Modifying Mail status to SENT");
				InvSWUtils.getInstance().updateCommercialSWMailDetails(swList, 0);
			}else{
				SyMLogger.debug(logger,sourceClass, sourceMethod, "Error Code obtained while posting data to creator : "+creatorUtil.getReturnCode());
			}
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
	}

	/**
	 * Unlike the other post methods, nothing is recorded after a successful post, so every run
	 * resends all software group rows.
	 */
	private static void postSoftGroupDataToCreator(List<List<Object>> valuesList, List<String> fieldList) {
		String sourceMethod = "postSoftGroupDataToCreator";
		String formName = "Software_Group";
		Map<String, String> apiProps = new HashMap<>();
		apiProps.put("zcOwnerName", "creator-owner-placeholder");
		apiProps.put("appLinkName", "creator-app-placeholder");
		apiProps.put("formLinkName", formName);
		List<JSONObject> formData = new ArrayList<>();
		for(List<Object> list : valuesList){
			JSONObject formRecord = new JSONObject(CreatorUtil.zipListsToMap(fieldList, list));
			formData.add(formRecord);
		}
		try {
			CreatorUtil creatorUtil = new CreatorUtil();
			creatorUtil.setMultiRecordFormData(formData);
			boolean result = creatorUtil.creatorDataPost(apiProps, 1);
			if(result){
				SyMLogger.debug(softwareGroupLogger,sourceClass, sourceMethod, "Status code obtained is 200 while posting data to creator");
			}else{
				SyMLogger.debug(softwareGroupLogger,sourceClass, sourceMethod, "Error Code obtained while posting data to creator : "+creatorUtil.getReturnCode());
			}
		}catch(Exception e){
			SyMLogger.error(softwareGroupLogger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
	}

  /**
   * synchronized on the instance, together with assignSWType, so concurrent callers cannot run
   * overlapping assignment passes.
   */
  public synchronized void autoAssignCSWDetails() {
		String sourceMethod = "autoAssignCSWDetails";
		try {
      boolean isUpdated = assignSWType();
      // CSW_LAST_UPDATED only moves when assignSWType finished without an exception.
      if(isUpdated) {
        updateCSWUpdateParameter();
      }
    }
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
  }

  private synchronized boolean assignSWType() {
		String sourceMethod = "assignSWType";
    boolean success = false;
    try {
			SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
			Criteria criteria1 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),Column.getColumn("SoftwareDetails", "SOFTWARE_NAME"), 0,false);
			query.addJoin(new Join("InvSW","SoftwareDetails",criteria1,2));
			query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("InvSW", "SW_TYPE"), new Integer(1), 1);
			criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "UPDATE_TYPE"), new Integer(0), 1));
      criteria = criteria.and(new Criteria(Column.getColumn("SoftwareDetails","SOFTWARE_TYPE"),new Integer(1),0));
			criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), new Integer(3), 1));
			query.setCriteria(criteria);
			SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"), true);
			query.addSortColumn(sortColumn);
			// The page size here has to match the 10000 threshold in the loop below. A full page
			// is taken to mean more rows may remain.
			query.setRange(new Range(0, 10000));
      SyMLogger.debug(logger, sourceClass, sourceMethod, "query to get InvSW details for auto update : " + RelationalAPI.getInstance().getSelectSQL(query));
			DataObject invSWDO = DataAccess.get(query);
			// re-fetch while a full page is returned, since updated rows drop out of the criteria
			for(int i = invSWDO.size("InvSW"); i >= 10000; i = invSWDO.size("InvSW")) {
				changeSWType(constructSWIDsList(invSWDO), 1, false);
				invSWDO = DataAccess.get(query);
			}
      // Handles the last partial page. It also handles the single-page case where the loop never
      // ran.
      if(!invSWDO.isEmpty()) {
        changeSWType(constructSWIDsList(invSWDO), 1, false);
      }
      success = true;
    }
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
    }
    return success;
  }

  /**
   * Collects SOFTWARE_ID in the DataObject's row order. An empty DataObject gives an empty list.
   */
  private ArrayList constructSWIDsList(final DataObject invSWDO) throws DataAccessException {
    final ArrayList swList = new ArrayList();
    for (Iterator iterator = invSWDO.getRows("InvSW"); iterator.hasNext();) {
      final Row row = (Row) iterator.next();
      swList.add(row.get("SOFTWARE_ID"));
    }
    return swList;
  }

  private void updateCSWUpdateParameter() {
		String sourceMethod = "updateCSWUpdateParameter";
    try {
      InvDBUtil.updateInvParameter("CSW_LAST_UPDATED", String.valueOf(System.currentTimeMillis()));
    }
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
    }
  }

  /**
   * A missing CSW_AUTO_ASSIGN parameter counts as enabled and is stored as "true" on first read.
   * Any exception yields false.
   */
  public synchronized boolean isAutoAssignEnabled() {
		String sourceMethod = "isAutoAssignEnabled";
    try{
      final String isEnabled = InvDBUtil.getInvParameter("CSW_AUTO_ASSIGN");
      if(isEnabled == null) {
        InvDBUtil.updateInvParameter("CSW_AUTO_ASSIGN", String.valueOf(true));
        return true;
      }
      // Boolean.valueOf is true only for "true" in any letter case. Any other stored text reads as
      // disabled.
      return Boolean.valueOf(isEnabled);
    }
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
    }
    return false;
  }

	/**
	 * Stores the auto assign configuration. <br/>
	 * Runs the auto assignment when the previously stored setting was disabled,
	 * and resets the auto assigned software details when requested.
	 * @param autoAssign new auto assign setting
	 * @param deleteAutoAssigned whether to reset the auto assigned software details
	 */
  public void updateAutoAssignSettings(boolean autoAssign, boolean deleteAutoAssigned) {
		String sourceMethod = "updateAutoAssignSettings";
    try{
      // The old value must be read before the write below, because the assignment run depends on
      // what was stored previously.
      final String autoAssignSettings = InvDBUtil.getInvParameter("CSW_AUTO_ASSIGN");
      InvDBUtil.updateInvParameter("CSW_AUTO_ASSIGN", String.valueOf(autoAssign));
      if(autoAssignSettings!=null && autoAssignSettings.equalsIgnoreCase("false")) {
        getInstance().autoAssignCSWDetails();
      }
			if (deleteAutoAssigned) {
				InvDBUtil.resetSWUpdateType(null);
				// After the reset, CSW_LAST_UPDATED is set back to 0 to mark that no assignment
				// pass has been recorded.
				InvDBUtil.updateInvParameter("CSW_LAST_UPDATED", String.valueOf(0l));
			}
		}
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
	}

	/**
	 * Builds TECH_ID = technicianID AND key = value for every entry in primaryColumns, then reads
	 * requiredColumn from the first matching row. For example, {RESOURCE_ID=5} gives TECH_ID =
	 * technicianID AND RESOURCE_ID = 5. An empty table filters on TECH_ID alone. Returns 0 when
	 * nothing matches or on any error.
	 */
	public int getCountForTechnician(String tableName, String requiredColumn, Long technicianID, Hashtable primaryColumns){
		String sourceMethod = "getCountForTechnician";
		int count=0;
		try{
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			List primaryKeys = Collections.list(primaryColumns.keys());
			Criteria criteria = new Criteria(Column.getColumn(tableName, "TECH_ID"),technicianID,0);
			for(int i=0;i<primaryKeys.size();i++){
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, (String)primaryKeys.get(i)),primaryColumns.get(primaryKeys.get(i)),0));
			}
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Query: " + RelationalAPI.getInstance().getSelectSQL(query));
			DataObject dobj = DataAccess.get(query);
			if(!dobj.isEmpty()){
				// The value goes through its text form, so a Long 12 becomes 12. A null value
				// ("null") or a number outside int range throws, and the caller gets 0.
				count = Integer.valueOf((String.valueOf(dobj.getFirstRow(tableName).get(requiredColumn))));
				SyMLogger.debug(logger,sourceClass, sourceMethod, "count: "+count);
			}
		} catch(DataAccessException e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);		
		} catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
		}
		return count;
	}

    /*
     * Inventory software helpers: per-customer notification settings and their XML, group license
     * usage, seeding of summary rows, and recording of failed uninstalls.
     */
    /**
     * Saves the notification settings and returns the customer IDs it worked on, which can be
     * passed to populateSWNotificationXML. Errors are logged, not thrown. Null comes back when MSP
     * all-customer mode finds no customers.
     */
    public Long[] updateSWNotification(String maxCount, String timeLimit, String isNotficationEnabled, String isAllCustomers, String customerName) {
        String sourceMethod = "updateSWNotification";
        Long[] customerIDs = null;
        try {
            // Only the exact string "true" selects all customers. With MSP on, a null
            // isAllCustomers throws here and ends in the generic catch.
            if (CustomerInfoUtil.getInstance().isMSP() && isAllCustomers.equals("true")) {
                customerIDs = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
                if (customerIDs != null && customerIDs.length > 0) {
                    // All customers' rows are read in one call. Each customer's row is then picked
                    // out of this object, so a single update writes every change.
                    Criteria cIDCri = new Criteria(new Column("InvSWNotificationInfo", "CUSTOMER_ID"), customerIDs, 8);
                    DataObject swNotificationObj = SyMUtil.getPersistence().get("InvSWNotificationInfo", cIDCri);
                    if (swNotificationObj != null) {
                        for (Long customerID : customerIDs) {
                            // A new row is built per customer because CUSTOMER_ID differs for each
                            // one.
                            Row swNotificationRow = getSWNotificationRow(maxCount, timeLimit, isNotficationEnabled, customerID);
                            Criteria cri = new Criteria(new Column("InvSWNotificationInfo", "CUSTOMER_ID"), customerID, 0);
                            Row swNotifyRow = swNotificationObj.getRow("InvSWNotificationInfo", cri);
                            if (swNotifyRow != null) {
                                // The new values are copied into the fetched row, so the existing
                                // record is updated instead of a second row being inserted for the
                                // same customer.
                                swNotifyRow.setAll(swNotificationRow.getValues());
                                swNotificationObj.updateRow(swNotifyRow);
                            } else {
                                swNotificationObj.addRow(swNotificationRow);
                            }
                        }
                        // This one update saves both the updated and the newly added rows.
                        SyMUtil.getPersistence().update(swNotificationObj);
                    }
                }
            } else {
                // Without MSP all-customer mode, the default customer is used. Under MSP, a given
                // customer name overrides it.
                Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                if (CustomerInfoUtil.getInstance().isMSP() && customerName != null) {
                    customerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);
                }
                customerIDs = new Long[1];
                customerIDs[0] = customerID;
                Criteria cri = new Criteria(new Column("InvSWNotificationInfo", "CUSTOMER_ID"), customerID, 0);
                DataObject swNotificationObj = SyMUtil.getPersistence().get("InvSWNotificationInfo", cri);
                Row swNotificationRow = getSWNotificationRow(maxCount, timeLimit, isNotficationEnabled, customerID);
                if (swNotificationObj != null && !swNotificationObj.isEmpty()) {
                    // Only the first row is taken, since the read is filtered to one customer.
                    Row swNotifyRow = swNotificationObj.getRow("InvSWNotificationInfo");
                    swNotifyRow.setAll(swNotificationRow.getValues());
                    swNotificationObj.updateRow(swNotifyRow);
                } else {
                    swNotificationObj.addRow(swNotificationRow);
                }
                SyMUtil.getPersistence().update(swNotificationObj);
            }
        } catch (DataAccessException de) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred : ", de);
        } catch (SyMException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", ex);
        }
        return customerIDs;
    }

    /**
     * Recomputes license usage for a group software entry. Errors are logged and rethrown to the
     * caller.
     */
    public void checkAndUpdateLicenseDetailsForGroups(Long parentSWID, Long previousParentID) throws Exception {
        String sourceMethod = "checkAndUpdateLicenseDetailsForGroups";
        SyMLogger.debug(logger, "InvSWUtils", sourceMethod, "Going to update the group license details");
        try {
            long licenseID = InvDBUtil.getLicenseID(parentSWID);
            // Only entries with a linked license (ID above zero) are touched.
            if (licenseID > 0) {
                //update the license details for the group sw
                InvDBUtil.updateLicenseToSWRelTable(parentSWID, licenseID);
                int count = InvDBUtil.getSWInstalledCount(parentSWID);
                int totalPurchased = InvDBUtil.getTotalCopiesPurchased(licenseID);
                // This can go negative when installs exceed purchases. For example, 10 purchased
                // and 12 installed gives -2.
                int remCount = totalPurchased - count;
                long expiryDate = InvDBUtil.getExpiryDate(licenseID);
                boolean isExpired = InvDBUtil.isLicenseExpired(expiryDate);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "<<License Details>> Software ID:" + parentSWID + " Installed Count:" + count + " Total Purchased Count:" + totalPurchased + " Rem. Copies:" + remCount);
                InvDBUtil.updateLicenseUsageTable(parentSWID, parentSWID, count, remCount, isExpired);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated the license details for the group");
                // Seeds a zero-count summary row when none exists yet.
                if (!InvDBUtil.isTechSWSummaryPresent(parentSWID)) {
                    updateLicensedSoftwareIDs(parentSWID);
                }
                InvDBUtil.updateSWType(parentSWID, true);
            }
        } catch (Exception exc) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", exc);
            throw exc;
        }
    }

    /**
     * Writes sw-notification-info.xml for each customer and registers it in the metadata
     * repository. customerIDs must not be null. Customers without a settings row are skipped. An
     * exception stops the loop for all remaining customers.
     */
    public static void populateSWNotificationXML(Long[] customerIDs) {
        String sourceMethod = "populateSWNotificationXML";
        SyMLogger.debug(logger,sourceClass,sourceMethod,"inside populate xml for software notification...");
        String fileName = "";
        OutputStream outStream = null;
        try {
            for(Long customerID : customerIDs){
                SelectQuery query = new SelectQueryImpl(new Table("InvSWNotificationInfo"));
                Criteria criteria = new Criteria(Column.getColumn("InvSWNotificationInfo", "CUSTOMER_ID"), customerID, 0);
                query.setCriteria(criteria);
                query.addSelectColumn(new Column("InvSWNotificationInfo", "CUSTOMER_ID"));
                query.addSelectColumn(new Column("InvSWNotificationInfo", "MAXIMUM_COUNT"));
                query.addSelectColumn(new Column("InvSWNotificationInfo", "TIME_LIMIT"));
                query.addSelectColumn(new Column("InvSWNotificationInfo", "IS_NOTIFICATION_ENABLE"));
                SyMLogger.debug(logger,sourceClass,sourceMethod,"Query to get software notification for customer : "+RelationalAPI.getInstance().getSelectSQL(query));
                DataObject dobj = SyMUtil.getPersistence().get(query);
                SyMLogger.debug(logger,sourceClass,sourceMethod,"software notification dobj : "+dobj);
                if (!dobj.isEmpty()) {
                    // folderName is the absolute path on disk. directory is the same layout
                    // relative to client-data, and that relative form is registered in the
                    // repository.
                    String folderName = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + "inventory" + File.separator + "settings";
                    String directory = "client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "settings";
                    if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(folderName)) {
                        ApiFactoryProvider.getFileAccessAPI().createDirectory(folderName);
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "created : " + folderName);
                    }
                    fileName = folderName + File.separator + "sw-notification-info.xml";
                    if (!fileName.equalsIgnoreCase("")) {
                        // The old file is deleted first so the new write replaces its content
                        // completely.
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName);
                        outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(fileName);
                        Do2XmlConverter.transform(dobj, outStream, "settings", true);
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "writing to : " + fileName);
                    }
                    // The file is registered first, then per-domain metadata is built, then master
                    // metadata. Master metadata comes last so it reflects the new entry.
                    SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("SoftwareNotificationData", directory, "sw-notification-info.xml", DCMetaDataUtil.DS_GLOBAL_DATA, customerID);
                    DCMetaDataUtil.getInstance().generateMetaDataForAllDomains("SoftwareNotificationData", customerID, true, "INVENTORY");
                    DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetchingsoftware notification to create XML... ", e);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }

    /**
     * Inserts a summary row with SW_COUNT 0 only when the software has none. add is called in both
     * cases. Errors are logged only.
     */
    public static void updateLicensedSoftwareIDs(long softwareID) {
        String sourceMethod = "updateLicensedSoftwareIDs";
        try {
            Long currentTime=System.currentTimeMillis();
            DataObject dataObject1 = new WritableDataObject();
            DataObject dataObject =  DataAccess.get("InvSWSummary", new Criteria(Column.getColumn("InvSWSummary", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL));
            if(dataObject.isEmpty()){
                Row sumRow = new Row("InvSWSummary");
                sumRow.set("SOFTWARE_ID", softwareID);
                sumRow.set("SW_COUNT", 0);
                sumRow.set("DB_UPDATED_TIME", currentTime);
                dataObject1.addRow(sumRow);
            }
            DBHandlerFactoryProvider.getDBHandler().add(dataObject1);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while populating licensed software ids", ex);
        }
    }

    /**
     * Each setting string must hold a number. Non-numeric or null input throws
     * NumberFormatException.
     */
    private Row getSWNotificationRow(String maxCount, String timeLimit, String isNotficationEnabled, Long customerID) {
        Row swNotificationRow = new Row("InvSWNotificationInfo");
        swNotificationRow.set("CUSTOMER_ID", customerID);
        swNotificationRow.set("MAXIMUM_COUNT", Integer.parseInt(maxCount));
        swNotificationRow.set("TIME_LIMIT", Long.parseLong(timeLimit));
        swNotificationRow.set("IS_NOTIFICATION_ENABLE", Integer.parseInt(isNotficationEnabled));
        return swNotificationRow;
    }

    // Records the failed uninstall status and remarks of the software in the DB
    public void populateUninstallSummary(DataObject dobj, Long customerID) {
        String sourceMethod = "populateUninstallSummary";
        try {
            // COMPUTER_NAME, DOMAIN_NETBIOS_NAME, CUSTOMER_ID, REMARKS and SOFTWARE_ID must be
            // present, or a null row throws and nothing is recorded. USER_SID and OS_PLATFORM are
            // optional.
            logger.fine("Uninstallation status update.");
            Row agentComputerName = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "COMPUTER_NAME", QueryConstants.EQUAL));
            Row domainName = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "DOMAIN_NETBIOS_NAME", QueryConstants.EQUAL));
            Row customerRow = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "CUSTOMER_ID", QueryConstants.EQUAL));
            Row remarksRow = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "REMARKS", QueryConstants.EQUAL));
            Row softwareIDRow = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "SOFTWARE_ID", QueryConstants.EQUAL));
            Row userSIDRow = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "USER_SID", QueryConstants.EQUAL));
            
            logger.fine("Uninstall failed for the software :  " + softwareIDRow.get("PARAM_VALUE").toString() + " and for clients : " + agentComputerName.get("PARAM_VALUE").toString());

            // An empty SID means no per-user filter is applied below.
            String userSID = "";
            if (userSIDRow != null) {
                userSID = userSIDRow.get("PARAM_VALUE").toString().trim();
            }
            dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "IS_UNINSTALLED", QueryConstants.EQUAL));
            //GET os
            Row osRow = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "OS_PLATFORM", QueryConstants.EQUAL));
            String resourceOS= null;
            if(osRow != null) {
                resourceOS = (String)osRow.get("PARAM_VALUE");
            }
            // When present, OS_PLATFORM must be a numeric string.
            Computer compObj = new Computer(agentComputerName.get("PARAM_VALUE").toString(), domainName.get("PARAM_VALUE").toString(), Long.parseLong(customerRow.get("PARAM_VALUE").toString()), null, resourceOS!=null?Integer.parseInt(resourceOS):null);
            Long resourceID = InvDataPopulator.getClientComputerResID(compObj);
            if (resourceID != null) {
                String remarks = remarksRow.get("PARAM_VALUE").toString();
                // The i18n markers are stripped so the remaining text can be looked up as an I18N
                // key below.
                remarks = remarks.replace("[i18n]", "");
                remarks = remarks.replace("[/i18n]", "");
                SelectQuery squery = new SelectQueryImpl(Table.getTable("InvComputer"));
                squery.addJoin(new Join("InvComputer", "InvSWInstalled", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
                squery.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));

                Criteria criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDRow.get("PARAM_VALUE").toString(), QueryConstants.EQUAL));
                // The computer is resolved with the agent's CUSTOMER_ID parameter, but the
                // software is matched on the customerID argument.
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

                // "-", "--" and empty are treated as no user. Otherwise the installed entry must
                // belong to the user with this SID, through the user relation table.
                if (userSID != null && !userSID.equalsIgnoreCase("-") && !userSID.equalsIgnoreCase("--") && !userSID.equalsIgnoreCase("")) {
                    
                    squery.addJoin(new Join("InvSWInstalled", "InvSWInstalledToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"SW_INSTALLED_ID"}, Join.INNER_JOIN));
                    squery.addJoin(new Join("InvSWInstalledToUserRel", "InvSystemUsers", new String[]{"USER_COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("InvSystemUsers", "SID"), userSID, QueryConstants.EQUAL));
                }

                squery.setCriteria(criteria);
                squery.addSelectColumn(new Column(null, "*"));
                
                DataObject dObj = DataAccess.get(squery);
                
                // Only the first matching installed row is marked as failed.
                Row SWInsRow = dObj.getRow("InvSWInstalled");
                if (SWInsRow != null) {
                    SWInsRow.set("UNINSTALL_STATUS", I18N.getMsg("dc.db.som.status.uninstallation_failed"));
                    SWInsRow.set("UNINSTALL_REMARKS", I18N.getMsg(remarks));
                    dObj.updateRow(SWInsRow);
                    DBHandlerFactoryProvider.getDBHandler().update(dObj);
                }
            }
            // This goes to a separate uninstall log even when no resource or no installed row
            // matched.
            Logger uninstallLogger = Logger.getLogger("InvUninstallLogger");
            uninstallLogger.info("Uninstall failed for the software :  " + InvDBUtil.getSoftwareName(Long.valueOf(Long.parseLong(softwareIDRow.get("PARAM_VALUE").toString()))) + " and for clients : " + agentComputerName.get("PARAM_VALUE").toString());

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception :", ex);
        }
    }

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

    /*
     * Keeps the per-domain and per-branch software summary tables in line with installation counts
     * summed from managed computers. Counts come from InvComputerToManagedSWRel joined to
     * ManagedComputer, keeping only rows with MANAGED_STATUS 61.
     */
    /**
     * Recomputes SW_COUNT for each software in softwareList within one domain. A row is added when
     * it is absent and the count is positive, updated when present and positive, and deleted when
     * present and zero. Absent with zero does nothing.
     */
    public void updateInvSWDomainSummary(List<Long> softwareList, Long domainID, String strDomain)
        throws DataAccessException, QueryConstructionException, SQLException
    {
        CustomerInfoUtil.getInstance().isMSP();

        // Software missing from this map counts as zero. The lookup logs and returns an empty or
        // partial map when its query fails, so then every existing row for the listed software is
        // deleted.
        HashMap<Long, Integer> domainInstallationHash = this.getDomainInstallationCount(softwareList, strDomain);

        DataObject swDomainDO;
        Row swDomainRow;
        List deleteSWList = new ArrayList();
        Criteria crit;
        // Only rows for the listed software in this domain are loaded, so the per-software getRow
        // below searches just this set.
        Criteria summaryCriteria = new Criteria(Column.getColumn("InvSWDomainSummary", "SOFTWARE_ID"), softwareList.toArray(), QueryConstants.IN);
        summaryCriteria = summaryCriteria.and(new Criteria(Column.getColumn("InvSWDomainSummary", "DOMAIN_ID"), domainID, QueryConstants.EQUAL));

        swDomainDO = DataAccess.get("InvSWDomainSummary", summaryCriteria);

        // Unboxing to long throws NullPointerException if the list holds a null element.
        for (long sw_id : softwareList) {
            // sw_id is autoboxed to Long for the lookup, which matches the Long keys the count
            // query puts in the map.
            int domainInstallationCount = (domainInstallationHash.get(sw_id) != null ? domainInstallationHash.get(sw_id).intValue() : 0);
            crit = new Criteria(Column.getColumn("InvSWDomainSummary","SOFTWARE_ID"),sw_id,QueryConstants.EQUAL);
            swDomainRow = swDomainDO.getRow("InvSWDomainSummary",crit);

            if (swDomainRow == null && domainInstallationCount > 0) {//swdomainrow could be null if this particular software is newly installed
                swDomainRow = new Row("InvSWDomainSummary");
                swDomainRow.set("SOFTWARE_ID",sw_id);
                swDomainRow.set("DOMAIN_ID",domainID);
                swDomainRow.set("SW_COUNT",Integer.valueOf(domainInstallationCount));
                swDomainDO.addRow(swDomainRow);

            }
            //else if the count is zero then installation count must be removed from summary table
            else if (swDomainRow != null) {
                if (domainInstallationCount > 0) {
                    swDomainRow.set("SW_COUNT",Integer.valueOf(domainInstallationCount));
                    swDomainDO.updateRow(swDomainRow);
                }
                if (domainInstallationCount == 0) {
                    deleteSWList.add(sw_id);
                }
            }
        }

        // Adds and updates are saved first. Rows with a zero count are left untouched in the
        // DataObject and removed afterwards by a separate criteria delete.
        DataAccess.update(swDomainDO);

        // The delete is skipped when no existing row dropped to zero.
        if (deleteSWList.size() > 0) {
            Criteria swSummaryDeleteCriteria =
                new Criteria(Column.getColumn("InvSWDomainSummary", "SOFTWARE_ID"), deleteSWList.toArray(), QueryConstants.IN)
                                .and(Column.getColumn("InvSWDomainSummary", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
            DataAccess.delete("InvSWDomainSummary", swSummaryDeleteCriteria);
        }
    }

    /**
     * Same as updateInvSWDomainSummary, but scoped by branch office. Counts come from computers
     * that are members of that branch.
     */
    public void updateInvSWBranchSummary(List<Long> softwareList, Long branchOfficeID)
        throws DataAccessException, QueryConstructionException, SQLException
    {
        CustomerInfoUtil.getInstance().isMSP();

        HashMap<Long, Integer> branchInstallationHash = this.getBranchInstallationCount(softwareList, branchOfficeID);

        DataObject swDomainDO;
        Row swDomainRow;
        List deleteSWList = new ArrayList();
        Criteria crit;
        Criteria summaryCriteria = new Criteria(Column.getColumn("InvSWBranchSummary", "SOFTWARE_ID"), softwareList.toArray(), QueryConstants.IN);
        summaryCriteria = summaryCriteria.and(new Criteria(Column.getColumn("InvSWBranchSummary", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));

        swDomainDO = DataAccess.get("InvSWBranchSummary", summaryCriteria);

        for (long sw_id : softwareList) {
            int branchInstallationCount = (branchInstallationHash.get(sw_id) != null ?
                                           branchInstallationHash.get(sw_id).intValue() : 0);
            crit = new Criteria(Column.getColumn("InvSWBranchSummary","SOFTWARE_ID"),sw_id,QueryConstants.EQUAL);
            swDomainRow = swDomainDO.getRow("InvSWBranchSummary",crit);

            if (swDomainRow == null && branchInstallationCount > 0) {//swdomainrow could be null if this particular software is newly installed
                swDomainRow = new Row("InvSWBranchSummary");
                swDomainRow.set("SOFTWARE_ID",sw_id);
                swDomainRow.set("BRANCH_OFFICE_ID",branchOfficeID);
                swDomainRow.set("SW_COUNT", Integer.valueOf(branchInstallationCount));
                swDomainDO.addRow(swDomainRow);

            }
            //else if the count is zero then installation count must be removed from summary table
            else if (swDomainRow != null) {
                if (branchInstallationCount > 0) {
                    swDomainRow.set("SW_COUNT",Integer.valueOf(branchInstallationCount));
                    swDomainDO.updateRow(swDomainRow);
                }
                if (branchInstallationCount == 0) {
                    deleteSWList.add(sw_id);
                }
            }
        }

        DataAccess.update(swDomainDO);

        if (deleteSWList.size() > 0) {
            Criteria swSummaryDeleteCriteria =
                new Criteria(Column.getColumn("InvSWBranchSummary", "SOFTWARE_ID"), deleteSWList.toArray(), QueryConstants.IN)
                                .and(Column.getColumn("InvSWBranchSummary", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
            DataAccess.delete("InvSWBranchSummary", swSummaryDeleteCriteria);
        }
    }

    /**
     * Sums INSTALLATION_COUNT per MANAGED_SW_ID across all qualifying computers. Software with no
     * matching rows is absent from the result. Errors are logged and never thrown, so callers get
     * an empty or partial map.
     */
    public HashMap<Long, Integer> getNetworkInstalltionCount(List softwareIDList) {
        final String sourceMethod = "getNetworkInstalltionCount";
        HashMap<Long, Integer> networkInstallationHash = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));

            Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel","INSTALLATION_COUNT").summation();
            Column groupByCol1= Column.getColumn("InvComputerToManagedSWRel","MANAGED_SW_ID");
            List groupByColList=new ArrayList();
            groupByColList.add(groupByCol1);
            GroupByClause groupByClause=new GroupByClause(groupByColList);
            // The inner join drops relation rows whose computer has no ManagedComputer entry.
            query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            query.setGroupByClause(groupByClause);
            query.addSelectColumn(groupByCol1);
            query.addSelectColumn(installationCountCol);

            query.setCriteria(new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"),softwareIDList.toArray(),QueryConstants.IN).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)));
            Connection conn = null;
            DataSet ds = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        // Column 1 must come back as Long and column 2 as Integer. Any other type
                        // throws ClassCastException, which none of the catch blocks here handle.
                        networkInstallationHash.put((Long)ds.getValue(1),(Integer)ds.getValue(2));
                    }
                }
            }
            catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the network installation count of " + softwareIDList.toString(), e);
                // Rows read before the failure stay in the returned map.
                return networkInstallationHash;
            }
            catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the network installation count of  " + softwareIDList.toString(), e);
                return networkInstallationHash;
            }finally{
                // Closing can throw SQLException. The outer catch logs it, and the method still
                // returns whatever the map holds. If conn.close throws, ds.close is not reached.
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            }
        }
        catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the network installation count of " + softwareIDList.toString(), e);
        }
        return networkInstallationHash;
    }

    /**
     * Like getNetworkInstalltionCount, but only for computers whose Resource row has the given
     * DOMAIN_NETBIOS_NAME.
     */
    public HashMap<Long, Integer> getDomainInstallationCount(List softwareIDList, String strDomain){
        final String sourceMethod = "getDomainInstallationCount";
        HashMap<Long, Integer> domainInstallationHash = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));
            query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            // Joining through Resource is what makes the domain name available to the criteria.
            query.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel","INSTALLATION_COUNT").summation();
            Column groupByCol1= Column.getColumn("InvComputerToManagedSWRel","MANAGED_SW_ID");
            List groupByColList=new ArrayList();
            groupByColList.add(groupByCol1);
            GroupByClause groupByClause=new GroupByClause(groupByColList);
            query.setGroupByClause(groupByClause);

            query.addSelectColumn(groupByCol1);
            query.addSelectColumn(installationCountCol);

            query.setCriteria(new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"),softwareIDList.toArray(),QueryConstants.IN).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),strDomain, QueryConstants.EQUAL, false)));
            Connection conn = null;
            DataSet ds = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        domainInstallationHash.put((Long)ds.getValue(1),(Integer)ds.getValue(2));
                    }
                }
            }
            catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the domain installation count of " + softwareIDList.toString(), e);
                return  domainInstallationHash;
            }
            catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the domain installation count of  " + softwareIDList.toString(), e);
                return  domainInstallationHash;
            }finally{
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            }
        }
        catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the domain installation count of " + softwareIDList.toString(), e);
        }
        return domainInstallationHash;
    }

    /**
     * Like getNetworkInstalltionCount, but only for computers listed in BranchMemberResourceRel
     * under the given branch office.
     */
    public HashMap<Long, Integer> getBranchInstallationCount(List softwareIDList, Long branchOfficeID){
        final String sourceMethod = "getBranchInstallationCount";
        HashMap<Long, Integer> branchInstallationHash = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));
            query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            // A computer with several BranchMemberResourceRel rows for the same branch would be
            // summed once per row.
            query.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel","INSTALLATION_COUNT").summation();
            Column groupByCol1= Column.getColumn("InvComputerToManagedSWRel","MANAGED_SW_ID");
            List groupByColList=new ArrayList();
            groupByColList.add(groupByCol1);
            GroupByClause groupByClause=new GroupByClause(groupByColList);
            query.setGroupByClause(groupByClause);

            query.addSelectColumn(groupByCol1);
            query.addSelectColumn(installationCountCol);

            query.setCriteria(new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"),softwareIDList.toArray(),QueryConstants.IN).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),branchOfficeID, QueryConstants.EQUAL)));
            Connection conn = null;
            DataSet ds = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        branchInstallationHash.put((Long)ds.getValue(1),(Integer)ds.getValue(2));
                    }
                }
            }
            catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the branch installation count of " + softwareIDList.toString(), e);
                return  branchInstallationHash;
            }
            catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the branch installation count of  " + softwareIDList.toString(), e);
                return  branchInstallationHash;
            }finally{
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            }
        }
        catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the branch installation count of " + softwareIDList.toString(), e);
        }
        return branchInstallationHash;
    }

    /**
     * Writes per software and tech counts for one domain. Each map supplies SOFTWARE_ID, TECH_ID
     * and MANAGED_INSTALLATION_COUNT. Existing rows are loaded only for the software in swList. A
     * map whose software is not in swList finds no row, and is added as new when its count is
     * positive.
     */
    public void addOrUpdateInvTechDomainSummary(List<HashMap> swTechSummaryList, Long domainID, List<Long> swList) throws DataAccessException {
        ArrayList<Long> techList = new ArrayList<Long>();
        ArrayList<Long> softwareList = new ArrayList<Long>();
        Criteria techSummaryCriteria = new Criteria(Column.getColumn("InvTechSWDomainSummary", "SOFTWARE_ID"), swList.toArray(), QueryConstants.IN);
        techSummaryCriteria = techSummaryCriteria.and(new Criteria(Column.getColumn("InvTechSWDomainSummary", "DOMAIN_ID"), domainID, QueryConstants.EQUAL));

        DataObject techSWDomainDO = DataAccess.get("InvTechSWDomainSummary", techSummaryCriteria);

        for (HashMap swDetails : swTechSummaryList) {
            // The IDs go through toString and parseLong, so they may arrive as any type whose text
            // is a number. A missing key throws NullPointerException, and non-numeric text throws
            // NumberFormatException.
            long softwareID = Long.parseLong(swDetails.get("SOFTWARE_ID").toString());
            long techID = Long.parseLong(swDetails.get("TECH_ID").toString());
            // The count must be an Integer. A missing value throws NullPointerException on
            // unboxing, and another type throws ClassCastException.
            int managedInstallationCount = (Integer)swDetails.get("MANAGED_INSTALLATION_COUNT");
            // Every tech seen is collected, whatever its count. The collected list becomes the
            // TECH_ID filter of the delete below.
            techList.add(techID);
            Criteria crit = new Criteria(Column.getColumn("InvTechSWDomainSummary","SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("InvTechSWDomainSummary","TECH_ID"), techID, QueryConstants.EQUAL));
            // A row is identified by software and tech. The domain is already fixed by the
            // criteria used to load techSWDomainDO.
            Row techSWDomainRow = techSWDomainDO.getRow("InvTechSWDomainSummary",crit);

            if (techSWDomainRow == null && managedInstallationCount > 0) {//swdomainrow could be null if this particular software is newly installed
                techSWDomainRow = new Row("InvTechSWDomainSummary");
                techSWDomainRow.set("TECH_ID",techID);
                techSWDomainRow.set("SOFTWARE_ID",softwareID);
                techSWDomainRow.set("DOMAIN_ID",domainID);
                techSWDomainRow.set("SW_COUNT",Integer.valueOf(managedInstallationCount));
                techSWDomainDO.addRow(techSWDomainRow);

            }
            //else if the count is zero then installation count must be removed from summary table
            else if (techSWDomainRow != null) {
                if (managedInstallationCount > 0) {
                    techSWDomainRow.set("SW_COUNT",Integer.valueOf(managedInstallationCount));
                    techSWDomainDO.updateRow(techSWDomainRow);
                }
                if (managedInstallationCount == 0) {
                    softwareList.add(softwareID);
                }
            }
        }
        // Adds and updates are saved before the zero-count delete, which runs as its own
        // statement.
        DataAccess.update(techSWDomainDO);

        if (softwareList.size() > 0) {
            Criteria deleteCriteria =
                new Criteria(Column.getColumn("InvTechSWDomainSummary", "TECH_ID"), techList.toArray(), QueryConstants.IN)
                                .and(Column.getColumn("InvTechSWDomainSummary", "SOFTWARE_ID"), softwareList.toArray(),QueryConstants.IN)
                                    .and(Column.getColumn("InvTechSWDomainSummary", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
             DataAccess.delete("InvTechSWDomainSummary", deleteCriteria);
        }
    }

    /**
     * Branch counterpart of addOrUpdateInvTechDomainSummary. It reads the same map keys and has
     * the same parse, unboxing and swList loading rules.
     */
    public void addOrUpdateInvBranchTechSummary(List<HashMap> swTechSummaryList, Long branchOfficeID, List<Long> swList) throws DataAccessException {
        ArrayList<Long> techList = new ArrayList<Long>();
        ArrayList<Long> softwareList = new ArrayList<Long>();
        Criteria techSummaryCriteria = new Criteria(Column.getColumn("InvTechSWBranchSummary", "SOFTWARE_ID"), swList.toArray(), QueryConstants.IN);
        techSummaryCriteria = techSummaryCriteria.and(new Criteria(Column.getColumn("InvTechSWBranchSummary", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));

        DataObject techSWDomainDO = DataAccess.get("InvTechSWBranchSummary", techSummaryCriteria);

        for (HashMap swDetails : swTechSummaryList) {
            long softwareID = Long.parseLong(swDetails.get("SOFTWARE_ID").toString());
            long techID = Long.parseLong(swDetails.get("TECH_ID").toString());
            int managedInstallationCount = (Integer)swDetails.get("MANAGED_INSTALLATION_COUNT");
            techList.add(techID);
            Criteria crit = new Criteria(Column.getColumn("InvTechSWBranchSummary","SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("InvTechSWBranchSummary","TECH_ID"), techID, QueryConstants.EQUAL));
            Row techSWDomainRow = techSWDomainDO.getRow("InvTechSWBranchSummary",crit);

            if (techSWDomainRow == null && managedInstallationCount > 0) {//Swdomainrow could be null if this particular software is newly installed
                techSWDomainRow = new Row("InvTechSWBranchSummary");
                techSWDomainRow.set("TECH_ID",techID);
                techSWDomainRow.set("SOFTWARE_ID",softwareID);
                techSWDomainRow.set("BRANCH_OFFICE_ID",branchOfficeID);
                techSWDomainRow.set("SW_COUNT",Integer.valueOf(managedInstallationCount));
                techSWDomainDO.addRow(techSWDomainRow);

            }
            //else if the count is zero then installation count must be removed from summary table
            else if (techSWDomainRow != null) {
                if (managedInstallationCount > 0) {
                    techSWDomainRow.set("SW_COUNT",Integer.valueOf(managedInstallationCount));
                    techSWDomainDO.updateRow(techSWDomainRow);
                }
                if (managedInstallationCount == 0) {
                    softwareList.add(softwareID);
                }
            }
        }
        DataAccess.update(techSWDomainDO);
        // The delete runs only when some existing row dropped to zero.
        if (softwareList.size() > 0) {
            Criteria deleteCriteria =
                new Criteria(Column.getColumn("InvTechSWBranchSummary", "TECH_ID"), techList.toArray(), QueryConstants.IN)
                                .and(new Criteria(Column.getColumn("InvTechSWBranchSummary", "SOFTWARE_ID"), softwareList.toArray(),QueryConstants.IN))
                                    .and(new Criteria(Column.getColumn("InvTechSWBranchSummary", "BRANCH_OFFICE_ID") , branchOfficeID, QueryConstants.EQUAL));
             DataAccess.delete("InvTechSWBranchSummary", deleteCriteria);
        }
    }

    /*
     * Keeps per-technician software counts in InvTechSWSummary, InvTechSWDomainSummary and
     * InvTechSWBranchSummary in step with the managed-software installation data. The technician id
     * stored in each summary row is a LOGIN_ID.
     */
    /**
     * Writes (software, technician, count) entries into InvTechSWSummary. A positive count inserts
     * or overwrites SW_COUNT. A zero count removes an existing row. Each map must carry
     * SOFTWARE_ID, TECH_ID and an Integer MANAGED_INSTALLATION_COUNT.
     */
    public void addOrUpdateInvTechSummary(List<HashMap> swTechSummaryList, List<Long> swList) throws DataAccessException {
        ArrayList<Long> techList = new ArrayList<>();
        ArrayList<Long> softwareList = new ArrayList<>();

        // Existing rows for every id in swList are loaded in one read, so the loop below looks
        // rows up in memory. An entry whose software is not in swList never finds its row and is
        // treated as new.
        Criteria techSummaryCriteria = new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), swList.toArray(), 8);
        DataObject techSWDomainDO = DataAccess.get("InvTechSWSummary", techSummaryCriteria);

        for (HashMap swDetails : swTechSummaryList) {
            // Ids go through toString, so Long or String values both parse. A missing key throws
            // NullPointerException, and a count that is not an Integer fails the cast.
            long softwareID = Long.parseLong(swDetails.get("SOFTWARE_ID").toString());
            long techID = Long.parseLong(swDetails.get("TECH_ID").toString());
            int managedInstallationCount = (Integer) swDetails.get("MANAGED_INSTALLATION_COUNT");
            // Every technician is collected here, including those with positive counts, and the
            // whole list feeds the delete criteria.
            techList.add(techID);

            Criteria crit = new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareID, 0);
            crit = crit.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), techID, 0));
            Row techSWDomainRow = techSWDomainDO.getRow("InvTechSWSummary", crit);

            // With no existing row and a zero count, nothing is written for that entry.
            if (techSWDomainRow == null && managedInstallationCount > 0) {
                techSWDomainRow = new Row("InvTechSWSummary");
                techSWDomainRow.set("TECH_ID", techID);
                techSWDomainRow.set("SOFTWARE_ID", softwareID);
                techSWDomainRow.set("SW_COUNT", managedInstallationCount);
                techSWDomainDO.addRow(techSWDomainRow);
            } else {
                if (techSWDomainRow != null) {
                    if (managedInstallationCount > 0) {
                        techSWDomainRow.set("SW_COUNT", managedInstallationCount);
                        techSWDomainDO.updateRow(techSWDomainRow);
                    }
                    // An existing row with a zero count is not updated here. Its software id is
                    // queued for the delete that follows.
                    if (managedInstallationCount == 0) {
                        softwareList.add(softwareID);
                    }
                }
            }
        }
        // Inserts and updates are written in a single call before any row is deleted.
        DataAccess.update(techSWDomainDO);
        if (softwareList.size() > 0) {
            Criteria deleteCriteria = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), techList.toArray(), 8)
                    .and(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareList.toArray(), 8);
            DataAccess.delete("InvTechSWSummary", deleteCriteria);
        }
    }

    /**
     * Recomputes InvTechSWSummary for the given software ids from current installations. Errors
     * are logged and never rethrown.
     */
    public void updateTechSummary(List<Long> softwareList) {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "updateTechSummary";
        Connection conn = null;
        DataSet ds = null;
        try {
            // The inner try handles query and data errors. The outer try only catches SQLException
            // thrown by close calls in the finally block.
            try {
                ArrayList<HashMap> swDetailsHashMapList = new ArrayList<>();
                SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));
                query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
                Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel", "INSTALLATION_COUNT").summation();
                installationCountCol.setColumnAlias("sw_count");
                Column managedSWIdCol = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
                Column loginIdCol;
                // In MSP mode a computer is credited to every login mapped to its resource's
                // customer. Otherwise it is credited to logins mapped directly to the resource.
                if (isMSP) {
                    query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
                    query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, 2));
                    loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");
                } else {
                    query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    loginIdCol = Column.getColumn("UserResourceMapping", "LOGIN_ID");
                }
                // This select order fixes the positions read below: 1 is the software id, 2 is the
                // summed count and 3 is the login id.
                query.addSelectColumn(managedSWIdCol);
                query.addSelectColumn(installationCountCol);
                query.addSelectColumn(loginIdCol);
                Criteria criteria = new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), softwareList.toArray(), 8);
                // Only computers whose MANAGED_STATUS is 61 are counted.
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
                query.setCriteria(criteria);
                // Grouping by software and login gives one summed count per pair. For example, two
                // computers with INSTALLATION_COUNT 1 and 2, both mapped to login 5, produce one
                // row for login 5 with a count of 3.
                List groupByColList = new ArrayList();
                groupByColList.add(managedSWIdCol);
                groupByColList.add(loginIdCol);
                GroupByClause groupByClause = new GroupByClause(groupByColList);
                query.setGroupByClause(groupByClause);
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        // The cast assumes the driver returns the summed column as an Integer.
                        int managedInstalltionCount = (Integer) ds.getValue(2);
                        long techID = (Long) ds.getValue(3);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", managedInstalltionCount);

                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                    // The first result is closed here because ds is reassigned below, and only the
                    // last value is closed in finally.
                    ds.close();
                }

                // Summary rows whose software has no managed installation left get a count of 0
                DerivedTable derivedTable = new DerivedTable("SubQuery", query);
                // The first query is reused as a derived table, so its filters decide whether a
                // software still counts as installed.
                SelectQuery newQuery = new SelectQueryImpl(new Table("InvTechSWSummary"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWSummary", "TECH_ID"));
                // The join matches on software id only. A summary row is therefore zeroed only
                // when its software has no aggregated row for any technician.
                newQuery.addJoin(new Join(Table.getTable("InvTechSWSummary"), derivedTable,
                        new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"},
                        1));
                Criteria newCrit = new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareList.toArray(), 8);
                // The derived column is referenced by its lowercase name. A null value means the
                // summary row found no match.
                newCrit = newCrit.and(new Criteria(Column.getColumn("SubQuery", "managed_sw_id", "managed_sw_id"), null, 0));
                newQuery.setCriteria(newCrit);

                // This query runs on the same connection as the first one.
                ds = RelationalAPI.getInstance().executeQuery(newQuery, conn);
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                        "New Query is --- " + RelationalAPI.getInstance().getSelectSQL(newQuery));
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        long techID = (Long) ds.getValue(2);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        // A zero count makes addOrUpdateInvTechSummary delete the existing summary
                        // row.
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", 0);
                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                }
                // Nothing is written when neither query returns a row.
                if (swDetailsHashMapList.size() > 0) {
                    addOrUpdateInvTechSummary(swDetailsHashMapList, softwareList);
                }
            } catch (DataAccessException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } finally {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while closing steam conn : ", e);
        }
    }

    /**
     * Same recomputation for InvTechSWDomainSummary. strDomain filters computers by
     * DOMAIN_NETBIOS_NAME, and domainID is only passed on to the writer. Errors are logged, not
     * rethrown.
     */
    public void updateTechSWDomainSummary(List<Long> softwareList, Long domainID, String strDomain) {
        String sourceMethod = "updateTechSWDomainSummary";
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        Connection conn = null;
        DataSet ds = null;
        try {
            try {
                ArrayList<HashMap> swDetailsHashMapList = new ArrayList<>();
                SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));
                query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
                // Resource is always joined here because the domain filter reads it. For that
                // reason the MSP branch below does not join it again.
                query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel", "INSTALLATION_COUNT").summation();
                installationCountCol.setColumnAlias("sw_count");
                Column managedSWIdCol = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
                Column loginIdCol;
                if (isMSP) {
                    query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
                    query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, 2));
                    loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");
                } else {
                    query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    loginIdCol = Column.getColumn("UserResourceMapping", "LOGIN_ID");
                }
                // Positions read below: 1 is the software id, 2 is the summed count and 3 is the
                // login id.
                query.addSelectColumn(managedSWIdCol);
                query.addSelectColumn(installationCountCol);
                query.addSelectColumn(loginIdCol);
                Criteria criteria = new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), softwareList.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0))
                        .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), strDomain, 0, false));
                query.setCriteria(criteria);
                List groupByColList = new ArrayList();
                groupByColList.add(managedSWIdCol);
                groupByColList.add(loginIdCol);
                GroupByClause groupByClause = new GroupByClause(groupByColList);
                query.setGroupByClause(groupByClause);
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        // The cast assumes the summed column comes back as an Integer.
                        int managedInstallationCount = (Integer) ds.getValue(2);
                        long techID = (Long) ds.getValue(3);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", managedInstallationCount);
                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                    // Closed here because ds is reassigned to the second result below.
                    ds.close();
                }

                // Summary rows whose software has no managed installation left get a count of 0
                DerivedTable derivedTable = new DerivedTable("SubQuery", query);
                // Summary rows for these software ids with no aggregated match, joined on software
                // id alone, are collected with a count of 0.
                SelectQuery newQuery = new SelectQueryImpl(new Table("InvTechSWDomainSummary"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWDomainSummary", "SOFTWARE_ID"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWDomainSummary", "TECH_ID"));
                newQuery.addJoin(new Join(Table.getTable("InvTechSWDomainSummary"), derivedTable,
                        new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"},
                        1));
                Criteria newCrit = new Criteria(Column.getColumn("InvTechSWDomainSummary", "SOFTWARE_ID"), softwareList.toArray(), 8);
                newCrit = newCrit.and(new Criteria(Column.getColumn("SubQuery", "managed_sw_id", "managed_sw_id"), null, 0));
                newQuery.setCriteria(newCrit);

                ds = RelationalAPI.getInstance().executeQuery(newQuery, conn);
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                        "New Query is --- " + RelationalAPI.getInstance().getSelectSQL(newQuery));
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        long techID = (Long) ds.getValue(2);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", 0);
                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                }
                // In MSP mode both queries still run, but nothing is written.
                if (swDetailsHashMapList.size() > 0 && !isMSP) {
                    addOrUpdateInvTechDomainSummary(swDetailsHashMapList, domainID, softwareList);
                }
            } catch (DataAccessException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } finally {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while closing steam conn : ", e);
        }
    }

    /**
     * Same recomputation for InvTechSWBranchSummary, limited to computers whose BRANCH_OFFICE_ID
     * equals branchOfficeID. Errors are logged, not rethrown.
     */
    public void updateTechSWBranchSummary(List<Long> softwareList, Long branchOfficeID) {
        // Log entries from this method are tagged with this name rather than the method's own
        // name.
        String sourceMethod = "updateTechSWBOSummary";
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        Connection conn = null;
        DataSet ds = null;
        try {
            try {
                ArrayList<HashMap> swDetailsHashMapList = new ArrayList<>();
                SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));
                query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
                query.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel", "INSTALLATION_COUNT").summation();
                installationCountCol.setColumnAlias("sw_count");
                Column managedSWIdCol = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
                Column loginIdCol;
                if (isMSP) {
                    // Resource is joined only in MSP mode, where its CUSTOMER_ID leads to the
                    // login mapping.
                    query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
                    query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, 2));
                    loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");
                } else {
                    query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    loginIdCol = Column.getColumn("UserResourceMapping", "LOGIN_ID");
                }
                // Positions read below: 1 is the software id, 2 is the summed count and 3 is the
                // login id.
                query.addSelectColumn(managedSWIdCol);
                query.addSelectColumn(installationCountCol);
                query.addSelectColumn(loginIdCol);
                Criteria criteria = new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), softwareList.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0))
                        .and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, 0));
                query.setCriteria(criteria);
                List groupByColList = new ArrayList();
                groupByColList.add(managedSWIdCol);
                groupByColList.add(loginIdCol);
                GroupByClause groupByClause = new GroupByClause(groupByColList);
                query.setGroupByClause(groupByClause);
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        int managedInstalltionCount = (Integer) ds.getValue(2);
                        long techID = (Long) ds.getValue(3);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", managedInstalltionCount);
                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                    // Closed here because ds is reassigned to the second result below.
                    ds.close();
                }
                // Summary rows whose software has no managed installation left get a count of 0
                DerivedTable derivedTable = new DerivedTable("SubQuery", query);
                SelectQuery newQuery = new SelectQueryImpl(new Table("InvTechSWBranchSummary"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWBranchSummary", "SOFTWARE_ID"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWBranchSummary", "TECH_ID"));
                // Matching is on software id only, so a branch summary row gets a zero count only
                // when its software has no aggregated row for any technician.
                newQuery.addJoin(new Join(Table.getTable("InvTechSWBranchSummary"), derivedTable,
                        new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"},
                        1));
                Criteria newCrit = new Criteria(Column.getColumn("InvTechSWBranchSummary", "SOFTWARE_ID"), softwareList.toArray(), 8);
                newCrit = newCrit.and(new Criteria(new Column("SubQuery", "managed_sw_id", "managed_sw_id"), null, 0));
                newQuery.setCriteria(newCrit);

                ds = RelationalAPI.getInstance().executeQuery(newQuery, conn);
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                        "New Query is --- " + RelationalAPI.getInstance().getSelectSQL(newQuery));
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        long techID = (Long) ds.getValue(2);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", 0);
                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                }
                // In MSP mode the counts are computed but never written.
                if (swDetailsHashMapList.size() > 0 && !isMSP) {
                    addOrUpdateInvBranchTechSummary(swDetailsHashMapList, branchOfficeID, softwareList);
                }
            } catch (DataAccessException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } finally {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while closing steam conn : ", e);
        }
    }

    /*
     * Keeps the software inventory summary, grouping, license usage and computer-to-managed-software
     * tables in step after a scan's audit list is processed.
     */
	public void updateSWSummaryForDiffScan(JSONArray auditList,Long branchOfficeID,Properties domainProps, Long customerID, Long resID) {
		String sourceMethod = "updateSWSummaryForDiffScan";
		// Holds the last ID parsed so the error logs can name the entry being processed when a
		// failure happened.
		long softwareId = -1;
		ArrayList<Long> newlyAddedSWList = new ArrayList<Long>();
		ArrayList<Long> AddedToResourceSWList = new ArrayList<Long>();
		ArrayList<Long> DeletedFromResourceSWList = new ArrayList<Long>();
		ArrayList<Long> processedSWId = new ArrayList<Long>();
		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		try {
			//First filter all the SW_ID from auditList
			for (int i=0; i<auditList.length(); i++) {
				JSONObject hash = new JSONObject(auditList.get(i).toString());
				// OPERATION_TYPE must be a JSON integer. Any other type fails the cast, and the
				// generic catch only logs it, so no summaries are updated for the batch.
				int operationType =(Integer) hash.get("OPERATION_TYPE");
				String swIDStr = hash.get("SOFTWARE_ID").toString();
				softwareId = Long.parseLong(swIDStr);
				// Every entry is added, repeats included, whatever its operation type. Types other
				// than 4, 1 and 3 reach the summary and IS_IN_USE updates but none of the three
				// change lists.
				processedSWId.add(softwareId);
				if(operationType == 4) {
					newlyAddedSWList.add(softwareId);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "*******************************************************************");
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Newly added software " + newlyAddedSWList.toString());
					SyMLogger.debug(logger, sourceClass, sourceMethod, "*******************************************************************");
				}
				else if(operationType == 1) {
					AddedToResourceSWList.add(softwareId);
				}
				else if(operationType == 3) {
					DeletedFromResourceSWList.add(softwareId);
				}
			}
			
			ArrayList<HashMap> groupedSWDetailsList = getAutoGroupedSWDetails(customerID);
			// Regrouping runs before the summaries so the summary and license steps below see new
			// software already attached to its group.
			if(newlyAddedSWList.size() > 0 && groupedSWDetailsList != null && groupedSWDetailsList.size() > 0 ) {
				DataObject newlyAddedSWDO = getNewlyAddedSWDO(newlyAddedSWList);
				checkAndRegroupSW(groupedSWDetailsList, newlyAddedSWDO, customerID);
			}
			
			if(processedSWId.size() > 0) {
				//Then update the InvSWSummary
				updateInvSWSummary(processedSWId);
				updateTechSummary(processedSWId);
				//Then Update the InvDomainSummary
				updateInvSWDomainSummary(processedSWId,Long.parseLong(domainProps.get("RESOURCE_ID").toString()),domainProps.get("NAME").toString());
				updateInvSWBranchSummary(processedSWId,branchOfficeID);
				// Technician summary tables are only kept for non-MSP setups.
				if(!isMSP) {
				updateTechSWBranchSummary(processedSWId, branchOfficeID);
				updateTechSWDomainSummary(processedSWId, Long.parseLong(domainProps.get("RESOURCE_ID").toString()), domainProps.get("NAME").toString());
				}
				//Then update license details for the processed sw
				checkAndUpdateLicenseDetailsForGroups(processedSWId);
				logger.log(Level.INFO, "processedSWId: "+processedSWId);
				logger.log(Level.INFO, "newlyAddedSWList: "+newlyAddedSWList);
				logger.log(Level.INFO, "DeletedFromResourceSWList: "+DeletedFromResourceSWList);
				logger.log(Level.INFO, "AddedToResourceSWList: "+AddedToResourceSWList);
			}
			// A resID of 0 skips the technician mapping step, while the summaries above are still
			// updated.
			if(resID!=0) {
				long startTime = System.currentTimeMillis();
				//increment or decrement the technician software mappings for this resource
        InvPostPopulationHandler.updateTechSWMappings(processedSWId, newlyAddedSWList, DeletedFromResourceSWList, AddedToResourceSWList, resID);
				long endTime = System.currentTimeMillis();
				logger.log(Level.INFO, "Total Time Taken to Increment/Decrement: "+(endTime-startTime));
			}
			//Then Update the InvSW's IS_IN_USE field
			UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
			// Marks every processed ID as in use and stamps the update time. This runs even when
			// resID is 0.
			updateQuery.setUpdateColumn("IS_IN_USE", true);
			updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
			updateQuery.setCriteria(new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"),processedSWId.toArray(),8));
			DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
		}catch(DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Diff Scan software ID : "+softwareId, e);
		}catch(QueryConstructionException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Diff Scan software ID : "+softwareId, e);
		}catch(SQLException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Diff Scan software ID : "+softwareId, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Diff Scan software ID : "+softwareId, e);
		}
	}

	public void updateSWSummaryForFullScan(JSONArray auditList,Long branchOfficeID,Properties domainProps, Long customerID,Long resID) {
		String sourceMethod = "updateSWSummaryForFullScan";
		long softwareId = -1;
		ArrayList<Long> newlyAddedSWList = new ArrayList<Long>();
		ArrayList<Long> AddedToResourceSWList = new ArrayList<Long>();
		ArrayList<Long> DeletedFromResourceSWList = new ArrayList<Long>();
		ArrayList<Long> processedSWId = new ArrayList<Long>();
		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		try {
			//First filter all the SW_ID from auditList
			for (int i=0; i<auditList.length(); i++) {
				JSONObject hash = new JSONObject(auditList.get(i).toString());
				int operationType =(Integer) hash.get("OPERATION_TYPE");
				String softwareIdStr = hash.get("SOFTWARE_ID").toString();
				softwareId = Long.parseLong(softwareIdStr);
				//Skip software without a name and software already processed
				if(getSoftwareName(softwareId) != null && !processedSWId.contains(softwareId)) {
					if(operationType == 4) {
						newlyAddedSWList.add(softwareId);
						SyMLogger.debug(logger, sourceClass, sourceMethod, "*******************************************************************");
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Newly added software " + newlyAddedSWList.toString());
						SyMLogger.debug(logger, sourceClass, sourceMethod, "*******************************************************************");
					}
					else if(operationType == 1) {
						AddedToResourceSWList.add(softwareId);
					}
					else if(operationType == 3) {
						DeletedFromResourceSWList.add(softwareId);
					}
			processedSWId.add(softwareId);
				}
			}
			
			ArrayList<HashMap> groupedSWDetailsList = getAutoGroupedSWDetails(customerID);
			if(newlyAddedSWList.size() > 0 && groupedSWDetailsList != null && groupedSWDetailsList.size() > 0 ) {
				DataObject newlyAddedSWDO = getNewlyAddedSWDO(newlyAddedSWList);
				checkAndRegroupSW(groupedSWDetailsList, newlyAddedSWDO, customerID);
			}
			if(processedSWId.size() > 0) {
				//Then update the InvSWSummary
				updateInvSWSummary(processedSWId);
				updateTechSummary(processedSWId);
				//Then Update the InvDomainSummary
				updateInvSWDomainSummary(processedSWId,Long.parseLong(domainProps.get("RESOURCE_ID").toString()),domainProps.get("NAME").toString());
				updateInvSWBranchSummary(processedSWId,branchOfficeID);
				//Update Techsummary tables
				if(!isMSP) {
				updateTechSWDomainSummary(processedSWId,Long.parseLong(domainProps.get("RESOURCE_ID").toString()),domainProps.get("NAME").toString());
				updateTechSWBranchSummary(processedSWId, branchOfficeID);
				}
				//Then update license details for the processed sw
				checkAndUpdateLicenseDetailsForGroups(processedSWId);
				logger.log(Level.INFO, "processedSWId: "+processedSWId);
				logger.log(Level.INFO, "newlyAddedSWList: "+newlyAddedSWList);
				logger.log(Level.INFO, "DeletedFromResourceSWList: "+DeletedFromResourceSWList);
				logger.log(Level.INFO, "AddedToResourceSWList: "+AddedToResourceSWList);
			}
			if(resID!=0) {
				//increment or decrement the technician software mappings for this resource
				long startTime = System.currentTimeMillis();
				InvPostPopulationHandler.updateTechSWMappings(processedSWId, newlyAddedSWList, DeletedFromResourceSWList, AddedToResourceSWList, resID);
				long endTime = System.currentTimeMillis();
				logger.log(Level.INFO, "Total Time Taken to Increment/Decrement: "+(endTime-startTime));
			}
			//Then Update the InvSW's IS_IN_USE field
			UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
			updateQuery.setUpdateColumn("IS_IN_USE", true);
			updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
			updateQuery.setCriteria(new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"),processedSWId.toArray(),8));
			DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
		}catch(DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Full Scan software ID : "+softwareId, e);
		}catch(QueryConstructionException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Full Scan software ID : "+softwareId, e);
		}catch(SQLException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Full Scan software ID : "+softwareId, e);
		}catch (NullPointerException e) {
			//Fall back to the diff scan update
			getInstance().updateSWSummaryForDiffScan(auditList, branchOfficeID, domainProps, customerID, resID);
		}catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Full Scan software ID : "+softwareId, e);
		}
	}

	/**
	 * Returns null rather than an empty DataObject when none of the IDs exist in InvSW.
	 */
	public DataObject getNewlyAddedSWDO(List<Long> softwareIDS) throws DataAccessException{
		Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDS.toArray(), 8);
		DataObject dObj = DataAccess.get("InvSW",criteria);
		if(dObj == null || dObj.isEmpty()) {
			return null;
		}
		return dObj;
	}

	/**
	 * Loads the per-customer list into the cache on a miss, then reads it back. The result can
	 * still be null if the cache does not hold the entry.
	 */
	public ArrayList<HashMap> getAutoGroupedSWDetails(Long customerID) throws DataAccessException {
		ArrayList<HashMap> autoGroupingSWList = (ArrayList<HashMap>) ApiFactoryProvider.getCacheAccessAPI().getCache("autoGroupingSWList_"+customerID, 2);
		if(autoGroupingSWList == null) {
			//Not cached yet, so load it into the cache
			setAutoGroupedSWDetails(customerID);
			autoGroupingSWList = (ArrayList<HashMap>) ApiFactoryProvider.getCacheAccessAPI().getCache("autoGroupingSWList_"+customerID, 2);
		}
		return autoGroupingSWList;
	}

	/**
	 * Builds one map per enabled auto-grouping entry of this customer, holding SOFTWARE_ID,
	 * VERSION_REGEX and SOFTWARE_NAME. An empty list is cached when nothing matches.
	 */
	public void setAutoGroupedSWDetails(Long customerID) throws DataAccessException {
		ArrayList<HashMap> autoGroupingSWList = new ArrayList<HashMap>();
		SelectQuery query = new SelectQueryImpl(new Table("InvSWVersionGrouping"));
		query.addJoin(new Join("InvSWVersionGrouping","InvSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},2));
		query.addSelectColumn(Column.getColumn("InvSWVersionGrouping", "SOFTWARE_ID"));
		query.addSelectColumn(Column.getColumn("InvSWVersionGrouping","IS_AUTO_GROUPING_ENABLED"));
		query.addSelectColumn(Column.getColumn("InvSWVersionGrouping", "VERSION_REGEX"));

		Criteria criteria = new Criteria(Column.getColumn("InvSWVersionGrouping","IS_AUTO_GROUPING_ENABLED"),true,0);
		criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0));
		query.setCriteria(criteria);

		DataObject dObj = DataAccess.get(query);
		if(dObj != null && !dObj.isEmpty()){
			Iterator<Row> rowIterator =  dObj.getRows("InvSWVersionGrouping");
			while(rowIterator.hasNext()){
				Row invSWVersionGroupingRow = rowIterator.next();
				Long softwareID = (Long) invSWVersionGroupingRow.get("SOFTWARE_ID");
				String versionRegex = (String) invSWVersionGroupingRow.get("VERSION_REGEX");
				String softwareName = getSoftwareName(softwareID);
				HashMap groupedSWHash = new HashMap();
				groupedSWHash.put("SOFTWARE_ID" , softwareID);
				groupedSWHash.put("VERSION_REGEX", versionRegex);
				groupedSWHash.put("SOFTWARE_NAME", softwareName);
				autoGroupingSWList.add(groupedSWHash);
			}
		}

		ApiFactoryProvider.getCacheAccessAPI().putCache("autoGroupingSWList_"+customerID, autoGroupingSWList, 2);
	}

	/**
	 * For each auto-grouping entry, finds newly added software of the same customer with the same
	 * name whose version matches the entry's VERSION_REGEX, and moves it under that entry's
	 * software.
	 */
	public void checkAndRegroupSW(List<HashMap> groupedSWList, DataObject newlyAddedSWDO, Long customerID) throws Exception {
		String sourceMethod = "checkAndRegroupSW";
		String softwareName = "";
		String versionRegex = "";
		Long softwareID = -1L;
		boolean isProhibitedSWGrouped = false;
		boolean isSWProhibited = false;
		ArrayList<Long> parentSWList = new ArrayList<Long>();
		for(HashMap groupDetailsHash : groupedSWList) {
			ArrayList matchedChildSWList = new ArrayList();
			softwareName = (String)groupDetailsHash.get("SOFTWARE_NAME");
			versionRegex = (String)groupDetailsHash.get("VERSION_REGEX");
			softwareID = Long.parseLong(groupDetailsHash.get("SOFTWARE_ID").toString());
			Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),softwareName,0).and(new Criteria(Column.getColumn("InvSW","SOFTWARE_VERSION"),versionRegex,2)).and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0));
			Iterator<Row> matchedRowsIterator = newlyAddedSWDO.getRows("InvSW",criteria);
			while(matchedRowsIterator.hasNext()) {
				Row matchedRow = matchedRowsIterator.next();
				Long matchedSWId = (Long) matchedRow.get("SOFTWARE_ID");
				matchedChildSWList.add(matchedSWId);
			}
			if(matchedChildSWList.size() > 0) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "*******************************************************************");
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to assign these matched software " + matchedChildSWList.toString() + " to existing software groups");
				SyMLogger.info(logger, sourceClass, sourceMethod, "*******************************************************************");
				
				//assigning the newly added software to existing parent managed software
				updateManagedSWID(new Criteria(Column.getColumn("InvManagedSW","SOFTWARE_ID"),matchedChildSWList.toArray(),8), softwareID);
				//deleting the records found in InvComputerToManagedSWRel table before run for each sw
				deleteFromInvComputerToManagedSWRelTable(softwareID);
				//refreshing the InvComputerToManagedSWRel for parent software
				setInvComputerToManagedSWRel(softwareID);
				// We will reassign all the attributes to All Children SW 
				assignParentSWAttrToChildSW(matchedChildSWList,softwareID,customerID);					
				parentSWList.add(softwareID);
				
				isSWProhibited = getInstance().getProhibitedStatus(softwareID);
				// Records whether any prohibited group gained members, so the XML is regenerated
				// once after the loop rather than once per group.
				if(!isProhibitedSWGrouped && isSWProhibited) {
					isProhibitedSWGrouped = true;
				}
				if(isSWProhibited) {
					//We will generate the filter whenever a SW gets newly grouped
					InvProhibitedSWReqUtil.generateExclusionFilter(softwareID,matchedChildSWList,customerID,false);
				}
			}
		}
		if(isProhibitedSWGrouped) {
			InvProhibitedSWReqUtil.regenerateXML(customerID);
		}
	}

	/**
	 * Callers pass every processed software ID, not only group parents. Each ID is handled on its
	 * own, so one failure is logged and the loop goes on. IDs whose license ID is 0 or less are
	 * left untouched.
	 */
	public static void checkAndUpdateLicenseDetailsForGroups(List<Long> parentSWList) throws Exception {
		String sourceMethod = "checkAndUpdateLicenseDetailsForGroups";
		for(Long parentSWID : parentSWList) {
			try {
				long licenseID = InvDBUtil.getLicenseID(parentSWID);
				if(licenseID > 0) {
					int installedCount = InvDBUtil.getSWInstalledCount(parentSWID);
					int totalPurchasedCount = InvDBUtil.getTotalCopiesPurchased(licenseID);
					// This can go negative when installs exceed purchases, for example 10
					// purchased and 12 installed gives -2.
					int remainingLicenseCount = totalPurchasedCount - installedCount;
					long licExpiryDate = InvDBUtil.getExpiryDate(licenseID);
					boolean isLicExpired = InvDBUtil.isLicenseExpired(licExpiryDate);
					InvDBUtil.updateLicenseUsageTable(parentSWID, parentSWID, installedCount, remainingLicenseCount, isLicExpired);
				}
			}catch(Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while updating the license usage details for the parent sw list", e);
			}
		}
	}

	/**
	 * Rebuilds the relation rows for the given managed software. The old rows are deleted first,
	 * so if the query or insert fails after that, those rows stay gone and the exception is
	 * rethrown.
	 */
	public void setInvComputerToManagedSWRel(List<Long> softwareIDList) throws Exception {
		String sourceMethod = "setInvComputerToManagedSWRel";
		//Rebuild the InvComputerToManagedSWRel rows of the given managed software:
		//delete the existing rows, then insert one row per computer and managed software with its installation count
		DataAccess.delete(new Criteria(Column.getColumn("InvComputerToManagedSWRel","MANAGED_SW_ID"),softwareIDList.toArray(),8));
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvManagedSW"));
		query.addJoin(new Join("InvManagedSW", "InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
		query.addJoin(new Join("InvSW", "InvSWInstalled", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
		query.addSelectColumn(new Column("InvSWInstalled", "COMPUTER_ID"));
		query.addSelectColumn(new Column("InvManagedSW", "MANAGED_SW_ID"));
		// Counts install rows per computer and managed software. For example, a computer with two
		// versions that both map to one managed software gets INSTALLATION_COUNT 2.
		query.addSelectColumn(new Column("InvSWInstalled", "COMPUTER_ID").count());
		ArrayList groupList = new ArrayList();
		groupList.add(new Column("InvManagedSW", "MANAGED_SW_ID"));
		groupList.add(new Column("InvSWInstalled", "COMPUTER_ID"));
		GroupByClause groupBy = new GroupByClause(groupList);
		query.setGroupByClause(groupBy);
		query.setCriteria(new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), softwareIDList.toArray(), 8));
		DataObject newdobj = DataAccess.constructDataObject();
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				Object resourceID = ds.getValue(1);
				Object value = ds.getValue(2);
				Object count = ds.getValue(3);
				// Rows with any null column are skipped rather than inserted.
				if (resourceID == null || value == null || count == null) {
					continue;
				}
				Row newRow = new Row("InvComputerToManagedSWRel");
				newRow.set("COMPUTER_ID", resourceID);
				newRow.set("MANAGED_SW_ID", value);
				newRow.set("INSTALLATION_COUNT", count);
				newdobj.addRow(newRow);
			}
			DataAccess.add(newdobj);
			ds.close();
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", ex);
			throw ex;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (ds != null) {
					ds.close();
				}
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while closing connection : ", ex);
				throw ex;
			}
		}
	}

	/**
	 * Returns the children that were in the previous list but not in the current one. For example,
	 * previous [1, 2, 3] and current [2] gives [1, 3]. A null previous list yields an empty list,
	 * and removeAll drops every repeat of a removed ID.
	 */
	public ArrayList<Long> getRemovedChildSWList(List<Long> prevParentChildList, List<Long> currentParentChildList) {
		ArrayList<Long> removedSWList = new ArrayList<Long>();
		if(prevParentChildList != null) {
			removedSWList.addAll(prevParentChildList);
			removedSWList.removeAll(currentParentChildList);
		}
		return removedSWList;
	}

	/**
	 * True only when IS_USAGE_PROHIBITED equals 2. Any failure, including a missing InvSW row, is
	 * logged and reported as not prohibited.
	 */
	public boolean getProhibitedStatus(Long previousParentID) {
		try {
			Criteria crit  = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), previousParentID, 0);
			DataObject dobj = DataAccess.get("InvSW", crit);
			int usage = (Integer)dobj.getFirstRow("InvSW").get("IS_USAGE_PROHIBITED");
			if(usage != 2) {
				return false;
			} else {
				return true;
			}
		}catch(Exception e) {
			SyMLogger.error(logger, sourceClass ,"getProhibitedStatus","Exception occurred while getting prohibited software status ", e);
			return false;
		}
	}

    public List getArchitectures(){
        SelectQuery sq = new SelectQueryImpl(Table.getTable("InvSWExtn"));
        Column c = new Column("InvSWExtn", "ARCHITECTURE");
        sq.addSelectColumn(c.distinct());
        Connection conn = null;
        DataSet ds = null;
        List architectures = new ArrayList();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while(ds.next()){
                // DISTINCT applies to the stored values, so entries differing only in case can
                // repeat after lowering.
                architectures.add(((String)ds.getValue(1)).toLowerCase());
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getArchitectures", "Exception occurred while getting list of available architetures ", e);
        }finally {
            try {
                if(ds != null)
                    ds.close();
                if(conn != null)
                    conn.close();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "getArchitectures", "Exception occurred while closing connection and dataset ", e);
            }
        }
        // On failure, the values read so far are returned; the list is never null.
        return architectures;
    }

    /**
     *
     * @return criteriaList JSON String of the criteria and the tool id, empty if there is no matching criteria
     */
    
    public static String getComputerWithOrWithoutSoftwareCriteria(String criteriaJSONString, String viewId, String placeHolder ) {
        // Stays "" when the filter string is null, when no criterion matches the placeholder, or
        // when anything fails.
        String criteriaList = ""; //The criteriaList
        try {
            JSONObject criteriaListJSON = new JSONObject(); //Store the JSON for the criteria list
            JSONArray criteriaListArrayJSON = new JSONArray(); //The JSONArray of the criteria to JSONObject mapping
            // Only criteria on columns bound to this placeholder are carried over. Other criteria
            // in the filter are ignored.
            ArrayList columnIdList = DCViewFilterUtil.getInstance().getColumnIdsForPlaceHolder(viewId, placeHolder, 1);
            if (criteriaJSONString != null) {
                DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(criteriaJSONString);
                List<DCViewFilterCriteria> dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
                for(int i = 0; i < dcViewFilterCriteriaList.size(); i++){
                    DCViewFilterCriteria dcViewFilterCriteria = dcViewFilterCriteriaList.get(i);
                    Long columnID = dcViewFilterCriteria.getColumnID();
                    if(columnIdList.contains(columnID)){
                        JSONObject individualCriteria = new JSONObject();
                        String comparator = dcViewFilterCriteria.getComparator();
                        String value = null;
                        String searchValue2 = null;
                        List searchValue = dcViewFilterCriteria.getSearchValue();
                        if(searchValue != null && !searchValue.isEmpty()) {
                            value = (String) searchValue.get(0);
                            if ( dcViewFilterCriteria.getComparator().equalsIgnoreCase("between") ){
                                searchValue2 = (String) searchValue.get(1);
                            } else {
                                value = (String) searchValue.stream().collect(Collectors.joining("$@$"));   //all search values joined with the "$@$" separator
                            }
                        }
                        // Removing whitespace means a comparator written with spaces, such as "not
                        // like", reaches constructMultipleSWSubQuery as "notlike".
                        comparator = comparator.replaceAll("\\s", "");
                        individualCriteria.put("swCriteria", comparator);
                        // With no search value this puts null, which org.json treats as removing
                        // the key. The reader then gets an empty name from optString.
                        individualCriteria.put("swName", value);
                        // The logical operator is stored only from the second matching criterion
                        // on, so the first never starts with an operator.
                        if( criteriaListArrayJSON.length() != 0 ) {
                            String logOperator = dcViewFilterCriteria.getLogicalOperator();
                            individualCriteria.put("logOperator", logOperator);
                        }
                        criteriaListArrayJSON.put(individualCriteria);
                    }
                }
                if (criteriaListArrayJSON.length() != 0){
                    criteriaListJSON.put("TOOLID", viewId);
                    criteriaListJSON.put("VALUES", criteriaListArrayJSON);
                    criteriaList = criteriaListJSON.toString();
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getComputerWithOrWithoutSoftwareCriteria", "Exception occurred while getting computer with or without criteria status ", e);
        }
        return criteriaList;
    }

    /**
     * Builds a SQL fragment with one Resource.RESOURCE_ID IN / NOT IN subquery per entry of the
     * JSON from getComputerWithOrWithoutSoftwareCriteria. It returns "" when there is no VALUES
     * array or the input cannot be parsed, which includes the empty string that method returns
     * when nothing matched.
     */
    public static String constructMultipleSWSubQuery(String criteriaList) {
        try {
            JSONObject criteriaObject = new JSONObject(criteriaList);
	    String logicalOperator = "";
	    String swCriteria ="";
	    String swName ="";
            //If there are no criterias
            if (criteriaObject.isNull("VALUES")) {
                return "";
            }
            JSONArray criteriaArray = criteriaObject.getJSONArray("VALUES");
            logger.log(Level.INFO, "CriteriaList: " + criteriaArray);
            String criteria = "";
            
            for (int i = 0; i < criteriaArray.length(); i++) {
                // A failure on one entry is logged, that entry adds nothing, and the remaining
                // entries are still processed.
                try {
			JSONObject criteriaObj = criteriaArray.getJSONObject(i);
			swName = criteriaObj.optString("swName");
			logicalOperator = criteriaObj.optString("logOperator");
			swCriteria = criteriaObj.optString("swCriteria");
			SelectQuery sq = InvDBUtil.getManagedComputerInvSWInstalledQuery();                        
			if (sq != null){			
				int comparator = 0;
				// "equal" and "notequal" build the same name match, as do "like" and "notlike".
				// The negation comes only from choosing NOT IN below. The name comparison ignores
				// case.
				if (swCriteria.equalsIgnoreCase("equal")){
					sq.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName,  QueryConstants.EQUAL, false));
					comparator = 8;	//Criteria.In_Comparator
				}
				else if (swCriteria.equalsIgnoreCase("like")){
					// "*" is the LIKE wildcard here, so the name may appear anywhere inside
					// SOFTWARE_NAME.
					sq.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),"*"+swName+"*",  QueryConstants.LIKE, false));
					comparator = 8;
				}
				else if (swCriteria.equalsIgnoreCase("notequal")){
					sq.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName,  QueryConstants.EQUAL, false));
					comparator = 9; 	//Criteria.NOT_IN_Comparator
				}
				else if (swCriteria.equalsIgnoreCase("notlike")){
					sq.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*"+swName+"*",  QueryConstants.LIKE, false));
					comparator = 9;
				} 
				String resCriteria = RelationalAPI.getInstance().getSelectSQL(sq);
				// The first entry carries no logOperator, so the fragment starts with a bare
				// condition and later entries are joined by "and" or "or".
				if (logicalOperator.trim().equalsIgnoreCase("and")) {
					criteria +="and ";
				}
				else if (logicalOperator.trim().equalsIgnoreCase("or")) {
					criteria +="or ";
				}				
				if (comparator == 8){    //Criteria.In_Comparator
					criteria += " Resource.RESOURCE_ID IN ( "+ resCriteria +" ) ";
				}
				else 	{						//Criteria.NOT_IN_Comparator
					criteria += " Resource.RESOURCE_ID NOT IN ( "+ resCriteria +" ) ";
				}                            
			}
		}
                catch (Exception e) {
                    SyMLogger.error(logger, "InvSoftwareAuditViewController", "getVariableVale", "Exception occurred while constructing criteria for comptuer with/without specific software report .. ", e);
                }                 
            }
            return criteria;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "constructMultipleSWSubQuery", "Exception occurred while constructing Multiple SW SubQuery ", e);
        }
        return "";
    }

    /*
     * This method fetches the uninstall string for given softwarename n version
     * @param: software name to e searched, version 
     * @returns: uninstall string , null in case not found
     */
    public static String getUninsStringForSWVersion(String softwareName, String swVer,Integer startIndex, Integer limit,Long technicianID) throws Exception{
        String uninstallStr = null;
        try{
            SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName, QueryConstants.EQUAL,false);
            Criteria criteria1 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), swVer, QueryConstants.EQUAL,false);
            Join join1 = new Join("InvSW","InvSWInstalled",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.LEFT_JOIN);
            query.setCriteria(criteria.and(criteria1));
            query.addJoin(join1);
            Column col1= new Column("InvSW","SOFTWARE_ID");
            col1.setColumnAlias("InvSW.SOFTWARE_ID");
            query.addSelectColumn(col1);
            query.addSelectColumn(new Column("InvSWInstalled","UNINSTALL_STRING"));
	    query.setCriteria(criteria.and(criteria1));
	    query = checkAndAddScopeCriteria(query, technicianID, "InvSW", "SOFTWARE_ID");
            query.setRange(new Range(startIndex,limit));
            Connection c = null;
            DataSet ds = null;
            try{
                //get uninstall string
                c = RelationalAPI.getInstance().getConnection();
                ds=RelationalAPI.getInstance().executeQuery(query, c);
                // Only the first row of the requested range is read. A row where the left join
                // found no uninstall string leaves the result null.
                if (ds.next()) {
                    if(ds.getString("UNINSTALL_STRING")!=null)
                        uninstallStr = ds.getString("UNINSTALL_STRING");
                }
            }finally{
                try{
                    if(ds!=null){
                        ds.close();
                    }
                    if(!c.isClosed()){
                        c.close();
                    }
                }catch(Exception exc){
                    softwareDeploymentLogger.log(Level.WARNING, "Exception while getting unins string for software name:: {0} ,version:: {1}  ", new Object[] {softwareName, swVer});
                }
            }
        }catch(Exception ex){
            // Failures are logged and give a null result; nothing is rethrown despite the throws
            // clause.
            softwareDeploymentLogger.log(Level.WARNING, "Exception while getting uninstall string for software name:: {0} ,version:: {1}  ", new Object[] {softwareName, swVer});
        }
        return uninstallStr;
    }

     /*
     * This method fetches the silent switch for given software name and version
     * @param: swName - software name, swVersion - software version
     * @returns: silent switch
     */
    public static String getSilentSwitch(String swName, String swVersion,String searchChar,Integer startIndex, Integer limit,Long technicianID) {
        String silentSwitch = null;
        DataObject dobj = null;
        try {
            softwareDeploymentLogger.log(Level.FINEST, "Get silent switch for software name:: {0} ,version:: {1}  ", new Object[]{swName, swVersion});
            SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
            Join join = new Join("InvSW", "InvSWSwitches", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.LEFT_JOIN);
            query.addJoin(join);
            Criteria nameCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName, QueryConstants.EQUAL);
            Criteria versionCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), swVersion, QueryConstants.EQUAL);
            // This is a prefix match on the switch that ignores case. Because it tests a column of
            // the left-joined table, software with no switch row yields no rows and therefore a
            // null result.
            Criteria filterCri = new Criteria(Column.getColumn("InvSWSwitches", "SILENT_SWITCH"),searchChar+"*",QueryConstants.LIKE,false);
            Criteria criteria = nameCriteria.and(versionCriteria);
	    criteria = criteria.and(filterCri);
            query.setCriteria(criteria);
	    query = checkAndAddScopeCriteria(query, technicianID, "InvSW", "SOFTWARE_ID");
            query.setRange(new Range(startIndex, limit));
            query.addSelectColumn(new Column("InvSW", "SOFTWARE_ID"));
            query.addSelectColumn(new Column("InvSWSwitches", "SOFTWARE_ID"));
            query.addSelectColumn(new Column("InvSWSwitches", "SILENT_SWITCH"));
            dobj = SyMUtil.getPersistence().get(query);
            if (dobj != null && !dobj.isEmpty()) {
                // Only the first switch row is returned, even when the range holds several.
                Row row = dobj.getRow("InvSWSwitches");
                if (row != null) {
                    silentSwitch = (String) row.get("SILENT_SWITCH");
                }
            }
        } catch (Exception e) {
            softwareDeploymentLogger.log(Level.WARNING, "Exception while getting silent switch for software name:: {0} ,version:: {1}  ", new Object[]{swName, swVersion});
            softwareDeploymentLogger.log(Level.WARNING,"",e);
        } 
        softwareDeploymentLogger.log(Level.FINEST, "silent switch ::{0}", new Object[]{silentSwitch});
        return silentSwitch;
    }

     /**
      * Returns the query without running it. The inner join limits names to software installed
      * somewhere, and DISTINCT collapses the one row per installation into one row per name.
      */
     public static SelectQuery getSoftwareName(String searchChar, Integer startIndex, Integer limit,Long technicianID) {
        SelectQuery softwareDetailsQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        Join invswJoin = new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN);
        
        softwareDetailsQuery.addJoin(invswJoin);
	Criteria criteria = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 1, QueryConstants.EQUAL);
        // Prefix search on the name, ignoring case.
        criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),searchChar+"*", QueryConstants.LIKE,false));
        softwareDetailsQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
        softwareDetailsQuery.addSortColumn(new SortColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"), true));
        softwareDetailsQuery.setCriteria(criteria);
        softwareDetailsQuery = checkAndAddScopeCriteria(softwareDetailsQuery, technicianID, "InvSW", "SOFTWARE_ID");
        softwareDetailsQuery.setDistinct(true);
        softwareDetailsQuery.setRange(new Range(startIndex, limit));
        return softwareDetailsQuery;
    }

      public static SelectQuery getSoftwareVersion(String swName,String searchChar, Integer startIndex, Integer limit,Long technicianID) {
        SelectQuery softwareDetailsQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        Join invswJoin = new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN);
        softwareDetailsQuery.addJoin(invswJoin);
        softwareDetailsQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 1, QueryConstants.EQUAL);
        // These version values are kept out of the list.
        String[] junkVal = new String[]{"-","--","",null};
	criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),swName,QueryConstants.EQUAL));
	criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"),junkVal, QueryConstants.NOT_IN));
	criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"),searchChar+"*", QueryConstants.LIKE,false));
        softwareDetailsQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
        softwareDetailsQuery.addSortColumn(new SortColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"), true));
        softwareDetailsQuery.setCriteria(criteria);
        softwareDetailsQuery = checkAndAddScopeCriteria(softwareDetailsQuery, technicianID, "InvSW", "SOFTWARE_ID");
        softwareDetailsQuery.setDistinct(true);
        softwareDetailsQuery.setRange(new Range(startIndex, limit));
        return softwareDetailsQuery;
    }

     /**
      * The scope restriction applies only to a non-null technician who does not manage all
      * computers, and only outside MSP mode. It ANDs onto the criteria already on the query, so
      * callers must set their own criteria first; a later setCriteria would drop the scope.
      */
     private static SelectQuery checkAndAddScopeCriteria(SelectQuery query, Long technicianID, String joinTableName, String joinColumnName) {
        Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        Criteria scopeCriteria = null;

        if(!isAdmin && !isMSP && technicianID != null) {
            Criteria criteria = query.getCriteria();
            query.addJoin(new Join(joinTableName, "InvTechSWSummary", new String[]{joinColumnName}, new String[]{"SOFTWARE_ID"}, Join.LEFT_JOIN));
            // Requiring TECH_ID on the left-joined table drops software that has no summary row
            // for this technician.
            scopeCriteria = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, QueryConstants.EQUAL);
            criteria = (criteria != null) ? criteria.and(scopeCriteria) : scopeCriteria;
            query.setCriteria(criteria);
        }
        return query;
    }

     /*
    * It returns if any approval waiting or approval failed exclusion request for prohibited sw exists
    * @returns true / false 
    */
    public boolean toShowProhibitSWAlert() {
        try {
            String tablename = "InvSWProhibitedExcReq";
            SelectQuery query = new SelectQueryImpl(new Table(tablename));
            ArrayList columnList = new ArrayList();
            columnList.add(new Column(tablename, "*"));
            query.addSelectColumns(columnList);
            
            Criteria failedCrit = new Criteria(Column.getColumn(tablename, "PSW_APPROVAL_STATUS"), Integer.valueOf(4), QueryConstants.EQUAL);
            Criteria approvalWaitingCrit = new Criteria(Column.getColumn(tablename, "PSW_APPROVAL_STATUS"), Integer.valueOf(3), QueryConstants.EQUAL);

            failedCrit = failedCrit.or(approvalWaitingCrit);
            query.setCriteria(failedCrit);
            
            DataObject resultDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
            // Any row with status 3 or 4 is enough; the row contents are not used.
            if (!resultDO.isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            InvSWUtils.logger.log(Level.SEVERE, "Exception while getting approval waiting task details", e);
        }

        // An error answers true, so the alert is shown when the state cannot be read.
        return true;
    }

    /* method to get the formatted software name
     */
    public static String getNormalizedSoftwareName(String softwareName) {
        try {
             // A null name is returned unchanged. On any exception the input is also returned as
             // given.
             if(softwareName == null) {
                 return softwareName;
             }
            // The match is greedy, so everything from the first opening bracket to the last
            // closing one of the same kind is removed. For example, "A (x) B (y)" becomes "A ".
            String normalizedSoftwareName = softwareName.replaceAll("(\\(.*\\))|(\\[.*\\])", "");
            // Each whitespace, each hyphen and the end of the name become two spaces. That way
            // every token, including the last, still has a space on each side after the
            // neighbouring token's match has used one up.
            normalizedSoftwareName = normalizedSoftwareName.replaceAll("\\s|-|$","  ");
            // This drops whole tokens made only of non-letters, or of x/X/v/V mixed with
            // non-letters. For "Foo 2.0 x64", the padded "Foo  2.0  x64  " loses " 2.0 " and " x64
            // ", and the last two steps then leave "Foo".
            normalizedSoftwareName = normalizedSoftwareName.replaceAll("\\s([^a-zA-Z\\s]|x|X|v|V)+\\s", "");
            normalizedSoftwareName = normalizedSoftwareName.replaceAll("\\s+"," ");
            return normalizedSoftwareName.trim();
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getNormalizedSoftwareName", "Exception While getting the Normalized Software Name ", e);
            return softwareName;
        }
    }

}
