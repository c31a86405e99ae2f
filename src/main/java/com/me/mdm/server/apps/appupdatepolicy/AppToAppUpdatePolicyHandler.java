/*
 * Maps newly added app packages onto the auto app update policies of one customer whose inclusion
 * type is among the given types. addNewAppToConfiguredPolicies builds its read with
 * getSelectQueryForAutoAppUpdatePackageConfig and narrows it with getCriteriaForAppPolicyType and
 * getCustomerCriteria. It then scans the fetched DataObject to skip policy and package pairs that
 * already exist. New pairs are built by addRowToAutoAppUpdateToPackageList and written in a single
 * add call. The DataObject is read once, so the duplicate check sees only rows present at fetch
 * time.
 */
package com.me.mdm.server.apps.appupdatepolicy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.apps.appupdatepolicy.constants.AppUpdatePolicyConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppToAppUpdatePolicyHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppUpdateMgmtLogger");

    /**
     * To configure newly added app to all apps policies configured, add is done
     *
     * @param packageIDs - newly added app package IDs
     * @param appPolicyType - type of policy
     * @param customerID - current user customer ID
     * @throws DataAccessException
     */
    public static void addNewAppToConfiguredPolicies(List<Long> packageIDs, List<Long> appPolicyType, Long customerID) throws DataAccessException {
        SelectQuery autoAppUpdatePackageConfigSelectQuery = getSelectQueryForAutoAppUpdatePackageConfig();
        // Applied to the fetched DataObject rather than the query, so the query still returns
        // every package row of each matching policy for the per-policy check below.
        Criteria packageIDCriteria = new Criteria(Column.getColumn("AutoAppUpdatePackageList", "PACKAGE_ID"), packageIDs.toArray(), QueryConstants.IN);
        autoAppUpdatePackageConfigSelectQuery.setCriteria(getCriteriaForAppPolicyType(appPolicyType).and(getCustomerCriteria(customerID)));
        DataObject autoAppUpdatePackageConfigDO = MDMUtil.getPersistence().get(autoAppUpdatePackageConfigSelectQuery);
        Iterator packageIDIterator = autoAppUpdatePackageConfigDO.getRows("AutoAppUpdatePackageList", packageIDCriteria);
        // Holds package IDs already mapped to at least one matching policy; for example, with
        // packageIDs [5, 7] and only 5 mapped, this set holds 5.
        HashSet alreadyAddedPackageID = new HashSet(DBUtil.getColumnValuesAsList(packageIDIterator, "PACKAGE_ID"));
        // The copy keeps every requested ID because the next line removes from the caller's own
        // list; in the example above newPackageIDs stays [5, 7] while packageIDs becomes [7], and
        // only packageIDs is logged afterward.
        List<Long> newPackageIDs = new ArrayList<Long>(packageIDs);
        packageIDs.removeAll(new ArrayList(alreadyAddedPackageID));
        // Empty only when no policy of the given types exists for the customer; in that case
        // nothing is written.
        if (!autoAppUpdatePackageConfigDO.isEmpty()) {
            Iterator autoAppUpdatePackageConfigDOIterator = autoAppUpdatePackageConfigDO.getRows("AutoAppUpdatePackageConfig");
            DataObject autoAppUpdatePackageListDO = new WritableDataObject();
            while (autoAppUpdatePackageConfigDOIterator.hasNext()) {
                Row row = (Row) autoAppUpdatePackageConfigDOIterator.next();
                Long appUpdateConfigID = (Long) row.get("APP_UPDATE_CONF_ID");
                // One row per policy and package not yet mapped to that policy: 2 policies and 3 new
                // packages give 6 rows. If every ID was already mapped to a policy, no rows are built for it.
                for (Long packageID : newPackageIDs) {
                    Criteria mappedCriteria = new Criteria(Column.getColumn("AutoAppUpdatePackageList", "APP_UPDATE_CONF_ID"), appUpdateConfigID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AutoAppUpdatePackageList", "PACKAGE_ID"), packageID, QueryConstants.EQUAL));
                    // Looks up the pair among the fetched rows, so a package already mapped to
                    // this policy gets no second row even though it is still in newPackageIDs.
                    if (autoAppUpdatePackageConfigDO.getRow("AutoAppUpdatePackageList", mappedCriteria) == null) {
                        autoAppUpdatePackageListDO.addRow(addRowToAutoAppUpdateToPackageList(appUpdateConfigID, packageID));
                    }
                }
                LOGGER.log(Level.INFO, "Policy to package IDS mapping app addition,policy id {0}={1}", new Object[]{appUpdateConfigID, packageIDs});
            }
            // All new rows from every policy go to the database together in this one add call.
            MDMUtil.getPersistence().add(autoAppUpdatePackageListDO);
            LOGGER.log(Level.INFO, "Successfully added apps to policies configured");
        } else {
            LOGGER.log(Level.INFO, "No all apps Policies are configured and Dataobject fetched {0}", autoAppUpdatePackageConfigDO);
        }
    }

    /**
     * To get the select query for Auto app update config table
     *
     * @return SelectQuery
     */
    public static SelectQuery getSelectQueryForAutoAppUpdatePackageConfig() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AutoAppUpdatePackageConfig"));
        // The inner join keeps only configs that have a details row, which holds the CUSTOMER_ID
        // that getCustomerCriteria filters on.
        selectQuery.addJoin(new Join("AutoAppUpdatePackageConfig", "AutoAppUpdateConfigDetails", new String[]{"APP_UPDATE_CONF_ID"}, new String[]{"APP_UPDATE_CONF_ID"}, Join.INNER_JOIN));
        // The left join keeps policies that have no package rows yet, so they still appear in the
        // result and receive the new packages.
        selectQuery.addJoin(new Join("AutoAppUpdateConfigDetails", "AutoAppUpdatePackageList", new String[]{"APP_UPDATE_CONF_ID"}, new String[]{"APP_UPDATE_CONF_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("AutoAppUpdatePackageConfig", "APP_UPDATE_CONF_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AutoAppUpdatePackageList", "APP_UPDATE_CONF_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AutoAppUpdatePackageList", "PACKAGE_ID"));
        return selectQuery;
    }

    /**
     * To get app poilcy type criteria
     */
    public static Criteria getCriteriaForAppPolicyType(List<Long> appPolicyType) {
        // Matches any of the given inclusion types; the list's values are passed through
        // unchanged.
        Criteria appPolicyTypeCriteria = new Criteria(Column.getColumn("AutoAppUpdatePackageConfig", "APP_INCLUSION_TYPE"), appPolicyType.toArray(), QueryConstants.IN);
        return appPolicyTypeCriteria;
    }

    /**
     * To get customer criteria
     */
    public static Criteria getCustomerCriteria(Long customerID) {
        // Refers to the details table, so it only works on a query that joins
        // AutoAppUpdateConfigDetails, as getSelectQueryForAutoAppUpdatePackageConfig does.
        Criteria customerCriteria = new Criteria(Column.getColumn("AutoAppUpdateConfigDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        return customerCriteria;
    }

    /**
     * To add row in under Auto app update to package list
     */
    public static Row addRowToAutoAppUpdateToPackageList(Long appUpdateConfigId, Long packageID) {
        Row autoAppUpdateToPackageListRow = new Row("AutoAppUpdatePackageList");
        autoAppUpdateToPackageListRow.set("APP_UPDATE_CONF_ID", appUpdateConfigId);
        autoAppUpdateToPackageListRow.set("PACKAGE_ID", packageID);
        // New mappings are always marked INCLUDE, so the added package is covered by the policy
        // rather than excluded from it.
        autoAppUpdateToPackageListRow.set("EXCLUSION_TYPE", AppUpdatePolicyConstants.ExclusionType.INCLUDE);
        return autoAppUpdateToPackageListRow;
    }
}
