package com.me.mdm.server.enrollment.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Daily clean up of the enrollment requests' side records: the rows of the tables kept per
 * enrollment request (its template, its device, its device name, its device token) whose request
 * (DeviceEnrollmentRequest) has been removed are deleted.
 */
public class EnrollmentCleanupTask {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** The tables keyed by ENROLLMENT_REQUEST_ID that belong to a request. */
    private static final String[] REQUEST_TABLES = {"EnrollmentTemplateToRequest", "EnrollmentRequestToDevice", "EnrollmentRequestDeviceName", "DeviceToken"};

    public void executeTask() throws Exception {
        for (String table : REQUEST_TABLES) {
            List<Object> orphanIds = getRowsOfRemovedRequests(table);
            if (!orphanIds.isEmpty()) {
                DataAccess.delete(table, new Criteria(Column.getColumn(table, "ENROLLMENT_REQUEST_ID"), orphanIds.toArray(), QueryConstants.IN));
            }
            LOGGER.log(Level.INFO, "Enrollment clean up: {0} rows of removed requests deleted from {1}", new Object[]{orphanIds.size(), table});
        }
    }

    /** The ENROLLMENT_REQUEST_IDs of the table's rows with no DeviceEnrollmentRequest. */
    private List<Object> getRowsOfRemovedRequests(String table) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addJoin(new Join(table, "DeviceEnrollmentRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(table, "ENROLLMENT_REQUEST_ID"));
        query.setCriteria(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), null, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        List<Object> ids = new ArrayList<Object>();
        for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext(); ) {
            ids.add(rows.next().get("ENROLLMENT_REQUEST_ID"));
        }
        return ids;
    }
}
