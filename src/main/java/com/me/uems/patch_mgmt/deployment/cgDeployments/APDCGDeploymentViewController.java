/*
 * Builds the table-view query that lists deployment tasks whose collections are tied, through
 * filter expressions, to the custom group named in the request. A subquery over the filter tables
 * yields collection id and exclude-flag pairs. It is wrapped as the derived table FilterSubQuery
 * and inner-joined to TaskToCollection in an outer query that adds task, creator, status and
 * last-modifier columns. getSelectQuery only builds the shape, so setCriteria must run afterwards
 * to fill in the subquery's criteria and grouping and the outer filters. The outer filters are by
 * customer, by collection state and, for restricted users, by task ownership or technician scope.
 */
package com.me.uems.patch_mgmt.deployment.cgDeployments;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class APDCGDeploymentViewController extends DCViewRetrieverAction {
    private static final Logger PATCHMGMTLOGGER = Logger.getLogger("PatchManagementLogger");
    /**
     * Alias of the derived table; columns read from the subquery must use this same name as their
     * table, as the IS_EXCLUDE column does.
     */
    public static final String FILTER_SUB_QUERY = "FilterSubQuery";
    /**
     * AaaUser is joined twice, so each join needs its own alias; getCriForAPD refers to this alias
     * by the literal "CREATEDUSER", so the two must stay equal.
     */
    public static final String CREATED_USER = "CREATEDUSER";
    public static final String MODIFIED_USER = "MODIFIEDUSER";

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        // Takes the custom view id from column index 2 of the first ACTableViewConfig row and
        // hands it to getSelectQuery.
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        return getSelectQuery(customViewId, viewContext);
    }

    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        // A fresh query is built on every call and carries no criteria or grouping yet; those
        // depend on the request and are added in setCriteria.
        return getQuery(getSubQuery());
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // Relies on the query having come from getQuery, where FilterSubQuery is the only derived
        // table; any other shape makes this index or cast fail.
        DerivedTable derivedTable = (DerivedTable) selectQuery.getDerivedTables().get(0);
        SelectQuery subQuery = (SelectQuery) derivedTable.getSubQuery();
        // The subquery criteria use the request's customGroupId, which is why they are set per
        // request here rather than when the query is built.
        subQuery.setCriteria(getSubQueryCriteria(viewCtx));
        subQuery.setGroupByClause(getGroupBy());
        // If the outer criteria cannot be built, the error is logged and rethrown, so the query
        // never runs without them.
        try {
            selectQuery.setCriteria(getOuterQueryCriteria(viewCtx));
        } catch (Exception e) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception occurred in APDViewController::setCriteria", e);
            throw new RuntimeException(e);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    private SelectQuery getQuery(SelectQuery subQuery) {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into APDViewController::getQuery");
        // The base table gives one row per task and collection pair; every other table hangs off
        // it.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToCollection"));

        DerivedTable filterSubQueryTable = new DerivedTable(FILTER_SUB_QUERY, subQuery);

        Table taskToCollnTable = Table.getTable("TaskToCollection");

        // These joins are inner, so a task without a TaskDetails, customer relation or user
        // relation row drops out of the view entirely.
        Join taskDetailsJoin = new Join("TaskToCollection", "TaskDetails", new String[] { "TASK_ID" },
                new String[] { "TASK_ID" }, Join.INNER_JOIN);
        Join taskToCustRelJoin = new Join("TaskDetails", "TaskToCustomerRel", new String[] { "TASK_ID" },
                new String[] { "TASK_ID" }, Join.INNER_JOIN);

        Join taskToUserRelJoin = new Join("TaskDetails", "TaskToUserRel", new String[] { "TASK_ID" },
                new String[] { "TASK_ID" }, Join.INNER_JOIN);
        // The creating user's AaaUser row is reached through TaskToUserRel under the CREATEDUSER
        // alias.
        Join createUserJoin = new Join("TaskToUserRel", "AaaUser", new String[] { "USER_ID" },
                new String[] { "USER_ID" }, "TaskToUserRel", CREATED_USER, Join.INNER_JOIN);

        Join collnStatusJoin = new Join("TaskToCollection", "CollectionStatus", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
        Join confiStatusDefnJoin = new Join("CollectionStatus", "ConfigStatusDefn", new String[] { "STATUS" },
                new String[] { "STATUS_ID" }, Join.INNER_JOIN);

        Join collnJoin = new Join("TaskToCollection", "Collection", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN);
        Join dcUsersCollnMappingJoin = new Join("Collection", "DCUsersCollectionMapping",
                new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
        // A left join, so mapping rows whose last-modified user has no AaaUser match still appear,
        // with null MODIFIEDUSER columns.
        Join modifiedUserJoin = new Join("DCUsersCollectionMapping", "AaaUser", new String[] { "LAST_MODIFIED_USER_ID" },
                new String[] { "USER_ID" }, "DCUsersCollectionMapping", MODIFIED_USER, Join.LEFT_JOIN);

        // The inner join to the derived table keeps only collections the subquery returned.
        // Because the subquery groups by collection and exclude flag, a collection present with
        // both flags yields two subquery rows. For example, collection 7 with IS_EXCLUDE false and
        // true repeats each of its task rows twice.
        Join subQueryJoin = new Join(taskToCollnTable, filterSubQueryTable, new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);

        Column filterSubQuery_isExclude = Column.getColumn(FILTER_SUB_QUERY, "IS_EXCLUDE",
                "FilterSubQuery.IS_EXCLUDE");

        Column taskDetails_taskName = Column.getColumn("TaskDetails", "TASKNAME", "TaskDetails.TASKNAME");
        Column taskDetails_creationTime = Column.getColumn("TaskDetails", "CREATIONTIME", "TaskDetails.CREATIONTIME");
        Column taskDetails_taskId = Column.getColumn("TaskDetails", "TASK_ID", "TaskDetails.TASK_ID");
        Column createdUser_firstName = Column.getColumn(CREATED_USER, "FIRST_NAME", "CREATEDUSER.FIRST_NAME");
        Column collnStatus_status = Column.getColumn("CollectionStatus", "STATUS", "CollectionStatus.STATUS");
        Column configStatusDefn_imageName = Column.getColumn("ConfigStatusDefn", "IMAGE_NAME",
                "ConfigStatusDefn.IMAGE_NAME");
        Column modifiedUser_userId = Column.getColumn(MODIFIED_USER, "USER_ID", "MODIFIEDUSER.USER_ID");
        Column modifiedUser_firstName = Column.getColumn(MODIFIED_USER, "FIRST_NAME", "MODIFIEDUSER.FIRST_NAME");
        // The label is aliased "StatusLabel" rather than by its qualified name, so anything
        // reading this column must use that alias.
        Column configStatusDefn_label = Column.getColumn("ConfigStatusDefn", "LABEL", "StatusLabel");

        sq.addJoin(taskDetailsJoin);
        sq.addJoin(taskToCustRelJoin);

        sq.addJoin(taskToUserRelJoin);
        sq.addJoin(createUserJoin);

        sq.addJoin(collnStatusJoin);
        sq.addJoin(confiStatusDefnJoin);

        sq.addJoin(collnJoin);
        sq.addJoin(dcUsersCollnMappingJoin);
        sq.addJoin(modifiedUserJoin);

        sq.addJoin(subQueryJoin);

        sq.addSelectColumn(filterSubQuery_isExclude);

        sq.addSelectColumn(taskDetails_taskName);
        sq.addSelectColumn(taskDetails_creationTime);
        sq.addSelectColumn(taskDetails_taskId);

        sq.addSelectColumn(createdUser_firstName);

        sq.addSelectColumn(collnStatus_status);

        sq.addSelectColumn(configStatusDefn_imageName);

        sq.addSelectColumn(modifiedUser_userId);
        sq.addSelectColumn(modifiedUser_firstName);

        sq.addSelectColumn(configStatusDefn_label);

        // The second argument false sorts descending, so the newest tasks come first.
        SortColumn sortCol = new SortColumn(Column.getColumn("TaskDetails", "CREATIONTIME"), false);
        sq.addSortColumn(sortCol);
        return sq;
    }

    private SelectQuery getSubQuery() {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into APDViewController::getSubQuery");
        // The subquery walks filter to expression to component expression to component value.
        // FilterComponentValue adds no selected column and is joined so its ID can be matched
        // against the custom group id.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("FilterToCollection"));

        Join filterExpressionJoin = new Join("FilterToCollection", "FilterExpression", new String[] { "FILTER_ID" },
                new String[] { "FILTER_ID" }, Join.INNER_JOIN);
        Join fceJoin = new Join("FilterExpression", "FilterComponentExpr", new String[] { "FILTER_EXPRESSION_ID" },
                new String[] { "FILTER_EXPRESSION_ID" }, Join.INNER_JOIN);
        Join fcvJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[] { "FILTER_COMP_EXPR_ID" },
                new String[] { "FILTER_COMP_EXPR_ID" }, Join.INNER_JOIN);

        Column filterToColl_CollId = Column.getColumn("FilterToCollection", "COLLECTION_ID");
        Column fce_isExclude = Column.getColumn("FilterComponentExpr", "IS_EXCLUDE");

        sq.addSelectColumn(filterToColl_CollId);
        sq.addSelectColumn(fce_isExclude);
        sq.addJoin(filterExpressionJoin);
        sq.addJoin(fceJoin);
        sq.addJoin(fcvJoin);
        return sq;
    }

    private Criteria getOuterQueryCriteria(ViewContext viewCtx) throws Exception {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into APDViewController::getOuterQueryCriteria");
        // The customer comes from the current context at call time, so each customer sees only
        // tasks linked to it through TaskToCustomerRel.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Column taskToCustomerRel_customerId = Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID");
        Column colln_showInView = Column.getColumn("Collection", "SHOW_IN_VIEW");
        Column colln_isDeleted = Column.getColumn("Collection", "IS_DELETED");
        Criteria collectionCri = new Criteria(colln_isDeleted, Boolean.FALSE, QueryConstants.EQUAL);
        Criteria collShowInViewCri = new Criteria(colln_showInView, Boolean.TRUE, QueryConstants.EQUAL);
        Criteria taskToCustomerRelCri = new Criteria(taskToCustomerRel_customerId, customerId, QueryConstants.EQUAL);
        // All three conditions must hold: the collection is not deleted, it is shown in views, and
        // the task belongs to the current customer.
        Criteria criteria = collectionCri.and(collShowInViewCri).and(taskToCustomerRelCri);
        Optional<Criteria> apdCri = getCriForAPD(viewCtx);
        if (apdCri.isPresent())
            criteria = criteria.and(apdCri.get());
        return criteria;
    }

    private Criteria getSubQueryCriteria(ViewContext viewContext) {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into APDViewController::getSubQueryCriteria");
        // The custom group id is compared as the raw request string.
        String cgId = viewContext.getRequest().getParameter("customGroupId");

        Column fce_filterClassId = Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID");
        Column fcv_id = Column.getColumn("FilterComponentValue", "ID");
        // The OR is built first and then ANDed below, giving (class 25 OR class 16) AND the group
        // id match, so the OR cannot leak past the group filter.
        Criteria filterClassIdCri = new Criteria(fce_filterClassId, "25", QueryConstants.EQUAL)
                .or(new Criteria(fce_filterClassId, "16", QueryConstants.EQUAL));
        Criteria cgIdCri = new Criteria(fcv_id, cgId, QueryConstants.EQUAL);
        return filterClassIdCri.and(cgIdCri);
    }

    private GroupByClause getGroupBy() {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into APDViewController::getGroupBy");
        // The grouping matches the subquery's two select columns. It collapses the repeats
        // produced by several component values into one row per collection and exclude flag.
        Column filterToColl_CollId = Column.getColumn("FilterToCollection", "COLLECTION_ID");
        Column fce_isExclude = Column.getColumn("FilterComponentExpr", "IS_EXCLUDE");
        return new GroupByClause(Arrays.asList(new Column[] { filterToColl_CollId, fce_isExclude }));
    }

    /**
     * Returns empty when the user needs no restriction, so callers add nothing. Otherwise it
     * returns a creator filter, a technician filter or both ANDed.
     */
    public static Optional<Criteria> getCriForAPD(ViewContext viewContext) throws Exception {
        Optional<Criteria> cri = Optional.empty();
        HttpServletRequest request = viewContext.getRequest();
        // The user id from the request is what the filters compare against, while the login id
        // from the auth API is used only for the admin check.
        Long userId = SYMClientUtil.getCurrentlyLoggedInUserID(request);
        Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        boolean isNotAdmin = !PatchUtilHelper.isAdmin(techId);
        BooleanSupplier notAdminRole = () -> !request.isUserInRole("Common_Write");
        BooleanSupplier restrictUserTasksRole = () -> request.isUserInRole("RESTRICT_USER_TASKS");
        // && binds tighter than ||, so the test reads isNotAdmin || (no Common_Write && has
        // RESTRICT_USER_TASKS). The suppliers run only when isNotAdmin is false. For example, an
        // admin with Common_Write is unrestricted, while an admin lacking Common_Write but holding
        // RESTRICT_USER_TASKS is restricted.
        if (isNotAdmin || notAdminRole.getAsBoolean() && restrictUserTasksRole.getAsBoolean()) {
            // With task sharing off, a restricted user sees only tasks they created, matched
            // through the CREATEDUSER alias joined in getQuery.
            if (!SYMClientUtil.getTaskSharingSetting()) {
                Criteria userIdCri = new Criteria(Column.getColumn("CREATEDUSER", "USER_ID"), userId, QueryConstants.EQUAL);
                cri = Optional.of(userIdCri);
            }
            Optional<Criteria> technicianCri = PatchUtilHelper.getCriForTechnician(userId);
            if (technicianCri.isPresent()) {
                Function<Criteria, Optional<Criteria>> appendNewCri = prevCri -> Optional
                        .of(prevCri.and(technicianCri.get()));
                // If a creator filter exists, the technician filter is ANDed onto it. Otherwise
                // the technician filter is used alone.
                cri = cri.map(appendNewCri).orElse(technicianCri);
            }
        }
        return cri;
    }
}
