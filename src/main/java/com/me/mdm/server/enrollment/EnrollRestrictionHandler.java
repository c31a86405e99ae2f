package com.me.mdm.server.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;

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
        query.setCriteria(new Criteria(Column.getColumn("EnrollmentSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        return query;
    }

    /**
     * Whether the customer's restrictions block self enrollment of this model type on this platform: a
     * restriction row of rule type 0 (the single-value rule of a platform and model type) for them whose value
     * is "true". No such row (no restriction set) lets the device enroll.
     */
    public boolean isSelfEnrollmentBlockedForModelPlatform(Long customerId, int modelType, int platformType) throws Exception {
        SelectQuery query = fetchEnrollmentSettingRestrictionsForRule(customerId);
        query.setCriteria(query.getCriteria()
                .and(new Criteria(Column.getColumn("EnrollmentSettingRestrictions", "RESTRICTION_RULE"), 0, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentSettingRestrictions", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentSettingRestrictions", "MODEL_TYPE"), modelType, QueryConstants.EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        return !dataObject.isEmpty() && Boolean.parseBoolean(String.valueOf(dataObject.getFirstValue("EnrollmentSettingRestrictions", "RESTRICTION_VALUE")).trim());
    }
}
