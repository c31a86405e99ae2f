/*
 * Moves a customer's mdm/credential client data folder into the credential certificate folder by
 * setting the inherited paths, then delegating to the base copyFiles.
 */
package com.me.mdm.files.foldermigration;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.deploy.MDMMetaDataUtil;

import java.io.File;
import java.util.logging.Level;

public class CredentialClientDataMigrationTask extends FolderMigrationTask {


    @Override
    public boolean copyFiles(Long customerId) {
        
        logger.log(Level.INFO, "Going to migrate credentials folder for customer {0}", customerId);
        // Unlike the APNs source, this path is built per customer.
        sourcePath=MDMMetaDataUtil.getClientDataDir(customerId)+File.separator+"mdm"+File.separator+"credential";
        destPath= MDMUtil.getCredentialCertificateFolder(customerId);
        return super.copyFiles(customerId);
    }
}
