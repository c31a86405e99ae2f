/*
 * Looks up the DDMDeviceLastContactStatus row for the resource and message type, then inserts one
 * when none exists or overwrites its time and data when one does, so this method adds a row only
 * when the pair has none.
 */
package com.me.mdm.server.ios.declarativeMgmt.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps, per device and status message type, the time and data of the last declarative management
 * status report received (DDMDeviceLastContactStatus).
 */
public class DDMStatusUpdateHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMDeclarativeMgmtLogger");

    /**
     * The given postTime and statusData replace the stored ones without any comparison, so a
     * report with an older time still overwrites a newer one.
     */
    public void addOrUpdateDDMLastContactStatus(Long resourceId, String statusData, long postTime, String messageType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DDMDeviceLastContactStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DDMDeviceLastContactStatus", "MESSAGE_TYPE"), messageType, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get("DDMDeviceLastContactStatus", criteria);
        // If several rows match the pair, only the first is updated.
        Row row = dataObject.isEmpty() ? null : dataObject.getFirstRow("DDMDeviceLastContactStatus");
        if (row == null) {
            row = new Row("DDMDeviceLastContactStatus");
            row.set("RESOURCE_ID", resourceId);
            row.set("MESSAGE_TYPE", messageType);
            row.set("LAST_CONTACT_TIME", postTime);
            row.set("STATUS_DATA", statusData);
            // The new row goes into the fetched, empty data object, so add inserts only this row.
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            row.set("LAST_CONTACT_TIME", postTime);
            row.set("STATUS_DATA", statusData);
            // Marking the changed row is what lets update write it back.
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        }
        LOGGER.log(Level.FINE, "DDM last contact of {0} for resource {1} updated", new Object[]{messageType, resourceId});
    }
}
