package com.me.devicemanagement.onpremise.webclient.dblock;

import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * The console notice shown after the database was found locked at start-up (lock files left by
 * an unclean shutdown). The notice is on while the server parameter {@value #NOTIFICATION_PARAM}
 * is "true".
 */
public class CleanDbLockFiles {

    public static final String NOTIFICATION_PARAM = "DB_LOCK_NOTIFICATION";

    /** Shows the notice. */
    public void setNotificationOn() {
        SyMUtil.updateSyMParameter(NOTIFICATION_PARAM, "true");
    }

    /** Hides the notice (the administrator closed it). */
    public void SetNotificationOff() {
        SyMUtil.updateSyMParameter(NOTIFICATION_PARAM, "false");
    }

    /** Whether the notice is shown. */
    public boolean isNotificationOn() {
        return "true".equalsIgnoreCase(SyMUtil.getSyMParameter(NOTIFICATION_PARAM));
    }

    /**
     * Deletes the database lock reports (the files of the dblocks folder, SyMUtil.getDbLocksFilePath()) once
     * they are uploaded; the number of files deleted.
     */
    public int deleteDblockFiles() {
        java.io.File[] files = new java.io.File(com.me.devicemanagement.onpremise.server.util.SyMUtil.getDbLocksFilePath()).listFiles();
        int deleted = 0;
        if (files != null) {
            for (java.io.File file : files) {
                if (file.isFile() && file.delete()) {
                    deleted++;
                }
            }
        }
        java.util.logging.Logger.getLogger(CleanDbLockFiles.class.getName()).log(java.util.logging.Level.INFO, "Database lock reports deleted: {0}", deleted);
        return deleted;
    }
}
