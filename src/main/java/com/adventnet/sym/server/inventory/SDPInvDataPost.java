/*
 * Sends asset inventory and scan-failure reports to the integrated service desk or asset-explorer
 * server. postXMLContent cleans and URL-encodes a computer's identifiers and picks an endpoint
 * through getAssetPostPath from the integration mode, MSP status and build number. It hands the
 * post to the factory-provided implementation and writes an access-log entry when posting fails.
 * postInvScanStatustoSDP maps an error code to a message and an optional help page, builds one
 * JSON entry per resource, and writes them either to the newer failure API with an auth token or
 * to the older error-reporting servlet. Instances hold no state beyond the logger and source name.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.sym.server.inventory.factory.InventoryFactoryProvider;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPInvDataPost {

    private final Logger logger = Logger.getLogger("SDPIntegrationLog");
    private final String sourceClass = "SDPInvDataPost";

    /**
     * Returns a new object on every call rather than a shared one.
     */
    public static SDPInvDataPost getInstance() {
        return new SDPInvDataPost();
    }

    /**
     * Returns true only when the delegate post returns without throwing. The map must hold an
     * "isDiff" value: without it, the outer handler catches the exception and false is returned
     * with no access-log entry.
     */
    public boolean postXMLContent(HashMap hsContentForPost) 
    {
        String sourceMethod = "postXMLContent";        
        Boolean bDataPosted = false;
        String isDiff = "";
        String errorMessage = "";
        String sAccountName = null;
        String sSiteName = null;
        String postPath = null;    
        String sdpResponse = null;
        try 
        {
            String sComputerName = (String)hsContentForPost.get("computername");
            sComputerName = new String(sComputerName.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            String sServiceTag = (String)hsContentForPost.get("servicetag");
            String sMacAddress = (String)hsContentForPost.get("macaddress");
            String sXMLContent = (String)hsContentForPost.get("xmlcontent");
            sSiteName = (String)hsContentForPost.get("remoteofficename");
            sAccountName = (String)hsContentForPost.get("customername");
            isDiff = (String)hsContentForPost.get("isDiff");
            String resourceId = (String)hsContentForPost.get("resourceid");
            if(isDiff.equalsIgnoreCase("yes")){
                String resourceID = (String)hsContentForPost.get("resourceid");
                String domainName = (String)hsContentForPost.get("domainName");
                String auditID = (String)hsContentForPost.get("auditId");
                String technicianId = (String)hsContentForPost.get("technicianId");
                String customerId = (String)hsContentForPost.get("customerID");
            }
            // Each identifier is trimmed and URL-encoded before use; the XML content is only
            // trimmed.
            if (sComputerName != null) {
                sComputerName = sComputerName.trim();
                sComputerName = URLEncoder.encode(sComputerName);
            }
            if (sServiceTag != null) {
                sServiceTag = sServiceTag.trim();
                sServiceTag = URLEncoder.encode(sServiceTag);
            }
            if (sMacAddress != null) {
                sMacAddress = sMacAddress.trim();
                sMacAddress = URLEncoder.encode(sMacAddress);
            }
            if (sXMLContent != null) {
                sXMLContent = sXMLContent.trim();
            }
            if (sAccountName != null) {
                sAccountName = sAccountName.trim();
                sAccountName = URLEncoder.encode(sAccountName);
            }
            if (sSiteName != null) {
                sSiteName = sSiteName.trim();
                sSiteName = URLEncoder.encode(sSiteName);
            }
            // buildno stays null in asset-explorer mode or when the stored build number is not
            // numeric. The parsed text is also put into the map under "buildno" for the delegate,
            // but only when it parses.
            boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
            Long buildno = null;
            if(!bAssetExplorerEnabled){
                String sdpBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
                try {
                    buildno = Long.parseLong(sdpBuildNumber);
                    hsContentForPost.put("buildno", sdpBuildNumber);
                } catch(Exception e){
                    logger.log(Level.INFO, "Exception while getting sdp build no" ,e);
                }
            }
           
            try 
            {
                postPath = "/discoveryServlet/WsDiscoveryServlet?computerName="+sComputerName
                        + "&serviceTag="+sServiceTag
                        + "&macAddress="+sMacAddress
                        + "&accountName="+sAccountName
                        + "&siteName="+sSiteName;
                 // The path actually posted to depends only on the build number and the resource
                 // id. It can be empty when no build rule matches.
                 postPath = getAssetPostPath(buildno,resourceId);
                 sdpResponse =  postDataToSDP(postPath, sXMLContent, sComputerName, hsContentForPost);               
                 // Only reached if the delegate returned; any exception leaves the flag false and
                 // keeps its message for the log entry.
                 bDataPosted = true;
            }
            catch(IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Error while posting data", ex);
                bDataPosted = false;
                errorMessage = ex.getMessage();
            }
            catch(Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Error while posting data", e);
                bDataPosted = false;        
                errorMessage = e.getMessage();
            }
          
            if(!bDataPosted) {
                JSONObject scanDetails = new JSONObject();
                scanDetails.put("SDP_POST_PATH", postPath);
                scanDetails.put("SDP_POST_ERROR", errorMessage);
                // The access-log entry uses type 8, names the host as "computername.domainName"
                // from the raw map (String.valueOf turns missing parts into "null"), and carries
                // the audit id, DIFF_DATA or FULL_DATA, and a JSON holding the path and error.
                SDPInvDataPopulator.getInstance().setSdpAccessLog(8, String.valueOf(hsContentForPost.get("computername")+ "." + String.valueOf(hsContentForPost.get("domainName"))), String.valueOf(hsContentForPost.get("auditId")), isDiff.equalsIgnoreCase("yes") ? "DIFF_DATA" : "FULL_DATA",scanDetails.toString());
            }        
        } catch(Exception e) {
             logger.log(Level.INFO, "Exception while postXMLContent" ,e);
        }
        return bDataPosted;
    }
    
    /**
     * Service desk without MSP: a build above 13001 gets the v3 scan-data API, 9303 to 11299 gets
     * the older discovery servlet, and anything else or null gets "". Under MSP, 13000 or above
     * gets the v3 API, so build 13000 maps to v3 under MSP but to "" otherwise. In asset-explorer
     * mode the v3 API needs that product's build above 6971. The resource id is appended without
     * encoding.
     */
    public String getAssetPostPath(Long buildno,String resourceId){
        String postPath = "";
        boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
        if(!bAssetExplorerEnabled){
             boolean isMSP= CustomerInfoUtil.getInstance().isMSP();
             if(!isMSP){
                if(buildno != null){
                    if(buildno > 13001){
                        postPath = "/api/v3/ScanDataServlet?action=postSuccessData&product_name=DESKTOPCENTRAL&machineId="+resourceId;
                    }else if(buildno > 9302 && buildno < 11300){
                        postPath = "/discoveryServlet/WsDiscoveryServlet?machineId="+resourceId;
                    }
                }
            }else{
                if(buildno != null && buildno >= 13000){
                    postPath = "/api/v3/ScanDataServlet?action=postSuccessData&product_name=DESKTOPCENTRAL&machineId="+resourceId;
                }
            }
            }else{  
            Long aeBuildNo =SdpRequestImpl.getInstance().getAEBuildNumber();
            if(aeBuildNo != null && aeBuildNo > 6971){
                postPath = "/api/v3/ScanDataServlet?action=postSuccessData&product_name=DESKTOPCENTRAL&machineId="+resourceId;               
            }
        }
        return postPath;
    }
    
    /**
     * Passes straight through to the factory-provided implementation; its exceptions reach
     * postXMLContent.
     */
    public String postDataToSDP(String postPath, String xmlData, String sComputerName, HashMap hsContentForPost) throws Exception {
        return InventoryFactoryProvider.getSDPInvDataPostObject().postDataToSDP(postPath, xmlData, sComputerName, hsContentForPost); 

    }

    /**
     * Does nothing unless service desk or asset-explorer mode is on and inventory integration is
     * also on. A non-numeric errorCode throws, the handler logs it, and nothing is posted.
     */
    public void postInvScanStatustoSDP(ArrayList<Long> resIds, Long auditId, String errorMessage, String errorCode) {
        String line = null;
        String error_kb = null;
        int error_Code = 0;
        try {
            String sdpBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
            boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
            boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
            boolean bServiceDeskAssetEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
            if((bServiceDeskEnabled || bAssetExplorerEnabled) && bServiceDeskAssetEnabled){
                if(errorCode != null){
                    // Code 4 is rewritten to 2003 with the scan time-out remark in English, so it
                    // gets the same help page as 2003. Codes 2008 and 2004 replace the message
                    // with fixed labels, and other codes keep the caller's message. For codes with
                    // no help page, error_kb stays null and is left out of each entry.
                    if(Integer.parseInt(errorCode) == 4){
                       errorCode = String.valueOf(2003);
                       errorMessage = I18NUtil.transformRemarksInEnglish("dc.inventory.remark.db.scannin_time_out", null);
                    }
                    error_Code = Integer.valueOf(errorCode);
                    if((error_Code == 2003) || (error_Code == 2002)){
                       error_kb = "https://www.manageengine.com/products/desktop-central/inventory_scanning_failure.html";
                    }else if((error_Code == 2008) || (error_Code == 2004)){
                       error_kb = " https://www.manageengine.com/products/desktop-central/inventory_asset_scan_locked.html";
                       if(error_Code == 2008){
                           errorMessage =  "WMI_CONNECTION_ERROR";
                       }else{
                           errorMessage =  "LOCK_ERROR";
                       }
                      }else if((error_Code == 2007) ){
                       error_kb = "https://www.manageengine.com/products/desktop-central/agent_installation_failure_path.html";
                   }else if(error_Code == 2006){
                       error_kb = "https://www.manageengine.com/products/desktop-central/patch_scanning_SCB.html";
                     }
               }
               JSONArray responseArray = new JSONArray();
                // Each resource costs one lookup for its FQDN and one access-log entry. Every
                // entry shares the same code, message, help page and audit id. An empty list still
                // posts an empty array.
                for(Long resId : resIds){
                    String fqdnName = (String)DBUtil.getValueFromDB("ManagedComputer", "RESOURCE_ID", resId, "FQDN_NAME");
                    HashMap hsContentForPost = new HashMap();
                    hsContentForPost.put("computername", fqdnName);
                    hsContentForPost.put("errorMessage", errorMessage);
                    SolutionUtil.getInstance().doAccessLogEntriesforScanFailure(hsContentForPost);
                    JSONObject response = new JSONObject();
                    response.put("error_code", errorCode);
                    response.put("error_message", errorMessage);
                    if(error_kb != null){
                        response.put("error_kb", error_kb);
                    }
                    response.put("workstation_name", fqdnName);
                    response.put("workstation_id", resId);
                    response.put("jobId", auditId);
                    responseArray.put(response);
             }
            Long buildno = null;
            // The service desk build number is parsed only in service desk mode. If it is then null
            // or non-numeric, this throws and nothing is posted.
            if (bServiceDeskEnabled) {
                buildno = Long.parseLong(sdpBuildNumber);
            }
            // The asset-explorer build number is fetched only in that mode; otherwise it stays
            // null and that branch of the test below is false.
            Long aeBuildNo = bAssetExplorerEnabled ? SdpRequestImpl.getInstance().getAEBuildNumber() : null;
            JSONObject dcInventoryResponse = new JSONObject();
            dcInventoryResponse.put("product_name", "DESKTOPCENTRAL");      
            URLConnection conn = null;
            SyMLogger.info(logger, sourceClass,"cd", "############### Posting data completed for "+dcInventoryResponse.toString()+" ###################");
            // The service desk check compares the number parsed from getSDPBuildNumber, the
            // asset-explorer check its own build number. The newer endpoint
            // also gets an auth token; the older servlet does not.
            if((bServiceDeskEnabled && sdpBuildNumber!=null && buildno > 13001) || (bAssetExplorerEnabled && aeBuildNo != null && aeBuildNo > 6971)){
                String url = "/api/v3/ScanDataServlet?action=postFailureData&product_name=DESKTOPCENTRAL";
                conn = SDPNotificationUtil.getInstance().createSDPURLConnection(url, "application/json", true, true, true);
                String authenticationKey = "";
                // When both modes are on, the asset-explorer key is read second and overrides the
                // service-desk key. The stored key goes through Encoder.convertFromBase before
                // being sent, and a null key means no header is set.
                if (bServiceDeskEnabled) {
                    authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
                } 
                if (bAssetExplorerEnabled) {
                    authenticationKey = SolutionUtil.getInstance().getServerSettings("AssetExplorer").getProperty("AUTHENDICATION_KEY");
                }
                if(authenticationKey != null) {
                    conn.setRequestProperty("AUTHTOKEN", Encoder.convertFromBase(authenticationKey));
                }
            }else{
                String url = "/AssetErrorReportingServlet";
                 conn = SDPNotificationUtil.getInstance().createSDPURLConnection(url, "application/json", true, true, true);
            }
            // The array is attached only after the endpoint is chosen, so the body is the fixed
            // product_name plus failed_asset_info.
            dcInventoryResponse.put("failed_asset_info",responseArray);           
            // The body is written and flushed before the response stream is opened. The whole
            // response is read and only logged, not checked, and try-with-resources closes the
            // reader and writer.
            try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
            osw.write(dcInventoryResponse.toString());
            osw.flush();
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuffer strbuff = new StringBuffer();          
            while ((line = rd.readLine()) != null) {
                   strbuff.append(line);
            }
            SyMLogger.info(logger, sourceClass,"Error posting", "############### Response form SDP "+strbuff.toString()+" ###################");      
            }
            }
            }
        }catch(Exception e){        
           logger.log(Level.SEVERE,"Exception while posting the desktop central inventory failed status status to Servicedesk plus " ,e);
           
        }
    }
}
