/*
 * Builds and saves this product's security settings on top of the shared core implementation. The
 * set methods fill a SecuritySettingsModel with current setting states, extra values,
 * notifications and scores. A setting usually adds 1.0 to a total score, and adds 1.0 to a secure
 * score when it is in its secure state. saveSecuritySettings applies a map of requested changes.
 * Its helper methods write result values such as statusCode and showRestartMessage back into that
 * same map for the caller to read. Each public method calls the superclass first and then adds
 * this product's settings in a fixed order.
 */
package com.me.dcop.securitysettings.api.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.dc.securitysettings.core.DCCoreSecuritySettingsImpl;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.galderel.security.util.SecurityUtil;
import com.me.galderel.server.nsserver.NSUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.silentupdate.ondemand.SilentUpdateHandler;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsAPI;
import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;
import com.me.ems.onpremise.security.breachnotification.core.OfflineBreachNotificationCoreUtil;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.security.securityadvisory.api.v1.model.AdvisoryManager;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;
import com.me.ems.onpremise.security.settings.tc.TCHandler;
import com.me.emsalerts.sms.core.CustomSMSProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCSecuritySettingsImpl extends DCCoreSecuritySettingsImpl implements SecuritySettingsAPI {

    /**
     * The superclass fills the common settings first, and this method then appends
     * product-specific entries to the same model. Scores build up across all the helper calls, so
     * calling this twice on one model counts each setting twice.
     */
    public void setSecuritySettings(SecuritySettingsModel securitySettingsModel) throws Exception {

        super.setSecureSettings(securitySettingsModel);

        boolean isUES = CustomerInfoUtil.isUESProduct();

        setEmerencyFixSettingsDetails(securitySettingsModel);

        setStrictHttpsCommEnabled(securitySettingsModel);

        // On UES products the model gets no isClientCertAuthEnabled key and no score for that
        // setting.
        if (!isUES) {
            setClientCertificateAuthenticationEnabled(securitySettingsModel);
        }

        // Both advisory mail statuses are stored as basic settings without touching either score.
        securitySettingsModel.setBasicSettings("isSecurityAdvisoryEnabled", AdvisoryManager.getSecurityAdvisoryMailStatus());
        securitySettingsModel.setBasicSettings("offlineSecurityAdvisoryStatus", OfflineBreachNotificationCoreUtil.getInstance().getOfflineSecurityAdvisoryMailStatus());

        setCustomerGDPRStatus(securitySettingsModel);

        // When this count is nonzero, updateIsClientCertAuthEnabledStatus refuses to change client
        // certificate authentication.
        securitySettingsModel.setExtraVal("proxyConfiguredDSCount", SecurityUtil.getCountOfProxyConfiguredDS());
    }

    /**
     * Stores the parameter string unchanged, for example "true", and stores "false" when the
     * parameter is null or empty.
     */
    private void setCustomerGDPRStatus(SecuritySettingsModel securitySettingsModel) {
        final String isGDPRExistingCustomer = SyMUtil.getSyMParameter("gdprIsExistingCustomer");
        if (isGDPRExistingCustomer != null && !isGDPRExistingCustomer.isEmpty()) {
            securitySettingsModel.setExtraVal("isGDPRExistingCustomer", isGDPRExistingCustomer);
        } else {
            securitySettingsModel.setExtraVal("isGDPRExistingCustomer", "false");
        }
    }

    /**
     * Apart from the strict HTTPS update, each step acts only if its key is present in the map.
     * The silent update step and the client certificate step both write statusCode, so when both
     * keys are present the client certificate result overwrites the earlier one.
     */
    public void saveSecuritySettings(Map securitySettingsDetails, String userName, Long customerId) throws Exception {

        super.saveSecureSettings(securitySettingsDetails, userName, customerId);

        updateSilentUpdateDetails(securitySettingsDetails, userName);

        updateTlsEnabledStatus(securitySettingsDetails, userName);

        updateEnableStrictHttpsComm(securitySettingsDetails);

        updateIsClientCertAuthEnabledStatus(securitySettingsDetails, userName);

    }

    /**
     * The SGS notice runs before the TC alert, so any notification it adds comes first. An
     * exception from it propagates out of this method, and the TC alert is then skipped.
     */
    public void setSecurityAlertDetails(SecuritySettingsModel securitySettingsModel) throws Exception {
        super.getSecuritySettingAlertDetails(securitySettingsModel);
        setSGSUIAccessRemovalNotification(securitySettingsModel);
        if (!SyMUtil.isSummaryServerOP()) {

            boolean isPPMSchedulerDisabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("enableTCAfterUpgradeScheduler"); // No I18N
            boolean isDistributionSchedulerDisabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("CertificateDistributionScheduler"); // No I18N

            // The alert is added only while the post-upgrade TC scheduler is still enabled and
            // certificate distribution is disabled. Every other combination adds nothing.
            if (!isPPMSchedulerDisabled && isDistributionSchedulerDisabled) {
                setEnableTCAlertDetails(securitySettingsModel);
            }
        }
    }

    private void setSGSUIAccessRemovalNotification(SecuritySettingsModel securitySettingsModel) throws Exception {
        try{
            boolean isSGSUIAccessEnabled = SecureGatewayServerUtils.isSgsUiAccessEnabled();
            // The expiry is narrowed with intValue and then widened to long, so any fractional
            // part is lost.
            long sgsUiAccessExpiryInDays = SecuritySettingsUtil.getInstance().getExpiryInDaysFromSecurityParams("sgsUiAccessExpiryTime").intValue();
            boolean isSgsUiAccessAcknowledged = Boolean.parseBoolean(com.adventnet.sym.server.util.SecurityUtil.getSecurityParams("isSGSUiAccessAcknowledged"));
            // The notice needs SGS configured, UI access enabled and not yet acknowledged, with 1
            // to 30 days left. For example, 10 days shows it, while 0 or 31 days does not.
            if(SecureGatewayServerUtils.isSecureGatewayServerConfigured() && isSGSUIAccessEnabled && !isSgsUiAccessAcknowledged && sgsUiAccessExpiryInDays > 0 &&sgsUiAccessExpiryInDays < 31){
                Map adviceMsg = new HashMap();
                adviceMsg.put("notifyName", "sgsUiAccessRemoval");
                adviceMsg.put("adviceTitle", I18N.getMsg("dc.admin.notify.sgs_ui_access_removal_tittle", new Object[0]));
                adviceMsg.put("adviceMsg", I18N.getMsg("dc.admin.notify.sgs_ui_access_removal", new Object[]{sgsUiAccessExpiryInDays}));
                adviceMsg.put("imageName", "sgs-ui-expire");
                adviceMsg.put("action", "redirect");
                // The redirect link and the primary action both point to the SGS tab of the NAT
                // settings page.
                adviceMsg.put("redirectLink", "#admin/rmmMainLayout#/rmm/admin/general-settings/nat-settings?activeTab=sgsSettings");

                ArrayList<Map<String, String>> notifyActions = new ArrayList<>();
                Map<String,String> notifyPrimaryAction = new HashMap<>();
                notifyPrimaryAction.put("appearance", "primary");
                notifyPrimaryAction.put("text", com.adventnet.i18n.I18N.getMsg("dm.common.REVIEW_SETTINGS", new Object[0]));
                notifyPrimaryAction.put("actionType", "redirect");
                notifyPrimaryAction.put("action", "#admin/rmmMainLayout#/rmm/admin/general-settings/nat-settings?activeTab=sgsSettings");
                notifyActions.add(notifyPrimaryAction);
                adviceMsg.put("notifyActions",notifyActions);
                securitySettingsModel.setSecurityAdviceToNotifications(adviceMsg);
            }
        }catch(Exception exception){
            logger.log(Level.SEVERE, "Exception while getting SGS UI access removal notification", exception);
            throw exception;
        }
    }

    /**
     * The conditions are checked in order, and the first true one sets the flag and returns, so
     * later and costlier lookups are skipped. If none holds, the flag is left as it was, not set
     * to false.
     */
    public void setSecurityRedirectionDetails(SecuritySettingsModel securitySettingsModel) throws Exception {
        Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), securitySettingsModel.getCustomerId(), QueryConstants.EQUAL);
        if (SoMUtil.getInstance().getAllManagedDomains(custCriteria).size() > 0) {
            securitySettingsModel.setRedirectionNeed(true);
            return;
        } else if (new CredentialDAOUtil().getAllCredentials(securitySettingsModel.getCustomerId(), securitySettingsModel.getUser().getLoginID(), null).size() > 0) {
            securitySettingsModel.setRedirectionNeed(true);
            return;
        } else if (new CustomSMSProvider().isSMSSettingsConfigured()) {
            securitySettingsModel.setRedirectionNeed(true);
            return;
        } else if (!PrivacySettingsUtil.getIntegrationStatusList().isEmpty()) {
            securitySettingsModel.setRedirectionNeed(true);
            return;
        }
    }

    /**
     * Only the key's presence is checked here, and its value is never read. statusCode becomes 4
     * when EMM is enabled but unapplied fixes remain, 0 when none remain, and 2 when enableEMM
     * returns false.
     */
    private void updateSilentUpdateDetails(Map securitySettingsDetails, String userName) throws Exception {
        if (securitySettingsDetails.containsKey("isEmergencyUpdateAutoApproveEnabled")) {
            int status;
            if (com.me.devicemanagement.framework.server.util.SecurityUtil.enableEMM()) {
                Logger.getLogger("SecurityLogger").log(Level.INFO, "Silent Update feature (EMM) enabled");
                DCEventLogUtil.getInstance().addEvent(700025, userName, null, "dc.admin.security.settings.enable.EMM", null, true);
                SilentUpdateHandler silentUpdate = new SilentUpdateHandler();
                // A non-null result means unapplied fixes exist, and the user then gets a status
                // message in the map.
                Object unresolvedData = silentUpdate.getAlertMsgRequiredQPPMDetailForEMMDisabledCx(true);
                if (unresolvedData != null) {
                    Logger.getLogger("SecurityLogger").log(Level.INFO, "Unapplied SF's present at the time of enabling EMM");
                    securitySettingsDetails.put("statusMessage", I18N.getMsg("dc.admin.securitySettings.unappliedSFPresent", new Object[0]));
                    status = 4;
                } else {
                    Logger.getLogger("SecurityLogger").log(Level.INFO, "No Unapplied SF's present");
                    status = 0;
                }
            } else {
                Logger.getLogger("SecurityLogger").log(Level.INFO, "Silent Update feature (EMM) enabled");
                status = 2;
            }
            securitySettingsDetails.put("statusCode", status);
        }
    }

    /**
     * The value is unboxed to boolean, so a present key holding null throws NullPointerException.
     */
    @Deprecated
    private void updateHttpsLoginEnabledStatus(Map securitySettingsDetails, String userName) throws Exception {
        if (securitySettingsDetails.containsKey("isHttpsLoginEnabled")) {
            boolean isHttpsLoginEnabled = (boolean) securitySettingsDetails.get("isHttpsLoginEnabled");
            // Secure login is switched first, then ENABLE_HTTPS is written, and then an event is
            // logged: 11003 for enable, 11004 for disable.
            com.adventnet.sym.server.util.SecurityUtil.secureLogin(isHttpsLoginEnabled);
            if (isHttpsLoginEnabled) {
                updateHttpsEnabledStatus(true);
                DCEventLogUtil.getInstance().addEvent(11003, userName, null, "dc.admin.security.settings.enable.https", null, true);
            } else {
                updateHttpsEnabledStatus(false);
                DCEventLogUtil.getInstance().addEvent(11004, userName, null, "dc.admin.security.settings.disable.https", null, true);
            }
        }
    }

    /**
     * Writes a single ENABLE_HTTPS entry to conf/server_info.props under the installation
     * directory. A null argument throws NullPointerException at toString.
     */
    public static void updateHttpsEnabledStatus(Boolean isEnabled) throws Exception {
        final String serverInfoConfFile = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "server_info.props";
        final Properties serverInfoProps = new Properties();
        serverInfoProps.setProperty("ENABLE_HTTPS", isEnabled.toString());
        FileAccessUtil.storeProperties(serverInfoProps, serverInfoConfFile, true);
    }

    /**
     * Passes the requested flag through as-is, along with true as the second argument. A null
     * value throws on unboxing.
     */
    private void updateTlsEnabledStatus(Map securitySettingsDetails, String userName) throws Exception {
        if (securitySettingsDetails.containsKey("isTLSEnabled")) {
            boolean enableTLS = (boolean) securitySettingsDetails.get("isTLSEnabled");
            NSUtil.getInstance().disableOldTLSVersions(enableTLS, true);
        }
    }

    private void updateEnableStrictHttpsComm(Map securitySettingsDetails) throws Exception {
        SecuritySettingsUtil.updateEnableStrictHttpsComm(securitySettingsDetails);
    }

    /**
     * statusCode is 3 on success, which also sets showRestartMessage. It is 2 on any failure, and
     * also when proxy-configured distribution servers exist. For example, a proxy count of 2 skips
     * the change and gives status 2.
     */
    private void updateIsClientCertAuthEnabledStatus(Map securitySettingsDetails, String userName) throws Exception {
        if (securitySettingsDetails.containsKey("isClientCertAuthEnabled")) {
            int status = 0;
            int proxyConfiguredDSCount = SecurityUtil.getCountOfProxyConfiguredDS();
            if (proxyConfiguredDSCount == 0) {
                boolean enableClientCertAuth = (boolean) securitySettingsDetails.get("isClientCertAuthEnabled");
                logger.log(Level.FINE, "going to change the isClientCertAuthEnabled value as : {0}", enableClientCertAuth);
                try {
                    // The security flag is set before the web server property. An exception from
                    // either call skips the event log and the banner update and leaves status at
                    // 2, even if the first call already succeeded.
                    SecurityUtil.enableClientCertificateAuthentication(enableClientCertAuth);
                    updateWebSettingsForDomainAuth(enableClientCertAuth);
                    status = 3;
                    securitySettingsDetails.put("showRestartMessage", true);
                    if (enableClientCertAuth) {
                        DCEventLogUtil.getInstance().addEvent(20001, userName, null, "dc.admin.security.settings.enable.client_cert_auth", null, true);
                    } else {
                        DCEventLogUtil.getInstance().addEvent(20002, userName, null, "dc.admin.security.settings.disable.client_cert_auth", null, true);
                    }
                    String isServerRestarted = SyMUtil.getSyMParameter("DC_SERVER_RESTARTED");
                    String isServerRestartRequired = com.adventnet.sym.server.util.SecurityUtil.getSecurityParameter("TLS_RESTART_REQUIRED");
                    // The banner is shown if the server has not restarted ("false") or a TLS
                    // restart is pending ("true"), and hidden otherwise. Comparisons ignore case,
                    // and a null parameter counts as neither.
                    if ((isServerRestarted != null && isServerRestarted.equalsIgnoreCase("false")) || (isServerRestartRequired != null && isServerRestartRequired.equalsIgnoreCase("true"))) {
                        MessageProvider.getInstance().unhideMessage("RESTART_SERVER_SECURITY");
                    } else {
                        MessageProvider.getInstance().hideMessage("RESTART_SERVER_SECURITY");
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while enable client certificate authentication. ", e);
                    status = 2;
                }
            } else {
                logger.info("Unable to enable client cert auth as " + proxyConfiguredDSCount + " Distribution servers has configured DS.");
                status = 2;
            }
            securitySettingsDetails.put("statusCode", status);
        }
    }

    /**
     * Writes enable.domain.folder.auth as "true" or "false", mirroring the client certificate
     * flag.
     */
    private static void updateWebSettingsForDomainAuth(boolean flag) throws Exception {
        WebServerUtil.addOrUpdateWebServerProps("enable.domain.folder.auth", Boolean.toString(flag));
        logger.info("Domain auth updated as "+flag);
    }

    private Boolean isOlderVersionTLSEnabled() {
        return com.adventnet.sym.server.util.SecurityUtil.isTLSEnabled();
    }

    /**
     * Adds 1.0 to the total score in every case, and 1.0 to the secure score only when older TLS
     * versions are disabled per isTLSEnabled. For example, enabled gives total 1 and secure 1,
     * while disabled gives total 1 and secure 0.
     */
    private void setOlderVersionTLSEnabled(SecuritySettingsModel securitySettingsModel) {
        securitySettingsModel.incrementAdvancedSettingTotalScore(1.0D);
        if (isOlderVersionTLSEnabled().booleanValue()) {
            securitySettingsModel.setAdvancedSettings("isTLSEnabled", true);
            securitySettingsModel.incrementAdvancedSettingSecureScore(1.0D);
        } else {
            securitySettingsModel.setAdvancedSettings("isTLSEnabled", false);
        }
    }

    /**
     * Uses the same scoring pattern on the basic scores: total +1 always, secure +1 only when
     * auto-approve is on.
     */
    private void setEmerencyFixSettingsDetails(SecuritySettingsModel securitySettingsModel) {
        boolean isEmergencyFixAutoApproved = false;
        securitySettingsModel.incrementBasicSettingTotalScore(1.0D);
        isEmergencyFixAutoApproved = DCApiFactoryProvider.getDcServerSettingUtilAPI().isEmergencyFixAutoApproved();
        if (isEmergencyFixAutoApproved) {
            securitySettingsModel.incrementBasicSettingSecureScore(1.0D);
        }
        securitySettingsModel.setBasicSettings("isEmergencyUpdateAutoApproveEnabled", isEmergencyFixAutoApproved);
    }

    private void setClientCertificateAuthenticationEnabled(SecuritySettingsModel securitySettingsModel) {
        securitySettingsModel.incrementAdvancedSettingTotalScore(1.0D);
        if (ClientCertificateUtil.getInstance().isClientCertAuthEnabledFromWebSettings()) {
            securitySettingsModel.setAdvancedSettings("isClientCertAuthEnabled", true);
            securitySettingsModel.incrementAdvancedSettingSecureScore(1.0D);
        } else {
            securitySettingsModel.setAdvancedSettings("isClientCertAuthEnabled", false);
        }
    }

    /**
     * When trusted communication is on, neither score changes. When it is off, only the total
     * score grows by 1.0 and the pre-check is run so the UI can show why enabling is blocked.
     */
    private void setStrictHttpsCommEnabled(SecuritySettingsModel securitySettingsModel) throws Exception {
        boolean scValue = com.adventnet.sym.server.util.SecurityUtil.getTrustedCommunicationStatus();
        if(scValue){
            securitySettingsModel.setAdvancedSettings("isStrictHttpsCommEnabled", true);
        }
        else {
            securitySettingsModel.setAdvancedSettings("isStrictHttpsCommEnabled", false);
            try {
                // The boolean result is ignored here. Only the exception matters.
                TCHandler.getInstance().checkIsTCUpdateSafe();
            }
            catch (APIException ex) {
                // The code is compared in string form. APIExceptions with other codes are
                // swallowed without setting a message, while non-API exceptions propagate.
                if(ex.getErrorCode().equals(String.valueOf(DCAPIErrorCodes.TC_PRE_CHECKS_FAILED))) {
                    securitySettingsModel.setExtraVal("TCEnableBlockedMessage", ex.getErrorMsg());
                }
            }
            securitySettingsModel.incrementAdvancedSettingTotalScore(1.0D);
        }
        setShowEnableStrictHttpsCommEnabled(securitySettingsModel);
    }

    /**
     * The toggle is hidden when the parameter is any non-null value other than "false" in any
     * case, for example "true". A null value or "FALSE" shows it.
     */
    private void setShowEnableStrictHttpsCommEnabled(SecuritySettingsModel securitySettingsModel) throws Exception {
        String importSslRestartRequired = com.adventnet.sym.server.util.SecurityUtil.getSecurityParameter("IMPORT_SSL_RESTART_REQUIRED");
        if(importSslRestartRequired != null && !importSslRestartRequired.equalsIgnoreCase("false")) {
            securitySettingsModel.setExtraVal("showStrictHttpsComm", false);
        }
        else {
            securitySettingsModel.setExtraVal("showStrictHttpsComm", true);
        }
    }

    /**
     * The alert is built only when checkIsTCUpdateSafe returns true, and it also sets the icon and
     * message flags. Any exception, including a failed pre-check, is logged at WARNING and
     * swallowed, so no alert is added and the caller continues.
     */
    public void setEnableTCAlertDetails(SecuritySettingsModel securitySettingsModel) {
        try {
            if (TCHandler.getInstance().checkIsTCUpdateSafe()) {
                securitySettingsModel.setSecurityIconNeed(true);
                securitySettingsModel.setSecurityMsgNeed(true);
                Map securityAdvice = new HashMap();
                securityAdvice.put("notifyName", "Enable TC");
                securityAdvice.put("adviceTitle", I18N.getMsg("ems.security.alert.advice.enable_trusted_comm", new Object[0]));
                long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("enableTCAfterUpgradeScheduler"); // No I18N
                Date importDate = new Date(nextExecTime);
                // The message carries the date and time of the scheduler's next run.
                // SimpleDateFormat uses the JVM's default locale and time zone for both parts.
                securityAdvice.put("adviceMsg", I18N.getMsg("ems.security.alert.advice.enable_3rdparty_tc", new Object[]{new SimpleDateFormat("MMMM dd, yyyy").format(importDate), new SimpleDateFormat("HH:mm:ss").format(importDate)}));
                securityAdvice.put("imageName", "uems-admin::ssl-padlock");
                ArrayList<Map<String, String>> notifyActions = new ArrayList<>();
                Map<String, String> natNotifyAction = new HashMap<>();
                natNotifyAction.put("appearance", "primary");
                natNotifyAction.put("text", I18N.getMsg("dc.ssl.enable_now", new Object[0]));
                natNotifyAction.put("actionType", "redirect");
                natNotifyAction.put("action", "#admin/rmmMainLayout#/rmm/admin/general-settings/security-settings?settingNames=isStrictHttpsCommEnabled");
                notifyActions.add(natNotifyAction);
                if (ApiFactoryProvider.getServerSettingsAPI().getCertificateType() == 3) {
                    // Certificate type 3 replaces the dated message with the enterprise text and
                    // adds a second action that distributes the root certificate and enables TC.
                    securityAdvice.put("adviceMsg", I18N.getMsg("ems.security.alert.advice.enable_enterpris_tc", new Object[0]));
                    Map<String, String> importCertNotifyAction = new HashMap<>();
                    importCertNotifyAction.put("appearance", "primary");
                    importCertNotifyAction.put("text", I18N.getMsg("dc.ssl.distribute_root_crt", new Object[0]));
                    importCertNotifyAction.put("actionType", "action");
                    importCertNotifyAction.put("action", "distributeAndEnableTC");
                    notifyActions.add(importCertNotifyAction);
                }
                securityAdvice.put("notifyActions", notifyActions);
                securitySettingsModel.setSecurityAdviceToNotifications(securityAdvice);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception thrown in setEnableTCAlertDetails() method: {0}", new Object[]{e});
        }
    }

}
