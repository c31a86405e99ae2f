/*
 * Deletes pending command assignments for a set of devices. It first resolves each collection's
 * command id by name through DeviceCommandRepository. It then removes, in one delete, the
 * MdCommandsToDevice rows that match those commands and devices and still have status 12.
 */
package com.adventnet.sym.server.mdm.config.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The commands of collections that wait for devices.
 */
public class CollectionCommandHandler {

    /**
     * Drops, for these devices, the collections' commands of this name ("name;Collection=id") that
     * are still pending (not yet sent to the device).
     */
    public void removeInstallProfileCommandFromDevice(List resourceList, List collectionList, String commandName) throws DataAccessException {
        // A null or empty device list or collection list returns before any lookup, so no IN
        // criteria is ever built from an empty array.
        if (resourceList == null || resourceList.isEmpty() || collectionList == null || collectionList.isEmpty()) {
            return;
        }
        DeviceCommandRepository repository = DeviceCommandRepository.getInstance();
        List<Long> commandIds = new ArrayList<Long>();
        for (Object collectionId : collectionList) {
            // The name is built per collection. For example, commandName "Cmd" and collection 5
            // give "Cmd;Collection=5". A collection with no such command yields null and is
            // skipped.
            Long commandId = repository.getCommandID(commandName + ";Collection=" + collectionId);
            if (commandId != null) {
                commandIds.add(commandId);
            }
        }
        // When none of the collections has a command, there is nothing to delete.
        if (commandIds.isEmpty()) {
            return;
        }
        // All three criteria are ANDed. Rows for these commands whose status is not 12, and rows
        // of other devices, are left in place.
        DataAccess.delete(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN))
                .and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_COMMAND_STATUS"), 12, QueryConstants.EQUAL)));
        CollectionCommandTask.logger.log(Level.INFO, "Pending {0} commands of collections {1} removed for devices {2}", new Object[]{commandName, collectionList, resourceList});
    }
}
