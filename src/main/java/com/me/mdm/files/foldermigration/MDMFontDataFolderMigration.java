/*
 * Migrates a customer's fonts folder from the client data tree into a fonts folder under that
 * customer's profile repository directory, then delegates the copy to the base class.
 */
package com.me.mdm.files.foldermigration;

import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.util.logging.Level;

public class MDMFontDataFolderMigration extends FolderMigrationTask{
    
    @Override
    public boolean copyFiles(Long customerId) {
        logger.log(Level.INFO, "Going to migrate fonts folder for customer {0}", customerId);
        // The source is the parent dir, then the customer's relative dir, then mdm/fonts.
        sourcePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + DCMetaDataUtil.getInstance().getClientDataDirRelative(customerId) + File.separator + "mdm" + File.separator + "fonts";
        destPath = ProfileUtil.getInstance().getProfileRepoDataDir(customerId) + File.separator + "fonts";
        return super.copyFiles(customerId);
    }
    
}
