/*
 * Builds the per-custom-group counts shown on the patch deployment page, plus a lookup of one
 * group's type, each as a SelectQuery scoped by the group's resource id and, for the counts, by
 * the customer id. Most counters add a single COUNT select column and hand the query to
 * PatchUtilHelper.getCount, which returns the integer. The manual-deployment counter instead
 * extends a query obtained from ConfigCoreUtil and counts the Collection rows it fetches. The test
 * group and APD counters reach the group through filter component values and then AND
 * technician-dependent criteria onto the query. The only state shared between calls is the logger
 * and the CREATEDUSER alias text.
 */
package com.me.uems.patch_mgmt.deployment.cgDeployments;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.configuration.core.ConfigCoreUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains util methods for patch management module's custom group deployment page.
 */
public class PatchCGUtil {

    private static final Logger PATCHMGMTLOGGER = Logger.getLogger("PatchManagementLogger");
    /**
     * Same text as the alias given to the AaaUser join in getTestGroupCount; it is passed with
     * techId to PatchUtilHelper.getTaskSharingCri, so the two must stay equal.
     */
    private static final String CREATEDUSER = "CREATEDUSER";

    /**
     * Gets the count of collections of the listed configuration types applied to the custom group.
     */
    public static Integer getManualDeploymentCount(Long cgId, Long techId, Long customerID) throws Exception {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into PatchCGUtil::getManualDeploymentCount");

        Column groupResourceIdCol = Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID");
        groupResourceIdCol.setType(Types.VARCHAR);

        // This criterion names CollnToCustomerRel, so the query returned by configCGUsage must
        // already include that table for it to resolve.
        Column collnToCustomerRelCol = Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID");
        Criteria customerCri = new Criteria(collnToCustomerRelCol, customerID, QueryConstants.EQUAL);

        // Starts from the group-usage query and keeps its existing criteria; the config and
        // customer conditions are ANDed onto them below.
        SelectQuery sq = ConfigCoreUtil.getInstance().configCGUsage(cgId);
        Criteria criteria = sq.getCriteria();

        Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
        // Wrapped in a new ArrayList because the list returned by Arrays.asList is fixed-size, and
        // the add below would throw UnsupportedOperationException on it.
        List<Integer> configs = new ArrayList<>(Arrays.asList(
                151,
                401,
                153,
                800));

        // Under PMP the IN list grows from four config ids to five.
        if (CustomerInfoUtil.isPMP()) {
            configs.add(110);
        }

        Criteria configCri = new Criteria(collectionColumn, configs.toArray(), QueryConstants.IN);

        criteria = criteria.and(configCri);
        criteria = criteria.and(customerCri);
        // Distinct rows so that a collection reached through several joined rows is fetched only
        // once, which keeps the size count below per collection.
        sq.setDistinct(true);
        sq.setCriteria(criteria);

        // Drops every select column inherited from configCGUsage so that COLLECTION_ID is the only
        // column fetched.
        sq.getSelectColumns().forEach(sq::removeSelectColumn);
        sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));

        DataObject dataObject = SyMUtil.getPersistence().get(sq);
        // Counts the Collection rows in the fetched DataObject rather than running a COUNT query.
        // For example, three distinct collections give 3, and no rows gives 0.
        return dataObject.isEmpty() ? 0 : dataObject.size("Collection");
    }

    /**
     * Gets the count of exceptions in the custom group.
     */
    public static Integer getExceptionCount(Long cgId, Long techId, Long customerID) {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into PatchCGUtil::getExceptionCount");

        Table declineThreatGroupsTable = new Table("DeclinedThreatGroups");
        // This is an inner join on LAST_MODIFIED_BY, so a declined threat row whose modifier has
        // no AaaUser row is not counted. The declined-patch count uses a left join instead.
        Join userJoin = new Join("DeclinedThreatGroups", "AaaUser", new String[]{"LAST_MODIFIED_BY"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
        Join customGroupJoin = new Join("DeclinedThreatGroups", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        Join resourceJoin = new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        // The customer is matched through Resource, which is reached via CustomGroup, because the
        // declined table is not filtered on a customer column directly.
        Column customerIDCol = Column.getColumn("Resource", "CUSTOMER_ID");
        Column customGroupCol = Column.getColumn("CustomGroup", "RESOURCE_ID");
        Criteria customerIDCri = new Criteria(customerIDCol, customerID, QueryConstants.EQUAL);
        Criteria customGroupCri = new Criteria(customGroupCol, cgId, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(declineThreatGroupsTable);
        sq.addJoin(userJoin);
        sq.addJoin(customGroupJoin);
        sq.addJoin(resourceJoin);
        sq.setCriteria(customerIDCri.and(customGroupCri));
        // COUNT over GROUP_RESOURCE_ID counts the joined rows for this group. Because the group
        // criterion fixes that value, the result is the number of matching declined rows, not 1.
        Column col = Column.getColumn("DeclinedThreatGroups", "GROUP_RESOURCE_ID").count();
        sq.addSelectColumn(col);

        return PatchUtilHelper.getCount(sq, PATCHMGMTLOGGER);
    }

    /**
     * Gets the count of declined patches in the custom group.
     */
    public static Integer getDeclinePatchCount(Long cgId, Long techId, Long customerID) {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into PatchCGUtil::getDeclinePatchCount");

        Table declinedPatchGroupsTable = new Table("DeclinedPatchGroups");
        Join customGroupJoin = new Join("DeclinedPatchGroups", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        Join resourceJoin = new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        // A left join, so declined patch rows are counted even when LAST_MODIFIED_BY matches no
        // AaaUser row.
        Join userJoin = new Join("DeclinedPatchGroups", "AaaUser", new String[]{"LAST_MODIFIED_BY"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        Column customerIDCol = Column.getColumn("Resource", "CUSTOMER_ID");
        Column customGroupCol = Column.getColumn("CustomGroup", "RESOURCE_ID");
        Criteria customerIDCri = new Criteria(customerIDCol, customerID, QueryConstants.EQUAL);
        Criteria customGroupCri = new Criteria(customGroupCol, cgId, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(declinedPatchGroupsTable);
        sq.addJoin(customGroupJoin);
        sq.addJoin(resourceJoin);
        sq.addJoin(userJoin);
        sq.setCriteria(customerIDCri.and(customGroupCri));
        Column col = Column.getColumn("DeclinedPatchGroups", "GROUP_RESOURCE_ID").count();
        sq.addSelectColumn(col);

        return PatchUtilHelper.getCount(sq, PATCHMGMTLOGGER);
    }

    /**
     * Gets test group count for the mentioned custom group.
     */
    public static Integer getTestGroupCount(Long cgId, Long techId, Long customerID) {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into PatchCGUtil::getTestGroupCount");

        // Counts non-deleted collections with the listed config ids whose filter expression names
        // this custom group. All of the joins are inner, so a collection lacking any linked row
        // (status, creator or customer) is left out.
        Table collectionTable = new Table("Collection");

        Join filterToCollectionJoin = new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join filterExpressionJoin = new Join("FilterToCollection", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN);
        Join fceJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN);
        Join fcvJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN);

        Join cfgDataToCollectionJoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join configDataJoin = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
        Join collectionStatusJoin = new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join configStatusDefJoin = new Join("CollectionStatus", "ConfigStatusDefn", new String[]{"STATUS"}, new String[]{"STATUS_ID"}, Join.INNER_JOIN);
        Join dcUsersCollectionMappingJoin = new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        // AaaUser is joined under the alias CREATEDUSER on DC_USER_ID, so the task-sharing
        // criteria added later can target this alias rather than another AaaUser join.
        Join createdUserJoin = new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, "DCUsersCollectionMapping", "CREATEDUSER", Join.INNER_JOIN);
        Join collToCustomerRelJoin = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);

        Column filterClassIDCol = Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID");
        Column configDataIDCol = Column.getColumn("ConfigData", "CONFIG_ID");
        Column customerIDCol = Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID");
        Column isDeletedCol = Column.getColumn("Collection", "IS_DELETED");
        Column filterComponentValueCol = Column.getColumn("FilterComponentValue", "ID");

        // Config ids are passed here as an int array, while the manual count passes an Object
        // array built from a list.
        Criteria configDataCri = new Criteria(configDataIDCol, new int[]{154, 454, 854}, QueryConstants.IN);
        Criteria customerIDCri = new Criteria(customerIDCol, customerID, QueryConstants.EQUAL);
        Criteria isDeleteCri = new Criteria(isDeletedCol, Boolean.FALSE, QueryConstants.EQUAL);
        // The OR of the two filter class ids is built as one Criteria, so it stays a single
        // grouped operand when it is ANDed with the rest.
        Criteria filterComponentExpr = (new Criteria(filterClassIDCol, "25", QueryConstants.EQUAL)).or(new Criteria(filterClassIDCol, "16", QueryConstants.EQUAL));
        // FilterComponentValue.ID is compared with the group id as text, so cgId is converted with
        // toString; a null cgId throws NullPointerException here.
        Criteria filterByCGID = new Criteria(filterComponentValueCol, cgId.toString(), QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(collectionTable);
        sq.addJoin(filterToCollectionJoin);
        sq.addJoin(filterExpressionJoin);
        sq.addJoin(fceJoin);
        sq.addJoin(fcvJoin);
        sq.addJoin(cfgDataToCollectionJoin);
        sq.addJoin(configDataJoin);
        sq.addJoin(collectionStatusJoin);
        sq.addJoin(configStatusDefJoin);
        sq.addJoin(dcUsersCollectionMappingJoin);
        sq.addJoin(createdUserJoin);
        sq.addJoin(collToCustomerRelJoin);
        sq.setCriteria(configDataCri.and(customerIDCri).and(isDeleteCri).and(filterComponentExpr).and(filterByCGID));
        // The return value is not used, and this call is made before the task-sharing criteria are
        // ANDed onto whatever criteria sq then holds.
        RBCAQueryProvider.getRBCAQueryUsingCG(sq, techId);
        // getTaskSharingCri returns an Optional; when it is empty, the criteria stay as they are.
        PatchUtilHelper.getTaskSharingCri(techId, CREATEDUSER)
                .ifPresent(cri -> sq.setCriteria(sq.getCriteria().and(cri)));

        // Counts COLLECTION_ID over the joined rows, and getCount returns that number.
        Column col = Column.getColumn("Collection", "COLLECTION_ID").count();
        sq.addSelectColumn(col);
        return PatchUtilHelper.getCount(sq, PATCHMGMTLOGGER);
    }

    /**
     * Gets the compliance count for the custom group.
     */
    public static Integer getComplianceCount(Long cgId, Long techId, Long customerID) {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into PatchCGUtil::getComplianceCount");

        // Counts the customer's custom policy groups that are linked to this custom group through
        // PolicyGrpToCustomGrpRel.
        Table customPolicyGRPDetailTable = Table.getTable("CustomPolicyGrpDetails");
        Join policyGRPToCustomGRPRel = new Join("CustomPolicyGrpDetails", "PolicyGrpToCustomGrpRel", new String[]{"POLICY_GRP_ID"}, new String[]{"POLICY_GRP_ID"}, Join.INNER_JOIN);
        Column customerIDCol = Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID");
        Column cgIDCol = Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID");
        Criteria customerIdCri = new Criteria(customerIDCol, customerID, QueryConstants.EQUAL);
        Criteria cgCri = new Criteria(cgIDCol, cgId, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(customPolicyGRPDetailTable);
        sq.addJoin(policyGRPToCustomGRPRel);
        sq.setCriteria(cgCri.and(customerIdCri));
        sq.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID").count());

        return PatchUtilHelper.getCount(sq, PATCHMGMTLOGGER);
    }

    /**
     * Gets the quarantine count for the custom group.
     */
    public static Integer getQuarantineCount(Long cgId, Long techId, Long customerID) {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into PatchCGUtil::getQuarantineCount");

        // Follows the same join and filter shape as the exception count: the AaaUser inner join on
        // LAST_MODIFIED_BY and the customer matched through Resource.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QuarantineCustomGrp"));
        selectQuery.addJoin(new Join("QuarantineCustomGrp", "AaaUser", new String[]{"LAST_MODIFIED_BY"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("QuarantineCustomGrp", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgId, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID").count());

        return PatchUtilHelper.getCount(selectQuery, PATCHMGMTLOGGER);
    }

    /**
     * Gets APD collection count for the custom group.
     *
     * @return apd collection count
     */
    public static Integer getAPDCount(Long cgId, Long techId, Long customerID) throws Exception {
        PATCHMGMTLOGGER.log(Level.INFO, "Entered into PatchCGUtil::getAPDCount");
        // The query is built in getAPDQuery, so any exception raised while building it propagates
        // from here.
        return PatchUtilHelper.getCount(getAPDQuery(cgId, techId, customerID),
                PATCHMGMTLOGGER);
    }

    /**
     * Get APD collection count sql query for the custom group.
     *
     * @return apd collection count query
     */
    private static SelectQuery getAPDQuery(Long cgId, Long techId, Long customerID) throws Exception {
        Table taskToCollectionTable = Table.getTable("TaskToCollection");
        // Although this is a left join, the SHOW_IN_VIEW and IS_DELETED criteria below are false
        // for rows with no Collection, so those task rows are dropped anyway.
        Join collectionJoin = new Join("TaskToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN);
        Join filterToCollectionJoin = new Join("TaskToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join filterExprJoin = new Join("FilterToCollection", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN);
        Join fceJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN);
        Join fcvJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN);
        // The inner join to TaskToUserRel excludes tasks that have no user relation; the
        // task-sharing criteria below are built against this table.
        Join taskToRelJoin = new Join("TaskToCollection", "TaskToUserRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
        Join taskToCustomerRelJoin = new Join("TaskToCollection", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);

        Column customerIDCol = Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID");
        Column filterClassIDCol = Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID");
        Column showInViewCol = Column.getColumn("Collection", "SHOW_IN_VIEW");
        Column isDeletedCol = Column.getColumn("Collection", "IS_DELETED");
        Column filterComponentValueCol = Column.getColumn("FilterComponentValue", "ID");

        Criteria customerIDCri = new Criteria(customerIDCol, customerID, QueryConstants.EQUAL);
        // The same grouped filter class condition and string comparison of the group id used by
        // the test group count.
        Criteria filterComponentExpr = (new Criteria(filterClassIDCol, "25", QueryConstants.EQUAL)).or(new Criteria(filterClassIDCol, "16", QueryConstants.EQUAL));
        Criteria showInViewAsTrue = new Criteria(showInViewCol, Boolean.TRUE, QueryConstants.EQUAL);
        Criteria isDeletedASFalse = new Criteria(isDeletedCol, Boolean.FALSE, QueryConstants.EQUAL);
        Criteria filterByCGID = new Criteria(filterComponentValueCol, cgId.toString(), QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(taskToCollectionTable);
        sq.addJoin(collectionJoin);
        sq.addJoin(filterToCollectionJoin);
        sq.addJoin(filterExprJoin);
        sq.addJoin(fceJoin);
        sq.addJoin(fcvJoin);
        sq.addJoin(taskToRelJoin);
        sq.addJoin(taskToCustomerRelJoin);
        sq.setCriteria(customerIDCri.and(filterComponentExpr).and(showInViewAsTrue).and(isDeletedASFalse).and(filterByCGID));
        // Technician criteria come first, then task-sharing criteria, and each is ANDed only when
        // its Optional is present.
        PatchUtilHelper.getCriForTechnician(techId)
                .ifPresent(cri -> sq.setCriteria(sq.getCriteria().and(cri)));
        PatchUtilHelper.getTaskSharingCriForAPD(techId, "TaskToUserRel")
                .ifPresent(cri -> sq.setCriteria(sq.getCriteria().and(cri)));

        Column col = Column.getColumn("TaskToCollection", "COLLECTION_ID").count();
        sq.addSelectColumn(col);

        return sq;
    }

    /**
     * Reads GROUP_TYPE from the CustomGroup row of cgId and parses its string form into an int.
     */
    public static int getCGType(Long cgId) throws DataAccessException {
        final SelectQuery cgTypeQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        cgTypeQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        cgTypeQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
        cgTypeQuery.setCriteria(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgId, QueryConstants.EQUAL));
        final DataObject cgTypeDataObject = DataAccess.get(cgTypeQuery);
        return Integer.parseInt(cgTypeDataObject.getFirstValue("CustomGroup", "GROUP_TYPE").toString());
    }

}
