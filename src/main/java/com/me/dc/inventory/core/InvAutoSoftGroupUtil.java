package com.me.dc.inventory.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.general.UtilAccessAPI;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Query and state helpers for vendor discovery and automatic software grouping. Every method is
 * static except createCriteria and its two helpers, which need an instance.
 */
public class InvAutoSoftGroupUtil {

    private static Logger logger = Logger.getLogger("SoftwareGroupLogger");
    private static String sourceClass = "InvAutoSoftGroupUtil";

    /**
     * Fetches a page of inventory software along with its manufacturer,
     * filtered by the given criteria and sorted by software name.
     * 
     * @param criteria
     * @param offset
     * @param limit
     * @return
     */
    public static DataObject getInventorySoftware(Criteria criteria, int offset, int limit) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        Join invSwJoin = new Join("InvSW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN);
        // The Range start is offset plus one, so offset 0 with limit 50 asks for the page starting
        // at row 1, capped at 50 rows.
        Range searchRange = new Range((offset + 1), limit);

        selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
        selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
        selectQuery.addJoin(invSwJoin);
        selectQuery.setRange(searchRange);
        selectQuery.setCriteria(criteria);
        // A fixed sort on the name keeps successive pages in the same order, so paging by offset
        // neither repeats nor skips rows.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"), Boolean.TRUE));

        DataObject softwareDO = null;
        try {
            softwareDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            // Any failure is logged with only its message, and null is returned, so callers must
            // check for null.
            logger.log(Level.INFO, ex.getMessage());
        }
        return softwareDO;
    }

    /**
     * Builds the query that matches inventory manufacturer names against
     * vendor search values, grouped by vendor
     * 
     * @param offset
     * @param limit
     */
    private static SelectQuery getVendorDiscoveryQuery(Integer offset, Integer limit) {
        SelectQuery vendorSearchQuery = new SelectQueryImpl(Table.getTable("InvManufacturer"));

        // This inner join keeps only manufacturers that have software, and it is also what lets
        // the DETECTED_TIME window added by getVendorDiscoveryQueryWithAutoTime reference InvSW.
        Join invSwJoin = new Join("InvManufacturer", "InvSW", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN);
        Join vendorJoin = new Join("SCVendorSearchValue", "SCVendor", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN);
        Column manufacturerName = Column.getColumn("InvManufacturer", "MANUFACTURER_NAME");
        Column searchValue = Column.getColumn("SCVendorSearchValue", "SEARCH_VALUE");
        Column vendorIDColumn = Column.getColumn("SCVendorSearchValue", "VENDOR_ID");
        Column vendorNameColumn = Column.getColumn("SCVendor", "VENDOR_NAME");
        Criteria vendorSearchCriteria = new Criteria(manufacturerName, searchValue, QueryConstants.LIKE, false);
        // Manufacturers are matched to vendors by a LIKE of the manufacturer name against each
        // stored search value, not by an id.
        Join vendorSearchJoin = new Join("InvManufacturer", "SCVendorSearchValue", vendorSearchCriteria, Join.INNER_JOIN);
        List<GroupByColumn> groupByColumnList = new ArrayList<>();
        GroupByColumn vendorIDGroup = new GroupByColumn(vendorIDColumn, false);
        GroupByColumn vendorNameGroup = new GroupByColumn(vendorNameColumn, false);
        groupByColumnList.add(vendorIDGroup);
        groupByColumnList.add(vendorNameGroup);
        // Grouping on vendor id and name returns each vendor once, even when several manufacturers
        // or software rows match its search values.
        GroupByClause groupByClause = new GroupByClause(groupByColumnList);
        Range invSWRange = new Range((offset + 1), limit);
        // A stable order on vendor id keeps offset-based pages consistent between calls.
        SortColumn sortColumn = new SortColumn(vendorIDColumn, false);
        vendorSearchQuery.setRange(invSWRange);
        vendorSearchQuery.addJoin(invSwJoin);
        vendorSearchQuery.addJoin(vendorSearchJoin);
        vendorSearchQuery.addJoin(vendorJoin);
        vendorSearchQuery.addSelectColumn(vendorIDColumn);
        vendorSearchQuery.addSelectColumn(vendorNameColumn);
        vendorSearchQuery.setGroupByClause(groupByClause);
        vendorSearchQuery.addSortColumn(sortColumn);
        return vendorSearchQuery;
    }
    
    public static SelectQuery getVendorDiscoveryQueryWithAutoTime(Integer offset, Integer limit){
        return getVendorDiscoveryQueryWithAutoTime(offset,limit,false);
    }

    public static SelectQuery getVendorDiscoveryQueryWithAutoTime(Integer offset, Integer limit, boolean isFirstTime) {
        SelectQuery query = getVendorDiscoveryQuery(offset, limit);
        String scheduleName = "InvVendorDiscoveryScheduler";
        Criteria timeCriteria = getInvSoftTimeCriteria(isFirstTime, scheduleName);
        // This replaces any criteria on the query; the query built above has none of its own.
        query.setCriteria(timeCriteria);

        return query;
    }

    /**
     * Builds the window fromTime < DETECTED_TIME <= toTime. With no fromTime, everything detected
     * up to toTime matches.
     */
    public static Criteria getInvSoftTimeCriteria(boolean isFirstTime, String scheduleName) {
        Long fromTime;
        Long toTime;
        Criteria criteria;

        Map<String, Long> timeFilter = getSoftFilterTime(isFirstTime, scheduleName);
        fromTime = timeFilter.get("fromTime");
        toTime = timeFilter.get("toTime");

        // The upper bound is inclusive, and the next run's lower bound is exclusive, so a row
        // stamped exactly at the boundary is taken once.
        Criteria toTimeCriteria = new Criteria(Column.getColumn("InvSW", "DETECTED_TIME"), toTime, QueryConstants.LESS_EQUAL);

        if (fromTime != null) {
            Criteria fromTimeCriteria = new Criteria(Column.getColumn("InvSW", "DETECTED_TIME"), fromTime, QueryConstants.GREATER_THAN);
            criteria = fromTimeCriteria.and(toTimeCriteria);
        } else {
            criteria = toTimeCriteria;
        }

        return criteria;
    }

    public static Map<String, Long> getSoftFilterTime(boolean isFirstTime, String scheduleName) {
        String sourceMethod = "getSoftFilterTime";
        Map<String, Long> fromToTime = new HashMap<>();
        // The end of the window is read once, before the start time is looked up, so one run uses
        // a single fixed upper bound.
        Long toTime = SyMUtil.getCurrentTimeInMillis();
        try {
            Long startTime = null;
            if (isFirstTime) {
                //first time, it's will discover all data available in the table
                startTime = null;
            } //if it's scheduler itself, that would be depended upon the particular start time
            else if (scheduleName.equalsIgnoreCase("InvVendorDiscoveryScheduler")) {
                // A null start time leaves the window open below. That happens on a first run, for
                // an unknown schedule name, or when the previous run did not succeed.
                startTime = getVendorDiscoveryStartTime();
            } else if (scheduleName.equalsIgnoreCase("InvAutoSoftGroupScheduler")) {
                startTime = getSoftGroupingStartTime();
            }
            fromToTime.put("fromTime", startTime);
            fromToTime.put("toTime", toTime);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in getting start and end schedule time", ex);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Params : isFirstTime: {0}, scheduleName: {1}, fromToTime: {2}", new Object[]{isFirstTime, scheduleName, fromToTime.toString()});
        }

        return fromToTime;
    }

    /**
     * Returns the start time of the last vendor discovery run, but only when its status is
     * "success" (any case). Otherwise it returns null, so the next run rescans from the beginning.
     */
    public static Long getVendorDiscoveryStartTime() {
        ArrayList<String> paramList = new ArrayList<>();
        paramList.add("VENDOR_DISCOVERY_STATUS");
        paramList.add("VENDOR_DISCOVERY_START");
        HashMap<String, String> paramMap = com.adventnet.sym.server.inventory.InvDBUtil.getInvParameters(paramList);
        String status = paramMap.get("VENDOR_DISCOVERY_STATUS");//EndTime not considered
        String startString;
        if (status != null && status.equalsIgnoreCase("success")) {
            startString = paramMap.get("VENDOR_DISCOVERY_START");
        } else {
            startString = null;
        }
        
        // Long.valueOf throws NumberFormatException on a non-numeric value; in getSoftFilterTime
        // that is caught and logged.
        return (startString != null) ? Long.valueOf(startString) : null;

    }

    /**
     * Same rule as getVendorDiscoveryStartTime, applied to the auto-group run parameters.
     */
    public static Long getSoftGroupingStartTime() {
        ArrayList<String> paramList = new ArrayList<>();
        paramList.add("AUTO_GROUP_STATUS");
        paramList.add("AUTO_GROUP_START");
        HashMap<String, String> paramMap = com.adventnet.sym.server.inventory.InvDBUtil.getInvParameters(paramList);
        String status = paramMap.get("AUTO_GROUP_STATUS");//EndTime not considered
        String startString;
        if (status != null && status.equalsIgnoreCase("success")) {
            startString = paramMap.get("AUTO_GROUP_START");
        } else {
            startString = null;
        }
        
        return (startString != null) ? Long.valueOf(startString) : null;

    }

    /**
     * Removes group relations for software whose vendor was updated strictly after
     * crawlerUpdatedTime. Exceptions propagate to the caller.
     */
    public static void deleteUpdatedVendorSoftwareRel(Long crawlerUpdatedTime) throws Exception {
        String sourceMethod = "deleteUpdatedVendorSoftwareRel";
        DeleteQuery deleteQuery = new DeleteQueryImpl("SoftwareGroupRel");

        // Inner joins limit the delete to relations whose software, application and vendor rows
        // all exist.
        Join softwareJoin = new Join("SoftwareGroupRel", "SCSoftware", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN);
        Join appJoin = new Join("SCSoftware", "SCApplication", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, Join.INNER_JOIN);
        Join vendorJoin = new Join("SCApplication", "SCVendor", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN);

        deleteQuery.addJoin(softwareJoin);
        deleteQuery.addJoin(appJoin);
        deleteQuery.addJoin(vendorJoin);

        Criteria updateTimeCriteria = new Criteria(Column.getColumn("SCVendor", "UPDATED_TIME"), crawlerUpdatedTime, QueryConstants.GREATER_THAN);
        deleteQuery.setCriteria(updateTimeCriteria);
        SyMUtil.getPersistence().delete(deleteQuery);
        SyMLogger.info(logger, sourceClass, sourceMethod, "Vendor Software Rel greater than {0} has been deleted.", new Object[]{DateTimeUtil.longdateToString(crawlerUpdatedTime, "yyyy-MM-dd HH:mm:ss")});

    }

    /**
     * Loads a group row with its criteria relations, criteria and pattern. tablePKColumn must hold
     * the group id, because it is joined to SCGroupCriteriaRel.GROUP_ID.
     */
    public static DataObject getCriteriaDO(String tableName, String tablePKColumn, String filterColumn, Long filterID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(null, "*"));

        // All three joins are inner, so a group missing criteria or a pattern comes back as an
        // empty DataObject.
        Join criteriaRelJoin = new Join(tableName, "SCGroupCriteriaRel", new String[]{tablePKColumn}, new String[]{"GROUP_ID"}, Join.INNER_JOIN);
        Join criteriaJoin = new Join("SCGroupCriteriaRel", "SCGroupCriteria", new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, Join.INNER_JOIN);
        Join criteriaPatternJoin = new Join("SCGroupCriteriaRel", "SCGroupCriteriaPattern", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN);
        Criteria criteria = new Criteria(Column.getColumn(tableName, filterColumn), filterID, QueryConstants.EQUAL);

        query.addJoin(criteriaRelJoin);
        query.addJoin(criteriaJoin);
        query.addJoin(criteriaPatternJoin);

        query.setCriteria(criteria);
        return SyMUtil.getReadOnlyPersistence().get(query);
    }
 
    /**
     * *** NOTE ***
     * Consider,criteria_id: 1,2,3,4,5
     * criteria_pattern: "1 and 2 or 3 and (4 or 5)"<br>
     * Criteria_pattern represent bracket(()) and condition(and/or).
     * 
     * <p>
     * To create criteria pattern
     * 
     * <p>
     * <Strong>e.g.,</Strong>criteria_id: 1,2
     * criteria_pattern:"1 and 2"
     * 
     * <p> Convert criteria_pattern to combination string as,
     * pattern1 = "(1 and 2)" <br> 
     * pattern2 = "1 and 2"
     * comStr = [pattern1, pattern2]<br>
     * 
     * After creating Iterate comStr, Now comStr length is 2 greater than 1.
     * w- location of word.
     * 
     * <strong>case1: (pattern1 = "(1 and 2)")</strong>
     *  <br>1. pattern1 = "(1 and 2)"
     * <br>2. patterns[] = [pattern1,and,2]
     * <br>3. patterns[0] contains first location of "(" - 1
     * <br>4. patterns[patterns.length-1] contains first location of ")" - 1
     * <br>5. criteria1, criteria2 is created
     * <br>6. merge pattern using criteria1,criteria2 pattern[1](logical operator)
     * <br> And assign the merge pattern index of criteria1
     * <br>7.Get subset of pattern
     * <br>  i.e. substring of res is contains from opening bracket to close bracket
     * <br>8.criteria_pattern converted to string based on condition imposed on index of criteria
     * <br>9.Recall method createCriteria based on condition 
     * <br>10.Finally got one criteria.
     * 
     * <strong>case2: (pattern2 = "1 and 2")</strong>
     * <br>Normal operation perform, It did not need to re-create criteria pattern.
     * 
     * @param pattern
     * @param criteriaList
     * @return
     */
    public Criteria createCriteria(String pattern, ArrayList<Criteria> criteriaList) {
        // Criterion numbers in the pattern are 1-based indexes into criteriaList. The list is
        // modified in place: a merged criteria overwrites the left slot.
        String sourceMethod = "createCriteria()";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria pattern : {0}, criteriaList size : {1}", new Object[]{pattern, criteriaList.size()});
        String subString = "";
        Integer criteriaSize = criteriaList.size();
        if (criteriaSize > 1) {
            // Tokens are split on single spaces, so a bracketed pair must be written "(1 and 2)":
            // brackets attached to the numbers, operator between spaces.
            String[] strings = pattern.split(" ");
            int size = strings.length;

            int left = 0, right = 0;
            String logicalOperator = "";

            for (int i = 0; i < size; i++) {
                // Only the first bracketed pair found is merged per call, and the method then
                // recurses on the shortened pattern. For "((1 and 2) or 3)", the first pass merges
                // 1 and 2 into slot 1, giving "(1 or 3)"; the second pass gives "1", and the
                // result is slot 1.
                if (strings[i].contains("(") && strings[i + 2].contains(")")) {
                    int lt = getFirstInt(strings[i]);//case 1 entry point.
                    if (lt != -1) {
                        left = lt;
                        int rt = getFirstInt(strings[i + 2]);
                        if (rt != -1) {
                            right = rt;
                            logicalOperator = strings[i + 1];
                            Criteria criteria = mergeCriteria(criteriaList.get(left - 1), criteriaList.get(right - 1), logicalOperator);
                            criteriaList.set(left - 1, criteria);
                            subString = "(" + left + " " + logicalOperator + " " + right + ")";
                            // String.replace swaps every occurrence of the bracketed pair for the
                            // left number.
                            pattern = pattern.replace(subString, String.valueOf(left));
                            return createCriteria(pattern, criteriaList);
                        }
                    }
                }
            }
            // With no bracketed pair left, the first two criteria after the last opening bracket
            // (or of the whole pattern) are merged into the left slot, so "1 and 2 or 3" is read
            // left to right as "(1 and 2) or 3".
            int start = 0;
            for (int i = 0; i < size; i++) {
                if (strings[i].contains("(")) {
                    start = i;
                }
            }
            if (start + 2 < size) {
                left = getFirstInt(strings[start]);
                right = getFirstInt(strings[start + 2]);
                criteriaList.set(left - 1, mergeCriteria(criteriaList.get(left - 1), criteriaList.get(right - 1), strings[start + 1]));
                List<String> tokens = new ArrayList<>(List.of(strings));
                tokens.subList(start + 1, start + 3).clear();
                return createCriteria(String.join(" ", tokens), criteriaList);
            }
        }
        //case 2 (subString ="");
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Final criteria : {0}", new Object[]{criteriaList.get(0).toString()});
        // With one criterion, or once every criterion is merged, the first slot is the result. An
        // empty list makes get(0) throw.
        return criteriaList.get(0);
    }

    /**
     * This method is used to toString character string by character and
     * convert the String (numeric) to int
     * (Here we are getting string as "(1" and "2)" So call the method to the
     * string. And it returns the int char by char)
     *
     * @param string
     */
    private int getFirstInt(String string) {
        // Returns the number formed by the first run of characters that have a numeric value, or
        // -1 if none does; "(2" gives 2 and "12)" gives 12.
        char[] chars = string.toCharArray();
        int value = -1;
        for (char ch : chars) {
            int in = Character.getNumericValue(ch);
            if (in != -1) {
                value = (value == -1) ? in : value * 10 + in;
            } else if (value != -1) {
                break;
            }
        }
        return value;

    }

    /**
     * This method used to merge the criteria. Param is left, right Criteria and
     * Logical operator
     *
     * @param left
     * @param right
     * @param operator
     * @return criteria
     */
    private Criteria mergeCriteria(Criteria left, Criteria right, String operator) {
        Criteria criteria = null;
        // The operator is matched case-sensitively, so only "AND", "and", "OR" and "or" are
        // recognised.
        switch (operator) {
            case "AND":
                criteria = left.and(right); //For AND operator
                break;

            case "OR":
                criteria = left.or(right);//For OR operator
                break;

            case "and":
                criteria = left.and(right); //For AND operator
                break;

            case "or":
                criteria = left.or(right);//For OR operator
                break;
        }
        return criteria;
    }

    public static boolean isVendorDiscovered() throws Exception {
        int count = DBUtil.getRecordCount("SCVendorDiscovery", "VENDOR_ID", null);
        // Discovery counts as done once SCVendorDiscovery holds any row.
        return count != 0;
    }

    public static void updateVendorUpdatedTime() {
        String sourceMethod = "updateVendorUpdatedTime";
        try {
            Long lastVendorUpdatedTime = (Long) DBUtil.getMaxOfValue("SCVendor", "UPDATED_TIME", null);
            // An empty SCVendor table yields null, and the stored parameter keeps its previous
            // value.
            if (lastVendorUpdatedTime != null) {
                SyMUtil.updateSyMParameter("LAST_VENDOR_UPDATE_TIME", lastVendorUpdatedTime.toString());
                SyMLogger.info(logger, sourceClass, sourceMethod, "LAST_VENDOR_UPDATE_TIME = " + lastVendorUpdatedTime.toString() + " - System param updated.");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating LAST_VENDOR_UPDATE_TIME of softwareCatalog DB. ", ex);
        }
    }

    public static List getEligibleVendors(Criteria criteria) {
        String sourceMethod = "getEligibleVendors()";
        List list = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SCVendor"));

            // The left join plus the null VENDOR_ID test selects vendors that have no discovery
            // row yet.
            Join discoveryJoin = new Join("SCVendor", "SCVendorDiscovery", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.LEFT_JOIN);
            Criteria nullCriteria = new Criteria(Column.getColumn("SCVendorDiscovery", "VENDOR_ID"), null, QueryConstants.EQUAL);

            query.addSelectColumn(Column.getColumn("SCVendor", "VENDOR_ID"));
            query.addJoin(discoveryJoin);

            // The caller's criteria, when given, narrows this set further and never widens it.
            criteria = (criteria == null) ? nullCriteria : nullCriteria.and(criteria);
            query.setCriteria(criteria);
            DataObject updatedVendorDO = null;
            try {
                updatedVendorDO = SyMUtil.getPersistence().get(query);
            } catch (DataAccessException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in getEligibleVendors()", ex);
            }

            if (updatedVendorDO != null) {
                Iterator iterator = updatedVendorDO.getRows("SCVendor");
                list = DBUtil.getColumnValuesAsList(iterator, "VENDOR_ID");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in getEligibleVendors()", ex);
        }

        // Any failure leaves the list empty, so callers see zero vendors rather than an exception.
        SyMLogger.info(logger, sourceClass, sourceMethod, "Eligible Vendor count to be processed for Discovery of crawler updated vendors : " + list.size());
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Eligible Vendors to be processed for Discovery of crawler updated vendors : " + list.toString());
        return list;
    }

    public static Integer getManufacturerCount() {
        String sourceMethod = "getManufacturerCount()";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvManufacturer"));
        Join invSwJoin = new Join("InvManufacturer", "InvSW", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN);
        Column manufacturerColumn = Column.getColumn("InvManufacturer", "MANUFACTURER_ID");
        // Counts distinct manufacturers with software detected in the current non-first-time
        // vendor discovery window.
        Criteria timeCriteria = InvAutoSoftGroupUtil.getInvSoftTimeCriteria(false, "InvVendorDiscoveryScheduler");
        selectQuery.addSelectColumn(manufacturerColumn.distinct().count());
        selectQuery.addJoin(invSwJoin);
        selectQuery.setCriteria(timeCriteria);

        int count = -1; //stays -1 if the count query fails
        try {
            count = DBUtil.getRecordCount(selectQuery);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting vendor discovery limit count.", ex);
        }
        return count;
    }

    public static boolean isSoftwareCatalogSynced() {
        String sourceMethod = "isSoftwareCatalogSynced()";
        boolean syncStatus = false;
        int recordCount;
        try {
            recordCount = DBUtil.getRecordCount("SCVendor", "VENDOR_ID", null);
            // Any vendor row means the catalog is treated as synced; a failed count reports false.
            syncStatus = recordCount > 0;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting SoftwareCatalog Sync status", ex);
        }
        return syncStatus;
    }

    /**
     * Reads the inv.autoSoftGroup.enable switch; the feature is enabled unless
     * the value is explicitly "false" or cannot be read.
     * @return boolean isFeatureEnabled
     */
    public static boolean isFeatureEnabled() {
        try {
            UtilAccessAPI utilAccessAPI = (UtilAccessAPI) ApiFactoryProvider.getImplClassInstance("DM_UTIL_ACCESS_API_CLASS");
            String featureEnabled = utilAccessAPI.getSecret("inv.autoSoftGroup.enable");
            return featureEnabled == null || !featureEnabled.equalsIgnoreCase("false");
        } catch (Exception exception) {
            // An UnsupportedOperationException is not logged. Every failure, logged or not, still
            // falls through to true.
            Boolean isUnsupportedOperation = exception instanceof UnsupportedOperationException;
            if(!isUnsupportedOperation) {
                logger.log(Level.WARNING, "Exception while getting inv.autoSoftGroup.enable from Productresource.prop", exception);
            }
        }
        return true;
    }

}
