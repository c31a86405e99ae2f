package com.me.galderel.server.service;

import com.adventnet.sym.server.mdm.config.ProfileDistributionCGMemberListener;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.mdm.certificates.signedcertificate.SignRootCertificateGenerator;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.service.DCCoreHandler;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.core.SecuritySoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.CredentialListenerHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.dc.common.core.DCProvider;
import com.me.dc.ns.api.jersey.NSJerseyControllers;
import com.me.dc.saml.api.v1.controller.SamlJerseyControllers;
import com.me.dcop.license.api.v1.controller.LicenseJerseyControllers;
import com.me.dcop.securitymgmt.api.jersey.SecurityMgmtOPJerseyControllers;
import com.me.dcop.tools.common.api.jersey.ToolsOPJerseyControllers;
import com.me.dcop.uac.api.v1.controller.UacJerseyControllers;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.ems.framework.securitymgmt.api.jersey.SecurityMgmtFWJerseyControllers;
import com.me.ems.framework.server.jersey.EMSJerseyController;
import com.me.ems.framework.uac.api.v1.controller.UserJerseyControllers;
import com.me.ems.onpremise.jersey.EMSOnPremiseJerseyController;
import com.me.ems.onpremise.login.api.v1.controller.LoginJerseyControllers;
import com.me.ems.onpremise.securitymgmt.api.jersey.SecurityMgmtFWOPJerseyControllers;
import com.me.ems.onpremise.useraccount.api.v1.controller.AccountJerseyControllers;
import com.me.galderel.server.admin.DCCredentialListenerImpl;
import com.me.galderel.server.jersey.GaldeRelJerseyController;
import com.me.mdm.server.apps.appupdatepolicy.listeners.AppUpdatePolicyCGListener;
import com.me.mdm.server.apps.config.AppConfigPolicyCGMemberListener;
import com.me.mdm.server.jersey.MDMControllerSupplier;
import com.me.mdm.server.jersey.MDMProvider;
import com.me.mdm.server.switchmodes.SwitchWorkModeGroupMemberListener;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The on-premise server's service handler, the one DesktopCentralService runs (DC_SERVICE_HANDLER_CLASS): the
 * process-wide and per-organisation start-up of DCCoreHandler, with this server's own address and ports recorded in
 * DCServerInfo and the keys that agents authenticate with created on the first start.
 */
public class DCServiceHandler extends DCCoreHandler {

    private static final Logger LOGGER = Logger.getLogger(DCServiceHandler.class.getName());

    @Override
    public void initialize() {
    }

    @Override
    public void synchronousInitiate() {
        handleSystem();
        handleOrg();
        handleAgentAuthentication();
        handleMDMSigningCertificate();
        registerMDMGroupListeners();
        registerSecurityListeners();
    }

    /**
     * The security advice listeners: a credential, a domain with credentials or many computers added asks for
     * two-factor authentication, or once that is on gives plain HTTP a date to be turned off.
     */
    private void registerSecurityListeners() {
        CredentialListenerHandler.getInstance().addCredentialListener(new DCCredentialListenerImpl());
        SoMHandler.getInstance().addSoMListener(new SecuritySoMListenerImpl());
    }

    /**
     * Creates the MDM signing root CA (SignRootCertificateGenerator) when the server holds none: the enrollment
     * profiles carry it and sign with it, and the MDM daily task renews it by the created date it records.
     */
    private void handleMDMSigningCertificate() {
        try {
            if (SignRootCertificateGenerator.isSignRootCACertAndKeyNotPresent()) {
                SignRootCertificateGenerator.createCertificate();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while creating the MDM signing root CA", e);
        }
    }

    /**
     * The MDM group listeners: a new group gets the app update policies of all devices, and devices that join or
     * leave a group get or lose the group's configuration profiles and app configurations.
     */
    private void registerMDMGroupListeners() {
        MDMGroupHandler.addCustomGroupListener(new AppUpdatePolicyCGListener());
        MDMGroupHandler.addGroupMemberListener(new ProfileDistributionCGMemberListener());
        MDMGroupHandler.addGroupMemberListener(new AppConfigPolicyCGMemberListener());
        MDMGroupHandler.addGroupMemberListener(new SwitchWorkModeGroupMemberListener());
    }

    @Override
    public void destroy() {
    }

    /**
     * DCCoreHandler's start for the organisation, then the on-premise server's own DC REST controllers, the EMS
     * API's (EMSJerseyController brings the EMS API's sign-in filters with its controllers) and the MDM API's.
     */
    @Override
    public void handleOrg() {
        super.handleOrg();
        JerseyControllerLoader loader = JerseyControllerLoader.getInstance();
        loader.addControllerClasses(DCProvider.DCAPI, ToolsOPJerseyControllers::toolsJerseyControllers);
        loader.addControllerClasses(UacJerseyControllers.getProvider(), UacJerseyControllers::getJerseyControllers);
        loader.addControllerClasses(DCProvider.DCAPI, SecurityMgmtOPJerseyControllers::getSecurityMgmtOPJerseyControllers);
        loader.addControllerClasses(LicenseJerseyControllers.getProvider(), LicenseJerseyControllers::getJerseyControllers);
        loader.addControllerClasses(DCProvider.DCAPI, NSJerseyControllers::nsJerseyControllers);
        loader.addControllerClasses(SamlJerseyControllers.getProvider(), SamlJerseyControllers::getJerseyControllers);
        loader.addControllerClasses(DCProvider.DCAPI, GaldeRelJerseyController::galdeRelAPIJerseyControllers);
        loader.addControllerClasses(JerseyControllerLoader.FWProvider.EMSAPI, EMSJerseyController::emsAPIJerseyControllers,
                EMSJerseyController::emsReportsAPIJerseyControllers, SecurityMgmtFWJerseyControllers::getSecurityMgmtEMSJerseyControllers,
                EMSOnPremiseJerseyController::emsOnPremiseAPIJerseyControllers, SecurityMgmtFWOPJerseyControllers::getSecurityMgmtOPEMSJerseyControllers);
        loader.addControllerClasses(UserJerseyControllers.getProvider(), UserJerseyControllers::getJerseyControllers);
        loader.addControllerClasses(LoginJerseyControllers.getProvider(), LoginJerseyControllers::getJerseyControllers);
        loader.addControllerClasses(AccountJerseyControllers.getProvider(), AccountJerseyControllers::getJerseyControllers);
        loader.addControllerClasses(MDMProvider.MDMAPI, MDMControllerSupplier::mdmAPIJerseyControllers);
    }

    /** The server's name, address and HTTPS port (websettings.conf) in DCServerInfo. */
    @Override
    public void updateDCServerInfo() {
        try {
            Properties props = new Properties();
            InetAddress local = InetAddress.getLocalHost();
            props.put("SERVER_MAC_NAME", local.getHostName());
            props.put("SERVER_FQDN", local.getCanonicalHostName());
            props.put("SERVER_MAC_IPADDR", local.getHostAddress());
            String httpsPort = WebServerUtil.getWebServerSettings().getProperty("https.port");
            if (httpsPort != null) {
                props.put("HTTPS_PORT", Integer.valueOf(httpsPort.trim()));
            }
            SyMUtil.addOrUpdateDCServerInfo(props);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating the server's details in DCServerInfo", e);
        }
    }

    /** The checksums are stored as each file is handed to agents (ChecksumUtil); nothing is due at start. */
    @Override
    public void addOrUpdateChecksum() {
    }

    /**
     * Creates the agents' authentication token and dynamic key (SecurityParams auth_token and dynamic_key, the
     * token encrypted with the dynamic key and the key with the server's own key) when neither exists yet, and
     * writes them to the agents' key file.
     */
    public void handleAgentAuthentication() {
        try {
            if (SecurityUtil.getSecurityParams("auth_token") == null && SecurityUtil.getSecurityParams("dynamic_key") == null) {
                SecureRandom random = new SecureRandom();
                String dynamicKey = new BigInteger(128, random).toString(16);
                String token = ApiFactoryProvider.getCryptoAPI().encrypt(new BigInteger(128, random).toString(16), new BigInteger(128, random).toString(16), null);
                Map<String, String> securityParams = new HashMap<>();
                securityParams.put("auth_token", ApiFactoryProvider.getCryptoAPI().encrypt(token, dynamicKey, null));
                securityParams.put("dynamic_key", ApiFactoryProvider.getCryptoAPI().encrypt(dynamicKey, null, null));
                SecurityUtil.addSecurityParams(securityParams);
                LOGGER.log(Level.INFO, "Agent authentication keys created");
            }
            SecurityUtil.generateAgentKeyXML();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while creating the agents' authentication keys", e);
        }
    }
}
