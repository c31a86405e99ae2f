/*
 * Implements the system-manager service. It builds the page-load map for the home page, reads
 * computer details, gateway port settings, OS names and domain membership, and records a closed
 * banner message per login. showSystemManager gathers its entries from helper singletons, calls
 * the private getSettingsProp and getDisabledToolsList helpers, and changes message visibility as
 * a side effect. The API-facing methods wrap failures in a DCAPIException carrying HTTP 500, while
 * the lookup helpers log the error and fall back to a default value. Only the logger and
 * class-name fields are shared state.
 */
package com.me.dc.tools.systemmanager.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.toolsgateway.util.ToolsGatewayUtil;
import com.adventnet.sym.server.util.ModifyMCColumnTrimUtils;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.tools.factory.SystemManagerInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemManagerService implements SystemManagerInterface {
    /**
     * Class name passed to SyMLogger.error so that error entries name their source.
     */
    private static String sourceClass = SystemManagerService.class.getName();
    private static Logger logger = Logger.getLogger("SystemManagerLogger");

    /**
     * Builds the home-page map. Keys it may hold are isPMTools, isNioGatewayEnabled, portDetails,
     * nsMessageAlert, nsPortNumber, showFeatureBanner, disabledTools and serverRestartRequired.
     */
    @Override
    public Map showSystemManager(DCUser dcUser, Long cusID, Boolean showExport, boolean isHttpsMode) throws DCAPIException {
        Map pageDetails = new HashMap();

        String sourceMethod = "SystemManagerService::showTaskManager - ";

        logger.log(Level.INFO, "{0} Inside showSystemManager method", sourceMethod);

        // Any exception in this block, including from the trial click counter, discards the partly
        // built map and surfaces as a 500 DCAPIException.
        try {
            //evaluation stuffs
            ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers("Tools", "SystemManagerHomePage");

            Boolean isAdmin = dcUser.isAdminUser();
            pageDetails.put("isPMTools", Boolean.FALSE);
            Long loginId = dcUser.getLoginID();
            boolean isNioGatewayEnabled = LiveConnectUtil.getInstance().isNioGatewayEnabled();
            pageDetails.put("isNioGatewayEnabled", isNioGatewayEnabled);
            // Gateway port settings are added only when the NIO gateway is off; with it on, the
            // response has no portDetails key.
            if (!isNioGatewayEnabled) {
                pageDetails.put("portDetails", this.getSettingsProp());
            }

            String nsMessageAlert = DCApiFactoryProvider.getNotificationServiceAPI().getNSMessageAlerts();

            // The notification port is added only alongside an alert, so a response carries both
            // keys or neither.
            if (nsMessageAlert != null) {
                pageDetails.put("nsMessageAlert", nsMessageAlert);
                pageDetails.put("nsPortNumber", Integer.toString(DCApiFactoryProvider.getNotificationServiceAPI().getNSPort()));
            }

            boolean isShowFeatureBanner = false;

            String featureBannerParamVal = ToolsCommonUtil.getInstance().getToolsTechParamValue(loginId, "SHOW_TOOLS_FEATURE_BANNER");

            // An unset tech parameter counts as "true", so a user who never dismissed the banner
            // still sees it. For example, null with NIO off gives showFeatureBanner true, while
            // "false" or NIO on gives false.
            if (featureBannerParamVal == null) {
                featureBannerParamVal = "true";
            }

            if (!isNioGatewayEnabled && "true".equals(featureBannerParamVal)) {
                isShowFeatureBanner = true;
            }

            pageDetails.put("showFeatureBanner", isShowFeatureBanner);

            //page load api

            ModifyMCColumnTrimUtils.getInstance().globalViewTrim("showLiveToolsList");

            // cusID may be null, meaning all customers, and is forwarded unchanged to the
            // disabled-tools lookup.
            pageDetails.put("disabledTools", this.getDisabledToolsList(cusID, isAdmin));

            boolean isServerRestarted = ToolsCommonUtil.getInstance().isServerRestarted();

            // The flag is the inverse of isServerRestarted, so a server not yet restarted reports
            // serverRestartRequired true.
            if (!isServerRestarted) {
                pageDetails.put("serverRestartRequired", Boolean.TRUE);
            } else {
                pageDetails.put("serverRestartRequired", Boolean.FALSE);
            }

            ToolsCommonUtil.getInstance().showOrHideWSAlerts(isHttpsMode);
            boolean nsEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled();
            boolean nsCompEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSComponentEnabled();

            // Hiding first and unhiding only on a match makes visibility follow this call's state.
            // The message ends visible when an alert exists, or when the component is enabled
            // while the service itself is disabled.
            MessageProvider.getInstance().hideMessage("NS_MESSAGE");

            if (nsMessageAlert != null) {
                MessageProvider.getInstance().unhideMessage("NS_MESSAGE");
            } else if (nsCompEnabled && !nsEnabled) {
                MessageProvider.getInstance().unhideMessage("NS_MESSAGE");
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showSystemManager", "showSystemManager : Exception occurred - showSystemManager() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }

        return pageDetails;
    }

    /**
     * Stores "false" as the tech parameter named paramName for the given login, using the name
     * exactly as the controller passes it.
     */
    @Override
    public void closeBannnerMsg(Long loginID, String paramName) {
        ToolsCommonUtil.getInstance().setToolsTechParam(loginID, paramName, "false");
    }

    /**
     * The id is parsed inside the try block, so a non-numeric resourceID is logged and becomes a
     * 500 DCAPIException, just like any failure in the lookup.
     */
    @Override
    public Map getComputerDetails(String resourceID)throws DCAPIException {

        try {
            long resourceId = Long.valueOf(resourceID);
            return ToolsCommonUtil.getComputerDetails(resourceId);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getComputerDetails", "getComputerDetails : Exception occurred - getComputerDetails() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);

        }
    }

    /**
     * Reports gateway ports from LiveConnectUtil and their statuses from RDSUtil. On an error it
     * logs the exception and still returns the entries added before the failure, which may be
     * none.
     */
    private Map getSettingsProp() {
        Map settingsMap = new HashMap();

        try {
            int gwSSLPort = LiveConnectUtil.getInstance().getGatewaySecurePort();
            int gwNonSSLPort = LiveConnectUtil.getInstance().getGatewayNonSecurePort();
            settingsMap.put(SystemManagerConstants.GW_SECURE_PORT,  String.valueOf(gwSSLPort));
            settingsMap.put(SystemManagerConstants.GW_NON_SECURE_PORT, String.valueOf(gwNonSSLPort));
            int gwSSLPortStatus = RDSUtil.getInstance().getGatewaySecurePortStatus();
            settingsMap.put(SystemManagerConstants.GW_SECURE_PORT_STATUS,RDSUtil.getInstance().getGatewayPortStatusString(gwSSLPortStatus));
            int gwNonSSLPortStatus = Integer.valueOf(RDSUtil.getInstance().getGatewayNonSecurePortStatus());
            settingsMap.put(SystemManagerConstants.GW_NON_SECURE_PORT_STATUS, RDSUtil.getInstance().getGatewayPortStatusString(gwNonSSLPortStatus));
            HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
            Integer useSSLInt = (Integer) connDetailsHash.get(SystemManagerConstants.USE_SSL_CONN);
            Boolean useSsl = Boolean.FALSE;

            // SSL is on for any non-zero USE_SSL value and off for 0 or a missing entry; for
            // example, a value of 2 gives true here.
            if (useSSLInt != null) {
                if (useSSLInt == 0) {
                    useSsl = Boolean.FALSE;
                } else {
                    useSsl = Boolean.TRUE;
                }
            }

            settingsMap.put(SystemManagerConstants.USE_SSL_RESP,  useSsl);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "SystemManagerService::getSettingsProp -> Exception while getting setting properties", ex);
        }

        return settingsMap;
    }

    /**
     * Picks the gateway and web-client ports and their statuses for the caller's connection mode,
     * reading the ports from web-server settings rather than LiveConnectUtil. A missing or
     * non-numeric wss.port or ws.port makes Integer.valueOf throw, which ends in a 500
     * DCAPIException.
     */
    public Map getPortDetails(boolean isHttpsMode) throws DCAPIException {
        String natPort = null;
        boolean isMsp = false;
        Properties settingsProps = new Properties();
        int gwSslPort = 0;
        int gwNonSslPort = 0;
        Map resMap = new HashMap();

        try {
            Properties webSettingsProps = WebServerUtil.getWebServerSettings(false);
            gwSslPort = Integer.valueOf(webSettingsProps.getProperty(SystemManagerConstants.WSS_PORT));
            gwNonSslPort = Integer.valueOf(webSettingsProps.getProperty(SystemManagerConstants.WS_PORT));
            settingsProps.setProperty(SystemManagerConstants.GW_SECURE_PORT,  String.valueOf(gwSslPort));
            settingsProps.setProperty(SystemManagerConstants.GW_NON_SECURE_PORT, String.valueOf(gwNonSslPort));
            int gwSslPortStatus = RDSUtil.getInstance().getGatewaySecurePortStatus();
            settingsProps.setProperty(SystemManagerConstants.GW_SECURE_PORT_STATUS, RDSUtil.getInstance().getGatewayPortStatusString(gwSslPortStatus));
            settingsProps.setProperty(SystemManagerConstants.GW_SECURE_PORT_CODE, Integer.toString(gwSslPortStatus));
            int gwNonSslPortStatus = RDSUtil.getInstance().getGatewayNonSecurePortStatus();
            settingsProps.setProperty(SystemManagerConstants.GW_NON_SECURE_PORT_STATUS, RDSUtil.getInstance().getGatewayPortStatusString(gwNonSslPortStatus));
            settingsProps.setProperty(SystemManagerConstants.GW_NON_SECURE_PORT_CODE, Integer.toString(gwNonSslPortStatus));
            HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
            Integer useSslInt = (Integer) connDetailsHash.get(SystemManagerConstants.USE_SSL_CONN);
            boolean useSsl = false;

            if (useSslInt != null) {
                // Only a value of exactly 1 enables SSL here; 0, 2 or a missing entry all give
                // false.
                if (useSslInt == 1) {
                    useSsl = true;
                } else {
                    useSsl = false;
                }
            }

            settingsProps.setProperty(SystemManagerConstants.USE_SSL_RESP, Boolean.toString(useSsl));
            isMsp =CustomerInfoUtil.getInstance().isMSP();
            String gatewaySecurePort = settingsProps.getProperty(SystemManagerConstants.GW_SECURE_PORT);
            String gatewayNonSecurePort = settingsProps.getProperty(SystemManagerConstants.GW_NON_SECURE_PORT);
            String webClientPort;
            String gatewayPort;
            String  webClientPortStatus;
            String gwPortStatus;
            String wcStatusCode;
            String gwStatusCode;
            // When SSL use and HTTPS agree, both ports come from the same side. When they differ,
            // the gateway follows useSsl and the web client takes the other port. For example,
            // useSsl true over plain HTTP gives the secure port as gatewayPort and the non-secure
            // one as webClientPort, each with its own status and code.
            if (useSsl && isHttpsMode) {
                webClientPort = gatewaySecurePort;
                gatewayPort = gatewaySecurePort;
                gwPortStatus = webClientPortStatus = settingsProps.getProperty(SystemManagerConstants.GW_SECURE_PORT_STATUS);
                gwStatusCode = wcStatusCode = settingsProps.getProperty(SystemManagerConstants.GW_SECURE_PORT_CODE);
            } else if (!useSsl && !isHttpsMode) {
                webClientPort = gatewayNonSecurePort;
                gatewayPort = gatewayNonSecurePort;
                gwPortStatus = webClientPortStatus = settingsProps.getProperty(SystemManagerConstants.GW_NON_SECURE_PORT_STATUS);
                gwStatusCode = wcStatusCode = settingsProps.getProperty(SystemManagerConstants.GW_NON_SECURE_PORT_CODE);
            } else if (useSsl) {
                gatewayPort = gatewaySecurePort;
                webClientPort = gatewayNonSecurePort;
                gwPortStatus = settingsProps.getProperty(SystemManagerConstants.GW_SECURE_PORT_STATUS);
                webClientPortStatus = settingsProps.getProperty(SystemManagerConstants.GW_NON_SECURE_PORT_STATUS);
                gwStatusCode = settingsProps.getProperty(SystemManagerConstants.GW_SECURE_PORT_CODE);
                wcStatusCode = settingsProps.getProperty(SystemManagerConstants.GW_NON_SECURE_PORT_CODE);
            } else {
                // Reached only with useSsl false over HTTPS: the gateway uses the non-secure port
                // and the web client the secure one.
                gatewayPort = gatewayNonSecurePort;
                webClientPort = gatewaySecurePort;
                gwPortStatus = settingsProps.getProperty(SystemManagerConstants.GW_NON_SECURE_PORT_STATUS);
                webClientPortStatus = settingsProps.getProperty(SystemManagerConstants.GW_SECURE_PORT_STATUS);
                gwStatusCode = settingsProps.getProperty(SystemManagerConstants.GW_NON_SECURE_PORT_CODE);
                wcStatusCode = settingsProps.getProperty(SystemManagerConstants.GW_SECURE_PORT_CODE);
            }

            // The NAT port is added only when isMSP reports true and the request is HTTPS or SSL
            // is on, and then only if a NAT port is configured.
            if (isMsp && (isHttpsMode || useSsl)) {
                natPort = ToolsGatewayUtil.getInstance().getNatToolsGatewayPort();

                if (natPort != null) {
                    resMap.put(SystemManagerConstants.NAT_PORT,  natPort);
                }
            }

            if (gatewayPort != null) {
                resMap.put(SystemManagerConstants.GATEWAY_PORT,  gatewayPort);
            }

            resMap.put(SystemManagerConstants.WEBCLIENT_PORT,  webClientPort);
            resMap.put(SystemManagerConstants.GW_PORT_STATUS,  gwPortStatus);
            resMap.put(SystemManagerConstants.WC_PORT_STATUS,  webClientPortStatus);
            resMap.put(SystemManagerConstants.GW_STATUS_CODE,  gwStatusCode);
            resMap.put(SystemManagerConstants.WC_STATUS_CODE,  wcStatusCode);
            // useSsl is stored as a Boolean, while the ports, statuses and codes are strings.
            resMap.put(SystemManagerConstants.USE_SSL_RESP,  useSsl);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getPortDetails", "getPortDetails : Exception occurred - getPortDetails() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);

        }

        return resMap;
    }

    /**
     * Converts the stored disabled-tools JSON into client tool names. An entry counts only when
     * DISABLED_STATUS, read as text, parses as true ignoring case; unknown tool names are skipped
     * and duplicates are kept. For example, a disabled COMMAND_PROMPT adds commandPrompt, RCP and
     * Terminal. A JSONException from a malformed entry propagates to the caller.
     */
    private List<String> getDisabledToolsList(Long customerID, boolean isAdmin) throws JSONException {
        List<String> disabledTools = new ArrayList<String>();
        JSONArray disableJSONArray = ToolsCommonUtil.getInstance().getDisabledToolsList(customerID, isAdmin);
        for (int itr = 0; itr < disableJSONArray.length(); itr++) {
            JSONObject jsonObj = (JSONObject) disableJSONArray.get(itr);
            if (Boolean.parseBoolean(jsonObj.get("DISABLED_STATUS").toString())) {
                String tool = jsonObj.getString("DISABLED_TOOL");
                switch (tool) {
                    case "COMMAND_PROMPT":
                        disabledTools.add("commandPrompt");
                        disabledTools.add(SystemManagerConstants.Tools.RCP);
                        disabledTools.add(SystemManagerConstants.Tools.TERMINAL);
                        break;
                    case "FILE_MANAGER":
                        disabledTools.add("fileManager");
                        break;
                    case "COMPUTER_RENAME":
                        disabledTools.add("computerRename");
                        break;
                    default:
                        break;
                }
            }
        }

        return disabledTools;
    }

    /**
     * Returns "Windows" when no Computer row has the id or the lookup throws; otherwise it returns
     * the row's OS_NAME, which can itself be null.
     */
    public String getOSNameForResourceID(Long resourceID) {
        String osName = "Windows";

        try {
            Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, 0);
            DataObject dataObject = SyMUtil.getPersistence().get("Computer", criteria);

            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Computer");
                osName = (String) row.get("OS_NAME");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting getOSNameForResourceID details", ex);
        }

        return osName;
    }

    /**
     * Any exception from the domain lookup is logged, and the result then stays FALSE.
     */
    @Override
    public Boolean getIsDomainComputer(Long resourceID) {

        Boolean isDomainComp = Boolean.FALSE;

        try {
            isDomainComp = ToolsCommonUtil.getInstance().isDomainComputer(resourceID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting getIsDomainComputer details", ex);
        }

        return isDomainComp;
    }
}
