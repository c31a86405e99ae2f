package com.me.mdm.server.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * The enrollment restrictions of a customer (EnrollmentSettingRestrictions, keyed by the customer's
 * EnrollmentSettings row).
 */
public class EnrollRestrictionHandler {

    /** Every restriction row of the customer, of all rules and platforms. */
    public SelectQuery fetchEnrollmentSettingRestrictionsForRule(Long customerId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EnrollmentSettingRestrictions"));
        query.addJoin(new Join("EnrollmentSettingRestrictions", "EnrollmentSettings", new String[]{"ENROLLMENT_SETTINGS_ID"}, new String[]{"ENROLLMENT_SETTINGS_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("EnrollmentSettingRestrictions", "*"));
        query.setCriteria(new Criteria(Column.getColumn("EnrollmentSettings", "CUSTOMER_ID"), customerId, 0));
        return query;
    }
}
