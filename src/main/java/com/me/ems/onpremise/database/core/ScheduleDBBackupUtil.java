package com.me.ems.onpremise.database.core;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.folderpermission.FolderPermissionUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The settings of the scheduled database backup as the console edits them. The schedule (a daily time)
 * is the scheduler's schedule of the backup task; the folder (server parameter dbBackupDir, which the
 * server's own backup checks read), the number of backups kept, password protection (server parameter
 * ENABLE_PASSWORD_PROTECTION; the password is kept encrypted) and the mail alert are server parameters.
 * Until the console saves them, the plainest defaults stand: a daily backup at 01:00:00 in the server's
 * time zone, keeping 5 backups, without a mail alert.
 */
public class ScheduleDBBackupUtil {

    private static final Logger LOGGER = Logger.getLogger("ScheduleDBBackup");

    static final String NO_OF_BACKUP_PARAM = "noOfDBBackup";
    static final String EMAIL_ALERT_PARAM = "dbBackupEmailAlert";
    static final String EMAIL_ID_PARAM = "dbBackupEmailID";
    static final String PASSWORD_PARAM = "dbBackupPassword";
    static final String PASSWORD_HINT_PARAM = "dbBackupPasswordHint";
    static final String PASSWORD_PROTECTION_PARAM = "ENABLE_PASSWORD_PROTECTION";

    static final String DEFAULT_DAILY_TIME = "01:00:00";
    static final int DEFAULT_NO_OF_BACKUP = 5;

    private static final String TASK_NAME = "ScheduledDBBackupTask";
    private static final String TASK_CLASS = "com.me.devicemanagement.onpremise.server.task.ScheduledDBBackupTask";

    /** The schedule's dailyTime, dailyDate (MM/dd/yyyy) and taskTimeZone, put into the details given. */
    public static JSONObject getScheduleDBBackupDetails(JSONObject details, String schedulerName) {
        JSONObject schedule = ApiFactoryProvider.getSchedulerAPI().getScheduleJsonValues(schedulerName, true, false, false, false, null);
        details.put("dailyTime", schedule.optString("dailyTime", DEFAULT_DAILY_TIME));
        details.put("dailyDate", schedule.optString("dailyDate", new SimpleDateFormat("MM/dd/yyyy").format(new Date())));
        details.put("taskTimeZone", schedule.optString("taskTimeZone", TimeZone.getDefault().getID()));
        return details;
    }

    /** backupDir, noOfBackup and ENABLE_PASSWORD_PROTECTION, put into the details given. */
    public static JSONObject getDBBackupInfo(JSONObject details) {
        details.put("backupDir", com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil.getBackupLocation());
        String noOfBackup = SyMUtil.getServerParameter(NO_OF_BACKUP_PARAM);
        details.put("noOfBackup", noOfBackup == null ? DEFAULT_NO_OF_BACKUP : Integer.parseInt(noOfBackup));
        details.put(PASSWORD_PROTECTION_PARAM, isRecoveryCodeNeededForBackup());
        return details;
    }

    /** ENABLE_EMAIL_ALERT and EMAIL_ID (empty when none is set), put into the details given. */
    public static JSONObject getEmailAlertConfigInfo(JSONObject details) {
        details.put("ENABLE_EMAIL_ALERT", Boolean.parseBoolean(SyMUtil.getServerParameter(EMAIL_ALERT_PARAM)));
        String emailId = SyMUtil.getServerParameter(EMAIL_ID_PARAM);
        details.put("EMAIL_ID", emailId == null ? "" : emailId);
        return details;
    }

    /** Keeps ENABLE_EMAIL_ALERT and EMAIL_ID of the details. */
    public static void updateEmailAlertInfo(JSONObject details) {
        SyMUtil.updateServerParameter(EMAIL_ALERT_PARAM, String.valueOf(details.optBoolean("ENABLE_EMAIL_ALERT", false)));
        SyMUtil.updateServerParameter(EMAIL_ID_PARAM, details.optString("EMAIL_ID", ""));
    }

    public static boolean isRemoteBackupPath(String path) {
        return com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil.isRemoteBackupPath(path);
    }

    public static boolean isRecoveryCodeNeededForBackup() {
        return com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil.isRecoveryCodeNeededForBackup();
    }

    /**
     * (Re)creates the daily schedule of the backup task from the details (scheduleType, dailyIntervalType,
     * dailyTime, dailyDate and timezone; nothing else of the details goes into the schedule) and returns its
     * task id.
     */
    public static Long saveScheduledValues(String workEngineId, String operationType, String workflowName, Long taskId, JSONObject details) {
        JSONObject schedule = new JSONObject();
        for (String key : new String[] {"scheduleType", "dailyIntervalType", "dailyTime", "dailyDate"}) {
            if (details.has(key)) {
                schedule.put(key, details.get(key));
            }
        }
        if (details.optString("timezone", null) != null) {
            schedule.put("taskTimeZone", details.getString("timezone"));
        }
        Long customerId = details.has("customerId") ? details.getLong("customerId") : null;
        return ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(schedule, operationType, TASK_NAME,
                com.me.ems.onpremise.database.api.v1.factory.ScheduleDBBackupService.DB_BACKUP_SCHEDULER, workEngineId, workflowName,
                TASK_CLASS, "Scheduled database backup", null, details.optString("loginName", null), customerId, taskId);
    }

    /**
     * Keeps the backup folder, the number of backups and the password settings of the details once the
     * folder passes checkBackupPath; returns that check's status ("validPath" when kept).
     */
    public static String updateScheduledInfo(JSONObject details) {
        String backupDir = details.optString("backupDir", null);
        String status = (String) checkBackupPath(backupDir).get("statusMsg");
        if (!"validPath".equals(status)) {
            return status;
        }
        SyMUtil.updateServerParameter(com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil.BACKUP_DIR_PARAM, new File(backupDir.trim()).getAbsolutePath());
        if (details.has("noOfBackup")) {
            SyMUtil.updateServerParameter(NO_OF_BACKUP_PARAM, String.valueOf(details.getInt("noOfBackup")));
        }
        boolean protect = details.optBoolean(PASSWORD_PROTECTION_PARAM, true) && !"true".equalsIgnoreCase(details.optString("disablePwd", null));
        SyMUtil.updateServerParameter(PASSWORD_PROTECTION_PARAM, String.valueOf(protect));
        if (details.has("NewBackupPassword")) {
            SyMUtil.updateServerParameter(PASSWORD_PARAM, CryptoUtil.encrypt(details.getString("NewBackupPassword")));
            SyMUtil.updateServerParameter(PASSWORD_HINT_PARAM, details.optString("BackupPasswordHint", ""));
        }
        return status;
    }

    /**
     * Whether the folder can take the backups: statusMsg is "emptyPath" (none given), "invalidPath" (not an
     * absolute path), "BackupPathInServerHhome" (the server home or a folder of it other than the default
     * backup folder), "fileAccessDenied" (cannot be created or written) or "validPath". The folder is
     * created when missing.
     */
    public static Map<String, Object> checkBackupPath(String backupDir) {
        Map<String, Object> result = new HashMap<>();
        result.put("statusMsg", getPathStatus(backupDir));
        return result;
    }

    private static String getPathStatus(String backupDir) {
        if (backupDir == null || backupDir.trim().isEmpty()) {
            return "emptyPath";
        }
        try {
            File dir = new File(backupDir.trim());
            if (!dir.isAbsolute() && !isRemoteBackupPath(backupDir.trim())) {
                return "invalidPath";
            }
            String path = dir.getCanonicalPath();
            String serverHome = new File(FolderPermissionUtil.getServerHomeCanonicalPath()).getCanonicalPath();
            String defaultDir = new File(System.getProperty("server.home"), "ScheduledDBBackup").getCanonicalPath();
            if ((path.equals(serverHome) || path.startsWith(serverHome + File.separator))
                    && !(path.equals(defaultDir) || path.startsWith(defaultDir + File.separator))) {
                return "BackupPathInServerHhome";
            }
            if ((!dir.isDirectory() && !dir.mkdirs()) || !dir.canWrite()) {
                return "fileAccessDenied";
            }
            return "validPath";
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot check the backup folder " + backupDir, ex);
            return "invalidPath";
        }
    }
}
