package com.me.devicemanagement.onpremise.server.task;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.action.DMBackupAction;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The scheduled database backup: takes a backup (DMBackupAction, compressed) into the backup folder (server parameter
 * dbBackupDir), encrypted with the backup password (dbBackupPassword, kept encrypted) when ENABLE_PASSWORD_PROTECTION
 * is not "false", keeps the newest noOfDBBackup backups of the folder (5 when unset) and, when dbBackupEmailAlert is
 * "true", mails the outcome to dbBackupEmailID (the password hint dbBackupPasswordHint with a protected backup).
 */
public class ScheduledDBBackupTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("ScheduleDBBackup");

    /** The backup files DMBackupAction writes: database_yyyyMMdd-HHmmss.sql or .dump, with .enc when encrypted. */
    private static final Pattern BACKUP_FILE = Pattern.compile(".+_\\d{8}-\\d{6}\\.(sql|dump)(\\.enc)?");

    @Override
    public void executeTask(Properties taskProps) {
        String backupDir = ScheduleDBBackupUtil.getBackupLocation();
        boolean isProtected = ScheduleDBBackupUtil.isRecoveryCodeNeededForBackup();
        try {
            String password = null;
            String encryptedPassword = SyMUtil.getServerParameter("dbBackupPassword");
            if (isProtected && encryptedPassword != null && !encryptedPassword.isEmpty()) {
                password = CryptoUtil.decrypt(encryptedPassword);
            }
            DMBackupAction backupAction = new DMBackupAction(backupDir, password, true);
            backupAction.backup();
            LOGGER.log(Level.INFO, "Scheduled database backup taken: {0}", backupAction.getBackupFile());
            deleteOldBackups(backupDir);
            String hint = password == null ? "" : SyMUtil.getServerParameter("dbBackupPasswordHint");
            sendAlertMail(I18N.getMsg("dc.admin.scheduleDBBackup.mail.success.subject"),
                    I18N.getMsg("dc.admin.scheduleDBBackup.mail.success.content", backupAction.getBackupFile().getPath(), hint == null ? "" : hint));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Scheduled database backup failed", ex);
            try {
                sendAlertMail(I18N.getMsg("dc.admin.scheduleDBBackup.mail.failure.subject"),
                        I18N.getMsg("dc.admin.scheduleDBBackup.mail.failure.content", backupDir, String.valueOf(ex.getMessage())));
            } catch (Exception mailEx) {
                LOGGER.log(Level.WARNING, "Unable to mail the backup failure", mailEx);
            }
        }
    }

    /** Deletes the oldest backup files of the folder beyond the number of backups to keep. */
    private void deleteOldBackups(String backupDir) {
        String noOfBackupParam = SyMUtil.getServerParameter("noOfDBBackup");
        int noOfBackup = noOfBackupParam == null || noOfBackupParam.trim().isEmpty() ? 5 : Integer.parseInt(noOfBackupParam.trim());
        File[] backups = new File(backupDir).listFiles(file -> file.isFile() && BACKUP_FILE.matcher(file.getName()).matches());
        if (backups == null || backups.length <= noOfBackup) {
            return;
        }
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = Math.max(noOfBackup, 0); i < backups.length; i++) {
            if (!backups[i].delete()) {
                LOGGER.log(Level.WARNING, "Unable to delete the old backup {0}", backups[i]);
            }
        }
    }

    private void sendAlertMail(String subject, String content) throws Exception {
        String toAddress = SyMUtil.getServerParameter("dbBackupEmailID");
        if (!"true".equalsIgnoreCase(SyMUtil.getServerParameter("dbBackupEmailAlert")) || toAddress == null || toAddress.trim().isEmpty()) {
            return;
        }
        MailDetails mailDetails = new MailDetails(ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress"), toAddress.trim());
        mailDetails.subject = subject;
        mailDetails.bodyContent = content;
        ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);
    }

    /** The newest backup file of the folder as dumpFileName (with its time as dumpFileTime); empty when there is none. */
    public Properties getLastDumpBackupProp(String dumpBackupPath) {
        Properties props = new Properties();
        File[] files = new File(dumpBackupPath).listFiles(file -> file.isFile() && BACKUP_FILE.matcher(file.getName()).matches());
        if (files != null && files.length > 0) {
            File newest = Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).get();
            props.setProperty("dumpFileName", newest.getName());
            props.setProperty("dumpFileTime", String.valueOf(newest.lastModified()));
        }
        return props;
    }
}
