/*
 * Collects counts about agent add-ons and publishes them as one JSON string under the
 * ME_AGENT_DETAILS property. getTrackerProperties calls meAgentDetails. That method reads the
 * AddOns table, maps each add-on id to a custom name and a minimum version through
 * METrackerMeAgentConstants, and runs grouped count queries over ManagedComputer joined with the
 * agent status, Computer and AgentContact tables. Each query helper opens and closes its own
 * connection, logs any failure and rethrows it wrapped. The exception is
 * getMEAddonManagedComputer, which returns 0 instead. The only state kept between calls is the
 * Properties field, which each call replaces once it holds entries.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class METrackerMeAgentImpl implements MEDCTracker {

    /**
     * Holds the result of the latest getTrackerProperties call and is handed back to the caller as
     * the same instance, so a later call starts a new instance rather than clearing this one.
     */
    private Properties meAgentTrackerProps = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "METrackerMeAgentImpl";
    
    /**
     * On any exception, the returned Properties has no ME_AGENT_DETAILS entry. The field is either
     * the fresh instance made below or was already empty, so a failed run never returns stale
     * data.
     */
    @Override
    public Properties getTrackerProperties() {
        try {

            // The customer id is only written to the log; it does not filter any of the queries
            // below.
            Long customerID;
            if(CustomerInfoUtil.getInstance().isMSP())
                customerID = -1L;
            else
                customerID = CustomerInfoUtil.getInstance().getCustomerId();

            SyMLogger.info(logger, sourceClass, "getProperties", "MeAgentImpl implementation starts... " +customerID);
            // Swapping in a new instance, rather than clearing the old one, leaves the Properties
            // object returned by the previous call unchanged.
            if (!meAgentTrackerProps.isEmpty()) {
                meAgentTrackerProps = new Properties();
            }

            // Any exception from meAgentDetails skips the setProperty call and falls through to
            // the catch, so partial JSON is never stored.
            JSONObject jsonObject = meAgentDetails();
            meAgentTrackerProps.setProperty("ME_AGENT_DETAILS", jsonObject.toString());
            SyMLogger.info(logger, sourceClass, "getTrackerProperties", "MeAgentImpl Summary : " + jsonObject);

            SyMLogger.info(logger, sourceClass, "getTrackerProperties", "MeAgentImpl implementation ends...");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getTrackerProperties", "Exception : ", e);
        }
        return meAgentTrackerProps;
    }

    /**
     * Builds the payload in three parts. The install, upgrade and uninstall buckets are keyed by
     * short codes. BC holds the download failure and crash counts, and TC holds the managed
     * computer count. Every bucket missing from the query result falls back to
     * defaultMeTrackAddonMap, so each of the twelve status keys is always present, with a zero per
     * supported add-on.
     */
    protected JSONObject meAgentDetails() throws Exception {
        
        // Template of custom add-on name to 0 for every supported add-on. It is cloned as the
        // starting point for each bucket and used directly as the fallback for buckets with no
        // rows.
        HashMap defaultMeTrackAddonMap = new HashMap();

        for (String addons : METrackerMeAgentConstants.SUPPORTED_ADDONS.keySet()) {
            defaultMeTrackAddonMap.put(METrackerMeAgentConstants.SUPPORTED_ADDONS.get(addons), 0);
        }
        // Id to name for every row in AddOns except the one named Security; see
        // getApplicableAddons.
        HashMap<Long, String> addonNames = getApplicableAddons();
        HashMap<Long, String> addonCustomNameMap = new HashMap();
        HashMap<Long, Long> addonVersionMap = new HashMap();
        JSONObject meAgentTrackerJSON = new JSONObject();

        //Map for applicable add-ons.
        for (Long addonID : addonNames.keySet()) {
            // An add-on whose name is not a key of SUPPORTED_ADDONS maps to null here, and so does
            // its version on the next line.
            addonCustomNameMap.put(addonID, METrackerMeAgentConstants.SUPPORTED_ADDONS.get(addonNames.get(addonID)));
            // The version is the numeric threshold compared against the dot-stripped agent version
            // in the queries. Only ids present in this map are counted by those queries.
            addonVersionMap.put(addonID, METrackerMeAgentConstants.SUPPORTED_ADDONS_VERSION.get(addonCustomNameMap.get(addonID)));
        }
        
        // Status and remarks filters are passed as null, so every status and remark is returned,
        // and the Java side sorts rows into buckets.
        HashMap<String, HashMap> remarksWiseAddonsMap = getAddonWiseInstallAndUpgradeDetails(addonVersionMap, null, null, addonCustomNameMap, defaultMeTrackAddonMap);
        // getOrDefault hands back the same default map instance for every missing key; that is
        // harmless here because the JSON only reads it.
        meAgentTrackerJSON.put("IS", remarksWiseAddonsMap.getOrDefault("IS", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("UPS", remarksWiseAddonsMap.getOrDefault("UPS", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("US", remarksWiseAddonsMap.getOrDefault("US", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("IFCM", remarksWiseAddonsMap.getOrDefault("IFCM", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("IFEF", remarksWiseAddonsMap.getOrDefault("IFEF", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("IFRF", remarksWiseAddonsMap.getOrDefault("IFRF", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("IFPC", remarksWiseAddonsMap.getOrDefault("IFPC", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("UPFEF", remarksWiseAddonsMap.getOrDefault("UPFEF", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("UPFRF", remarksWiseAddonsMap.getOrDefault("UPFRF", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("UPFPC", remarksWiseAddonsMap.getOrDefault("UPFPC", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("UFUF", remarksWiseAddonsMap.getOrDefault("UFUF", defaultMeTrackAddonMap));
        meAgentTrackerJSON.put("UFPC", remarksWiseAddonsMap.getOrDefault("UFPC", defaultMeTrackAddonMap));

        JSONObject binaryCrashJson = new JSONObject();
        //(IFDF -> component binary failed to download)
        HashMap<String, Integer> downloadFailureDetails = getAllFailureDetails(addonVersionMap, null, new String[] {"dc.db.component.failed_to_download"});
        // Only the failed_to_download remark is asked for, so the map holds at most that one key,
        // and 0 is used when no computer matched.
        binaryCrashJson.put("IFDF", downloadFailureDetails.getOrDefault("dc.db.component.failed_to_download", 0));
        // The two crash counts, unlike the other queries, apply no last-contact or add-on version
        // filter.
        binaryCrashJson.put("LBMC", getLatestBuildMeAppCrash());
        binaryCrashJson.put("LBMRM", getLatestBuildMeRegFailureCrash());
        meAgentTrackerJSON.put("BC", binaryCrashJson);
        //Managed Windows Computer Data
        JSONObject windowsCountJsonObject = new JSONObject();
        // Counts computers in the union of two add-on tables whose agent version passes the
        // threshold in getMEAddonManagedComputer.
        windowsCountJsonObject.put("WC", getMEAddonManagedComputer());
        meAgentTrackerJSON.put("TC", windowsCountJsonObject);
        return meAgentTrackerJSON;

    }


    /**
     * Counts ManagedComputer rows with MANAGED_STATUS 61, OS_PLATFORM 1 and
     * MEAGENT_REG_MIGRATION_FAILURE equal to 1, joined through AgentMETrackingDetails. Any failure
     * is logged and rethrown wrapped, which aborts the whole payload.
     */
    private Integer getLatestBuildMeRegFailureCrash() throws Exception {
        try {
        		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			selectQuery.addJoin(new Join("ManagedComputer", "AgentMETrackingDetails", new String[] {
                "RESOURCE_ID"
			}, new String[] {
                "RESOURCE_ID"
			}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] {
                "RESOURCE_ID"
			}, new String[] {
                "RESOURCE_ID"
			}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AgentMETrackingDetails", "MEAGENT_REG_MIGRATION_FAILURE"), 1, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			// The count is delegated to DBUtil with ManagedComputer.RESOURCE_ID as the counted
			// column.
			return DBUtil.getRecordCount(selectQuery, "ManagedComputer", "RESOURCE_ID");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in Class : METrackerMeAgentImpl ::  Method : getLatestBuildMeRegFailureCrash.  Exception is :: ", e);
            throw new Exception(e);
        }
    }
    
    /**
     * Returns remark to the number of distinct computers whose status row has that remark. It
     * applies the same managed-status, platform and 30-day contact filters as the other queries,
     * plus a per-add-on minimum version. Null or empty status and remarks arrays add no filter.
     * Because results are grouped by remark alone, each remark appears once and counts from
     * different add-ons are merged.
     */
    private HashMap<String, Integer> getAllFailureDetails(HashMap<Long, Long> addonVersionMap, int[] status, String[] remarksArr) throws Exception {
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        HashMap<String, Integer> errorDetailMap = new HashMap();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        selectQuery.addJoin(new Join("ManagedComputer", "UESAgentStatusToResource",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Computer",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "AgentContact",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Column remarksColumn = Column.getColumn("UESAgentStatusToResource", "REMARKS");
        // distinct() makes a computer with several matching add-on status rows count once per
        // remark, not once per row.
        Column countColumn = new Column("ManagedComputer", "RESOURCE_ID").distinct().count();
        countColumn.setColumnAlias("FAILURE_COUNT");
        countColumn.setDataType("INTEGER");
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL));
        // agents that contacted the server within the last 30 days
        criteria = criteria.and(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), System.currentTimeMillis() - 2592000000L, QueryConstants.GREATER_EQUAL));
        // Removing the dots turns a dotted agent version into digits, so "11.2.3" becomes "1123"
        // and then 1123 after the cast. That makes it comparable as a number with the add-on's
        // threshold.
        Column versionCouColumn = Column.createFunction("REPLACE", new Object[]{Column.getColumn("UESAgentStatusToResource", "AGENT_VERSION"), ".", ""});
        versionCouColumn.setType(Types.BIGINT);
	versionCouColumn.setDataType("BIGINT");
        Column versionCouColumnCast = Column.createFunction("CAST_AS_INT", new Object[]{versionCouColumn});
        versionCouColumnCast.setType(Types.BIGINT);
	versionCouColumnCast.setDataType("BIGINT");
        Criteria allAddonCriteria = null;
        // Builds one (version >= threshold AND ADD_ON_ID = id) clause per add-on and ORs them. A
        // row therefore passes only if its own add-on's threshold is met, not any add-on's
        // threshold.
        for (Long addonID : addonVersionMap.keySet()) {
            Criteria addonCriteria = new Criteria(versionCouColumnCast, addonVersionMap.get(addonID), QueryConstants.GREATER_EQUAL);
            addonCriteria = addonCriteria.and(new Criteria(Column.getColumn("UESAgentStatusToResource", "ADD_ON_ID"), addonID, QueryConstants.EQUAL));
            allAddonCriteria = (allAddonCriteria != null) ? allAddonCriteria.or(addonCriteria) : addonCriteria;
        }
        if (status != null && status.length > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("UESAgentStatusToResource", "STATUS"), status, QueryConstants.IN));
        }
        if (remarksArr != null && remarksArr.length > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("UESAgentStatusToResource", "REMARKS"), remarksArr, QueryConstants.IN));
        }
        // The add-on clause is ANDed after the optional filters, so it applies alongside the
        // status and remarks filters.
        selectQuery.setCriteria(criteria.and(allAddonCriteria));
        selectQuery.addSelectColumn(remarksColumn);
        selectQuery.addSelectColumn(countColumn);
        List<Column> groupList = new ArrayList();
        groupList.add(remarksColumn);
        selectQuery.setGroupByClause(new GroupByClause(groupList));
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                String remarks = (String) ds.getValue("REMARKS");
                // The count is read back by its alias with the column's type and cast to Integer,
                // which relies on the INTEGER data type set above.
                errorDetailMap.put(remarks, ((Integer) ds.getValue(countColumn.getColumnAlias(), countColumn.getType())));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in Class : METrackerMeAgentImpl ::  Method : getAllFailureDetails.  Exception is :: ", e);
            throw new Exception(e);
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return errorDetailMap;
    }

    /**
     * Returns remark to a map of custom add-on name to count, filled from rows grouped by add-on
     * and remark. A status below 0 disables the status filter. Unlike the other two status
     * queries, it applies no add-on version filter and counts rows rather than distinct computers.
     */
    private HashMap<String, HashMap> getAddonWiseAllFailureDetails(HashMap<Long, String> addonCustomNameMap, HashMap defaultMeTrackAddonMap, int status, String[] remarksArr) throws Exception {
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        HashMap<String, HashMap> errorDetailMap = new HashMap();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        selectQuery.addJoin(new Join("ManagedComputer", "UESAgentStatusToResource",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Computer",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "AgentContact",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Column addonIdColumn = Column.getColumn("UESAgentStatusToResource", "ADD_ON_ID");
        Column remarksColumn = Column.getColumn("UESAgentStatusToResource", "REMARKS");
        // A plain count with no distinct, so a computer contributes once per matching status row.
        Column countColumn = new Column("ManagedComputer", "RESOURCE_ID").count();
        countColumn.setColumnAlias("FAILURE_COUNT");
        countColumn.setDataType("INTEGER");
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL));
        // 2592000000 ms is 30 × 86,400,000 ms, a 30-day window measured back from the time the
        // query is built.
        criteria = criteria.and(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), System.currentTimeMillis() - 2592000000L, QueryConstants.GREATER_EQUAL));
        if (status > -1) {
            criteria = criteria.and(new Criteria(Column.getColumn("UESAgentStatusToResource", "STATUS"), status, QueryConstants.EQUAL));
        }
        if (remarksArr != null && remarksArr.length > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("UESAgentStatusToResource", "REMARKS"), remarksArr, QueryConstants.IN));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(addonIdColumn);
        selectQuery.addSelectColumn(remarksColumn);
        selectQuery.addSelectColumn(countColumn);
        List<Column> groupList = new ArrayList();
        groupList.add(addonIdColumn);
        groupList.add(remarksColumn);
        selectQuery.setGroupByClause(new GroupByClause(groupList));
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                HashMap errorCountMap;
                String remarks = (String) ds.getValue("REMARKS");
                // The first row for a remark starts from a shallow clone of the zero template, so
                // add-ons with no rows under that remark still report 0. Later rows for the same
                // remark reuse the stored map.
                errorCountMap = (HashMap) defaultMeTrackAddonMap.clone();
                if (errorDetailMap.containsKey(remarks)) {
                    errorCountMap = errorDetailMap.get(remarks);
                }
                // Each (add-on, remark) pair occurs in only one grouped row, so this put sets the
                // value instead of overwriting an earlier count.
                errorCountMap.put(addonCustomNameMap.get((Long) ds.getValue("ADD_ON_ID")), ds.getValue(countColumn.getColumnAlias(), countColumn.getType()));
                errorDetailMap.put(remarks, errorCountMap);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in Class : METrackerMeAgentImpl ::  Method : getAddonWiseAllFailureDetails.  Exception is :: ", e);
            throw new Exception(e);
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return errorDetailMap;
    }
    
    /**
     * Returns bucket code to a map of custom add-on name to count. Rows grouped by add-on, status
     * and remarks are routed by status. Status 1 feeds IS and UPS, and status 3 feeds US, with
     * counts summed across remarks. Status 2 feeds the install and upgrade failure codes, and
     * status 4 the uninstall failure codes, each chosen by remark. Rows with any other status, or
     * with a remark absent from the matching table, are dropped.
     */
    private HashMap<String, HashMap> getAddonWiseInstallAndUpgradeDetails(HashMap<Long, Long> addonVersionMap, int[] status, String[] remarksArr, HashMap<Long, String> addonCustomNameMap, HashMap defaultMeTrackAddonMap) throws Exception {
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        // The three tables turn a remark into a bucket code per status. The extract, register and
        // crash remarks appear in more than one table, so one status-2 row can feed both an
        // install and an upgrade bucket.
        HashMap<String, String> installFailureStatusMap = new HashMap();
        installFailureStatusMap.put("dc.db.component.checksum_mismatch_error", "IFCM");
        installFailureStatusMap.put("dc.db.component.unable_to_extract_zip", "IFEF");
        installFailureStatusMap.put("dc.db.component.unable_to_register", "IFRF");
        installFailureStatusMap.put("dc.db.component.provision_crashed", "IFPC");
        HashMap<String, String> upgradeFailureStatusMap = new HashMap();
        upgradeFailureStatusMap.put("dc.db.component.unable_to_extract_zip", "UPFEF");
        upgradeFailureStatusMap.put("dc.db.component.unable_to_register", "UPFRF");
        upgradeFailureStatusMap.put("dc.db.component.provision_crashed", "UPFPC");
        HashMap<String, String> uninstallFailureStatusMap = new HashMap();
        uninstallFailureStatusMap.put("dc.db.component.unable_to_register", "UFUF");
        uninstallFailureStatusMap.put("dc.db.component.provision_crashed", "UFPC");

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        selectQuery.addJoin(new Join("ManagedComputer", "UESAgentStatusToResource",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Computer",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "AgentContact",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Column addOnColumn = Column.getColumn("UESAgentStatusToResource", "ADD_ON_ID");
        Column statusColumn = Column.getColumn("UESAgentStatusToResource", "STATUS");
        Column remarksColumn = Column.getColumn("UESAgentStatusToResource", "REMARKS");
        // A CASE with one WHEN and no ELSE yields NULL for other rows, and COUNT skips NULLs. Each
        // row's install_count is therefore the number of grouped rows whose PREV_VERSION is "0" or
        // "0.0.0".
        CaseExpression installCountExp = new CaseExpression("install_count");
        Criteria installCountCriteria = new Criteria(Column.getColumn("UESAgentStatusToResource", "PREV_VERSION"), new String[]{"0", "0.0.0"}, QueryConstants.IN);
        installCountExp.addWhen(installCountCriteria, 1);
        Column installCountColumn = installCountExp.count();
        installCountColumn.setColumnAlias("install_count");
	installCountColumn.setType(Types.BIGINT);
	installCountColumn.setDataType("BIGINT");
        selectQuery.addSelectColumn(installCountColumn);
        CaseExpression upgradeCountExp = new CaseExpression("upgrade_count");
        // The complement of the install test. A row with a NULL PREV_VERSION fails both IN and NOT
        // IN under SQL rules, so it is counted in neither column.
        Criteria upgradeCountCriteria = new Criteria(Column.getColumn("UESAgentStatusToResource", "PREV_VERSION"), new String[]{"0", "0.0.0"}, QueryConstants.NOT_IN);
        upgradeCountExp.addWhen(upgradeCountCriteria, 1);
        Column upgradeCountColumn = upgradeCountExp.count();
        upgradeCountColumn.setColumnAlias("upgrade_count");
	upgradeCountColumn.setType(Types.BIGINT);
	upgradeCountColumn.setDataType("BIGINT");
        selectQuery.addSelectColumn(upgradeCountColumn);
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), System.currentTimeMillis() - 2592000000L, QueryConstants.GREATER_EQUAL));
        Column versionCouColumn = Column.createFunction("REPLACE", new Object[]{Column.getColumn("UESAgentStatusToResource", "AGENT_VERSION"), ".", ""});
        versionCouColumn.setType(Types.BIGINT);
	versionCouColumn.setDataType("BIGINT");
        Column versionCouColumnCast = Column.createFunction("CAST_AS_INT", new Object[]{versionCouColumn});
        versionCouColumnCast.setType(Types.BIGINT);
	versionCouColumnCast.setDataType("BIGINT");
        Criteria allAddonCriteria = null;
        // Same per-add-on version clause as in getAllFailureDetails. Because only ids in
        // addonVersionMap can match, every returned ADD_ON_ID has an entry in addonCustomNameMap.
        for (Long addonID : addonVersionMap.keySet()) {
            Criteria addonCriteria = new Criteria(versionCouColumnCast, addonVersionMap.get(addonID), QueryConstants.GREATER_EQUAL);
            addonCriteria = addonCriteria.and(new Criteria(Column.getColumn("UESAgentStatusToResource", "ADD_ON_ID"), addonID, QueryConstants.EQUAL));
            allAddonCriteria = (allAddonCriteria != null) ? allAddonCriteria.or(addonCriteria) : addonCriteria;
        }
        if (status != null && status.length > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("UESAgentStatusToResource", "STATUS"), status, QueryConstants.IN));
        }
        if (remarksArr != null && remarksArr.length > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("UESAgentStatusToResource", "REMARKS"), remarksArr, QueryConstants.IN));
        }
        selectQuery.setCriteria(criteria.and(allAddonCriteria));
        selectQuery.addSelectColumn(addOnColumn);
        selectQuery.addSelectColumn(statusColumn);
        selectQuery.addSelectColumn(remarksColumn);
        List<Column> groupList = new ArrayList();
        groupList.add(addOnColumn);
        groupList.add(statusColumn);
        groupList.add(remarksColumn);
        // Grouping by add-on, status and remarks gives one row per combination, and both CASE
        // counts are computed within it.
        selectQuery.setGroupByClause(new GroupByClause(groupList));

        HashMap<String, HashMap> remarksWiseAddonsMap = new HashMap();
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            HashMap<String, Long> addonCountMap = null;
            while (ds.next()) {
                Long addonID = (Long) ds.getValue(addOnColumn.getColumnName());
                // STATUS is parsed through toString so the comparisons below work whatever numeric
                // type the driver returns.
                Long statusID = Long.parseLong(ds.getValue(statusColumn.getColumnName()).toString());
                String remarks = (String) ds.getValue(remarksColumn.getColumnName());
                // A NULL count is treated as "0" rather than failing in parseLong.
                Long installCount = Long.parseLong((ds.getValue(installCountColumn.getColumnAlias()) != null) ? ds.getValue(installCountColumn.getColumnAlias()).toString() : "0");
                Long upgradeCount = Long.parseLong((ds.getValue(upgradeCountColumn.getColumnAlias()) != null) ? ds.getValue(upgradeCountColumn.getColumnAlias()).toString() : "0");
                // For status 1 and status 3 the row's counts are added to the add-on's running
                // count, so rows for the same add-on under different remarks are summed.
                if (statusID == 1) {
                    addonCountMap = remarksWiseAddonsMap.getOrDefault("IS", (HashMap) defaultMeTrackAddonMap.clone());
                    addonCountMap.put(addonCustomNameMap.get(addonID), countOf(addonCountMap, addonCustomNameMap.get(addonID)) + installCount);
                    remarksWiseAddonsMap.put("IS", addonCountMap);

                    addonCountMap = remarksWiseAddonsMap.getOrDefault("UPS", (HashMap) defaultMeTrackAddonMap.clone());
                    addonCountMap.put(addonCustomNameMap.get(addonID), countOf(addonCountMap, addonCustomNameMap.get(addonID)) + upgradeCount);
                    remarksWiseAddonsMap.put("UPS", addonCountMap);
                } else if (statusID == 2) {
                    // Example: a status-2 row with remark unable_to_register, install_count 3 and
                    // upgrade_count 5 sets IFRF[addon] = 3 here and UPFRF[addon] = 5 below. A
                    // checksum_mismatch_error row only sets IFCM, because that remark is not in
                    // the upgrade table.
                    if (installFailureStatusMap.containsKey(remarks)) {
                        addonCountMap = remarksWiseAddonsMap.getOrDefault(installFailureStatusMap.get(remarks), (HashMap) defaultMeTrackAddonMap.clone());
                        // A plain put suffices. Each remark maps to a distinct code and each
                        // (add-on, status, remark) row is unique, so a code receives at most one
                        // row per add-on.
                        addonCountMap.put(addonCustomNameMap.get(addonID), installCount);
                        remarksWiseAddonsMap.put(installFailureStatusMap.get(remarks), addonCountMap);
                    }
                    if (upgradeFailureStatusMap.containsKey(remarks)) {
                        addonCountMap = remarksWiseAddonsMap.getOrDefault(upgradeFailureStatusMap.get(remarks), (HashMap) defaultMeTrackAddonMap.clone());
                        addonCountMap.put(addonCustomNameMap.get(addonID), upgradeCount);
                        remarksWiseAddonsMap.put(upgradeFailureStatusMap.get(remarks), addonCountMap);
                    }
                } else if (statusID == 3) {
                    // Both counts are added, so a status-3 row counts regardless of PREV_VERSION,
                    // and rows under different remarks accumulate. For example, rows of 2+1 and
                    // 0+4 give US[addon] = 7.
                    addonCountMap = remarksWiseAddonsMap.getOrDefault("US", (HashMap) defaultMeTrackAddonMap.clone());
                    addonCountMap.put(addonCustomNameMap.get(addonID), countOf(addonCountMap, addonCustomNameMap.get(addonID)) + installCount + upgradeCount);
                    remarksWiseAddonsMap.put("US", addonCountMap);
                } else if (statusID == 4) {
                    // As with status 2, each uninstall code gets at most one row per add-on. Its
                    // value is the sum of the install and upgrade counts.
                    if (uninstallFailureStatusMap.containsKey(remarks)) {
                        addonCountMap = remarksWiseAddonsMap.getOrDefault(uninstallFailureStatusMap.get(remarks), (HashMap) defaultMeTrackAddonMap.clone());
                        addonCountMap.put(addonCustomNameMap.get(addonID), installCount + upgradeCount);
                        remarksWiseAddonsMap.put(uninstallFailureStatusMap.get(remarks), addonCountMap);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in Class : METrackerMeAgentImpl ::  Method : getAddonWiseInstallAndUpgradeDetails.  Exception is :: ", e);
            throw new Exception(e);
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return remarksWiseAddonsMap;
    }

    /**
     * Reads AddOns rows whose name is not "Security" and maps each ADD_ON_ID to its ADD_ON_NAME. A
     * null or empty result gives an empty map, which leaves every bucket at its zero default.
     */
    private HashMap<Long, String> getApplicableAddons() throws DataAccessException, JSONException {
        SelectQuery addonSq = new SelectQueryImpl(Table.getTable("AddOns"));
        addonSq.addSelectColumn(new Column("AddOns", "ADD_ON_ID"));
        addonSq.addSelectColumn(new Column("AddOns", "ADD_ON_NAME"));
        addonSq.setCriteria(new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "Security", QueryConstants.NOT_EQUAL));
        DataObject addOnsDO = DataAccess.get(addonSq);
        HashMap<Long, String> addonMap = new HashMap();
        if (addOnsDO != null && !addOnsDO.isEmpty()) {
            Iterator iterator = addOnsDO.getRows("AddOns");
            while (iterator.hasNext()) {
                Row addOnRow = (Row) iterator.next();
                addonMap.put((Long) addOnRow.get("ADD_ON_ID"), (String) addOnRow.get("ADD_ON_NAME"));
            }
        }
        return addonMap;
    }
    
    /**
     * Counts ManagedComputer rows with MANAGED_STATUS 61, OS_PLATFORM 1 and a MEAGENT_MEAAP_CRASH
     * value other than 0. Any failure is logged and rethrown wrapped.
     */
    private Integer getLatestBuildMeAppCrash() throws Exception {
        try{
		
	    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		selectQuery.addJoin(new Join("ManagedComputer", "AgentMETrackingDetails",new String[] {"RESOURCE_ID"},
                new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AgentMETrackingDetails", "MEAGENT_MEAAP_CRASH"), 0, QueryConstants.NOT_EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),1, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		return DBUtil.getRecordCount(selectQuery, "ManagedComputer", "RESOURCE_ID");
	
		}catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception occurred in Class : METrackerMeAgentImpl ::  Method : getLatestBuildMeAppCrash.  Exception is :: ", e);
		throw new Exception (e);
	}
    }

    /**
     * Strips dots and the letters W, L and M, then parses the digits, so "11.2.3W" becomes 1123.
     * Any other non-digit character makes parseInt throw NumberFormatException.
     */
    private static int getOriginalVersion(String agentVersion) throws Exception {
        return Integer.parseInt(agentVersion.replace(".", "").replace("W", "").replace("L", "").replace("M", ""));
    }

    /**
     * Reads a bucket value as long, treating a missing key as 0. This handles both the Integer
     * zeros from the template and the Long sums stored later.
     */
    private static long countOf(HashMap map, Object key) {
        Object value = map.get(key);
        return (value == null) ? 0L : ((Number) value).longValue();
    }

    /**
     * Counts computers with MANAGED_STATUS 61, OS_PLATFORM 1 and contact within 30 days that
     * appear in SecurityManagedResource or ManagedEDRComponent. It keeps only those whose agent
     * version matches the "*W" pattern and, once converted to a number, is at least the threshold
     * below. Any failure is logged and yields 0, so this count never aborts the payload.
     */
    private Integer getMEAddonManagedComputer() {
        try {
            Long meAgentVersion = Long.valueOf("11223254");
            String derivedTableName = "uniqueResource";
            Column versionCouColumn = Column.createFunction("REPLACE", new Object[]{Column.getColumn(derivedTableName, "AGENT_VERSION"), ".", ""});
            // "W" is removed after the dots, so a value such as "11.2.3W" becomes "1123" and can
            // be cast to a number. The version filter is applied in the outer query, over the
            // union's AGENT_VERSION column.
            Column versionCouColumnW = Column.createFunction("REPLACE", new Object[]{versionCouColumn, "W", ""});
            versionCouColumnW.setType(Types.BIGINT);
            versionCouColumnW.setDataType("BIGINT");
            Column versionCouColumnCast = Column.createFunction("CAST_AS_INT", new Object[]{versionCouColumnW});
            versionCouColumnCast.setType(Types.BIGINT);
            versionCouColumnCast.setDataType("BIGINT");
            Criteria meVersionCriteria = new Criteria(versionCouColumnCast, meAgentVersion, QueryConstants.GREATER_EQUAL);
            // The same criteria object is reused for both branches of the union, so the two
            // queries filter identically and differ only in the third joined table.
            Criteria innerCriteria = new Criteria(Column.getColumn("ManagedComputer", "AGENT_VERSION"), "*W", QueryConstants.LIKE);

            Criteria smrCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            smrCriteria = smrCriteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL));
            smrCriteria = smrCriteria.and(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), System.currentTimeMillis() - 2592000000L, QueryConstants.GREATER_EQUAL));
            SelectQuery smrSelectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
            smrSelectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            smrSelectQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            smrSelectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            smrSelectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            smrSelectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "AGENT_VERSION"));
            smrSelectQuery.setCriteria(smrCriteria.and(innerCriteria));

            SelectQuery edrSelectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
            edrSelectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            edrSelectQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            edrSelectQuery.addJoin(new Join("ManagedComputer", "ManagedEDRComponent", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            edrSelectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            edrSelectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "AGENT_VERSION"));
            edrSelectQuery.setCriteria(smrCriteria.and(innerCriteria));
            // Both branches select the same two columns, which the union requires; the outer query
            // reads them through the derived table name.
            UnionQuery unionQuery = new UnionQueryImpl(smrSelectQuery, edrSelectQuery, false);
            DerivedTable derivedTable = new DerivedTable(derivedTableName, unionQuery);
            // The outer query applies the version threshold to the derived rows and selects a
            // count of their resource ids.
            SelectQuery selectQuery = new SelectQueryImpl(derivedTable);
            Column resourceColumn = Column.getColumn(derivedTableName, "resource_id").count();
            resourceColumn.setType(Types.BIGINT);
            selectQuery.addSelectColumn(resourceColumn);
            selectQuery.setCriteria(meVersionCriteria);
            // The record count comes from DBUtil.
            return DBUtil.getRecordCount(selectQuery);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in constructing getMEAddonManagedComputer Response", ex);
            return 0;
        }
    }

}
