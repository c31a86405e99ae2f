package com.me.mdm.server.command;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The status of the commands sent to a device (CommandHistory): one entry per issue of a command,
 * with its status, remarks, who added it and when it was added and last updated.
 */
public class CommandStatusHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /**
     * The latest entry of the command for the device, keyed by column name; empty when the command
     * was never issued to it.
     */
    public static JSONObject getRecentCommandInfo(Long resourceID, Long commandID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CommandHistory"));
            query.addSelectColumn(Column.getColumn("CommandHistory", "*"));
            query.setCriteria(new Criteria(Column.getColumn("CommandHistory", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CommandHistory", "COMMAND_ID"), commandID, QueryConstants.EQUAL)));
            query.addSortColumn(new SortColumn(Column.getColumn("CommandHistory", "ADDED_TIME"), false));
            query.addSortColumn(new SortColumn(Column.getColumn("CommandHistory", "COMMAND_HISTORY_ID"), false));
            query.setRange(new Range(0, 1));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                return dataObject.getFirstRow("CommandHistory").getAsJSON();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the command status of command " + commandID + " for resource " + resourceID, ex);
        }
        return new JSONObject();
    }

    /**
     * Stores the status: on the entry COMMAND_HISTORY_ID names, or as a new entry of COMMAND_ID for
     * RESOURCE_ID added by ADDED_BY.
     */
    public static void populateCommandStatus(JSONObject statusJSON) {
        try {
            long now = System.currentTimeMillis();
            DataObject dataObject;
            Row row;
            if (statusJSON.has("COMMAND_HISTORY_ID")) {
                dataObject = SyMUtil.getPersistence().get("CommandHistory", new Criteria(Column.getColumn("CommandHistory", "COMMAND_HISTORY_ID"),
                        statusJSON.getLong("COMMAND_HISTORY_ID"), QueryConstants.EQUAL));
                row = dataObject.getFirstRow("CommandHistory");
            } else {
                dataObject = SyMUtil.getPersistence().constructDataObject();
                row = new Row("CommandHistory");
                row.set("COMMAND_ID", statusJSON.getLong("COMMAND_ID"));
                row.set("RESOURCE_ID", statusJSON.getLong("RESOURCE_ID"));
                row.set("ADDED_BY", statusJSON.has("ADDED_BY") && !statusJSON.isNull("ADDED_BY") ? statusJSON.getLong("ADDED_BY") : null);
                row.set("ADDED_TIME", now);
            }
            row.set("COMMAND_STATUS", statusJSON.getInt("COMMAND_STATUS"));
            row.set("REMARKS", statusJSON.optString("REMARKS", null));
            row.set("UPDATED_TIME", now);
            if (statusJSON.has("COMMAND_HISTORY_ID")) {
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
            } else {
                dataObject.addRow(row);
                SyMUtil.getPersistence().add(dataObject);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot store the command status " + statusJSON, ex);
        }
    }
}
