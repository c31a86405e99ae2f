/*
 * Serves device commands by querying the database directly, so the cache-maintenance overrides in
 * the class only log and return empty or false results. Loading commands for a device resolves its
 * UDID to a resource ID, suspends stalling sequential commands for that resource, then loads its
 * sequential commands. The existence check queries MdCommandsToDevice joined to ManagedDevice for
 * matching pending rows. Fetching a command first obtains a command ID with getCommandFromDB,
 * resolves it through getCommandFromCache, and then updates that ID's resource command status to 3
 * for the device.
 */
package com.me.mdm.onpremise.server.command;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.command.CommandQueueItem;
import com.me.mdm.server.seqcommands.SeqCmdDBUtil;
import com.me.mdm.server.seqcommands.SeqCmdUtils;

import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.logging.Level;

public class DirectDBDeviceCommandRepository extends DeviceCommandRepository {

    @Override
    public void loadCommandsForDevice(String resourceUDID, int commandRepositoryType) {
        logger.log(Level.INFO, "updating the commands to cache for resource {0}", resourceUDID);
        PriorityQueue<CommandQueueItem> queue = new PriorityQueue<>();
        try {
            // The resource ID is resolved once and used by both steps below, with suspension
            // running before the load. Any exception in the sequence is logged and swallowed, so a
            // failure in suspension skips the load and the caller gets no signal.
            Long resourceId = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(resourceUDID);
            SeqCmdDBUtil.getInstance().suspendAnyStallingSequentialCommandsForResource(resourceId);
            SeqCmdUtils.loadSequentialCommandsForDevice(resourceId);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in loadCommandsForDevice", exp);
        }
    }

    @Override
    public boolean hasDeviceCommandInCacheOrRepo(String strUDID, int commandRepositoryType) {
        try {
            SelectQuery selectQuery = null;
            selectQuery = new SelectQueryImpl(new Table("MdCommandsToDevice"));
            // A left join keeps command rows whose RESOURCE_ID has no ManagedDevice row, so those
            // rows can still match through their own UDID column.
            Join managedDeviceJoin = new Join("MdCommandsToDevice", "ManagedDevice",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(managedDeviceJoin);

            // Only rows with status 12 and the requested repository type count as present.
            Criteria resourceCommandStatusCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_COMMAND_STATUS"), 12, QueryConstants.EQUAL);
            Criteria agentTypeCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL);

            Criteria resCri1 = new Criteria(Column.getColumn("MdCommandsToDevice", "UDID"), strUDID, QueryConstants.EQUAL, false);
            Criteria resCri2 = new Criteria(Column.getColumn("ManagedDevice", "UDID"), strUDID, QueryConstants.EQUAL, false);
            // The device can be identified by the UDID stored on the command row or by the UDID of
            // the joined managed device.
            Criteria resourceCriteria = resCri1.or(resCri2);

            // The OR of the two UDID checks is grouped as one term, giving (command UDID or device
            // UDID) and status 12 and matching repository type.
            Criteria criteria = resourceCriteria.and(resourceCommandStatusCriteria).and(agentTypeCriteria);

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("MdCommandsToDevice", "*"));
            DataObject deviceCommandObject = MDMUtil.getPersistence().get(selectQuery);
            // Any matching row yields true; no rows, or any exception during the query, yields
            // false.
            if (!deviceCommandObject.isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in hasDeviceCommandInCache() {0}", ex);
        }
        return false;
    }

    @Override
    public DeviceCommand getDeviceCommandFromCache(String strUDID, int commandRepositoryType) {
        DeviceCommand command = null;
        long starttime = System.currentTimeMillis();
        Long commandID = null;
        try {
            // The ID from the database lookup is handed to the inherited resolver, so a null ID or
            // a resolver failure leaves command null.
            commandID = getCommandFromDB(strUDID, commandRepositoryType);
            command = getCommandFromCache(commandID, commandRepositoryType);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in getDeviceCommandFromCache() {0}", ex);
        }
        // This check sits outside the try block, so the status update still runs when the ID was
        // found but the later resolution threw.
        if (commandID != null) {
            updateResourceCommandStatus(commandID, strUDID, commandRepositoryType, 3);
        }
        // Elapsed time is the difference between two currentTimeMillis readings, in milliseconds.
        logger.log(Level.INFO, "getDeviceCommandFromCache: Command Received from DB :{0} and Time Taken : {1}", new Object[]{command, (System.currentTimeMillis() - starttime)});
        return command;
    }

    @Override
    public boolean removeDeviceScanCommand(String strUDID, int commandRepositoryType) {
        // Commands are not held in a cache here, so this removal does nothing and reports false.
        logger.log(Level.INFO, "removeDeviceScanCommand(): Fetch Command From DB is True Hence skipping to clear from Cache");
        return false;
    }

    @Override
    public boolean removeDeviceCommand(String strUDID, String commandName, int commandRepositoryType) {
        // Nothing is removed, so false is always returned regardless of the command name.
        logger.log(Level.INFO, "removeDeviceCommand(): Fetch Command From DB is True Hence skipping to remove from Cache");
        return false; 
    }
    
    @Override
    protected boolean clearDeviceCommand(String strUDID, String commandName, int commandRepositoryType) {
        // Clearing is a no-op that reports false for every input.
        logger.log(Level.INFO, "clearDeviceCommand(): Fetch Command From DB is True Hence skipping to clear Cache");
        return false;     
    }
    
    @Override
    protected void clearAllCommandsForResource(Long resourceID) {
        // No per-resource cache exists here, so this method only logs.
        logger.log(Level.INFO, "clearAllCommandsForResource(): Fetch Command From DB is True Hence skipping to clear from Cache");
    }

    @Override
    protected void addSeqCmdToDeviceCache(String resourceUDID, CommandQueueItem commandID, int commandRepositoryType) {
       // Sequential commands are not added to any in-memory structure here.
       logger.log(Level.INFO, "addSeqCmdToDeviceCache(): Fetch Command From DB is True Hence skipping to Add to Cache");
    }
    
    @Override
    protected PriorityQueue<CommandQueueItem> clearAllCommandsForResourceInCmdRepository(HashMap parentHash,String udid, int cmdRepositoryType) {
        logger.log(Level.INFO, "clearAllCommandsForResourceInCmdRepository(): Fetch Command From DB is True Hence skipping to clear from Cache");
        // A new empty queue is returned instead of null, so callers receive no cleared items to
        // process.
        return new PriorityQueue<CommandQueueItem>();
    }
    
    @Override
    protected void addDeviceCommandsToCache(String resourceUDID, CommandQueueItem commandID, int commandRepositoryType) {
       // Device commands are read from the database on demand, so adding to a cache only logs.
       logger.log(Level.INFO, "addDeviceCommandsToCache(): Fetch Command From DB is True Hence skipping to Add to Cache");
    }
    
    @Override
    public Boolean clearCommandsFromCacheForResources(List commandIDList,List resourceList,int commandRepositoryType) {
       logger.log(Level.INFO, "clearCommandsFromCacheForResources(): Fetch Command From DB is True Hence skipping to clear from Cache");
       // Boolean.FALSE reports that nothing was cleared for the given command and resource lists.
       return Boolean.FALSE;
    }
    
    @Override
    protected void clearAllCommandsFromCache(Long resourceID, String udid) {
        // Only logs, leaving every stored command in place.
        logger.log(Level.INFO,"clearAllCommandsFromCache():Fetch Command From DB is True Hence skipping to remove from Cache");
    }
    
    @Override
    public void refreshResourceCommandsToCache(List<Long> resourceIDList, int commandRepositoryType) {
        // Refreshing only logs, because fetches always read the database.
        logger.log(Level.INFO, "(): Fetch Command From DB is True Hence skipping to refresh to Cache");
    }
    
    
}
