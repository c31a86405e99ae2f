/*
 * Implements the migration service used by the REST controller. Saving turns the request map into
 * mod-rewrite properties, writes a migrate conf file and creates the ConfigureNewServerasOld
 * server parameter. Reverting deletes that parameter and the conf file. getMigrationDetails checks
 * whether the parameter exists to decide if the saved details are read back, and that check ties
 * the three operations together. A failure inside get, save or revert is logged and rethrown as a
 * DCAPIException with an error code and message key for that method.
 */
package com.me.dc.server.api.v1.service;

import com.adventnet.persistence.fos.FOS;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.core.ServerMigrationApiUtil;
import com.me.dc.server.factory.ServerMigrationService;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.onpremise.start.util.ServerMigrationUtil;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ServerMigrationServiceImpl implements ServerMigrationService {

    protected static Logger logger = Logger.getLogger(ServerMigrationServiceImpl.class.getName());

    @Override
    public Map getMigrationDetails() throws DCAPIException {
        // ConcurrentHashMap rejects null keys and values, so a null put here by any step throws,
        // and the catch turns that into MIGRATION_GET_DETAILS_ERROR.
        Map migrationDetails = new ConcurrentHashMap<>();
        try {
            migrationDetails.put("isStrictModeEnabled", SecurityUtil.getTrustedCommunicationStatus());
            int managedCompCount = SoMUtil.getInstance().getManagedComputersCount(null);
            int managedDeviceCount = LicenseProvider.getInstance().getMDMLicenseAPI().getManagedDeviceCount();
            // When FOS is enabled the result holds only this flag and isStrictModeEnabled,
            // whatever the managed counts are.
            if (FOS.isEnabled()) {
                migrationDetails.put("isFOSEnabled", Boolean.TRUE);
            } else if (managedCompCount > 0 || managedDeviceCount > 0) {
                migrationDetails.put("isCompOrDeviceManaged", Boolean.TRUE);
                ServerMigrationApiUtil.getCurrentServerSettings(migrationDetails);
                // Only the parameter's presence is tested, and save stores "false" in it, so a
                // saved configuration is still read back.
                if (SyMUtil.getServerParameter("ConfigureNewServerasOld") != null) {
                    ServerMigrationApiUtil.getMigrationDetailsFromProps(migrationDetails);
                }
            } else {
                migrationDetails.put("isCompOrDeviceManaged", Boolean.FALSE);
            }
        } catch(Exception e){
            logger.log(Level.WARNING, "Exception while getting the Server Migration details.", e);
            throw new DCAPIException(DCAPIErrorCodes.MIGRATION_GET_DETAILS_ERROR, "dc.admin.server.migration.get_details_failed"/*No I18N*/);
        }
        return migrationDetails;
    }

    @Override
    public Response saveMigrationSettings(Map migrationDetails) throws DCAPIException {
        try {
            logger.log(Level.INFO, "xxxxxxxxxxxxxx SERVER MIGRATION SETTINGS xxxxxxxxxxxxxxxxxxxxxx");      /* No I18N */
            logger.log(Level.FINE, "Migration details :: {0}", migrationDetails);
            Properties modRewriteProps = ServerMigrationApiUtil.getModRewriteProps(migrationDetails);
            // Records this machine's COMPUTERNAME as the old name. If that variable is unset,
            // getenv returns null, which Properties rejects, so the save ends in
            // MIGRATION_SAVE_ERROR.
            modRewriteProps.put("OldComputerName", System.getenv("COMPUTERNAME"));
            logger.log(Level.INFO, "Mod Rewrite Props :: {0}", modRewriteProps);
            ServerMigrationApiUtil.generateMigrateConf(modRewriteProps);
            // Written after the conf file is generated, so the parameter exists only when
            // generation did not throw, and getMigrationDetails checks its presence rather than
            // its "false" value.
            SyMUtil.updateServerParameter("ConfigureNewServerasOld", String.valueOf(Boolean.FALSE));
            logger.log(Level.INFO, "xxxxxxxxxxxxx SERVER MIGRATION CONFIGURED!!  xxxxxxxxxxxxxxxxx");
        } catch(Exception e) {
            logger.log(Level.WARNING, "Exception while saving the server migration settings.", e);
            throw new DCAPIException(DCAPIErrorCodes.MIGRATION_SAVE_ERROR, "dc.admin.server.migration.save_details_failed" /* No I18N */);
        }
        // Responds 201 Created once the conf file and the parameter are both written.
        return Response.status(Response.Status.CREATED).build();
    }

    @Override
    public Response revertMigrationSettings() throws DCAPIException {
        try {
            logger.log(Level.INFO, "xxxxxxxxxxxxxx REVERT SERVER MIGRATION SETTINGS xxxxxxxxxxxxxxx");
            // Fully qualified because the imported SyMUtil is a different class. The parameter is
            // removed before the file, so a failure while deleting the file leaves the parameter
            // already gone.
            com.me.devicemanagement.framework.server.util.SyMUtil.deleteServerParameter("ConfigureNewServerasOld");
            String migrateConfFile = ServerMigrationUtil.getMigrateConfFile();
            FileAccessAPI fileAPI = ApiFactory.getFileAccessAPI();
            // A false result is only logged, and the revert still returns 200 OK.
            boolean status = fileAPI.deleteFile(migrateConfFile);
            logger.log(Level.INFO, "Migration conf-file deleted? :: {0}", status);
            logger.log(Level.INFO, "xxxxxxxxxxxxxx REVERT SERVER MIGRATION SETTINGS xxxxxxxxxxxxxxx");
        } catch(Exception e) {
            // Logged at INFO, while the other two methods log their failures at WARNING.
            logger.log(Level.INFO, "Exception while reverting migration settings :: ", e);
            throw new DCAPIException(DCAPIErrorCodes.MIGRATION_REVERT_ERROR, "dc.admin.server.migration.revert_failed"/*No I18N*/);
        }
        return Response.ok().build();
    }

    @Override
    public Response downloadMigrationSteps() throws DCAPIException {
        // Not wrapped in a try/catch, so any DCAPIException comes straight from the helper, with
        // no logging here.
        return new ServerMigrationApiUtil().generateMigrationHtml();
    }
}
