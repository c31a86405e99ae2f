package com.adventnet.sym.server.mdm.command;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the MDM commands (MdCommands, keyed by command UUID such as "InstallProfile;Collection=42"),
 * the command of each collection (MdCollectionCommand) and the commands pending for each device
 * (MdCommandsToDevice, RESOURCE_COMMAND_STATUS 12 while pending). It is the database-only repository:
 * a device's commands are read from MdCommandsToDevice when asked for and no copy of them is kept, so
 * the cache hooks (loadCommandsForDevice, add...ToCache, clear...FromCache, refreshResourceCommandsToCache,
 * removeDeviceScanCommand) have nothing to load, add or clear here and are left for a caching subclass.
 */
public class DeviceCommandRepository
{
    protected Logger logger = Logger.getLogger("MDMLogger");

    private static DeviceCommandRepository repository = null;

    public static synchronized DeviceCommandRepository getInstance()
    {
        if (repository == null) {
            repository = new DeviceCommandRepository();
        }
        return repository;
    }

    /** The COMMAND_ID of the command with this UUID, or null when there is none. */
    public Long getCommandID(String commandUUID)
    {
        try {
            DataObject commandDO = DataAccess.get("MdCommands", new Criteria(Column.getColumn("MdCommands", "COMMAND_UUID"), commandUUID, QueryConstants.EQUAL));
            if (!commandDO.isEmpty()) {
                return (Long) commandDO.getFirstValue("MdCommands", "COMMAND_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getCommandID for " + commandUUID, ex);
        }
        return null;
    }

    /** Adds the command with this UUID unless it exists, and gives its COMMAND_ID; its type is the UUID up to the first ';'. */
    public Long addCommand(String commandUUID)
    {
        DeviceCommand command = new DeviceCommand();
        command.commandUUID = commandUUID;
        int index = commandUUID.indexOf(';');
        command.commandType = index < 0 ? commandUUID : commandUUID.substring(0, index);
        return addCommand(command);
    }

    /** Adds the command (its UUID and type) unless its UUID exists, and gives its COMMAND_ID. */
    public Long addCommand(DeviceCommand command)
    {
        Long commandID = getCommandID(command.commandUUID);
        if (commandID != null) {
            return commandID;
        }
        try {
            Row commandRow = new Row("MdCommands");
            commandRow.set("COMMAND_UUID", command.commandUUID);
            commandRow.set("COMMAND_TYPE", command.commandType);
            DataObject commandDO = DataAccess.constructDataObject();
            commandDO.addRow(commandRow);
            DataAccess.add(commandDO);
            commandID = (Long) commandDO.getFirstValue("MdCommands", "COMMAND_ID");
            logger.log(Level.INFO, "Command {0} added with id {1}", new Object[] { command.commandUUID, commandID });
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addCommand for " + command.commandUUID, ex);
        }
        return commandID;
    }

    /** The command "commandName;Collection=id" of each collection, added (with its MdCollectionCommand link) when missing. */
    public List<Long> getCollectionIdsCommandList(List collectionIds, String commandName)
    {
        List<Long> commandList = new ArrayList<Long>();
        if (collectionIds == null) {
            return commandList;
        }
        for (Object collectionObj : collectionIds) {
            Long collectionID = Long.valueOf(collectionObj.toString());
            String commandUUID = commandName + ";Collection=" + collectionID;
            boolean isNew = getCommandID(commandUUID) == null;
            Long commandID = addCommand(commandUUID);
            if (commandID == null) {
                continue;
            }
            if (isNew) {
                try {
                    Row collectionCommandRow = new Row("MdCollectionCommand");
                    collectionCommandRow.set("COLLECTION_ID", collectionID);
                    collectionCommandRow.set("COMMAND_ID", commandID);
                    DataObject collectionCommandDO = DataAccess.constructDataObject();
                    collectionCommandDO.addRow(collectionCommandRow);
                    DataAccess.add(collectionCommandDO);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while linking command " + commandUUID + " to its collection", ex);
                }
            }
            commandList.add(commandID);
        }
        return commandList;
    }

    public void assignCommandToDevices(Long commandID, List resourceList)
    {
        List<Long> commandList = new ArrayList<Long>();
        commandList.add(commandID);
        assignCommandToDevices(commandList, resourceList);
    }

    public void assignCommandToDevices(Long commandID, List resourceList, int commandRepositoryType)
    {
        List<Long> commandList = new ArrayList<Long>();
        commandList.add(commandID);
        assignCommandToDevices(commandList, resourceList, commandRepositoryType);
    }

    public void assignCommandToDevices(List commandList, List resourceList)
    {
        assignCommandToDevices(commandList, resourceList, 1);
    }

    /** Each resource of the map gets its own commands, in the given repository type. */
    public void assignCommandToDevices(HashMap<Long, ArrayList<Long>> deviceToCommandsMap, int commandRepositoryType)
    {
        for (Map.Entry<Long, ArrayList<Long>> entry : deviceToCommandsMap.entrySet()) {
            List<Long> resourceList = new ArrayList<Long>();
            resourceList.add(entry.getKey());
            assignCommandToDevices(entry.getValue(), resourceList, commandRepositoryType);
        }
    }

    /** Marks each command pending (12) for each resource, from now: a slot it was scheduled for is dropped. */
    public void assignCommandToDevices(List commandList, List resourceList, int commandRepositoryType)
    {
        assignCommandToDevices(commandList, resourceList, commandRepositoryType, true);
    }

    /** Marks each command pending (12) for each resource; fromNow drops the slot of a command already assigned. */
    private void assignCommandToDevices(List commandList, List resourceList, int commandRepositoryType, boolean fromNow)
    {
        if (commandList == null || resourceList == null || commandList.isEmpty() || resourceList.isEmpty()) {
            return;
        }
        try {
            HashMap<Long, String> resourceToUDID = ManagedDeviceHandler.getInstance().getResourceID_UDID(resourceList);
            for (Object commandObj : commandList) {
                Long commandID = Long.valueOf(commandObj.toString());
                for (Object resourceObj : resourceList) {
                    Long resourceID = Long.valueOf(resourceObj.toString());
                    Criteria criteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandID, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL))
                            .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL));
                    DataObject cmdToDeviceDO = DataAccess.get("MdCommandsToDevice", criteria);
                    Row cmdToDeviceRow = cmdToDeviceDO.isEmpty() ? new Row("MdCommandsToDevice") : cmdToDeviceDO.getFirstRow("MdCommandsToDevice");
                    cmdToDeviceRow.set("COMMAND_ID", commandID);
                    cmdToDeviceRow.set("RESOURCE_ID", resourceID);
                    cmdToDeviceRow.set("UDID", resourceToUDID.get(resourceID));
                    cmdToDeviceRow.set("COMMAND_REPOSITORY_TYPE", commandRepositoryType);
                    cmdToDeviceRow.set("RESOURCE_COMMAND_STATUS", 12);
                    cmdToDeviceRow.set("ADDED_AT", System.currentTimeMillis());
                    if (fromNow) {
                        cmdToDeviceRow.set("SLOT_BEGIN_TIME", null);
                        cmdToDeviceRow.set("SLOT_END_TIME", null);
                    }
                    if (cmdToDeviceDO.isEmpty()) {
                        cmdToDeviceDO.addRow(cmdToDeviceRow);
                        DataAccess.add(cmdToDeviceDO);
                    } else {
                        cmdToDeviceDO.updateRow(cmdToDeviceRow);
                        DataAccess.update(cmdToDeviceDO);
                    }
                }
            }
            logger.log(Level.INFO, "Commands {0} assigned to resources {1}", new Object[] { commandList, resourceList });
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in assignCommandToDevices", ex);
        }
    }

    /**
     * Assigns the commands to the resources for the slot (the time window in which they may be
     * sent, SLOT_BEGIN_TIME to SLOT_END_TIME). With isCheckForSlotTime nothing is assigned outside
     * the window; with isUpdateSlotTime the window of an existing assignment is replaced. The
     * repository is the database alone, so there is no command cache to update.
     */
    public void assignCommandToDevicesWithSlot(SlotCommandDetails slotCommandDetails)
    {
        long now = System.currentTimeMillis();
        if (slotCommandDetails.isCheckForSlotTime() && (now < slotCommandDetails.getSlotStartTime() || now > slotCommandDetails.getSlotEndTime())) {
            logger.log(Level.INFO, "Commands {0} not assigned: now is outside their slot", slotCommandDetails.getCommandIDs());
            return;
        }
        assignCommandToDevices(slotCommandDetails.getCommandIDs(), slotCommandDetails.getResourceList(), slotCommandDetails.getCommandRepositoryType(), false);
        try {
            Criteria criteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), slotCommandDetails.getCommandIDs().toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), slotCommandDetails.getResourceList().toArray(), QueryConstants.IN))
                    .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), slotCommandDetails.getCommandRepositoryType(), QueryConstants.EQUAL));
            DataObject cmdToDeviceDO = DataAccess.get("MdCommandsToDevice", criteria);
            java.util.Iterator rows = cmdToDeviceDO.getRows("MdCommandsToDevice");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (slotCommandDetails.isUpdateSlotTime() || row.get("SLOT_END_TIME") == null) {
                    row.set("SLOT_BEGIN_TIME", slotCommandDetails.getSlotStartTime());
                    row.set("SLOT_END_TIME", slotCommandDetails.getSlotEndTime());
                    cmdToDeviceDO.updateRow(row);
                }
            }
            DataAccess.update(cmdToDeviceDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in assignCommandToDevicesWithSlot", ex);
        }
    }

    /**
     * Brings the devices' scheduled commands up to date: a command whose slot has ended is dropped,
     * one whose slot has begun is made pending (12) for the device's UDID.
     */
    public void loadScheduledCommandsForDevice(HashMap<Long, String> resourceToUDID, List<Long> commandIds, int commandRepositoryType)
    {
        if (resourceToUDID == null || resourceToUDID.isEmpty() || commandIds == null || commandIds.isEmpty()) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            Criteria criteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceToUDID.keySet().toArray(), QueryConstants.IN))
                    .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL));
            DataObject cmdToDeviceDO = DataAccess.get("MdCommandsToDevice", criteria);
            List<Row> expired = new ArrayList<Row>();
            java.util.Iterator rows = cmdToDeviceDO.getRows("MdCommandsToDevice");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object begin = row.get("SLOT_BEGIN_TIME");
                Object end = row.get("SLOT_END_TIME");
                if (end != null && ((Number) end).longValue() < now) {
                    expired.add(row);
                } else if (begin == null || ((Number) begin).longValue() <= now) {
                    row.set("UDID", resourceToUDID.get((Long) row.get("RESOURCE_ID")));
                    row.set("RESOURCE_COMMAND_STATUS", 12);
                    cmdToDeviceDO.updateRow(row);
                }
            }
            for (Row row : expired) {
                cmdToDeviceDO.deleteRow(row);
            }
            DataAccess.update(cmdToDeviceDO);
            logger.log(Level.INFO, "Scheduled commands {0} loaded for {1}; {2} expired", new Object[] { commandIds, resourceToUDID.keySet(), expired.size() });
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in loadScheduledCommandsForDevice", ex);
        }
    }

    /** Assigns the command to the resources, as assignCommandToDevices does. */
    public void assignCommandToDevicesInChunck(List resourceList, Long commandID)
    {
        assignCommandToDevices(commandID, resourceList);
    }

    /** Adds the command "ConfigureWorkModeSettings" and assigns it to the resources. */
    public void addConfigureWorkModeSettings(List resourceList)
    {
        assignCommandToDevices(addCommand("ConfigureWorkModeSettings"), resourceList);
    }

    /** Adds the command "CurrentWorkModeDetails" and assigns it to the resources. */
    public void addCurrentWorkModeDetails(List resourceList)
    {
        assignCommandToDevices(addCommand("CurrentWorkModeDetails"), resourceList);
    }

    /** Drops the pending command of this name (its UUID) for the device, in the given repository type. */
    public void clearCommandFromDevice(String strUDID, Long resourceID, String commandName, int commandRepositoryType)
    {
        Long commandID = getCommandID(commandName);
        if (commandID == null) {
            return;
        }
        try {
            Criteria deviceCriteria = deviceCriteria(strUDID, resourceID);
            DataAccess.delete(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandID, QueryConstants.EQUAL).and(deviceCriteria)
                    .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL)));
            logger.log(Level.INFO, "Command {0} cleared for device {1}", new Object[] { commandName, strUDID });
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in clearCommandFromDevice", ex);
        }
    }

    /** The device's commands are read from the database when asked for; there is no cache to load. */
    public void loadCommandsForDevice(String resourceUDID, int commandRepositoryType)
    {
        logger.log(Level.FINE, "Commands of {0} are read from the database when asked for", resourceUDID);
    }

    /** The device's next pending (12) command in the repository type (getCommandFromDB); null when none is pending. */
    public DeviceCommand getDeviceCommandFromCache(String strUDID, int commandRepositoryType)
    {
        return getCommandFromCache(getCommandFromDB(strUDID, commandRepositoryType), commandRepositoryType);
    }

    /**
     * The COMMAND_ID of the device's next pending (12) command in the repository type: the highest PRIORITY
     * first, then the one added first (ADDED_AT); null when none is pending.
     */
    protected Long getCommandFromDB(String resourceUDID, int commandRepositoryType) {
        logger.log(Level.INFO, "Get Command for resource {0}", resourceUDID);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdCommandsToDevice"));
            Column cmdAddedAtColumn = Column.getColumn("MdCommandsToDevice", "ADDED_AT");
            Column priorityColumn = Column.getColumn("MdCommands", "PRIORITY");
            Column udidColumn = Column.getColumn("ManagedDevice", "UDID");
            Column commandId = Column.getColumn("MdCommandsToDevice", "COMMAND_ID");
            Criteria jCri1 = new Criteria(new Column("MdCommandsToDevice", "UDID"), resourceUDID, QueryConstants.EQUAL);
            Criteria jCri2 = new Criteria(new Column("ManagedDevice", "UDID"), resourceUDID, QueryConstants.EQUAL);
            query.addJoin(new Join("MdCommandsToDevice", "MdCommands", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
            // The device join matches either on RESOURCE_ID or on the command row's UDID equalling
            // the requested UDID, so rows keyed only by UDID can still pair with a ManagedDevice
            // row.
            query.addJoin(new Join("MdCommandsToDevice", "ManagedDevice",
                    new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), Column.getColumn("ManagedDevice", "RESOURCE_ID"), QueryConstants.EQUAL, false).or(jCri1), Join.INNER_JOIN));

            /**
             * Applying Filters For Command Query Here.
             */
            Criteria cri1 = new Criteria(new Column("MdCommandsToDevice", "RESOURCE_COMMAND_STATUS"), 12, QueryConstants.EQUAL);
            Criteria cri2 = new Criteria(new Column("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL);
            // A command assigned for a slot waits until its slot begins.
            long now = System.currentTimeMillis();
            Criteria slotCri = new Criteria(new Column("MdCommandsToDevice", "SLOT_BEGIN_TIME"), null, QueryConstants.EQUAL)
                    .or(new Criteria(new Column("MdCommandsToDevice", "SLOT_BEGIN_TIME"), now, QueryConstants.LESS_EQUAL));

            query.addSelectColumn(cmdAddedAtColumn);
            query.addSelectColumn(priorityColumn);
            query.addSelectColumn(udidColumn);
            query.addSelectColumn(commandId);
            // Highest PRIORITY first, then the oldest ADDED_AT among equal priorities. Together
            // with the range below, only the top row of this ordering is fetched.
            query.addSortColumn(new SortColumn(priorityColumn, false));
            query.addSortColumn(new SortColumn(cmdAddedAtColumn, true));

            // A row qualifies when either the command row's UDID or the joined device's UDID
            // matches, the status and the repository type filters hold, and its slot (if any) has begun.
            query.setCriteria(jCri1.or(jCri2).and(cri1).and(cri2).and(slotCri));
            query.setRange(new Range(0, 1));

            logger.log(Level.INFO, "Execution Query: {0}", RelationalAPI.getInstance().getSelectSQL(query));
            long stime = System.currentTimeMillis();
            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(query);
            logger.log(Level.INFO, "getCommandFromDB() : Query Execution Time - {0}", (System.currentTimeMillis() - stime));
            // Null means no qualifying row; an exception below also returns null, so callers
            // cannot tell a failed query from an empty queue.
            if (!dataSetWrapper.next()) {
                return null;
            }
            // Only COMMAND_ID is read; the other selected columns serve the ordering.
            return (Long) dataSetWrapper.getValue("COMMAND_ID");
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in loadCommandsForDevice", exp);
            return null;
        }
    }

    /** The command (MdCommands) of the id; null for a null or unknown id. */
    protected DeviceCommand getCommandFromCache(Long commandID, int commandRepositoryType)
    {
        if (commandID == null) {
            return null;
        }
        try {
            DataObject commandDO = DataAccess.get("MdCommands", new Criteria(Column.getColumn("MdCommands", "COMMAND_ID"), commandID, QueryConstants.EQUAL));
            if (commandDO.isEmpty()) {
                return null;
            }
            DeviceCommand command = new DeviceCommand();
            command.commandUUID = (String) commandDO.getFirstValue("MdCommands", "COMMAND_UUID");
            command.commandType = (String) commandDO.getFirstValue("MdCommands", "COMMAND_TYPE");
            return command;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getCommandFromCache for " + commandID, ex);
            return null;
        }
    }

    /** Sets the status (RESOURCE_COMMAND_STATUS) of the command for the device (its UDID or resource) in the repository type. */
    protected void updateResourceCommandStatus(Long commandID, String strUDID, int commandRepositoryType, int status)
    {
        try {
            Criteria criteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandID, QueryConstants.EQUAL)
                    .and(deviceCriteria(strUDID, ManagedDeviceHandler.getInstance().getResourceIDFromUDID(strUDID)))
                    .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL));
            DataObject cmdToDeviceDO = DataAccess.get("MdCommandsToDevice", criteria);
            java.util.Iterator rows = cmdToDeviceDO.getRows("MdCommandsToDevice");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("RESOURCE_COMMAND_STATUS", status);
                cmdToDeviceDO.updateRow(row);
            }
            DataAccess.update(cmdToDeviceDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in updateResourceCommandStatus", ex);
        }
    }

    private static Criteria deviceCriteria(String strUDID, Long resourceID)
    {
        Criteria criteria = new Criteria(Column.getColumn("MdCommandsToDevice", "UDID"), strUDID, QueryConstants.EQUAL);
        return resourceID == null ? criteria : criteria.or(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
    }

    /** Scan commands are kept only in the database, so there is no cached one to remove: false. */
    public boolean removeDeviceScanCommand(String strUDID, int commandRepositoryType)
    {
        return false;
    }

    /** Drops the pending command of this name for the device (clearCommandFromDevice); true when it was known. */
    public boolean removeDeviceCommand(String strUDID, String commandName, int commandRepositoryType)
    {
        return clearDeviceCommand(strUDID, commandName, commandRepositoryType);
    }

    /** Drops the pending command of this name for the device (clearCommandFromDevice); true when it was known. */
    protected boolean clearDeviceCommand(String strUDID, String commandName, int commandRepositoryType)
    {
        if (getCommandID(commandName) == null) {
            return false;
        }
        clearCommandFromDevice(strUDID, ManagedDeviceHandler.getInstance().getResourceIDFromUDID(strUDID), commandName, commandRepositoryType);
        return true;
    }

    /** The repository is the database alone: there is no cache of the resource's commands to clear. */
    protected void clearAllCommandsForResource(Long resourceID)
    {
    }

    /** The repository is the database alone: the sequential command is already in MdCommandsToDevice. */
    protected void addSeqCmdToDeviceCache(String resourceUDID, com.me.mdm.server.command.CommandQueueItem commandID, int commandRepositoryType)
    {
    }

    /** The repository is the database alone: no cached queue is held, so an empty one is given. */
    protected java.util.PriorityQueue<com.me.mdm.server.command.CommandQueueItem> clearAllCommandsForResourceInCmdRepository(HashMap parentHash, String udid, int cmdRepositoryType)
    {
        return new java.util.PriorityQueue<com.me.mdm.server.command.CommandQueueItem>();
    }

    /** The repository is the database alone: the command is already in MdCommandsToDevice. */
    protected void addDeviceCommandsToCache(String resourceUDID, com.me.mdm.server.command.CommandQueueItem commandID, int commandRepositoryType)
    {
    }

    /** The repository is the database alone: no cache is cleared, FALSE. */
    public Boolean clearCommandsFromCacheForResources(List commandIDList, List resourceList, int commandRepositoryType)
    {
        return Boolean.FALSE;
    }

    /** The repository is the database alone: there is no cache of the resource's commands to clear. */
    protected void clearAllCommandsFromCache(Long resourceID, String udid)
    {
    }

    /** The repository is the database alone: the resources' commands are read from it when asked for. */
    public void refreshResourceCommandsToCache(List<Long> resourceIDList, int commandRepositoryType)
    {
    }

    /** Whether any command is pending (12) for the device, in any repository type. */
    public boolean hasDeviceCommandInCacheOrRepo(String strUDID)
    {
        return hasPendingCommand(strUDID, null);
    }

    /** Whether a command is pending (12) for the device in the given repository type. */
    public boolean hasDeviceCommandInCacheOrRepo(String strUDID, int commandRepositoryType)
    {
        return hasPendingCommand(strUDID, commandRepositoryType);
    }

    private boolean hasPendingCommand(String strUDID, Integer commandRepositoryType)
    {
        try {
            Criteria criteria = deviceCriteria(strUDID, ManagedDeviceHandler.getInstance().getResourceIDFromUDID(strUDID)).and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_COMMAND_STATUS"), 12, QueryConstants.EQUAL));
            if (commandRepositoryType != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL));
            }
            return !DataAccess.get("MdCommandsToDevice", criteria).isEmpty();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in hasDeviceCommandInCacheOrRepo", ex);
            return false;
        }
    }

    public void addSyncPrivacySettingsCommand(List resourceList, int commandRepositoryType)
    {
        addCommandToDevices("SyncPrivacySettings", resourceList, commandRepositoryType);
    }

    public void addSyncDownloadSettingsCommand(List resourceList, int commandRepositoryType)
    {
        addCommandToDevices("SyncDownloadSettings", resourceList, commandRepositoryType);
    }

    public void addSecurityInfoCommand(List resourceList, int commandRepositoryType)
    {
        addCommandToDevices("SecurityInfo", resourceList, commandRepositoryType);
    }

    public void addAnnouncementSyncCommand(List resourceList, int commandRepositoryType)
    {
        addCommandToDevices("SyncAnnouncement", resourceList, commandRepositoryType);
    }

    public void addContentSyncCommand(List resourceList, int commandRepositoryType)
    {
        addCommandToDevices("SyncDocuments", resourceList, commandRepositoryType);
    }

    public void addTermsSyncCommand(List resourceList, int commandRepositoryType)
    {
        addCommandToDevices("TermsOfUse", resourceList, commandRepositoryType);
    }

    public void addBatteryConfigurationCommand(List resourceList, int commandRepositoryType)
    {
        addCommandToDevices("BATTERY_CONFIGURATION", resourceList, commandRepositoryType);
    }

    public void addLocationConfigurationCommand(List resourceList, int commandRepositoryType)
    {
        addCommandToDevices("LocationConfiguration", resourceList, commandRepositoryType);
    }

    public void addSyncAgentSettingsCommand(List resourceList, int commandRepositoryType)
    {
        addCommandToDevices("SyncAgentSettings", resourceList, commandRepositoryType);
    }

    public void addSyncAgentSettingsCommandForAndroid(List resourceList)
    {
        addCommandToDevices("SyncAgentSettings", resourceList, 1);
    }

    /** Queues ReregisterNotificationToken, which has the agents register their push token again. */
    public void addGCMReRegisterCommand(List<Long> resourceList, int commandRepositoryType)
    {
        addCommandToDevices("ReregisterNotificationToken", resourceList, commandRepositoryType);
    }

    /** Queues SyncAzureDeviceID, which has the agent report the device's Entra (Azure) device id, for the devices of the platform. */
    public void addSyncAzureDeviceIDCommand(List<Long> resourceList, int platformType)
    {
        logger.log(Level.INFO, "SyncAzureDeviceID for platform {0} devices {1}", new Object[] { platformType, resourceList });
        addCommandToDevices("SyncAzureDeviceID", resourceList, 1);
    }

    /** Queues DefaultAppConfiguration, the MDM app's default configuration, for the devices. */
    public void addMDMDefaultAppConfiguration(List<Long> resourceList)
    {
        addCommandToDevices("DefaultAppConfiguration", resourceList, 1);
    }

    /** Queues SyncAppCatalog, which has the Android agents fetch their app catalog again. */
    public void addAndroidSyncAppCatalogCmd(List resourceList)
    {
        addCommandToDevices("SyncAppCatalog", resourceList, 1);
    }

    /** Queues ApplicationConfiguration, which sends the apps' managed configurations. */
    public void addApplicationConfigurationCommand(List resourceList)
    {
        addCommandToDevices("ApplicationConfiguration", resourceList, 1);
    }

    /** Queues AppPermissionPolicy, which sends the apps' permission policies (Android). */
    public void addAppPermissionPolicyCommand(List resourceList)
    {
        addCommandToDevices("AppPermissionPolicy", resourceList, 1);
    }

    /** Queues SharedDeviceConfiguration (the shared iPad settings) for the devices. */
    public void addSharedIPadConfiguration(List<Long> resourceList)
    {
        addCommandToDevices("SharedDeviceConfiguration", resourceList, 1);
    }

    /** Queues the named Windows command for the devices; answers the command's id. */
    public Long addWindowsCommand(List<Long> resourceList, String commandName)
    {
        addCommandToDevices(commandName, resourceList, 1);
        return getCommandID(commandName);
    }

    /** Queues AssetScanContainer for the device. */
    public void addContainerScanCommand(com.adventnet.sym.server.mdm.DeviceDetails deviceDetails)
    {
        addCommandToDevice("AssetScanContainer", deviceDetails);
    }

    /** Queues Restrictions for the device. */
    public void addRestrictionCommandToDevice(com.adventnet.sym.server.mdm.DeviceDetails deviceDetails)
    {
        addCommandToDevice("Restrictions", deviceDetails);
    }

    /** Queues CertificateList for the device. */
    public void addCertificateCommandToDevice(com.adventnet.sym.server.mdm.DeviceDetails deviceDetails)
    {
        addCommandToDevice("CertificateList", deviceDetails);
    }

    private void addCommandToDevice(String commandName, com.adventnet.sym.server.mdm.DeviceDetails deviceDetails)
    {
        if (deviceDetails == null || deviceDetails.resourceId == null) {
            logger.log(Level.WARNING, "No device given for command {0}", commandName);
            return;
        }
        List<Long> resourceList = new ArrayList<Long>();
        resourceList.add(deviceDetails.resourceId);
        addCommandToDevices(commandName, resourceList, 1);
    }

    /** Queues the named command (MigrateAppToContainer, UpdateUserInfo) for the resources. */
    public void addSecurityCommand(List resourceList, String commandName, int commandRepositoryType)
    {
        addCommandToDevices(commandName, resourceList, commandRepositoryType);
    }

    /** Adds the command of this name (its UUID) and marks it pending for the resources in the repository type. */
    private void addCommandToDevices(String commandName, List resourceList, int commandRepositoryType)
    {
        Long commandID = addCommand(commandName);
        if (commandID != null) {
            assignCommandToDevices(commandID, resourceList, commandRepositoryType);
        }
    }
}
