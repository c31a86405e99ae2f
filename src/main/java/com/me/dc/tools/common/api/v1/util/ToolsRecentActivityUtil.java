/*
 * Reads data for the tools feature: which of a set of module IDs a user-management role is linked
 * to, and a paged, newest-first list of event-log entries returned as JSON.
 * getToolsEventModuleList starts an EventCode query filtered to the given modules (plus a license
 * criterion when one exists), passes it to getEventCodeSelQueryForModuleCrit for the user and
 * customer filters, joins, columns and sort, sets the range, then runs it through
 * getToolsEventJSON. Failures are logged and swallowed, so callers receive an empty or partial
 * collection rather than an exception. Each query opens its own connection and closes it in a
 * finally block through closeConnection.
 */
package com.me.dc.tools.common.api.v1.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.audit.EventLogUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToolsRecentActivityUtil {

    /**
     * Class name passed to SyMLogger so each logged error records which class produced it.
     */
    private static String sourceClass = ToolsRecentActivityUtil.class.getName();
    Logger logger = Logger.getLogger("ToolsLogger");

    private static ToolsRecentActivityUtil instance = null;

    private int next_nav_ind = 5;

    /**
     * Lazily creates the one shared instance; synchronized so that concurrent first calls cannot
     * create two instances.
     */
    public static synchronized ToolsRecentActivityUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new ToolsRecentActivityUtil();
        }
        return instance;
    }

    /**
     * Returns the DC_MODULE_ID values, limited to those in toolsRdsModIds, of modules linked to
     * the role through UMRoleModuleRelation. The database query filters only by role; the
     * module-ID filter is applied afterwards, while reading rows. An empty set is returned when
     * the role has no linked modules or the query fails.
     */
    public Set getModulesList(Long umRoleID,Long[] toolsRdsModIds){

        Set umModuleSet = new HashSet<>();
        try {
            String[] baseCol = {"UM_MODULE_ID"};
            String[] refColumn = {"UM_MODULE_ID"};
            SelectQuery query = new SelectQueryImpl(Table.getTable("UMModule"));
            query.addJoin(new Join("UMModule", "UMRoleModuleRelation", baseCol, refColumn, Join.INNER_JOIN));
            Criteria umRoleModIdCrit = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), umRoleID, QueryConstants.EQUAL);
            Criteria umRoleModIdCrit2 = new Criteria(Column.getColumn("UMModule", "DC_MODULE_ID"), toolsRdsModIds, QueryConstants.IN);

            Column dcModuIDDCol = Column.getColumn("UMRoleModuleRelation", "UM_MODULE_ID");
            Column dcModuIDDCol1 = Column.getColumn("UMModule", "UM_MODULE_ID");
            Column dcModuIDDCol2 = Column.getColumn("UMModule", "DC_MODULE_ID");
            query.addSelectColumn(dcModuIDDCol);
            query.addSelectColumn(dcModuIDDCol1);
            query.addSelectColumn(dcModuIDDCol2);
            query.setCriteria(umRoleModIdCrit);
            // Distinct rows keep a module that is linked to the role more than once from appearing
            // twice; the result set would remove duplicates anyway.
            query.setDistinct(true);
            DataObject umModIdDO = SyMUtil.getPersistence().get(query);
            RelationalAPI.getInstance().getSelectSQL(query);

            if (!umModIdDO.isEmpty()) {
                // Filters rows in memory with the IN criterion, e.g. a role linked to modules with
                // DC IDs 3, 7 and 9 and toolsRdsModIds {7, 9, 12} yields {7, 9}.
                Iterator it = umModIdDO.getRows("UMModule", umRoleModIdCrit2);
                while (it.hasNext()) {
                    Row meetingRow = (Row) it.next();
                    Long umModuleID = (Long) meetingRow.get("DC_MODULE_ID");
                    umModuleSet.add(umModuleID);
                }
            }
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, "getModulesList", "Exception occurred while getting Modulelist", ex);
        }
        return umModuleSet;
    }

    /**
     * Builds the event query step by step and returns one JSON object per event log entry. offset
     * and limit form the page range; non-admin callers see only their own events, and on MSP
     * setups only events of customerId.
     */
    public JSONArray getToolsEventModuleList(boolean isAdmin, String[] modulesList, Integer offset,Integer limit,Long customerId){


        SelectQuery selQuery = null;
        JSONArray moduleEventsJSONArray = new JSONArray();
        Criteria toolsModuleCriteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), modulesList, QueryConstants.IN);
        // A null license criterion means no license restriction is added, and the module filter
        // stands alone.
        Criteria cri = EventLogUtil.getInstance().getLicenseCriteriaForEventCode();
        if (cri != null) {
            toolsModuleCriteria = toolsModuleCriteria.and(cri);
        }
        selQuery = getEventCodeSelectQuery(toolsModuleCriteria);
        selQuery = getEventCodeSelQueryForModuleCrit(selQuery,isAdmin,customerId);
        try{
            // If building the range fails, the error is logged and the query runs without one,
            // returning every matching row.
            Range range = new Range(offset,limit);
            selQuery.setRange(range);
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, "getToolsEventModuleList", "Exception occurred while getting EventCodeSelQueryForModuleCrit", ex);
        }
        moduleEventsJSONArray = getToolsEventJSON(selQuery,moduleEventsJSONArray);
        return moduleEventsJSONArray;
    }

    /**
     * Changes the given query in place and returns the same object. Each new criterion is ANDed
     * with the existing one, so the module and license filters from the caller stay in force.
     */
    private SelectQuery getEventCodeSelQueryForModuleCrit(SelectQuery toolsEventQuery, boolean isAdmin,Long customerId)
    {
        try {
            if (!isAdmin) {
                String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                Criteria userCriteria = new Criteria(Column.getColumn("EventLog", "LOGON_USER_NAME"), loginUser, QueryConstants.EQUAL, false);
                Criteria existingCrit = toolsEventQuery.getCriteria();
                if (existingCrit != null) {
                    userCriteria = userCriteria.and(existingCrit);
                }
                toolsEventQuery.setCriteria(userCriteria);
            }
            String[] baseColumn = {"EVENT_ID"};
            String[] refColumn = {"EVENT_ID"};
            // Inner join: event codes with no log rows drop out, and each log row becomes one
            // result row.
            Join eventIDJoin = new Join("EventCode", "EventLog", baseColumn, refColumn, Join.INNER_JOIN);
            toolsEventQuery.addJoin(eventIDJoin);

            Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            if(isMSP)
            {
                String[] custBaseColumn = {"EVENT_LOG_ID"};
                String[] custRefColumn = {"EVENT_LOG_ID"};
                // Only events that have a CustomerEventLog row for customerId remain; events with
                // no customer row are excluded.
                toolsEventQuery.addJoin(new Join("EventLog", "CustomerEventLog", custBaseColumn, custRefColumn, Join.INNER_JOIN));
                Criteria custCrit = new Criteria(Column.getColumn("CustomerEventLog", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                Criteria existingCrit = toolsEventQuery.getCriteria();
                if (existingCrit != null) {
                    custCrit = custCrit.and(existingCrit);
                }
                toolsEventQuery.setCriteria(custCrit);
            }

            Column eventIDCol = Column.getColumn("EventCode", "EVENT_ID");
            Column eventModCol = Column.getColumn("EventCode", "EVENT_MODULE");
            Column eventModLabelCol = Column.getColumn("EventCode", "EVENT_MODULE_LABEL");
            Column eventType = Column.getColumn("EventCode", "EVENT_TYPE");

            Column eventRemarks = Column.getColumn("EventLog", "EVENT_REMARKS");
            Column remarksArgs = Column.getColumn("EventLog", "EVENT_REMARKS_ARGS");
            Column eventTimeStamp = Column.getColumn("EventLog", "EVENT_TIMESTAMP");
            Column userName = Column.getColumn("EventLog", "LOGON_USER_NAME");

            toolsEventQuery.addSelectColumn(eventIDCol);
            toolsEventQuery.addSelectColumn(eventModCol);
            toolsEventQuery.addSelectColumn(eventModLabelCol);
            toolsEventQuery.addSelectColumn(eventType);
            toolsEventQuery.addSelectColumn(eventRemarks);
            toolsEventQuery.addSelectColumn(eventTimeStamp);
            toolsEventQuery.addSelectColumn(remarksArgs);
            toolsEventQuery.addSelectColumn(userName);
            // Descending timestamp order makes the offset and limit window page from the newest
            // events backwards.
            SortColumn sortCol = new SortColumn(eventTimeStamp,false);
            toolsEventQuery.addSortColumn(sortCol);

        }
        catch (Exception ex)
        {
            // On failure the partly built query is still returned, so the caller may run it
            // without some filters, columns or sorting.
            SyMLogger.error(logger, sourceClass, "getEventCodeSelQueryForModuleCrit", "Exception occurred in getEventCodeSelQueryForModuleCrit - ", ex);
        }
        return toolsEventQuery;
    }

    private SelectQuery getEventCodeSelectQuery(Criteria licenseToolsModCrit) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EventCode"));
        if (licenseToolsModCrit != null) {
            query.setCriteria(licenseToolsModCrit);
        }
        return query;
    }

    /**
     * Counts the rows by walking the whole result set, so the cost grows with the number of
     * matching rows. On failure it returns the count reached so far, 0 if the query itself failed.
     */
    private int getTotalCount(SelectQuery selectQuery) {
        Connection con = null;
        DataSet computerDataSet = null;
        int recordCount = 0;
        try {
            con = RelationalAPI.getInstance().getConnection();
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while (computerDataSet.next()) {
                recordCount++;
            }

        }
        catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getTotalCount", "Exception occurred while getting TotalCount", ex);
        }
        finally {
            if (computerDataSet != null) {
                try {
                    computerDataSet.close();
                }
                catch (SQLException ex) {
                    SyMLogger.error(logger, sourceClass, "getTotalCount", "Exception occurred in computerDataSet.close()", ex);
                }
                finally {
                    SyMLogger.log("ToolsRecentActivityUtil", Level.WARNING, "Exception occurred in toolsEventDataList.close()");
                }
            }

            // Runs after the data set is closed, so the connection is released even when counting
            // failed.
            closeConnection(con);

        }
        return recordCount;
    }

    /**
     * Appends one object per result row to the caller's array and returns that same array. Rows
     * already added stay in place if a later row fails, because the catch ends the loop without
     * removing them.
     */
    public JSONArray getToolsEventJSON(SelectQuery selectQuery, JSONArray jsonArray) {
        Connection con = null;
        DataSet toolsEventDataList = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            toolsEventDataList = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while (toolsEventDataList.next()) {
                JSONObject jsonObj = new JSONObject();
                // Values are read by column name, so the select columns added in
                // getEventCodeSelQueryForModuleCrit must include each name read here.
                String eventModule = (String) toolsEventDataList.getValue("EVENT_MODULE");
                jsonObj.put("moduleName",eventModule);
                String userEvent = (String) toolsEventDataList.getValue("LOGON_USER_NAME");
                jsonObj.put("userName",userEvent);

                Integer eventTypeVal = (Integer)toolsEventDataList.getValue("EVENT_TYPE");
                jsonObj.put("eventType",eventTypeVal);

                String i18nName = (String)toolsEventDataList.getValue("EVENT_MODULE_LABEL");
                // EVENT_MODULE_LABEL holds a message key; the resolved text, not the key, goes
                // into the JSON.
                jsonObj.put("eventModuleLabelI18N", I18N.getMsg(i18nName));

                Long eventTimeVal = (Long)toolsEventDataList.getValue("EVENT_TIMESTAMP");
                // EVENT_TIMESTAMP is treated as epoch milliseconds; a null value fails unboxing,
                // which the catch logs, ending the loop.
                Date dateObj = new Date(eventTimeVal);
                jsonObj.put("eventTimeAgo", SyMUtil.getDateTimeString(dateObj));

                String eventRemarks = (String)toolsEventDataList.getValue("EVENT_REMARKS");
                String remarksArgs = (String)toolsEventDataList.getValue("EVENT_REMARKS_ARGS");
                // eventRemarks holds the remarks with their arguments applied, while
                // eventRemarksArgs keeps the raw argument string.
                eventRemarks = I18NUtil.transformRemarks(eventRemarks, remarksArgs);
                jsonObj.put("eventRemarks",eventRemarks);
                jsonObj.put("eventRemarksArgs",remarksArgs);

                jsonArray.put(jsonObj);
            }

        }
        catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getToolsEventJSON", "Exception occurred in getToolsEventJSON", ex);
        }
        finally {
            if (toolsEventDataList != null) {
                try {
                    toolsEventDataList.close();
                }
                catch (SQLException ex) {
                    SyMLogger.error(logger, sourceClass, "getToolsEventJSON", "Exception occurred in toolsEventDataList.close()", ex);
                }
                finally {
                    SyMLogger.log("ToolsRecentActivityUtil", Level.WARNING, "Exception occurred in toolsEventDataList.close()");
                }
            }

            // Runs after the data set is closed; the connection is released whether or not the
            // query succeeded.
            closeConnection(con);

        }
        return jsonArray;
    }

    /**
     * A null connection is ignored, and a failure while closing is logged, not thrown, so callers'
     * finally blocks always complete.
     */
    public void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        }
        catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "closeConnection", "Exception occurred in closeConnection", ex);
        }
    }

}
