package com.me.mdm.server.enrollment.task;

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
import com.me.mdm.server.enrollment.inactivedevices.InActiveDeviceUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The inactive device policy of a customer (InactiveDevicePolicyDetails): a managed device whose
 * last agent contact (AgentContact.LAST_CONTACT_TIME) is older than the policy's inactive
 * threshold is inactive, and carries the inactive remark until it contacts the server again.
 */
public class InactiveDevicePolicyTask {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** ManagedDevice.REMARKS of a device the policy found inactive. */
    public static final String INACTIVE_DEVICE_REMARK = "mdm.inactive_device_policy.device_inactive";

    /** ManagedDevice.REMARKS of a device that is enrolled and in contact. */
    public static final String ENROLLED_REMARK = "dc.mdm.db.agent.enroll.agent_enroll_finished";

    /** The policy's thresholds in milliseconds: InactiveThreshold and IDPActionThreshold (defaults 7 and 90 days). */
    public JSONObject getInactiveDevicePolicyThresholdValues(Long customerId) {
        return new InActiveDeviceUtil().getInactiveDevicePolicyThresholdValues(customerId);
    }

    /** The customer's managed devices (MANAGED_STATUS 2) whose last contact is at or before now minus the inactive threshold. */
    public int getInactiveDeviceCounts(Long customerId) throws Exception {
        long threshold = getInactiveDevicePolicyThresholdValues(customerId).optLong("InactiveThreshold", 7 * 24 * 60 * 60 * 1000L);
        long cutOff = System.currentTimeMillis() - threshold;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        selectQuery.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedDevice", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AgentContact", "RESOURCE_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), cutOff, QueryConstants.LESS_EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
        int count = 0;
        for (Iterator iterator = dataObject.getRows("ManagedDevice"); iterator.hasNext(); iterator.next()) {
            count++;
        }
        return count;
    }

    /** A device that contacted the server again loses the inactive remark. */
    public void updateInactiveDeviceRemarksAfterContact(Long resourceId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ManagedDevice", "REMARKS"), INACTIVE_DEVICE_REMARK, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get("ManagedDevice", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ManagedDevice");
                row.set("REMARKS", ENROLLED_REMARK);
                dataObject.updateRow(row);
                MDMUtil.getPersistence().update(dataObject);
                LOGGER.log(Level.INFO, "Inactive remark of resource {0} cleared after its contact", resourceId);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while clearing the inactive remark of resource " + resourceId, ex);
        }
    }
}
