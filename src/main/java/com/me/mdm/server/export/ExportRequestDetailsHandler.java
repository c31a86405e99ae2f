package com.me.mdm.server.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The export requests a user starts (ExportRequestDetails) and their status: 101 initiated, 103 in
 * progress, 104 done, 115 failed, as the export status API reads them. Export type 2 is the location
 * report with addresses.
 */
public class ExportRequestDetailsHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static final Integer[] IN_PROGRESS_STATUSES = {101, 103};

    private static final int FAILED_STATUS = 115;

    private static final int LOCATION_WITH_ADDRESS_EXPORT_TYPE = 2;

    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Adds the request when exportRequestID is -1, otherwise sets the status of that request; returns
     * the request's id.
     */
    public static Long updateExportRequestStatus(Long customerID, Long userID, int exportStatus, int exportType, Long exportRequestID) throws Exception {
        long now = System.currentTimeMillis();
        if (exportRequestID == null || exportRequestID == -1L) {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("ExportRequestDetails");
            row.set("CUSTOMER_ID", customerID);
            row.set("USER_ID", userID);
            row.set("EXPORT_TYPE", exportType);
            row.set("STATUS", exportStatus);
            row.set("REQUESTED_TIME", now);
            row.set("LAST_MODIFIED_TIME", now);
            dataObject.addRow(row);
            dataObject = SyMUtil.getPersistence().add(dataObject);
            exportRequestID = (Long) dataObject.getFirstValue("ExportRequestDetails", "EXPORT_REQ_ID");
        } else {
            UpdateQuery query = new UpdateQueryImpl("ExportRequestDetails");
            query.setUpdateColumn("STATUS", exportStatus);
            query.setUpdateColumn("LAST_MODIFIED_TIME", now);
            query.setCriteria(new Criteria(Column.getColumn("ExportRequestDetails", "EXPORT_REQ_ID"), exportRequestID, QueryConstants.EQUAL));
            SyMUtil.getPersistence().update(query);
        }
        LOGGER.log(Level.INFO, "Export request {0} of user {1}: status {2}", new Object[]{exportRequestID, userID, exportStatus});
        return exportRequestID;
    }

    /**
     * Whether the user (USER_ID of the JSON) has a location export with addresses that is initiated or
     * in progress.
     */
    public static Boolean isLocationExportWithAddressAlreadyInProgressForResourceUser(JSONObject jsonObject) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ExportRequestDetails", "USER_ID"), jsonObject.getLong("USER_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ExportRequestDetails", "EXPORT_TYPE"), LOCATION_WITH_ADDRESS_EXPORT_TYPE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ExportRequestDetails", "STATUS"), IN_PROGRESS_STATUSES, QueryConstants.IN));
        return !SyMUtil.getPersistence().get("ExportRequestDetails", criteria).isEmpty();
    }

    /**
     * Export requests still initiated or in progress a day after their last change are marked failed,
     * so they no longer block a new export.
     */
    public static void markExportRequestsInProgressForMoreThanOneDayAsFailed() throws Exception {
        UpdateQuery query = new UpdateQueryImpl("ExportRequestDetails");
        query.setUpdateColumn("STATUS", FAILED_STATUS);
        query.setCriteria(new Criteria(Column.getColumn("ExportRequestDetails", "STATUS"), IN_PROGRESS_STATUSES, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ExportRequestDetails", "LAST_MODIFIED_TIME"), System.currentTimeMillis() - ONE_DAY_MILLIS, QueryConstants.LESS_THAN)));
        int count = SyMUtil.getPersistence().update(query);
        LOGGER.log(Level.INFO, "Export requests marked failed after a day in progress: {0}", count);
    }
}
