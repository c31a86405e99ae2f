/*
 * Runs one scheduled maintenance pass for the device-management server. executeTask calls a fixed
 * sequence of expiry checks, sync jobs, cleanup deletes, certificate renewals, license enforcement
 * and per-customer queue postings inside one try block, so an exception from a step skips the
 * steps after it. Feature params gate the Windows DFE restore and the four DFE delete helpers,
 * which log and rethrow. After the block, the feature-param cache is cleared and the idle
 * load-command flag may be switched off, even when a step failed. The chunked clear helpers count
 * matching rows, then delete them in batches of 10000.
 */
package com.adventnet.sym.server.mdm.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.certificates.scep.renewal.ScepCertRenewalHandler;
import com.adventnet.sym.server.mdm.certificates.scepserver.PkiServerType;
import com.adventnet.sym.server.mdm.config.ProfileCertificateUtil;
import com.adventnet.sym.server.mdm.featuresettings.battery.BatteryHistoryDeletionTask;
import com.adventnet.sym.server.mdm.message.MDMMessageHandler;
import com.adventnet.sym.server.mdm.queue.MDMQueueConstants;
import com.adventnet.sym.server.mdm.util.AuthTokenUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.ReadOnlyDBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.agent.handlers.ThrottlingHandler;
import com.me.mdm.agent.handlers.android.SharedDeviceAppHandler;
import com.me.mdm.api.command.schedule.ScheduledActionsUtils;
import com.me.mdm.core.enrollment.settings.UserAssignmentRuleHandler;
import com.me.mdm.core.enrollment.utils.AssignUserBatchQueueProcessor;
import com.me.mdm.core.enrollment.utils.RestoreWindowsModernDFEHandler;
import com.me.mdm.files.ExpiredTempUploadedFileCleanUpTask;
import com.me.mdm.server.adep.AppleDEPSyncScheduler;
import com.me.mdm.server.android.knox.enroll.KnoxLicenseExpiryCheckerTask;
import com.me.mdm.server.apps.config.feedback.AppFeedbackUtil;
import com.me.mdm.server.doc.DocMgmt;
import com.me.mdm.server.doc.DocMgmtDataHandler;
import com.me.mdm.server.enrollment.task.EnrollmentCleanupTask;
import com.me.mdm.server.enrollment.task.ManagedUserCleanupTask;
import com.me.mdm.server.enrollment.task.ResendEnrollmentRequestTask;
import com.me.mdm.server.export.ExportRequestDetailsHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.ios.task.IOSEnterpriseAppExpiryCheckerTask;
import com.me.mdm.server.settings.wifi.MdDeviceWifiSSIDDBHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;
import com.me.mdm.uem.ComputerToDeviceMappingUpdater;
import com.me.mdm.uem.LicenseActionListenerImpl;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Run by the scheduler through SchedulerExecutionInterface; it keeps no instance state, and each
 * run creates fresh helper task objects.
 */
public class MDMGlobalTask implements SchedulerExecutionInterface {
    /**
     * Class-wide logger; the enrollment cleanup helpers declare a local "MDMEnrollment" logger
     * that hides this one.
     */
    public static Logger logger = Logger.getLogger(MDMGlobalTask.class.getName());

    /**
     * taskProps is not read. Steps run in the order written, and all but the root CA renewal share
     * one try block. An exception from any step, including the rethrowing DFE deletes, ends the
     * pass at that step. The cache clear and flag check after the block still run.
     */
    @Override
    public void executeTask(Properties taskProps) {
        try {
            KnoxLicenseExpiryCheckerTask knoxExpiryTask = new KnoxLicenseExpiryCheckerTask();
            knoxExpiryTask.executeTask();
            AppleDEPSyncScheduler DEPScheduler = new AppleDEPSyncScheduler();
            DEPScheduler.executeTask();
            TrashProfileDeletionTask trashprofile = new TrashProfileDeletionTask();
            trashprofile.executeTask();
            EnrollmentCleanupTask cleanupTask = new EnrollmentCleanupTask();
            cleanupTask.executeTask();
            populateDummyLocation();
            moveMobilesToAwaitingForLicense();
            DocMgmtDataHandler.cleanUpDocRepo();
            DocMgmt.getInstance().docScheduledTask();
            ScheduledActionsUtils.removeCommandsFromMdCommandsToDevice();

            ResendEnrollmentRequestTask rt = new ResendEnrollmentRequestTask();
            rt.executeTask();
            IOSEnterpriseAppExpiryCheckerTask iosAppExpiryTask = new IOSEnterpriseAppExpiryCheckerTask();
            iosAppExpiryTask.executeTask();
            new ExpiredTempUploadedFileCleanUpTask().executeTask();
            new ManagedUserCleanupTask().executeTask(null);
            ExportRequestDetailsHandler.markExportRequestsInProgressForMoreThanOneDayAsFailed();
            /**
             *handling auto renewal
             */
            Long[] list = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            // Each customer from the DB gets profile-certificate renewal and then SCEP renewal. An
            // exception for one customer ends the loop, so later customers and every later step
            // wait for the next scheduled run.
            for (int i = 0; i < list.length; i++) {
                Long customerID = list[i];
                ProfileCertificateUtil.getInstance().handleAutoRenewalForCustomer(customerID);
                ScepCertRenewalHandler.handleAutoRenewalForCustomer(customerID, PkiServerType.SCEP);
            }

            //*To handle Restore DFE action********
            Boolean isRestoreDFEEnabled = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("RESTORE_WINDOWS_DFE");
            // The restore runs only when RESTORE_WINDOWS_DFE is enabled. The two log lines bracket
            // it, so a failed restore shows a start entry with no completion entry.
            if (isRestoreDFEEnabled) {
                logger.log(Level.INFO, "Started to Restore DFE");
                RestoreWindowsModernDFEHandler.restoreWindowsDFE();
                logger.log(Level.INFO, "DFE Restore action completed");
            }

            //****************Clear Junk DFE Entries***************
            Boolean clearDFEJunkEntries = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("clearJunkDFEEntries");
            // The four deletes share one flag and run in this order. Each logs and rethrows, so if
            // an earlier delete fails, the later ones and the rest of executeTask are skipped for
            // this pass.
            if (clearDFEJunkEntries) {
                deleteJunkDFEForAwaitingForLicense();
                deleteModernDFEEntries();
                deleteLaptopDFEEntries();
                deleteDFEWithoutRequests();
            }
            new BatteryHistoryDeletionTask();
            BatteryHistoryDeletionTask.deleteBatteryDetails();
            // The customer ID list is read from the DB again here and passed whole to the wifi
            // SSID history deletion.
            MdDeviceWifiSSIDDBHandler.getInstance().wifiSSIDHistoryDeletionTask(CustomerInfoUtil.getInstance().getCustomerIdsFromDB());
            new UserAssignmentRuleHandler().postUserAssignmentSettingsforAllCustomers(Boolean.FALSE);
            Long[] customers = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            // For each customer, the throttling migration status is evaluated first, then one
            // backup job is queued for location data and one for device alert data.
            for (Long customer : customers) {
                new ThrottlingHandler().evaluateAndUpdateMigrationStatusForCustomer(customer);
                // the customer's old location and device alert history is backed up and removed
                for (int backupType : new int[]{MDMQueueConstants.LOCATION_DATA_CLEAN_UP, MDMQueueConstants.DEVICE_ALERT_DATA_CLEAN_UP}) {
                    // A new DCQueueData is built on each inner pass, so the two queued jobs never
                    // share an object.
                    DCQueueData backupData = new DCQueueData();
                    backupData.queueDataType = backupType;
                    backupData.customerID = customer;
                    backupData.postTime = System.currentTimeMillis();
                    // For customer 7 posted at time t, the name is "7-<type>-t.txt". The type part
                    // keeps the two jobs for one customer apart even when both are posted in the
                    // same millisecond.
                    backupData.fileName = customer + "-" + backupType + "-" + backupData.postTime + ".txt";
                    // The payload carries only the customer ID, as JSON under CUSTOMER_ID; the
                    // queue type field says which history to back up.
                    backupData.queueData = new JSONObject().put("CUSTOMER_ID", customer).toString();
                    DCQueueHandler.addToQueue(MDMQueueConstants.HISTORY_DATA_BACKUP_QUEUE, backupData);
                }
            }
            ComputerToDeviceMappingUpdater.updateEnrolledDevicesToDC();
            AppFeedbackUtil.cleanUpDeviceFeedbackEntries();
            String isAssignUserInBatchEnabled = MDMUtil.getInstance().getMDMApplicationProperties().getProperty("uem.enrollment.userAssignment.enabled");
            // Batch user assignment goes on only when the property equals "true", ignoring case,
            // and the server is not MSP. A missing property counts as disabled.
            if (isAssignUserInBatchEnabled != null && isAssignUserInBatchEnabled.equalsIgnoreCase("true") && !CustomerInfoUtil.getInstance().isMSP()) {
                AssignUserBatchQueueProcessor.invokeNextBatch();
            }
            AuthTokenUtil.checkForAuthTokenDevices();
            //*to handle Renew ROOT CA action**************
            try {
                // This call has its own try, so a renewal failure is logged to the certificate
                // logger and the later steps still run.
                new SignRootCARenewalTask().executeCertificateRenewal();
            } catch (Exception e) {
                Logger.getLogger("MDMIosEnrollmentClientCertificateLogger").log(Level.SEVERE, "Exception while Executing Global task for MDM signing Certificate Renewal", e);
            }
            cleanUpExpiredSharedOTP();
            new SharedDeviceAppHandler().updateAgentApp();
            AuthTokenUtil.checkForAuthTokenDevices();
        } catch (Exception ex) {
            Logger.getLogger(MDMGlobalTask.class.getName()).log(Level.SEVERE, "Exception in MDMGlobalTask Scheduler", ex);
        }
        // This sits outside the try, so cached feature params are dropped on every pass, even when
        // a step threw.
        MDMFeatureParamsHandler.getInstance().clearCache();
        disableLoadCommandFeatureParam();
    }

    /**
     * Reads the epoch-millisecond time stored under onISUEnabledLoadCommandForDevicesAt and sets
     * EnableLoadCommandForDeviceOnIdle to false once more than 24 hours (86,400,000 ms) have
     * passed. For example, stored T and now T+25h gives T+86,400,000 < now, so the flag is
     * cleared. The stored value is not removed here, so every later run writes false again. With
     * no stored value, nothing changes.
     */
    private void disableLoadCommandFeatureParam() {
        String isuExcutedTime = SyMUtil.getSyMParameterFromDB("onISUEnabledLoadCommandForDevicesAt");
        if (isuExcutedTime != null) {
            if (Long.parseLong(isuExcutedTime) + (24 * 3600 * 1000L) < System.currentTimeMillis()) {
                MDMFeatureParamsHandler.getInstance();
                MDMFeatureParamsHandler.updateMDMFeatureParameter("EnableLoadCommandForDeviceOnIdle", false);
            }
        }
    }

    /**
     * Deletes entries from DeviceForEnrollment, where
     * DeviceForEnrollment.ENROLLMENTDEVICEID ->
     * DeviceEnrollmentToRequest.ENROLLMENTDEVICEID ->
     * DeviceEnrollmentRequest.ENROLLMENTREQUESTID ->
     * EnrollmentRequestToDevice.ENROLLMENTREQUESTID ->
     * EnrollmentRequestToDevice.MANAGEDDEVICEID -> ManagedDevice.RESOURCEID for
     * which ManagedDevice.MANAGEDSTATUS = 6 as AWAITINGFORLICENSE (6) and
     * platform type as WINMDM (3)
     */
    private void deleteJunkDFEForAwaitingForLicense() throws Exception {
        try {
            logger.log(Level.INFO, "entering deleteJunkDFEForAwaitingForLicense");
            // The delete is built on DeviceForEnrollment. The joins chain each DFE row through its
            // enrollment request to the ManagedDevice row, so the criteria can test ManagedDevice
            // columns.
            DeleteQuery deleteQuery = new DeleteQueryImpl(new Table("DeviceForEnrollment"));
            deleteQuery.addJoin(new Join("DeviceForEnrollment", "DeviceEnrollmentToRequest",
                    new String[]{"ENROLLMENT_DEVICE_ID"}, new String[]{"ENROLLMENT_DEVICE_ID"}, 2));
            deleteQuery.addJoin(new Join("DeviceEnrollmentToRequest", "DeviceEnrollmentRequest",
                    new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, 2));
            deleteQuery.addJoin(new Join("DeviceEnrollmentRequest", "EnrollmentRequestToDevice",
                    new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, 2));
            deleteQuery.addJoin(new Join("EnrollmentRequestToDevice", "ManagedDevice",
                    new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"}, 2));

            // MANAGED_STATUS must equal 6 and PLATFORM_TYPE must equal 3, combined with AND. DFE
            // rows linked to devices with any other status or platform stay.
            Criteria statusCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 6, 0);
            Criteria platformTypeCriteria = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 3, 0);
            Criteria criteria = statusCriteria.and(platformTypeCriteria);
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
            logger.log(Level.INFO, "exiting try deleteJunkDFEForAwaitingForLicense");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error in deleteJunkDFEForAwaitingForLicense", e);
            // Rethrown after logging, so executeTask stops the remaining DFE deletes and every
            // step after them.
            throw e;
        }
        logger.log(Level.INFO, "exiting deleteJunkDFEForAwaitingForLicense");
    }

    /**
     * Deletes entries from DeviceForEnrollment where
     * DeviceforEnrollment.ENROLLMENTDEVICEID, for which ModernMgmt enrollment
     * DeviceForEnrollment.ENROLLMENTDEVICEID ->
     * DeviceEnrollmentToRequest.ENROLLMENTDEVICEID ->
     * DeviceEnrollmentRequest.ENROLLMENTREQUESTID ->
     * EnrollmentRequestToDevice.ENROLLMENTREQUESTID ->
     * EnrollmentRequestToDevice.MANAGEDDEVICEID is null will deleted
     *
     */
    private void deleteModernDFEEntries() throws Exception {
        try {
            logger.log(Level.INFO, "entering deleteModernDFEEntries");
            DeleteQuery deleteQuery = new DeleteQueryImpl(new Table("DeviceForEnrollment"));
            // This join ties the delete to rows that also appear in
            // WinModernMgmtDeviceForEnrollment. The three joins after it reach the
            // request-to-device link.
            deleteQuery.addJoin(new Join("DeviceForEnrollment", "WinModernMgmtDeviceForEnrollment",
                    new String[]{"ENROLLMENT_DEVICE_ID"}, new String[]{"ENROLLMENT_DEVICE_ID"}, 2));
            deleteQuery.addJoin(new Join("DeviceForEnrollment", "DeviceEnrollmentToRequest",
                    new String[]{"ENROLLMENT_DEVICE_ID"}, new String[]{"ENROLLMENT_DEVICE_ID"}, 2));
            deleteQuery.addJoin(new Join("DeviceEnrollmentToRequest", "DeviceEnrollmentRequest",
                    new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, 2));
            // This join is built with type 1, while the others use type 2. The null test below
            // depends on how this join treats requests that have no EnrollmentRequestToDevice row,
            // so changing either one changes which DFE rows are removed.
            deleteQuery.addJoin(new Join("DeviceEnrollmentRequest", "EnrollmentRequestToDevice",
                    new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, 1));

            // A row matches when the linked MANAGED_DEVICE_ID is null. These are requests that
            // never got a managed device attached.
            Criteria udidNullCriteria = new Criteria(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"),
                    null, 0);
            deleteQuery.setCriteria(udidNullCriteria);
            DataAccess.delete(deleteQuery);
            logger.log(Level.INFO, "Exiting try deleteModernDFEEntries");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error in deleteModernDFEEntries", ex);
            // Rethrown like the other delete helpers, so the laptop and request-less deletes after
            // it are skipped.
            throw ex;
        }
        logger.log(Level.INFO, "exiting deleteModernDFEEntries");
    }

    /**
     * Deletes the removed DFE entries from DeviceForEnrollment where
     * DeviceforEnrollment.ENROLLMENTDEVICEID ->
     * DeviceEnrollmentToRequest.ENROLLMENTDEVICEID is null will be deleted
     */
    private void deleteDFEWithoutRequests() throws Exception {
        try {
            logger.log(Level.INFO, "entering deleteDFEWithoutRequests");
            DeleteQuery deleteQuery = new DeleteQueryImpl(new Table("DeviceForEnrollment"));
            deleteQuery.addJoin(new Join("DeviceForEnrollment", "WinModernMgmtDeviceForEnrollment",
                    new String[]{"ENROLLMENT_DEVICE_ID"}, new String[]{"ENROLLMENT_DEVICE_ID"}, 2));
            // Built with join type 1, paired with the null ENROLLMENT_REQUEST_ID test below. It
            // picks modern-management DFE rows that have no request link at all.
            deleteQuery.addJoin(new Join("DeviceForEnrollment", "DeviceEnrollmentToRequest",
                    new String[]{"ENROLLMENT_DEVICE_ID"}, new String[]{"ENROLLMENT_DEVICE_ID"}, 1));

            Criteria requestNullCriteria = new Criteria(Column.getColumn("DeviceEnrollmentToRequest", "ENROLLMENT_REQUEST_ID"),
                    null, 0);
            deleteQuery.setCriteria(requestNullCriteria);
            // This runs last of the four, after deleteModernDFEEntries has removed rows whose
            // requests lack a device, so it handles DFE rows with no request.
            DataAccess.delete(deleteQuery);
            logger.log(Level.INFO, "Exiting try deleteDFEWithoutRequests");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error in deleteDFEWithoutRequests", ex);
            throw ex;
        }
        logger.log(Level.INFO, "Exiting deleteDFEWithoutRequests");
    }

    /**
     * Deletes entries from DeviceForEnrollment where
     * DeviceForEnrollment.UDID is null & platform type is ``` Legacy laptop
     * Enrollment ```
     *
     */
    private void deleteLaptopDFEEntries() throws Exception {
        try {
            logger.log(Level.INFO, "entering deleteLaptopDFEEntries");
            DeleteQuery deleteQuery = new DeleteQueryImpl(new Table("DeviceForEnrollment"));
            // The join limits this delete to DFE rows that have a WindowsLaptopDeviceForEnrollment
            // entry.
            deleteQuery.addJoin(new Join("DeviceForEnrollment", "WindowsLaptopDeviceForEnrollment",
                    new String[]{"ENROLLMENT_DEVICE_ID"}, new String[]{"ENROLLMENT_DEVICE_ID"}, 2));

            // Only the DFE row's own UDID is tested. Laptop rows with a null UDID go whether or
            // not they still have enrollment requests.
            Criteria udidNullCriteria = new Criteria(Column.getColumn("DeviceForEnrollment", "UDID"), null, 0);
            deleteQuery.setCriteria(udidNullCriteria);
            DataAccess.delete(deleteQuery);
            logger.log(Level.INFO, "exiting try deleteLaptopDFEEntries");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error in deleteLaptopDFEEntries", ex);
            throw ex;
        }
        logger.log(Level.INFO, "exiting deleteLaptopDFEEntries");
    }

    /**
     * Removes unused legacy laptop DFE entries from DB where
     * DeviceEnrollmentToRequest.ENROLLMENTREQUESTID is null &&
     * DeviceForEnrollment.UDID IS NULL
     */
    private void clearWindowsLaptopEnrollmentJunkEntries() {
        // A local logger that hides the class logger, so this cleanup writes to the
        // "MDMEnrollment" log.
        Logger logger = Logger.getLogger("MDMEnrollment");
        try {
            Long startTime = MDMUtil.getCurrentTimeInMillis();
            logger.log(Level.SEVERE, "Beginning to delete legacy modern enrollment junk DFE entries at {0}", startTime);

            SelectQuery junkEntryQuery = new SelectQueryImpl(Table.getTable("DeviceForEnrollment"));
            // While counting, the select list holds only COUNT of the DFE id. The real columns and
            // the sort are added after the count is read.
            junkEntryQuery.addSelectColumn(new Column("DeviceForEnrollment", "ENROLLMENT_DEVICE_ID").count());
            junkEntryQuery.addJoin(new Join("DeviceForEnrollment", "WindowsLaptopDeviceForEnrollment",
                    new String[]{"ENROLLMENT_DEVICE_ID"}, new String[]{"ENROLLMENT_DEVICE_ID"}, 2));
            junkEntryQuery.addJoin(new Join("DeviceForEnrollment", "DeviceEnrollmentToRequest",
                    new String[]{"ENROLLMENT_DEVICE_ID"}, new String[]{"ENROLLMENT_DEVICE_ID"}, 1));

            Criteria inviteNullCriteria = new Criteria(Column.getColumn("DeviceEnrollmentToRequest", "ENROLLMENT_REQUEST_ID"),
                    null, 0);
            Criteria udidNullCriteria = new Criteria(Column.getColumn("DeviceForEnrollment", "UDID"), null, 0);
            SortColumn sc = new SortColumn(new Column("DeviceForEnrollment", "ENROLLMENT_DEVICE_ID"), true);

            // Both tests must hold: no linked ENROLLMENT_REQUEST_ID and a null UDID on the DFE
            // row.
            junkEntryQuery.setCriteria(inviteNullCriteria.and(udidNullCriteria));
            // The count is taken before the select list changes. Moving the sort or the plain
            // columns above this line would turn the aggregate query into a row query.
            int count = ReadOnlyDBUtil.getRecordCount(junkEntryQuery);
            junkEntryQuery.addSortColumn(sc);
            // The COUNT column is swapped for plain id columns, so the same joins and criteria now
            // fetch the rows to delete.
            junkEntryQuery.removeSelectColumn(new Column("DeviceForEnrollment", "ENROLLMENT_DEVICE_ID").count());
            junkEntryQuery.addSelectColumn(new Column("WindowsLaptopDeviceForEnrollment", "ENROLLMENT_DEVICE_ID"));
            junkEntryQuery.addSelectColumn(new Column("DeviceForEnrollment", "ENROLLMENT_DEVICE_ID"));
            junkEntryQuery.addSelectColumn(new Column("DeviceEnrollmentToRequest", "ENROLLMENT_DEVICE_ID"));
            logger.log(Level.INFO, "Total entries going to be deleted {0}", count);
// delete small chunks at a time                        
            for (int i = 0; i <= (count / 10000); i++) {
                // Each pass reads from the start of the result again and relies on the previous
                // pass's delete having shrunk it. The number of passes is count/10000 + 1. For
                // 25,000 rows, passes 0, 1 and 2 take 10,000, 10,000 and 5,000; with 0 rows, one
                // pass still runs.
                junkEntryQuery.setRange(new Range(0, 10000));
                // Rows are read through the read-only persistence, while the delete below goes
                // through DataAccess.
                DataObject dataObject = MDMUtil.getReadOnlyPersistence().get(junkEntryQuery);
                Iterator iterator = dataObject.getRows("DeviceForEnrollment");
                DeleteQuery deleteQuery = new DeleteQueryImpl("DeviceForEnrollment");
                // The delete uses the ENROLLMENT_DEVICE_ID values collected from the fetched
                // DeviceForEnrollment rows, with comparator code 8. The delete itself therefore
                // needs none of the joins.
                Criteria devIdCriteria = new Criteria(Column.getColumn("DeviceForEnrollment", "ENROLLMENT_DEVICE_ID"),
                        DBUtil.getColumnValuesAsList(iterator, "ENROLLMENT_DEVICE_ID").toArray(), 8);
                deleteQuery.setCriteria(devIdCriteria);
                DataAccess.delete(deleteQuery);
            }

            Long endTime = MDMUtil.getCurrentTimeInMillis();
            logger.log(Level.INFO, "Completing deletion of legacy modern enrollment junk DFE entries {0}", endTime);
            logger.log(Level.INFO, "Process completed in {0}  : milliseconds", endTime - startTime);
        } catch (Exception ex) {
            // Errors are logged and not rethrown, unlike the delete helpers. A failed batch leaves
            // its remaining rows in place and returns normally.
            logger.log(Level.SEVERE, "Error while removing legacy modern enrollment junk DFE entries ", ex);
        }
    }

    /**
     * Removes unused DFE entries from DB where
     * DeviceEnrollmentRequest.ENROLLMENTTYPE(= ModernMgmt Enrollment) &&
     * DeviceForEnrollment.UDID IS NULL && PlATFORM TYPE windows
     */
    private void clearDFEJunkEntries() {
        // Writes to the "MDMEnrollment" log through a local logger that hides the class logger.
        Logger logger = Logger.getLogger("MDMEnrollment");
        try {
            Long startTime = MDMUtil.getCurrentTimeInMillis();
            logger.log(Level.SEVERE, "Beginning to delete UEM junk dfe entries at {0}", startTime);

            // The query starts from DeviceEnrollmentRequest and joins down through the request
            // link to DFE rows and their modern-management entries. The delete later works on the
            // DFE ids reached this way.
            SelectQuery junkEntryQuery = new SelectQueryImpl(Table.getTable("DeviceEnrollmentRequest"));
            junkEntryQuery.addSelectColumn(new Column("DeviceForEnrollment", "ENROLLMENT_DEVICE_ID").count());
            junkEntryQuery.addJoin(new Join("DeviceEnrollmentRequest", "DeviceEnrollmentToRequest",
                    new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, 2));
            junkEntryQuery.addJoin(new Join("DeviceEnrollmentToRequest", "DeviceForEnrollment",
                    new String[]{"ENROLLMENT_DEVICE_ID"}, new String[]{"ENROLLMENT_DEVICE_ID"}, 2));
            junkEntryQuery.addJoin(new Join("DeviceForEnrollment", "WinModernMgmtDeviceForEnrollment",
                    new String[]{"ENROLLMENT_DEVICE_ID"}, new String[]{"ENROLLMENT_DEVICE_ID"}, 2));

            Criteria modernManagementCriteria = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_TYPE"),
                    4, 0);
            Criteria platformCriteria = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "PLATFORM_TYPE"),
                    3, 0);
            Criteria udidNullCriteria = new Criteria(Column.getColumn("DeviceForEnrollment", "UDID"), null, 0);

            // All three tests must hold: ENROLLMENT_TYPE 4, a null DFE UDID, and PLATFORM_TYPE 3
            // on the request.
            junkEntryQuery.setCriteria(modernManagementCriteria.and(udidNullCriteria).and(platformCriteria));
            // The count comes from the COUNT-only select, before the id columns and the sort are
            // added. It sets how many 10000-row passes the loop makes.
            int count = ReadOnlyDBUtil.getRecordCount(junkEntryQuery);

            junkEntryQuery.removeSelectColumn(new Column("DeviceForEnrollment", "ENROLLMENT_DEVICE_ID").count());
            junkEntryQuery.addSelectColumn(new Column("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"));
            junkEntryQuery.addSelectColumn(new Column("DeviceForEnrollment", "ENROLLMENT_DEVICE_ID"));
            junkEntryQuery.addSelectColumn(new Column("WinModernMgmtDeviceForEnrollment", "ENROLLMENT_DEVICE_ID"));
            SortColumn sc = new SortColumn(new Column("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), true);
            // The sort is on the request id, so each pass reads the same leading slice of the
            // shrinking result in a stable order.
            junkEntryQuery.addSortColumn(sc);
            logger.log(Level.INFO, "Total entries going to be deleted {0}", count);
// delete small chunks at a time            
            for (int i = 0; i <= (count / 10000); i++) {
                // Same chunking as the laptop cleanup: for 12,000 matches, passes 0 and 1 read
                // 10,000 and then 2,000, each read starting again at the top of the remaining
                // rows.
                junkEntryQuery.setRange(new Range(0, 10000));
                DataObject dataObject = MDMUtil.getReadOnlyPersistence().get(junkEntryQuery);
                // Rows are read from the DeviceForEnrollment table inside the fetched DataObject,
                // because only DFE rows are deleted here, not requests.
                Iterator iterator = dataObject.getRows("DeviceForEnrollment");
                DeleteQuery deleteQuery = new DeleteQueryImpl("DeviceForEnrollment");
                Criteria devIdCriteria = new Criteria(Column.getColumn("DeviceForEnrollment", "ENROLLMENT_DEVICE_ID"),
                        DBUtil.getColumnValuesAsList(iterator, "ENROLLMENT_DEVICE_ID").toArray(), 8);
                deleteQuery.setCriteria(devIdCriteria);
                DataAccess.delete(deleteQuery);
            }
            Long endTime = MDMUtil.getCurrentTimeInMillis();
            logger.log(Level.INFO, "Completing deletion of UEM junk entries at {0}", endTime);
            logger.log(Level.INFO, "Process completed in {0}  : milliseconds", endTime - startTime);
        } catch (Exception ex) {
            // Logged and swallowed, so callers of this helper continue whatever the outcome.
            logger.log(Level.SEVERE, "Error while removing the junk dfe entries", ex);
        }
    }

    /**
     * Removes unused invite entries from DB where ENROLLMENTTYPE(= ModernMgmt
     * Enrollment ) && REQUEST_STATUS = 1 && PlATFORM TYPE windows
     */
    private void clearUEMJunkInviteEntries() {
        // Writes to the "MDMEnrollment" log through a local logger that hides the class logger.
        Logger logger = Logger.getLogger("MDMEnrollment");
        try {
            Long startTime = MDMUtil.getCurrentTimeInMillis();
            logger.log(Level.SEVERE, "Beginning to delete UEM junk invite entries at {0}", startTime);

            // No joins are needed. The invite rows are filtered on their own ENROLLMENT_TYPE,
            // REQUEST_STATUS and PLATFORM_TYPE columns.
            SelectQuery junkEntryQuery = new SelectQueryImpl(Table.getTable("DeviceEnrollmentRequest"));
            junkEntryQuery.addSelectColumn(new Column("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID").count());

            Criteria modernManagementCriteria = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_TYPE"),
                    4, 0);
            Criteria inviteStatusCriteria = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "REQUEST_STATUS"),
                    1, 0);
            Criteria platformCriteria = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "PLATFORM_TYPE"),
                    3, 0);

            // Matches requests with type 4, status 1 and platform 3, all three combined with AND.
            junkEntryQuery.setCriteria(modernManagementCriteria.and(inviteStatusCriteria).and(platformCriteria));
            int count = ReadOnlyDBUtil.getRecordCount(junkEntryQuery);

            junkEntryQuery.removeSelectColumn(new Column("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID").count());
            junkEntryQuery.addSelectColumn(new Column("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"));
            // This sort is built with false, while the DFE cleanups pass true, so the batches are
            // taken in the other order by request id.
            SortColumn sc = new SortColumn(new Column("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), false);
            junkEntryQuery.addSortColumn(sc);

            logger.log(Level.INFO, "Total entries going to be deleted {0}", count);
// delete small chunks at a time            
            for (int i = 0; i <= (count / 10000); i++) {
                junkEntryQuery.setRange(new Range(0, 10000));
                DataObject dataObject = MDMUtil.getReadOnlyPersistence().get(junkEntryQuery);
                // Ids come straight from the DeviceEnrollmentRequest rows, and those request rows
                // themselves are deleted.
                Iterator iterator = dataObject.getRows("DeviceEnrollmentRequest");
                DeleteQuery deleteQuery = new DeleteQueryImpl("DeviceEnrollmentRequest");
                Criteria reqIdCriteria = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"),
                        DBUtil.getColumnValuesAsList(iterator, "ENROLLMENT_REQUEST_ID").toArray(), 8);
                deleteQuery.setCriteria(reqIdCriteria);
                DataAccess.delete(deleteQuery);
            }
            Long endTime = MDMUtil.getCurrentTimeInMillis();
            logger.log(Level.INFO, "Completing deletion of UEM junk entries at {0}", endTime);
            logger.log(Level.INFO, "Process completed in {0}  : milliseconds", endTime - startTime);
        } catch (Exception ex) {
            // Logged and swallowed, so a failure here does not reach the caller.
            logger.log(Level.SEVERE, "Error while removing the junk entries", ex);
        }
    }

    /**
     * Acts only when the server is modern-management capable and MDM_ADDON_REMOVAL_TIME is set.
     * Before that time, each run posts a warning message. Once the time has passed, it posts the
     * limit-exceeded message, may move mobile devices to awaiting-license state, and deletes the
     * parameter, so this branch runs only once. Exceptions, including an unparsable stored time,
     * are logged and not rethrown.
     */
    public static void moveMobilesToAwaitingForLicense() {
        String setTime = SyMUtil.getSyMParameter("MDM_ADDON_REMOVAL_TIME");
        try {
            if (MDMApiFactoryProvider.getMDMUtilAPI().isModernMgmtCapable() && setTime != null) {
                if (Long.parseLong(setTime) < SyMUtil.getCurrentTime()) {
                    Logger.getLogger(MDMGlobalTask.class.getName()).log(Level.SEVERE, "Moving extra mobile devices to awating for license status");
                    JSONObject licenseDetails = LicenseActionListenerImpl.getMDMUsageDetails();
                    // If no usage details are returned, the managed mobile count is 0.
                    Integer managedMobileDevices = licenseDetails != null ? licenseDetails.optInt("managedCount", 0) : 0;
                    Long managedComputerDevices = (long) LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount();
                    // The total adds managed computers and managed mobiles. For example, 10
                    // computers and 20 mobiles give 30.
                    Long totalCount = managedComputerDevices + managedMobileDevices;
                    Long allowedMobileDeviceCount = Long.parseLong(LicenseProvider.getInstance().getMDMLicenseAPI().getPurchasedMobileCount());
                    Long allowedComputerCount = Long.parseLong(LicenseProvider.getInstance().getDCLicenseAPI().getPurchasedComputerCount());
                    String mdmLicenseType = LicenseProvider.getInstance().getMDMLicenseAPI().getMDMLiceseEditionType();
                    boolean isDCFree = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
                    // The MDM license counts as free only when exactly 25 mobiles are purchased
                    // and the edition equals "Professional", ignoring case.
                    Boolean isFreeMDMLicense = allowedMobileDeviceCount == 25 && mdmLicenseType.equalsIgnoreCase("Professional") ? true : false;
                    // This message is posted as soon as the removal time has passed, before and
                    // regardless of whether any devices are moved.
                    MDMMessageHandler.getInstance().messageAction("UEM_CENTRAL_LICENSE_LIMIT_EXCEED", CustomerInfoUtil.getInstance().getCustomerId());
                    // With free MDM and free DC, a total of 30 is over 25, so devices are moved.
                    // If DC is not free, the total is compared with the purchased computer count
                    // instead: a total of 30 against 50 purchased moves nothing. A non-free MDM
                    // license never moves devices.
                    if (isFreeMDMLicense && isDCFree) {
                        if (totalCount > 25) {
                            LicenseActionListenerImpl.moveMDMDevicesForAwaitingForLicense();
                        }
                    } else if (isFreeMDMLicense && totalCount > allowedComputerCount) {
                        LicenseActionListenerImpl.moveMDMDevicesForAwaitingForLicense();
                    }
                    // Deleted after either outcome, so the limit check and the message are not
                    // repeated on later runs.
                    SyMUtil.deleteSyMParameter("MDM_ADDON_REMOVAL_TIME");
                } else {
                    // This runs while the stored time is still in the future, so the warning
                    // repeats on every pass until it passes.
                    MDMMessageHandler.getInstance().messageAction("UEM_CENTRAL_LICENSE_LIMIT_EXCEED_WARNING", CustomerInfoUtil.getInstance().getCustomerId());
                }

            }
        } catch (Exception ex) {
            Logger.getLogger(MDMGlobalTask.class.getName()).log(Level.SEVERE, "Error while moving extra mobile devices to awaiting to license", ex);
        }
    }

    private void populateDummyLocation() {
        String isDemoMode = String.valueOf(ApiFactoryProvider.getDemoUtilAPI().isDemoMode());
        if (isDemoMode.equalsIgnoreCase("true")) {
        }
    }

    /**
     * Removes SharedUserOTP rows by comparing EXPIRY_TIME with the current epoch milliseconds
     * under comparator code 7. The delete goes through the writable persistence. A failure is
     * logged here and not rethrown, so executeTask goes on to the shared-device app update.
     */
    private void cleanUpExpiredSharedOTP() {
        Logger logger = Logger.getLogger("MDMEnrollment");
       try {
            Long currMillis = System.currentTimeMillis();
            DeleteQuery deleteQuery = new DeleteQueryImpl("SharedUserOTP");
            deleteQuery.setCriteria(new Criteria(new Column("SharedUserOTP", "EXPIRY_TIME"), currMillis, 7));
            MDMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
           logger.log(Level.SEVERE,"Cannot delete expired shared user otp tokens {0}",e);
        }
    }
}
