/*
 * Builds and filters the database queries behind a set of user logon tracking report views. Each
 * time a view is rendered, updateViewModel adds one to that view's usage count before the base
 * action runs. fetchAndCacheSelectQuery then works from the report type, taken from the "toolID"
 * parameter or else looked up from the view. For several report types it joins the base query to a
 * grouped count subquery, a derived table named "UserLogonInfo". setCriteria then adds filters
 * taken from request parameters: scope, domain, drill-down resource, inventory computer and time
 * period. Some filters go into that derived table and the rest go on the outer query. The public
 * helpers turn period, date and clock-time strings into criteria on UserLogonInfo date and
 * time-of-day columns.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.report.ReportSelectQueryUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.start.util.DateTime;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.reports.SYMReportUtil;
import com.me.dc.server.authentication.RBCAQueryImpl;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Report action for the user logon views that adds per-report count subqueries and request-driven
 * filters on top of the query the parent retriever action provides.
 */
public class UserlogonTrackingReportTRAction extends DCViewRetrieverAction {

    private Logger logger = Logger.getLogger(UserlogonTrackingReportTRAction.class.getName());

    /**
     * Adds one to the usage count for this view and customer, then lets the parent build the
     * model; if SYMReportUtil.getViewID returns null for the view, no usage is recorded.
     */
    @Override
    public void updateViewModel(ViewContext viewCtx)
            throws Exception {
        String viewName = viewCtx.getUniqueId();
        Integer viewID = SYMReportUtil.getViewID(viewName);
        Long customerID = MSPWebClientUtil.getCustomerID(viewCtx.getRequest());
        if (viewID != null) {
            SYMReportUtil.increementReportUsageCount(viewID.toString(), customerID);
        }
        super.updateViewModel(viewCtx);
    }

    /**
     * Takes the parent's query and, for report types 9080, 9090, 9100, 9110, 9010 and 9200, joins
     * it to a grouped count subquery aliased "UserLogonInfo" and selects the count as
     * USER_LOGON_COUNT; any other type returns the parent query unchanged.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        logger.log(Level.INFO, "view is : " + viewCtx.toString());
        // The branches below all attach a subquery, so a query that already holds one is returned
        // as is and does not get a second derived join.
        if (!selectQuery.containsSubQuery()) {
            try {
                final HttpServletRequest request = viewCtx.getRequest();
                Long loginID = SYMClientUtil.getLoginId(request);
                boolean isAdmin = DMUserHandler.isUserManagingAllComputers(loginID);
                String reportType = request.getParameter("toolID");
                String unique = viewCtx.getUniqueId();
                // With no "toolID" parameter the report type falls back to the view ID found from
                // the view context, and stays null when none is found, which skips every branch.
                if (reportType == null) {
                    Integer viewID = SYMReportUtil.getViewID(viewCtx.toString());
                    reportType = (viewID == null) ? null : viewID.toString();
                }
                // These two history views are forced to the empty report type so that none of the
                // count joins are added for them.
                if (unique.equals("UserLogonToDomainHistoryView") || unique.equals("UserLogonToComputerHistoryView")) {
                    reportType = "";
                }
                // Integer.parseInt throws on a non-numeric toolID; the catch below logs that and
                // rethrows it to the caller.
                if (reportType != null && !reportType.equals("")) {
                    int reportConst = Integer.parseInt(reportType);
                    if (reportConst == 9080) {
                        Table userResourceTable = Table.getTable("Resource");
                        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UserLogonInfo"));
                        // For a user who does not manage all computers, UserResourceMapping is
                        // left-joined into the subquery; setCriteria later filters that join on
                        // LOGIN_ID for types 9010 and 9080, so the two steps must stay in step.
                        if (!isAdmin) {
                            subSQ.addJoin(new Join("UserLogonInfo", "UserResourceMapping", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                        }
                        subSQ.addSelectColumn(Column.getColumn("UserLogonInfo", "USER_RESOURCE_ID"));
                        // The count is aliased RECORD_ID so that, once the subquery is wrapped as
                        // the derived table "UserLogonInfo", the outer column
                        // UserLogonInfo.RECORD_ID reads this per-user count.
                        Column recordCountCol = Column.getColumn("UserLogonInfo", "RECORD_ID").count();
                        recordCountCol.setColumnAlias("RECORD_ID");
                        subSQ.addSelectColumn(recordCountCol);
                        Join managedComputerJoin = new Join("UserLogonInfo", "ManagedComputer", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                        subSQ.addJoin(managedComputerJoin);
                        List list = new ArrayList();
                        Column groupByCol = Column.getColumn("UserLogonInfo", "USER_RESOURCE_ID");
                        list.add(groupByCol);
                        GroupByClause groupBy = new GroupByClause(list);
                        subSQ.setGroupByClause(groupBy);
                        // The derived table reuses the name "UserLogonInfo", so outer references
                        // to UserLogonInfo columns resolve to the subquery's output columns, and
                        // setCriteriaInDerivedTable in setCriteria locates it by this name.
                        DerivedTable dtab = new DerivedTable("UserLogonInfo", subSQ);
                        // The inner join keeps only Resource rows whose RESOURCE_ID matches a
                        // grouped USER_RESOURCE_ID, so users with no counted logon rows are
                        // dropped from the report.
                        selectQuery.addJoin(new Join(userResourceTable, dtab, new String[]{"RESOURCE_ID"}, new String[]{"USER_RESOURCE_ID"}, Join.INNER_JOIN));

                        Column userCountCol = new Column("UserLogonInfo", "RECORD_ID");
                        userCountCol.setColumnAlias("USER_LOGON_COUNT");
                        selectQuery.addSelectColumn(userCountCol);

                    } else if (reportConst == 9090) {
                        // Same shape as the previous branch, but the count is grouped per
                        // COMPUTER_RESOURCE_ID and inner-joined to ManagedComputer, giving one
                        // count for each computer that has logon rows.
                        Table managedComputerTable = Table.getTable("ManagedComputer");
                        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UserLogonInfo"));
                        Join managedComputerJoin = new Join("UserLogonInfo", "ManagedComputer", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                        subSQ.addJoin(managedComputerJoin);
                        subSQ.addSelectColumn(Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID"));
                        Column recordCountCol = Column.getColumn("UserLogonInfo", "RECORD_ID").count();
                        recordCountCol.setColumnAlias("RECORD_ID");
                        subSQ.addSelectColumn(recordCountCol);
                        List list = new ArrayList();
                        Column groupByCol = Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID");
                        list.add(groupByCol);
                        GroupByClause groupBy = new GroupByClause(list);
                        subSQ.setGroupByClause(groupBy);
                        DerivedTable dtab = new DerivedTable("UserLogonInfo", subSQ);
                        selectQuery.addJoin(new Join(managedComputerTable, dtab, new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.INNER_JOIN));
                        Column userCountCol = new Column("UserLogonInfo", "RECORD_ID");
                        userCountCol.setColumnAlias("USER_LOGON_COUNT");
                        selectQuery.addSelectColumn(userCountCol);
                    } else if (reportConst == 9100) {
                        // Groups the count per COMPUTER_RESOURCE_ID like the computer report, but
                        // joins it to ADDomainController by RESOURCE_ID, so only domain
                        // controllers that have logon rows as computers are kept.
                        Table adDomainControllerTable = Table.getTable("ADDomainController");
                        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UserLogonInfo"));
                        Join managedComputerJoin = new Join("UserLogonInfo", "ManagedComputer", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                        subSQ.addJoin(managedComputerJoin);
                        subSQ.addSelectColumn(Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID"));
                        Column recordCountCol = Column.getColumn("UserLogonInfo", "RECORD_ID").count();
                        recordCountCol.setColumnAlias("RECORD_ID");
                        subSQ.addSelectColumn(recordCountCol);
                        List list = new ArrayList();
                        Column groupByCol = Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID");
                        list.add(groupByCol);
                        GroupByClause groupBy = new GroupByClause(list);
                        subSQ.setGroupByClause(groupBy);
                        DerivedTable dtab = new DerivedTable("UserLogonInfo", subSQ);
                        selectQuery.addJoin(new Join(adDomainControllerTable, dtab, new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.INNER_JOIN));
                        Column userCountCol = new Column("UserLogonInfo", "RECORD_ID");
                        userCountCol.setColumnAlias("USER_LOGON_COUNT");
                        selectQuery.addSelectColumn(userCountCol);

                    } else if (reportConst == 9110) {
                        // Counts USER_RESOURCE_ID rows per domain controller taken from
                        // UserLogonRecordDCRel, joined to UserLogonInfo through RECORD_ID.
                        Table adDomainControllerTable = Table.getTable("ADDomainController");
                        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UserLogonInfo"));
                        Join managedComputerJoin = new Join("UserLogonInfo", "ManagedComputer", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                        subSQ.addJoin(managedComputerJoin);
                        subSQ.addJoin(new Join("UserLogonInfo", "UserLogonRecordDCRel", new String[]{"RECORD_ID"}, new String[]{"RECORD_ID"}, Join.INNER_JOIN));
                        subSQ.addSelectColumn(Column.getColumn("UserLogonRecordDCRel", "DC_RESOURCE_ID"));
                        Column userResourceCountCol = Column.getColumn("UserLogonInfo", "USER_RESOURCE_ID").count();
                        userResourceCountCol.setColumnAlias("USER_RESOURCE_ID");
                        subSQ.addSelectColumn(userResourceCountCol);
                        // The role-based restriction is applied to the subquery before the
                        // group-by is set, so the per-controller counts only include rows the
                        // requesting user is allowed to see.
                        subSQ = new RBCAQueryImpl().getRBCAQueryUsingCG(subSQ, request);
                        List list = new ArrayList();
                        Column groupByCol = Column.getColumn("UserLogonRecordDCRel", "DC_RESOURCE_ID");
                        list.add(groupByCol);
                        GroupByClause groupBy = new GroupByClause(list);
                        subSQ.setGroupByClause(groupBy);
                        DerivedTable dtab = new DerivedTable("UserLogonInfo", subSQ);
                        String sql1 = RelationalAPI.getInstance().getSelectSQL(selectQuery);
                        String sql = RelationalAPI.getInstance().getSelectSQL(subSQ);
                        // A left join here keeps every ADDomainController row; controllers with no
                        // matching records get a null USER_LOGON_COUNT instead of being dropped.
                        selectQuery.addJoin(new Join(adDomainControllerTable, dtab, new String[]{"RESOURCE_ID"}, new String[]{"DC_RESOURCE_ID"}, Join.LEFT_JOIN));
                        Column userCountCol = new Column("UserLogonInfo", "USER_RESOURCE_ID");
                        userCountCol.setColumnAlias("USER_LOGON_COUNT");
                        selectQuery.addSelectColumn(userCountCol);

                    } else if (reportConst == 9010) {
                        // The count column is aliased USER_LOGON_COUNT inside the subquery itself,
                        // so the outer query selects UserLogonInfo.USER_LOGON_COUNT rather than
                        // RECORD_ID as the other branches do.
                        Table dcuserCollectionMapping = Table.getTable("CurrentUserLogon");
                        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UserLogonInfo"));
                        if (!isAdmin) {
                            subSQ.addJoin(new Join("UserLogonInfo", "UserResourceMapping", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                        }
                        subSQ.addSelectColumn(Column.getColumn("UserLogonInfo", "USER_RESOURCE_ID"));
                        Column userLogonCountCol = Column.getColumn("UserLogonInfo", "USER_RESOURCE_ID").count();
                        userLogonCountCol.setColumnAlias("USER_LOGON_COUNT");
                        subSQ.addSelectColumn(userLogonCountCol);
                        Join managedComputerJoin = new Join("UserLogonInfo", "ManagedComputer", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                        subSQ.addJoin(managedComputerJoin);
                        List list = new ArrayList();
                        Column groupByCol = Column.getColumn("UserLogonInfo", "USER_RESOURCE_ID");
                        list.add(groupByCol);
                        GroupByClause groupBy = new GroupByClause(list);
                        subSQ.setGroupByClause(groupBy);
                        // Only rows whose LOGOFF_TIME equals 0 are counted, and this criteria is
                        // set on the subquery rather than the outer query.
                        Criteria criteria = new Criteria(Column.getColumn("UserLogonInfo", "LOGOFF_TIME"), 0, QueryConstants.EQUAL);
                        subSQ.setCriteria(criteria);
                        DerivedTable dtab = new DerivedTable("UserLogonInfo", subSQ);
                        // CurrentUserLogon is matched to the derived table on USER_RESOURCE_ID on
                        // both sides, not on RESOURCE_ID as in the other branches.
                        selectQuery.addJoin(new Join(dcuserCollectionMapping, dtab, new String[]{"USER_RESOURCE_ID"}, new String[]{"USER_RESOURCE_ID"}, Join.INNER_JOIN));
                        Column userCountCol = new Column("UserLogonInfo", "USER_LOGON_COUNT");
                        userCountCol.setColumnAlias("USER_LOGON_COUNT");
                        selectQuery.addSelectColumn(userCountCol);


                    } else if (reportConst == 9200) {
                        // Counts rows per COMPUTER_RESOURCE_ID with LOGOFF_TIME equal to 0 and
                        // attaches the counts to ManagedComputer.
                        Table managedComputer = Table.getTable("ManagedComputer");
                        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UserLogonInfo"));
                        Join managedComputerJoin = new Join("UserLogonInfo", "ManagedComputer", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                        subSQ.addJoin(managedComputerJoin);
                        subSQ.addSelectColumn(Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID"));
                        Column recordCountCol = Column.getColumn("UserLogonInfo", "RECORD_ID").count();
                        recordCountCol.setColumnAlias("RECORD_ID");
                        subSQ.addSelectColumn(recordCountCol);
                        List list = new ArrayList();
                        Column groupByCol = Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID");
                        list.add(groupByCol);
                        GroupByClause groupBy = new GroupByClause(list);
                        subSQ.setGroupByClause(groupBy);
                        Criteria criteria = new Criteria(Column.getColumn("UserLogonInfo", "LOGOFF_TIME"), 0, QueryConstants.EQUAL);
                        subSQ.setCriteria(criteria);
                        DerivedTable dtab = new DerivedTable("UserLogonInfo", subSQ);
                        // A left join keeps every ManagedComputer row, so computers with no
                        // matching rows appear with a null count.
                        selectQuery.addJoin(new Join(managedComputer, dtab, new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.LEFT_JOIN));
                        Column userCountCol = new Column("UserLogonInfo", "RECORD_ID");
                        userCountCol.setColumnAlias("USER_LOGON_COUNT");
                        selectQuery.addSelectColumn(userCountCol);
                    }
                }
            } catch (Exception e) {
                // The exception is logged and rethrown unchanged, so a bad toolID or a
                // query-building failure still reaches the caller.
                logger.log(Level.WARNING, "Exception while dynamic join ---- :", e);
                throw e;
            }
        }
        return selectQuery;
    }

    /**
     * Adds report filters to the query in a set order and then calls the parent's setCriteria; any
     * exception in the custom part is logged and rethrown wrapped in a RuntimeException, so the
     * parent step is then not reached.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            final HttpServletRequest request = viewCtx.getRequest();
            String unique = viewCtx.getUniqueId();
            String reportType = request.getParameter("toolID");
            String resourceID = request.getParameter("RESOURCE_ID");
            String period = request.getParameter("PERIOD");
            String startDate = request.getParameter("startDate");
            String endDate = request.getParameter("endDate");
            String startTime = request.getParameter("startTime");
            String endTime = request.getParameter("endTime");
            String type = request.getParameter("type");
            String scheduleID = request.getParameter("scheduleID");
            String actionSource = request.getParameter("ACTION_SOURCE");
            String viewLocation = request.getParameter("viewLocation");
            Boolean isOnlyScheduleReport = Boolean.parseBoolean(request.getParameter("isScheduleReport"));
            ReportCriteriaUtil repCriUtil = ReportCriteriaUtil.getInstance();
            Long resourceValue = 0l;
            int memberValue = 0;
            if (reportType == null) {
                // When ACTION_SOURCE is present, it rather than the view context decides the
                // fallback report type, so a drill-down takes the type of the view it came from.
                Integer viewID = SYMReportUtil.getViewID((actionSource == null) ? viewCtx.toString() : actionSource);
                reportType = (viewID == null) ? null : viewID.toString();
            }
            // Checking whether the user has requested time specification criteria
            if (startTime != null && endTime != null && !startTime.equalsIgnoreCase("00:00:00") && !endTime.equalsIgnoreCase("00:00:00")) {
                // Records use of the time-of-day filter only when both times are present and
                // neither is exactly "00:00:00".
                SYMReportUtil.increementParameterValue("UserLogonTimeSpecificationUsage");
            }

            // The scope criteria from SoMUtil is always handed to the derived table named
            // "UserLogonInfo", before any view-specific filter is added.
            ReportSelectQueryUtil.getInstance().setCriteriaInDerivedTable(selectQuery, "UserLogonInfo", SoMUtil.getInstance().getScopeCriteria());
            // Setting these history views to the empty type makes every later reportType check
            // skip them, including the time-period routing and the login filter.
            if (unique.equals("CommonUserLogonToDomainHistoryView") || unique.equals("CommonUserLogonToComputerHistoryView")) {
                reportType = "";
            }
            // For this view, the rows are restricted to LOGOFF_TIME equal to 0 inside the derived
            // table rather than on the outer query.
            if (unique.equals("CommonCurrentlyUserLogonView")) {
                Criteria criteria = new Criteria(Column.getColumn("UserLogonInfo", "LOGOFF_TIME"), 0, QueryConstants.EQUAL);
                ReportSelectQueryUtil.getInstance().setCriteriaInDerivedTable(selectQuery, "UserLogonInfo", criteria);
            }
            // A user who does not manage all computers sees only rows whose
            // Resource.DOMAIN_NETBIOS_NAME is in the managed domain list, and this is ANDed onto
            // any existing outer criteria.
            if (unique.equals("CommonLogonServerSummaryView")) {
                Long loginID = SYMClientUtil.getLoginId(request);
                if (!DMUserHandler.isUserManagingAllComputers(loginID)) {
                    List<String> domainsInScope = SoMUtil.getInstance().getManagedDomainNamesWithSoMComputers();
                    Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainsInScope.toArray(), QueryConstants.IN, Boolean.FALSE);
                    if (selectQuery.getCriteria() == null) {
                        selectQuery.setCriteria(domainCriteria);
                    } else {
                        selectQuery.setCriteria(selectQuery.getCriteria().and(domainCriteria));
                    }
                }
            }
            // Same domain restriction as above, but applied to the ComputerResource domain name
            // for the domain-controller history view.
            if (unique.equals("CommonUserLogonToDCHistoryView")) {
                Long loginID = SYMClientUtil.getLoginId(request);
                if (!DMUserHandler.isUserManagingAllComputers(loginID)) {
                    List<String> domainsInScope = SoMUtil.getInstance().getManagedDomainNamesWithSoMComputers();
                    Criteria domainCriteria = new Criteria(Column.getColumn("ComputerResource", "DOMAIN_NETBIOS_NAME"), domainsInScope.toArray(), QueryConstants.IN, Boolean.FALSE);
                    if (selectQuery.getCriteria() == null) {
                        selectQuery.setCriteria(domainCriteria);
                    } else {
                        selectQuery.setCriteria(selectQuery.getCriteria().and(domainCriteria));
                    }
                }
            }

            Float logonUsage = new Float(1);
            // RESOURCE_ID stays 0 when missing or empty; when present it is parsed as a long and
            // also copied to a request attribute, and a non-numeric value throws into the catch
            // below.
            if (resourceID != null && !resourceID.equals("")) {
                resourceValue = Long.parseLong(resourceID);
                request.setAttribute("RESOURCE_ID", resourceID);
            }
            // A non-numeric LOGON_FREQUENCY makes the Float constructor throw, which is wrapped
            // and rethrown as a RuntimeException.
            if (request.getParameter("LOGON_FREQUENCY") != null) {
                logonUsage = new Float(request.getParameter("LOGON_FREQUENCY"));
            }
            // The source view picks the drill-down kind: 2 filters on USER_RESOURCE_ID, 1 on
            // COMPUTER_RESOURCE_ID, 3 on DC_RESOURCE_ID; any other source leaves 0.
            if (actionSource != null) {
                if ((actionSource.equals("CommonCurrentlyUserLogonView")) || (actionSource.equals("CommonDomainUserLogonSummaryView"))) {
                    memberValue = 2;
                } else if ((actionSource.equals("CommonCurrentlyComputerLogonView")) || (actionSource.equals("CommonComputerUserLogonSummaryView"))) {
                    memberValue = 1;
                } else if ((actionSource.equals("CommonLogonServerSummaryView")) || (actionSource.equals("CommonDCUserLogonSummaryView"))) {
                    memberValue = 3;
                }
            }
            // A drill-down filters on the chosen resource and puts memberType in the request; the
            // report-type filters in the else branch apply only when there is no drill-down.
            if (memberValue != 0) {
                request.setAttribute("memberType", memberValue);
                if (memberValue == 2) {
                    // Without a RESOURCE_ID parameter the drill-down filters on the value 0;
                    // report 9010 also adds LOGOFF_TIME equal to 0.
                    Criteria criteria = new Criteria(Column.getColumn("UserLogonInfo", "USER_RESOURCE_ID"), new Long(resourceValue), QueryConstants.EQUAL);
                    if (reportType != null && !reportType.equals("")) {
                        int reportConst = Integer.parseInt(reportType);
                        if (reportConst == 9010) {
                            criteria = criteria.and(new Criteria(Column.getColumn("UserLogonInfo", "LOGOFF_TIME"), 0, QueryConstants.EQUAL));
                        }
                    }
                    // The session flag is set on a request that carries ACTION_SOURCE and read
                    // back by later requests for the domain history view that carry none, so the
                    // LOGOFF_TIME filter persists across them.
                    HttpSession session = request.getSession();
                    if (actionSource != null) {
                        if ((unique.equals("CommonUserLogonToDomainHistoryView")) && (actionSource.equals("CommonCurrentlyUserLogonView"))) {
                            criteria = criteria.and(new Criteria(Column.getColumn("UserLogonInfo", "LOGOFF_TIME"), 0, QueryConstants.EQUAL));
                            session.setAttribute("isFromCurrentlyUserLogonView", "true");
                        } else {
                            session.setAttribute("isFromCurrentlyUserLogonView", "false");
                        }
                    } else if (unique.equals("CommonUserLogonToDomainHistoryView")) {
                        if (session.getAttribute("isFromCurrentlyUserLogonView").equals("true")) {
                            criteria = criteria.and(new Criteria(Column.getColumn("UserLogonInfo", "LOGOFF_TIME"), 0, QueryConstants.EQUAL));
                        }
                    }
                    // The drill-down filter is ANDed with the outer criteria that is already set,
                    // not set in its place.
                    addToCriteria(selectQuery, criteria);
                } else if (memberValue == 1) {
                    // Computer drill-down; report 9200 also adds LOGOFF_TIME equal to 0, matching
                    // the filter its subquery uses.
                    Criteria criteria = new Criteria(Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID"), new Long(resourceValue), QueryConstants.EQUAL);
                    if (reportType != null && !reportType.equals("")) {
                        int reportConst = Integer.parseInt(reportType);
                        if (reportConst == 9200) {
                            criteria = criteria.and(new Criteria(Column.getColumn("UserLogonInfo", "LOGOFF_TIME"), 0, QueryConstants.EQUAL));
                        }
                    }
                    addToCriteria(selectQuery, criteria);
                } else if (memberValue == 3) {
                    // Domain-controller drill-down filters on DC_RESOURCE_ID from
                    // UserLogonRecordDCRel.
                    Criteria criteria = new Criteria(Column.getColumn("UserLogonRecordDCRel", "DC_RESOURCE_ID"), new Long(resourceValue), QueryConstants.EQUAL);
                    addToCriteria(selectQuery, criteria);
                }
            } else {
                if (reportType != null && !reportType.equals("")) {
                    int reportConst = Integer.parseInt(reportType);
                    // Report 9120 groups the outer query by COMPUTER_RESOURCE_ID and adds no
                    // filter.
                    if (reportConst == 9120) {
                        List list = new ArrayList();
                        Column groupByCol = Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID");
                        list.add(groupByCol);
                        GroupByClause groupBy = new GroupByClause(list);
                        selectQuery.setGroupByClause(groupBy);
                    } else if (reportConst == 9040) {
                        // Unlike addToCriteria, setCriteria here replaces any outer criteria set
                        // before this point, for example by the scope and view checks above.
                        int noOfDays = 30;
                        long noOfDayL = noOfDays & 0x00000000ffffffffL;
                        long timeNow = System.currentTimeMillis();//this is in MILLISECONDS
                        // 30 days is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, so timeBefore
                        // marks the moment 30 days before now and LAST_LOGON must be earlier than
                        // it.
                        long timePeriod = noOfDayL * 24 * 60 * 60 * 1000;//Milliseconds DAILY 
                        long timeBefore = timeNow - timePeriod;//this is the time in MILLISECONDS
                        final Criteria crit = new Criteria(Column.getColumn("ADUser", "LAST_LOGON"), new Long(timeBefore), QueryConstants.LESS_THAN);
                        Criteria criteria = new Criteria(Column.getColumn("ADCurrentUserLogon", "USER_RESOURCE_ID"), null, QueryConstants.EQUAL);
                        criteria = criteria.and(crit);
                        selectQuery.setCriteria(criteria);
                    } else if (reportConst == 9070) {
                        // Report 9070 also replaces the outer criteria, pairing a null test on
                        // CurrentComputerLogon.COMPUTER_RESOURCE_ID with IS_AD_DOMAIN equal to
                        // true.
                        Criteria criteria = new Criteria(Column.getColumn("CurrentComputerLogon", "COMPUTER_RESOURCE_ID"), null, QueryConstants.EQUAL);
                        Criteria crit = new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), true, QueryConstants.EQUAL);
                        criteria = criteria.and(crit);
                        selectQuery.setCriteria(criteria);
                    }
                    //Adding Domain
                    String domainName = request.getParameter("domain");
                    // The domain filter applies only when there is no drill-down and a report type
                    // is known; an empty value or "All" in any letter case skips it.
                    if (domainName != null && !domainName.equals("") && !domainName.equalsIgnoreCase("All")) {
                        Criteria criteria = selectQuery.getCriteria();
                        logger.log(Level.FINEST, "Criteria got from selectQuery :" + criteria);
                        Criteria crit = ResourceDataProvider.getDomainCriteria(domainName);
                        if (criteria != null) {
                            criteria = criteria.and(crit);
                        } else {
                            criteria = crit;
                        }
                        selectQuery.setCriteria(criteria);
                    }
                }
            }
            
            //specific inventory criteria
            if ((viewLocation != null) && (viewLocation.equalsIgnoreCase("inventory")) && (type == null || type.equals("All"))) {
            	// Inventory view without a time type: rows are limited to the computer named by
            	// the RESOURCE_ID parameter, compared as the raw string.
            	addToCriteria(selectQuery, new Criteria(Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            }

            // Adding Time period
            if ((type != null && !type.equals("") && !type.equals("All"))) {
                // A time filter is built only for a type other than empty or "All"; PERIOD takes
                // precedence over startDate, and with neither the criteria stays null.
                Criteria allCrit = selectQuery.getCriteria();
                Criteria timePeriodCrit = null;
                if (period != null && !period.equals("")) {
                    String timePeriod = period;
                    timePeriodCrit = getTimePeriodCriteria(type, timePeriod, startTime, endTime);
                } else if (startDate != null && !startDate.equals("")) {
                    timePeriodCrit = getCustomPeriodCriteria(type, startDate, endDate, startTime, endTime);
                }
                // For 9080, 9090, and 9100 without a drill-down source, the outer query reads
                // counts from the derived table, so the time window goes into that subquery and
                // limits which rows are counted.
                if (reportType != null && !reportType.equals("") && (Integer.parseInt(reportType) == 9080 || Integer.parseInt(reportType) == 9090 || (Integer.parseInt(reportType) == 9100 && (actionSource == null)))) {
                    ReportSelectQueryUtil.getInstance().setCriteriaInDerivedTable(selectQuery, "UserLogonInfo", timePeriodCrit);
                } else {
                    if (allCrit != null) {
                        allCrit = allCrit.and(timePeriodCrit);
                    } else {
                        allCrit = timePeriodCrit;
                    }
                    // Inventory view with a time type: the computer filter is added here, because
                    // the inventory check above only fires when type is null or "All".
                    if ((viewLocation != null) && (viewLocation.equalsIgnoreCase("inventory"))) {
                    	allCrit = allCrit.and(new Criteria(Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                    }
                    selectQuery.setCriteria(allCrit);
                }
            }
            // For 9010 and 9080 a user who does not manage all computers is limited to rows whose
            // UserResourceMapping.LOGIN_ID is their own; this relies on the join
            // fetchAndCacheSelectQuery adds for the same users.
            if (reportType != null && !reportType.equals("")) {
                int reportConst = Integer.parseInt(reportType);
                if (reportConst == 9010 || reportConst == 9080) {
                    Long loginID = SYMClientUtil.getLoginId(request);
                    boolean isAdmin = DMUserHandler.isUserManagingAllComputers(loginID);
                    if (!isAdmin) {
                        Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                        ReportSelectQueryUtil.getInstance().setCriteriaInDerivedTable(selectQuery, "UserLogonInfo", userCriteria);
                    }
                }
            }
            // The SQL is built here only for the FINEST log line, but a QueryConstructionException
            // raised here still goes through the catch and is rethrown.
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.FINEST, "##INSIDE setCriteria method.., Unique id :" + viewCtx.getUniqueId() + " \n selectQuery : " + sqlQuery);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while setting the criteria on user reports due to : ", ex);
            throw new RuntimeException(ex);
        }
        // The parent's criteria step runs only after every custom filter is in place.
        super.setCriteria(selectQuery, viewCtx);
        try {
            logger.log(Level.INFO, "View name is " + viewCtx.toString() );
            logger.log(Level.INFO, "The select query for the Userlogon Report is " + RelationalAPI.getInstance().getSelectSQL(selectQuery) );
        } catch (QueryConstructionException ex) {
            // A failure to render the SQL for logging is logged as SEVERE and does not stop the
            // request.
            Logger.getLogger(UserlogonTrackingReportTRAction.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Type "logoffTime" filters on LOGOFF_TIME, "logonTime" on LOGON_TIME, and "both" ORs the two
     * windows; any other type gives null.
     */
    public Criteria getTimePeriodCriteria(String type, String noOfDays, String startTimeStr, String endTimeStr) {
        logger.log(Level.FINEST, "In getTimePeriodCriteria, type : " + type);
        Criteria critStart = null;
        // Each window pairs the period's date range with an optional time-of-day range on the
        // matching *_TIME_COMPONENT column.
        if (type.equals("logoffTime") || type.equals("both")) {
            critStart = getNoOfDaysCriteria(noOfDays, "LOGOFF_TIME");
            Criteria timeCrit = getTimeColCriteria(startTimeStr, endTimeStr, "LOGOFF_TIME_COMPONENT");
            if (timeCrit != null) {
                critStart = critStart.and(timeCrit);
            }
        }
        if (type.equals("logonTime") || type.equals("both")) {
            Criteria critEnd = getNoOfDaysCriteria(noOfDays, "LOGON_TIME");
            Criteria timeCrit = getTimeColCriteria(startTimeStr, endTimeStr, "LOGON_TIME_COMPONENT");
            if (timeCrit != null) {
                critEnd = critEnd.and(timeCrit);
            }
            if (critStart != null) {
                // With "both", a row matches if either its logoff or its logon falls in the
                // window, not only when both do.
                critStart = critStart.or(critEnd);
            } else {
                critStart = critEnd;
            }
        }
        return critStart;
    }

    /**
     * Turns a period string into an exclusive lower and inclusive upper bound on the named
     * UserLogonInfo column; returns null when DateTime gives no table for the period or throws.
     */
    public Criteria getNoOfDaysCriteria(String noOfDays, String columnName) {
        logger.log(Level.FINEST, "In getNoOfDaysCriteria, noOfDays : " + noOfDays);
        Long startDate = null;
        Long endDate = null;
        Criteria crit = null;
        try {
            Hashtable periodValuesHash = DateTime.determine_From_To_Times(noOfDays);
            if (periodValuesHash != null) {
                startDate = (Long) periodValuesHash.get("date1");
                // The upper bound is one second before date2, so with date2 = 1,000,000 ms the
                // column must be at most 999,000.
                long enddateVal = (Long) periodValuesHash.get("date2") - 1000;
                endDate = enddateVal;
                Column timeCol = Column.getColumn("UserLogonInfo", columnName);
                crit = new Criteria(timeCol, startDate, QueryConstants.GREATER_THAN);
                Criteria criteria = new Criteria(timeCol, endDate, QueryConstants.LESS_EQUAL);
                crit = crit.and(criteria);
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so callers get null and must be ready for it.
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Same logon/logoff/both selection as getTimePeriodCriteria, but with explicit start and end
     * date strings instead of a period.
     */
    public Criteria getCustomPeriodCriteria(String type, String startDateStr, String endDateStr, String startTimeStr, String endTimeStr) {
        Criteria critStart = null;
        if (type.equals("logoffTime") || type.equals("both")) {
            critStart = getStartEndCriteria(startDateStr, endDateStr, startTimeStr, endTimeStr, "LOGOFF_TIME", "LOGOFF_TIME_COMPONENT");
        }
        if (type.equals("logonTime") || type.equals("both")) {
            Criteria critEnd = getStartEndCriteria(startDateStr, endDateStr, startTimeStr, endTimeStr, "LOGON_TIME", "LOGON_TIME_COMPONENT");
            if (critStart != null) {
                critStart = critStart.or(critEnd);
            } else {
                critStart = critEnd;
            }
        }
        return critStart;
    }

    /**
     * Builds an inclusive date range from the two date strings plus an optional time-of-day range;
     * either date bound is left out when Utils.getTime returns null for it.
     */
    public Criteria getStartEndCriteria(String startDateStr, String endDateStr, String startTimeStr, String endTimeStr, String dateCol, String timeCol) {
        Long startDate = Utils.getTime(startDateStr);
        Long endDate = Utils.getTime(endDateStr);
        if (endDate != null) {
            // Adds 86,400,000 − 2,000 = 86,398,000 ms, so the upper bound lands two seconds short
            // of one full day after the parsed end date.
            endDate = endDate + (24 * 60 * 60 * 1000) - 2 * 1000;
        }
        Criteria crit = null;
        if (startDate != null) {
            crit = new Criteria(Column.getColumn("UserLogonInfo", dateCol), startDate, QueryConstants.GREATER_EQUAL);
        }
        if (endDate != null) {
            Criteria criteria = new Criteria(Column.getColumn("UserLogonInfo", dateCol), endDate, QueryConstants.LESS_EQUAL);
            if (crit != null) {
                crit = crit.and(criteria);
            } else {
                crit = criteria;
            }
        }
        // The time-of-day range is ANDed onto the date range built above.
        Criteria timeCrit = getTimeColCriteria(startTimeStr, endTimeStr, timeCol);
        if (timeCrit != null) {
            crit = crit.and(timeCrit);
        }
        return crit;
    }

    /**
     * Compares minutes since midnight on the given time-component column; a null time or one that
     * works out to 0 adds no bound.
     */
    public Criteria getTimeColCriteria(String startTimeStr, String endTimeStr, String timeCol) {
        int startTime = startTimeStr == null ? 0 : getTimeInMinutes(startTimeStr);
        int endTime = endTimeStr == null ? 0 : getTimeInMinutes(endTimeStr);
        Criteria timeCrit = null;
        // Example: "08:15" gives 495 and "17:45" gives 1065, so the result is 495 ≤ column ≤ 1065;
        // a start of "00:00" leaves only the upper bound.
        if (startTime != 0) {
            timeCrit = new Criteria(Column.getColumn("UserLogonInfo", timeCol), startTime, QueryConstants.GREATER_EQUAL);
        }
        if (endTime != 0) {
            Criteria criteria = new Criteria(Column.getColumn("UserLogonInfo", timeCol), endTime, QueryConstants.LESS_EQUAL);
            if (timeCrit != null) {
                timeCrit = timeCrit.and(criteria);
            } else {
                timeCrit = criteria;
            }
        }
        return timeCrit;
    }

    /**
     * ANDs the given criteria onto whatever the outer query holds, or sets it when there is none
     * yet.
     */
    private void addToCriteria(SelectQuery selectQuery, Criteria criteria) {
        Criteria existing = selectQuery.getCriteria();
        selectQuery.setCriteria(existing == null ? criteria : existing.and(criteria));
    }

    /**
     * Reads the hour and minute fields before the first two colons and ignores the rest:
     * "09:30:45" gives 9 × 60 + 30 = 570; input without a colon or with non-numeric fields throws.
     */
    public static int getTimeInMinutes(String timeStr) {
        String[] timeArr = timeStr.split(":");
        int hour = Integer.parseInt(timeArr[0]);
        int min = Integer.parseInt(timeArr[1]);
        int time = hour * 60 + min;
        return time;
    }
}
