package com.adventnet.sym.server.patch.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The reachability of the download URLs that a distribution server reports (queue data type 202,
 * queued by DSDownloadStatusUpdateServlet with the remote office and customer added). The latest
 * report of each remote office is kept whole in DSURLStatus, as the distribution server sent it.
 */
public class DsURLStatusHandler {

    private static final Logger LOGGER = Logger.getLogger("PatchDownloadLogger");

    public static void processStatusUpdate(JSONObject updateStatus) throws Exception {
        Long remoteOfficeID = Long.valueOf(String.valueOf(updateStatus.get("remoteOfficeID")));
        Long customerID = updateStatus.has("customerId") ? Long.valueOf(String.valueOf(updateStatus.get("customerId"))) : null;
        DataObject statusDO = SyMUtil.getPersistence().get("DSURLStatus", new Criteria(Column.getColumn("DSURLStatus", "REMOTE_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
        Row row = statusDO.getRow("DSURLStatus");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("DSURLStatus");
            row.set("REMOTE_OFFICE_ID", remoteOfficeID);
        }
        row.set("CUSTOMER_ID", customerID);
        row.set("URL_STATUS", updateStatus.toString());
        row.set("UPDATED_TIME", System.currentTimeMillis());
        if (isNew) {
            statusDO.addRow(row);
            SyMUtil.getPersistence().add(statusDO);
        } else {
            statusDO.updateRow(row);
            SyMUtil.getPersistence().update(statusDO);
        }
        LOGGER.log(Level.INFO, "URL status of the distribution server of remote office {0} stored", remoteOfficeID);
    }
}
