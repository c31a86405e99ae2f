package com.me.dc.integration.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.SDPIntegrationDBUtil;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DCPluginUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationService implements IntegrationServiceInterface {
    private static String sourceClass = IntegrationService.class.getName();
    private Logger logger = Logger.getLogger("IntegrationService");

    @Override
    public Hashtable helpdeskAdditionalSettings(DCUser dcUser, Long customerID, String appName) throws DCAPIException {
        Hashtable helpdeskAdditionalSettings = new Hashtable<>();
        try {

            if(appName == null) {
                throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
            }else if(appName.equalsIgnoreCase("ServiceNow")) {
                ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
                // String.valueOf turns a missing parameter into the text "null" instead of a null
                // value.
                helpdeskAdditionalSettings.put("isDataSyncFailed", String.valueOf(serviceNowUtil.getServiceNowParameter("IS_DATA_SYNC_FAILED")));
                Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
                String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
                String groupList[] = {"ServiceNow"};
                JSONArray consentList = PrivacySettingsUtil.getConsentByGroup(groupList);
                ArrayList listdata = new ArrayList();
                // Each consent object is copied into a HashMap of its top-level keys. A null or
                // empty consent array gives an empty list, so "consentList" is always present.
                if(consentList != null && consentList.length() > 0) {
                    for (int i = 0; i < consentList.length(); i++) {
                        JSONObject consent = (JSONObject) consentList.getJSONObject(i);
                        HashMap map = new HashMap();
                        Iterator<String> keysItr = consent.keys();
                        while (keysItr.hasNext()) {
                            String key = keysItr.next();
                            Object value = consent.get(key);
                            map.put(key, value);
                        }
                        listdata.add(map);
                    }
                }
                helpdeskAdditionalSettings.put("consentList", listdata);
                Boolean proxy = true;
                Boolean closedNetwork = false;
                // Any proxy_defined value other than "false" keeps proxy true, and proxyType 3
                // also marks the network as closed. When the parameter is absent or "false", proxy
                // turns false only if no proxy configuration is stored.
                if(proxyDefined != null && !proxyDefined.equalsIgnoreCase("false")) {
                    DownloadManager.getInstance();
                    if(DownloadManager.proxyType == 3) {
                        closedNetwork = true;
                    }
                }
                else {
                    logger.log(Level.FINE, "proxyDefisDataSyncFailedined : "+proxyDefined);
                    if(proxyProps.isEmpty()) {
                        logger.log(Level.INFO, "proxyProps.isEmpty() : "+proxyProps.isEmpty());
                        proxy = false;
                    }
                }
                helpdeskAdditionalSettings.put("proxy", proxy);
                helpdeskAdditionalSettings.put("closedNetwork", closedNetwork);
                helpdeskAdditionalSettings.put("showSGCBanner", serviceNowUtil.isSgcBannerEnabled(dcUser.getUserID()));
            }else if(appName.equalsIgnoreCase("Jira")) {
                SolutionUtil solutionUtil = SolutionUtil.getInstance();
                String isJiraPluginEnabled = solutionUtil.getIntegrationParamsValue("Jira_Plugin_Enabled");
                // A missing Jira flag is sent as the literal string "null" because the Hashtable
                // cannot hold null.
                if(isJiraPluginEnabled != null) {
                    helpdeskAdditionalSettings.put("isJiraPluginEnabled", isJiraPluginEnabled);
                }
                else{
                    helpdeskAdditionalSettings.put("isJiraPluginEnabled", "null");
                }
            }else if(appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("HelpDeskOD") || appName.equalsIgnoreCase("AssetExplorer")) {
                CustomerInfoUtil custInfoUtil = CustomerInfoUtil.getInstance();
                boolean isMSP = custInfoUtil.isMSP();
                SolutionUtil solutionUtil = SolutionUtil.getInstance();
                Properties sdpProps = solutionUtil.getServerSettings("HelpDesk");
                boolean isSDPEnabled = false;
                boolean isAEnabled = false;
                boolean isSDPODEnabled = false;
                SDPIntegrationDBUtil sdpIntegrationDBUtil = SDPIntegrationDBUtil.getInstance();
                // Each IS_ENABLED flag stays false when its settings are absent. A present
                // settings object without IS_ENABLED makes the boolean cast throw. So isSDPEnabled
                // or isAEnabled being true also means sdpProps or props is non-null, which the
                // protocol lookup below relies on.
                if(sdpProps != null) {
                    isSDPEnabled = (boolean)sdpProps.get("IS_ENABLED");
                }
                Properties props = solutionUtil.getServerSettings("AssetExplorer");
                if(props != null) {
                    isAEnabled = (boolean) props.get("IS_ENABLED");
                }
                Properties sdpodProps = solutionUtil.getServerSettings("HelpDeskOD");
                if(sdpodProps != null) {
                    isSDPODEnabled = (boolean)sdpodProps.get("IS_ENABLED");
                }
                String sdpAssetDelValue = solutionUtil.getAssetDelValue();
                helpdeskAdditionalSettings.put("isSDPEnabled", isSDPEnabled);
                helpdeskAdditionalSettings.put("isAEnabled", isAEnabled);
                helpdeskAdditionalSettings.put("isSDPODEnabled", isSDPODEnabled);
                // "isSDPCompatible" is only present when neither AssetExplorer nor the OD product
                // is enabled, so callers must allow for the key being missing.
                if(!isAEnabled && !isSDPODEnabled) {
                    IntegrationDBUtil integrationDBUtil = IntegrationDBUtil.getInstance();
                    boolean isSDPCompatible = integrationDBUtil.checkSDPBuildCompatabilityAPIKey();
                    helpdeskAdditionalSettings.put("isSDPCompatible", isSDPCompatible);
                }
                if(isSDPODEnabled) {
                    String assetDelValue = null;
                    // "sdpodAssetId" is written only for a non-empty delete setting other than
                    // "none" or "delete". In that case it holds the asset state id, or "" when
                    // none is stored.
                    if(sdpAssetDelValue != null && !sdpAssetDelValue.isEmpty() && !sdpAssetDelValue.equalsIgnoreCase("none") && !sdpAssetDelValue.equalsIgnoreCase("delete")) {
                        assetDelValue = solutionUtil.getAssetStateId();
                        if(assetDelValue != null && !assetDelValue.isEmpty()) {
                            helpdeskAdditionalSettings.put("sdpodAssetId", assetDelValue);
                        }
                        else {
                            helpdeskAdditionalSettings.put("sdpodAssetId", "");
                        }
                    }
                }
                // Only users in the Ssp_Epr role trigger the published-package check; everyone
                // else gets false.
                if(dcUser.isUserInRole("Ssp_Epr")) {
                    SWPackageUtil spw = SWPackageUtil.getInstance();
                    helpdeskAdditionalSettings.put("isSSPApprovalUsed", spw.checkIsSSPPkgPublishedWithApproval());
                }else{
                    helpdeskAdditionalSettings.put("isSSPApprovalUsed", false);
                }
                String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
                // Unlike the ServiceNow branch, only the exact value "true" (any case) counts as a
                // defined proxy here.
                if((proxyDefined != null) && (proxyDefined.equalsIgnoreCase("true"))) {
                    helpdeskAdditionalSettings.put("proxyDefined", true);
                }
                else {
                    helpdeskAdditionalSettings.put("proxyDefined", false);
                }

                Properties prop = AgentSettingsUtil.getAgentSettings(customerID);
                if(prop != null) {
                    helpdeskAdditionalSettings.put("showHelpDeskInfoMSG", (boolean)prop.get("SHOW_SEND_REQ_MENU"));
                }
                else {
                    helpdeskAdditionalSettings.put("showHelpDeskInfoMSG", false);
                }
                helpdeskAdditionalSettings.put("roadMapLinkStatus", SyMUtil.getSyMParameter("SDPRoadMapLink"));

                // "ticketsasRequest" is only added in HTR integration mode and is absent
                // otherwise.
                if(solutionUtil.isHTRIntegrationMode()) {
                    helpdeskAdditionalSettings.put("ticketsasRequest", "success");
                }
                boolean isMailServerConfigured = ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
                helpdeskAdditionalSettings.put("isMailServerConfigured", isMailServerConfigured);
                Hashtable productDetails = new Hashtable();
                JSONArray consentList = new JSONArray();
                // Point-product integration leaves out the OD product and its consent group.
                if (solutionUtil.isPointProductIntegration()) {
                    String pointProductList[] = {"helpdesk", "assetexplorer"};
                    String pointProductGroupList[] = {"ServiceDeskPlus", "AssetExplorer"};
                    productDetails = sdpIntegrationDBUtil.getProductStatus(pointProductList);
                    consentList = PrivacySettingsUtil.getConsentByGroup(pointProductGroupList);
                } else {
                    String productList[] = {"helpdeskod", "helpdesk", "assetexplorer"};
                    String groupList[] = {"ServiceDeskPlus", "ServiceDeskPlusOD", "AssetExplorer", "HelpDesk" };
                    productDetails = sdpIntegrationDBUtil.getProductStatus(productList);
                    consentList = PrivacySettingsUtil.getConsentByGroup(groupList);
                }
                helpdeskAdditionalSettings.put("productDetails", productDetails);
                ArrayList listdata = new ArrayList();
                if(consentList != null && consentList.length() > 0) {
                    for (int i = 0; i < consentList.length(); i++) {
                        JSONObject consent = (JSONObject) consentList.getJSONObject(i);
                        HashMap map = new HashMap();
                        Iterator<String> keysItr = consent.keys();
                        while (keysItr.hasNext()) {
                            String key = keysItr.next();
                            Object value = consent.get(key);
                            map.put(key, value);
                        }
                        listdata.add(map);
                    }
                }
                helpdeskAdditionalSettings.put("consentList", listdata);
                String license = solutionUtil.getIntegrationParamsValue("SDP_LICENSE");
                String sdpLicense = solutionUtil.getIntegrationParamsValue("SDP_LICENSE_STANDARD");
                // This is the stored flag as read. The license-change branches below may overwrite
                // it.
                if((sdpLicense != null) && (sdpLicense.equalsIgnoreCase("true"))) {
                    helpdeskAdditionalSettings.put("isStandard", true);
                } else {
                    helpdeskAdditionalSettings.put("isStandard", false);
                }
                String sdpLicenseCngInfo;
                boolean isLicenseChanged;
                // The stored license says Standard but the flag is still "false", so the flag is
                // persisted as "true". The next call then reaches the final else, so the change is
                // reported only once. For example: SDP_LICENSE "Standard" with flag "false" gives
                // sdpLicenseCngInfo on this call, and isLicenseChanged false with no message on
                // the next.
                if(license != null && !license.isEmpty() && license.equalsIgnoreCase("Standard") && isSDPEnabled && (sdpLicense != null && !sdpLicense.isEmpty() && sdpLicense.equalsIgnoreCase("false"))) {
                    isLicenseChanged = false;
                    helpdeskAdditionalSettings.put("isLicenseChanged", isLicenseChanged);
                    sdpLicenseCngInfo = "Enterprise-standard";
                    helpdeskAdditionalSettings.put("sdpLicenseCngInfo", sdpLicenseCngInfo);
                    solutionUtil.updateIntegrationParameter("SDP_LICENSE_STANDARD","true");
                    helpdeskAdditionalSettings.put("isStandard", true);
                }
                else if(license != null && !license.isEmpty() && !license.equalsIgnoreCase("Standard") && isSDPEnabled && sdpLicense != null && sdpLicense.equalsIgnoreCase("true")){
                    sdpLicenseCngInfo = "With your Enterprise Edition, You can Perceive complete details on your Asset data.";
                    helpdeskAdditionalSettings.put("sdpLicenseCngInfo", sdpLicenseCngInfo);
                    isLicenseChanged = true;
                    helpdeskAdditionalSettings.put("isLicenseChanged", isLicenseChanged);
                    solutionUtil.updateIntegrationParameter("SDP_LICENSE_STANDARD","false");
                    solutionUtil.setIntegrationMode(true,"SDP_INV_INTEGRATION");
                    helpdeskAdditionalSettings.put("isStandard", false);
                }
                else {
                    helpdeskAdditionalSettings.put("isLicenseChanged", false);
                }
                // The template is shown by default. The build check applies only when SDP and
                // template mode are both enabled, and MSP uses the 9420 threshold instead of 9325.
                boolean showTemplate = true;
                boolean sdpTemplateEnabled = solutionUtil.isTemplateConfigMode();
                if(isSDPEnabled && sdpTemplateEnabled) {
                    if(isMSP) {
                        showTemplate = sdpIntegrationDBUtil.checkSDPCompatablity(9420);
                    }
                    else {
                        showTemplate = sdpIntegrationDBUtil.checkSDPCompatablity(9325);
                    }
                }
                helpdeskAdditionalSettings.put("showTemplate", showTemplate);
                String protocol = null;
                // The protocol comes from SDP first and AssetExplorer second. The message text
                // below picks AssetExplorer first when both are enabled.
                if(isSDPEnabled && (sdpProps.getProperty("PROTOCOL") != null)) {
                    protocol = sdpProps.getProperty("PROTOCOL");
                }else if(isAEnabled && (props.getProperty("PROTOCOL") != null)){
                    protocol = props.getProperty("PROTOCOL");
                }
                // The secure-communication prompt applies only to plain http. Every other
                // protocol, or no enabled product, reports enableSecureComm true.
                if((protocol != null) && (protocol.equalsIgnoreCase("http")) && (isSDPEnabled || isAEnabled)) {
                    String msgString = "false";
                    if(isAEnabled) {
                        msgString = SyMUtil.getUserParameter(dcUser.getUserID(), "ASSETEX_ENABLE_SECURE_MSG");
                        helpdeskAdditionalSettings.put("enableSecurecomMsg", I18N.getMsg("dc.admin.helpdeskserversecuremsg", new Object[0]));
                        helpdeskAdditionalSettings.put("secureCommLink", "https://www.vendor.example/products/asset-explorer/help/introduction/change-web-server-port.html");
                    }
                    else {
                        msgString = SyMUtil.getUserParameter(dcUser.getUserID(), "SDP_ENABLE_SECURE_MSG");
                        if(!isMSP) {
                            helpdeskAdditionalSettings.put("enableSecurecomMsg", I18N.getMsg("dc.admin.helpdeskserversecuresdpmsg", new Object[0]));
                            helpdeskAdditionalSettings.put("secureCommLink", "https://help.vendor.example/introduction/install-ssl.html");
                        }
                        else {
                            helpdeskAdditionalSettings.put("enableSecurecomMsg", I18N.getMsg("dc.admin.helpdeskserversecuremsgmsp", new Object[0]));
                            helpdeskAdditionalSettings.put("secureCommLink", "https://www.vendor.example/products/service-desk-msp/help/installation-guide/documents/install-ssl.html");
                        }
                    }
                    // An unset user parameter counts as "false", so enableSecureComm is false. Any
                    // other stored value gives true.
                    if(msgString == null || msgString.equals("")) {
                        msgString = "false";
                    }
                    if(msgString != null && msgString.equalsIgnoreCase("false")) {
                        helpdeskAdditionalSettings.put("enableSecureComm", false);
                    }
                    else {
                        helpdeskAdditionalSettings.put("enableSecureComm", true);
                    }
                }
                else {
                    helpdeskAdditionalSettings.put("enableSecureComm", true);
                }
                LicenseProvider licenseProvider = LicenseProvider.getInstance();
                boolean isProfEdition = licenseProvider.isProfessionalEdition();
                helpdeskAdditionalSettings.put("isProfEdition", isProfEdition);
                boolean isToolsAddon = false;
                if(DCLicenseHandler.getInstance().getProductType().equalsIgnoreCase("TOOLSADDON")) {
                    isToolsAddon = true;
                }
                else {
                    isToolsAddon = false;
                }
                helpdeskAdditionalSettings.put("isToolsAddon", isToolsAddon);
                boolean isPluginMode = DCPluginUtil.getInstance().isPlugin();
                helpdeskAdditionalSettings.put("isPluginMode", isPluginMode);
                helpdeskAdditionalSettings.put("invSchScanMsg","desktopcentral.admin.helpdeskserver.ITAssetScanTime");
                helpdeskAdditionalSettings.put("deviceScanMsg","desktopcentral.admin.helpdeskserver.MDMAssetScanTime");

                // The SDP link is removed if the feature says so, on an OEM-migrated build, or
                // when INTEGRATION_DISABLED is "true" on a build that is neither DC nor MSP.
                boolean bRemoveSDPLink = solutionUtil.removeSDPLinkEnabled();
                bRemoveSDPLink = bRemoveSDPLink || SyMUtil.isOEMMigratedBuild();
                String integModuleDisabled = solutionUtil.getIntegrationParamsValue("INTEGRATION_DISABLED");
                if(!CustomerInfoUtil.isDC() && !CustomerInfoUtil.getInstance().isMSP()){
                    if(!(integModuleDisabled == null || integModuleDisabled.isEmpty())){
                        if(integModuleDisabled.equalsIgnoreCase("true")){
                            bRemoveSDPLink = true;
                        }
                    }
                }
                helpdeskAdditionalSettings.put("removeSDPLink", bRemoveSDPLink);
                boolean disabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("ADUpdateScheduler");
                helpdeskAdditionalSettings.put("disableADUpdateScheduler", disabled);
                SchedulerUtil schedulerUtil = new SchedulerUtil();
                Properties executionTime = schedulerUtil.executionTime("ADUpdateScheduler");
                helpdeskAdditionalSettings.put("adUpdateSchedulerDetails", (String) executionTime.getProperty("nextScheduledTime"));
                boolean showSDPAutoAssignOwner= true;
                String postOwner = solutionUtil.getPostOwner();
                // Auto-assign owner is shown by default. It is gated on the 9420 build check only
                // for MSP with SDP enabled and post owner "post".
                if(isSDPEnabled && postOwner != null && !postOwner.isEmpty() && postOwner.equalsIgnoreCase("post") && isMSP) {
                    showSDPAutoAssignOwner= sdpIntegrationDBUtil.checkSDPCompatablity(9420);
                }
                helpdeskAdditionalSettings.put("showSDPAutoAssignOwner", showSDPAutoAssignOwner);
            }else {
                // Unknown app names are passed on unchanged, and their settings are merged into
                // this map.
                IntegrationServiceInterface integrationServiceInterface = IntegrationFactoryProvider.getIntegrationServiceImpl(appName);
                helpdeskAdditionalSettings.putAll(integrationServiceInterface.helpdeskAdditionalSettings(dcUser, customerID, appName));
            }
        } catch (Exception e) {
            // Every failure in any branch is logged and reported to the caller as a generic 500
            // INTERNAL_ERROR, without the original cause.
            SyMLogger.error(logger,sourceClass,"helpdeskAdditionalSettings","Exception occurred while updating application feature details in Database",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"Internal Error occurred, please refer logs",new String[0]);
        }
        return helpdeskAdditionalSettings;
    }
}
