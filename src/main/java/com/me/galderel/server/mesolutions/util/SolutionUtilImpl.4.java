package com.me.galderel.server.mesolutions.util;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.SDPIntegrationDBUtil;
import com.me.dc.integration.core.siem.dccore.SIEMIntegrationCoreService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.integration.constants.IntegrationUtilConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.notification.PAMNotificationUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.onpremise.server.sdp.DCCredentialHandler;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import org.json.JSONArray;

/**
 * Supplies the on-premise helpdesk integration behaviour for certificates, server settings,
 * enabling and disabling integrations, and agent settings.
 */
public class SolutionUtilImpl extends SolutionUtil implements SdpRequestConstants, SolutionUtilAPI {

    /**
     * Refreshes the stored SDP certificate type for the integrated helpdesk app. Any exception is
     * logged and yields null.
     */
    @Override
    public String sdpKeystoreHandling() {
        String certificateType = null;
        try {
            boolean isProbe = SyMUtil.isProbeServer();
            String connectionStatus = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("connectionStatus");
            boolean isPkixException = connectionStatus != null && connectionStatus.equalsIgnoreCase(IntegrationUtilConstants.PKIX_EXCEPTION_ERROR_CODE.toString());
            boolean isSdpIntegrated = isIntegrationMode();
            boolean isAeIntegrated = isAEIntegrationMode();
            // HelpDesk settings win when both HelpDesk and AssetExplorer are integrated.
            if(isSdpIntegrated || isAeIntegrated) {
                String appName = isSdpIntegrated ? "HelpDesk" : "AssetExplorer";
                Properties props = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings(appName);
                if(props != null && !props.isEmpty()) {
                    String protocol = props.getProperty("PROTOCOL");
                    // A missing PROTOCOL throws here. The outer catch logs it and the method
                    // returns null, as it does for a missing or non-numeric PORT.
                    if(protocol.equalsIgnoreCase("https") && !isProbe){
                        String sdpCertTypeInDB = getIntegrationParamsValue("SDPCertificateType");
                        // The certificate is fetched again only when no type has been stored yet
                        // or the last connection failed with a PKIX error. Otherwise the stored
                        // type stands and this method returns null.
                        if (sdpCertTypeInDB == null || sdpCertTypeInDB.isEmpty() || isPkixException ) {
                            // Truncate the SDP keystore before fetching the certificate again
                            OutputStream out = (OutputStream) ApiFactoryProvider.getFileAccessAPI()
                                                                                .getOutputStream(SDP_KEYSTORE_PATH).get("outputstream");
                            // Opening the output stream and closing it at once leaves the keystore
                            // empty. The fetch below then starts from an empty file.
                            out.close();
                            certificateType = sdpKeystoreHandling(props.getProperty("SERVER"), Integer.valueOf(props.getProperty("PORT")));
                            // Reset the connection status once the certificate is fetched after a PKIX failure
                            if (certificateType != null && isPkixException ) {
                               // The status is reset only when the certificate was fetched because
                               // of a PKIX failure. A fetch made only because no type was stored
                               // leaves the status as it is.
                               ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", "0", "connectionModified", false);
                            }
                        }
                    }
                }
               
            }
            else {
                logger.log(Level.INFO, "Skip SDP KeystoreHandling due to integration with AE and SDP not enabled");
            }

        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while SDPKeystoreHandling ", e);
        }
        return certificateType;
    }
   
    @Override
    public String sdpKeystoreHandling(String host, Integer port) {
        String certificateType = getSDPCertificateType(host, port, null);
        // Probe servers and empty results never touch the keystore or the stored type. The fetched
        // value is still returned.
        if (certificateType != null && !certificateType.isEmpty() && !SyMUtil.isProbeServer()) {
            logger.log(Level.INFO, "Entering in the Certification Type Saving");
            // A CA type leaves no keystore file behind. If the delete fails, this is only logged
            // and the type is still saved.
            if (certificateType.equalsIgnoreCase("CA")) {
                logger.log(Level.INFO, "SDPCertType is CA hence delete the exisiting Keystore File");
                try {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(SDP_KEYSTORE_PATH);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception while removing the sdp keystore certificate");
                }
            }
            updateIntegrationParameter("SDPCertificateType", certificateType);
        }
        return certificateType;
    }
	
	/**
	 * Each entry keeps displayName before value because LinkedHashMap preserves insertion order.
	 */
	private void addCertDetails(String displayNamedata, List listStruct, List certDetails) 
    {
        String displayNameStr = "displayName";
        String valueStr = "value";
        LinkedHashMap<String, Object> mapStruct = new LinkedHashMap<String, Object>();
        mapStruct.put(displayNameStr, displayNamedata);
        mapStruct.put(valueStr, listStruct);
        certDetails.add(mapStruct);
    }
    
    private void issuedDataStruct(X509Certificate cert, LinkedList listStruct, boolean isIssuedTo)
    {
        String displayNameStr = "displayName";
        String valueStr = "value";
        Iterator<String> orgDetails;
        if(isIssuedTo){
            orgDetails = Arrays.stream(cert.getSubjectX500Principal().getName().split(",")).iterator();
        }else{
            orgDetails = Arrays.stream(cert.getIssuerX500Principal().getName().split(",")).iterator();
        }

        while (orgDetails.hasNext()) {
            String orgData = orgDetails.next();
            LinkedHashMap<String, String> issuedDetail = new LinkedHashMap<String, String>();

            String displayData, valueData;

            // getName() gives the RFC 2253 form with no space after commas. For example,
            // "CN=a,OU=b,O=c,C=IN" yields entries for a, b and c in that order, and C is dropped.
            // CN is tested first, so a part naming CN is never classed as O or OU.
            if (orgData.contains("CN=")) {
                displayData = "Common Name (CN)";
                valueData = orgData.replace("CN=", "");
            } else if (orgData.contains("O=")) {
                displayData = "Organization (O)";
                valueData = orgData.replace("O=", "");
            } else if (orgData.contains("OU=")) {
                displayData = "Organization Unit (OU)";
                valueData = orgData.replace("OU=", "");
            } else {
                continue;
            }

            issuedDetail.put(displayNameStr, displayData);
            issuedDetail.put(valueStr, valueData);
            listStruct.add(issuedDetail);
        }
    }
    
    /**
     * Maps a JCA signature algorithm name to its digest name. Matching is case-sensitive; any
     * other name throws IllegalArgumentException, and null throws NullPointerException.
     */
    private String getAlgorithmUsed(String algorithmUsed){
        switch (algorithmUsed) {
            case "SHA1withRSA":
            case "SHA1withDSA":
            case "SHA1withECDSA":
            return "SHA-1";

            case "SHA256withRSA":
            case "SHA256withDSA":
            case "SHA256withECDSA":
            return "SHA-256";

            case "SHA384withRSA":
            case "SHA384withDSA":
            case "SHA384withECDSA":
            return "SHA-384";

            case "SHA512withRSA":
            case "SHA512withDSA":
            case "SHA512withECDSA":
            return "SHA-512";

            case "MD5withRSA":
            return "MD5";
            
            default:
            throw new IllegalArgumentException("Unsupported signature algorithm: " + algorithmUsed);
        }
        
    }

    @Override
    public void deleteIntegKeystoreFile() {
        File file = new File(SDP_KEYSTORE_PATH);
        // An empty keystore file is left in place. The result of delete() is ignored.
        if(file.exists() && file.length() != 0){
            file.delete();
        }
    }

    @Override
    public void deleteIntegKeystoreFile(String productName) {
        File file = null;
        // Only "PAM" maps to a keystore path; any other name deletes nothing. A null productName
        // throws.
        if (productName.equalsIgnoreCase("PAM")) {
            file = new File(PAMNotificationUtil.PAM_KEYSTORE_PATH);
        }
        if (file != null && file.exists() && file.length() != 0) {
            file.delete();
        }
    }
    
    @Override
    public long getSDPNewCustomerData(Long loginID, boolean fromRC){
        Long sdpUserStatus = -1L;
		String isOldSDPCustomer = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("isOldSDPCustomer");
		// Calls not from RC are always evaluated. Calls from RC are evaluated only in inventory
		// integration mode for customers not flagged as old SDP customers; a missing flag counts
		// as not old.
		if(!fromRC || (com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isInvIntegrationMode() && (isOldSDPCustomer == null || isOldSDPCustomer.equalsIgnoreCase("false")))){
			boolean bServiceDeskEnabled  = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isIntegrationMode();
			boolean bAssetExplorerEnabled = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isAEIntegrationMode();
			if(bServiceDeskEnabled){
				sdpUserStatus = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getSDPUserStatus(loginID,"HelpDesk");
			}
			// When both apps are integrated, the AssetExplorer status overwrites the HelpDesk one.
			// When neither is, -1 is returned.
			if(bAssetExplorerEnabled){
				sdpUserStatus = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getSDPUserStatus(loginID,"AssetExplorer");
			}
		}
        return sdpUserStatus;
    }
    
    @Override
    public int getSDPODAssetLimt() {
        return 0;
    }

    @Override
    public void sdpModifyCredentialHandler() {
        if (com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParams("SDP_PLUGIN_ENABLED")){
            DCCredentialHandler.init();
        }
    } 

    @Override
    public Properties constructServerProps(String appName, Map appServerdetails) throws Exception {
        Properties serverProps = new Properties();
        if (appServerdetails != null) {
            if (!appServerdetails.containsKey("serverURL")) {
                String displayAppName = "ServiceDesk Plus";
                if (appName.equalsIgnoreCase("AssetExplorer")) {
                    displayAppName = "AssetExplorer";
                } else if (appName.equalsIgnoreCase("HelpDeskOD")) {
                    displayAppName = "ServiceDesk Plus On-Demand";
                }
                // A missing serverURL is rejected with a 400 that names the app being configured.
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Invalid_Server_Detail", new Object[] { displayAppName }));
            }
            String serverUrl = (String) appServerdetails.get("serverURL");
            URL url = new URL(serverUrl);
            serverProps.put("serverProtocol", url.getProtocol());
            serverProps.put("serverName", url.getHost());
            serverProps.put("serverPort", url.getPort() > 0 ? String.valueOf(url.getPort()) : "443");
        }
        // Past this point appServerdetails is read without a null check, so callers must pass a
        // map even though the URL block allows null.
        if(appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("AssetExplorer")){
            Boolean isTrustedConnection = (Boolean) appServerdetails.get("isTrustedConnection");
            // A missing isTrustedConnection flag is stored as false.
            serverProps.put("isTrustedConnection", isTrustedConnection!=null && isTrustedConnection);
        }
        if (appName.equalsIgnoreCase("HelpDesk")) {
            serverProps.put("sdpAuthKey", Encoder.convertToNewBase((String) appServerdetails.get("authKey")));
        } else if (appName.equalsIgnoreCase("HelpDeskOD")) {
            // HelpDeskOD stores an empty auth key. Apps other than the three named here get no
            // sdpAuthKey entry at all.
            serverProps.put("sdpAuthKey", "");
        } else if (appName.equalsIgnoreCase("AssetExplorer")) {
            serverProps.put("sdpAuthKey", Encoder.convertToNewBase((String) appServerdetails.get("authKey")));
        }
        Boolean isenabled = (Boolean) appServerdetails.get("isEnabled");
        String isEnabled = "false";
        // isEnabled and isShowLeftTree are unboxed, so both keys must be present in
        // appServerdetails.
        if (isenabled) {
            isEnabled = "true";
        }
        serverProps.put("sdpEnabled", isEnabled);
        // Properties rejects null values, so installationType must be present as well.
        serverProps.put("installationType", (String) appServerdetails.get("installationType"));
        Boolean isShowLeftTree = (Boolean) appServerdetails.get("isShowLeftTree");
        String isShowLeftTreeStr = "false";
        if (isShowLeftTree) {
            isShowLeftTreeStr = "true";
        }
        serverProps.put("isShowLeftTree", isShowLeftTreeStr);
        
        
        return serverProps;
    }

    @Override
    public Hashtable enableIntegration(String appName, Map appServerdetails, HttpServletRequest request, Long customerID) throws DCAPIException {
        if (appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("HelpDeskOD") || appName.equalsIgnoreCase("AssetExplorer")) {
            // Apps other than the three helpdesk apps get null, not a result table.
            return SDPIntegrationDBUtil.getInstance().checkHelpdeskServerConnection(appName, appServerdetails, request, customerID);
        }

        return null;
    }

    @Override
    public String disableIntegration(DCUser dcUser, Long customerID, Map appServerdetails, String appName) {
        String status = "success";
        if (appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("HelpDeskOD") || appName.equalsIgnoreCase("AssetExplorer") || appName.equalsIgnoreCase("ServiceNow")) {
            // Users of all three helpdesk apps are changed whichever app is being disabled,
            // ServiceNow included.
            Long appId = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegratedApplicationId("HelpDeskOD");
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().changeIntegratedUsers(appId);
            appId = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegratedApplicationId("HelpDesk");
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().changeIntegratedUsers(appId);
            appId = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegratedApplicationId("AssetExplorer");
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().changeIntegratedUsers(appId);
            // Without a consentList, only the integrated users are changed. Nothing is disabled
            // and "success" is returned.
            if (appServerdetails.containsKey("consentList")) {
                ArrayList consentDetail = (ArrayList) appServerdetails.get("consentList");
                JSONArray jsArray = new JSONArray(consentDetail);
                String consentDetails = jsArray.toString();
                SDPIntegrationDBUtil sdpIntegrationDBUtil = SDPIntegrationDBUtil.getInstance();
                if (appName.equalsIgnoreCase("HelpDesk")) {
                    status = sdpIntegrationDBUtil.disableHelpdeskIntegration(appName, consentDetails, customerID, dcUser.getLoginID());
                } else if (appName.equalsIgnoreCase("HelpDeskOD")) {
                    status = sdpIntegrationDBUtil.disableHelpdeskIntegration(appName, consentDetails, customerID, dcUser.getLoginID());
                } else if (appName.equalsIgnoreCase("AssetExplorer")) {
                    status = sdpIntegrationDBUtil.disableHelpdeskIntegration(appName, consentDetails, customerID, dcUser.getLoginID());
                } else if (appName.equalsIgnoreCase("ServiceNow")) {
                    status = IntegrationDBUtil.getInstance().disableServicenow(dcUser.getLoginID(), customerID, consentDetails);
                }
                if (appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("AssetExplorer")) {
                    // Each step overwrites status, so the value returned reflects only the last
                    // step that ran.
                    status = sdpIntegrationDBUtil.deleteUserMappingTable();
                    CacheAccess.getStringImpl().ServerCache.key("helpDeskBaseURLForConnection").remove();

                    if (!SyMUtil.isProbeServerOP()) {
                        com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().deleteIntegrationParameter("connectionStatus");
                        com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().deleteIntegrationParameter("connectionModified");
                    }
                    logger.log(Level.INFO, "delete UserMappingTable Status ", status);
                    // Table cleanup and scheduler removal run only on a server that is neither a
                    // summary nor a probe server.
                    if (!SyMUtil.isSummaryServerOP() && !SyMUtil.isProbeServerOP()) {
                        status = sdpIntegrationDBUtil.deleteIntegApplicationComputerTable();
                        logger.log(Level.INFO, "delete IntegApplicationComputer Status ", status);
                        status = sdpIntegrationDBUtil.deleteSdpAssetStateTable();
                        logger.log(Level.INFO, "delete SDPASSETSTATE Status ", status);
                        ApiFactoryProvider.getSchedulerAPI().removeScheduler("RemoveUnmanagedSDPAssetScheduler");
                    }
                }
            }
        } else if (appName.equalsIgnoreCase("Jira")) {
            status = IntegrationDBUtil.getInstance().disableJiraSettings(customerID, dcUser.getLoginID());
        } else if (appName.equalsIgnoreCase("ELA")) {
            try {
                return SIEMIntegrationCoreService.disableSIEMSettings(dcUser, customerID, appServerdetails, appName);
            } catch (Exception e) {
                logger.severe(e.getMessage());
                // Any failure while disabling ELA settings is reported as "FAILURE" instead of
                // being thrown.
                return "FAILURE";
            }
        }
        // App names that match no branch fall through and return "success".
        return status;
    }

    @Override
    public boolean MultipleAppAccountAPIExplorer() {
        return true;
    }

    @Override
    public boolean isUnifiedAgentWithBuildNo() {
        return com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isBundledIntegration();
    }
    
    @Override
    public boolean isAPIExplorerEnabled() {
        return true;
    }  

    @Override
    public void setAgentIntegrationSettings(boolean invScan) {
        Long[] customers = null;
        // MSP setups apply the settings to every customer, and other setups apply them only to the
        // default customer.
        if(CustomerInfoUtil.getInstance().isMSP()){
            try{
                customers = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            }catch(SyMException e){
                logger.log(Level.SEVERE, "Error in getCustomerIdsFromDB()", e);
            }
        }else{
            Long customerID= CustomerInfoUtil.getInstance().getDefaultCustomer();
            customers = new Long[1];
            customers[0] = customerID;
        }
        for(Long customerID : customers){
            Properties postInstallProps = new Properties();
            postInstallProps.setProperty("INVENTORY_SCAN", String.valueOf(invScan));
            postInstallProps.put("CUSTOMER_ID", customerID);
            try {
                // If this step throws SyMException, the rest of the work for this customer is
                // skipped and the loop moves on to the next customer.
                AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postInstallProps);
                Row rcIdleSession= RDSUtil.getInstance().getIdleSessionDetailRow(customerID);
                // Idle session defaults are written only when the customer has no row yet, so
                // existing settings are never overwritten.
                if (rcIdleSession == null) {
                    Properties idleTimeOutProps = new Properties();
                    try {
                        idleTimeOutProps.put("IS_IDLE_SESSION_TIMEOUT", 1);
                        idleTimeOutProps.put("IDLE_TIMEOUT", 5);
                        idleTimeOutProps.put("TIMEOUT_ACTION", 0);
                        RDSUtil.getInstance().updateRCIdleSessionSettings(customerID, idleTimeOutProps);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while populating default idle session time out for remote control for the customer: {0} - {1}", new Object[] {customerID, e});
                    }
                }
                Properties agentSettings=null;
                try{
                    agentSettings = AgentSettingsUtil.getAgentSettings(customerID);
                    if(agentSettings!=null){
                        agentSettings.put("CUSTOMER_ID", customerID);
                        if(invScan){
                            agentSettings.setProperty("SHOW_INV_MENU", "true");
                        }else{
                            agentSettings.setProperty("SHOW_INV_MENU", "false");
                        }
                    }
                    AgentSettingsUtil.addOrUpdateAgentSettings(agentSettings);
                    // Regeneration comes after the settings are saved and is skipped if saving
                    // throws SyMException.
                    new AgentUtil().regenerateAgents(customerID);
                }catch(SyMException e){
                     logger.log(Level.SEVERE, "Exception while populating AgentSettings for Point Product Scan: ", e);
                }
            } catch (SyMException sye) {
                logger.log(Level.SEVERE, "Error in addOrUpdateAgentPostInstSettings", sye);
            }
        }
    }
}
