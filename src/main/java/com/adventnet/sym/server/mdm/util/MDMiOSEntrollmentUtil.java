/*
 * Finds which customer an enrollment request belongs to. It joins DeviceEnrollmentRequest to
 * Resource, matching the request's MANAGED_USER_ID to RESOURCE_ID, and reads that Resource's
 * CUSTOMER_ID. The caller's fallback customer is returned whenever no answer can be read, so an
 * exception is never passed on to the caller.
 */
package com.adventnet.sym.server.mdm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Look-ups of Apple device enrollment requests.
 */
public class MDMiOSEntrollmentUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /**
     * The customer of the enrollment request (the customer of its managed user's Resource); the
     * given customer when the request or its user is not found.
     */
    public static Long optCustomerIdForErid(Long enrollmentRequestId, Long defaultCustomerId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeviceEnrollmentRequest"));
            // The inner join drops a request whose managed user has no Resource row. Such a
            // request then reads as not found and yields the fallback, just as an unknown request
            // ID does.
            query.addJoin(new Join("DeviceEnrollmentRequest", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            query.setCriteria(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), enrollmentRequestId, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            // isEmpty is checked first, so a missing request gives null here instead of a lookup
            // on an empty result. For example, an unknown ID returns defaultCustomerId.
            Object customerId = dataObject.isEmpty() ? null : dataObject.getFirstValue("Resource", "CUSTOMER_ID");
            return customerId == null ? defaultCustomerId : (Long) customerId;
        } catch (Exception ex) {
            // A failure here, including a CUSTOMER_ID that is not a Long at the cast above, is
            // logged and answered with the fallback.
            LOGGER.log(Level.WARNING, "Cannot find the customer of enrollment request " + enrollmentRequestId, ex);
            return defaultCustomerId;
        }
    }
}
