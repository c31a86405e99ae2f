package com.me.dc.integration.api.v1.service;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.dcapi.util.ApiImpl;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.adventnet.sym.server.sdp.factory.SdpFactoryProvider;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.SDPIntegrationDBUtil;
import com.me.dc.integration.core.siem.dccore.SIEMIntegrationCoreService;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.integration.common.listeners.IntegrationEventListenerHandler;
import com.me.integration.common.model.UEMSIntegrationEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * Configures, checks and disables help desk and related integrations, mostly through SolutionUtil.
 */
public class IntegrationService implements IntegrationServiceInterface {
    private static String sourceClass = IntegrationService.class.getName();
    private Logger logger = Logger.getLogger("IntegrationService");

    /**
     * Saves the server settings for appName and switches the active help desk application to it.
     * Returns the caller's serverResponse unless a compatibility check or enableIntegration
     * replaces it.
     */
    public Hashtable updateHelpDeskApplicationSettings(final Map appServerdetails, final Long customerID, final String appName, final HttpServletRequest request, Hashtable serverResponse) throws Exception {
        Properties serverProps = new Properties();
        serverProps = SolutionUtil.getInstance().constructServerProps(appName, appServerdetails);
        if (appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("AssetExplorer")) {
            // The stored connection status is reset to "0" before the compatibility check runs.
            // This only happens for HelpDesk and AssetExplorer.
            ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", "0", "connectionModified", true);
            serverResponse = SolutionUtil.getInstance().checkIntegrationCompatablity(appName, serverProps, true);
        }
        final Properties sdpProps = SolutionUtil.getInstance().getServerSettings("HelpDesk");
        boolean isSDPEnabled = false;
        boolean isAEnabled = false;
        boolean isSDPODEnabled = false;
        boolean isSDPOnpremEnabled = false;
        // Each branch appends its own suffix to this key. ServiceDeskPlusOP and unmatched names
        // append nothing, so line 128 receives the bare "INTEGRATIONS_SETTINGS.sdp." prefix.
        String meTrackKey = "INTEGRATIONS_SETTINGS.sdp.";
        if (sdpProps != null) {
            // When a settings entry exists, its IS_ENABLED must be a non-null Boolean. Otherwise
            // unboxing throws. The same applies to the three reads below.
            isSDPEnabled = (boolean)sdpProps.get("IS_ENABLED");
        }
        final Properties props = SolutionUtil.getInstance().getServerSettings("AssetExplorer");
        if (props != null) {
            isAEnabled = (boolean)props.get("IS_ENABLED");
        }
        final Properties sdpodProps = SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
        if (sdpodProps != null) {
            isSDPODEnabled = (boolean)sdpodProps.get("IS_ENABLED");
        }
        final Properties sdpophybridProps = SolutionUtil.getInstance().getServerSettings("ServiceDeskPlusOP");
        if (sdpophybridProps != null) {
            isSDPOnpremEnabled = (boolean)sdpophybridProps.get("IS_ENABLED");
        }
        if (appName.equalsIgnoreCase("HelpDesk")) {
            Long appId = -1L;
            // When HelpDesk is not yet enabled, the other applications are created with 2 and
            // their users moved. HelpDesk is created last with 1.
            if (!isSDPEnabled) {
                SolutionUtil.getInstance().createIntegrationApplication("HelpDeskOD", 2);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDeskOD");
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                SolutionUtil.getInstance().createIntegrationApplication("AssetExplorer", 2);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDesk");
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 1);
            }
            // HelpDesk settings are saved whatever the compatibility result in serverResponse
            // holds.
            SolutionUtil.getInstance().addOrUpdateServerSettings("HelpDesk", serverProps);
            ApiImpl.class.newInstance().postDCStatustoSDP(200, "started", "Successfully started");
            meTrackKey += "configureSDP";
            // Dropping the cached base URL forces the next connection to read the updated
            // settings.
            CacheAccess.getStringImpl().ServerCache.key("helpDeskBaseURLForConnection").remove();
        }
        else if (appName.equalsIgnoreCase("HelpDeskOD")) {
            // The on-demand and on-premise ServiceDesk integrations exclude each other. Each
            // branch refuses with FORBIDDEN (110041) while the other is enabled.
            if (isSDPOnpremEnabled) {
                throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(110041L), "ServiceDeskOP Integrated..Delete the Integration to proceed with ServiceDeskOnDemand Integration", new String[0]);
            }
            Long appId = -1L;
            SolutionUtil.getInstance().deleteIntegKeystoreFile();
            if (!isSDPODEnabled) {
                SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 2);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDesk");
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("AssetExplorer");
                SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 2);
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                SolutionUtil.getInstance().createIntegrationApplication("HelpDeskOD", 1);
            }
            // This merges serverProps into the caller's appServerdetails map, so the caller sees
            // the added entries after this returns.
            appServerdetails.putAll(serverProps);
            serverResponse = SolutionUtil.getInstance().enableIntegration(appName, appServerdetails, request, customerID);
            // HelpDeskOD settings are saved only when the response has no errorCode or errorCode
            // is 0. A present errorCode must be a Long for this cast to succeed.
            if (!serverResponse.containsKey("errorCode") || (long)serverResponse.get("errorCode") == 0L) {
                SolutionUtil.getInstance().addOrUpdateServerSettings("HelpDeskOD", serverProps);
            }
            meTrackKey += "configureSDPOD";
        }
        else if (appName.equalsIgnoreCase("AssetExplorer")) {
            Long appId = -1L;
            // Unlike the HelpDesk branch, AssetExplorer settings are saved before the applications
            // are switched.
            SolutionUtil.getInstance().addOrUpdateServerSettings("AssetExplorer", serverProps);
            if (!isAEnabled) {
                SolutionUtil.getInstance().createIntegrationApplication("HelpDeskOD", 2);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDeskOD");
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 2);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDesk");
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                SolutionUtil.getInstance().createIntegrationApplication("AssetExplorer", 1);
            }
            CacheAccess.getStringImpl().ServerCache.key("helpDeskBaseURLForConnection").remove();
            meTrackKey += "configureAE";
        }
        else if (appName.equalsIgnoreCase("ServiceDeskPlusOP")) {
            if (isSDPODEnabled) {
                throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(110041L), "ServiceDeskOnDemand Integrated..Delete the Integration to proceed with ServiceDeskOP Integration", new String[0]);
            }
            // ServiceDeskPlusOP settings are saved regardless of the enableIntegration response.
            serverResponse = SolutionUtil.getInstance().enableIntegration(appName, appServerdetails, request, customerID);
            SolutionUtil.getInstance().addOrUpdateServerSettings("ServiceDeskPlusOP", serverProps);
        }
        SolutionUtil.getInstance().updateIntegrationFirstCreatedTime(meTrackKey);
        return serverResponse;
    }

    /**
     * Returns SDPRequestTemplate, isDeleted and isMandated. The keys type and serviceApplicable
     * are added only when templateFeatureType is non-null.
     */
    public Hashtable getTemplateDetails(final String templateFeatureName, final String templDeletedParamName, final String templMandatedParamName, final String templateFeatureType) throws DataAccessException {
        final Hashtable templateDetails = new Hashtable();
        boolean templateInactive = SolutionUtil.getInstance().getIntegrationParams(templDeletedParamName);
        final boolean templateHasMandatory = SolutionUtil.getInstance().getIntegrationParams(templMandatedParamName);
        String templateName = SolutionUtil.getInstance().getIntegrationParamsValue(templateFeatureName);
        final String sdpLicense = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_LICENSE");
        final SDPIntegrationDBUtil sdpIntegrationDBUtil = SDPIntegrationDBUtil.getInstance();
        if (templateFeatureType != null) {
            String templateType = "";
            boolean serviceApplicable = true;
            // Standard and Professional licenses cannot use service templates.
            if (sdpLicense != null && !sdpLicense.isEmpty() && (sdpLicense.equalsIgnoreCase("Standard") || sdpLicense.equalsIgnoreCase("Professional"))) {
                serviceApplicable = false;
            }
            // An empty SSP template is filled from request template 1. A failure is only logged,
            // and the empty name then falls back to "Default Request".
            if (templateFeatureName.contains("SDP_SSP_TEMPLATE") && (templateName == null || templateName.isEmpty())) {
                try {
                    final String sspTemplate = SWPackageUtil.getInstance().getSDPRequestTemplate(1L);
                    if (!sspTemplate.isEmpty()) {
                        sdpIntegrationDBUtil.addSSPTemplateToSDP(sspTemplate);
                        templateName = sspTemplate;
                    }
                }
                catch (Exception e) {
                    SyMLogger.error(this.logger, IntegrationService.sourceClass, "getTemplateDetails", "Exception while updating Template Details to SSP ", e);
                }
            }
            // A missing, empty or "Default Request" template is an incident without any lookup.
            if (templateName == null || templateName.equalsIgnoreCase("Default Request") || templateName.isEmpty()) {
                templateType = "incident";
            }
            else {
                templateType = SolutionUtil.getInstance().getIntegrationParamsValue(templateFeatureType);
                // The template type is cached in the integration params and looked up only when
                // nothing is cached. Only "incident" or "service" is cached. Any other looked-up
                // value is returned uncached.
                if (templateType == null || templateType.isEmpty()) {
                    templateType = sdpIntegrationDBUtil.getTemplateType(templateName);
                    // A deleted template is flagged inactive, both persistently and in the
                    // response, and treated as an incident.
                    if (templateType.equalsIgnoreCase("deleted")) {
                        SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(true), templDeletedParamName);
                        templateInactive = true;
                        templateType = "incident";
                    }
                    else if (templateType.equalsIgnoreCase("incident") || templateType.equalsIgnoreCase("service")) {
                        SolutionUtil.getInstance().updateIntegrationParameter(templateFeatureType, templateType);
                    }
                }
            }
            templateDetails.put("type", templateType);
            templateDetails.put("serviceApplicable", serviceApplicable);
        }
        // The default name is applied only after type resolution, so it never triggers a type
        // lookup.
        if (templateName == null || templateName.isEmpty()) {
            templateName = "Default Request";
        }
        templateDetails.put("SDPRequestTemplate", templateName);
        templateDetails.put("isDeleted", templateInactive);
        templateDetails.put("isMandated", templateHasMandatory);
        return templateDetails;
    }

    @Override
    public Hashtable checkServerstatus(final String appName) throws DCAPIException {
        Hashtable serverStatus = new Hashtable();
        if (appName != null) {
            final SDPIntegrationDBUtil sdpIntegrationDBUtil = SDPIntegrationDBUtil.getInstance();
            if (appName.equalsIgnoreCase("HelpDesk")) {
                serverStatus = sdpIntegrationDBUtil.checkSDPserverStatus();
            }
            else if (appName.equalsIgnoreCase("HelpDeskOD")) {
                serverStatus = sdpIntegrationDBUtil.checkSDPODserverStatus();
            }
            else if (appName.equalsIgnoreCase("AssetExplorer")) {
                serverStatus = sdpIntegrationDBUtil.checkAEServerStatus();
            }
            else if (appName.equalsIgnoreCase("ServiceNow")) {
                serverStatus = IntegrationDBUtil.getInstance().checkServiceNowStatus();
            }
            else if (appName.equalsIgnoreCase("Jira")) {
                serverStatus = IntegrationDBUtil.getInstance().checkJiraStatus();
            }
            else if (appName.equalsIgnoreCase("ELA")) {
                try {
                    serverStatus = SIEMIntegrationCoreService.checkSIEMServerStatus();
                }
                catch (Exception e) {
                    // API errors from the SIEM check are re-wrapped. Any other exception becomes a
                    // generic 500.
                    if (e instanceof DCAPIException) {
                        throw new DCAPIException(e);
                    }
                    this.logger.log(Level.SEVERE, "Exception ");
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal server error", new String[0]);
                }
            }
            else {
                serverStatus = IntegrationFactoryProvider.getIntegrationServiceImpl(appName).checkServerstatus(appName);
            }
            return serverStatus;
        }
        throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
    }

    @Override
    public Map getConnectionStatus(final String appName, final boolean isRetryConnect) throws DCAPIException {
        final boolean isIntegrated = ApiFactoryProvider.getIntegrationUtilAPI().isProductIntegrated(appName);
        Map<String, String> response = new HashMap<String, String>();
        if (isIntegrated) {
            final ArrayList<String> integrationApps = new ArrayList<String>();
            Collections.addAll(integrationApps, "AssetExplorer", "ServiceDeskPlus");
            // Only these two apps are actually verified. Any other integrated app is reported as
            // connected without a check.
            if (integrationApps.contains(appName)) {
                response = this.verifyAppChecks(appName);
                if (isRetryConnect) {
                    // a user lacking the required role gets no retry
                    if (response != null && !response.isEmpty() && !Boolean.valueOf(response.get("connectionStatus").toString()) && response.get("errorCode").toString().equalsIgnoreCase(DCAPIErrorCodes.INSUFFICIENT_ROLE.toString())) {
                        return response;
                    }
                    // The retry result replaces the verification result entirely.
                    response = this.getRetryConnectionStatus(appName);
                }
                response.put("IntegratedServer", SolutionUtil.getInstance().getBaseUrlForAppName(appName));
            }
            else {
                response.put("connectionStatus", Boolean.TRUE.toString());
            }
        }
        else {
            // Non-integrated apps get connectionStatus "false", NOT_INTEGRATED and a localized
            // message.
            response.put("connectionStatus", Boolean.FALSE.toString());
            response.put("errorCode", DCAPIErrorCodes.NOT_INTEGRATED.toString());
            response.put("errorMessage", I18N.getMsg("dc.common.application.not.integrated", new Object[] { appName }));
        }
        return response;
    }

    /**
     * Runs the role and build-number checks and records any failure as the stored connection
     * status. It always returns the connection details as they stand afterwards.
     */
    private Map<String, String> verifyAppChecks(final String appName) {
        this.logger.log(Level.INFO, "verifyBundledAppChecks() for appName : {0}", appName);
        // This is read before the checks below may overwrite the stored status, so it holds the
        // previous value.
        final String connectionStatus = SolutionUtil.getInstance().getIntegrationParamsValue("connectionStatus");
        if (SolutionUtil.getInstance().isBundledIntegration()) {
            Long loginID = null;
            try {
                loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            }
            catch (Exception e) {
                this.logger.log(Level.INFO, "Exception while loginID for the user.");
            }
            // A bundled integration needs a resolvable login. For point-product integrations, that
            // login must also hold Integ_Asset. Failing this stores INSUFFICIENT_ROLE.
            if (loginID == null || (SolutionUtil.getInstance().isPointProductIntegration() && !DMUserHandler.isUserInRole(loginID, "Integ_Asset"))) {
                ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", DCAPIErrorCodes.INSUFFICIENT_ROLE.toString(), "connectionModified", false);
                return ApiFactoryProvider.getIntegrationUtilAPI().getConnectionDetails(appName);
            }
        }
        Long buildNumber = null;
        switch (appName) {
            case "ServiceDeskPlus": {
                try {
                    // If fetching the SDP build number fails, buildNumber stays null and is
                    // reported as BUILDNO_NOT_UPDATED below.
                    buildNumber = SdpFactoryProvider.getSdpRequestObj().getSDPBuildNumber();
                    break;
                }
                catch (Exception e) {
                    this.logger.log(Level.INFO, "Exception while getting the SDP build number.");
                    break;
                }
            }
            case "AssetExplorer": {
                buildNumber = SdpRequestImpl.getInstance().getAEBuildNumber();
                break;
            }
            default: {
                // App names without a build lookup get 0, so they always pass the build check.
                buildNumber = 0L;
                break;
            }
        }
        if (buildNumber == null) {
            ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", DCAPIErrorCodes.BUILDNO_NOT_UPDATED.toString(), "connectionModified", false);
            return ApiFactoryProvider.getIntegrationUtilAPI().getConnectionDetails(appName);
        }
        // Once the role and build checks pass, a previously stored role or build-number error is
        // reset to "0". Other stored codes are left untouched.
        if (connectionStatus != null && !connectionStatus.equals("0") && (connectionStatus.equals(DCAPIErrorCodes.BUILDNO_NOT_UPDATED.toString()) || connectionStatus.equals(DCAPIErrorCodes.INSUFFICIENT_ROLE.toString()))) {
            ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", "0", "connectionModified", true);
        }
        return ApiFactoryProvider.getIntegrationUtilAPI().getConnectionDetails(appName);
    }

    @Override
    public Response disableSettings(final DCUser dcUser, final Long customerID, final Map appServerdetails, final String appName, final HttpServletRequest servletRequest) throws DCAPIException {
        String status = "success";
        final UEMSIntegrationEvent uemsIntegEvent = new UEMSIntegrationEvent(appName);
        if (appName != null) {
            status = SolutionUtil.getInstance().disableIntegration(dcUser, customerID, appServerdetails, appName);
            if (!status.equalsIgnoreCase("success")) {
                throw new DCAPIException(DCAPIErrorCodes.INTEGRATED_APP_DISABLE_SPC, "Unable to disable application integration", new String[0]);
            }
            IntegrationEventListenerHandler.getInstance().invokeIntegrationDeletedListeners(uemsIntegEvent);
            return Response.ok().build();
        }
        throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
    }
}
