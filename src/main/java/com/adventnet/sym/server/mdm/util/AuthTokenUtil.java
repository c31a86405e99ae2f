package com.adventnet.sym.server.mdm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.message.MDMMessageConstant;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The devices enrolled through an enrollment request that carries an authentication token
 * (EnrollmentRequestWithAuthToken, the rows the device view's authToken filter shows).
 */
public class AuthTokenUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /**
     * For each customer, shows the REENROLL_AUTH_TOKEN_DEVICE message while at least one managed
     * device (MANAGED_STATUS 2) of the customer was enrolled through such a request, and hides it
     * otherwise. A failure for one customer is logged and the next customer is checked.
     */
    public static void checkForAuthTokenDevices() throws Exception {
        Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
        for (Long customerId : customerIds) {
            try {
                int count = getAuthTokenDeviceCount(customerId);
                if (count > 0) {
                    MessageProvider.getInstance().unhideMessage(MDMMessageConstant.REENROLL_AUTH_TOKEN_DEVICE, customerId);
                } else {
                    MessageProvider.getInstance().hideMessage(MDMMessageConstant.REENROLL_AUTH_TOKEN_DEVICE, customerId);
                }
                LOGGER.log(Level.INFO, "Customer {0} has {1} managed devices enrolled with an auth token", new Object[]{customerId, count});
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Cannot check the auth token devices of customer " + customerId, ex);
            }
        }
    }

    /** The customer's managed devices enrolled through a request with an authentication token. */
    private static int getAuthTokenDeviceCount(Long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EnrollmentRequestWithAuthToken"));
        query.addJoin(new Join("EnrollmentRequestWithAuthToken", "EnrollmentRequestToDevice", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("EnrollmentRequestToDevice", "ManagedDevice", new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID").count());
        query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        return DBUtil.getRecordCount(query);
    }
}
