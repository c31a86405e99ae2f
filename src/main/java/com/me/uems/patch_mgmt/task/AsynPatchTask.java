/*
 * Runs background patch-management work that a scheduler triggers, choosing the job from the
 * OPERATION_TYPE property. Type 1 refreshes the patch store directory size. Type 2 applies
 * patch-database and diff settings, then regenerates customer metadata once at the end. Type 101
 * regenerates XML and versions for automated-deployment collections, type 102 builds CPS XML for a
 * customer, and any other value, including an absent type, updates a technician's patch report
 * status. Every failure is caught, so the task always reaches its final log line.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AsynPatchTask implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Expects customerID as a Long and OPERATION_TYPE as a numeric String. A missing type leaves
     * 0, which falls through to the technician report branch.
     */
    @Override
    public void executeTask(Properties taskProps) {

        logger.log(Level.INFO, "**********************Executing AsynPatchTask **************************");

        int operationType = 0;
        Long customerID = 0l;
        Long techId = 0L;
        try {
            if (taskProps.get("customerID") != null) {
                customerID = (Long) taskProps.get("customerID");
            }
            if (taskProps.get("OPERATION_TYPE") != null) {
                operationType = Integer.parseInt((String) taskProps.get("OPERATION_TYPE"));
            }
            if (operationType == 1) {
                // The size update is skipped when direct download is enabled.
                if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    PatchAPIFactoryProvider.getPatchStoreCleanupAPI().updatePatchStoreDirSize();
                }
            } else if (operationType == 2) {
                logger.log(Level.INFO, "async patch task starting time - " + System.currentTimeMillis());
                String owner            = (String) taskProps.get("owner");
                JSONObject diffJson     = (JSONObject) taskProps.get("diffJson");
                DataObject patchDBDO    =(DataObject) taskProps.get("patchDBDO");

                // These steps run in their "without meta generation" form so that metadata is
                // rebuilt once for all managed customers afterwards, not at each step.
                PatchSummaryUtil.updateDiffSettingsWithoutMetaGeneration("1", "1");

                // The patch database DataObject is optional; without it only the diff settings are
                // handled.
                if (patchDBDO!= null && !patchDBDO.isEmpty()) {
                    PatchDBHandler.getInstance().generatePatchDatabaseDOWithoutMetaGeneration(patchDBDO);
                }
                PatchDBHandler.getInstance().patchDBSettingsHandling(diffJson, owner);
                DCMetaDataUtil.getInstance().generateCustomerMetaDataForAllMangedCustomers();
                logger.log(Level.INFO, "async patch task ending time - " + System.currentTimeMillis());
            } else if (operationType == Integer.parseInt("101")) {
                // Expects patchesList as Long[], type as Integer and approvalSettings as Boolean;
                // a missing type or approvalSettings throws when unboxed, and the outer catch ends
                // the task.
                Long patchesList[] = ((Long[]) taskProps.get("patchesList"));
                int type = (Integer) taskProps.get("type");
                boolean approvalSettings = (boolean) taskProps.get("approvalSettings");
                ArrayList<Long> apdCollections = APDUtil.getAPDCollections(patchesList, customerID, type, approvalSettings);
                boolean apdCollnVersionsUpdated = false;

                ConfigHandlerCore configHandlerCore = new ConfigHandlerCore();
                try{
                    // The decline path runs only when isDecline is true and newPatch is present.
                    // It removes declined patches from the collections and regenerates their XML
                    // instead of the default update.
                    if (taskProps.get("isDecline") != null && (boolean) taskProps.get("isDecline") && (taskProps.get("newPatch")!=null) && customerID!=null){
                        Object [] newPatch;
                        newPatch = (Object[]) taskProps.get("newPatch");

                        logger.log(Level.INFO, "Removing ALLComputerGroup Declined Patches From APD Collections and generateCollectionToPatch XMLs");

                        PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
                        HashSet<Long> apdCollnVersionsandCollectionToPatchUpdateRequired = patchConfigUtil.removeDeclinedPatchesFromAPDCollections(newPatch, customerID); //Decline All
                        PatchUtil.getInstance().generateCollToPatchXML(new ArrayList<Long>(apdCollnVersionsandCollectionToPatchUpdateRequired));
                        configHandlerCore.updateVersionsAndGenerateXml(new ArrayList<Long>(apdCollnVersionsandCollectionToPatchUpdateRequired));
                        // Set only after both regenerations succeed. If the decline path throws
                        // partway, the flag stays false and the default update for apdCollections
                        // runs below.
                        apdCollnVersionsUpdated = true;

                        logger.log(Level.INFO, "The APD Collections from which Declined Patches removed and update collectionToPatch xmls are: "+apdCollnVersionsandCollectionToPatchUpdateRequired.toString());
                    }
                }catch (Exception e){
                    logger.log(Level.SEVERE, "Exception in AsynPatchTask :: PatchConstants.APD_COLLN_VER_CHANGES", e);
                }

                if(!apdCollnVersionsUpdated) {
                    configHandlerCore.updateVersionsAndGenerateXml(apdCollections);
                }
            }
            else if (operationType == Integer.parseInt("102")) {
                PatchUtil.getInstance().generateCpsXmlInAsyncThread(customerID);
            } else {
                // TECH_ID is read only here, so the final log shows techId 0 for every other
                // branch.
                techId = (Long) taskProps.get("TECH_ID");
                Properties props = new Properties();
                props.put("userName", "DC-SYSTEM-USER");
                props.put("TECH_ID", techId);
                props.put("customerId", customerID);
                props.put("IS_TECH_SUMMARY", "true");
               
                // Technicians with the All_Managed_Computer role are skipped; only others get a
                // report status update, run as the system user.
                boolean isallManaged = DMUserHandler.isUserInRole(techId,"All_Managed_Computer");
                if(!isallManaged)
                {
                    PatchReportHandler reportHandler = new PatchReportHandler();
                	reportHandler.updatePatchStatus(props); 
                }
            }

            logger.log(Level.FINEST, "Finished task execution for techId: " + techId + "customerId: " + customerID);
        } catch (Exception e) {
            // Errors print only to standard error, not to the logger, so they don't appear in the
            // patch management log.
            e.printStackTrace();
        }
        logger.log(Level.INFO, "**********************Finished Executing AsynPatchTask **************************");
    }
}
