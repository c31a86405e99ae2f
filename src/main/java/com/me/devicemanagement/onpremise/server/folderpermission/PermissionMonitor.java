package com.me.devicemanagement.onpremise.server.folderpermission;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Registers folders whose permissions the server looks after, with the entries they should hold.
 * The folder key SERVER_HOME stands for the server home itself.
 */
public class PermissionMonitor {

    public static void registerFolderPathToMonitorACL(String folderPath, ACEConstants.UniqueIdentifier identifier, boolean monitor) throws Exception {
        registerFolderPathToMonitorACL(folderPath, identifier, Collections.<AccessControlEntity>emptyList(), monitor);
    }

    public static void registerFolderPathToMonitorACL(String folderPath, ACEConstants.UniqueIdentifier identifier, List<AccessControlEntity> entries, boolean monitor) throws Exception {
        String path = "SERVER_HOME".equals(folderPath) ? FolderPermissionUtil.getServerHomeCanonicalPath() : new File(folderPath).getCanonicalPath();
        ACEDataUtil.addOrUpdateFolder(identifier, path, monitor);
        for (AccessControlEntity ace : entries) {
            ace.setFolderPath(path);
            FolderPermissionUtil.applyOnFolder(ace);
            ACEDataUtil.addPermission(ace, identifier.getFolderId(), ACEConstants.STATE.INCLUDED);
        }
    }
}
