package com.me.mdm.core.enrollment.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.UserRuleModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks of the user-assignment rule of an enrollment template: its rule type, and that the managed
 * users and directory domains it names are the customer's.
 */
public class UserRuleHandler {

    /** A rule, when given, needs a known rule_type (see UserRuleModel.userRuleMap); COM0005 otherwise. */
    public void validateUserRule(UserRuleModel userRuleModel, Long customerId) throws Exception {
        if (userRuleModel == null) {
            return;
        }
        Integer ruleType;
        try {
            ruleType = userRuleModel.getRuleType();
        } catch (NullPointerException noRuleType) {
            ruleType = null;
        }
        if (ruleType == null) {
            throw new APIHTTPException("COM0005", new Object[]{"rule_type"});
        }
    }

    /** Each managed user must be one of the customer's (ManagedUser, Resource.CUSTOMER_ID); COM0008 with the others. */
    public static void validateUserCustomerRelation(Long[] managedUserIds, Long customerId) throws Exception {
        validateResources("ManagedUser", "MANAGED_USER_ID", managedUserIds, customerId);
    }

    /** Each domain must be one of the customer's managed domains; COM0008 with the others. */
    public static void validateADDomainCustomerRelation(Long[] domainIds, Long customerId) throws Exception {
        validateResources("ManagedDomain", "RESOURCE_ID", domainIds, customerId);
    }

    /**
     * Users of a directory domain are authenticated against the directory itself when no connector
     * syncs it, which needs the domain's credentials: a directory domain without them is refused
     * (COM0015).
     */
    public static void checkIsDomainAvailableWithoutADConnector(Long[] domainIds, Long customerId) throws Exception {
        if (domainIds == null || domainIds.length == 0) {
            return;
        }
        DataObject dataObject = MDMUtil.getPersistence().get("ManagedDomain",
                new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainIds, QueryConstants.IN));
        for (Iterator iterator = dataObject.getRows("ManagedDomain"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            if (Boolean.TRUE.equals(row.get("IS_AD_DOMAIN")) && !Boolean.TRUE.equals(row.get("HAS_CREDENTIALS"))) {
                throw new APIHTTPException("COM0015", new Object[]{"Credentials of the domain " + row.get("AD_DOMAIN_NAME") + " are not configured"});
            }
        }
    }

    private static void validateResources(String tableName, String idColumn, Long[] ids, Long customerId) throws Exception {
        if (ids == null || ids.length == 0) {
            return;
        }
        Set<Long> wanted = new LinkedHashSet<Long>(Arrays.asList(ids));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addJoin(new Join(tableName, "Resource", new String[]{idColumn}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), wanted.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
        for (Iterator iterator = dataObject.getRows("Resource"); iterator.hasNext(); ) {
            wanted.remove(Long.valueOf(String.valueOf(((Row) iterator.next()).get("RESOURCE_ID"))));
        }
        if (!wanted.isEmpty()) {
            List<Long> missing = new ArrayList<Long>(wanted);
            throw new APIHTTPException("COM0008", missing.toString());
        }
    }
}
