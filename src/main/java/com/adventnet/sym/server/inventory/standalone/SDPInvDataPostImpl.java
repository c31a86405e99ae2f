/*
 * Sends one computer's inventory XML to the integrated SDP server as an HTTP POST and acts on the
 * numeric status code in the JSON reply. postDataToSDP picks the base URL and auth token from the
 * integration settings, writes the body, and reads the first line of the reply. It turns that code
 * into a posted flag, a full-scan flag and an error message, and for the license-exceeded and
 * exclude-list codes it also updates the stored asset state of the computer. The outcome goes to
 * handleSDPDataPostResponse, which can start an on-demand scan, and then into an access-log entry
 * and a post status. Every input is read by string key from the caller's hsContentForPost map.
 */
package com.adventnet.sym.server.inventory.standalone;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.task.SoMSDPAgentHandlingTask;
import com.adventnet.sym.server.inventory.SDPInvDataPopulator;
import com.adventnet.sym.server.inventory.SDPInvDataProcessor;
import com.adventnet.sym.server.inventory.factory.ISDPInvDataPost;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SDPAssetStatusManageUtil;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPInvDataPostImpl implements ISDPInvDataPost {

    protected Logger logger = Logger.getLogger("SDPIntegrationLog");
    private String sourceClass = SDPInvDataPostImpl.class.getName();
    /**
     * Each code is compared with the statuscode of the first message in the reply's
     * response_status; any code other than SDPINV_POST_SUCCESS counts as a failed post.
     */
    public static final int SDPINV_POST_SUCCESS     = 4000;
    public static final int FULL_SCAN_NEED          = 4007;
    public static final int SDP_LICENSE_EXCEEDED    = 4010;
    public static final int ASSET_IN_EXCLUDE_LIST   = 4009;
    public static final int LAST_SCAN_TIME_MISMATCH = 4011;
    
    /**
     * Returns the raw first line of the reply, or null if the request failed before it was read.
     * Exceptions inside the try are caught and turned into an error message and a failed status.
     * The resourceid and customerID values must parse as longs, because those two lines run before
     * the try and a NumberFormatException would reach the caller.
     */
    @Override
    public String postDataToSDP(String postPath, String xmlData, String sComputerName,HashMap hsContentForPost) {
        Boolean bDataPosted = false;
        String sdpResponse = null;
        boolean isFullScanNeeded = false;
        String compName=String.valueOf(hsContentForPost.get("computername"));
        String domainName=String.valueOf(hsContentForPost.get("domain"));
        Long resourceId=Long.valueOf(String.valueOf(hsContentForPost.get("resourceid")));
        Long customerID=Long.valueOf(String.valueOf(hsContentForPost.get("customerID")));
        String isDiff=String.valueOf(hsContentForPost.get("isDiff"));
        // Compared without regard to case; if the isDiff key is missing, String.valueOf gives
        // "null", so the post counts as full data.
        boolean isDiffdata=isDiff.equalsIgnoreCase("yes");
        String sourceMethod = "postDataToSDP";
        String errorMessage = new String();
        BufferedReader rd = null;
        SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
        try {
            // In AE integration mode the alternate base URL replaces the default one, and in
            // hybrid mode the ONPREM_SERVER value replaces whichever was chosen.
            String serviceDeskBaseURL = SDPNotificationUtil.getInstance().getServiceDeskBaseURL();
            boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
            if (bAssetExplorerEnabled) {
                serviceDeskBaseURL = SDPNotificationUtil.getInstance().getAssetExplorerBaseURL();
            }
            boolean hybridIntegration = SolutionUtil.getInstance().getIntegrationParams("ONPREM_INTEG");
            String contentType = "text/xml; charset=\"UTF-8\"";
            URLConnection urlConn;
            // In the hybrid branch the wrapper is given the body before it connects, with the same
            // two trailing newlines as the direct branch, and the stored token is decoded with
            // Encoder.convertFromBase before it is sent.
            if (hybridIntegration) {
                serviceDeskBaseURL = SolutionUtil.getInstance().getIntegrationParamsValue("ONPREM_SERVER");
                String integKey = SolutionUtil.getInstance().getIntegrationParamsValue("ONPREM_AUTHTOKEN");
                URLWrapper sdpDatPostUrl = new URLWrapper(serviceDeskBaseURL + postPath);
                sdpDatPostUrl.setRequestMethod("POST");
                sdpDatPostUrl.setPostData(xmlData + "\n\n");
                sdpDatPostUrl.setRequestProperty("AUTHTOKEN", Encoder.convertFromBase(integKey));
                sdpDatPostUrl.setRequestProperty("Content-Type", contentType);
                sdpDatPostUrl.setDoOutput(true);
                urlConn = SDPNotificationUtil.getInstance().createURLWrapperConnection(sdpDatPostUrl);
            } else {
                // If both integration modes are on, the AE key wins because it is read second; if
                // a settings lookup returns null, no AUTHTOKEN header is set.
                urlConn = SDPNotificationUtil.getInstance().createSDPURLConnection(postPath, contentType, true, true, true);
                boolean bServiceDeskPlusEnabled = SolutionUtil.getInstance().isIntegrationMode();
                String authenticationKey = "";
                if (bServiceDeskPlusEnabled) {
                    authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
                }
                if (bAssetExplorerEnabled) {
                    authenticationKey = SolutionUtil.getInstance().getServerSettings("AssetExplorer").getProperty("AUTHENDICATION_KEY");
                }
                if (authenticationKey != null) {
                    urlConn.setRequestProperty("AUTHTOKEN", Encoder.convertFromBase(authenticationKey));
                }
                OutputStreamWriter wr;
                try{
                    // The connection is made when the output stream opens. SSL handshake and
                    // connect or unknown-host failures are caught here, recorded as connection
                    // status with their own error code, and rethrown. Only the ConnectException
                    // reaches the unreachable handler below; an UnknownHostException falls to the
                    // generic one.
                    wr = new OutputStreamWriter(urlConn.getOutputStream(),"UTF-8");
                }catch(SSLHandshakeException ssl){
                    ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus",DCAPIErrorCodes.SSL_HANDSHAKE_ERROR.toString(), "connectionModified",false);
                    throw (ssl);
                }catch(ConnectException | UnknownHostException cex){
                    ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus",DCAPIErrorCodes.CONNECTION_ERROR.toString(), "connectionModified",false);
                    throw (cex);
                }
                try {
                    wr.write(xmlData);
                    wr.write("\n\n");
                    wr.flush();
                } finally {
                    // The writer is closed in finally so the stream is released even if a write
                    // fails, and the reply is read only after it.
                    wr.close();// Output Stream closed.
                }
            }
            
            try {
                // getInputStream is where an HTTP error status shows up as an IOException; a reply
                // that opens without error records status 0 with the connection marked as working.
                rd = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus","0", "connectionModified",true);
            }catch(SSLException sslException){
                ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus",DCAPIErrorCodes.CONNECTION_ERROR.toString(), "connectionModified",false);
                throw (sslException);
            }
            catch(IOException ioException){
                // The 403 case is found from the text of the exception message; any other
                // IOException is recorded as an invalid auth key before it is rethrown.
                if(ioException.getMessage().contains("response code: 403 ")){
                    ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus",DCAPIErrorCodes.UNAUTHORIZED_KEY.toString(), "connectionModified",false);
                }
                else{
                    ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus",DCAPIErrorCodes.INVALID_AUTH_KEY.toString(), "connectionModified",false);
                }
                throw (ioException);
            }
            // Only the first line is read, so the reply JSON has to fit on one line. A missing
            // line cannot be parsed, and that error lands in the generic handler.
            sdpResponse = rd.readLine();
            
            SyMLogger.info(logger, sourceClass,sourceMethod,"############### Response form SDP "+sdpResponse+" ###################");
            SyMLogger.info(logger, sourceClass,sourceMethod,"############### Posting data completed for "+sComputerName+" ###################");
            // The reply must look like {"response_status":{"messages":[{"statuscode":N}]}}. Only
            // the first message counts, and a missing key throws into the generic handler.
            JSONObject responseJSON = new JSONObject(sdpResponse);
            JSONObject propJSON = (JSONObject)responseJSON.get("response_status");
            JSONArray statusJSON = propJSON.getJSONArray("messages");
            JSONObject statuscode = statusJSON.getJSONObject(0);
            int sPropertyValue = statuscode.getInt("statuscode");
            // The raw code is always tracked; a non-success code adds a second tracking entry,
            // 5001.
            sdpODIntegrationUtil.addMETrackingDatapostSDPDC(sPropertyValue);
            if(sPropertyValue == SDPINV_POST_SUCCESS) {
                bDataPosted = true;
            }else {
                // Integration failed
                sdpODIntegrationUtil.addMETrackingDatapostSDPDC(5001);
                bDataPosted = false;
            }
            
            // Codes 4007 and 4011 leave bDataPosted false and set isFullScanNeeded. Together these
            // make a diff post start an on-demand scan further down.
            if(sPropertyValue == FULL_SCAN_NEED) {
                isFullScanNeeded = true;
                errorMessage = "ASSET_NOT_IN_SDP_FULL_SCAN_NEED";
                SyMLogger.info(logger, sourceClass,sourceMethod,"Workstatation/Server is not exist going to initiate full scan");
            }
            if(sPropertyValue == LAST_SCAN_TIME_MISMATCH) {
                isFullScanNeeded = true;
                errorMessage = "LAST_SCAN_TIME_MISMATCH_FULL_SCAN_NEEDED";
                SyMLogger.info(logger, sourceClass,sourceMethod,"Scan population failed due to mismatch in last scan time");
            }
            // License-exceeded and exclude-list both rewrite the stored asset state; only
            // license-exceeded also schedules the agent-handling task.
            if(sPropertyValue == SDP_LICENSE_EXCEEDED || sPropertyValue == ASSET_IN_EXCLUDE_LIST) {
                
                Properties props = new Properties();
                ArrayList resourceList = new ArrayList();
                SDPAssetStatusManageUtil sdpAssetStatusManageUtil = SDPAssetStatusManageUtil.getInstance();
                try {
                    
                    DataObject SDPManagedCompDO = null;
                    // The or is applied before the and, so the lookup reads (MANAGED_STATUS 65 or
                    // 66) and this RESOURCE_ID. The result is empty when this computer has neither
                    // status.
                    Criteria sdpManagedCrit =new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), new Integer(65), 0);  
                    Criteria secureAgentCrit =new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), Integer.valueOf(66), 0);  
                    sdpManagedCrit=sdpManagedCrit.or(secureAgentCrit);
                    sdpManagedCrit=sdpManagedCrit.and(new Criteria(Column.getColumn("ManagedComputer","RESOURCE_ID"),Long.valueOf(String.valueOf(hsContentForPost.get("resourceid"))),0));
                    SDPManagedCompDO = SyMUtil.getPersistence().get("ManagedComputer", sdpManagedCrit);
                    // The task runs in the somAsynchPool with a RESOURCES list that holds just
                    // this resource id. errorMessage is set whenever the lookup matched, whether
                    // or not the task was queued.
                    if (!SDPManagedCompDO.isEmpty() && sPropertyValue == SDP_LICENSE_EXCEEDED) {
                        Iterator mcRows = SDPManagedCompDO.getRows("ManagedComputer");
                        if (mcRows.hasNext()) {
                            resourceList.add(Long.valueOf(String.valueOf(hsContentForPost.get("resourceid"))));
                            props.put("RESOURCES", resourceList);
                            HashMap taskInfoMap = new HashMap();
                            taskInfoMap.put("taskName", "SoMSDPAgentHandlingTask");
                            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(SoMSDPAgentHandlingTask.class.getName(), taskInfoMap, props,"somAsynchPool");
                        }
                        errorMessage = "SDP_LICENSE_EXCEEDED";
                    }
                    // This inner try stops a failure in the asset-table updates from reaching the
                    // outer catch, so the lookup result and error message set above stand either
                    // way.
                    try{
                        sdpAssetStatusManageUtil.updateAssetStateInfo("5", "Disposed", "true",new HashMap());
                        String assetStatus=String.valueOf(1);
                        // STATUS becomes 4 when the managed-status lookup matched and 1 otherwise,
                        // as the Unmanaged and DC ONLY log lines say; SDP_ASSET_STATE is 5 in both
                        // cases.
                        if (SDPManagedCompDO != null && !SDPManagedCompDO.isEmpty()) {
                            assetStatus=String.valueOf(4);
                            logger.log(Level.INFO, "ResourceId {0} is Marked As Unmanaged State ",String.valueOf(hsContentForPost.get("resourceid")));
                        }else{
                        	logger.log(Level.INFO, "ResourceId {0} is Marked As DC ONLY State ",String.valueOf(hsContentForPost.get("resourceid")));
                        }
                        ArrayList<Hashtable> assetToTable=new ArrayList<Hashtable>();
                        Hashtable<String,String> assetInfo = new Hashtable<String,String>();
                        assetInfo.put("RESOURCE_ID",String.valueOf(hsContentForPost.get("resourceid")));
                        assetInfo.put("SDP_ASSET_STATE","5");
                        assetInfo.put("STATUS",assetStatus);
                        assetToTable.add(assetInfo);
                        sdpAssetStatusManageUtil.updateIntegrateApplicationComputers(assetToTable);
                        SyMLogger.info(logger, sourceClass,sourceMethod,"AddOrupdate  Integratedapplicationcomputers Table entry while Sdp Licese Exceed/Exclude list ");
                    }catch(Exception ex){
                        SyMLogger.info(logger, sourceClass,sourceMethod,"Exception while Addorupdate  Integratedapplicationcomputers table,",ex);
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING,
                        "Exception in validating SDP managed computers after asset data posting", e);
                }
            }
            // Example: code 4007 on a diff post gives bDataPosted false and isFullScanNeeded true,
            // so neededFullScan is true and false is passed on, which starts a scan. Code 4000 or
            // 4010 leaves isFullScanNeeded false, so true is passed and no scan starts.
            boolean neededFullScan = !bDataPosted && isFullScanNeeded;
            handleSDPDataPostResponse(sdpResponse, !neededFullScan, isDiff, hsContentForPost);
        } catch (ConnectException cex) {
            bDataPosted = false;
            sdpODIntegrationUtil.addMETrackingDatapostSDPDC(5005);
            errorMessage = "SDP IS NOT REACHEABLE";
            SyMLogger.info(logger, sourceClass, sourceMethod, "SDP is not reachable");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while posting data", ex);
            errorMessage = ex.getMessage();
            bDataPosted = false;
        } finally {
            // The reader is closed here rather than inside the try, so it is released on every
            // path, and an error while closing is only logged.
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException closeEx) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Unable to close response reader", closeEx);
                }
            }
        }
      //Adding posting status
        if(!bDataPosted){
            JSONObject scanDetails = new JSONObject();
            scanDetails.put("RESPONSE", sdpResponse);
            scanDetails.put("POST_ERROR", errorMessage);
            SDPInvDataPopulator.getInstance().setSdpAccessLog(7, String.valueOf(hsContentForPost.get("computername") + "." + String.valueOf(hsContentForPost.get("domainName"))),
                String.valueOf(hsContentForPost.get("auditId")), isDiff.equalsIgnoreCase("yes") ? "DIFF_DATA" : "FULL_DATA", scanDetails.toString());
        }else{
            SDPInvDataPopulator.getInstance().setSdpAccessLog(6, String.valueOf(hsContentForPost.get("computername") + "." + String.valueOf(hsContentForPost.get("domainName"))),
                String.valueOf(hsContentForPost.get("auditId")), isDiff.equalsIgnoreCase("yes") ? "DIFF_DATA" : "FULL_DATA", null);
        }
        if (!bDataPosted){
            SDPInvDataProcessor.postStatus("Problem While Posting Asset Data", compName, domainName, customerID, bDataPosted, isDiffdata,isFullScanNeeded, resourceId);
            // On failure the map's xmlcontent entry is logged in full, not the xmlData argument.
            String sXMLContent=(String) hsContentForPost.get("xmlcontent");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Asset data posting failed XML-CONTENT : {0}", sXMLContent);
        }else{
            SDPInvDataProcessor.postStatus("Asset Data Posted Successfully", compName, domainName, customerID, bDataPosted, isDiffdata,isFullScanNeeded, resourceId);
        }
        return sdpResponse;
    }
    
    /**
     * Starts an on-demand scan only when bDataPosted is false and isDiff equals yes, ignoring
     * case. postDataToSDP passes !neededFullScan here, so the value is false only when a full scan
     * was asked for. The resourceid, auditId, technicianId and customerID values must parse as
     * longs.
     */
    @Override
    public void handleSDPDataPostResponse(String sdpResponse, boolean bDataPosted, String isDiff, HashMap hsContentForPost) {
        if (!bDataPosted && isDiff.equalsIgnoreCase("yes")) {
        	Long resourceID = Long.valueOf(String.valueOf(hsContentForPost.get("resourceid")));
            String domainName = (String)hsContentForPost.get("domainName");
            Long auditID = Long.valueOf(String.valueOf(hsContentForPost.get("auditId")));
            Long technicianId = Long.valueOf(String.valueOf(hsContentForPost.get("technicianId")));
            Long customerID = Long.valueOf(String.valueOf(hsContentForPost.get("customerID")));
            SDPInvDataPopulator.getInstance().initiateOndemandScan(resourceID, auditID, domainName, technicianId, customerID);
        }
    }
}
