/*
 * Routes Apple declarative management traffic to handler classes that are looked up by name in one
 * shared table and created by reflection. Device HTTP requests go through processDDMRequest, which
 * reduces declaration paths to a prefix, builds the mapped DDMEndpointResponseGenerator and writes
 * its JSON answer to the servlet response. Queued device reports go through
 * processDeclarativeManagementQueue, which parses the payload, adds resource, customer and post
 * time, and passes it to the QueuedResponseProcessor mapped to the message type. For most message
 * types it then records the device's last-contact status. A new handler instance is created for
 * every request or queue item.
 */
package com.me.mdm.server.ios.declarativeMgmt.response;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.ios.declarativeMgmt.DDMEndpointResponseGenerator;
import com.me.mdm.server.ios.declarativeMgmt.status.DDMStatusUpdateHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AppleDeclarativeManagementResponseProcessor {

    /**
     * Created on the first getInstance call, and the same object is returned on every later call.
     */
    private static AppleDeclarativeManagementResponseProcessor appleDeclarativeManagementResponseProcessor = null;
    Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");

    private AppleDeclarativeManagementResponseProcessor() {
    }

    public static AppleDeclarativeManagementResponseProcessor getInstance(){
        if (appleDeclarativeManagementResponseProcessor == null) {
            appleDeclarativeManagementResponseProcessor = new AppleDeclarativeManagementResponseProcessor();
        }
        return appleDeclarativeManagementResponseProcessor;
    }

    /**
     * The UDID is resolved to a resource ID before routing, so the generator receives both
     * identifiers. When Endpoint is absent, or the generator returns null, nothing is written to
     * the response.
     */
    public void processDDMRequest(HttpServletResponse response, HashMap hashPlist) throws Exception {
        String endpoint = (String) hashPlist.get("Endpoint");
        String strUDID = (String) hashPlist.get("UDID");
        Long resourceId = MDMUtil.getInstance().getResourceIDFromUDID(strUDID);
        String responseData = null;
        try {
            if(endpoint != null) {
                // Declaration requests end with an item-specific suffix, so only the type prefix
                // is used as the lookup key. For example "declaration/asset/xyz" becomes
                // "declaration/asset/" and maps to DDMAssetRequestEndpoint, while "status" or
                // "tokens" are looked up unchanged.
                String tempEndpoint = endpoint;
                if (tempEndpoint.contains("declaration/activation/")) {
                    tempEndpoint = "declaration/activation/";
                } else if (tempEndpoint.contains("declaration/configuration/")) {
                    tempEndpoint = "declaration/configuration/";
                } else if (tempEndpoint.contains("declaration/asset/")) {
                    tempEndpoint = "declaration/asset/";
                } else if (tempEndpoint.contains("declaration/management/")) {
                    tempEndpoint = "declaration/management/";
                }
                // An endpoint with no entry gives a null class name, and the reflective load then
                // throws; the generic catch below logs that exception and rethrows it.
                String className = GET_CLASS_FOR_PROCESSING.get(tempEndpoint);
                DDMEndpointResponseGenerator endpointResponseGenerator = (DDMEndpointResponseGenerator) Class.forName(className).newInstance();
                // The full endpoint is passed on, not the shortened key, so the generator can
                // still read the declaration suffix.
                responseData = endpointResponseGenerator.getDDMResponseData(endpoint, strUDID, resourceId, hashPlist);
            }

            if (responseData != null) {
                response.setContentType("application/json");
                response.getWriter().write(responseData);
            }
        } catch (ClassNotFoundException e) {
            logger.log(Level.SEVERE, "DDMEndpointResponseGenerator: No Class Found error for DDM endpoint response", e);
            throw e;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "DDMEndpointResponseGenerator: Exception while processing the endpoint response", ex);
            throw ex;
        }
    }

    /**
     * Holds two kinds of keys: HTTP endpoints or prefixes, used by processDDMRequest, and queued
     * message types, used by getInstanceForQueueResponse. The values are class names loaded at
     * runtime, so a moved class fails only when its key is used. The declaration keys must exactly
     * match the prefixes produced in processDDMRequest.
     */
    private static final HashMap<String, String> GET_CLASS_FOR_PROCESSING = new HashMap<String, String>() {{

        // Client-Capabilities Response
        put("DeclarativeManagementClientCapabilities", "com.me.mdm.server.ios.declarativeMgmt.response.DeclarativeManagementClientCapabilitiesResponse");
        // DDM MDM App Info
        put("DeclarativeManagementMDMAppInfo", "com.me.mdm.server.ios.declarativeMgmt.response.DeclarativeManagementMDMAppInfoResponse");
        // DDM Passcode Info
        put("DeclarativeManagementPasscodeInfo", "com.me.mdm.server.ios.declarativeMgmt.response.DeclarativeManagementPasscodeInfoResponse");
        // DDM Device Info
        put("DeclarativeManagementDeviceInfo", "com.me.mdm.server.ios.declarativeMgmt.response.DeclarativeManagementDeviceInfoResponse");
        // DDM Declaration Status Info
        put("DeclarativeManagementDeviceDeclarationsStatusInfo", "com.me.mdm.server.ios.declarativeMgmt.response.DeclarativeManagementDeviceDeclarationsStatusInfoResponse");
        // DDM FileVault Info
        put("DeclarativeManagementDeviceFilevaultInfo", "com.me.mdm.server.ios.declarativeMgmt.response.DeclarativeManagementDeviceFilevaultInfoResponse");

        //status endpoint
        put("status", "com.me.mdm.server.ios.declarativeMgmt.status.DDMStatusRequestEndpoint");
        //tokens endpoint
        put("tokens", "com.me.mdm.server.ios.declarativeMgmt.configuration.DDMTokenRequestEndpoint");
        //declaration-items endpoint
        put("declaration-items", "com.me.mdm.server.ios.declarativeMgmt.configuration.DDMDeclarationItemsRequestEndpoint");
        //activation endpoint
        put("declaration/activation/", "com.me.mdm.server.ios.declarativeMgmt.activation.DDMActivationRequestEndpoint");
        //configuration endpoint
        put("declaration/configuration/", "com.me.mdm.server.ios.declarativeMgmt.configuration.DDMConfigRequestEndpoint");
        //asset endpoint
        put("declaration/asset/", "com.me.mdm.server.ios.declarativeMgmt.asset.DDMAssetRequestEndpoint");
        //management endpoint
        put("declaration/management/", "com.me.mdm.server.ios.declarativeMgmt.management.DDMMgmtRequestEndpoint");

    }};

    public void processDeclarativeManagementQueue(String messageType, DCQueueData dcQueueData) {
        try {
            logger.log(Level.INFO, "Entry of processDeclarativeManagementQueue method. messageType : {0}", messageType);

            // The queue data is JSON whose DeviceData field holds a second JSON string, so it is
            // parsed twice; the raw inner text strData is kept for the status update.
            JSONObject deviceJSON = new JSONObject(dcQueueData.queueData.toString());
            String strData = deviceJSON.getString("DeviceData");
            JSONObject params = new JSONObject(strData);
            String udid = (String) params.get("UDID");

            // String.valueOf lets either a numeric or a string CUSTOMER_ID parse, and the UDID
            // lookup is scoped to that customer.
            Long customerID = Long.parseLong(String.valueOf(dcQueueData.queueExtnTableData.get("CUSTOMER_ID")));
            Long resourceID = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(udid, customerID);
            String fileName = (String) dcQueueData.fileName;

            logger.log(Level.INFO, "processDeclarativeManagementQueue():- Started for -> MessageType={0} & strUDID={1} & fileName={2} ", new Object[]{messageType, udid, fileName});
            // These keys are added before dispatch because processors read them from params; the
            // declaration status handler, for example, reads RESOURCE_ID.
            params.put("RESOURCE_ID", resourceID);
            params.put("CUSTOMER_ID", customerID);
            params.put("postTime", dcQueueData.postTime);
            CommandResponseProcessor.QueuedResponseProcessor processor = getInstanceForQueueResponse(messageType);
            processor.processQueuedCommand(params);

            // Client capabilities and declaration status reports skip the last-contact update;
            // every other message type gets it after its processor has finished.
            boolean allowToUpdateStatus = (!messageType.equalsIgnoreCase("DeclarativeManagementClientCapabilities")
                    && !messageType.equalsIgnoreCase("DeclarativeManagementDeviceDeclarationsStatusInfo"));
            if(allowToUpdateStatus) {
                new DDMStatusUpdateHandler().addOrUpdateDDMLastContactStatus(resourceID, strData, dcQueueData.postTime, messageType);
                logger.log(Level.INFO, "The DDM device status data received for resource={0} & MessageType={1}& UDID={2}", new Object[]{resourceID, messageType, udid});
            }

            logger.log(Level.INFO, "processDeclarativeManagementQueue():- Finished for -> MessageType={0} & strUDID={1} & fileName={2} ", new Object[]{messageType, udid, fileName});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in processDeclarativeManagementQueue():-", e);
        }

    }

    public CommandResponseProcessor.QueuedResponseProcessor getInstanceForQueueResponse(String messageType)
            throws Exception {
        String className = GET_CLASS_FOR_PROCESSING.get(messageType);
        return (CommandResponseProcessor.QueuedResponseProcessor) Class.forName(className).newInstance();
    }
}
