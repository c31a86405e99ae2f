/*
 * Lifecycle hooks for the patch management service, called by the service framework. Create
 * registers the patch REST controllers. Synchronous start loads an on-premise or cloud handler by
 * class name depending on the SAS flag. Asynchronous start swaps in the handler from
 * DCApiFactoryProvider, and destroy delegates to whichever handler was stored last. handleSystem
 * registers a SoM listener, and handleOrg runs organisation setup steps in sequence, catching and
 * logging exceptions so a failure stops the remaining steps but not the service.
 */
package com.adventnet.sym.server.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchDownloadUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.core.DCProvider;
import com.me.dc.patch.api.jersey.PatchJerseyControllers;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupXmlGenerator;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.listener.SoMListenerImpl;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMService extends AbstractServiceImpl {

    private Logger logger = null;
    /**
     * Holds the handler for the current lifecycle; synchronousDestroy calls it without a null
     * check, so a start method must have run first.
     */
    private ServiceHandlerAPI handlerObj = null;
    /**
     * Handler class names are loaded reflectively, so each class needs a public no-argument
     * constructor and must implement ServiceHandlerAPI.
     */
    private static final String onPremiseHandler = "com.me.galderel.server.service.PMServiceHandler";
    private static final String cloudHandler = "com.me.dccloud.server.service.PMServiceHandler";

    public PMService() {
        logger = Logger.getLogger(PMService.class.getName());
    }

    @Override
    public void synchronousCreate(DataObject dobj) throws Exception {
        logger.log(Level.INFO, "Creating PMService...");
        // Adds the patch Jersey controllers under the DCAPI provider key by handing the loader a
        // method reference.
        JerseyControllerLoader.getInstance().addControllerClasses(DCProvider.DCAPI, PatchJerseyControllers::patchJerseyControllers);
    }

    @Override
    public void synchronousStart() throws Exception {
        logger.log(Level.INFO, "Starting PM Service...");
        // SAS deployments load the cloud handler and all others the on-premise one; in both cases
        // synchronousInitiate runs immediately.
        if (!CustomerInfoUtil.getInstance().isSAS()) {
            handlerObj = (ServiceHandlerAPI) Class.forName(onPremiseHandler).newInstance();
            handlerObj.synchronousInitiate();
        } else {
            handlerObj = (ServiceHandlerAPI) Class.forName(cloudHandler).newInstance();
            handlerObj.synchronousInitiate();
        }
    }

    public void asynchronousStart() throws Exception {
        logger.log(Level.INFO, "Inside asynchronousStart of PMService");
        // Replaces the handler chosen in synchronousStart with the factory's, so destroy later
        // acts on this instance.
        handlerObj = DCApiFactoryProvider.getPMServiceHandler();
        handlerObj.asynchronousInitiate();
    }

    @Override
    public void synchronousStop() throws Exception {
        logger.log(Level.INFO, "Stopping PM Service...");
    }

    @Override
    public void synchronousDestroy() throws Exception {
        logger.log(Level.INFO, "Destroying PM Service...");
        handlerObj.destroy();
    }

    public void handleSystem() {
        try {
            SoMHandler somHandler = SoMHandler.getInstance();
            SoMListenerImpl somListener = new SoMListenerImpl();
            somHandler.addSoMListener(somListener);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while starting the service PMService", e);
        }
    }

    public void handleOrg() {
        try {
            // Steps run in order inside one try, so an exception skips every later step;
            // generateDefaultPolicyXML and updateDSPatchStoreLocation catch their own errors and
            // never break the chain.
            generateDefaultPolicyXML();

            PatchDBHandler.getInstance().updateStaticVariables(null);
            updateDSPatchStoreLocation();
            PatchDownloadUtil.getInstance().updateDownloadWindowValuesForDS();
            final PatchStoreCleanupXmlGenerator generator = new PatchStoreCleanupXmlGenerator();
            generator.generateXML();

            String scopeSummaryGenerated = SyMUtil.getSyMParameter("Full_Summary_for_Summary_Scope_Generated");
            String generateFullSummary = SyMUtil.getSyMParameter("GENERATE_FULL_SUMMARY");

            // The full summary needs GENERATE_FULL_SUMMARY equal to Yes in any case and the
            // generated flag absent or No; once updatePatchStatus returns, the flag becomes Yes so
            // later runs skip it.
            if(generateFullSummary != null && generateFullSummary.equalsIgnoreCase("Yes")){
                if((scopeSummaryGenerated == null || scopeSummaryGenerated.equalsIgnoreCase("No"))){
                    PatchReportHandler reportHandler = new PatchReportHandler();
                    Properties prop = new Properties();
                    prop.put("userName", "DC-SYSTEM-USER");
                    prop.put("IS_FULL_SUMMARY", "true");
                    reportHandler.updatePatchStatus(prop);
                    SyMUtil.updateSyMParameter("Full_Summary_for_Summary_Scope_Generated","Yes");
                }

            }

            DeploymentTroubleshootingUtil.getInstance().reinitDeploymentTSExport();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while starting the service PMService", e);
        }
    }

    /**
     * Only non-MSP setups get defaults here; the target is
     * clientDataDir/customerId/deployment-policies/deployment-policies.xml, and policies are
     * rebuilt, after restamping their creation time, only when that file is missing.
     */
    private void generateDefaultPolicyXML() {
        try {
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            logger.log(Level.INFO,"generateDefaultPolicyXML isMSP : "+isMSP);
            if(!isMSP){
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();
                String metaDataXMLFile = DCMetaDataUtil.getInstance().getClientDataDir()+File.separator+customerId+File.separator+"deployment-policies"+File.separator+"deployment-policies.xml";
                if (!com.adventnet.sym.server.fileaccess.ApiFactory.getFileAccessAPI().isFileExists(metaDataXMLFile)) {
                    logger.log(Level.INFO,"Updating DC Default Policies creation and modified time to current time for  customerId : "+customerId);
                    tempHandler.updateDefaultPoliciesCreationTime(customerId);
                    logger.log(Level.INFO,"generateDefaultPolicyXML customerId : "+customerId);
                    tempHandler.generateDeploymentSettingsXMLs(customerId);
                    logger.log(Level.INFO, "generateDefaultPolicyXML generateDeploymentSettingsXMLs completed");
                }
            }
        }catch (Exception ee){
            // Errors are printed to standard error rather than logged and never interrupt
            // handleOrg.
            ee.printStackTrace();
        }
    }

    private void updateDSPatchStoreLocation(){
        try{
            if (PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                // The path keeps the <DS_INSTALL_DIR> placeholder literally with backslash
                // separators, and is written only when DS direct download is enabled.
                String storeLoc = "<DS_INSTALL_DIR>\\replication\\store";
                SyMUtil.updateSyMParameter("storedir",storeLoc);
                logger.log(Level.INFO, "Updated patchStoreLocation for direct download enabled DS!");
            }

        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while updating patchStoreLocation for direct download" + e.getMessage());
        }
    }
}
