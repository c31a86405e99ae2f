package com.me.mdm.core.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.util.MDMUtil;

/**
 * Apple Configurator enrollment (template type 11): devices prepared with Apple Configurator enroll
 * through the template before a user is assigned to them.
 */
public class AppleConfiguratorEnrollmentHandler extends AdminEnrollmentHandler {

    public AppleConfiguratorEnrollmentHandler() {
        super(11);
    }

    /**
     * The enrollment requests of the customer's Apple Configurator templates (of every customer for
     * -1) that still have no user assigned.
     */
    public int getUnassignedDeviceCount(Long customerId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeviceEnrollmentRequest"));
        selectQuery.addJoin(new Join("DeviceEnrollmentRequest", "EnrollmentTemplateToRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EnrollmentTemplateToRequest", "EnrollmentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("DeviceEnrollmentRequest", "*"));
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"), templateType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "MANAGED_USER_ID"), null, QueryConstants.EQUAL));
        if (customerId != null && customerId != -1L) {
            criteria = criteria.and(new Criteria(Column.getColumn("EnrollmentTemplate", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        return Math.max(0, MDMUtil.getPersistence().get(selectQuery).size("DeviceEnrollmentRequest"));
    }
}
