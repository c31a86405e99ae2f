package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.crawler.util.CommandExecutor;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PC1_InputStream;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;

public class DBSyncHandler {

    static Logger logger = Logger.getLogger("CRSLogger");

    String sourceClass = "DBSyncHandler";

    private static final String SEPARATOR = File.separator;

    /**
     * Only "ScriptRepoDBUpdate", compared without regard to case, changes the update path; any
     * other value takes the diff-and-copy path.
     */
    public String updateType = "SWDBUpdate";
    
    private String xmlsBase = null;

    private String baseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR;

    String sysBaseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    
    /**
     * Applies the definition data, every module diff and the version bump in one user transaction,
     * then copies the downloaded files from baseDir/baseFolder to xmlsBase. It returns true only
     * when the commit and every copy succeed. Any exception inside the try is logged and rolled
     * back and gives false, but a missing downloadList fails at size() before the transaction
     * starts and is thrown.
     */
    private boolean updateXMLToDB(Properties downloadProps) throws Exception {
        String sourceMethod = "updateXMLToDB";
        boolean returnType = false;
        boolean fileCopyStarted = false;

        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        int listLength = downloadedXML.size();
        String baseFolder = (String) downloadProps.get("baseFolder");
        SyMLogger.info(logger, sourceClass, sourceMethod, "--- Updating downloaded XML's to DataBase...");
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Starting Transaction...");
            SyMUtil.getUserTransaction().begin();

            //Updating Defenition Data
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Updating Defenition Data ");
            DataAccess.update(defData);

            //Updating all the modules downloaded
            SyMLogger.info(logger, sourceClass, sourceMethod, "Updating (" + listLength + " ) module related xmls");
            for (int count = 0; count < listLength; count++) {
                Properties defProps = (Properties) downloadedXML.get(count);
                // baseDir already ends with a separator, so with baseFolder "temp_data" and
                // relativeLocation "x.xml" this gives <home>/conf/CRSData//temp_data/x.xml.
                String dlXmlLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String) defProps.get("relativeLocation");//Downloaded location
                String existingXmlLoc = xmlsBase + SEPARATOR + (String) defProps.get("relativeLocation");//Actual Location
                
                DataObject diffDO = null;
                // On SAS the script repository diff is built from the downloaded file alone; every
                // other case compares it with the existing file at xmlsBase.
                if (updateType.equalsIgnoreCase("ScriptRepoDBUpdate") && CustomerInfoUtil.isSAS()) {
                    diffDO = getScriptDiffDO(dlXmlLocation);
                }
                else {
                    diffDO = getDiffDO(dlXmlLocation, existingXmlLoc);
                }

                SyMUtil.getPersistence().get("DefinitionMetaData", (Criteria) null);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "DiffDO Data : " + diffDO);
                DataAccess.update(diffDO);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Updated ( " + dlXmlLocation + " ) in transaction");
            }

            //Updating Currently downloadedVersion in DB
            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
            Long metaDataId = (Long) downloadProps.get("metaDataId");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Updating new CRSVesionData to LocalCRSModuleData : " + metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, 0);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            DataAccess.update(upQr);
            SyMUtil.getUserTransaction().commit();
            // For the script repository on SAS, the method returns right after the commit, and no
            // downloaded file is copied to xmlsBase.
            if (updateType.equalsIgnoreCase("ScriptRepoDBUpdate") && CustomerInfoUtil.isSAS()) {
                return true;
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Transaction Ends.... Going to move the temp files to Permanent location...");

            // Files are copied only after the commit, so a failed copy returns false with the
            // database changes already committed.
            fileCopyStarted = true;

            for (int count = 0; count < listLength; count++) {
                Properties defProps = (Properties) downloadedXML.get(count);
                String dlXmlLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String) defProps.get("relativeLocation");//Downloaded location
                String existingXmlLoc = xmlsBase + SEPARATOR + (String) defProps.get("relativeLocation");//Actual Location

                if (!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)) {
                    throw new Exception("Error in updateXMLToDB : Cannot Move the file to Permanent Location : " + dlXmlLocation);
                }
            }
            //Copying the definition file to its permanent location
            String defRelLocation = (String) downloadProps.get("defRelLocation");
            String dlXmlLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + defRelLocation;
            String existingXmlLoc = xmlsBase + SEPARATOR + defRelLocation;
            
            // The definition file is copied last, so if any module copy fails, the existing
            // definition file is not replaced.
            if (!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)) {
                throw new Exception("Error in updateXMLToDB : Cannot move Defenition file to Permanent Location : " + dlXmlLocation);
            }
            returnType = true;
        } catch (Exception exp) {
            //Rollingback transaction which ideally updates all the modules
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating xmls : Rolling back" + downloadedXML, exp);
            try {
                SyMUtil.getUserTransaction().rollback();
                if (fileCopyStarted) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Reverting copied files...");

                }

            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "SystemException while rolling back.", e);
            }
        }
        return returnType;
    }

    private String getNativePath(String urlPath) {
        String sourceMethod = "getNativePath";
        // "a/b/c.xml" becomes a\b\c.xml on Windows and stays the same where the separator is '/'.
        String nativePath = urlPath.replace('/', File.separatorChar);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "File path : " + nativePath);
        return nativePath;
    }

    public void deleteTempFolder(String baseFolder) {
        String sourceMethod = "deleteTempFolder";
        String removeDir = baseDir + SEPARATOR + baseFolder;
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleting temp folder : " + removeDir);
        try {
            // On SAS the folder is removed with commons-io directly on disk; otherwise through the
            // file access API. A failure is only logged.
            if (CustomerInfoUtil.isSAS()) {
                FileUtils.deleteDirectory(new File(removeDir));
            }
            else {
                ApiFactory.getFileAccessAPI().deleteDirectory(removeDir);
            }            
        } catch (Exception ep) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to remove the temp xml files...");
        }
    }

    public void deletePatchDataFolder() {
        String sourceMethod = "deletePatchDataFolder";
        // Resolves to xmlsBase/dc-crs/definitiondata/patchdata. A failed delete is only logged.
        String patchDataFolder = xmlsBase + SEPARATOR + "dc-crs" + SEPARATOR + "definitiondata" + SEPARATOR + "patchdata";

        SyMLogger.info(logger, sourceClass, sourceMethod, "Deleting patch data folder : " + patchDataFolder);
        try {
            ApiFactory.getFileAccessAPI().deleteDirectory(patchDataFolder);
        } catch (Exception ep) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to remove the Patch sql files...");
        }
    }

    /**
     * Returns the int given by downloadFileFromCRS and passes this handler to it.
     */
    private int download(String url, String fileName, Properties formData, String checksum, String checksumType) {
        return PatchAPIFactoryProvider.getPatchDBSyncApi().downloadFileFromCRS(url, fileName, formData, this, checksum, checksumType);
    }

    private int download(String url, String fileName, String checksum, String checksumType) {               
        // The variant without form data passes null for it.
        return download(url, fileName, null, checksum, checksumType);
    }

    /**
     * Deletes CrawlerParams rows whose PARAM_NAME matches paramKey. Errors are printed and never
     * thrown.
     */
    public static void deleteCrawlerParameter(String paramKey) {
        try {
            Column col = Column.getColumn("CrawlerParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, 0);
            DataAccess.delete(criteria);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets the stored module version to 0 and deletes the definition and software detection rows
     * selected by these criteria. It then removes swdata and software-details.xml under 1.3, and
     * swdata and software-package.xml under 1.4. No transaction is used, so rows already changed
     * stay changed if a later step throws.
     */
    public void resetCrawlerData() throws Exception {
        UpdateQuery update = new UpdateQueryImpl("LocalCRSModuleData");
        Criteria c = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), new Long(2), 6);
        update.setCriteria(c);
        update.setUpdateColumn("CRS_MODULE_VERSION", 0l);

        SyMUtil.getPersistence().update(update);

        
        Criteria defCrt = new Criteria(new Column("DefinitionMetaData", "DEFINITION_TYPE"),new Long[]{0l,1l},8);
        SyMUtil.getPersistence().delete(defCrt);

        Criteria appLocationCrit = new Criteria(Column.getColumn("AppLocation", "APP_LOCATION_ID"), null, 1);
        SyMUtil.getPersistence().delete(appLocationCrit);
        
        Criteria macUninstallFilesCrit = new Criteria(Column.getColumn("MacSWUninstallFiles", "UNINSTALL_FILE_ID"), null, 1);
        SyMUtil.getPersistence().delete(macUninstallFilesCrit);

        Criteria preAppDefn = new Criteria(Column.getColumn("PreAppDefinitionDetails", "PRE_APP_DEFINITION_ID"), null, 1);
        SyMUtil.getPersistence().delete(preAppDefn);

        Criteria detectionRules = new Criteria(Column.getColumn("SWDetectionRules", "SW_DETECTION_ID"), null, 1);
        SyMUtil.getPersistence().delete(detectionRules);
        
        // The path comes from the server.home property here, not from the sysBaseDir field. If the
        // folder is missing, list() returns null and no file is touched. Names match without
        // regard to case.
        String sysBaseDir = System.getProperty("server.home");
        String definitionDataFolder = sysBaseDir + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR + "dc-crs" + SEPARATOR + "definitiondata" + SEPARATOR + "1.3";
        File file = new File(definitionDataFolder);
        String[] fileArray = file.list();
        if (fileArray != null) {
            for (String filename : fileArray) {
                if ("swdata".equalsIgnoreCase(filename) || "software-details.xml".equalsIgnoreCase(filename)) {
                    String absName = definitionDataFolder + SEPARATOR + filename;
                    if (ApiFactory.getFileAccessAPI().isDirectory(absName)) {
                        ApiFactory.getFileAccessAPI().deleteDirectory(absName);
                    }
                    else {
                        ApiFactory.getFileAccessAPI().deleteFile(absName);
                    }
                }
            }
        }
        
        definitionDataFolder = sysBaseDir + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR + "dc-crs" + SEPARATOR + "definitiondata" + SEPARATOR + "1.4";
        File pacFile = new File(definitionDataFolder);
        String[] pacFileArray = pacFile.list();
        if (pacFileArray != null) {
            for (String filename : pacFileArray) {
                if ("swdata".equalsIgnoreCase(filename) || "software-package.xml".equalsIgnoreCase(filename)) {
                    String absName = definitionDataFolder + SEPARATOR + filename;
                    if (ApiFactory.getFileAccessAPI().isDirectory(absName)) {
                        ApiFactory.getFileAccessAPI().deleteDirectory(absName);
                    }
                    else {
                        ApiFactory.getFileAccessAPI().deleteFile(absName);
                    }
                }
            }
        }
    }

    /**
     * Same reset for the script repository: module version to 0, DEFINITION_TYPE 6 rows and
     * ScriptTemplate rows deleted, then scriptrepo and script-repository.xml removed under 1.1,
     * all without a transaction.
     */
    public void resetScriptRepoData() throws Exception {
        UpdateQuery update = new UpdateQueryImpl("LocalCRSModuleData");
        Criteria c = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), new Long(7), 6);
        update.setCriteria(c);
        update.setUpdateColumn("CRS_MODULE_VERSION", 0l);

        SyMUtil.getPersistence().update(update);
                
        Criteria defCrt = new Criteria(new Column("DefinitionMetaData", "DEFINITION_TYPE"), 6l, 0);
        SyMUtil.getPersistence().delete(defCrt);

        Criteria scriptRepoCrit = new Criteria(Column.getColumn("ScriptTemplate", "SCRIPT_TEMPLATE_ID"), null, 1);
        SyMUtil.getPersistence().delete(scriptRepoCrit);
        
        String sysBaseDir = System.getProperty("server.home");
        String definitionDataFolder = sysBaseDir + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR + "dc-crs" + SEPARATOR + "definitiondata" + SEPARATOR + "1.1";
        File file = new File(definitionDataFolder);
        String[] fileArray = file.list();
        if (fileArray != null) {
            for (String filename : fileArray) {
                if ("scriptrepo".equalsIgnoreCase(filename) || "script-repository.xml".equalsIgnoreCase(filename)) {
                    String absName = definitionDataFolder + SEPARATOR + filename;
                    if (ApiFactory.getFileAccessAPI().isDirectory(absName)) {
                        ApiFactory.getFileAccessAPI().deleteDirectory(absName);
                    }
                    else {
                        ApiFactory.getFileAccessAPI().deleteFile(absName);
                    }
                }
            }
        }
    }

    /**
     * Works inside the downloads folder. The intermediate files are deleted only when loading
     * succeeds; if it throws, they stay, and the folder delete in finally then fails because
     * File.delete removes only empty directories. If the folder can neither be made nor found,
     * nothing is loaded and only a log line is written.
     */
    private void populateSql(File encryptedFile) throws Exception {
        File tempDir = new File(SyncModule.getInstance().getDownloadsFolder());
        tempDir.mkdir();
        // For a file "patch.dat" the names are patch.dat_decrypted and patch.dat_decrypted.sql.
        String decryptedFile = SyncModule.getInstance().getDownloadsFolder() + File.separator + encryptedFile.getName() + "_decrypted";
        FileInputStream fis = null;
        if (tempDir.exists() && tempDir.isDirectory()) {
            try {
                fis = new FileInputStream(encryptedFile);
                String outFile = SyncModule.getInstance().getDownloadsFolder() + File.separator + encryptedFile.getName() + "_decrypted.sql";
                populateSql(fis, decryptedFile, outFile, null);

                File f = new File(decryptedFile);
                f.delete();
                f = new File(outFile);
                f.delete();
            } finally {
                if (fis != null) {
                    fis.close();
                }
                logger.log(Level.INFO, "Deleting directory of decrypted file  : {0}", new Object[]{tempDir.getAbsolutePath()});
                tempDir.delete();
            }
        } else {
            logger.log(Level.INFO, "Temp Directory not exist : {0}", new Object[]{tempDir.getAbsolutePath()});
        }

    }

    /**
     * Two stages: it PC1-decrypts the stream into decryptedFile with the key's bytes in the
     * platform charset, then gunzips that file into outFile, which is loaded through
     * CommandExecutor.dumpData. Bytes are copied one at a time through buffered streams. A dump
     * failure is logged and rethrown.
     */
    private void populateSql(InputStream encryptedStream, String decryptedFile, String outFile, String taskType) throws Exception {
        PC1_InputStream dec_in = null;
        OutputStream dec_out = null;
        InputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            String key = PatchAPIFactoryProvider.getPatchDBSyncApi().getPatchEncryptionKey();
            dec_in = new PC1_InputStream(new BufferedInputStream(encryptedStream), key.getBytes());
            dec_out = new BufferedOutputStream(new FileOutputStream(decryptedFile));
            for (int c = dec_in.read(); c != -1; c = dec_in.read()) {
                dec_out.write(c);
            }
            // Both streams must be closed here so decryptedFile is fully flushed before the gzip
            // stage reads it.
            dec_in.close();
            dec_out.close();

            bis = new BufferedInputStream(new GZIPInputStream(new FileInputStream(decryptedFile)));
            bos = new BufferedOutputStream(new FileOutputStream(outFile));
            int by;
            while ((by = bis.read()) != -1) {
                bos.write(by);
            }
        } finally {
            if (dec_in != null) {
                dec_in.close();
            }
            if (dec_out != null) {
                dec_out.close();
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
        }

        logger.log(Level.INFO, "Updating Desktop Central database with latest patch information...");

        try {
            DBSyncHandler.getInstance();

            PersistenceInitializer.getConfigurationValue("DBName");
            CommandExecutor.dumpData(outFile);
        } catch (Exception ee) {
            ee.printStackTrace();
            logger.log(Level.INFO, "Error while Dumping data in DB");
            throw ee;
        }
    }

    /**
     * The arguments form "7za a <logs/crawler_data> -aoa <temp_data swdata>", run from
     * server.home. The archive lands at crawler_data.7z, so an existing one is deleted first and
     * the archive then holds only the current data. All errors are logged, not thrown.
     */
    public void copyCrawlerDatatoLogs() {
        try {
            String sysBaseDir = System.getProperty("server.home");
            String currentLoc = getServerHome() + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR + "temp_data" + SEPARATOR + "dc-crs" + SEPARATOR + "definitiondata" + SEPARATOR + "swdata";
            String logDestination = getServerHome() + File.separator + "logs" + File.separator + "crawler_data";
            String logDestinationTemp = "";

            List<String> arguments = new ArrayList<String>();
            arguments.add("a");
            arguments.add(logDestination);
            arguments.add("-aoa");
            arguments.add(currentLoc);

            logDestinationTemp = logDestination + ".7z";
            if (ApiFactory.getFileAccessAPI().isFileExists(logDestinationTemp)) {
                ApiFactory.getFileAccessAPI().deleteFile(logDestinationTemp);
            }
            sevenZipFolder(arguments, sysBaseDir);

        } catch (Exception ee) {
            ee.printStackTrace();
            logger.log(Level.WARNING, "Error while copying crsData in logs");
        }

    }
    /**
     * The canonical form resolves relative and ".." parts. If server.home is unset, new File(null)
     * throws a NullPointerException.
     */
    private static String getServerHome() throws Exception {
        return new File(System.getProperty("server.home")).getCanonicalPath();
    }

    /**
     * start() does not wait for 7za, so true only means the process was launched, not that the
     * archive was written. The process output is never read. A failing launch, including a null
     * working directory, is logged and returns false.
     */
    private boolean sevenZipFolder(List<String> arguments, String workingDirectory) {
        boolean executionStatus = true;
        try {
            String sevenZipExeLoc = System.getProperty("server.home") + File.separator + "bin" + File.separator + "7za.exe";
            List<String> command = new ArrayList<String>();
            command.add(sevenZipExeLoc);
            command.addAll(arguments);
            File workingDir = new File(workingDirectory);
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(workingDir);

            builder.start();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while executing 7zip command", e);
            executionStatus = false;
        }

        return executionStatus;
    }
}
