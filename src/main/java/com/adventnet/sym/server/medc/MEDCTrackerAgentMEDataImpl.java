/*
 * Gathers agent health and usage statistics from the server database, per-customer settings files
 * and a native cloud probe, and hands them to ME tracking as a single Properties entry.
 * getTrackerProperties is the entry point. It calls each private collector in turn and stores each
 * collector's JSON text under a fixed key in a local Properties. It then wraps that Properties'
 * text under the single key AgentMETrackingData in a field that is reused across calls. Most
 * collectors query AgentMETrackingDetails grouped by AGENT_VERSION in descending order, then
 * enrich each version row through getUniqueCount and getSumValue. Every collector catches its own
 * exceptions and returns what it has built so far, so one failing section leaves the others
 * intact.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.winaccess.WinAccessProvider;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/*
 * Collecting Agent related count and information - information collected from ME
 */

public class MEDCTrackerAgentMEDataImpl implements MEDCTracker {

    /**
     * Holds the result handed back by getTrackerProperties. It lives across calls and is replaced
     * with a fresh Properties only when a run reaches the wrap-up step, so it never keeps more
     * than the single AgentMETrackingData key.
     */
    private Properties agentMEDataFinalTrackerProperties = new Properties();
    /**
     * Shared by every collector through SyMLogger and direct log calls. getServerCloudType fetches
     * its own logger by the same name instead of using this field.
     */
    private java.util.logging.Logger logger = java.util.logging.Logger.getLogger("METrackLog");
    /**
     * Passed as the source-class label to every SyMLogger call, so log lines from all collectors
     * name this class.
     */
    private String sourceClass = "MEDCTrackerAgentMEDataImpl";
    /**
     * Default count that getMETrackParamCount turns into the string "0" when METrackerUtil returns
     * no properties for a parameter.
     */
    private int noValue = 0;
    /**
     * These constants serve only as output keys in the IntelvProDetails JSON. The lookups use the
     * upper-case parameter names instead: for example, the value fetched for "VPRO_EXIST_TRUE" is
     * stored under "vProExistTrue".
     */
    public static final String VPRO_EXIST_FALSE = "vProExistFalse";
    public static final String VPRO_EXIST_TRUE = "vProExistTrue";
    public static final String STATE_NOT_SUPPORTED = "StateNotSupported";
    public static final String STATE_UNCONFIGURED = "StateUnConfigured";
    public static final String STATE_CONFIGURED = "StateConfigured";
    public static final String MANAGED_TRUE = "ManagedTrue";
    public static final String MANAGED_FALSE = "ManagedFalse";

    /**
     * Builds the local Properties by calling the collectors in a fixed order, each under its own
     * key. It then stores that map's toString under AgentMETrackingData in the shared field and
     * returns the field. Collectors never throw past their own catch blocks, so a failed section
     * shows up as an empty or partial JSON value rather than as a missing run.
     */
    @Override
    public Properties getTrackerProperties() {
        Properties agentMEDataTrackerProperties = new Properties();
        try {
            SyMLogger.info(logger, sourceClass, "getProperties", "Agent MEtracking implementation starts...");
            if (!agentMEDataTrackerProperties.isEmpty()) {
                agentMEDataTrackerProperties = new Properties();
            }
            // JSONObject.toString produces compact JSON text, so each value in this map is a
            // self-contained JSON document keyed by section name.
            agentMEDataTrackerProperties.setProperty("LogSwitchingDetails", getBuildWiseLogSwitchDetails().toString());
            agentMEDataTrackerProperties.setProperty("ResumeDownloadDetails", getBuildWiseResumeDownloadDetails().toString());
            agentMEDataTrackerProperties.setProperty("Posting5MBDataDetails", getBuildWise5MBDataPostedDetails().toString());
            agentMEDataTrackerProperties.setProperty("DumpDetails", getBuildWiseDumpDetails().toString());
            agentMEDataTrackerProperties.setProperty("GzipDecompressionDetails", getBuildWiseGzipDecompDetails().toString());
            agentMEDataTrackerProperties.setProperty("UpgradeTaskFailure", getBuildWiseAgentUpgradeTaskDetails().toString());
            agentMEDataTrackerProperties.setProperty("IntelvProDetails", getIntelvProStatistics().toString());
            agentMEDataTrackerProperties.setProperty("QfixFailureDetails", getBuildWiseQFixFaiureDetails().toString());
            agentMEDataTrackerProperties.setProperty("TSUsageDetails", getBuildWiseTSUsageDetails().toString());
            agentMEDataTrackerProperties.setProperty("SecureCommFailureDetails", getBuildWiseSecureCommFailureDetails().toString());
            agentMEDataTrackerProperties.setProperty("DriverCrashDumpDetails", getBuildWiseDriverCrashDumpDetails().toString());
            agentMEDataTrackerProperties.setProperty("ProcessMonitor", getAgentProcessMonitorDetails().toString());
            agentMEDataTrackerProperties.setProperty("OnboardMacDetails", getPhysicalMacDetails().toString());
            // One generic collector is reused for seven SMP counters. The column name given here
            // both selects the counter and is appended to the log label when that section fails.
            agentMEDataTrackerProperties.setProperty("ACPLargeData", getSMPIndividualDetails("APPLICATION_CONTROL_LARGE_DATA").toString());
            agentMEDataTrackerProperties.setProperty("ACPCrashData", getSMPIndividualDetails("APPLICATION_CONTROL_CRASH").toString());
            agentMEDataTrackerProperties.setProperty("DCPCrashData", getSMPIndividualDetails("DEVICE_CONTROL_CRASH").toString());
            agentMEDataTrackerProperties.setProperty("DLPCrashData", getSMPIndividualDetails("DLP_CONTROL_CRASH").toString());
            agentMEDataTrackerProperties.setProperty("BLMCrashData", getSMPIndividualDetails("BITLOCKER_CRASH").toString());
            agentMEDataTrackerProperties.setProperty("FAArchiveCount", getSMPIndividualDetails("FA_ARCHIVE_COUNT").toString());
            agentMEDataTrackerProperties.setProperty("FALargeFileCount", getSMPIndividualDetails("FA_LARGE_FILE_COUNT").toString());
            // This collector already returns JSON text, unlike the others, so no toString call is
            // needed.
            agentMEDataTrackerProperties.setProperty("AgentComponentSettings", getAgentComponentSettingsDetails());
            agentMEDataTrackerProperties.setProperty("DriverInstallationFailureCount", getBuildWiseDriverInstFailDetails().toString());
            agentMEDataTrackerProperties.setProperty("OfficeInstallFlowData", getOfficeInstallFlowDetails().toString());
            // Does not return a value. It writes the AgentPrivateCloudCount key straight into this
            // same local map, and on failure it adds nothing.
            addAgentCloudVmCounts(agentMEDataTrackerProperties);
            if (!agentMEDataFinalTrackerProperties.isEmpty()) {
                agentMEDataFinalTrackerProperties = new Properties();
            }
            // Properties.toString renders the map in Hashtable form, "{key=value, key2=value2}",
            // not as JSON, so consumers receive JSON fragments embedded in that outer form.
            agentMEDataFinalTrackerProperties.setProperty("AgentMETrackingData", agentMEDataTrackerProperties.toString());
            SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : " + agentMEDataFinalTrackerProperties);
            SyMLogger.info(logger, sourceClass, "getProperties", "Agent MEtracking implementation ends...");
        } catch (Exception e) {
            // Reached only if something outside the collectors throws, such as building the outer
            // map. The field is then returned as it stood.
            SyMLogger.error(logger, sourceClass, "getProperties", "Exception", e);
        }
        return agentMEDataFinalTrackerProperties;
    }

    /**
     * Counts managed computers by the value of OFFICE_INSTALL_FLOW: 1 is reported as NEW_FLOW and
     * 2 as OLD_FLOW. Both counts are distinct RESOURCE_IDs from AgentMETrackingDetails,
     * inner-joined to ManagedComputer and restricted to MANAGED_STATUS 61. Rows with any other
     * flow value are not counted.
     */
    private JSONObject getOfficeInstallFlowDetails()
    {
        Integer NEW_FLOW = 1;
        Integer OLD_FLOW = 2;
        JSONObject installFlowData = new JSONObject();

        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            selectQuery.addJoin(new Join("AgentMETrackingDetails", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Both conditions must hold. The inner join drops tracking rows that have no
            // ManagedComputer entry before the status filter applies.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AgentMETrackingDetails","OFFICE_INSTALL_FLOW"), OLD_FLOW, QueryConstants.EQUAL)));
            selectQuery.addSelectColumn(new Column("AgentMETrackingDetails", "RESOURCE_ID").distinct().count());
            int oldFlowCount =  DBUtil.getRecordCount(selectQuery);
            // A fresh query is built for the second count. The first one's criteria are not edited
            // in place, so the two queries differ only in the flow value.
            selectQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            selectQuery.addJoin(new Join("AgentMETrackingDetails", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AgentMETrackingDetails","OFFICE_INSTALL_FLOW"), NEW_FLOW, QueryConstants.EQUAL)));
            selectQuery.addSelectColumn(new Column("AgentMETrackingDetails", "RESOURCE_ID").distinct().count());
            int newFlowCount =  DBUtil.getRecordCount(selectQuery);
            // Both puts run only after both queries succeed. If either query throws, the method
            // returns an empty JSON object rather than a half-filled one.
            installFlowData.put("OLD_FLOW", oldFlowCount);
            installFlowData.put("NEW_FLOW", newFlowCount);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while fetch office install flow details: {0}", new Object[]{e});
        }
        return installFlowData;
    }

    /**
     * Reads AgentComponentSettings.json under each customer's agent folder and counts the
     * customers whose keys "1", "2" and "3" are set to the string "1". These map to download,
     * driver and secure-comm respectively. The result is JSON text with totalCx plus the three
     * counts. All puts happen after the loop, so any exception (missing data, parse error, wrong
     * value type) returns "{}".
     */
    private String getAgentComponentSettingsDetails() {
        JSONObject agentComponent = new JSONObject();
        int downloadComponentCount = 0;        int driverComponentCount = 0;        int secureCommComponentCount = 0;        int customerCount = 0;        try {
            Long[] customerIDs = null;
            // In MSP mode every customer ID returned by the filtered lookup is examined. Otherwise
            // only the default customer is examined, wrapped in a one-element array so the same
            // loop serves both cases.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                customerIDs = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
            } else {
                Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
                customerIDs = new Long[1];
                customerIDs[0] = customerId;
            }
            // customerCount is incremented before any file check, so totalCx includes customers
            // whose settings file is absent or empty.
            for (Long customerID : customerIDs) 
            {customerCount++;
                String directory = File.separator + "agent";
                String folderName = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + directory;
                // Ensures the folder exists before the read. The directory is created even when no
                // settings file will be found in it.
                if (!ApiFactory.getFileAccessAPI().isFileExists(folderName)) {
                    ApiFactory.getFileAccessAPI().createDirectory(folderName);
                    this.logger.log(Level.INFO, "created : " + folderName);
                }
                String fileName = null;
                fileName = folderName + File.separator + "AgentComponentSettings.json";
                JSONParser jsonParser = new JSONParser();
                byte[] jsonFileAsByte = null;
                // A null result means there is nothing to parse, and that customer adds only to
                // totalCx.
                jsonFileAsByte = ApiFactory.getFileAccessAPI().readFileContentAsArray(fileName);
                String filecontent = null;
                if(jsonFileAsByte != null){
                    filecontent = new String(jsonFileAsByte);
                }
                this.logger.log(Level.INFO, "filecontent:" + filecontent);
                org.json.simple.JSONObject jObj = null;
                if (filecontent != null) {
                    // The parsed document must be a JSON object whose values under "1", "2" and
                    // "3" are strings. Any other shape throws a ClassCastException, which the
                    // outer catch handles, ending the whole loop.
                    jObj = (org.json.simple.JSONObject)jsonParser.parse(filecontent);
                    String download = (String)jObj.get("1");
                    String driver = (String)jObj.get("2");
                    String secure = (String)jObj.get("3");
                    // Only the exact string "1" counts as enabled. Values such as "0", "true" or
                    // an absent key leave the counter unchanged.
                    if (download != null && !download.isEmpty() && download.equals("1")) {
                        ++downloadComponentCount;
                    }
                    if (driver != null && !driver.isEmpty() && driver.equals("1")) {
                        ++driverComponentCount;
                    }
                    if (secure != null && !secure.isEmpty() && secure.equals("1")) {
                        ++secureCommComponentCount;
                    }
                }
            }
            // Example: two customers, the first file {"1":"1","2":"0","3":"1"} and the second
            // absent. The result is totalCx 2, downloadEnabled 1, driverEnabled 0, secureEnabled
            // 1.
            agentComponent.put("totalCx", customerCount);
            agentComponent.put("driverEnabled", driverComponentCount);
            agentComponent.put("downloadEnabled", downloadComponentCount);
            agentComponent.put("secureEnabled", secureCommComponentCount);
        }        catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Exception while setting component options... ", ex);
        }return agentComponent.toString();
    }

    /**
     * For each of the highest agent versions with a nonzero LOG_SWITCH_FAILED_COUNT, reports four
     * values. AgentCount is the number of rows with a nonzero count. MaxFailure is the largest
     * count. UniqAgentCount is the number of distinct resources. TotalFailures is the sum of the
     * counter over all rows of that version. Example: version 1001 with rows A:3, A:2, B:0, C:5
     * gives AgentCount 3, MaxFailure 5, UniqAgentCount 2, TotalFailures 10.
     */
    private JSONObject getBuildWiseLogSwitchDetails() {
        JSONObject buildwiseDetails = new JSONObject();
        JSONObject crashCount = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            Column agnet_count_column = new Column("AgentMETrackingDetails", "AGENT_VERSION").count();
            sQuery.addSelectColumn(agnet_count_column);
            Column failure_agent_count = new Column("AgentMETrackingDetails", "LOG_SWITCH_FAILED_COUNT").maximum();
            sQuery.addSelectColumn(failure_agent_count);
            // This same criterion is passed on to getUniqueCount, so the distinct-resource count
            // uses the same nonzero filter as the grouped query.
            Criteria criteria = new Criteria(Column.getColumn("AgentMETrackingDetails", "LOG_SWITCH_FAILED_COUNT"), Integer.valueOf(0), QueryConstants.NOT_EQUAL);
            sQuery.setCriteria(criteria);
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            // A descending sort on AGENT_VERSION combined with the range below means only the
            // first grouped rows, the highest versions, come back.
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            // Result columns follow the select order: 1 is the version, 2 is COUNT(AGENT_VERSION)
            // for the group, and 3 is MAX of the counter.
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                Object value_crashCount = ds.getValue(2);
                Object max_value = ds.getValue(3);
                if (key_buildno != null && value_crashCount != null && max_value != null) {
                    crashCount.put("AgentCount", value_crashCount);
                    crashCount.put("MaxFailure", max_value);
                    // Each version row costs two further queries, each on its own connection,
                    // while this result set is still open.
                    String count = this.getUniqueCount("AgentMETrackingDetails", "RESOURCE_ID", "AGENT_VERSION", key_buildno.toString(), criteria);
                    crashCount.put("UniqAgentCount", count);
                    // getSumValue filters only on version, not on the nonzero criterion. This does
                    // not change the total, because zero rows add nothing to a sum.
                    String sum = this.getSumValue("AgentMETrackingDetails", "LOG_SWITCH_FAILED_COUNT", "AGENT_VERSION", key_buildno.toString());
                    crashCount.put("TotalFailures", sum);
                }
                buildwiseDetails.put(key_buildno.toString(), crashCount);
                // A new object is created for each version so that entries already placed in
                // buildwiseDetails are not shared or overwritten.
                crashCount = new JSONObject();
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWiseLogSwitchDetails", "Exception", e);
        }
        finally {
            // The data set is closed before its connection. Both are null-checked because either
            // may be unset if the query failed early.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * Same shape and keys as the log-switch collector, applied to RESUME_DOWNLOAD_FAILURE_COUNT: a
     * per-version row count, max, distinct resources and sum, for nonzero rows of the highest
     * versions only.
     */
    private JSONObject getBuildWiseResumeDownloadDetails() {
        JSONObject buildwiseDetails = new JSONObject();
        JSONObject crashCount = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            Column agnet_count_column = new Column("AgentMETrackingDetails", "AGENT_VERSION").count();
            sQuery.addSelectColumn(agnet_count_column);
            Column failure_agent_count = new Column("AgentMETrackingDetails", "RESUME_DOWNLOAD_FAILURE_COUNT").maximum();
            sQuery.addSelectColumn(failure_agent_count);
            Criteria criteria = new Criteria(Column.getColumn("AgentMETrackingDetails", "RESUME_DOWNLOAD_FAILURE_COUNT"), Integer.valueOf(0), QueryConstants.NOT_EQUAL);
            sQuery.setCriteria(criteria);
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                Object value_crashCount = ds.getValue(2);
                Object max_value = ds.getValue(3);
                if (key_buildno != null && value_crashCount != null && max_value != null) {
                    crashCount.put("AgentCount", value_crashCount);
                    crashCount.put("MaxFailure", max_value);
                    String count = this.getUniqueCount("AgentMETrackingDetails", "RESOURCE_ID", "AGENT_VERSION", key_buildno.toString(), criteria);
                    crashCount.put("UniqAgentCount", count);
                    String sum = this.getSumValue("AgentMETrackingDetails", "RESUME_DOWNLOAD_FAILURE_COUNT", "AGENT_VERSION", key_buildno.toString());
                    crashCount.put("TotalFailures", sum);
                }
                buildwiseDetails.put(key_buildno.toString(), crashCount);
                crashCount = new JSONObject();
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWiseResumeDownloadDetails", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * Same pattern applied to DATA_5MB_POSTED_COUNT. The sum is still stored under the key
     * TotalFailures even though this counter records posts.
     */
    private JSONObject getBuildWise5MBDataPostedDetails() {
        JSONObject buildwiseDetails = new JSONObject();
        JSONObject crashCount = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            Column agnet_count_column = new Column("AgentMETrackingDetails", "AGENT_VERSION").count();
            sQuery.addSelectColumn(agnet_count_column);
            Column failure_agent_count = new Column("AgentMETrackingDetails", "DATA_5MB_POSTED_COUNT").maximum();
            sQuery.addSelectColumn(failure_agent_count);
            Criteria criteria = new Criteria(Column.getColumn("AgentMETrackingDetails", "DATA_5MB_POSTED_COUNT"), Integer.valueOf(0), QueryConstants.NOT_EQUAL);
            sQuery.setCriteria(criteria);
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                Object value_crashCount = ds.getValue(2);
                Object max_value = ds.getValue(3);
                if (key_buildno != null && value_crashCount != null && max_value != null) {
                    crashCount.put("AgentCount", value_crashCount);
                    crashCount.put("MaxFailure", max_value);
                    String count = this.getUniqueCount("AgentMETrackingDetails", "RESOURCE_ID", "AGENT_VERSION", key_buildno.toString(), criteria);
                    crashCount.put("UniqAgentCount", count);
                    String sum = this.getSumValue("AgentMETrackingDetails", "DATA_5MB_POSTED_COUNT", "AGENT_VERSION", key_buildno.toString());
                    crashCount.put("TotalFailures", sum);
                }
                buildwiseDetails.put(key_buildno.toString(), crashCount);
                crashCount = new JSONObject();
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWise5MBDataPostedDetails", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * Lists the highest agent versions and, for each one, counts rows with a nonzero crash-dump
     * counter for three agent executables, plus the distinct resources having any of the three. A
     * dump key is written only when its count is above zero, so a version with no dumps maps to an
     * object holding only UniqAgentCount.
     */
    private JSONObject getBuildWiseDumpDetails() {
        JSONObject buildwiseDetails = new JSONObject();
        JSONObject crashCount = new JSONObject();
        int dump_count = 0;
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            // With no aggregate column, grouping by version simply yields each distinct version
            // once, limited by the range and ordered by the sort below.
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                if (key_buildno != null) {
                    // Each per-executable count is the nonzero-dump criterion combined with this
                    // equality on the current version, through DBUtil.getRecordActualCount.
                    Criteria buildNoCriteria = new Criteria(Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"), key_buildno, QueryConstants.EQUAL);
                    Criteria criteria1 = new Criteria(Column.getColumn("AgentMETrackingDetails", "DCCONFIG_DUMP_COUNT"), Integer.valueOf(0), QueryConstants.NOT_EQUAL);
                    Criteria criteria2 = new Criteria(Column.getColumn("AgentMETrackingDetails", "DCAGENTTRAYICON_DUMP_COUNT"), Integer.valueOf(0), QueryConstants.NOT_EQUAL);
                    Criteria criteria3 = new Criteria(Column.getColumn("AgentMETrackingDetails", "DCMSGHANDLER_DUMP_COUNT"), Integer.valueOf(0), QueryConstants.NOT_EQUAL);
                    dump_count = DBUtil.getRecordActualCount("AgentMETrackingDetails", "DCCONFIG_DUMP_COUNT", criteria1.and(buildNoCriteria));
                    // dump_count is reused for all three counts, so each test reads the value just
                    // computed for that executable.
                    if (dump_count > 0) {
                        crashCount.put("configDump", dump_count);
                    }
                    if ((dump_count = DBUtil.getRecordActualCount("AgentMETrackingDetails", "DCAGENTTRAYICON_DUMP_COUNT", criteria2.and(buildNoCriteria))) > 0) {
                        crashCount.put("agenttrayiconDump", dump_count);
                    }
                    if ((dump_count = DBUtil.getRecordActualCount("AgentMETrackingDetails", "DCMSGHANDLER_DUMP_COUNT", criteria3.and(buildNoCriteria))) > 0) {
                        crashCount.put("msghandlerDump", dump_count);
                    }
                    // The three nonzero conditions are ORed together, so a resource with dumps
                    // from several executables is counted once in UniqAgentCount.
                    String count = this.getUniqueCount("AgentMETrackingDetails", "RESOURCE_ID", "AGENT_VERSION", key_buildno.toString(), criteria1.or(criteria2).or(criteria3));
                    crashCount.put("UniqAgentCount", count);
                }
                buildwiseDetails.put(key_buildno.toString(), crashCount);
                crashCount = new JSONObject();
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWiseDumpDetails", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * Reports gzip decompression failures as JSON. OneDayCount is a top-level key present only
     * when rows added in the last day have failures. Each version key (at most five) maps to
     * per-OS_NAME group row counts plus UniqAgentCount and TotalFailures. Versions and the
     * OneDayCount key share one object.
     */
    private JSONObject getBuildWiseGzipDecompDetails() {
        JSONObject commonDetails = new JSONObject();
        JSONObject buildwisedetails = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol1;
            long currTime = System.currentTimeMillis();
            // One day in milliseconds, 24 × 60 × 60 × 1000. The window is measured against
            // ADDED_TIME.
            long day1 = 86400000L;
            long last1Day = currTime - day1;
            Criteria cri1 = new Criteria(Column.getColumn("AgentMETrackingDetails", "ADDED_TIME"), Long.valueOf(last1Day), QueryConstants.GREATER_EQUAL);
            Criteria cri2 = new Criteria(Column.getColumn("AgentMETrackingDetails", "GZIP_DECOM_FAILURE_COUNT"), Integer.valueOf(0), QueryConstants.NOT_EQUAL);
            // The count covers every version, not just the reported ones, because only the time
            // and nonzero filters apply.
            int agent_count_for_lastday = DBUtil.getRecordActualCount("AgentMETrackingDetails", "GZIP_DECOM_FAILURE_COUNT", cri1.and(cri2));
            if (agent_count_for_lastday > 0) {
                commonDetails.put("OneDayCount", agent_count_for_lastday);
            }
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            // COUNT over each (OS_NAME, AGENT_VERSION) group of nonzero rows. This query has no
            // range, so the loop below caps the number of versions itself.
            Column agnet_count_column = new Column("AgentMETrackingDetails", "GZIP_DECOM_FAILURE_COUNT").count();
            sQuery.addSelectColumn(agnet_count_column);
            Column os_type = new Column("AgentMETrackingDetails", "OS_NAME");
            sQuery.addSelectColumn(os_type);
            Criteria criteria = new Criteria(Column.getColumn("AgentMETrackingDetails", "GZIP_DECOM_FAILURE_COUNT"), Integer.valueOf(0), QueryConstants.NOT_EQUAL);
            sQuery.setCriteria(criteria);
            List<Column> list = new ArrayList<Column>();
            // Grouping is by OS and version, but sorting is by version only. That still keeps all
            // rows of one version adjacent, which the flush-on-change loop depends on.
            list.add(groupByCol1 = Column.getColumn("AgentMETrackingDetails", "OS_NAME"));
            Column groupByBuildNo = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION");
            list.add(groupByBuildNo);
            GroupByClause groupBy1 = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy1);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            String prev_av = null;
            int i = 0;
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                // When the version changes, the finished object for the previous version is stored
                // and a new one started, and i counts the versions stored so far.
                if (prev_av != null && !prev_av.equals(key_buildno.toString())) {
                    commonDetails.put(prev_av, buildwisedetails);
                    buildwisedetails = new JSONObject();
                    ++i;
                }
                // only the five latest agent versions are reported
                if (i == 5) break;
                Object value_Count = ds.getValue(2);
                Object os_type2 = ds.getValue(3);
                if (key_buildno != null && value_Count != null && os_type2 != null) {
                    buildwisedetails.put(os_type2.toString(), value_Count);
                    // These two values depend only on the version, so each OS row of the same
                    // version recomputes and overwrites them with the same result.
                    String count = this.getUniqueCount("AgentMETrackingDetails", "RESOURCE_ID", "AGENT_VERSION", key_buildno.toString(), criteria);
                    buildwisedetails.put("UniqAgentCount", count);
                    String sum = this.getSumValue("AgentMETrackingDetails", "GZIP_DECOM_FAILURE_COUNT", "AGENT_VERSION", key_buildno.toString());
                    buildwisedetails.put("TotalFailures", sum);
                }
                prev_av = key_buildno.toString();
            }
            // Example: rows (v3,Win10,4), (v3,Win11,2), (v2,Win10,1). The change to v2 stores v3
            // as {Win10:4, Win11:2, ...} with i=1. After the loop i is not 5, so v2 is stored
            // here. When the loop broke at i==5, the fifth version had already been stored, so
            // nothing is added.
            if (i != 5) {
                if (prev_av != null) {
                    commonDetails.put(prev_av, buildwisedetails);
                }
            }
            SyMLogger.debug(this.logger, this.sourceClass, "getBuildWiseGzipDecompDetails", "GZip Decompression Failure properties " + commonDetails.toString());
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWiseGzipDecompDetails", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return commonDetails;
    }

    /**
     * For each of the highest versions that have rows with AGENT_TASK_FAIL_COUNT equal to 1,
     * reports the row count. It also reports distinct resources with value 1, under
     * UniqAgentCountFailure, and with value 2, under UniqAgentCountSuccess.
     */
    private JSONObject getBuildWiseAgentUpgradeTaskDetails() {
        JSONObject buildwiseDetails = new JSONObject();
        JSONObject crashCount = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            Column agnet_count_column = new Column("AgentMETrackingDetails", "AGENT_VERSION").count();
            sQuery.addSelectColumn(agnet_count_column);
            // The two exact values are matched separately. Rows holding any other value appear in
            // neither count.
            Criteria criteria = new Criteria(Column.getColumn("AgentMETrackingDetails", "AGENT_TASK_FAIL_COUNT"), Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("AgentMETrackingDetails", "AGENT_TASK_FAIL_COUNT"), Integer.valueOf(2), QueryConstants.EQUAL);
            // Only value 1 drives the grouped query, so a version whose rows all hold 2 is not
            // listed at all.
            sQuery.setCriteria(criteria);
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                Object value_crashCount = ds.getValue(2);
                if (key_buildno != null && value_crashCount != null) {
                    crashCount.put("AgentCount", value_crashCount);
                    String count = this.getUniqueCount("AgentMETrackingDetails", "RESOURCE_ID", "AGENT_VERSION", key_buildno.toString(), criteria);
                    crashCount.put("UniqAgentCountFailure", count);
                    String countSuccess = this.getUniqueCount("AgentMETrackingDetails", "RESOURCE_ID", "AGENT_VERSION", key_buildno.toString(), criteria2);
                    crashCount.put("UniqAgentCountSuccess", countSuccess);
                }
                buildwiseDetails.put(key_buildno.toString(), crashCount);
                crashCount = new JSONObject();
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWiseAgentUpgradeTaskDetails", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * Maps each of the highest agent versions directly to the SUM of QFIX_FAILURE_COUNT over all
     * its rows, giving flat version-to-number pairs with no nested object. Example: rows 2, 0 and
     * 1 for version 1002 give "1002": 3.
     */
    private JSONObject getBuildWiseQFixFaiureDetails() {
        JSONObject buildwiseDetails = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            // No nonzero filter is applied, so versions whose counter is always zero still appear,
            // with a sum of 0.
            Column failure_agent_count = new Column("AgentMETrackingDetails", "QFIX_FAILURE_COUNT").summation();
            sQuery.addSelectColumn(failure_agent_count);
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                Object value_failureCount = ds.getValue(2);
                buildwiseDetails.put(key_buildno.toString(), value_failureCount);
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWiseQFixFaiureDetails", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * Same flat version-to-sum mapping as the QFix collector, applied to TS_USAGE_COUNT.
     */
    private JSONObject getBuildWiseTSUsageDetails() {
        JSONObject buildwiseDetails = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            Column count_column = new Column("AgentMETrackingDetails", "TS_USAGE_COUNT").summation();
            sQuery.addSelectColumn(count_column);
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                Object value_usageCount = ds.getValue(2);
                buildwiseDetails.put(key_buildno.toString(), value_usageCount);
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWiseTSUsageDetails", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * Same flat version-to-sum mapping, applied to SECURE_COMM_FAILURE_COUNT.
     */
    private JSONObject getBuildWiseSecureCommFailureDetails() {
        JSONObject buildwiseDetails = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            Column failure_agent_count = new Column("AgentMETrackingDetails", "SECURE_COMM_FAILURE_COUNT").summation();
            sQuery.addSelectColumn(failure_agent_count);
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                Object value_failureCount = ds.getValue(2);
                buildwiseDetails.put(key_buildno.toString(), value_failureCount);
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWiseSecureCommFailureDetails", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * Same flat version-to-sum mapping, applied to DRIVER_CRASH_DUMP_COUNT.
     */
    private JSONObject getBuildWiseDriverCrashDumpDetails() {
        JSONObject buildwiseDetails = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            Column failure_agent_count = new Column("AgentMETrackingDetails", "DRIVER_CRASH_DUMP_COUNT").summation();
            sQuery.addSelectColumn(failure_agent_count);
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                Object value_failureCount = ds.getValue(2);
                buildwiseDetails.put(key_buildno.toString(), value_failureCount);
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWiseDriverCrashDumpDetails", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * Same flat version-to-sum mapping, applied to DRIVER_INSTALLATION_FAILURE_COUNT. Its failures
     * are logged under a label that differs from the method name.
     */
    private JSONObject getBuildWiseDriverInstFailDetails() {
        JSONObject buildwiseDetails = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            Column failure_agent_count = new Column("AgentMETrackingDetails", "DRIVER_INSTALLATION_FAILURE_COUNT").summation();
            sQuery.addSelectColumn(failure_agent_count);
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                Object value_failureCount = ds.getValue(2);
                buildwiseDetails.put(key_buildno.toString(), value_failureCount);
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getBuildWiseDriverInstallationFailedDetails", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * Returns COUNT(DISTINCT countColumnName) for rows where whereColumnName equals the given
     * value, ANDed with the optional extra criterion. The result is a string. It is null when the
     * query returns no row or fails, and callers store that null as is.
     */
    private String getUniqueCount(String tableName, String countColumnName, String whereColumnName, String whereColumnValue, Criteria criteria) {
        String countValue = null;
        DataSet ds = null;
        Connection conn = null;
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(tableName));
            Column count_column = new Column(tableName, countColumnName).distinct().count();
            sQuery.addSelectColumn(count_column);
            if (criteria != null) {
                sQuery.setCriteria(new Criteria(new Column(tableName, whereColumnName), whereColumnValue, QueryConstants.EQUAL).and(criteria));
            } else {
                sQuery.setCriteria(new Criteria(new Column(tableName, whereColumnName), whereColumnValue, QueryConstants.EQUAL));
            }
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            // An aggregate query without grouping yields one row, and the loop keeps the value of
            // the last row read.
            while (ds.next()) {
                Object uniqueCount = ds.getValue(1);
                countValue = uniqueCount.toString();
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "GetUniqueCount", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return countValue;
    }

    /**
     * Returns SUM(countColumnName) over the rows where whereColumnName equals the value, as a
     * string, with no other filter. The result is null if the query fails.
     */
    private String getSumValue(String tableName, String countColumnName, String whereColumnName, String whereColumnValue) {
        String sumValue = null;
        DataSet ds = null;
        Connection conn = null;
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(tableName));
            Column sum_column = new Column(tableName, countColumnName).summation();
            sQuery.addSelectColumn(sum_column);
            sQuery.setCriteria(new Criteria(new Column(tableName, whereColumnName), whereColumnValue, QueryConstants.EQUAL));
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object uniqueCount = ds.getValue(1);
                sumValue = uniqueCount.toString();
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "GetSumValue", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sumValue;
    }

    /**
     * Builds the Intel vPro section from seven tracked parameters. Each value is the string
     * returned by getMETrackParamCount, and "0" is used when METrackerUtil has nothing for that
     * parameter.
     */
    private JSONObject getIntelvProStatistics() {
        JSONObject intelvProJSON = new JSONObject();
        try {
            intelvProJSON.put(VPRO_EXIST_TRUE, this.getMETrackParamCount("VPRO_EXIST_TRUE"));
            intelvProJSON.put(VPRO_EXIST_FALSE, this.getMETrackParamCount("VPRO_EXIST_FALSE"));
            intelvProJSON.put(STATE_NOT_SUPPORTED, this.getMETrackParamCount("STATE_NOT_SUPPORTED"));
            intelvProJSON.put(STATE_UNCONFIGURED, this.getMETrackParamCount("STATE_UNCONFIGURED"));
            intelvProJSON.put(STATE_CONFIGURED, this.getMETrackParamCount("STATE_CONFIGURED"));
            intelvProJSON.put(MANAGED_TRUE, this.getMETrackParamCount("MANAGED_TRUE"));
            intelvProJSON.put(MANAGED_FALSE, this.getMETrackParamCount("MANAGED_FALSE"));
        }
        catch (Exception ex) {
            SyMLogger.error(this.logger, this.sourceClass, "getIntelvProStatistics", "Exception", ex);
        }
        return intelvProJSON;
    }

    /**
     * Looks up the parameter through METrackerUtil and reads the property whose key equals the
     * parameter name. If the returned Properties is empty, the result is "0" from noValue.
     */
    private String getMETrackParamCount(String paramValue) {
        String totalCountValue = String.valueOf(this.noValue);
        Properties agentMachTypeProp = METrackerUtil.getMETrackParams(paramValue);
        if (!agentMachTypeProp.isEmpty()) {
            totalCountValue = agentMachTypeProp.getProperty(paramValue);
        }
        return totalCountValue;
    }

    /**
     * Reports two MAC figures as strings under DUP and NOMAC. Each comes from its own method,
     * which catches its own errors and falls back to "0".
     */
    private JSONObject getPhysicalMacDetails() {
        JSONObject physicalMacDetails = new JSONObject();
        try {
            physicalMacDetails.put("DUP", this.addDuplicateMacCount());
            physicalMacDetails.put("NOMAC", this.addNoPhysicalMacCount());
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getPhysicalMacDetails", "Exception", e);
        }
        return physicalMacDetails;
    }

    /**
     * Counts physical MAC addresses shared by more than one distinct resource, among agents whose
     * last contact falls within the window. A failure anywhere leaves the default "0".
     */
    private String addDuplicateMacCount() {
        String dupCount = "0";
        try {
            Criteria criteria = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("DevicePhysicalMACDetails"));
            query.addJoin(new Join("DevicePhysicalMACDetails", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // agents that contacted the server within the last 30 days
            Long diffTime = 2592000000L;
            Long timeDiff = System.currentTimeMillis() - diffTime;
            Criteria criteria1 = new Criteria(new Column("AgentContact", "LAST_CONTACT_TIME"), timeDiff, QueryConstants.GREATER_THAN);
            query.setCriteria(criteria1);
            // The selected column is only there to make each group produce a row. The row count,
            // not this value, becomes the result.
            Column countColumn = new Column("DevicePhysicalMACDetails", "PHYSICAL_MAC").distinct().count();
            Column havingColumn = new Column("DevicePhysicalMACDetails", "RESOURCE_ID").distinct().count();
            query.addSelectColumn(countColumn);
            // The HAVING test keeps a MAC group only when more than one distinct RESOURCE_ID
            // reports it. Example: M1 on R1 and R2, M2 on R3. Only M1 passes, so the result is
            // "1".
            criteria = new Criteria(havingColumn, new Integer(1), QueryConstants.GREATER_THAN);
            ArrayList<Column> list = new ArrayList<Column>();
            Column groupByCol = Column.getColumn("DevicePhysicalMACDetails", "PHYSICAL_MAC");
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list, criteria);
            query.setGroupByClause(groupBy);
            // The query yields one row per MAC group that passes the HAVING test, so the number
            // of rows is the number of duplicated MACs. With no such group the result is "0".
            dupCount = this.getRowCount(query);
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "addDuplicateMacCount", "Exception : ", e);
        }
        return dupCount;
    }

    /**
     * Counts distinct recently contacted agents that have no DevicePhysicalMACDetails row. The
     * left join keeps every AgentContact row and leaves PHYSICAL_MAC null where no MAC row
     * matches.
     */
    private String addNoPhysicalMacCount() {
        String noMacCount = "0";
        try {
            Criteria criteria = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("AgentContact"));
            // The join must be a left join. An inner join would drop exactly the agents this count
            // is meant to find.
            query.addJoin(new Join("AgentContact", "DevicePhysicalMACDetails", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            criteria = new Criteria(new Column("DevicePhysicalMACDetails", "PHYSICAL_MAC"), null, QueryConstants.EQUAL);
            // The same 30-day contact window as the duplicate-MAC count, so both figures cover the
            // same set of agents.
            Long diffTime = 2592000000L;
            Long timeDiff = System.currentTimeMillis() - diffTime;
            criteria = criteria.and(new Criteria(new Column("AgentContact", "LAST_CONTACT_TIME"), timeDiff, QueryConstants.GREATER_THAN));
            query.setCriteria(criteria);
            Column countColumn = new Column("AgentContact", "RESOURCE_ID").distinct().count();
            query.addSelectColumn(countColumn);
            noMacCount = this.getCount(query);
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "addNoPhysicalMacCount", "Exception : ", e);
        }
        return noMacCount;
    }

    /**
     * Runs a single-value query and returns its value as a string, defaulting to "0". It catches
     * only SQL and query-construction failures, so other exceptions reach the caller's catch.
     */
    private String getCount(SelectQuery query) {
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        String countValue = "0";
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            // The value of the last row read wins. For the distinct-count query there is a single
            // row.
            while (ds.next()) {
                Object value = ds.getValue(1);
                countValue = value.toString();
            }
        }
        catch (SQLException e) {
            SyMLogger.error(this.logger, this.sourceClass, "getCount", "SQLException : ", e);
        }
        catch (QueryConstructionException e) {
            SyMLogger.error(this.logger, this.sourceClass, "updateProperty", "QueryConstructionException : ", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            }
            catch (Exception e) {
                SyMLogger.error(this.logger, this.sourceClass, "getCount", "Exception when closing streams : ", e);
            }
        }
        return countValue;
    }

    /**
     * Returns the number of rows the query produces, as a string. Unlike the other helpers it lets
     * every exception propagate, and the caller turns that into the default "0".
     */
    private String getRowCount(SelectQuery query) throws Exception {
        Connection conn = RelationalAPI.getInstance().getConnection();
        DataSet ds = null;
        int rows = 0;
        try {
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            while (ds.next()) {
                rows++;
            }
        }
        finally {
            if (ds != null) {
                ds.close();
            }
            conn.close();
        }
        return String.valueOf(rows);
    }

    /**
     * Generic form of the version-wise collector, parameterized by counter column. For each of the
     * highest versions with a nonzero value it reports AgentCount, MaxFailure, UniqAgentCount and
     * TotalFailures, as in the worked example on the log-switch collector.
     */
    private JSONObject getSMPIndividualDetails(String columnName) {
        JSONObject buildwiseDetails = new JSONObject();
        JSONObject crashCount = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            Column groupByCol;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentMETrackingDetails"));
            sQuery.addSelectColumn(new Column("AgentMETrackingDetails", "AGENT_VERSION"));
            Column agnet_count_column = new Column("AgentMETrackingDetails", "AGENT_VERSION").count();
            sQuery.addSelectColumn(agnet_count_column);
            Column failure_agent_count = new Column("AgentMETrackingDetails", columnName).maximum();
            sQuery.addSelectColumn(failure_agent_count);
            // The column name goes straight into both the nonzero filter and the MAX and SUM
            // columns, so it must name a numeric column of AgentMETrackingDetails.
            Criteria criteria = new Criteria(Column.getColumn("AgentMETrackingDetails", columnName), Integer.valueOf(0), QueryConstants.NOT_EQUAL);
            sQuery.setCriteria(criteria);
            List<Column> list = new ArrayList<Column>();
            list.add(groupByCol = Column.getColumn("AgentMETrackingDetails", "AGENT_VERSION"));
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            sQuery.addSortColumn(new SortColumn("AgentMETrackingDetails", "AGENT_VERSION", false));
            Range rangeLimit = new Range(1, 5);
            sQuery.setRange(rangeLimit);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object key_buildno = ds.getValue(1);
                Object value_crashCount = ds.getValue(2);
                Object max_value = ds.getValue(3);
                if (key_buildno != null && value_crashCount != null && max_value != null) {
                    crashCount.put("AgentCount", value_crashCount);
                    crashCount.put("MaxFailure", max_value);
                    String count = this.getUniqueCount("AgentMETrackingDetails", "RESOURCE_ID", "AGENT_VERSION", key_buildno.toString(), criteria);
                    crashCount.put("UniqAgentCount", count);
                    String sum = this.getSumValue("AgentMETrackingDetails", columnName, "AGENT_VERSION", key_buildno.toString());
                    crashCount.put("TotalFailures", sum);
                }
                buildwiseDetails.put(key_buildno.toString(), crashCount);
                crashCount = new JSONObject();
            }
        }
        catch (Exception e) {
            // The column name is added to the method label so a failure can be traced to the
            // counter that caused it.
            SyMLogger.error(this.logger, this.sourceClass, "getSMPIndividualDetails :: ColumnName :" + columnName, "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildwiseDetails;
    }

    /**
     * For six agent executables, reports three values each: the highest restart count, the number
     * of computers at that highest count, and the number whose status column equals 1. They are
     * stored under the prefixes PM, AS, AT, DCOD, CFG and SWM with _MAX, _COMP and _BLOCK
     * suffixes.
     */
    private JSONObject getAgentProcessMonitorDetails() {
        JSONObject processMonitorJSON = new JSONObject();
        try {
            Long maxRestartCountPM = this.getExeMaxRestartCount("PROCESSMONITOR_RESTART_COUNT");
            Integer maxRestartCompCountPM = 0;
            // The computer count is queried only when the maximum is nonzero. A maximum of 0
            // stores 0 without a second query, rather than counting every computer whose count is
            // zero.
            if (maxRestartCountPM.longValue() != 0L) {
                maxRestartCompCountPM = this.getExeMaxRestartComputerCount("PROCESSMONITOR_RESTART_COUNT", maxRestartCountPM);
            }
            // The blocked count is queried whether or not any restarts occurred.
            Integer blockCompCountPM = this.getExeBlockedComputerCount("PROCESSMONITOR_STATUS");
            processMonitorJSON.put("PM_MAX", maxRestartCountPM);
            processMonitorJSON.put("PM_COMP", maxRestartCompCountPM);
            processMonitorJSON.put("PM_BLOCK", blockCompCountPM);
            Long maxRestartCountAS = this.getExeMaxRestartCount("AGENTSERVICE_RESTART_COUNT");
            Integer maxRestartCompCountAS = 0;
            if (maxRestartCountAS.longValue() != 0L) {
                maxRestartCompCountAS = this.getExeMaxRestartComputerCount("AGENTSERVICE_RESTART_COUNT", maxRestartCountAS);
            }
            Integer blockCompCountAS = this.getExeBlockedComputerCount("AGENTSERVICE_STATUS");
            processMonitorJSON.put("AS_MAX", maxRestartCountAS);
            processMonitorJSON.put("AS_COMP", maxRestartCompCountAS);
            processMonitorJSON.put("AS_BLOCK", blockCompCountAS);
            Long maxRestartCountAT = this.getExeMaxRestartCount("AGENTTRAY_RESTART_COUNT");
            Integer maxRestartCompCountAT = 0;
            if (maxRestartCountAT.longValue() != 0L) {
                maxRestartCompCountAT = this.getExeMaxRestartComputerCount("AGENTTRAY_RESTART_COUNT", maxRestartCountAT);
            }
            Integer blockCompCountAT = this.getExeBlockedComputerCount("AGENTTRAY_STATUS");
            processMonitorJSON.put("AT_MAX", maxRestartCountAT);
            processMonitorJSON.put("AT_COMP", maxRestartCompCountAT);
            processMonitorJSON.put("AT_BLOCK", blockCompCountAT);
            Long maxRestartCountDCOD = this.getExeMaxRestartCount("DCONDEMAND_RESTART_COUNT");
            Integer maxRestartCompCountDCOD = 0;
            if (maxRestartCountDCOD.longValue() != 0L) {
                maxRestartCompCountDCOD = this.getExeMaxRestartComputerCount("DCONDEMAND_RESTART_COUNT", maxRestartCountDCOD);
            }
            Integer blockCompCountDCOD = this.getExeBlockedComputerCount("DCONDEMAND_STATUS");
            processMonitorJSON.put("DCOD_MAX", maxRestartCountDCOD);
            processMonitorJSON.put("DCOD_COMP", maxRestartCompCountDCOD);
            processMonitorJSON.put("DCOD_BLOCK", blockCompCountDCOD);
            Long maxRestartCountCFG = this.getExeMaxRestartCount("DCCONFIG_RESTART_COUNT");
            Integer maxRestartCompCountCFG = 0;
            if (maxRestartCountCFG.longValue() != 0L) {
                maxRestartCompCountCFG = this.getExeMaxRestartComputerCount("DCCONFIG_RESTART_COUNT", maxRestartCountCFG);
            }
            Integer blockCompCountCFG = this.getExeBlockedComputerCount("DCCONFIG_STATUS");
            processMonitorJSON.put("CFG_MAX", maxRestartCountCFG);
            processMonitorJSON.put("CFG_COMP", maxRestartCompCountCFG);
            processMonitorJSON.put("CFG_BLOCK", blockCompCountCFG);
            Long maxRestartCountSWM = this.getExeMaxRestartCount("DCSWMETER_RESTART_COUNT");
            Integer maxRestartCompCountSWM = 0;
            if (maxRestartCountSWM.longValue() != 0L) {
                maxRestartCompCountSWM = this.getExeMaxRestartComputerCount("DCSWMETER_RESTART_COUNT", maxRestartCountSWM);
            }
            Integer blockCompCountSWM = this.getExeBlockedComputerCount("DCSWMETER_STATUS");
            processMonitorJSON.put("SWM_MAX", maxRestartCountSWM);
            processMonitorJSON.put("SWM_COMP", maxRestartCompCountSWM);
            processMonitorJSON.put("SWM_BLOCK", blockCompCountSWM);
        }
        catch (Exception ex) {
            SyMLogger.error(this.logger, this.sourceClass, "getAgentProcessMonitorDetails", "Exception", ex);
        }
        return processMonitorJSON;
    }

    /**
     * Returns MAX of the named restart column over AgentProcessMonitorDetails, read as a Long, or
     * 0 when the query fails.
     */
    private Long getExeMaxRestartCount(String columnName) {
        Long maxRestartCount = 0L;
        DataSet ds = null;
        Connection conn = null;
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentProcessMonitorDetails"));
            Column maxRestartCountColumn = new Column("AgentProcessMonitorDetails", columnName).maximum();
            sQuery.addSelectColumn(maxRestartCountColumn);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object count = ds.getValue(1);
                maxRestartCount = (Long)count;
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getExeMaxRestartCount", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return maxRestartCount;
    }

    /**
     * Counts rows whose restart column equals the given maximum. Example: counts 0, 3, 3 and 1
     * give a max of 3 and a result of 2.
     */
    private Integer getExeMaxRestartComputerCount(String columnName, Long maxCount) {
        Integer maxRestartCompCount = 0;
        DataSet ds = null;
        Connection conn = null;
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentProcessMonitorDetails"));
            Criteria criteria = new Criteria(new Column("AgentProcessMonitorDetails", columnName), maxCount, QueryConstants.EQUAL);
            sQuery.setCriteria(criteria);
            Column countColumn = new Column("AgentProcessMonitorDetails", "RESOURCE_ID").count();
            sQuery.addSelectColumn(countColumn);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object count = ds.getValue(1);
                maxRestartCompCount = (Integer)count;
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getExeMaxRestartComputerCount", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return maxRestartCompCount;
    }

    /**
     * Counts rows whose named status column equals 1, read as an Integer, or 0 when the query
     * fails.
     */
    private Integer getExeBlockedComputerCount(String columnName) {
        Integer exeBlockedCompCount = 0;
        DataSet ds = null;
        Connection conn = null;
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AgentProcessMonitorDetails"));
            Criteria criteria = new Criteria(new Column("AgentProcessMonitorDetails", columnName), new Integer(1), QueryConstants.EQUAL);
            sQuery.setCriteria(criteria);
            Column countColumn = new Column("AgentProcessMonitorDetails", "RESOURCE_ID").count();
            sQuery.addSelectColumn(countColumn);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while (ds.next()) {
                Object count = ds.getValue(1);
                exeBlockedCompCount = (Integer)count;
            }
        }
        catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, "getExeMaxRestartComputerCount", "Exception", e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return exeBlockedCompCount;
    }

    /**
     * Builds the cloud VM section from SoMUtil counts. Per-cloud counts and error counts come from
     * one unfiltered call. Server and workstation totals come from two criteria-filtered calls
     * that read the "count" entry. The server's own cloud type is added, and the JSON is written
     * straight into the given Properties.
     */
    private void addAgentCloudVmCounts(Properties agentMEDataTrackerProperties) {
        try {
            JSONObject agentCloudVmCountsJSON = new JSONObject();
            Long totalWindowsCloudVmCount = 0L;
            Long totalWindowsAwsVMCount = 0L;
            Long totalWindowsAzureUSGovernmentVMCount = 0L;
            Long totalWindowsAzureChinaVMCount = 0L;
            Long totalWindowsAzureGermanCount = 0L;
            Long totalWindowsAzurePublicCloudVmCount = 0L;
            Long totalVMServersCount = 0L;
            Long totalVMWorkstationsCount = 0L;
            Long totalWindowsAzureError =0L;
            Long totalWindowsAwsError =0L;
            Long totalAzureAndAwsError =0L;
            Criteria vmServerCriteria = new Criteria(Column.getColumn("Computer", "IS_SERVER_OS"), Boolean.valueOf(true), QueryConstants.EQUAL);
            // Server VMs are rows with IS_SERVER_OS true whose AGENT_CLOUD_TYPE is not
            // "Unidentified". Workstations use the same test with IS_SERVER_OS false.
            vmServerCriteria = vmServerCriteria.and(new Criteria(Column.getColumn("AgentMETrackingDetails", "AGENT_CLOUD_TYPE"), "Unidentified", QueryConstants.NOT_EQUAL, false));
            Criteria vmWorkstationCriteria = new Criteria(Column.getColumn("Computer", "IS_SERVER_OS"), Boolean.valueOf(false), QueryConstants.EQUAL);
            vmWorkstationCriteria = vmWorkstationCriteria.and(new Criteria(Column.getColumn("AgentMETrackingDetails", "AGENT_CLOUD_TYPE"), "Unidentified", QueryConstants.NOT_EQUAL, false));
            SoMUtil soMUtil = SoMUtil.getInstance();
            // With a null criterion the returned map is keyed by cloud name. Missing names default
            // to 0 through getOrDefault.
            Map<String, Long> vmMapCounts = soMUtil.getAgentPrivateCloudOnCriteria(null);
            totalWindowsAwsVMCount = vmMapCounts.getOrDefault("AWSCloud", 0L);
            totalWindowsAzureUSGovernmentVMCount = vmMapCounts.getOrDefault("AzureUSGovernmentCloud", 0L);
            totalWindowsAzureGermanCount = vmMapCounts.getOrDefault("AzureGermanCloud", 0L);
            totalWindowsAzureChinaVMCount = vmMapCounts.getOrDefault("AzureChinaCloud", 0L);
            totalWindowsAzurePublicCloudVmCount = vmMapCounts.getOrDefault("AzurePublicCloud", 0L);
            // These filtered calls are read only for their "count" entry.
            totalVMServersCount = (Long)soMUtil.getAgentPrivateCloudOnCriteria(vmServerCriteria).get("count");
            totalVMWorkstationsCount = (Long)soMUtil.getAgentPrivateCloudOnCriteria(vmWorkstationCriteria).get("count");
            totalWindowsAzureError = vmMapCounts.getOrDefault("AzureError", 0L);
            totalWindowsAwsError = vmMapCounts.getOrDefault("AWSError", 0L);
            totalAzureAndAwsError = vmMapCounts.getOrDefault("BothAWSnAzureError", 0L);
            // The total adds the five cloud counts and leaves out the three error counts. Example:
            // AWS 4 and AzurePublicCloud 3 with the others at 0 give 7.
            totalWindowsCloudVmCount = totalWindowsAwsVMCount + totalWindowsAzureChinaVMCount +
            totalWindowsAzureUSGovernmentVMCount + totalWindowsAzureGermanCount + totalWindowsAzurePublicCloudVmCount;          
            agentCloudVmCountsJSON.put("TOTAL_WINDOWS_CLOUD_VM_COUNT", totalWindowsCloudVmCount);
            agentCloudVmCountsJSON.put("TOTAL_WINDOWS_AWS_VM_COUNT", totalWindowsAwsVMCount);
            agentCloudVmCountsJSON.put("TOTAL_WINDOWS_AZURE_USGOVERNMENT_VM_COUNT", totalWindowsAzureUSGovernmentVMCount);
            agentCloudVmCountsJSON.put("TOTAL_WINDOWS_AZURE_CHINA_VM_COUNT", totalWindowsAzureChinaVMCount);
            agentCloudVmCountsJSON.put("TOTAL_WINDOWS_AZURE_GERMAN_VM_COUNT", totalWindowsAzureGermanCount);
            agentCloudVmCountsJSON.put("TOTAL_WINDOWS_AZURE_PUBLICCLOUD_VM_COUNT", totalWindowsAzurePublicCloudVmCount);
            agentCloudVmCountsJSON.put("TOTAL_VM_SERVERS_COUNT", totalVMServersCount);
            agentCloudVmCountsJSON.put("TOTAL_VM_WORKSTATIONS_COUNT", totalVMWorkstationsCount);
            agentCloudVmCountsJSON.put("TOTAL_WINDOWS_VM_AZURE_ERROR", totalWindowsAzureError);
            agentCloudVmCountsJSON.put("TOTAL_WINDOWS_VM_AWS_ERROR", totalWindowsAwsError);
            agentCloudVmCountsJSON.put("TOTAL_WINDOWS_VM_AWS_AND_AZURE_ERROR", totalAzureAndAwsError);
            // The server's own cloud type, found by the native probe, is stored as a name beside
            // the agent counts.
            agentCloudVmCountsJSON.put("SERVER_CLOUD_TYPE", this.getServerCloudType());
            // The property is set only after every count has been gathered, so a failure above
            // leaves the key absent rather than half filled.
            agentMEDataTrackerProperties.setProperty("AgentPrivateCloudCount", agentCloudVmCountsJSON.toString());
            logger.log(Level.INFO, "agentCloudVmCountJSON: {0}", agentCloudVmCountsJSON);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addAgentCloudVmCounts: {0}", e);
        }
    }    public String getServerCloudType() {
        // Asks WinAccessProvider for the server's cloud type code and returns the matching name
        // from the table below. A SyMException is logged, and the empty string is returned in that
        // case.
        Logger logger = Logger.getLogger("METrackLog");
        String serverCloudName = "";
        // Maps numeric codes to cloud names: 0 is unidentified, 1 to 4 are Azure variants, 11 is
        // AWS, and 21 and 22 are error codes.
        Map<Integer, String> cloudType = new HashMap<Integer, String>();        cloudType.put(0, "UnIdentified");
        cloudType.put(1, "AzurePublicCloud");
        cloudType.put(2, "AzureUSGovernmentCloud");
        cloudType.put(3, "AzureChinaCloud");
        cloudType.put(4, "AzureGermanCloud");
        cloudType.put(11, "AWSCloud");
        cloudType.put(21, "AzureError");
        cloudType.put(22, "AWSError");
        try {
            // The code comes from a native call, as the log messages below indicate. Codes 21, 22
            // and 23 are additionally logged as severe.
            int serverType = WinAccessProvider.getInstance().getServerCloudType();
            serverCloudName = cloudType.get(serverType);
            if (serverType == 21) {
                logger.log(Level.SEVERE, "Azure error while fetching serverCloudtype JNI call");
            } else if (serverType == 22) {
                logger.log(Level.SEVERE, "AWS error while fetching serverCloudtype JNI call");
            } else if (serverType == 23) {
                logger.log(Level.SEVERE, "Both AWS and Azure error while fetching serverCloudtype JNI call");
            }
        }        catch (SyMException e) {
            logger.log(Level.SEVERE, "Exception while calling getServerCloudType() : {0}", e);
        }return serverCloudName;
    }
}
