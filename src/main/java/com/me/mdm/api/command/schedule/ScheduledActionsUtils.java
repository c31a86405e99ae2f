package com.me.mdm.api.command.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled device commands: commands held for devices in a time window (MdCommandsToDevice
 * SLOT_BEGIN_TIME to SLOT_END_TIME), their listing, cancelling and the clean-up of those whose window
 * has ended.
 */
public class ScheduledActionsUtils {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    /** The name of the user, null when the id is null or unknown. */
    public static String getUserNameForUserID(Long userID) {
        return userID == null ? null : DMUserHandler.getUserNameFromUserID(userID);
    }

    /** Drops the devices' scheduled commands whose window has ended; run by the daily MDM task. */
    public static void removeCommandsFromMdCommandsToDevice() {
        try {
            int removed = DataAccess.delete("MdCommandsToDevice", new Criteria(Column.getColumn("MdCommandsToDevice", "SLOT_END_TIME"), System.currentTimeMillis(), 7));
            LOGGER.log(Level.INFO, "{0} expired scheduled commands removed from the devices", removed);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot remove the expired scheduled commands", ex);
        }
    }

    /**
     * The scheduled commands of the customer's devices (of the one device when deviceId is given): each
     * with command_id, command_name, device_id, slot_begin_time and slot_end_time.
     */
    public static List<Map<String, Object>> getScheduledCommands(Long customerId, Long deviceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdCommandsToDevice"));
        query.addJoin(new Join("MdCommandsToDevice", "MdCommands", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdCommandsToDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdCommandsToDevice", "*"));
        query.addSelectColumn(Column.getColumn("MdCommands", "*"));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdCommandsToDevice", "SLOT_BEGIN_TIME"), null, QueryConstants.NOT_EQUAL));
        if (deviceId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        com.adventnet.persistence.DataObject dataObject = DataAccess.get(query);
        List<Map<String, Object>> commands = new ArrayList<Map<String, Object>>();
        Iterator rows = dataObject.getRows("MdCommandsToDevice");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Row command = dataObject.getRow("MdCommands", new Criteria(Column.getColumn("MdCommands", "COMMAND_ID"), row.get("COMMAND_ID"), QueryConstants.EQUAL));
            Map<String, Object> scheduled = new LinkedHashMap<String, Object>();
            scheduled.put("command_id", row.get("COMMAND_ID"));
            scheduled.put("command_name", command == null ? null : command.get("COMMAND_UUID"));
            scheduled.put("device_id", row.get("RESOURCE_ID"));
            scheduled.put("slot_begin_time", row.get("SLOT_BEGIN_TIME"));
            scheduled.put("slot_end_time", row.get("SLOT_END_TIME"));
            commands.add(scheduled);
        }
        return commands;
    }

    /**
     * Cancels the scheduled command for the customer's devices (all of them when devices is null or
     * empty); gives the number of devices it was taken from.
     */
    public static int cancelScheduledCommand(Long customerId, Long commandId, List<Long> devices) throws Exception {
        List<Long> scheduledDevices = new ArrayList<Long>();
        for (Map<String, Object> scheduled : getScheduledCommands(customerId, null)) {
            Long device = (Long) scheduled.get("device_id");
            if (commandId.equals(scheduled.get("command_id")) && (devices == null || devices.isEmpty() || devices.contains(device))) {
                scheduledDevices.add(device);
            }
        }
        if (scheduledDevices.isEmpty()) {
            return 0;
        }
        return DataAccess.delete("MdCommandsToDevice", new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), scheduledDevices.toArray(), QueryConstants.IN)));
    }
}
