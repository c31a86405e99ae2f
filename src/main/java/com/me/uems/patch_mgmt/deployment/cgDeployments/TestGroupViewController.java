/*
 * Backs a list view of collections whose filters contain component values equal to the
 * customGroupId request parameter. getSelectQuery builds an inner query over filter records,
 * giving collection ID and exclude flag. It joins that query, as the derived table FilterSubQuery,
 * into an outer query over Collection with config, status, creator, modifier, customer and
 * custom-group joins. setCriteria then sets the inner criteria and grouping, checks that the
 * caller holds both required roles, sets the outer criteria and adds custom-group share criteria,
 * before passing to the parent class. setCriteria relies on the query shape that getQuery
 * produces, because it reads the first derived table and casts its subquery.
 */
package com.me.uems.patch_mgmt.deployment.cgDeployments;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TestGroupViewController extends DCViewRetrieverAction {
    private static final Logger PATCHMGMTLOGGER = Logger.getLogger("PatchManagementLogger");

    /**
     * Alias of the derived table; outer column references such as FilterSubQuery.IS_EXCLUDE must
     * match it.
     */
    public static final String FILTER_SUB_QUERY = "FilterSubQuery";
    /**
     * Table aliases for the two joins to AaaUser, so the creator and the last modifier can be
     * selected separately.
     */
    public static final String CREATED_USER = "CREATEDUSER";
    public static final String MODIFIED_USER = "MODIFIEDUSER";

    /**
     * Reads the custom view ID from the view configuration; getSelectQuery uses neither that ID
     * nor the view context.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        return getSelectQuery(customViewId, viewContext);
    }

    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        return getQuery(getSubQuery());
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // Expects the first derived table to be the filter subquery that getQuery adds; the casts
        // fail on any other query shape.
        DerivedTable derivedTable = (DerivedTable) selectQuery.getDerivedTables().get(0);
        SelectQuery subQuery = (SelectQuery) derivedTable.getSubQuery();
        try {
            subQuery.setCriteria(getSubQueryCriteria(viewCtx));
            subQuery.setGroupByClause(getGroupBy());
            List roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            // Both roles are required. The exception thrown here is caught below, logged, and
            // replaced by the generic RuntimeException.
            if (!(roles.contains("PatchMgmt_Admin") && roles.contains("All_Managed_Computer")) ) {
                throw new RuntimeException("Not Authorized");
            }
            selectQuery.setCriteria(getOuterQueryCriteria(viewCtx));
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Adds the current customer's custom-group sharing conditions to the outer query,
            // after the outer criteria have been set.
            CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, customerId, Arrays.asList(1), Arrays.asList(1, 5), false, false);
        } catch (Exception e) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception occurred in TestGroupViewController::setCriteria",e);
            throw new RuntimeException("Exception occurred while setting criteria in TestGroupViewController");
        }
        // Reached only when every step above succeeded, since any failure leads to a rethrow.
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * Because of the inner joins, a collection appears only if it has config data, a status row, a
     * creator, a customer mapping, a matching filter row and a custom-group resource. The modifier
     * join is a left join, so groups that were never modified still appear, with null modifier
     * columns.
     */
    private SelectQuery getQuery(SelectQuery subQuery) {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into TestGroupViewController::getQuery");

        SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
        DerivedTable filterSubQueryTable = new DerivedTable(FILTER_SUB_QUERY, subQuery);

        Table collnTable = Table.getTable("Collection");

        Join cfgDataToCollnJoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join configDataJoin = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
        Join collnStatusJoin = new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join configStatusDefnJoin = new Join("CollectionStatus", "ConfigStatusDefn", new String[]{"STATUS"}, new String[]{"STATUS_ID"}, Join.INNER_JOIN);
        Join dcUserCollnMappingJoin = new Join("Collection","DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        // The alias arguments let AaaUser be joined twice, once per user role on the mapping row.
        Join createdUserJoin = new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, "DCUsersCollectionMapping", CREATED_USER, Join.INNER_JOIN);
        Join modifiedUserJoin = new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"LAST_MODIFIED_USER_ID"}, new String[]{"USER_ID"}, "DCUsersCollectionMapping", MODIFIED_USER, Join.LEFT_JOIN);
        Join collnToCustRelJoin = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join subQueryJoin = new Join(collnTable, filterSubQueryTable, new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);

        // To filter out deleted groups
        Join resourceJoin = new Join("Collection", "Resource", new String[]{"COLLECTION_NAME"}, new String[]{"NAME"}, Join.INNER_JOIN);
        // The match is by name: a Resource whose NAME equals COLLECTION_NAME, which must also have
        // a CustomGroup row.
        Join customGroupJoin = new Join("Resource","CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);


        // The third argument is the result alias; for example, the status label column comes back
        // as StatusLabel.
        Column filterSubQuery_isExclude = Column.getColumn("FilterSubQuery", "IS_EXCLUDE", "FilterSubQuery.IS_EXCLUDE");
        Column colln_collnName = Column.getColumn("Collection", "COLLECTION_NAME","Collection.COLLECTION_NAME" );
        Column colln_creationTime = Column.getColumn("Collection", "CREATION_TIME", "Collection.CREATION_TIME");
        Column colln_collnId = Column.getColumn("Collection", "COLLECTION_ID", "Collection.COLLECTION_ID");
        Column createdUser_firstName = Column.getColumn(CREATED_USER, "FIRST_NAME", CREATED_USER + ".FIRST_NAME");
        Column collnStatus_status = Column.getColumn("CollectionStatus", "STATUS", "CollectionStatus.STATUS");
        Column configStatusDefn_imageName = Column.getColumn("ConfigStatusDefn", "IMAGE_NAME", "ConfigStatusDefn.IMAGE_NAME");
        Column modifiedUser_userId = Column.getColumn(MODIFIED_USER, "USER_ID", MODIFIED_USER + ".USER_ID");
        Column modifiedUser_firstName = Column.getColumn(MODIFIED_USER, "FIRST_NAME", MODIFIED_USER + ".FIRST_NAME");
        Column configStatusDefn_label = Column.getColumn("ConfigStatusDefn", "LABEL", "StatusLabel");

        sq.addJoin(cfgDataToCollnJoin);
        sq.addJoin(configDataJoin);
        sq.addJoin(collnStatusJoin);
        sq.addJoin(configStatusDefnJoin);
        sq.addJoin(dcUserCollnMappingJoin);
        sq.addJoin(createdUserJoin);
        sq.addJoin(modifiedUserJoin);
        sq.addJoin(collnToCustRelJoin);
        sq.addJoin(subQueryJoin);
        sq.addJoin(resourceJoin);
        sq.addJoin(customGroupJoin);

        sq.addSelectColumn(filterSubQuery_isExclude);
        sq.addSelectColumn(colln_collnName);
        sq.addSelectColumn(colln_creationTime);
        sq.addSelectColumn(colln_collnId);
        sq.addSelectColumn(createdUser_firstName);
        sq.addSelectColumn(collnStatus_status);
        sq.addSelectColumn(configStatusDefn_imageName);
        sq.addSelectColumn(modifiedUser_userId);
        sq.addSelectColumn(modifiedUser_firstName);
        sq.addSelectColumn(configStatusDefn_label);
        return sq;
    }

    /**
     * Inner query with one row per filter-to-collection link, reached through filter expression,
     * component expression and component value. It gets no criteria or grouping here; setCriteria
     * adds both.
     */
    private SelectQuery getSubQuery() {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into TestGroupViewController::getSubQuery");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("FilterToCollection"));
        Join filterExprJoin = new Join("FilterToCollection", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN);
        Join fceJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN);
        Join fcvJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN);

        Column filterToColln_collnId = Column.getColumn("FilterToCollection", "COLLECTION_ID");
        Column fce_isExclude = Column.getColumn("FilterComponentExpr", "IS_EXCLUDE");

        sq.addJoin(filterExprJoin);
        sq.addJoin(fceJoin);
        sq.addJoin(fcvJoin);
        sq.addSelectColumn(filterToColln_collnId);
        sq.addSelectColumn(fce_isExclude);
        return sq;
    }

    /**
     * Limits the outer query to config IDs 154, 454 or 854, to the current customer and to
     * collections not marked deleted. It then ANDs in any per-user restriction from
     * getCriForTestGroup.
     */
    private Criteria getOuterQueryCriteria(ViewContext viewCtx) throws Exception {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into TestGroupViewController::getOuterQueryCriteria");

        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

        Column configData_configID = Column.getColumn("ConfigData", "CONFIG_ID");
        Column collnToCustomerRel_customerId = Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID");
        Column collection_isDeleted = Column.getColumn("Collection", "IS_DELETED");
        Criteria configDataCri = new Criteria(configData_configID, new int[] {154, 454, 854}, QueryConstants.IN);
        Criteria collnToCustomerRelCri = new Criteria(collnToCustomerRel_customerId , customerId, QueryConstants.EQUAL);
        Criteria collCri = new Criteria(collection_isDeleted, Boolean.FALSE, QueryConstants.EQUAL);

        Criteria criteria = configDataCri.and(collnToCustomerRelCri).and(collCri);

        Optional<Criteria> testGroupCri = getCriForTestGroup(viewCtx);
        if(testGroupCri.isPresent()){
            criteria = criteria.and(testGroupCri.get());
        }

        return criteria;
    }

    /**
     * Keeps filter components of class 25 or 16 whose value ID equals the customGroupId request
     * parameter. The OR is built first, giving (class 25 OR class 16) AND ID = customGroupId. If
     * the parameter is absent, getParameter yields null, and that null is the compared value.
     */
    private Criteria getSubQueryCriteria(ViewContext viewCtx) {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into TestGroupViewController::getSubQueryCriteria");

        HttpServletRequest request = viewCtx.getRequest();
        String customGroupId = request.getParameter("customGroupId");

        Column fce_filterClassId = Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID");
        Column fcv_Id = Column.getColumn("FilterComponentValue", "ID");
        Criteria fceCri = new Criteria(fce_filterClassId, "25", QueryConstants.EQUAL).or(new Criteria(fce_filterClassId, "16", QueryConstants.EQUAL));
        Criteria fcvCri = new Criteria(fcv_Id, customGroupId, QueryConstants.EQUAL);

        return fceCri.and(fcvCri);
       }

    /**
     * Groups by collection ID and exclude flag, so the derived table has one row per distinct
     * pair. A collection with both including and excluding components yields two rows, so it
     * appears twice in the outer result.
     */
    private GroupByClause getGroupBy() {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into TestGroupViewController::getGroupBy");

        Column filterToColl_CollId = Column.getColumn("FilterToCollection", "COLLECTION_ID");
        Column fce_isExclude = Column.getColumn("FilterComponentExpr", "IS_EXCLUDE");
        return new GroupByClause(Arrays.asList(filterToColl_CollId, fce_isExclude));
    }

    /**
     * Returns empty when the login ID belongs to an admin. Otherwise, with task sharing off, it
     * keeps only groups whose CREATEDUSER is the request's user ID. It then ANDs in any technician
     * exclusions from PatchUtilHelper; if only one of the two exists, that one is returned alone.
     */
    public static Optional<Criteria> getCriForTestGroup(ViewContext viewContext) throws Exception {
        Optional<Criteria> cri = Optional.empty();
        HttpServletRequest request = viewContext.getRequest();
        Long userId = SYMClientUtil.getCurrentlyLoggedInUserID(request);
        Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (PatchUtilHelper.isAdmin(techId)) {
            return cri;
        }
        if (!SYMClientUtil.getTaskSharingSetting()) {
            Criteria userIdCri = new Criteria(Column.getColumn("CREATEDUSER", "USER_ID"), userId, QueryConstants.EQUAL);
            cri = Optional.of(userIdCri);
        }
        Optional<Criteria> technicianCri = PatchUtilHelper.getCriForTechnician(userId);
        if (technicianCri.isPresent()) {
            Function<Criteria, Optional<Criteria>> appendNewCri = (prevCri) -> Optional.of(prevCri.and(technicianCri.get()));
            cri = cri.map(appendNewCri).orElse(technicianCri);
        }
        return cri;
    }
}
