/*
 * Deletes the MDM module's expired uploaded files from the file register and from disk, one pass
 * per call of executeTask. Each row is handled alone: its file is checked and deleted through
 * FileFacade first, and the row is removed only after that, so a row whose file remains is kept.
 */
package com.me.mdm.files;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Run by the daily MDM task: removes the uploaded MDM files whose expiry time has passed, their rows in the
 * file register (DCFiles, MODULE_NAME "MDM") and their files on disk. Files without an expiry time stay.
 */
public class ExpiredTempUploadedFileCleanUpTask {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    public void executeTask() {
        try {
            // The three conditions are joined with and, and the time is read once, so every row is
            // compared against the same instant.
            Criteria expired = new Criteria(Column.getColumn("DCFiles", "MODULE_NAME"), "MDM", 0)
                    .and(new Criteria(Column.getColumn("DCFiles", "EXPIRY_TIME"), null, 1))
                    .and(new Criteria(Column.getColumn("DCFiles", "EXPIRY_TIME"), System.currentTimeMillis(), 7));
            DataObject dataObject = MDMUtil.getPersistence().get("DCFiles", expired);
            int removed = 0;
            Iterator rows = dataObject.getRows("DCFiles");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String path = (String) row.get("FILE_SYSTEM_LOCATION");
                // A row with no path, or whose file is already gone, has nothing on disk, so its
                // row is removed straight away.
                if (path != null && new File(path).exists()) {
                    if (!FileFacade.getInstance().isSafePathToDelete(path) || !FileFacade.getInstance().deleteFile(path)) {
                        LOGGER.log(Level.WARNING, "Expired upload {0} is kept: its file {1} cannot be deleted", new Object[]{row.get("FILE_ID"), path});
                        // The row is kept and not counted, so it stays in the register for a later
                        // run.
                        continue;
                    }
                }
                MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("DCFiles", "FILE_ID"), row.get("FILE_ID"), 0));
                removed++;
            }
            LOGGER.log(Level.INFO, "{0} expired uploaded files removed", removed);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot remove the expired uploaded files", ex);
        }
    }
}
