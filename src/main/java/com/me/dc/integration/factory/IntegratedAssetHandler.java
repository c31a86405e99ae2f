/*
 * Keeps one shared instance that holds a set of registered AssetHandlerInterface objects and
 * passes asset events to them. addToIntegrationQueues passes queue data only to handlers whose
 * sync flag is on, while handleAssetDeletion passes deletion events to every handler. Each handler
 * runs in its own try block, so one failure is logged and the loop moves on to the next handler. A
 * handler receives events only after it has been registered. Two read helpers also fetch one
 * computer's joined inventory details and the logged-on user from the AgentContact table.
 */
package com.me.dc.integration.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.dc.integration.core.handler.AssetHandlerInterface;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegratedAssetHandler {

    private static Logger logger = Logger.getLogger("IntegAssetHandlerLogger");

    /**
     * The static block at the end of the class sets this during class initialization, because the
     * field's null initializer runs first in textual order.
     */
    private static IntegratedAssetHandler integratedAssetHandler = null;

    /**
     * A HashSet, so adding an equal handler twice keeps one entry; iteration order is unspecified,
     * and handlers must not rely on being called in any sequence.
     */
    private HashSet<AssetHandlerInterface> assetHandlerClasses = new HashSet<>();

    private IntegratedAssetHandler() {
    }

    /**
     * Calling this static method from outside first triggers class initialization, which creates
     * the instance, so every outside caller gets that same object.
     */
    public static IntegratedAssetHandler getInstance() {
        if (integratedAssetHandler == null) {
            integratedAssetHandler = new IntegratedAssetHandler();
        }
        return integratedAssetHandler;
    }
    
    /**
     * A null handler is ignored silently and nothing is logged.
     */
    public void registerAssetHandler(AssetHandlerInterface assetHandlerImpl) {
        if (assetHandlerImpl != null) {
            assetHandlerClasses.add(assetHandlerImpl);
            logger.log(Level.INFO, "IntegratedAssetHandler ::: New Asset Handler registered - {0}", assetHandlerImpl);
        }
    }

    public void addToIntegrationQueues(DCQueueData queueData, Map additionalParams) {
        for (AssetHandlerInterface assetHandler : this.assetHandlerClasses) {
            try {
                // The flag is read on every call, so a handler can be switched on or off without
                // registering it again.
                if(assetHandler.isAssetDataSyncEnabled()) {
                    assetHandler.addToQueue(queueData, additionalParams);
                }
                else {
                    logger.log(Level.INFO, "{0} - Asset Data sync is disabled, Skipping asset data sync", assetHandler);
                }
            } catch (Exception ex) {
                // The log entry names the handler but does not include the caught exception.
                logger.log(Level.SEVERE, "Exception when adding asset data to Queue for handler - {0}", assetHandler);
            }
        }
    }

    public void handleAssetDeletion(SoMEvent[] somEventArr) {
        // Deletion events go to every registered handler, whatever its sync flag.
        for (AssetHandlerInterface assetHandler : this.assetHandlerClasses) {
            try {
                assetHandler.handleAssetDeletion(somEventArr);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception when handling asset deletion for integration - {0}", assetHandler);
            }
        }
    }

    /**
     * Builds one query joining InvComputer to Resource, InvManufacturer, AgentContact,
     * InvComputerExtn and InvComputerOSRel, then joins InvComputerOSRel on to InvSW by
     * SOFTWARE_ID, so the OS name comes through that second hop.
     */
    public Map getComputerDetailsFromDB(Long resourceID) {
        Hashtable computerHash = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
            query.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
            query.addJoin(new Join("InvComputer", "AgentContact", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 1));
            query.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 1));
            query.addJoin(new Join("InvComputer", "InvComputerOSRel", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 1));
            query.addJoin(new Join("InvComputerOSRel", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));

            query.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvComputer", "MODEL"));
            query.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG"));
            query.addSelectColumn(Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY"));
            query.addSelectColumn(Column.getColumn("InvComputer", "PRIMARY_OWNER_NAME"));
            query.addSelectColumn(Column.getColumn("InvComputer", "ASSET_TAG"));

            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));

            query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
            query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));

            query.addSelectColumn(Column.getColumn("InvComputerExtn", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvComputerExtn", "SHIPPING_DATE"));
            query.addSelectColumn(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"));

            query.addSelectColumn(Column.getColumn("InvComputerOSRel", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvComputerOSRel", "SOFTWARE_ID"));
            query.addSelectColumn(Column.getColumn("InvComputerOSRel", "OS_VERSION"));

            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));

            query.addSelectColumn(Column.getColumn("AgentContact", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS"));

            // Restricts InvComputer.COMPUTER_ID by comparing it with resourceID, so the result
            // covers the single computer whose id is the given resource id.
            Criteria resourceCriteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, 0);
            query.setCriteria(resourceCriteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            InvReportsUtil invReportsUtil = new InvReportsUtil();
            // InvReportsUtil fills computerHash in place. If the query or this step throws, the
            // catch below leaves the hash empty or partly filled.
            invReportsUtil.getHashFromDO(dataObject, computerHash, "GENERAL");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in fetching computer details from DB");
        }

        // Copying into a HashMap returns a mutable Map. After a failure the result is empty or
        // partial, never null.
        return new HashMap(computerHash);

    }

    /**
     * Returns "-" when AgentContact has no row for the resource. Unlike getComputerDetailsFromDB,
     * persistence exceptions propagate to the caller.
     */
    public String getLoggedOnUser(Long resourceID) throws Exception {
        String userName = "-";
        Criteria resourceCriteria = new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceID, 0);
        DataObject dataObject = SyMUtil.getPersistence().get("AgentContact", resourceCriteria);
        if (dataObject.containsTable("AgentContact")) {
            Row row = dataObject.getFirstRow("AgentContact");
            userName = row.getString("LOGGED_ON_USERS");
        }
        return userName;
    }

    static {
        // Runs during class initialization so the singleton exists before any handler registers.
        getInstance();
    }
}
