/*
 * Takes one queued inventory item, resolves its resource ID along with the mapped asset and
 * customer IDs, builds asset JSON from the queue data and passes it to an asset handler. The
 * handler is looked up once, in the constructor. The resolved IDs are cached in the item's
 * extension map, so a later pass reuses them. Any exception is caught and logged, so `processData`
 * never throws.
 */
package com.me.dc.integration.core.connectwise;

import com.me.dc.integration.core.connectwise.service.CWManageCoreService;
import com.me.dc.integration.core.handler.AssetHandlerInterface;
import com.me.dc.integration.core.handler.InvPropertyHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CWManageDataProcessor extends DCQueueDataProcessor {
    private static Logger logger = Logger.getLogger("CWManageLogger");

    private AssetHandlerInterface cwManageAssetHandler;

    public CWManageDataProcessor() {
        // The implementation is looked up by this key. If it does not implement
        // `AssetHandlerInterface`, the cast throws `ClassCastException`.
        cwManageAssetHandler  = (AssetHandlerInterface) ApiFactoryProvider.getImplClassInstance("CW_MANAGE_ASSET_HANDLER_CLASS");
    }

    @Override
    public void processData(DCQueueData qData) {
        try {
            logger.log(Level.INFO, "CWManageDataProcessor - Processing started for : {0}", qData.fileName);
            // An empty payload only produces a warning; processing still continues.
            if (qData.queueData == null || qData.queueData.toString().isEmpty()) {
                logger.log(Level.WARNING, "QueueData received is empty");
            }

            final InvPropertyHandler invPropHander = InvPropertyHandler.getInstance();
            Long resourceID;
            // A null extension map means the IDs have not been resolved yet. Otherwise
            // `resourceID` is read back from the map, and the cast expects a `Long` to be stored
            // there.
            if(qData.queueExtnTableData == null){
                JSONObject agentParams = invPropHander.getAgentParams(qData);
                // A missing or non-numeric `RESOURCE_ID` throws here, and the outer catch handles
                // it.
                resourceID = Long.parseLong(agentParams.getString("RESOURCE_ID"));

                Long mappedResourceId = cwManageAssetHandler.getMappedAssetID(resourceID);
                // These three entries are forwarded unchanged to `postAssetData` below.
                qData.queueExtnTableData = new HashMap<>();
                qData.queueExtnTableData.put("resourceID", resourceID);
                qData.queueExtnTableData.put("mappedResourceID", mappedResourceId);
                qData.queueExtnTableData.put("mappedCustomerID", CWManageCoreService.getInstance().getMappedCustomerID(qData.customerID));
            }
            else {
                resourceID = (Long) qData.queueExtnTableData.get("resourceID");
            }
            JSONObject assetDataFromQueue = invPropHander.constructJSONFromQData(qData, "cw-inv-properties.json", "computerProperties");

            // queue data type 3 carries per-diff-type sections
            if (qData.queueDataType == 3) {
                logger.log(
                        Level.INFO, "Asset Data constructed from Scan Type - {0} | resourceID - {1} | Constructed Params - {2}", 
                        new Object[]{qData.queueDataType, resourceID, assetDataFromQueue.keySet()}
                );
                // For type 3, every top-level key must hold a JSON object, or `getJSONObject`
                // throws.
                for (String key : assetDataFromQueue.keySet()) {
                    logger.log(Level.INFO, "DiffType : {0} -> {1}", new Object[]{key, assetDataFromQueue.getJSONObject(key).keySet()});
                }
            }
            else {
                logger.log(
                    Level.INFO, "Asset Data constructed from Scan Type - {0} | resourceID - {1} | Constructed Params - {2}", 
                    new Object[]{qData.queueDataType, resourceID, assetDataFromQueue.keySet()}
                );
            }
            
            cwManageAssetHandler.postAssetData(qData.queueDataType, assetDataFromQueue.toMap(), qData.queueExtnTableData);
        }
        catch(Exception ex){
            // The whole queue item is logged first, so a failure can be traced back to its input.
            logger.log(Level.INFO, "Received DCQueue data : {0}", qData);
            logger.log(Level.SEVERE,"Exception while processing ConnectWise Manage queue data", ex);
        }
    }
}
