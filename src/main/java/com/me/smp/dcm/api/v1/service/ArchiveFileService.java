package com.me.smp.dcm.api.v1.service;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The folder the device control audit is archived to (ArchiveSetting.ARCHIVE_LOCATION): a local
 * folder or a network share path that this server reaches as a folder.
 */
public class ArchiveFileService {

    private static final Logger LOGGER = Logger.getLogger("DCMLogger");

    /** True when the location is an existing folder this server can write to. */
    public boolean isArchiveLocationReachable(String archiveLocation) {
        if (archiveLocation == null || archiveLocation.trim().isEmpty()) {
            return false;
        }
        File folder = new File(archiveLocation.trim());
        boolean reachable = folder.isDirectory() && folder.canWrite();
        LOGGER.log(Level.INFO, "Archive location {0} reachable: {1}", new Object[]{archiveLocation, reachable});
        return reachable;
    }
}
