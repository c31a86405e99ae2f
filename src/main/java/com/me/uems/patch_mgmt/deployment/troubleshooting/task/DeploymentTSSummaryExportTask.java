/*
 * Runs as a scheduled job that exports one deployment troubleshooting report, reading all its
 * inputs from the task properties. It sets the requesting user's credentials and passes PDF or
 * XLSX generation to DeploymentTroubleshootingUtil. It records PDF success on the shared
 * DeploymentTSReportStatus object. Whatever the outcome, it then flushes the credentials and
 * deletes expired export files for the collection.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.task;

import com.adventnet.sym.webclient.reports.schedulereport.DCScheduleReportUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.controller.DeploymentTroubleShootController;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTSSummaryExportTask implements SchedulerExecutionInterface
{
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    
    private static String sourceClass = DeploymentTroubleShootController.class.getName();
    
    @Override
    public void executeTask(Properties taskProperties)
    {
        String sourceMethod = "generateTroubleShootSummary";
        // Each value is cast straight from the properties, so the scheduler must store them under
        // these keys with these types; a wrong type throws ClassCastException before the try
        // block, so the finally cleanup does not run.
        Long reportID = (Long) taskProperties.get("reportID");
        Long customerId = (Long) taskProperties.get("customerID");
        Long userId = (Long) taskProperties.get("userID");
        Long collectionId = (Long) taskProperties.get("collectionID");
        Integer reportFormat = (Integer) taskProperties.get("reportFormat");
        DeploymentTSReportStatus deploymentTSReportStatus = (DeploymentTSReportStatus) taskProperties.get("deploymentTSReportStatus");
        Long generationId = (Long) taskProperties.get("generationId");
        
        try
        {
            // Credentials are set before generation, and the finally block flushes them on every
            // path through the try.
            DCScheduleReportUtil.setUserCredential(userId);
            logger.log(Level.INFO, "Deployment TS Report=> Export Generation Started for generation ID" + generationId + "for format:" + reportFormat);
            // 1 = PDF
            if(reportFormat.intValue() == 1) {
                HashMap generatedReportDetails = DeploymentTroubleshootingUtil.initiatePDFGeneration(generationId, collectionId, reportID, customerId, userId, false, null, deploymentTSReportStatus);
                // Only the PDF path records progress and success here, using the details the
                // generator returns; the XLSX call just receives the status object.
                deploymentTSReportStatus.updateGeneratedReportProgress();
                deploymentTSReportStatus.updateGeneratedReportStatusAsSuccess(generatedReportDetails);
            }
            // 3 = XLSX
           if(reportFormat.intValue() == 3) {
               DeploymentTroubleshootingUtil.initiateXLSXGeneration(generationId, collectionId, reportID, customerId, userId, deploymentTSReportStatus);
           }
           logger.log(Level.INFO, "Deployment TS Report=> Export Generation Completed for generation ID" + generationId + "for format:" + reportFormat);
        }
        catch( Exception e)
        {
            // Generation failures, including a null format, are only logged, so cleanup still
            // runs.
            logger.log(Level.INFO, "Exception in PDF generation for the Deployment Troubleshoot Report : " + reportID,e);
        }
        finally
        {
            //Flush user credentials
            ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
            try {
                DeploymentTroubleshootingUtil.getInstance().deleteDeploymentTSExpiredFilesInLocationAndDB(collectionId);
                logger.log(Level.INFO, "Deployment TS Report=>Expired Files deletion deletion process completed");
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception in deleting deploymentTS expired files for reportID: " + reportID, e);
                // Unlike generation errors, a cleanup failure is rethrown unchecked to the
                // scheduler.
                throw new RuntimeException(e);
            }
        }
    }
}
