/*
 * Reacts to a license change by running the inherited handling, clearing stored update-check
 * parameters and refreshing flash messages, and then adjusting edition-specific state. That state
 * covers a dummy custom group for the Patch product, failover node statuses when the FOS add-on is
 * licensed, and the forwarding server license-check flag in the web server settings. It then
 * rewrites the license properties into two server_info.props files, refreshes two-factor
 * authentication state, and schedules a system requirements check five minutes later. Last, it
 * restarts the tray icon process and, for license type F, enables HTTP/2. Several steps catch and
 * log their own exceptions, so a failure there still lets the later steps run.
 */
package com.me.galderel.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.DCLicenseListenerImpl;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.galderel.server.common.DCFlashMessage;
import com.me.galderel.start.util.DCWebServerUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.devicemanagement.onpremise.server.common.FlashMessage;
import com.me.devicemanagement.onpremise.server.extensions.processbuilder.DMProcessBuilder;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.fos.FosUtil;
import com.me.devicemanagement.onpremise.server.license.LicenseUtil;
import com.me.devicemanagement.onpremise.start.FOSUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerLicenseUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerPropertiesUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.uac.core.TFAUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Updates on-premise features when the license changes
 */
public class GaldeRelLicenseListenerImpl extends DCLicenseListenerImpl{
    private static Logger logger;
    
    static {
        logger = Logger.getLogger(GaldeRelLicenseListenerImpl.class.getName());
    }
    
    @Override
    public void licenseChanged(LicenseEvent licenseEvent) {
        super.licenseChanged(licenseEvent);
        // The three stored update parameters are deleted and FlashMessage's update parameters
        // reset before the new download at the next lines, so the values kept from the previous
        // fetch are gone when it runs.
        UpdatesParamUtil.deleteUpdParameter("updateIfModifiedSinceAt");
        UpdatesParamUtil.deleteUpdParameter("updatesLastModifiedAt");
        UpdatesParamUtil.deleteUpdParameter("UPDATE_MSG_VERSION");
        FlashMessage.ResetUpdateParams();
        final DCFlashMessage flashMessage = new DCFlashMessage();
        flashMessage.downloadAndInitialise();
        // The product type is compared ignoring case. If no group named All Features Group exists,
        // the dummy static group is created, mapped to the dummy role and the evaluation message
        // is unhidden; otherwise the existing evaluation group's delete option is set to false.
        if (DCLicenseHandler.getInstance().getProductType().equalsIgnoreCase("Patch")) {
            final List groupNames = CustomGroupingHandler.getGroupNameListFromDB();
            if (!groupNames.contains("All Features Group")) {
                CustomGroupingHandler.createDummyStaticUniqueCGForPatchEdition();
                DCUserHandler.mapDummyStaticUniqueCGForPatchEditionToDummyRole();
                MessageProvider.getInstance().unhideMessage("ADD_COMPUTERS_EVALUATION_CG",null);
            }
            else {
                CustomGroupingHandler.updateDeleteOptionForEvaluvationCG(Boolean.FALSE);
            }
        }
        // All four values are read before anything below changes them, so the later branches
        // decide on forwarding_server_config as it was before it may be set to false further down.
        final Boolean isFwsLicenseValid = DCLicenseHandler.getInstance().isFwsEnabled();
        final String licenseCheckSkipped = SyMUtil.getSyMParameter("fs_license_valid");
        final String isFwsConfigured = SyMUtil.getSyMParameter("forwarding_server_config");
        final Boolean isFosEnabled = DCLicenseHandler.getInstance().isFosEnabled();
        GaldeRelLicenseListenerImpl.logger.log(Level.INFO, "Is Fos Addon enabled in License? "+isFosEnabled);
        
        // A null add-on flag is treated the same as disabled.
        if(isFosEnabled!=null && isFosEnabled){
            try{
                // Only with a configured FOS file: the peer is flagged with pullAndRestart through
                // a server parameter keyed by its IP, and then this node's row is updated.
                if(FOSUtil.isFosFileConfigured()){
                    final Properties ipProps = FosUtil.getCurrentAndPeerIP();
                    final String currentIP = ipProps.getProperty("currentIP");
                    final String peerIP = ipProps.getProperty("peerIP");
                    SyMUtil.updateServerParameter(peerIP, "pullAndRestart");
                    GaldeRelLicenseListenerImpl.logger.log(Level.INFO,"Updated Peer IP status to pullAndRestart, Peer IP : "+peerIP);
                    // Mark this node as serving and take the peer down if it still claims to serve
                    UpdateQuery query= new UpdateQueryImpl("FOSNodeDetails");
                    Criteria c1 = new Criteria(new Column("FOSNodeDetails", "IP"),currentIP,0);
                    query.setCriteria(c1);
                    query.setUpdateColumn("STATUS", "serving");
                    GaldeRelLicenseListenerImpl.logger.log(Level.INFO,"updating status for ip :[ {0} ] status:[ {1} ]",new Object[]{currentIP,"serving"});
                    DataAccess.update(query);
                    // The peer's row is marked down only if it exists and its STATUS equals
                    // "serving" exactly (case-sensitive), so an absent peer or one in any other
                    // state is left unchanged.
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("FOSNodeDetails"));
                    selectQuery.addSelectColumn(new Column("FOSNodeDetails", "*"));
                    final Criteria c2 = new Criteria(new Column("FOSNodeDetails", "IP"), peerIP, 0);
                    selectQuery.setCriteria(c2);
                    final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                    if(!dataObject.isEmpty()){
                        final Row row = dataObject.getRow("FOSNodeDetails");
                        if("serving".equals(row.get("STATUS"))){
                            DBUtil.updateStatus(peerIP, "down");
                        }
                    }
                }
            }catch (Exception e) {
                // Any failure in the FOS steps is logged at INFO and the listener carries on with
                // the web server settings.
                GaldeRelLicenseListenerImpl.logger.log(Level.INFO, "Exception while Enabling FOS :: ",e);
            }
        }
        // If reading the settings fails, props stays null and the branches below still go on to
        // use it.
        Properties props = null;
        try {
            props = DCWebServerUtil.getWebServerSettings();
        }catch(Exception e) {
            GaldeRelLicenseListenerImpl.logger.log(Level.SEVERE, "Exception while fetching web server properties");
        }
        // The whole forwarding server block is skipped when fs_license_valid is "true" in any
        // case; a missing parameter counts as not skipped.
        if (licenseCheckSkipped == null || !licenseCheckSkipped.equalsIgnoreCase("true")) {
            if (!isFwsLicenseValid) {
                if (isFwsConfigured != null && isFwsConfigured.equalsIgnoreCase("true")) {
                    // The forwarding server is turned off only if the SGS trial flag is off or the
                    // trial expiry period is zero or less. For example, flag on with period 3
                    // changes nothing, while flag on with period 0 sets the license check to true,
                    // clears forwarding_server_config and sets sgsStatus to false.
                    if (!SecureGatewayServerLicenseUtils.isSGSTrialFlagEnabled() || SecureGatewayServerLicenseUtils.getSGSTrialExpiryPeriod() <= 0L) {
                        try {
                            props.setProperty("fws.license.check", "true");
                            DCWebServerUtil.storeProperWebServerSettings(props);
                            SyMUtil.updateSyMParameter("forwarding_server_config", "false");
                            SecureGatewayServerPropertiesUtils.setSGSProperty("sgsStatus", "false");
                        }
                        catch (Exception e) {
                            GaldeRelLicenseListenerImpl.logger.log(Level.SEVERE, "Exception while setting reject header");
                        }
                    }
                }
            }
            else {
                // With a valid license, SGS configuration is enabled. If an earlier run had set
                // the license check to true, it is set back to false, fws_restart_required is
                // recorded as true and the settings are stored.
                SecureGatewayServerUtils.enableSGSConfiguration();
                if (props.getProperty("fws.license.check") != null && props.getProperty("fws.license.check").equalsIgnoreCase("true")) {
                    props.setProperty("fws.license.check", "false");
                    SyMUtil.updateSyMParameter("fws_restart_required", "true");
                    try {
                        DCWebServerUtil.storeProperWebServerSettings(props);
                    }
                    catch (Exception e2) {
                        GaldeRelLicenseListenerImpl.logger.log(Level.SEVERE, "Exception while storing web server properties after disabling license check for forwarding server");
                    }
                }
            }
        }
        this.updateLicensePropsInServerInfo();
        ApiFactoryProvider.resetUserManagementAPIHandler();
        TFAUtil.insertTFAExpiryDate();
        MessageProvider.getInstance().hideMessage("TFA_ENABLING_ALERT");
        // The cached isTFAToBeEnabled value is computed after the expiry date is inserted and the
        // alert hidden.
        ApiFactoryProvider.getCacheAccessAPI().putCache("isTFAToBeEnabled", Boolean.valueOf(TFAUtil.isTFAToBeEnabled()));
        SecureGatewayServerUtils.addOrUpdateEnforcingSGSTime();
        try {
            // A failure here leaves the static flag at whatever value it held before.
            SoMUtil.isSoMUnificationApplicable = com.adventnet.sym.server.admin.CustomerInfoUtil.isDC();
        }catch (Exception ex) {
            GaldeRelLicenseListenerImpl.logger.log(Level.WARNING, "Exception in resetting SOM Unification applicable product codes", ex);
        }
        try {
            SyMUtil.updateServerParameter("VALIDATE_MINIMUM_SYS_REQUIREMENT", "true");
            GaldeRelLicenseListenerImpl.logger.log(Level.INFO, "Updating License Changes in System Requirements Validation, SystemReqValidationTask scheduler will be invoked after 5 mins");
            final HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "SystemReqValidationTask");
            // 300000 ms is 300 seconds, or five minutes, from now. The task class is passed by
            // name, and the map carries that name and the start time.
            final long schedulerTime = System.currentTimeMillis() + 300000L;
            taskInfoMap.put("schedulerTime", schedulerTime);
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.galderel.server.task.SystemReqValidationTask", taskInfoMap, new Properties());
        }
        catch (Exception e3) {
            GaldeRelLicenseListenerImpl.logger.log(Level.SEVERE, "Exception raised in finding minimum system requirement: {0}", e3);
        }
        // The tray icon restart waits for its process to exit, so the HTTP/2 step runs only after
        // it finishes or fails.
        this.restartServerTrayIcon();
        this.enableHttp2();
    }
    /**
     * Only license type F, compared ignoring case, sets enable.http2 to http2. A null or any other
     * type leaves the web server property untouched, and a failure is logged as a warning.
     */
    private void enableHttp2()
    {
        final String licenseType = DCLicenseHandler.getInstance().getLicenseType();
        if (licenseType != null && licenseType.equalsIgnoreCase("F")) {
            try {
                WebServerUtil.addOrUpdateWebServerProps("enable.http2", "http2");
                ScalabilityUtil.getScalabilityLogger().log(Level.INFO, "Property set for http2..");
            }
            catch (Exception ex) {
                GaldeRelLicenseListenerImpl.logger.log(Level.WARNING, "Exception while setting web server props for http2 ", ex);
            }
        }

    }
    /**
     * Copies every license property into one Properties object and stores the same set twice:
     * under conf and under logs of the installation directory, both named server_info.props. If
     * the first store throws, the second is skipped and the error logged.
     */
    public void updateLicensePropsInServerInfo() {
        final Map licenseProps = LicenseUtil.getLicenseProps();
        final Properties serverInfoProps = new Properties();
        serverInfoProps.putAll(licenseProps);
        try {
            final String serverInfoConfFile = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "server_info.props";
            final String serverInfoLogFile = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "server_info.props";
            FileAccessUtil.storeProperties(serverInfoProps, serverInfoConfFile, Boolean.TRUE.booleanValue());
            FileAccessUtil.storeProperties(serverInfoProps, serverInfoLogFile, Boolean.TRUE.booleanValue());
        }catch (Exception ex) {
            GaldeRelLicenseListenerImpl.logger.log(Level.SEVERE, "Exception while updating License Props in Server Info", ex);
        }
    }
    
    /**
     * Sets allow to true for license type F on a PMP product, or for type F, T or R on a VMP
     * product, with types compared ignoring case. For example, type T on PMP leaves it false.
     */
    public void updateCatchedetails() {
        final String currentLicenseType = LicenseProvider.getInstance().getLicenseType();
        final boolean isPMP = com.adventnet.sym.server.admin.CustomerInfoUtil.isPMP();
        final boolean isVMP = com.adventnet.sym.server.admin.CustomerInfoUtil.isVMPProduct();
        boolean allow = false;
        if (currentLicenseType.equalsIgnoreCase("F") && isPMP) {
            allow = true;
        }
        else if (isVMP && (currentLicenseType.equalsIgnoreCase("F") || currentLicenseType.equalsIgnoreCase("T") || currentLicenseType.equalsIgnoreCase("R"))) {
            allow = true;
        }
    }
    
    /**
     * Runs dcwinutil.exe with -trayicon, the canonical server.home path plus bin, and restart,
     * then blocks until the process ends. The exit code is only logged, and any failure, including
     * a missing server.home, is logged at INFO.
     */
    private void restartServerTrayIcon() {
        try {
            final String dcWinUtilExe = "dcwinutil.exe";
            final String trayIcon = "-trayicon";
            final String binPath = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "bin";
            final String restart = "restart";
            final DMProcessBuilder dmProcessBuilder = new DMProcessBuilder().command(dcWinUtilExe, trayIcon, binPath, restart);
            GaldeRelLicenseListenerImpl.logger.log(Level.INFO, "Going to excecute command {0}", dmProcessBuilder.command());
            final Process process = dmProcessBuilder.start();
            final int exitValue = process.waitFor();
            GaldeRelLicenseListenerImpl.logger.log(Level.INFO, "UEMS.exe restrart completed. Exit code : " + exitValue);
        }
        catch (Exception exception) {
            GaldeRelLicenseListenerImpl.logger.log(Level.INFO, "Exception while restarting uems.exe tray icon", exception);
        }
    }
}
