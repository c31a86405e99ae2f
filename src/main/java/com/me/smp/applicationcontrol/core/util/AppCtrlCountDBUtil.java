package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.me.smp.applicationcontrol.api.v1.model.countcard.ApplicationCountBean;

import java.util.HashSet;
import java.util.Set;

/**
 * Application counts of application control's count cards.
 * <p>
 * A custom group's grey-listed applications are those seen on its computers (ACPResourceExecutableList,
 * ACPResourceStoreAppList) that no rule of the application groups of the AppGroup policies deployed to
 * the group names: an executable is listed when a rule names its product, its file hash or the
 * executable itself; a store app when a store app rule names it. While no computer has reported
 * applications, every count is 0.
 */
public class AppCtrlCountDBUtil {

    /** CustomGroup.GROUP_TYPE of a group of users; the members of other groups are computers. */
    private static final int USER_GROUP_TYPE = 2;

    /**
     * Counts the custom group's grey-listed products, file hashes and (with includeStoreApps) store
     * apps. For a group of users (groupType 2) the computers are those its members logged on to
     * (UserLogonInfo). A non-null resourceID counts that computer of the group only; a non-null
     * searchValue only the applications whose product (or store app) name contains it, in any case.
     */
    public ApplicationCountBean getGreylistApplicationCountBean(Long customGroupID, Integer groupType, Long resourceID, String searchValue, Boolean includeStoreApps) throws Exception {
        Set<Long> computers = getComputers(customGroupID, groupType);
        if (resourceID != null) {
            computers.retainAll(java.util.Collections.singleton(resourceID));
        }
        if (computers.isEmpty()) {
            return new ApplicationCountBean(0, 0, 0);
        }
        Set<Long> ruleIDs = getDeployedRuleIDs(customGroupID);
        Set<Object> listedProducts = getRuleValues(Rules.PRODUCT, ruleIDs, "PRODUCT_VENDOR_ID");
        Set<Object> listedHashes = getRuleValues(Rules.FILE_HASH, ruleIDs, "FILE_HASH_ID");
        Set<Object> listedExecutables = getRuleValues(Rules.EXECUTABLE, ruleIDs, "EXECUTABLE_ID");
        Set<Object> listedStoreApps = getRuleValues(Rules.STORE_APP, ruleIDs, "APP_NAME");

        SelectQuery seenQuery = new SelectQueryImpl(Table.getTable("ACPResourceExecutableList"));
        seenQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
        seenQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
        seenQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
        seenQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
        addAliasedColumn(seenQuery, "ACPHashExeProductVendorRel", "FILE_HASH_ID");
        addAliasedColumn(seenQuery, "ACPExeProductVendorRel", "EXECUTABLE_ID");
        addAliasedColumn(seenQuery, "ACPExeProductVendorRel", "PRODUCT_VENDOR_ID");
        Criteria seenCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), computers, QueryConstants.IN);
        if (searchValue != null) {
            seenCriteria = seenCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "*" + searchValue + "*", QueryConstants.LIKE, false));
        }
        seenQuery.setCriteria(seenCriteria);
        Set<Object> greyProducts = new HashSet<>();
        Set<Object> greyHashes = new HashSet<>();
        DMDataSetWrapper seen = DMDataSetWrapper.executeQuery(seenQuery);
        while (seen.next()) {
            Object productVendorID = seen.getValue("PRODUCT_VENDOR_ID");
            Object fileHashID = seen.getValue("FILE_HASH_ID");
            if (!listedProducts.contains(productVendorID) && !listedHashes.contains(fileHashID) && !listedExecutables.contains(seen.getValue("EXECUTABLE_ID"))) {
                greyProducts.add(productVendorID);
                greyHashes.add(fileHashID);
            }
        }

        Set<Object> greyStoreApps = new HashSet<>();
        if (Boolean.TRUE.equals(includeStoreApps)) {
            SelectQuery storeAppQuery = new SelectQueryImpl(Table.getTable("ACPResourceStoreAppList"));
            addAliasedColumn(storeAppQuery, "ACPResourceStoreAppList", "APP_NAME");
            Criteria storeAppCriteria = new Criteria(Column.getColumn("ACPResourceStoreAppList", "RESOURCE_ID"), computers, QueryConstants.IN);
            if (searchValue != null) {
                storeAppCriteria = storeAppCriteria.and(new Criteria(Column.getColumn("ACPResourceStoreAppList", "APP_NAME"), "*" + searchValue + "*", QueryConstants.LIKE, false));
            }
            storeAppQuery.setCriteria(storeAppCriteria);
            DMDataSetWrapper storeApps = DMDataSetWrapper.executeQuery(storeAppQuery);
            while (storeApps.next()) {
                Object appName = storeApps.getValue("APP_NAME");
                if (!listedStoreApps.contains(appName)) {
                    greyStoreApps.add(appName);
                }
            }
        }
        return new ApplicationCountBean(greyProducts.size(), greyHashes.size(), greyStoreApps.size());
    }

    /** The group's computers: its members, or for a group of users the computers they logged on to. */
    private Set<Long> getComputers(Long customGroupID, Integer groupType) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        if (groupType != null && groupType == USER_GROUP_TYPE) {
            selectQuery.addJoin(new Join("CustomGroupMemberRel", "UserLogonInfo", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"USER_RESOURCE_ID"}, Join.INNER_JOIN));
            addAliasedColumn(selectQuery, "UserLogonInfo", "COMPUTER_RESOURCE_ID");
        } else {
            Column member = Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID");
            member.setColumnAlias("COMPUTER_RESOURCE_ID");
            selectQuery.addSelectColumn(member);
        }
        selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL));
        Set<Long> computers = new HashSet<>();
        DMDataSetWrapper rows = DMDataSetWrapper.executeQuery(selectQuery);
        while (rows.next()) {
            computers.add(((Number) rows.getValue("COMPUTER_RESOURCE_ID")).longValue());
        }
        return computers;
    }

    /** The rules of the application groups of the AppGroup policies deployed to the custom group. */
    private Set<Long> getDeployedRuleIDs(Long customGroupID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterToCustomGroupRel"));
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        addAliasedColumn(selectQuery, "ACPApplicationGroupToRulesRel", "APP_RULE_ID");
        selectQuery.setCriteria(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", QueryConstants.EQUAL)));
        Set<Long> ruleIDs = new HashSet<>();
        DMDataSetWrapper rows = DMDataSetWrapper.executeQuery(selectQuery);
        while (rows.next()) {
            ruleIDs.add(((Number) rows.getValue("APP_RULE_ID")).longValue());
        }
        return ruleIDs;
    }

    /** The values of the column of the given rules in the kind's rule table. */
    private Set<Object> getRuleValues(Rules rule, Set<Long> ruleIDs, String columnName) throws Exception {
        Set<Object> values = new HashSet<>();
        if (ruleIDs.isEmpty()) {
            return values;
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(rule.getRuleTable()));
        addAliasedColumn(selectQuery, rule.getRuleTable(), columnName);
        selectQuery.setCriteria(new Criteria(Column.getColumn(rule.getRuleTable(), "APP_RULE_ID"), ruleIDs, QueryConstants.IN));
        DMDataSetWrapper rows = DMDataSetWrapper.executeQuery(selectQuery);
        while (rows.next()) {
            values.add(rows.getValue(columnName));
        }
        return values;
    }

    private void addAliasedColumn(SelectQuery selectQuery, String tableName, String columnName) {
        Column column = Column.getColumn(tableName, columnName);
        column.setColumnAlias(columnName);
        selectQuery.addSelectColumn(column);
    }
}
