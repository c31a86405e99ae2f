package com.me.mdm.server.location.lostmode;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The lost mode of the devices, as LostModeTrackInfo keeps it (TRACKING_STATUS of the device's lost mode track).
 * A device is in lost mode while its status is one of those the device list's lost mode filter shows (1, 2, 4, 6);
 * 3 is the lost mode turned off.
 */
public class LostModeDataHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLocationLogger");

    /** The tracking statuses of a device in lost mode (the device list's lostModeStatus=true). */
    private static final Object[] IN_LOST_MODE_STATUSES = new Object[]{1, 2, 4, 6};

    /** The TRACKING_STATUS of the device's lost mode track; null when it has none or it cannot be read. */
    public Integer getLostModeTrackingStatus(Long deviceId) {
        try {
            DataObject track = DataAccess.get("LostModeTrackInfo", new Criteria(Column.getColumn("LostModeTrackInfo", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
            Object status = track.isEmpty() ? null : track.getFirstValue("LostModeTrackInfo", "TRACKING_STATUS");
            return status == null ? null : ((Number) status).intValue();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the lost mode of device " + deviceId, ex);
            return null;
        }
    }

    /** Sets the lost mode track of each device to the status: 1 as lost mode is turned on, 3 as it is turned off. */
    public void setLostModeTrackingStatus(List<Long> deviceIds, int status) {
        for (Long deviceId : deviceIds) {
            try {
                DataObject track = DataAccess.get("LostModeTrackInfo", new Criteria(Column.getColumn("LostModeTrackInfo", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
                Row row = track.isEmpty() ? new Row("LostModeTrackInfo") : track.getFirstRow("LostModeTrackInfo");
                row.set("RESOURCE_ID", deviceId);
                row.set("TRACKING_STATUS", status);
                if (track.isEmpty()) {
                    track.addRow(row);
                    DataAccess.add(track);
                } else {
                    track.updateRow(row);
                    DataAccess.update(track);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Cannot set the lost mode of device " + deviceId, ex);
            }
        }
    }

    /**
     * The lost mode the device's last acknowledged (CommandHistory status 2) EnableLostMode or DisableLostMode command
     * left it in: 1 after EnableLostMode, 3 (off) after DisableLostMode or when it acknowledged neither.
     */
    public int getLastAcknowledgedLostModeStatus(Long deviceId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CommandHistory"));
            query.addJoin(new Join("CommandHistory", "MdCommands", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CommandHistory", "*"));
            query.addSelectColumn(Column.getColumn("MdCommands", "*"));
            query.setCriteria(new Criteria(Column.getColumn("CommandHistory", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CommandHistory", "COMMAND_STATUS"), 2, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("MdCommands", "COMMAND_TYPE"), new Object[]{"EnableLostMode", "DisableLostMode"}, QueryConstants.IN)));
            query.addSortColumn(new SortColumn(Column.getColumn("CommandHistory", "UPDATED_TIME"), false));
            query.addSortColumn(new SortColumn(Column.getColumn("CommandHistory", "COMMAND_HISTORY_ID"), false));
            query.setRange(new Range(0, 1));
            DataObject history = DataAccess.get(query);
            if (!history.isEmpty()) {
                Object commandId = history.getFirstValue("CommandHistory", "COMMAND_ID");
                Row command = history.getRow("MdCommands", new Criteria(Column.getColumn("MdCommands", "COMMAND_ID"), commandId, QueryConstants.EQUAL));
                return "EnableLostMode".equals(command.get("COMMAND_TYPE")) ? 1 : 3;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the lost mode commands of device " + deviceId, ex);
        }
        return 3;
    }

    /** Whether the device is in lost mode. */
    public Boolean isDeviceInLostMode(Long deviceId) {
        Integer status = getLostModeTrackingStatus(deviceId);
        for (Object inLostMode : IN_LOST_MODE_STATUSES) {
            if (inLostMode.equals(status)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Sets the device's lost mode on the request for the device's page: isDeviceInLostMode and
     * LOST_MODE_TRACKING_STATUS (null when the device never had lost mode).
     */
    public void setLostModeRequestData(Long deviceId, HttpServletRequest request) {
        request.setAttribute("LOST_MODE_TRACKING_STATUS", getLostModeTrackingStatus(deviceId));
        request.setAttribute("isDeviceInLostMode", isDeviceInLostMode(deviceId));
    }
}
