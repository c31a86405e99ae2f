/*
 * Migrates the APNs certificate folder: it sets the inherited source and destination paths, then
 * hands the copy to the base class's copyFiles.
 */
package com.me.mdm.files.foldermigration;

import com.me.mdm.server.deploy.MDMMetaDataUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.util.logging.Level;

public class APNsFolderMigration extends FolderMigrationTask {

    @Override
    public boolean copyFiles(Long customerId) {
        logger.log(Level.INFO, "Going to migrate APNs folder for customer {0}", customerId);
        // Neither path uses customerId, so every customer's call copies from the same shared
        // folder.
        sourcePath=MDMMetaDataUtil.getClientDataParentDir()+File.separator+"mdm"+File.separator+"apnsCertificate";
        destPath = MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataBasePath("apnsCertificate");
        return super.copyFiles(customerId);
    }
}
