package com.me.mdm.server.enrollment.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.enrollment.EnrollmentFacade;
import com.me.mdm.server.enrollment.api.model.invite.EnrollmentRequestModel;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Daily resend of the enrollment invitations still waiting for their device: for each customer with a
 * row in ResendEnrollmentRequestSettings (CUSTOMER_ID, RESEND_INTERVAL_DAYS), each of its requests
 * waiting for its device (REQUEST_STATUS 1) whose REQUESTED_TIME is at least that many days old is sent
 * again by mail the way the console's resend does (EnrollmentFacade.resendMultipleEnrollmentRequest,
 * which renews REQUESTED_TIME). Plainest working form: nothing in this tree writes these settings, so a
 * customer without a row, or with no positive interval, gets no automatic resend.
 */
public class ResendEnrollmentRequestTask {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public void executeTask() {
        try {
            DataObject settingsDO = DataAccess.get("ResendEnrollmentRequestSettings", (Criteria) null);
            for (Iterator iterator = settingsDO.getRows("ResendEnrollmentRequestSettings"); iterator.hasNext(); ) {
                Row settings = (Row) iterator.next();
                Long customerId = (Long) settings.get("CUSTOMER_ID");
                Integer days = (Integer) settings.get("RESEND_INTERVAL_DAYS");
                if (days != null && days > 0) {
                    resendForCustomer(customerId, System.currentTimeMillis() - days * DAY_MILLIS);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while resending the enrollment requests", ex);
        }
    }

    private void resendForCustomer(Long customerId, long requestedBefore) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DeviceEnrollmentRequest"));
        query.addJoin(new Join("DeviceEnrollmentRequest", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DeviceEnrollmentRequest", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "REQUEST_STATUS"), EnrollmentFacade.REQUEST_YET_TO_ENROLL, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "REQUESTED_TIME"), requestedBefore, QueryConstants.LESS_THAN)));
        DataObject requests = DataAccess.get(query);
        for (Iterator iterator = requests.getRows("DeviceEnrollmentRequest"); iterator.hasNext(); ) {
            Long erid = (Long) ((Row) iterator.next()).get("ENROLLMENT_REQUEST_ID");
            try {
                EnrollmentRequestModel.ResendEnrollmentRequestBulkModel model = new EnrollmentRequestModel.ResendEnrollmentRequestBulkModel(erid, customerId);
                model.setSendEmail(Boolean.TRUE);
                new EnrollmentFacade().resendMultipleEnrollmentRequest(model);
                LOGGER.log(Level.INFO, "Enrollment request {0} of customer {1} resent", new Object[]{erid, customerId});
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot resend the enrollment request " + erid, ex);
            }
        }
    }
}
