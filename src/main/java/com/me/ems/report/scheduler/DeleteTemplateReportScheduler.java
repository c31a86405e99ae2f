/*
 * Scheduled task that purges generated reports older than the retention period. It reads the
 * backup status record to get the retention in days and a schedule backup status id, then works
 * out a cutoff time. It deletes the report files first, then the published report details up to
 * that cutoff, and last the generated report rows. Any exception from any step is caught and
 * logged.
 */
package com.me.ems.report.scheduler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.webclient.schedulereport.PublishedReportHandler;
import com.me.ems.report.PersistenceUtil;
import com.me.ems.report.ReportUtils;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class DeleteTemplateReportScheduler implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("ReportEngineLogger");

    String sourceClass = DeleteTemplateReportScheduler.class.getName();

    @Override
    public void executeTask(Properties paramProp) {
        String sourceMethod = "executeTask";
        try {

            DataObject backUpStatusDO = PersistenceUtil.getBackupStatusDO(null);// NO I18N

            Integer retentionPeriod = PersistenceUtil.getRetentionPeriod(backUpStatusDO);
            long scheduleBackupStatusId = PersistenceUtil.getScheduleBackupStatusId(backUpStatusDO);

            // When no retention period is configured, nothing is deleted.
            if (retentionPeriod != null) {

                // Days become milliseconds in long arithmetic, so 30 days gives 30 × 86,400,000 =
                // 2,592,000,000 without int overflow. The cutoff below is the current time minus
                // this span.
                Long retentionPeriodInMillis = retentionPeriod.intValue() * 24L * 60L * 60L * 1000L;
                // convert into times in mills
                long currentTime = System.currentTimeMillis();

                long diffTimeMillis = currentTime - retentionPeriodInMillis;

                Criteria retentionCriteria = PersistenceUtil
                    .getGeneratedReportEndTimeCriteria(diffTimeMillis);

                DataObject generatedReportsDO = PersistenceUtil
                    .getGeneratedReportsDO(retentionCriteria);

                ArrayList<String> generatedPathList = PersistenceUtil
                    .getGeneratedReportPaths(generatedReportsDO);

                ReportUtils.deleteFilesInList(generatedPathList);

                PublishedReportHandler.deletePublishedReportDetailsByGeneratedTime(diffTimeMillis,
                    scheduleBackupStatusId);

                // The rows are deleted last, so if deleting the files or the published details
                // throws, the rows stay in place for a later run.
                PersistenceUtil.deleteGeneratedReports(generatedReportsDO);
            }
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                "BackUp status Row is empty so quitting Delete scheduler", e);
        }
    }
}
