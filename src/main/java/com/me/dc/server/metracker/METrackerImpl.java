/*
 * Builds the map of which tracker classes report usage data and under which input key, and adds
 * the server type to the installation properties. Keys are fully qualified class names and values
 * are input keys, so several classes can share one key, as inputcommon, inputintegration,
 * inputgeneralsettings and inputtools do. Some entries are added only when an add-on or module
 * check passes, so the result depends on that state at the time of the call. MEBSPTrackerImpl
 * overrides addTrackers with a shorter fixed list.
 */
package com.me.dc.server.metracker;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.server.metracker.factory.METrackerInterface;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.metrack.METrackerClassImpl;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class METrackerImpl implements METrackerInterface {

    /**
     * Used only on the error path of addServerDetails.
     */
    private Logger logger = Logger.getLogger("METrackLog");

    @Override
    public HashMap addTrackers() {
        // A new map is built on each call, so nothing carries over between calls; a put with a
        // class name already present replaces that class's input key.
        HashMap<String, String> trackerHash = new HashMap<>();
        // The EDR tracker is added only when EDR tasks are allowed.
        if (EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed()) {
            trackerHash.put("com.me.edr.core.metrack.MEDCTrackerEdrImpl", "inputmdmpgroups");
        }
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerInvImpl", "inputinventory");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerCommonImpl", "inputcommon");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerPatchImpl", "inputpatch");
        // The vulnerability tracker is added only when vulnerability management is enabled.
        if (VMPApplicationAddOnHandler.isVulnerabilityEnabled()) {
            trackerHash.put("com.adventnet.sym.server.medc.METrackerVulnImpl", "inputvmp");
        }
        trackerHash.put("com.me.ecp.deployment_policy.onpremises.metracker.METrackerDepSettingsImpl", "inputdeploymentsettings");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerSoMImpl", "inputsom");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerRDSImpl", "inputrds");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerSWDImpl", "inputswd");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerToolsImpl", "inputtools");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerUACImpl", "inputusermgmt");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerGenSettingsImpl", "inputgeneralsettings");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerConfigImpl", "inputconfig");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerDefineTargetImpl", "inputdefinetarget");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerSDPDCImpl", "inputsdpinteg");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerAnnouncementImpl", "inputannouncement");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerMobileAppImpl", "inputmobileapp");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerEvaluatorImpl", "inputdcpageclicks");
        // Shares inputcommon with MEDCTrackerCommonImpl; both entries stay because class names,
        // not input keys, are the map keys.
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerNSImpl", "inputcommon");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerIntegrationImpl", "inputintegration");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerReportsImpl", "inputdcreports");
        trackerHash.put("com.me.devicemanagement.onpremise.server.metrack.METrackerTrackingImpl", "inputmetrackingtracker");
        trackerHash.put("com.adventnet.sym.server.medc.METrackerCommonAPIImpl", "inputapidetails");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerChatBotImpl", "inputchatbot");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerPPMImpl", "inputPPMDetails");
        // Shares inputintegration with MEDCTrackerIntegrationImpl; both entries are kept for the
        // same reason.
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerCWImpl", "inputintegration");
        if (CustomerInfoUtil.isDCPAddonEnabled()) {
            trackerHash.put("com.adventnet.sym.server.medc.METrackerDeviceControlImpl", "inputdevicecontrol");
        }
        // Both BSP trackers hang on this one check, whereas MEBSPTrackerImpl puts the same two
        // entries in with no check.
        if (CustomerInfoUtil.isBSPAddonEnabled()) {
            trackerHash.put("com.me.bmp.server.addons.metracker.MEBMPInvTrackerImpl", "inputbspinventory");
            trackerHash.put("com.me.bmp.server.metracker.common.MEBMPTrackerEvaluvatorImpl", "inputpagenavigation");
        }
        // The MDM trackers from here to the merge below are added with no condition.
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEDCTrackerMDMImpl", "inputmdm");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEDCTrackerMDMIosImpl", "inputmdmios");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEDCTrackerMDMAndroidImpl", "inputmdmandroid");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEDCTrackerMDMWPImpl", "inputmdmwp");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEDCTrackerMDMEvaluatorImpl", "inputmdmevaluator");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerEnrollmentImpl", "inputmdmenrollment");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerProfileImpl", "inputmdmpprofile");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerAppsImpl", "inputmdmpapps");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerAssetsImpl", "inputmdmpasset");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerGroupsImpl", "inputmdmpgroup");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerSettingsImpl", "inputmdmpsettings");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerAndroidImpl", "inputmdmpandroid");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerIosImpl", "inputmdmpios");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerWPImpl", "inputmdmpwp");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackParamsImpl", "inputmdmtrackparams");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackRemoteImpl", "inputmdmpremotemgmt");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerOSUpdateMgmtImpl", "inputmdmposupdatemgmt");
        trackerHash.put("com.me.mdm.onpremise.server.metracker.MEMDMTrackerChromeImpl", "inputmdmpchrome");
        // Merges in the framework's own tracker map. Because putAll runs after every entry above,
        // a class name it also returns takes the framework's key. Entries put after this line
        // override the framework's value for the same class.
        trackerHash.putAll(METrackerClassImpl.getInstance().addTrackers());
        if (DMModuleHandler.isOSDEnabled()) {
            trackerHash.put("com.me.osd.server.metracker.MEOSDTrackerCommonImpl", "inputosd");
        }
        //browser security integration with inputgeneralsettings as key
        trackerHash.put("com.me.galderel.integration.browsersecurityplus.metrack.MEDCBSPIntegTrackerImpl", "inputgeneralsettings");
        /**
         * Trackers for the enabled add-ons
         */
        if (CustomerInfoUtil.isACPAddonEnabled()) {
            // Added only when the ACP add-on is enabled.
            trackerHash.put("com.adventnet.sym.server.medc.MEAppCtrlTrackCommonImpl", "inputappctrl");
        }
        if (CustomerInfoUtil.isBLMEnabled()) {
            // Added only when BLM is enabled.
            trackerHash.put("com.me.smp.bitlockermanagement.medc.METrackerBitLockerImpl", "inputblm");
        }
        //Data Leak Prevention
        if (CustomerInfoUtil.isDLPAddonEnabled()) {
            // Added only when the DLP add-on is enabled.
            trackerHash.put("com.me.smp.dlp.metracker.MEDataLeakPrevCommonImpl", "inputdlp");
        }
        if (CustomerInfoUtil.getInstance().isRAP()) {
            // Puts MEDCTrackerRAPImpl under inputtools, the same key MEDCTrackerToolsImpl already
            // uses.
            trackerHash.put("com.me.galderel.server.metrack.MEDCTrackerRAPImpl", "inputtools");
        }
        // Added on every call, after all add-on checks.
        trackerHash.put("com.adventnet.sym.server.medc.METrackerScalabilityImpl", "inputScalability");
        return trackerHash;
    }

    @Override
    public Properties addServerDetails(Properties dcInstallationDetails) {
        try {
            String serverType = ApiFactoryProvider.getUtilAccessAPI().getServerType();
            dcInstallationDetails.put("Server_Type", serverType);
        } catch (Exception e) {
            SyMLogger.error(logger, "MEDCInstallationDetails", "setServerType", "Exception occurred : ", e);
        }
        return dcInstallationDetails;
    }
}
