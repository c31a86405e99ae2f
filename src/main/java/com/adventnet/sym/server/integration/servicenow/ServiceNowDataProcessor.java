/*
 * Queue processor that posts collected inventory to ServiceNow. XML payloads are first turned into
 * a DataObject. When Service Graph is enabled, the payload goes to postInventoryDataTODataSource
 * with a type code: full XML, full JSON or diff JSON. Otherwise it goes to
 * postInventoryDataForResource, unless data sync is flagged as failed. Exceptions are logged and
 * not rethrown. The finally block clears the handler's cache data on every exit, including the
 * early return.
 */
package com.adventnet.sym.server.integration.servicenow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.inventory.InvObject;
import com.me.dc.integration.core.handler.InvPropertyHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServiceNowDataProcessor extends DCQueueDataProcessor {

    Logger logger = Logger.getLogger("ServiceNowIntegrationLogger");
    /**
     * Class name passed to SyMLogger as the log source.
     */
    private String sourceClass = "ServiceNowDataProcessor";

    @Override
    public void processData(DCQueueData qData) {
        String sourceMethod = "processData";

        try {
            // The payload must be a String; any other type throws ClassCastException, which the
            // catch below logs.
            String queueDataStr = (String) qData.queueData;
            DataObject invDataDO = null;
            // XML is converted once up front, so both the Service Graph branch and the
            // per-resource branch reuse the same DataObject.
            boolean isXML = InvObject.isXMLData(qData.queueDataType);
            if (isXML) {
                invDataDO = InvPropertyHandler.getInstance().getInvDOFromXML(queueDataStr);
            }
            ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
            // Server details are fetched before branching because both posting paths need them.
            HashMap<String, String> serverDetails = serviceNowUtil.getServerDetails();
            // The Service Graph branch returns early; the finally block still clears the cache
            // afterwards.
            if (serviceNowUtil.getIsServiceGraphEnabled()) {

                if (isXML) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "collected XML data from DCQueue class");
                    ServiceNowInvDataHandler.getInstance().postInventoryDataTODataSource(serverDetails, invDataDO, null, ServiceNowConstants.XML_FULL_DATA);
                } else if (InvObject.isFullJsonData(qData.queueDataType)) {
                    String invJson = (String) qData.queueData;
                    // Malformed JSON throws here and ends in the catch, with nothing posted.
                    JSONObject fullJsonObj = new JSONObject(invJson);
                    ServiceNowInvDataHandler.getInstance().postInventoryDataTODataSource(serverDetails, null, fullJsonObj, ServiceNowConstants.JSON_FULL_DATA);
                } else if (InvObject.isDiffJsonData(qData.queueDataType)) {
                    String invDiffJson = (String) qData.queueData;
                    JSONObject diffJsonObj = new JSONObject(invDiffJson);
                    ServiceNowInvDataHandler.getInstance().postInventoryDataTODataSource(serverDetails, null, diffJsonObj, ServiceNowConstants.JSON_DIFF_DATA);
                } else {
                    // Unknown payload types are only logged and then fall through to the return,
                    // so no per-resource posting happens for them.
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "ServiceNowDataProcessor : Unsupported queue data type - {0} !", Integer.valueOf(qData.queueDataType));
                }
                return;
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for : " + qData.fileName);
            if (qData != null) {
                JSONObject queueJSON = new JSONObject();
                // XML payloads leave queueJSON as an empty object and carry their data in
                // invDataDO, while JSON payloads leave invDataDO null; the raw type code is passed
                // on so the handler can tell which one is populated.
                if (!isXML) {
                    queueJSON = new JSONObject(qData.queueData.toString());
                }
                // While the sync-failed flag is set, items are dropped and not kept for a later
                // retry here.
                if (!ServiceNowDataSyncHandler.getInstance().getIsDatasyncFailed()) {
                    ServiceNowInvDataHandler.getInstance().postInventoryDataForResource(serverDetails, null, invDataDO, queueJSON,qData.queueDataType);
                } else {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Since service database sync has been failed, data is not posted to service now.");
                }
            }
            else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Data is empty or null: " +qData);
            }
        } catch (Exception ex) {
            // The raw queue item is logged before the error so the failing payload can be traced.
            SyMLogger.info(logger, sourceClass, sourceMethod, "Received DCQueue data : " +qData);
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating ServiceNow data ", ex);
            return;
        }
        finally {
            // Runs on success, on the early return and after a caught exception.
            ServiceNowInvDataHandler.getInstance().removeCacheData();
        }
    }
}
