/*
 * Fills a SecureGatewayServerSettings object in place with license, update and banner data, and
 * builds a ServerProperties from web server settings. Each method reads product license state,
 * server, security or user parameters through platform utilities and writes the outcome back.
 * Outcomes are short config and banner codes such as SGS_C002 that the caller interprets.
 * setSGSBannerAndMsgDetails acts only when the settings already say the gateway is configured.
 */
package com.me.dcop.securegatewayserver.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dcop.server.core.CheckForUpdatesUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.core.SecureGatewayServerAPI;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerLicenseInfo;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerProperties;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerSettings;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.ServerProperties;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerLicenseUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCSecureGatewayServerServiceImpl implements SecureGatewayServerAPI {

    private static Logger logger = Logger.getLogger("SecurityLogger");


    @Override
    public SecureGatewayServerLicenseInfo getSGSTrialLicenseInfo(SecureGatewayServerSettings secureGatewayServerSettings) throws Exception {
        // Delegates to the private method, which both changes the settings and returns the same
        // license info object.
        return getSGSTrialLicenceInfo(secureGatewayServerSettings);
    }

    @Override
    public void setSGSLicenseInfo(SecureGatewayServerSettings secureGatewayServerSettings) throws Exception {
        SecureGatewayServerProperties secureGatewayServerProperties = secureGatewayServerSettings.getSecureGatewayServerProperties();
        String licenseType = "Trial";
        String licenseExpiryDate = null;
        if (DCLicenseHandler.getInstance().isFwsEnabled()) {
            // License type "R" (any case) maps to "Active", anything else to "Trial".
            licenseType = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R") ? "Active" : "Trial";
            licenseExpiryDate = LicenseProvider.getInstance().getProductExpiryDate();
            // "never" in any case becomes the localized NEVER text; otherwise the date must match
            // "yyyy MM dd" (space separated) and is reformatted as "EEE, d MMM yyyy", and a
            // mismatch throws ParseException to the caller.
            licenseExpiryDate = licenseExpiryDate.equalsIgnoreCase("never") ? I18N.getMsg("dc.common.NEVER", new Object[0]) : DateTimeUtil.longdateToString(new SimpleDateFormat("yyyy MM dd").parse(licenseExpiryDate).getTime(), "EEE, d MMM yyyy");
            secureGatewayServerSettings.setValidLicense(true);
        } else {
            if (Boolean.parseBoolean(SyMUtil.getServerParameter("isFwsTrialed"))) {
                licenseExpiryDate = SecureGatewayServerLicenseUtils.getSGSTrialExpiryDate();
            }
        }
        secureGatewayServerProperties.setLicenseType(licenseType);
        secureGatewayServerProperties.setLicenseExpiryDate(licenseExpiryDate);
        secureGatewayServerSettings.setSecureGatewayServerProperties(secureGatewayServerProperties);
    }

    @Override
    public void setSGSUpdateDetails(SecureGatewayServerSettings secureGatewayServerSettings) throws Exception {
        secureGatewayServerSettings.setUpdateDetails(new CheckForUpdatesUtil().getSgsUpdateDetails(true));
    }

    @Override
    public void setSGSBannerAndMsgDetails(SecureGatewayServerSettings secureGatewayServerSettings, Long userID) throws Exception {
        // SGS UI access banner and message details
        if (secureGatewayServerSettings.getIsSGSConfigured()) {
            // Banner priority: acknowledged gives SGS_C011 unless this user closed the
            // IP-whitelist message (then null); access off or an expiry outside 1..30 days gives
            // SGS_C009 only if auto-disabled and not closed; otherwise SGS_C010 with the day
            // count, e.g. enabled, unacknowledged, 7 days gives SGS_C010 and 7.
            boolean isSGSUIAccessEnabled = SecureGatewayServerUtils.isSgsUiAccessEnabled();
            long sgsUiAccessExpiryTime = SecuritySettingsUtil.getInstance().getExpiryInDaysFromSecurityParams("sgsUiAccessExpiryTime").intValue();
            // Boolean.valueOf on a missing parameter yields false, so an unset flag counts as not
            // acknowledged.
            Boolean isSgsUiAccessAcknowledged = Boolean.valueOf(SecurityUtil.getSecurityParameter("isSGSUiAccessAcknowledged"));
            if (isSgsUiAccessAcknowledged) {
                secureGatewayServerSettings.setSgsBanner(Boolean.parseBoolean(SyMUtil.getUserParameter(userID, "isSgsUiAccessIPWhitelistMsgClosed")) ? null : "SGS_C011");
            } else if (!isSGSUIAccessEnabled || sgsUiAccessExpiryTime <= 0 || sgsUiAccessExpiryTime >= 31) {
                if (Boolean.valueOf(SecurityUtil.getSecurityParameter("IS_SGS_UI_ACCESS_AUTO_DISABLED")) && !Boolean.valueOf(SyMUtil.getUserParameter(userID, "isSgsUiAccessAutoDisableMsgClosed"))) {
                    secureGatewayServerSettings.setSgsBanner("SGS_C009");
                }
            } else {
                secureGatewayServerSettings.setSgsBanner("SGS_C010");
                secureGatewayServerSettings.setSgsUIAccessExpiryInDays(sgsUiAccessExpiryTime);
            }
        }
    }

    @Override
    public ServerProperties getServerDetails() throws Exception {
        // Ports are parsed with Integer.parseInt, so a missing or non-numeric port property throws
        // NumberFormatException; ws and wss ports are set only when the WebSocket gateway is
        // enabled.
        Properties webServerProps = WebServerUtil.getWebServerSettings();
        ServerProperties serverProperties = new ServerProperties();
        serverProperties.setServerName(webServerProps.getProperty("server.fqdn"));
        serverProperties.setInternalServerName(SyMUtil.getServerName());
        serverProperties.setNsPort(DCApiFactoryProvider.getNotificationServiceAPI().getNSPort());
        serverProperties.setHttpPort(Integer.parseInt(webServerProps.getProperty("http.port")));
        serverProperties.setHttpsPort(Integer.parseInt(webServerProps.getProperty("https.port")));
        if (WebServerUtil.isWebSocketGatewayEnabled()) {
            serverProperties.setWsPort(Integer.parseInt(webServerProps.getProperty("ws.port")));
            serverProperties.setWssPort(Integer.parseInt(webServerProps.getProperty("wss.port")));
        }
        logger.info("Server Details " + serverProperties);
        return serverProperties;
    }

    private SecureGatewayServerLicenseInfo getSGSTrialLicenceInfo(SecureGatewayServerSettings secureGatewayServerSettings) throws ParseException {
        // Changes the info object already held by the settings and stores it back at the end.
        SecureGatewayServerLicenseInfo secureGatewayServerTrialLicenseInfo = secureGatewayServerSettings.getSgsTrialLicenceInfo();
        boolean isTrailFlagEnabled = false;
        String licenseType = DCLicenseHandler.getInstance().getLicenseType();
        if (!DCLicenseHandler.getInstance().isFwsEnabled()) {
            // The free-feature path returns early, marking the license valid with SGS_C005 and
            // skipping the log line.
            if (SecureGatewayServerUtils.isSgsFreeFeatureEnabled()) {
                secureGatewayServerTrialLicenseInfo.setLicenseValid(Boolean.TRUE);
                secureGatewayServerSettings.setConfigCode("SGS_C005");
                return secureGatewayServerTrialLicenseInfo;
            }
            secureGatewayServerTrialLicenseInfo.setLicenseValid(Boolean.FALSE);
            // Only license types "R" and "F" get trial handling; any other type just ends up not
            // valid with the config code untouched.
            if (licenseType.equalsIgnoreCase("R") || licenseType.equalsIgnoreCase("F")) {
                isTrailFlagEnabled = SecureGatewayServerLicenseUtils.isSGSTrialFlagEnabled();
                Boolean isSGSTrialed = Boolean.valueOf(SyMUtil.getServerParameter("isFwsTrialed"));
                long expiryPeriod = SecureGatewayServerLicenseUtils.getSGSTrialExpiryPeriod();
                if (isTrailFlagEnabled && isSGSTrialed) {
                    secureGatewayServerTrialLicenseInfo.setCanOptTrial(Boolean.FALSE);
                    secureGatewayServerSettings.setConfigCode("SGS_C002");
                    // A zero or negative period overrides SGS_C002 with SGS_C004, e.g. type "F",
                    // flag on, trialed, period 0 gives trialExpired true and SGS_C004.
                    if (expiryPeriod > 0) {
                        secureGatewayServerTrialLicenseInfo.setTrialExpired(Boolean.FALSE);
                        secureGatewayServerTrialLicenseInfo.setTrialLicenseExpiryDate(SecureGatewayServerLicenseUtils.getSGSTrialExpiryDate());
                    } else {
                        secureGatewayServerTrialLicenseInfo.setTrialExpired(Boolean.TRUE);
                        secureGatewayServerSettings.setConfigCode("SGS_C004");
                    }
                } else if (!isTrailFlagEnabled && !isSGSTrialed) {
                    secureGatewayServerTrialLicenseInfo.setCanOptTrial(Boolean.TRUE);
                    secureGatewayServerSettings.setConfigCode("SGS_C003");
                } else {
                    secureGatewayServerTrialLicenseInfo.setCanOptTrial(Boolean.FALSE);
                }
            }
        } else {
            secureGatewayServerTrialLicenseInfo.setLicenseValid(Boolean.TRUE);
            // With FWS enabled, license type "T" gives SGS_C001 and every other type gives
            // SGS_C005.
            secureGatewayServerSettings.setConfigCode(licenseType.equalsIgnoreCase("T") ? "SGS_C001" : "SGS_C005");
        }
        logger.log(Level.INFO, "Secure Gateway Server trial license info: {0}", secureGatewayServerTrialLicenseInfo.toString());
        secureGatewayServerSettings.setSgsTrialLicenceInfo(secureGatewayServerTrialLicenseInfo);

        return secureGatewayServerTrialLicenseInfo;
    }
}
