/*
 * Each entry is applied to the folder on disk before it is stored, so a failing icacls call leaves
 * no stored entry. grantPermission expects the entry's folder path to be set already.
 * grantPermissionForServerHome sets that path itself and registers the SERVER_HOME folder first.
 */
package com.me.devicemanagement.onpremise.server.folderpermission;

import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Grants permissions on the looked-after folders: the entry is kept with the folder and, on a
 * Windows host, applied with icacls; elsewhere there are no Windows ACLs to change.
 */
public class FolderPermissionUtil {

    private static final Logger LOGGER = Logger.getLogger("FolderPermissionLogger");

    public static String getServerHomeCanonicalPath() {
        return WebServerUtil.getServerHomeCanonicalPath();
    }

    public static void grantPermissionForServerHome(AccessControlEntity ace) throws Exception {
        // Overwrites any path the entry already carried with the canonical server home.
        ace.setFolderPath(getServerHomeCanonicalPath());
        ACEDataUtil.addOrUpdateFolder(ACEConstants.UniqueIdentifier.SERVER_HOME, ace.getFolderPath(), true);
        grantPermission(ace, ACEConstants.UniqueIdentifier.SERVER_HOME.getFolderId());
    }

    /**
     * Because applyOnFolder runs first, its exception skips addPermission; on non-Windows hosts
     * nothing is applied and the entry is still stored.
     */
    public static void grantPermission(AccessControlEntity ace, long folderId) throws Exception {
        applyOnFolder(ace);
        ACEDataUtil.addPermission(ace, folderId, ACEConstants.STATE.INCLUDED);
    }

    static void applyOnFolder(AccessControlEntity ace) throws Exception {
        // An unset os.name counts as non-Windows.
        if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            LOGGER.log(Level.INFO, "No Windows ACLs on this host; the permission of {0} on {1} is kept only", new Object[]{ace.getPrincipalName(), ace.getFolderPath()});
            return;
        }
        // e.g. inheritance "(OI)(CI)" and permissions "F" give "(OI)(CI)(F)", sent as
        // "principal:(OI)(CI)(F)".
        String rights = ace.getInheritance() + "(" + ace.getPermissions() + ")";
        // icacls is run by its full path under SystemRoot, and its output goes to the server's own
        // console streams.
        Process process = new ProcessBuilder(System.getenv("SystemRoot") + File.separator + "system32" + File.separator + "icacls.exe",
                ace.getFolderPath(), ace.isDeny() ? "/deny" : "/grant", ace.getPrincipalName() + ":" + rights).inheritIO().start();
        // Blocks until icacls ends; no timeout is set.
        int exit = process.waitFor();
        LOGGER.log(Level.INFO, "icacls on {0} for {1} ended with {2}", new Object[]{ace.getFolderPath(), ace.getPrincipalName(), exit});
        // Any non-zero exit is thrown, so the caller does not record the entry.
        if (exit != 0) {
            LOGGER.log(Level.SEVERE, "icacls could not apply the permission of {0} on {1}", new Object[]{ace.getPrincipalName(), ace.getFolderPath()});
            throw new Exception("icacls ended with " + exit + " for " + ace.getPrincipalName() + " on " + ace.getFolderPath());
        }
    }
}
