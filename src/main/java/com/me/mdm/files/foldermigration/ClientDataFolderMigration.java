package com.me.mdm.files.foldermigration;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.server.deploy.MDMMetaDataUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.util.logging.Level;

/**
 * Moves each customer's profile files from the customer's client data folder (mdm/profiles) to the customer
 * data folder, where the profile files of a collection are now kept (see MDMMetaDataUtil).
 */
public class ClientDataFolderMigration extends FolderMigrationTask {

    @Override
    public boolean copyFiles(Long customerId) {
        logger.log(Level.INFO, "Going to migrate profiles folder for customer {0}", customerId);
        sourcePath = MDMMetaDataUtil.getClientDataDir(customerId) + File.separator + "mdm" + File.separator + "profiles";
        destPath = MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + File.separator + customerId + File.separator + "profiles";
        return super.copyFiles(customerId);
    }

    /** Migrates the profile files of every customer; a failure stops at that customer and is logged. */
    public void copyProfileTask() {
        try {
            for (Long customerId : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()) {
                migrateFiles(customerId);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot migrate the profile folders of the customers", ex);
        }
    }
}
