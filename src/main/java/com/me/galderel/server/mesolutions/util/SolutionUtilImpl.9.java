package com.me.galderel.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.inventory.SDPInvDataPost;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.msp.api.v1.service.MSPCustomerService;
import com.me.dc.msp.core.CustomerUtil;
import com.me.galderel.webclient.sdp.standalone.SDPDCRequestHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.integration.IntegrationUtilAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionUtilImpl extends SolutionUtil implements SdpRequestConstants,SolutionUtilAPI {
    
    
    @Override
    public URLConnection customerAssociationCon(String urlObj, String authName, String authToken, HashMap<String, String> headersMap, String contentType, String method, boolean isRequestBodyIncluded) throws Exception {
        logger.log(Level.INFO, "createURLConnectoinSDP() started, Customers associated to Integrated Application ");
        if (authToken == null || authToken.equals("")) {
            // A null or empty token falls back to the key stored in the HelpDesk server settings.
            authToken = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
        }
        URLConnection urlConnection =  SDPNotificationUtil.getInstance().createSDPURLConnection(urlObj,contentType,isRequestBodyIncluded,true,true);
        // The token is stored encoded and is decoded with Encoder.convertFromBase before it is
        // sent as the authName header.
        urlConnection.setRequestProperty( authName,Encoder.convertFromBase(authToken));
        
       // The scheme prefix of the URL string picks the connection class that the request method is
       // set on.
       if(urlObj.toString().startsWith("https")){
                ((HttpsURLConnection) urlConnection).setRequestMethod(method);
        }else{
                ((HttpURLConnection) urlConnection).setRequestMethod(method);
        }
       
        if (headersMap != null && !headersMap.isEmpty()) {
            Set<String> requestPropertyParams = (Set) headersMap.keySet();
            for (String param : requestPropertyParams) {
                // These are applied after the auth header, so an entry whose key equals authName
                // replaces it.
                urlConnection.setRequestProperty(param, headersMap.get(param));
            }
        }
        logger.log(Level.INFO, "createURLConnectoinSDP() ends, Customers associated to Integrated Application ");
        return urlConnection;
    }
    
    @Override
    public void mspBundlePPMUpdateDBEntry() throws DataAccessException
    {
        // The application is created with 1 when SDP integration mode is on for MSP, and with 2
        // for MSP without it. Non-MSP setups get neither.
        if (com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getSDPIntegrationMode() && CustomerInfoUtil.getInstance().isMSP()) {
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 1);
            String isMSPBundled = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("MSP_BUNDLED");
            // A missing, empty or "false" MSP_BUNDLED flag all count as not bundled.
            if((isMSPBundled == null|| isMSPBundled.isEmpty()) || isMSPBundled.equalsIgnoreCase("false")) {
                com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_INV_INTEGRATION", "true");
                UpdateQuery updateActive = new UpdateQueryImpl("IntegratedProductCustomerMapping");
                updateActive.setUpdateColumn("IS_ACTIVE", true);
                // No criteria is set, so every row of IntegratedProductCustomerMapping is marked
                // active, not just one customer's.
                SyMUtil.getPersistence().update(updateActive);
            }
        } else if (CustomerInfoUtil.getInstance().isMSP()) {
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 2);
        }
    }
    
    @Override
    public Map checkCustomerAllotment(List<Long> resourceIDs,Map addResponse,Long customerID) throws Exception
    {
    	int newComputerCount = resourceIDs.size();
    	Map<String, Integer> customerWiseEndpointCount = new MSPCustomerService().getAllManagedCount(customerID);
    	int customerManagedComputerCount = customerWiseEndpointCount.get("managedComputerCount");
    	
    	int allocatedComputer = 0;
        
        CustomerUtil customerUtil = new CustomerUtil();
        // A customer with no entry counts as zero allotted.
        Map<Long, Integer> customerManagedEndpointDetails = customerUtil.getAllottedComputerCount(Optional.of(customerID));
        
        if(customerManagedEndpointDetails.containsKey(customerID)) {
            allocatedComputer = customerManagedEndpointDetails.get(customerID);
        }
        
        int allocatedDevice = 0;
        customerManagedEndpointDetails = customerUtil.getAllottedDeviceCount(Optional.of(customerID));
        if(customerManagedEndpointDetails.containsKey(customerID)) {
            allocatedDevice = customerManagedEndpointDetails.get(customerID);
        }
        
        int allotedEndpointCount = allocatedComputer + allocatedDevice;
        
        // A zero total allotment skips the check, so customers with no allotment are never
        // flagged. Only computers count against the limit: with 8 managed, 5 new and 10 allotted,
        // 13 exceeds 10 and excess_workstations is 3.
        if(allotedEndpointCount >0 && allocatedComputer <(customerManagedComputerCount+newComputerCount)){
            addResponse.put("customerEndpointAllotmentExceeded", Boolean.TRUE);	
            addResponse.put("excess_workstations", ((customerManagedComputerCount+newComputerCount)-allocatedComputer));
            addResponse.put("allotted_Endpoints", allocatedComputer);
            logger.log(Level.WARNING, "Customer : {0} endpoint allotment exceeds ",customerID);
        	return addResponse;
        }
    return addResponse;
    }
    
    @Override
    public String getBaseUrlForAppName(String appName) {
        // This is returned for unrecognised names and when the lookup throws, and callers compare
        // against it.
        String baseUrl ="Not configured";
        try{
            switch (appName) {
                case "ServiceDeskPlus":
                case "HelpDesk":
                baseUrl = SDPNotificationUtil.getInstance().getServiceDeskBaseURL();
                break;
                case "AssetExplorer":
                baseUrl = SDPNotificationUtil.getInstance().getAssetExplorerBaseURL();
                break;  
                default:
                logger.log(Level.INFO,"Invalid AppName {0}",appName);
                break;
            }
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurred in getserverconfig method..",ex);
        }
        
        return baseUrl;
    }
    
    @Override
    public HashMap configureSettings(Map postData,String appName){
        HashMap result = new HashMap<>();
        String serverName  = postData.get("serverName").toString();
        String serverPort  = postData.get("serverPort").toString();
        String serverProtocol = postData.get("serverProtocol").toString();
        String sdpAuthKey = postData.get("sdpAuthKey").toString();
        
        String isPlugInMode = postData.getOrDefault("isPlugInMode","false").toString();
        // Any appName other than "ServiceDeskPlus" is saved under "AE".
        String productName = appName.equalsIgnoreCase("ServiceDeskPlus") ? "SDP":"AE";
        IntegrationUtilAPI integrationUtilAPI = ApiFactoryProvider.getIntegrationUtilAPI();
        try{
            SDPDCRequestHandler sdpdcRequestHandler = new SDPDCRequestHandler();
            // The cached base URL is dropped so the next connection is built from the new
            // settings.
            CacheAccess.getStringImpl().ServerCache.key("helpDeskBaseURLForConnection").remove();
            // Both enable flags are cleared before the connection test, so a failed test leaves
            // neither product marked enabled.
            deleteIntegrationParameter("SDP_INTEGRATION_ENABLED");
            deleteIntegrationParameter("AE_INTEGRATION_ENABLED");
            if(serverProtocol.equalsIgnoreCase("https")){
                // The keystore is prepared for the https server before the user-details request
                // below contacts it.
                com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().handleKeystoreFile(serverName, Integer.parseInt(serverPort), SdpRequestConstants.SDP_KEYSTORE_PATH,SdpRequestConstants.SDP_KEYSTORE_PASSPHRASE,"sdpCertificate");
            }
            result = SdpRequestImpl.getInstance().getResponseForSDPUserDetails(serverName, serverPort, serverProtocol, sdpAuthKey, appName, true);
            
            if(result == null || result.get("responseFromSDP").equals("SDPNotReached")){
                return integrationUtilAPI.gerErrorResponseForCode(Long.valueOf(result.get("errorCode").toString()), appName, result);
            }else{
                String responseFromSDP = result.get("responseFromSDP").toString();
                // Responses without "response_status" are not parsed and go straight on to saving
                // the settings.
                if (responseFromSDP.contains("response_status")) {
                    JSONObject responseJSON = new JSONObject(responseFromSDP);
                    JSONObject statusJSON = responseJSON.getJSONObject("response_status");
                    Long sdpStatus = statusJSON.getLong("status_code");
                    // Status 2000 alone is not accepted: the response must also contain "SDAdmin".
                    // Otherwise an unauthorized-key error is returned with connectionStatus still
                    // "true", and nothing is saved.
                    if (sdpStatus != null && sdpStatus == 2000) {
                        if(responseFromSDP.contains("SDAdmin")){
                            integrationUtilAPI.updateConnectionStatus("connectionStatus", "0".toString(), "connectionModified", true);
                        }else{
                            result = integrationUtilAPI.gerErrorResponseForCode(DCAPIErrorCodes.UNAUTHORIZED_KEY, appName, result);
                            result.put("connectionStatus", "true");
                            return result;
                        }
                    } else if(sdpStatus != null && sdpStatus == 4000) {
                        Long errorCode = -1l;
                        JSONArray responseArray = statusJSON.getJSONArray("messages");
                        JSONObject statuscode = responseArray.getJSONObject(0);
                        int sPropertyValue = statuscode.getInt("status_code");
                        if(sPropertyValue==401){
                            errorCode = DCAPIErrorCodes.INVALID_AUTH_KEY;
                        }
                        else if (sPropertyValue==403) {
                            errorCode = DCAPIErrorCodes.UNAUTHORIZED_KEY;
                        }
                        return integrationUtilAPI.gerErrorResponseForCode(errorCode, appName, result);
                    }
                } 
            }
            // Reached on 2000 with "SDAdmin", on any status code other than 2000 or 4000, and when
            // the response has no "response_status" at all.
            sdpdcRequestHandler.saveIntegrationSettingsFromSDP(serverName, serverPort, serverProtocol, isPlugInMode, productName, sdpAuthKey);
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf("true"), "SDP_INV_INTEGRATION");
            getBuildNumberFromSDP();
            logger.log(Level.INFO,"{0} Integration Settings Saved Successfully...",appName);
            result.put("connectionStatus", "true");
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while saving {0} integration settings...{1}",new Object[]{appName,ex});
            result.put("connectionStatus", "false");
        }
        
        // The raw server response is stripped on every path that reaches here, including the
        // exception path.
        result.remove("responseFromSDP");
        return result;
    }
    
    @Override
    public void handleKeyStoreForBundle(String serverProtocol,String appName,Map response) {
        try{
            String keyStoreAppName = "";
            // This runs only for https when the response carries an errorCode. The keystore is
            // then refreshed for the other product if its integration is active.
            if(serverProtocol.equalsIgnoreCase("https") && response.containsKey("errorCode")){
                if (appName.equalsIgnoreCase("ServiceDeskPlus") && com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isAEIntegrationMode()) {
                    keyStoreAppName = "AssetExplorer";
                } else if (appName.equalsIgnoreCase("AssetExplorer") && com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isIntegrationMode()) {
                    keyStoreAppName = "ServiceDeskPlus";
                }
            }
            if(!keyStoreAppName.isEmpty()){
                String baseUrl = getBaseUrlForAppName(keyStoreAppName);
                // "Not configured" is the value getBaseUrlForAppName returns for unknown names or
                // on failure.
                if (!baseUrl.equalsIgnoreCase("Not configured")){
                    URL url = new URL(baseUrl);
                    String protocol = url.getProtocol();
                    if (protocol.equalsIgnoreCase("https")) {
                        String host = url.getHost();
                        // URL.getPort() returns -1 when the base URL has no explicit port, and
                        // that value is passed on unchanged.
                        int port = url.getPort();
                        com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().handleKeystoreFile(host, port, SdpRequestConstants.SDP_KEYSTORE_PATH, SdpRequestConstants.SDP_KEYSTORE_PASSPHRASE,"sdpCertificate");
                    }
                }
            }
        } catch(Exception ex){
            logger.log(Level.WARNING, "Error occurred in handleKeyStoreForBundle Method,", ex);
        }
    }
    
    @Override
    public void updateIntegrationFirstCreatedTime(String meTrackKey){
        METrackerUtil.updateIntegrationFirstCreatedTime(meTrackKey);
    }
    
    @Override
    public void assetFailedStatusToSDP(Properties taskProps) {
        logger.log(Level.INFO, "Entered into assetFailedStatusToSDP()");
        Long auditID = (Long) taskProps.get("auditID");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvClientScanStatus"));
        ArrayList<Column> columns = new ArrayList<Column>();
        columns.add(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"));
        columns.add(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"));
        columns.add(Column.getColumn("InvAuditToComputerRel", "RESOURCE_ID"));
        columns.add(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"));
        // This selects rows with SCAN_STATUS 4 that belong to the given audit.
        Criteria criteria = new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), 4,0);
        criteria=criteria.and(new Criteria(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"), auditID,0));
        selectQuery.addJoin(new Join("InvClientScanStatus","InvAuditToComputerRel",new String[]{ "RESOURCE_ID" },new String[]{ "RESOURCE_ID"},2));
        selectQuery.addSelectColumns(columns);
        selectQuery.setCriteria(criteria);
        try{
            DataObject failedAssets = SyMUtil.getPersistence().get(selectQuery);
            if(!failedAssets.isEmpty()){
                // String.valueOf turns a missing errorStatus into the text "null".
                String errorStatus = String.valueOf(taskProps.get("errorStatus"));
                Iterator<Row> assetIterator = failedAssets.getRows("InvClientScanStatus");
                // Post the failed status to SDP in batches of up to 100 resources
                while(assetIterator.hasNext()){
                    ArrayList<Long> failedPostingIDs = new ArrayList<>();
                    int assetBatchCount = 0;
                    // Each batch holds at most 100 resources. For example, 250 failed rows are
                    // posted as 100, 100 and 50.
                    while(assetBatchCount < 100 && assetIterator.hasNext()){
                        Row failedRow=assetIterator.next();
                        Long resId = (Long) failedRow.get("RESOURCE_ID");
                        failedPostingIDs.add(resId);
                        assetBatchCount = assetBatchCount+1;
                    }
                    // A failed batch is logged, and the remaining batches are still posted.
                    try {
                        SDPInvDataPost.getInstance().postInvScanStatustoSDP(failedPostingIDs, auditID, "",errorStatus);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Exception while assetFailedStatusToSDP() for resIDs: {0}. {1}", new Object[]{failedPostingIDs, e});
                    }
                }
            }
            logger.log(Level.INFO, "Exited from assetFailedStatusToSDP()");
        } catch(Exception e){logger.log(Level.WARNING, "Exception while assetFailedStatusToSDP() ", e);}
    }
    
    @Override
    public List getDCSDPManagedComputers(Long loginID, Long customerId) {
        List resIdList = new ArrayList();
        try {
            Criteria criteria = this.getIntegManagedScope();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            // Users who do not manage all computers only see computers mapped to their login.
            if (!DMUserHandler.isUserManagingAllComputers(loginID)) {
                query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));
            }
            query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            // A null table name with "*" selects all columns of the joined tables.
            query.addSelectColumn(new Column((String)null, "*"));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            query.setCriteria(criteria);
            DataObject managedCompDO = SyMUtil.getPersistence().get(query);
            if (!managedCompDO.isEmpty()) {
                Iterator mcRows = managedCompDO.getRows("ManagedComputer");
                while (mcRows.hasNext()) {
                    Row mcRow = (Row) mcRows.next();
                    resIdList.add(mcRow.get("RESOURCE_ID"));
                }
            }
        }catch(Exception e){logger.log(Level.WARNING, "Exception while getDCSDPManagedComputers() ", e);}
        return resIdList;
    }
    
    @Override
    public Criteria getIntegManagedScope() {
        // These three MANAGED_STATUS values are OR'ed together, and callers AND further conditions
        // onto the result.
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61),0);
        criteria = criteria.or(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(65),0));
        criteria = criteria.or(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(66),0));
        return criteria;
    }
    
}
