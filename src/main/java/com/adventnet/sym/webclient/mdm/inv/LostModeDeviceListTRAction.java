/*
 * Builds the queries behind a list of lost-mode devices, giving each row the device's most recent
 * EnableLostMode command history record and any error for it. getBaseQuery and getReferenceQuery
 * each add a grouped subquery that finds the latest matching CommandHistory time per resource and
 * command. They then join back to CommandHistory to fetch that one row, with MdCommands and,
 * through a left join, CommandError. setCriteria reads the lostModeStatus request parameter to
 * filter on LostModeTrackInfo.TRACKING_STATUS and puts the combined criteria on the base query
 * held inside the meta query. getMetaQuery wraps the base query as a derived table and exposes its
 * lost-mode and command columns by their qualified names.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class LostModeDeviceListTRAction extends DeviceListTRAction {


    @Override
    protected SelectQuery getBaseQuery(ViewContext viewCtx) throws Exception {
        // Runs before the superclass query is built and before the lostModeStatus field is checked
        // below.
        setFilterValues(viewCtx);
        SelectQuery baseQuery = super.getBaseQuery(viewCtx);
        //join query for last updated command_history_id based on resource_id and command_id

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CommandHistory"));
        // The subquery selects MAX(ADDED_TIME) per group, aliased as subQuery.ADDED_TIME so the
        // later join back to CommandHistory can name it. For example, if resource 5 has
        // EnableLostMode rows added at 100 and 200, its group yields (command, 5, 200).
        Column recent_added_time = new Column("CommandHistory","ADDED_TIME").maximum();
        Column comm=Column.getColumn("CommandHistory","COMMAND_ID");
        Column res = Column.getColumn("CommandHistory", "RESOURCE_ID");
        recent_added_time.setColumnAlias("subQuery.ADDED_TIME");
        subQuery.addSelectColumn(comm);
        subQuery.addSelectColumn(res);
        subQuery.addSelectColumn(recent_added_time);
        // Joining MdCommands lets the criteria limit the subquery to the EnableLostMode command by
        // its COMMAND_UUID.
        subQuery.addJoin(new Join("CommandHistory","MdCommands",new String[]{"COMMAND_ID"},new String[]{"COMMAND_ID"},Join.INNER_JOIN));
        // Only history rows whose COMMAND_STATUS is one of these listed values count when finding
        // the latest time.
        Object cmdStatus = new Object[]{1, 2, 0, -1, 4};
        Criteria criteria1 = new Criteria(new Column("CommandHistory", "COMMAND_STATUS"), cmdStatus, QueryConstants.IN);
        criteria1 = criteria1.and(new Criteria(new Column("MdCommands", "COMMAND_UUID"), "EnableLostMode", QueryConstants.EQUAL));
        subQuery.setCriteria(criteria1);
        // Grouping by command and resource makes MAX pick the latest time separately for each
        // device.
        List groupByList = new ArrayList();
        groupByList.add(comm);
        groupByList.add(res);
        GroupByClause groupByClause = new GroupByClause(groupByList);
        subQuery.setGroupByClause(groupByClause);
        // The derived table is named subQuery, which matches the prefix of the aggregated column's
        // alias.
        DerivedTable commandDerievedTab = new DerivedTable("subQuery", subQuery);

        List<Column> selectColumns = new ArrayList<>();
        // With the "all" filter this method adds the LostModeTrackInfo join and its columns
        // itself. In every other case the join below starts from LostModeTrackInfo, so the query
        // built by the superclass must already contain that table.
        if (lostModeStatus != null && lostModeStatus.equals("all")) {
            baseQuery.addJoin(new Join("Resource", "LostModeTrackInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            addSelectColumnsForTable(selectColumns, "LostModeTrackInfo");
        }
        // These inner joins drop devices that have no qualifying EnableLostMode history row.
        baseQuery.addJoin(new Join(Table.getTable("LostModeTrackInfo"),commandDerievedTab,new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        // Matching on resource, command and the maximum time keeps only the latest history row per
        // device, so in the example only the row added at 200 survives. Two rows sharing the same
        // maximum time would both match.
        baseQuery.addJoin(new Join(commandDerievedTab,Table.getTable("CommandHistory"),new String[]{"RESOURCE_ID","COMMAND_ID","subQuery.ADDED_TIME"},new String[]{"RESOURCE_ID","COMMAND_ID","ADDED_TIME"},Join.INNER_JOIN));
        baseQuery.addJoin(new Join("CommandHistory", "MdCommands", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
        // A left join keeps devices whose latest command has no error row; their CommandError
        // columns are null.
        baseQuery.addJoin(new Join("CommandHistory", "CommandError", new String[]{"COMMAND_HISTORY_ID"}, new String[]{"COMMAND_HISTORY_ID"}, Join.LEFT_JOIN));
        addSelectColumnsForTable(selectColumns, "CommandHistory");
        addSelectColumnsForTable(selectColumns, "CommandError");
        baseQuery.addSelectColumns(selectColumns);

        return baseQuery;
    }

    /**
     * Repeats getBaseQuery's subquery and joins, but starts them from Resource instead of
     * LostModeTrackInfo and selects no LostModeTrackInfo columns.
     */
    @Override
    protected SelectQuery getReferenceQuery(ViewContext viewContext) throws Exception {
        SelectQuery referenceQuery = this.addTablesForReferenceQuery();
        //join query for last updated command_history_id based on resource_id and command_id

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CommandHistory"));
        Column recent_added_time = new Column("CommandHistory","ADDED_TIME").maximum();
        Column comm=Column.getColumn("CommandHistory","COMMAND_ID");
        Column res = Column.getColumn("CommandHistory", "RESOURCE_ID");
        recent_added_time.setColumnAlias("subQuery.ADDED_TIME");
        subQuery.addSelectColumn(comm);
        subQuery.addSelectColumn(res);
        subQuery.addSelectColumn(recent_added_time);
        subQuery.addJoin(new Join("CommandHistory","MdCommands",new String[]{"COMMAND_ID"},new String[]{"COMMAND_ID"},Join.INNER_JOIN));
        Object cmdStatus = new Object[]{1, 2, 0, -1, 4};
        Criteria criteria1 = new Criteria(new Column("CommandHistory", "COMMAND_STATUS"), cmdStatus, QueryConstants.IN);
        criteria1 = criteria1.and(new Criteria(new Column("MdCommands", "COMMAND_UUID"), "EnableLostMode", QueryConstants.EQUAL));
        subQuery.setCriteria(criteria1);
        List groupByList = new ArrayList();
        groupByList.add(comm);
        groupByList.add(res);
        GroupByClause groupByClause = new GroupByClause(groupByList);
        subQuery.setGroupByClause(groupByClause);
        DerivedTable commandDerievedTab = new DerivedTable("subQuery", subQuery);


        // The derived table joins from Resource here, so addTablesForReferenceQuery must have put
        // Resource in the query.
        referenceQuery.addJoin(new Join(Table.getTable("Resource"), commandDerievedTab, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join(commandDerievedTab, Table.getTable("CommandHistory"), new String[]{"RESOURCE_ID", "COMMAND_ID", "subQuery.ADDED_TIME"}, new String[]{"RESOURCE_ID", "COMMAND_ID", "ADDED_TIME"}, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("CommandHistory", "MdCommands", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("CommandHistory", "CommandError", new String[]{"COMMAND_HISTORY_ID"}, new String[]{"COMMAND_HISTORY_ID"}, Join.LEFT_JOIN));

        List<Column> selectColumns=this.addSelectColumnsForReferenceQuery(new ArrayList<>());
        addSelectColumnsForTable(selectColumns,"CommandHistory");
        addSelectColumnsForTable(selectColumns, "CommandError");
        referenceQuery.addSelectColumns(selectColumns);

        return referenceQuery;
    }

    /**
     * Reads the filter from the request rather than from the lostModeStatus field. It applies the
     * superclass criteria to the outer query first, builds the lost-mode criteria on top of the
     * result, and installs them on the inner base query.
     */
    @Override
    public void setCriteria(final SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            final String lostModeStatus = request.getParameter("lostModeStatus");

            super.setCriteria(selectQuery, viewCtx);

            Criteria baseQueryCriteria = selectQuery.getCriteria();
            // Every row must have one of these tracking status values, whatever the filter says.
            Object lmCmdStatus = new Object[]{2, 1, 3, 4, 6};
            baseQueryCriteria = MDMDBUtil.andCriteria(new Criteria(new Column("LostModeTrackInfo", "TRACKING_STATUS"), lmCmdStatus, QueryConstants.IN), baseQueryCriteria);
            baseQueryCriteria = MDMDBUtil.andCriteria(baseQueryCriteria, new Criteria(new Column("MdCommands", "COMMAND_UUID"), "EnableLostMode", QueryConstants.EQUAL));
            // A missing parameter, "all" or -1 leaves only the fixed criteria above.
            if (lostModeStatus != null && !"all".equals(lostModeStatus)) {
                // A non-numeric value throws NumberFormatException here. The catch below logs it,
                // and the remaining steps, including setting the base query's criteria, are
                // skipped.
                int status = new Integer(lostModeStatus);
                if (status != -1) {
                    Criteria lmStatusCriteria = null;
                    // Filter 1 maps to tracking statuses 1 or 4, filter 0 to 3 or 6, and any other
                    // value except -1 to status 2. For example, lostModeStatus=5 yields
                    // TRACKING_STATUS = 2.
                    if (status == 1) {
                        lmStatusCriteria = new Criteria(new Column("LostModeTrackInfo", "TRACKING_STATUS"), new Object[]{1, 4}, QueryConstants.IN);
                    } else if (status == 0) {
                        lmStatusCriteria = new Criteria(new Column("LostModeTrackInfo", "TRACKING_STATUS"), new Object[]{3, 6}, QueryConstants.IN);
                    } else {
                        lmStatusCriteria = new Criteria(new Column("LostModeTrackInfo", "TRACKING_STATUS"), 2, QueryConstants.EQUAL);
                    }
                    baseQueryCriteria = baseQueryCriteria.and(lmStatusCriteria);
                }
            }
            // The criteria name base-query tables such as LostModeTrackInfo and MdCommands, so
            // they go on the base query inside the meta query rather than on the outer one.
            SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(selectQuery);
            setCriteriaForBaseQuery(baseQuery, baseQueryCriteria);
            // The superclass criteria are then applied to the base query as well.
            super.setCriteria(baseQuery,viewCtx);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in LostModeDeviceListTRAction ", ex);
        }
    }

    /**
     * The columns below are read through the table alias baseQuery, so the derived table passed in
     * must carry that name.
     */
    @Override
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab, ViewContext viewContext) {
        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
        // A left join keeps devices that have no ManagedDeviceExtn row.
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ManagedDeviceExtn"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        metaQuery = addTablesForMetaQuery(metaQuery, baseQueryDtab);
        List<Column> selectColumns = addSelectColumnsForMetaQuery(new ArrayList<>());
        // Columns are read from the derived table by the qualified names they carry in the base
        // query, and the same names are reused as aliases.
        selectColumns.add(Column.getColumn("baseQuery", "LostModeTrackInfo.TRACKING_STATUS", "LostModeTrackInfo.TRACKING_STATUS"));
        selectColumns.add(Column.getColumn("baseQuery", "LOST_MODE_TRACK_ID", "LOST_MODE_TRACK_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "CommandHistory.ADDED_TIME", "CommandHistory.ADDED_TIME"));
        selectColumns.add(Column.getColumn("baseQuery", "CommandHistory.UPDATED_TIME", "CommandHistory.UPDATED_TIME"));
        selectColumns.add(Column.getColumn("baseQuery", "CommandHistory.REMARKS", "CommandHistory.REMARKS"));
        selectColumns.add(Column.getColumn("baseQuery", "ADDED_BY", "ADDED_BY"));
        selectColumns.add(Column.getColumn("baseQuery", "CommandError.ERROR_CODE", "CommandError.ERROR_CODE"));
        metaQuery.addSelectColumns(selectColumns);
        return metaQuery;
    }
}
