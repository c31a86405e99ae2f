/*
 * Answers integration questions and keeps connection-status values, all backed by the
 * integration-parameter store reached through SolutionUtil. A product check maps a fixed name to
 * one stored flag or setting, and the "any" name combines the other checks recursively. Connection
 * status works as a pair of calls: the update method writes a status code and stamps or removes a
 * timestamp parameter, but only when the code changes. The details method reads that code back: an
 * absent or zero code means connected, and any other code produces an error map whose message
 * comes from the shared code-to-text lookup. A separate method builds an HTML mail fragment
 * linking help pages for the products that are enabled.
 */
package com.me.galderel.server.integration;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.IntegrationUtil;
import com.me.devicemanagement.framework.server.integration.IntegrationUtilAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationUtilImpl implements IntegrationUtilAPI {
    private Logger logger = Logger.getLogger("IntegrationService");

    @Override
    public boolean isProductIntegrated(final String productName) {
        Boolean status = false;
        // A name matching no case leaves the status at false. A null name throws
        // NullPointerException, because a switch on a String dereferences it.
        switch (productName) {
            case "JiraServer":
                // Both installation-type cases compare the same stored value, so at most one of
                // them can be true at a time.
                status = IntegrationDBUtil.getInstance().getJiraInstallationType().equals("server");
                break;

            case "JiraCloud":
                status = IntegrationDBUtil.getInstance().getJiraInstallationType().equals("cloud");
                break;

            case "Zendesk":
                status = SolutionUtil.getInstance().getIntegrationParams("Zendesk_Plugin_Enabled");
                break;

            case "ServiceNow":
                final Properties serviceNowProperties = IntegrationDBUtil.getInstance().getServiceNowCredentials();
                // The empty and null checks run before the cast, so a missing IS_ENABLED entry
                // gives false instead of failing on unboxing.
                status = (!serviceNowProperties.isEmpty() && (serviceNowProperties.get("IS_ENABLED")) != null && (Boolean) serviceNowProperties.get("IS_ENABLED"));
                break;

            case "FreshService":
                status = SolutionUtil.getInstance().getIntegrationParams("Freshservice_Plugin_Enabled");
                break;

            case "ServiceDeskPlus":
                status = SolutionUtil.getInstance().isIntegrationMode();
                break;

            case "ServiceDeskPlusOnDemand":
                status = SolutionUtil.getInstance().isSDPODIntegrationMode();
                break;

            case "AssetExplorer":
                status = SolutionUtil.getInstance().isAEIntegrationMode();
                break;

            case "PrivilegedAccessManagement":
                status = SolutionUtil.getInstance().getIntegrationParams("PAM_Integration_Enabled");
                break;

            case "any":
                // Covers eight of the names handled above and stops at the first one that returns
                // true.
                status = (isProductIntegrated("JiraServer") || isProductIntegrated("JiraCloud") || isProductIntegrated("Zendesk") || isProductIntegrated("ServiceNow") || isProductIntegrated("ServiceDeskPlus")
                        || isProductIntegrated("ServiceDeskPlusOnDemand") || isProductIntegrated("AssetExplorer") || isProductIntegrated("PrivilegedAccessManagement"));
                break;

        }
        return status;
    }

    /**
     * Returns a single space when nothing is integrated, when no enabled product has a help link,
     * or when collecting the status list fails.
     */
    @Override
    public String getHttpsEnforcementMailContentOfIntegratedProducts() {
        final StringBuffer productList = new StringBuffer();
        String mailContent = " ";
        try {
            Hashtable<String, Boolean> integrationList = IntegrationUtil.getIntegrationStatusList();
            // The URL table is only built once at least one status is true. Otherwise mailContent
            // keeps its single-space default.
            if (!integrationList.isEmpty() && integrationList.values().contains(true)) {
                Hashtable<String, String> urlList = getMigrationURLs();
                productList.append(I18N.getMsg("dc.admin.securitySettings.mail.integration.body"));
                // Records where the intro text ends, so the check below can tell whether any link
                // was actually appended after it.
                final int introLength = productList.length();
                // Hashtable iteration order is not defined, so the order of links in the mail is
                // not fixed.
                for (Object key : integrationList.keySet()) {
                    // A product is linked only when it is enabled and also has an entry in the
                    // help-link table. Enabled statuses without a link are skipped silently.
                    if (Boolean.parseBoolean(integrationList.get(key).toString()) && (urlList.containsKey(key))) {
                        String productName = key.toString();
                        // Removes the leading "is" and the trailing "Enabled" from the key. For
                        // example, "isZendeskEnabled" (16 characters) becomes substring(2, 9),
                        // which is "Zendesk".
                        productName = productName.substring(2, productName.length() - 7);
                        productList.append("<a target=\"_blank\" href=\"" + urlList.get(key).toString() + "\">" + productName + "</a>, ");
                    }
                }
                if (productList.length() > introLength) {
                    String tempRemove = productList.toString();
                    // Drops the trailing ", " left by the last appended link, then closes the
                    // sentence with a period.
                    mailContent = tempRemove.substring(0, tempRemove.length() - 2);
                    mailContent = mailContent + ".";
                }
            }
        } catch (Exception e) {
            // Logs to the security logger, not to this class's logger, and falls through to return
            // the single space.
            Logger.getLogger("SecurityLogger").log(Level.WARNING, "Caught exception while collecting the integration product status list!", e);
        }
        return mailContent;
    }

    /**
     * Builds a new table on every call. Its keys must match the status-list keys exactly, since
     * the mail builder looks them up by equality.
     */
    private Hashtable<String, String> getMigrationURLs() {
        final Hashtable<String, String> urlList = new Hashtable();
        urlList.put("isServiceNowEnabled", "https://www.vendor.example/products/desktop-central/servicenow-intergration-using-dc-plug-in-app.html");
        urlList.put("isJiraEnabled", "https://www.vendor.example/products/desktop-central/jira-integration.html");
        urlList.put("isSpiceWorkEnabled", "https://www.vendor.example/products/desktop-central/configure-dc-spiceworks-plugin.html");
        urlList.put("isAnalyticPlusEnabled", "https://www.vendor.example/analytics-plus/help/desktop-central-integration.html#setup");
        urlList.put("isServiceDeskPlusEnabled", "https://www.vendor.example/products/desktop-central/help/configuring_desktop_central/dc-sdp-integration-steps.html");
        urlList.put("isAssetExplorerEnabled", "https://www.vendor.example/products/desktop-central/help/configuring_desktop_central/integrating_with_asset_explorer.html");
        urlList.put("isServiceDeskPlusODEnabled", "https://www.vendor.example/products/desktop-central/help/configuring_desktop_central/integrating_with_servicedesk_plus_on_demand.html");
        urlList.put("isZendeskEnabled", "https://www.vendor.example/products/desktop-central/zendesk-integration.html");
        return urlList;
    }

    @Override
    public HashMap<String, String> getConnectionDetails(String appName) {
        logger.log(Level.INFO,"getConnectionDetails() of appName : {0}",appName);
        HashMap<String, String> response = new HashMap<>();
        String connectionStatus = SolutionUtil.getInstance().getIntegrationParamsValue("connectionStatus");
        long connectionStatusCode = Long.parseLong("0");
        // A null or empty stored value keeps the code at 0, which is reported as connected. A
        // non-numeric value makes Long.parseLong throw NumberFormatException, and nothing here
        // catches it.
        if (connectionStatus != null && !connectionStatus.isEmpty()) {
            connectionStatusCode = Long.parseLong(connectionStatus);
        }

        if (connectionStatusCode == Long.parseLong("0")) {
            response.put("connectionStatus", Boolean.TRUE.toString());
        }
        //failure case
        else {
            response.put("connectionStatus", Boolean.FALSE.toString());
            // Stores the raw stored string, not the parsed number.
            response.put("errorCode", connectionStatus);
            String connectionFailedTime = SolutionUtil.getInstance().getIntegrationParamsValue("connectionModified");
            if (connectionFailedTime != null) {
                response.put("connectionModified", connectionFailedTime);
            }
            // This call must follow the "false" put above, because for an unauthorized-key code it
            // overwrites connectionStatus with "true" in this same map.
            String errorDescMessage = getErrorDescMessage(connectionStatusCode, appName, response);
            response.put("errorMessage", errorDescMessage);
        }

        return response;
    }

    /**
     * Returns an empty string for any code not listed. The response map is changed only in the
     * unauthorized-key branch.
     */
    public String getErrorDescMessage(Long connectionStatusCode, String appName, HashMap response) {
        String errorDescMessage = "";
        if (connectionStatusCode.equals(DCAPIErrorCodes.INVALID_AUTH_KEY)) {
            errorDescMessage = "Invalid Auth key error / Connection error";
        } else if (connectionStatusCode.equals(DCAPIErrorCodes.CONNECTION_ERROR)) {
            errorDescMessage = "Connection error occurred";
        } else if (connectionStatusCode.equals(DCAPIErrorCodes.SSL_HANDSHAKE_ERROR)) {
            errorDescMessage = "SSL handshake error occurred";
        } else if (connectionStatusCode.equals(DCAPIErrorCodes.BUILDNO_NOT_UPDATED)) {
            errorDescMessage = I18N.getMsg("dc.common.integration.buildno.not.updated", appName);
        } else if (connectionStatusCode.equals(DCAPIErrorCodes.UNAUTHORIZED_KEY)) {
            // An unauthorized key is still reported as connected, while the message describes the
            // key problem.
            response.put("connectionStatus", Boolean.TRUE.toString());
            errorDescMessage = I18N.getMsg("dc.common.integration.invalid.authkey", appName);
        } else if (connectionStatusCode.equals(DCAPIErrorCodes.NOT_INTEGRATED)) {
            errorDescMessage = I18N.getMsg("dc.common.application.not.integrated", appName);
        } else if (connectionStatusCode.equals(DCAPIErrorCodes.INSUFFICIENT_ROLE)) {
            errorDescMessage = I18N.getMsg("dc.common.application.user.insufficient.role");
        }
        return errorDescMessage;
    }

    @Override
    public void updateConnectionStatus(String paramName, String paramValue, String lastModifiedParam, boolean removeLastModified) {
        String connectionStatus = SolutionUtil.getInstance().getIntegrationParamsValue(paramName);
        // Nothing is written or logged when the stored value already equals the new one, and an
        // absent value counts as a change. The timestamp therefore marks the last real change of
        // status, not the last call.
        if (connectionStatus == null || !connectionStatus.equals(paramValue)) {
            SolutionUtil.getInstance().updateIntegrationParameter(paramName,paramValue);
            if (lastModifiedParam != null && !lastModifiedParam.isEmpty()) {
                // When this is true the timestamp parameter is deleted instead of being refreshed.
                if (removeLastModified) {
                    SolutionUtil.getInstance().deleteIntegrationParameter(lastModifiedParam);//NO I18N
                } else {
                    SolutionUtil.getInstance().updateIntegrationParameter(lastModifiedParam, String.valueOf(SyMUtil.getCurrentTime()));//NO I18N
                }
            }
            logger.log(Level.INFO, "Updating the {0} param with {1} of IntegrationParams", new Object[]{paramName, paramValue});
        }
    }

    @Override
    public boolean isMSPBundledApplicable() {
        // Uses the on-premise SolutionUtil named in full here, not the imported one that every
        // other method in this class uses.
        return com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().isMSPBundleApplicable();
    }

    @Override
    public  String getBuildNumberFromSDP() throws Exception {
        return  SolutionUtil.getInstance().getSDPBuildNumber();
    }

    @Override
    public HashMap gerErrorResponseForCode(Long errorCode, String appName, HashMap response) {
        // The returned map is new, and connectionStatus stays "false" in it. Only the caller's
        // response map passed down can be set to "true" by the lookup.
        HashMap errorResponse=new HashMap();
        errorResponse.put("connectionStatus", Boolean.FALSE.toString());
        errorResponse.put("errorCode", errorCode.toString());
        errorResponse.put("errorMessage", getErrorDescMessage(errorCode, appName, response));
        return errorResponse;
    }

    public String getIntegrationParamValue(String paramName) {
            // Plain read of one stored parameter, with no default value. Callers in this class
            // treat a null result as absent.
            return SolutionUtil.getInstance().getIntegrationParamsValue(paramName);
    }

}
