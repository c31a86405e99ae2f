/*
 * Answers a device's request for one configuration declaration. The text after
 * "declaration/configuration/" in the endpoint is the identifier. "DEFAULT_STATUS_CONFIG_0"
 * selects the built-in status subscriptions declaration; any other identifier is handed to
 * DeclarativeManagementHandler as a custom declaration. The built-in declaration combines the
 * device's declaration server token with the status item names the device supports, read from a
 * join of its client capabilities with the supported payload table. Each step catches its own
 * exceptions and falls back to an empty or partly filled JSON object.
 */
package com.me.mdm.server.ios.declarativeMgmt.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.ios.declarativeMgmt.DeclarativeManagementHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DDMConfigurationsRequestHandler {
    public static final Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");
     /**
     * Builds the configuration declaration requested through the endpoint
     *
     * @param endpoint The Declaration endpoint url
     * @param resourceId The Resource ID of specific device
     * @return {@link JSONObject} JSONObject containing JSON fields
     */
    public static JSONObject processConfigurationDeclarations(String endpoint, Long resourceId) {
        JSONObject responseData = new JSONObject();
        try {
            // The identifier is the second piece of the split. If the endpoint lacks the marker,
            // or nothing follows it, index 1 is out of range and the catch below leaves the
            // response empty.
            String configurationIdentifier = endpoint.split("declaration/configuration/")[1].trim();

            // The match ignores case, so "default_status_config_0" also selects the built-in
            // declaration.
            if("DEFAULT_STATUS_CONFIG_0".equalsIgnoreCase(configurationIdentifier)) {
                responseData = getDefaultStatusSubscriptionsDeclaration(configurationIdentifier, resourceId);
            }
            else {
                responseData = new DeclarativeManagementHandler().getDDMCustomDeclarationResponseJSON(resourceId, configurationIdentifier);
            }

        } catch(Exception ex) {
            logger.log(Level.WARNING, "Exception while processing the Declarative Configuration Requests..", ex);
        }
        // On any exception this is still the initial empty object.
        return responseData;
    }

    /**
     * The token lookup runs before the declaration object exists. If it throws, the object stays
     * null and an empty JSON object is returned. A failure after construction returns whatever the
     * object held by then.
     */
    private static JSONObject getDefaultStatusSubscriptionsDeclaration(String identifier, Long resourceID) {
        ManagementStatusSubscriptionsDeclaration subscriptionsDeclaration = null;
        try {
            String serverToken = new DeclarativeManagementHandler().getDeclarationServerTokenForDevice(resourceID);

            subscriptionsDeclaration = new ManagementStatusSubscriptionsDeclaration(identifier, serverToken);
            // 5 is the status item declaration category
            List<String> eligiblePayloads = getSupportedPayloadItems(resourceID, 5);
            
            // getSupportedPayloadItems returns null both when no rows match and when the query
            // fails, so both cases skip the opt-in list.
            if(eligiblePayloads != null && !eligiblePayloads.isEmpty()) {
                // list of status Items we want to opt-in
                subscriptionsDeclaration.setStatusSubscriptionItems(resourceID,eligiblePayloads);
            }
            // StatusItems is written whether or not items were set, taking whatever
            // getStatusSubscriptionItems holds at that point.
            subscriptionsDeclaration.getPayload().put("StatusItems", subscriptionsDeclaration.getStatusSubscriptionItems());
        } catch(Exception ex) {
            logger.log(Level.WARNING, "Exception while getting management status subscriptions declaration", ex);
        }
        return subscriptionsDeclaration != null ? subscriptionsDeclaration.toJSONObject() : new JSONObject();
    }

    /**
     * Returns the declaration names of payloads this device reports as supported, limited to one
     * declaration category. It yields null, not an empty list, for no rows or an error, so callers
     * must check for null.
     */
    private static List<String> getSupportedPayloadItems(Long resourceID, int declarationCategoryType) {

        List<String> supportedPayloadList = null; 
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("DeviceToDDMClientCapabilities"));
            // The inner join drops capability rows whose SUPPORTED_PAYLOAD_ID has no entry in
            // DDMSupportedPayloads.
            selectQuery.addJoin(new Join("DeviceToDDMClientCapabilities", "DDMSupportedPayloads", new String[] { "SUPPORTED_PAYLOAD_ID" }, new String[] { "SUPPORTED_PAYLOAD_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("DDMSupportedPayloads", "SUPPORTED_PAYLOAD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DDMSupportedPayloads", "SUPPORTED_PAYLOAD_DECLARATION_NAME"));
        
            Criteria resourceIdCriteria = new Criteria(Column.getColumn("DeviceToDDMClientCapabilities", "MANAGED_DEVICE_ID"), resourceID, 0, false);
            Criteria statusItemCriteria = new Criteria(Column.getColumn("DDMSupportedPayloads", "SUPPORTED_PAYLOAD_DECLARATION_TYPE"), declarationCategoryType, 0, false);
                
            // Both filters must hold: rows for this device and of the requested category only.
            selectQuery.setCriteria(resourceIdCriteria.and(statusItemCriteria));
            
            DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                supportedPayloadList = new ArrayList<String>();
                for(Iterator iterator = dataObject.getRows("DDMSupportedPayloads"); iterator.hasNext(); ){
                    Row row = (Row) iterator.next();
                    // One name is added per DDMSupportedPayloads row in the result, in iteration
                    // order.
                    supportedPayloadList.add(row.get("SUPPORTED_PAYLOAD_DECLARATION_NAME").toString());
                }
            }else{
                logger.log(Level.INFO, "Supported Payloads list is Empty for resourceID: {0} ", resourceID);
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception while getting the supported payload for DB, category: {0} and resourceId: {1}", new Object[] {declarationCategoryType, resourceID});
        }
        return supportedPayloadList;
    }
}
