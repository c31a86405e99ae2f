/*
 * Serves the REST operations for the Secure Gateway Server (SGS): licence and trial state, sync
 * data and certificate, skipping enforcement, banners, settings, the public IP, email
 * notifications, access toggles and port reachability. Most methods read or write state through
 * SecureGatewayServerUtils, SecureGatewayServerPropertiesUtils, SyMUtil parameters and the cache
 * API, then shape the result into a model object or map. The Response-returning methods report
 * failures as HTTP 500 with an exception map, while the others log and throw APIException, mostly
 * with BAD_REQUEST. The one instance field, the status-check-stopped flag, is fixed when the
 * service is built and short-circuits the certificate-sync and reachability checks.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.security.CommonCryptoImpl;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.securitysettings.api.util.SecuritySettingsUtil;
import com.me.ems.onpremise.featureflags.SecurityMgmtFlags;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.core.SecureGatewayServerAPI;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.factory.SecureGatewayServerService;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.EmailInformation;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.NATProperties;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerLicence;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerLicenseInfo;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerProperties;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerReachabilityStatus;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerSettings;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerSyncData;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerEmailNotificationUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerLicenseUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerPropertiesUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.unboundid.util.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Implements SecureGatewayServerService, holding no per-request state, so one instance can serve
 * every call once built.
 */
public class SecureGatewayServerServiceImpl implements SecureGatewayServerService {

    private Logger logger = Logger.getLogger("SecurityLogger");
    /**
     * Set once by the constructor and never changed afterwards; when true,
     * getCertificateSyncDetail always reports success and checkSGSReachabilityStatus returns
     * without probing anything.
     */
    private Boolean isSGSStatusCheckStopped = false;

    /**
     * Reads the fsCheckStopped parameter only here, so changing that parameter later has no effect
     * on an instance that already exists; any value other than "true" (case-insensitive),
     * including null, leaves the flag false.
     */
    public SecureGatewayServerServiceImpl(){
        String checkStopped = SyMUtil.getSyMParameter("fsCheckStopped");
        if(checkStopped!=null  && checkStopped.equalsIgnoreCase("true")){
            isSGSStatusCheckStopped=true;
        }
    }

    /**
     * Returns 200 with a SecureGatewayServerLicence whose valid flag comes from the feature-flag
     * check; if that check throws, the error is logged and the body holds whatever the model
     * defaults to.
     */
    @Override
    public Response sgsLicenceStatus() {
        SecureGatewayServerLicence licenseResponse =  new SecureGatewayServerLicence();
        try {
            licenseResponse.setIsValid(SecurityMgmtFlags.isSGSUnderValidLicenseOrTrial());
        }
        catch(Exception exception){
            logger.log(Level.SEVERE,"Parse exception while getting SGS licence valid status. ", exception);
            Response.serverError().entity(SecureGatewayServerUtils.getExceptionMap(exception)).build();
        }
        logger.info("The Secure Gateway Server Licence status "+licenseResponse);
        return Response.ok().entity(licenseResponse).build();
    }

    /**
     * Collects the four pieces an SGS needs when it syncs: UI access flag, security configuration,
     * proxy file and server certificate. The response is all-or-nothing; if any getter throws, no
     * partial data is sent, only a 500 carrying the exception map.
     */
    @Override
    public Response sgsSyncData() {
        SecureGatewayServerSyncData secureGatewayServerSyncData = new SecureGatewayServerSyncData();
        try{
            secureGatewayServerSyncData.setEnableUI(SecureGatewayServerUtils.isSgsUiAccessEnabled());
            secureGatewayServerSyncData.setSecureGatewayServerSecurityConfiguration(SecureGatewayServerUtils.getSecurityConfigurations());
            secureGatewayServerSyncData.setProxyFileData(SecureGatewayServerUtils.getProxyFile());
            secureGatewayServerSyncData.setSecureGatewayServerCertificate(SecureGatewayServerUtils.getCertificateFromServer());
            return Response.ok().entity(secureGatewayServerSyncData).build();
        }
        catch(Exception exception){
            logger.log(Level.SEVERE,"Exception occured while getting sync data . ", exception);
            return Response.serverError().entity(SecureGatewayServerUtils.getExceptionMap(exception)).build();
        }

    }

    /**
     * Returns the server certificate as the whole response body, or 500 with the exception map
     * when the lookup throws.
     */
    @Override
    public Response getCertificateForSecureGatewayServer() {
        try {
            return Response.ok().entity(SecureGatewayServerUtils.getCertificateFromServer()).build();
        }
        catch(Exception exception){
            logger.log(Level.SEVERE,"Exception while getting certificate from server\n ", exception);
            return Response.serverError().entity(SecureGatewayServerUtils.getExceptionMap(exception)).build();
        }
    }


    /**
     * Records that the admin chose to skip SGS setup: stores a reason text, sets
     * isSGSConfigSkipped to "true", clears the isSGSToBeConfigured cache entry and logs two
     * events. Any failure becomes a 500 APIException with code SGS100002.
     */
    @Override
    public void modifySGSEnforcement(Map modifySGSEnforcement, String userName) throws APIException {
        try {
            String reason = (String) modifySGSEnforcement.get("reason");
            // A free-text comment wins over the coded reason; the conditional only calls
            // getReasonForSkippingSGS when comments is null, so with comments present the reason
            // may be absent without harm.
            String comments = (String) modifySGSEnforcement.getOrDefault("comments", null);
            // When comments is null and reason is also null, switching on the null string throws
            // NullPointerException, which the catch below turns into the SGS100002 error.
            SecurityUtil.updateSecurityParameter("reasonToSkipSGS", (comments != null) ? comments : getReasonForSkippingSGS(reason));
            SecurityUtil.updateSecurityParameter("isSGSConfigSkipped", "true");
            // Clears the same cache flag that getSGSSettings clears once SGS is configured.
            ApiFactoryProvider.getCacheAccessAPI().putCache("isSGSToBeConfigured", false);
            DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
            dcEventLogUtil.addEvent(700011, userName, null, "ems.admin.sgs.admin_ack_to_skip", null, true);
            dcEventLogUtil.addEvent(700010, userName, null, "ems.admin.sgs.skipped", null, true);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "modifySGSEnforcement():- Exception occurred while :- ", exception);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR,"SGS100002","ems.admin.sgs.disable_enforcement");
        }
    }

    /**
     * Maps the coded skip reason to its stored text: for example "2" gives the web-console-access
     * text, while "9" or any other unlisted code gives "Others". A null argument throws, because a
     * switch on a String dereferences it.
     */
    private String getReasonForSkippingSGS(String disablingReason) {
        switch (disablingReason) {
            case "1":
                return "Alternate Security component is deployed";
            case "2":
                return "Web Console access to the Central Server over internet is denied";
            case "3":
                return "License is over priced";
            default:
                return "Others";
        }
    }

    /**
     * Reports whether a banner keyed by paramKey should still show for this user. An unset
     * parameter counts as TRUE; a stored value goes through Boolean.valueOf, so "true" in any case
     * gives TRUE and anything else, such as "yes", gives FALSE.
     */
    @Override
    public Boolean getBannerMsgStatus(String paramKey, Long userID) throws APIException {
        try {
            String paramValue = SyMUtil.getUserParameter(userID, paramKey);
            return paramValue == null ? Boolean.TRUE : Boolean.valueOf(paramValue);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getting the banner message status", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005",
                    "ems.rest.api.internal_error");
        }
    }

    /**
     * Stores "true" under the key given as message for this user, the same per-user parameter
     * getBannerMsgStatus reads. Success always returns TRUE; any failure becomes a 500
     * APIException.
     */
    @Override
    public Boolean modifyBannerMsgStatus(String message, Long userID) throws APIException {
        try {
            SyMUtil.updateUserParameter(userID, message, String.valueOf(true));
            return Boolean.TRUE;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while modify the banner message status", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005",
                    "ems.rest.api.internal_error");
        }
    }

    /**
     * Builds the settings view for the console. It always fills the configured flag, the product
     * trial info and the restart-required flag, then takes one of two branches. A configured SGS
     * gets its URL, properties, NAT data, email settings and access flags; an unconfigured one
     * gets a banner code and server details. Any exception, including an APIException from the
     * email lookup, is rethrown as BAD_REQUEST GENERIC0005.
     */
    @Override
    public SecureGatewayServerSettings getSGSSettings(Long userID) throws APIException {
        SecureGatewayServerSettings secureGatewayServerSettings= new SecureGatewayServerSettings();
        try{
            secureGatewayServerSettings.setIsSGSConfigured(SecureGatewayServerUtils.isSecureGatewayServerConfigured());
            // The product-specific API may be null, so each of its calls below is guarded; without
            // it the trial, licence, banner and server-detail parts simply stay unset.
            SecureGatewayServerAPI productSGSSettingsApi = ApiFactoryProvider.getProductSGSSettingsApi();
            if(productSGSSettingsApi!=null){
                productSGSSettingsApi.getSGSTrialLicenseInfo(secureGatewayServerSettings);
            }
            String URL;
            int httpsPort = 0;
            NATProperties natProperties = getNatProperties();
            // enableSGSTrial sets fws_restart_required to "true" after changing web server
            // settings; here it surfaces as serverRestartRequired, with any other value or null
            // meaning false.
            String restartRequired = SyMUtil.getSyMParameter("fws_restart_required");
            if (restartRequired != null && restartRequired.equalsIgnoreCase("true")) {
                secureGatewayServerSettings.setServerRestartRequired(true);
            }
            else{
                secureGatewayServerSettings.setServerRestartRequired(false);
            }
            if (secureGatewayServerSettings.getIsSGSConfigured()) {
                ApiFactoryProvider.getCacheAccessAPI().putCache("isSGSToBeConfigured", false);
                secureGatewayServerSettings.setConfigCode(null);
                String serverName;
                if (SecureGatewayServerPropertiesUtils.isSGSPropetiesNotEmpty() && SecureGatewayServerPropertiesUtils.getSGSProperty("publicIP") != null) {
                    serverName = SecureGatewayServerPropertiesUtils.getSGSProperty("publicIP");
                } else {
                    serverName = natProperties.getNatAddress();
                }
                // If NAT_HTTPS_PORT was never configured, getNatProperties leaves the model's
                // default port in place, and that value is used in the URL.
                httpsPort = natProperties.getNatHttpsPort();
                URL = "https://" + serverName + ":" + httpsPort;
                secureGatewayServerSettings.setURL(URL);
                // The fuller property block needs a stored buildNumber, because setSGSProperties
                // parses it as a long.
                if(SecureGatewayServerPropertiesUtils.isSGSPropetiesNotEmpty() != null &&
                        SecureGatewayServerPropertiesUtils.getSGSProperty("buildNumber") != null){
                    setSGSProperties(secureGatewayServerSettings);
                    secureGatewayServerSettings.setURL(URL);
                    secureGatewayServerSettings.setNatProperties(natProperties);
                    secureGatewayServerSettings.setEmailInformation(getSGSEmailNotificationInformation());
                    if(productSGSSettingsApi!=null)
                    {
                        productSGSSettingsApi.setSGSLicenseInfo(secureGatewayServerSettings);
                    }
                    // Each access flag has three states: TRUE when the access is enabled, FALSE
                    // when it is allowed but not enabled, and null when it is not allowed at all.
                    secureGatewayServerSettings.setIsSGSUIEnabled(SecureGatewayServerUtils.isSgsUiAccessEnabled()
                            ? Boolean.TRUE :SecureGatewayServerUtils.isSGSUIAccessAllowed() ? Boolean.FALSE:null);

                    secureGatewayServerSettings.setIsMobileAppAccessEnabled(SecureGatewayServerUtils.isSgsMobileAppAccessEnabled()
                            ? Boolean.TRUE :SecureGatewayServerUtils.isSGSMobileAppAccessAllowed() ? Boolean.FALSE:null);

                    secureGatewayServerSettings.setIsExternalAppAccessEnabled(SecureGatewayServerUtils.isSgsExtAPIAccessEnabled()
                            ? Boolean.TRUE :SecureGatewayServerUtils.isSGSExternalAPIAccessAllowed() ? Boolean.FALSE:null);

                }
                // Runs for every configured SGS, whether or not the fuller property block above
                // was filled.
                SecureGatewayServerUtils.setSGSUpdateDetails(secureGatewayServerSettings);
                if(productSGSSettingsApi!=null){
                    productSGSSettingsApi.setSGSBannerAndMsgDetails(secureGatewayServerSettings, userID);
                }
            } else {
                // Unconfigured branch: the product banner hook runs first, and the banner code
                // chosen below is set after it.
                if(productSGSSettingsApi!=null){
                    productSGSSettingsApi.setSGSBannerAndMsgDetails(secureGatewayServerSettings, userID);
                }
                // A licence type of "T" is treated as a trial licence.
                boolean isTrialUser = LicenseProvider.getInstance().getLicenseType().equals("T");
                String BANNER_MSG = "SGS_C006";
                long noOfWeeksFromInstalledDate = SecuritySettingsUtil.getInstance().getNoOfWeeksFromInstalledDate();
                String bannerCode = "SGS_C000";
                // Banner choice: a skipped setup always gives SGS_C007. Otherwise a non-trial
                // licence gives SGS_C006, a trial installed 3 or more weeks ago gives SGS_C006,
                // and a trial of 0 to 2 weeks keeps SGS_C000. For example, trial plus 2 weeks
                // gives SGS_C000, and trial plus 3 weeks gives SGS_C006.
                if (SecureGatewayServerUtils.isSgsConfigSkipped()) {
                    bannerCode = "SGS_C007";
                } else {
                    bannerCode = (isTrialUser && noOfWeeksFromInstalledDate >= 3) || !isTrialUser ? BANNER_MSG : bannerCode;
                }
                secureGatewayServerSettings.setSgsBanner(bannerCode);
                if(productSGSSettingsApi!=null){
                    secureGatewayServerSettings.setServerProperties(productSGSSettingsApi.getServerDetails());
                }
            }
            logger.info("SecureGatewayServerSettings "+secureGatewayServerSettings);
            return secureGatewayServerSettings;
        } catch(Exception exception){
            logger.log(Level.SEVERE,"Exception occurred while getting SGS settings : ", exception);
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005",
                    "Internal Server Error");
        }
    }

    /**
     * Saves the notification address list and the enable flag. Checks run in this order: SGS
     * configured, mail server configured, both keys present, address value non-null, address list
     * valid. Each failed check raises its own BAD_REQUEST code; on success it returns the freshly
     * read email information.
     */
    @Override
    public EmailInformation addOrUpdateEmailAddresses(Map emailAddresses) throws APIException {
        if (!SecureGatewayServerUtils.isSecureGatewayServerConfigured()){
            logger.warning("Secure Gateway server not configured.");
            throw new APIException(Response.Status.BAD_REQUEST, "SGS_C006", "Secure Gateway Server not configured.");
        }

        if (ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
            if(emailAddresses.containsKey("emailAddresses") && emailAddresses.containsKey("enableEmailNotification")){
                if(emailAddresses.get("emailAddresses") != null){
                    // The enable flag is read through toString and Boolean.valueOf, so a JSON
                    // boolean true or the string "TRUE" enables it, and any other text such as
                    // "yes" disables it.
                    logger.info("Request to Enable email notification "+Boolean.valueOf(emailAddresses.get("enableEmailNotification").toString()));
                    if(SecureGatewayServerEmailNotificationUtils.isValidCommaSeparatedEmailAddresses(emailAddresses.get("emailAddresses").toString())) {
                        try {
                            // Only a DataAccessException from the save is mapped here; any other
                            // exception it throws leaves this method as is.
                            SecureGatewayServerEmailNotificationUtils.addOrUpdateEmailAddr(Boolean.valueOf(emailAddresses.get("enableEmailNotification").toString()),
                                    emailAddresses.get("emailAddresses").toString());
                        } catch (DataAccessException dataAccessException) {
                            logger.log(Level.SEVERE, "DataAccessException while retrieving whether status whether the email notification is enable. \n", dataAccessException);
                            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005", "Internal Server Error");
                        }
                        // Re-reads the stored state instead of echoing the input, so the caller
                        // sees what was actually persisted.
                        return getSGSEmailNotificationInformation();
                    }
                    else {
                        logger.warning("Invalid email format.");
                        throw new APIException(Response.Status.BAD_REQUEST, "SGS100003","dc.support.sendsupport.invalid_email_id");
                    }

                }
                else{
                    logger.warning("The email address value is null");
                    throw new APIException(Response.Status.BAD_REQUEST, "SGS100003","dc.support.sendsupport.invalid_email_id");
                }
            } else {
                logger.warning("No email address or key name is invalid. Request doesn't contains enough parameters.");
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0009","Incomplete Data.");
            }
        } else {
            logger.warning("Mail server not configured.");
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0012","Mail Server not configured");
        }
    }

    /**
     * Stores the sgsPublicIP value as the publicIP property, then reads the property back, so the
     * returned map shows the stored value, or "" when nothing is stored. That property takes
     * precedence over the NAT address in getSGSSettings and checkSGSReachabilityStatus.
     */
    @Override
    public Map saveSGSPublicIP(Map<String, String> sgsPublicIPMap) throws APIException {
        Map sgsPublicIP=new HashMap<>();
        try {
            String sgsPublicIPStr = sgsPublicIPMap.get("sgsPublicIP");
            SecureGatewayServerPropertiesUtils.setSGSProperty("publicIP", sgsPublicIPStr);
            sgsPublicIP.put("sgsPublicIP",SecureGatewayServerPropertiesUtils.getSGSProperty("publicIP")!=null?SecureGatewayServerPropertiesUtils.getSGSProperty("publicIP"):"");
            logger.info("Secure Gateway Server public IP "+sgsPublicIP);
            return sgsPublicIP;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception occurred while saving SGS public ip", exception);
            // A JSONException gets the "Invalid Input Data" message; every other failure gets
            // "Update Failed", both as BAD_REQUEST GENERIC0005.
            if(exception instanceof JSONException){
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005",
                        "Internal Server Error"+" - Invalid Input Data");
            }
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005",
                    "Internal Server Error"+" - Update Failed");
        }
    }

    /**
     * Copies the NAT configuration into a NATProperties model. Each key is optional, and a missing
     * key leaves the model's default. A port value that is not numeric makes Integer.parseInt
     * throw NumberFormatException, which both callers catch as a generic error.
     */
    private NATProperties getNatProperties() throws DataAccessException {
        NATProperties natProperties = new NATProperties();
        Hashtable natPropsFromDB = NATHandler.getNATConfigurationProperties();
        logger.info(natPropsFromDB.toString());
        if (natPropsFromDB.get("NAT_ADDRESS") != null) {
            natProperties.setNatAddress(natPropsFromDB.get("NAT_ADDRESS").toString());
        }
        if (natPropsFromDB.get("NAT_RDS_HTTPS_PORT") != null) {
            natProperties.setNatRdsHttpsPort(Integer.parseInt(natPropsFromDB.get("NAT_RDS_HTTPS_PORT").toString()));
        }
        if (natPropsFromDB.get("NAT_HTTPS_PORT") != null) {
            natProperties.setNatHttpsPort(Integer.parseInt(natPropsFromDB.get("NAT_HTTPS_PORT").toString()));
        }
        if (natPropsFromDB.get("NAT_NS_PORT") != null) {
            natProperties.setNatNsPort(Integer.parseInt(natPropsFromDB.get("NAT_NS_PORT").toString()));
        }
        return natProperties;
    }

    /**
     * Fills the settings' existing SecureGatewayServerProperties object in place from freshly
     * regenerated SGS properties. The caller must ensure buildNumber is present, since
     * Long.parseLong throws on null or non-numeric text.
     */
    private void setSGSProperties(SecureGatewayServerSettings secureGatewayServerSettings) {
        // Regenerates first so the getSGSProperty reads below see current values.
        SecureGatewayServerPropertiesUtils.regenerateProps();
        SecureGatewayServerProperties secureGatewayServerProperties = secureGatewayServerSettings.getSecureGatewayServerProperties();
        secureGatewayServerProperties.setBuildNumber(
                Long.parseLong(SecureGatewayServerPropertiesUtils.getSGSProperty("buildNumber")));
        secureGatewayServerProperties.setInstalledHostName(SecureGatewayServerPropertiesUtils.getSGSProperty("installedHostName"));

        secureGatewayServerProperties.setInstallationTime(SecureGatewayServerPropertiesUtils.getSGSProperty("installationTime"));
        // Boolean.valueOf treats a missing or non-"true" value as false for both forwarding flags.
        secureGatewayServerProperties.setTcpForwardingEnabled(
                Boolean.valueOf(SecureGatewayServerPropertiesUtils.getSGSProperty("tcpForwardingEnabled")));
        secureGatewayServerProperties.setWssForwardingEnabled(
                Boolean.valueOf(SecureGatewayServerPropertiesUtils.getSGSProperty("wssForwardingEnabled")));
        // Data and status sync times are handled independently; each is filled only when its
        // last-sync value is non-empty. The stored number is formatted with the MM/dd/yyyy
        // HH:mm:ss pattern, and its frequency gets " minutes" appended, so "15" shows as "15
        // minutes".
        if (SecureGatewayServerPropertiesUtils.isSGSSyncPropertiesNotEmpty()) {
            String MINUTES=" minutes";
            String DATE_FORMAT="MM/dd/yyyy HH:mm:ss";
            String dataLastSync = SecureGatewayServerPropertiesUtils.getSGSSyncProperty("dataLastSync");
            String statusLastSync = SecureGatewayServerPropertiesUtils.getSGSSyncProperty("statusLastSync");
            if (dataLastSync != null && !dataLastSync.isEmpty()) {
                Long lastSyncTime = Long.valueOf(SecureGatewayServerPropertiesUtils.getSGSSyncProperty("dataLastSync"));
                String syncTime = DateTimeUtil.longdateToString(lastSyncTime, DATE_FORMAT);
                secureGatewayServerProperties.setDataLastSyncTime(syncTime);
                secureGatewayServerProperties.setDataSyncFrequency(SecureGatewayServerPropertiesUtils.getSGSSyncProperty("dataSyncFrequency") + MINUTES);
            }
            if (statusLastSync != null && !statusLastSync.isEmpty()) {
                Long lastSyncTime = Long.valueOf(SecureGatewayServerPropertiesUtils.getSGSSyncProperty("statusLastSync"));
                String syncTime = DateTimeUtil.longdateToString(lastSyncTime, DATE_FORMAT);
                secureGatewayServerProperties.setStatusLastSyncTime(syncTime);
                secureGatewayServerProperties.setStatusSyncFrequency(SecureGatewayServerPropertiesUtils.getSGSSyncProperty("statusSyncFrequency") + MINUTES);
            }
        }
        secureGatewayServerSettings.setSecureGatewayServerProperties(secureGatewayServerProperties);
    }

    /**
     * Turns the DataAccessException from the email-settings lookup into a BAD_REQUEST APIException
     * so callers deal with one exception type.
     */
    private EmailInformation getSGSEmailNotificationInformation() throws APIException {
        try{
            return SecureGatewayServerEmailNotificationUtils.getSGSEmailNotficationInformation();
        }
        catch (DataAccessException dataAccessException){
            logger.log(Level.SEVERE, "DataAccessException while retrieving whether status whether the email notification information. \n", dataAccessException);
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005","Internal Server Error");
        }
    }


    /**
     * Returns a code and label for certificate sync: 1 and Success, or 2 and Failed. When status
     * checks are stopped, it always reports 1 and Success without reading anything.
     */
    @Override
    public Map getCertificateSyncDetail() throws APIException {
        Map certificateSyncStatus = new HashMap<>();
        try{
            if (isSGSStatusCheckStopped){
                certificateSyncStatus.put("certificateSyncStatusCode",1);
                certificateSyncStatus.put("certificateSyncStatus", "Success");
                return certificateSyncStatus;
            }
            // equalsIgnoreCase with the literal first means a missing certSync value (null) counts
            // as Failed rather than throwing.
            if("true".equalsIgnoreCase(SecureGatewayServerPropertiesUtils.getSGSSyncProperty("certSync"))){
                certificateSyncStatus.put("certificateSyncStatusCode",1);
                certificateSyncStatus.put("certificateSyncStatus", "Success");
            }else{
                certificateSyncStatus.put("certificateSyncStatusCode",2);
                certificateSyncStatus.put("certificateSyncStatus", "Failed");
            }
            logger.info("Certificate sync details "+certificateSyncStatus);
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception Occurred while Checking Certificate Sync Status ",exception);
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005","Internal Server Error");
        }
        return certificateSyncStatus;
    }

    /**
     * Toggles one kind of SGS access per call, after first hiding the advanced-settings message.
     * Key precedence is mobile app, then external API, then UI; for example a map with both
     * enableMobileAppAccess and enableExtAPIAccess only changes mobile access. A map with neither
     * key falls through to the UI toggle.
     */
    @Override
    public Map enableOrDisableUIAccess(Map<String,Boolean> uiAccessInfo, String userName) throws APIException {
        try {
            logger.info("enableOrDisableUIAccess() : "+uiAccessInfo);
            SecureGatewayServerUtils.checkAndHideMessageSGSAdvSettings();
            if(uiAccessInfo.containsKey("enableMobileAppAccess")){
                return SecureGatewayServerUtils.enableOrDisableMobileAppAccess(uiAccessInfo, userName);
            }
            if(uiAccessInfo.containsKey("enableExtAPIAccess")) {
                return SecureGatewayServerUtils.enableOrDisableExternalAPIAccess(uiAccessInfo, userName);
            } else {
                return SecureGatewayServerUtils.enableOrDisableUIAccess(uiAccessInfo, userName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception Occurred while enabling UI access ",e);
            throw new APIException(Response.Status.BAD_REQUEST,"GENERIC0005","Internal Server Error");
        }
    }

    /**
     * Starts an SGS trial once. It refuses with SGS100005 if a ServerParams isFwsTrialed row
     * exists, if the encrypted isFwsTrialed property decrypts to true, or if the licence already
     * has SGS enabled; otherwise it records the trial, enables it, turns off the web server
     * licence check and logs an event. It then returns the trial licence info from the product
     * API.
     */
    @Override
    public SecureGatewayServerLicenseInfo enableSGSTrial() throws APIException {
        try{
            DataObject serverParamsDO = SecureGatewayServerLicenseUtils.getServerParamsDO("isFwsTrialed");
            Boolean isSGSTrialed = Boolean.FALSE;
            // The isFwsTrialed property is only decrypted when FwsTrialPeriod is also stored;
            // otherwise the property check counts as not trialed.
            if(SecureGatewayServerPropertiesUtils.isSGSPropetiesNotEmpty() && SecureGatewayServerPropertiesUtils
                    .getSGSProperty("FwsTrialPeriod")!=null && SecureGatewayServerPropertiesUtils.getSGSProperty("isFwsTrialed")!=null) {
                CommonCryptoImpl crypt = new CommonCryptoImpl();
                isSGSTrialed = Boolean.parseBoolean(crypt.decrypt(SecureGatewayServerPropertiesUtils.getSGSProperty("isFwsTrialed")));
            }
            if(!serverParamsDO.isEmpty() || isSGSTrialed || LicenseProvider.getInstance().isFwsEnabled()){
                logger.log(Level.INFO,"Trial cannot be enabled");
                // This throw is inside the try, so the catch below rethrows it as an equivalent
                // SGS100005 APIException.
                throw new APIException(Response.Status.BAD_REQUEST,"SGS100005","SGS Trial Not Available");
            } else{
                // The marker row is filled with the isFwsTrialed key and "true", added to the same
                // DataObject that was read, and persisted. This happens before the licence step
                // runs, so the row remains even if that step fails, and later calls see it and
                // refuse.
                Row rowIsFosTrialed=new Row("ServerParams");
                rowIsFosTrialed.set(2,"isFwsTrialed");
                rowIsFosTrialed.set(3,"true");
                serverParamsDO.addRow(rowIsFosTrialed);
                SyMUtil.getPersistence().update(serverParamsDO);
            }
            if (!SecureGatewayServerLicenseUtils.enableSGSTrial()) {
                logger.log(Level.INFO,"Trial cannot be enabled");
                throw new APIException(Response.Status.BAD_REQUEST,"SGS100005","SGS Trial Not Available");
            }
            String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            String remarks = I18N.getMsg("dc.admin.fws.trial.opt_event_msg");
            Properties webserverProps = WebServerUtil.getWebServerSettings();
            String fwsLicenseCheck = webserverProps.getProperty("fws.license.check");
            // Writes fws.license.check=false and flags a restart only when the setting is not
            // already "false". Repeat calls therefore do not rewrite the file, and getSGSSettings
            // reports serverRestartRequired from that flag.
            if (fwsLicenseCheck == null || fwsLicenseCheck.isEmpty() || !fwsLicenseCheck.equalsIgnoreCase("false")) {
                webserverProps.setProperty("fws.license.check", "false");
                WebServerUtil.storeProperWebServerSettings(webserverProps);
                SyMUtil.updateSyMParameter("fws_restart_required", "true");
            }
            DCEventLogUtil.getInstance().addEvent(20000, userName, null, remarks, null, true);
            logger.info("Secure Gateway Server trial enabled.");
        }catch(Exception exception){
            logger.log(Level.WARNING,"Error in enabling Secure Gateway Server trail",exception);
            throw new APIException(Response.Status.BAD_REQUEST,"SGS100005","SGS Trial Not Available");
        }
        try {
            // A fresh settings object is passed only to collect the trial info; if the product API
            // is null, the resulting exception becomes GENERIC0005.
            return ApiFactoryProvider.getProductSGSSettingsApi().getSGSTrialLicenseInfo(new SecureGatewayServerSettings());
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while activating trial for secure gateway server.",e);
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005","Internal Server Error");
        }
    }

    /**
     * Checks port reachability in both directions, using the NAT ports. When status checks are
     * stopped, it returns at once with only that flag set.
     */
    @Override
    public SecureGatewayServerReachabilityStatus checkSGSReachabilityStatus() throws APIException {
        SecureGatewayServerReachabilityStatus secureGatewayServerReachabilityStatus=new SecureGatewayServerReachabilityStatus();
        secureGatewayServerReachabilityStatus.setSGSStatusCheckStopped(isSGSStatusCheckStopped);
        if(isSGSStatusCheckStopped){
            return secureGatewayServerReachabilityStatus;
        }
        try {
            NATProperties natProperties = getNatProperties();
            String serverName;
            // The server name chosen here is not used by the checks below.
            if(SecureGatewayServerPropertiesUtils.getSGSProperty("publicIP")!=null){
                serverName = SecureGatewayServerPropertiesUtils.getSGSProperty("publicIP");
            }
            else{
                serverName=natProperties.getNatAddress();
            }
            List<Integer> portsNotReachableFromSGServer =new ArrayList<>();
            List<Integer> portsBlockedInSGServer = new ArrayList<>();
            int httpsPort=natProperties.getNatHttpsPort();
            int nsPort=natProperties.getNatNsPort();
            int rdsHttpsPort=natProperties.getNatRdsHttpsPort();

            // The tcp results map to the NAT NS port and the wss results map to the NAT RDS HTTPS
            // port. A null value for any expected key makes toString throw, which ends in the
            // generic BAD_REQUEST error.
            Map databaseReachability= SecureGatewayServerUtils.getSecureGatewayServerStatus();
            if(! Boolean.valueOf(databaseReachability.get("tcpPort").toString()) ){
                portsNotReachableFromSGServer.add(natProperties.getNatNsPort());
            }
            if(! Boolean.valueOf(databaseReachability.get("wssPort").toString()) ){
                portsNotReachableFromSGServer.add(natProperties.getNatRdsHttpsPort());
            }

            // Unlike the first map, failures in this one are ports blocked on the SGS itself; the
            // running state is recorded whatever the port results are.
            Map sgsPortReachabilityStatus = SecureGatewayServerUtils.secureGatewayServerPortsStatus();
            boolean isSGServerUp = SecureGatewayServerUtils.isSecureGatewayServerRunning();
            secureGatewayServerReachabilityStatus.setSGServerRunning(isSGServerUp);
            if(! Boolean.valueOf(sgsPortReachabilityStatus.get("tcpReachable").toString()) ){
                portsBlockedInSGServer.add(natProperties.getNatNsPort());
            }
            if( !Boolean.valueOf(sgsPortReachabilityStatus.get("wssReachable").toString())){
                portsBlockedInSGServer.add(natProperties.getNatRdsHttpsPort());
            }
            // If either list has entries, status is failure and each list is returned, or null
            // when empty. For example, only wss blocked on the SGS gives portsBlockedInSGServer =
            // [RDS HTTPS port] and portsNotReachableFromSGServer = null.
            if(!portsBlockedInSGServer.isEmpty() || !portsNotReachableFromSGServer.isEmpty()){
                secureGatewayServerReachabilityStatus.setPortsBlockedInSGServer(portsBlockedInSGServer.isEmpty() ? null : portsBlockedInSGServer);
                secureGatewayServerReachabilityStatus.setSGServerStatusSuccess(false);
                logger.info("Ports blocked in Secure Gateway Server are  "+portsBlockedInSGServer);

                secureGatewayServerReachabilityStatus.setPortsNotReachableFromSGServer(portsNotReachableFromSGServer.isEmpty() ? null : portsNotReachableFromSGServer);
                secureGatewayServerReachabilityStatus.setSGServerStatusSuccess(false);
                logger.info("Ports which is Not reachable from Secure Gateway Server are  "+portsNotReachableFromSGServer);
                return secureGatewayServerReachabilityStatus;
            }
            logger.info("Reachable status of Secure Gateway Server is all found to normal.");
            // Success is set only when both lists are empty.
            secureGatewayServerReachabilityStatus.setSGServerStatusSuccess(true);
            logger.info("Secure Gateway Server reachability Status "+secureGatewayServerReachabilityStatus);
            return secureGatewayServerReachabilityStatus;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception Occurred while checking status of Secure Gateway Server ", e);
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005", "Internal Server Error");
        }
    }

    /**
     * Turns email notification on or off, with the same SGS-configured and mail-server checks as
     * addOrUpdateEmailAddresses. It returns the enabled state read back from storage rather than
     * the requested value.
     */
    @Override
    public Map updateEmailNotification(Map<String, Boolean> enableEmailNotification) throws APIException {
        if (!SecureGatewayServerUtils.isSecureGatewayServerConfigured()) {
            logger.warning("Secure Gateway server not configured.");
            throw new APIException(Response.Status.BAD_REQUEST, "SGS_C006", "Secure Gateway Server not configured.");
        }

        if (ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
            if (enableEmailNotification.containsKey("enableEmailNotification")) {
                logger.info("Request to enable email notification .."+enableEmailNotification.get("enableEmailNotification"));
                try {
                    SecureGatewayServerEmailNotificationUtils.enableEmailNotification(enableEmailNotification.get("enableEmailNotification"));
                }
                catch (DataAccessException dataAccessException){
                    logger.log(Level.SEVERE, "DataAccessException while enabling email notification. \n", dataAccessException);
                    throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005","Internal Server Error");
                }
                // The result is an anonymous HashMap subclass filled in its initializer; an
                // APIException thrown there propagates out of this method like any other.
                return new HashMap<String, Boolean>() {{
                    try {
                        put("isEmailNotificationEnabled", SecureGatewayServerEmailNotificationUtils.isEmailNotificationEnabled());
                    } catch (DataAccessException dataAccessException) {
                        logger.log(Level.SEVERE, "DataAccessException while retrieving whether status whether the email notification is enable. \n", dataAccessException);
                        throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005","Internal Server Error");
                    }
                }};
            } else {
                logger.warning("Unable to enable email notification as request doesn't contains enough parameters.");
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005","Not Enough Request Parameters");

            }
        } else {
            logger.warning("Mail server not configured.");
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0012","Mail Server not configured.");
        }
    }

}
