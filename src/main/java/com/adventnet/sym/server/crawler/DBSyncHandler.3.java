package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Applies downloaded CRS data. Each method writes the changed definition rows and the new module
 * version in one user transaction, then places the downloaded files under the web client-data
 * tree. A method returns true only after commit. Any exception is logged, rolled back and reported
 * as false.
 */
public class DBSyncHandler  {
    static Logger logger = Logger.getLogger("CRSLogger");
    String sourceClass = "DBSyncHandler";
    private static final String SEPARATOR = File.separator;
    /**
     * Ends with a separator, so the source paths below hold a doubled one: home /srv, base folder
     * b and relative location r give /srv/conf/CRSData//b/r.
     */
    private String baseDir =
            ApiFactoryProvider.getUtilAccessAPI().getServerHome()
                    + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR;
    String sysBaseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome();

    /**
     * Stores one definition file. Only the first entry of downloadList is read, and its name is
     * registered in the global metadata under DCRepoListManager. Expects downloadList,
     * modifiedDef, metaDataVersion, metaDataId and baseFolder in downloadProps.
     */
    private boolean copyDCRepoListManager(Properties downloadProps){
        String sourceMethod = "copyDCRepoListManager";
        boolean returnValue = false;
        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        try {
            SyMUtil.getUserTransaction().begin();
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating definition data : " + defData);
            SyMUtil.getPersistence().update(defData);

            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
            Long metaDataId = (Long) downloadProps.get("metaDataId");
            String baseFolder = (String) downloadProps.get("baseFolder");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating new crs version to LocalCRSModuleData : " + metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            // The version update runs inside the transaction before the copy, so a failed copy
            // rolls it back along with the definition rows.
            SyMUtil.getPersistence().update(upQr);

            // An empty download list throws here; the exception is caught and rolled back, and the
            // method returns false.
            Properties defProps = (Properties) downloadedXML.get(0);
            String downloadLocation =
                    baseDir + SEPARATOR + baseFolder + SEPARATOR
                            + (String) defProps.get("relativeLocation");
            String fileName = (String) defProps.get("DEFINITION_FILE_NAME");
            // The destination comes from the server.home system property, not from the server home
            // the source path uses. This local also hides the field of the same name.
            String sysBaseDir = System.getProperty("server.home");
            String destnLocation =
                    sysBaseDir + SEPARATOR + "webapps" + SEPARATOR
                            + "DesktopCentral" + SEPARATOR + "client-data"
                            + SEPARATOR + "patch-resources" + SEPARATOR
                            + fileName;

            Column column = Column.getColumn("DefinitionMetaData", "DEFINITION_FILE_NAME");
            Criteria criteria = new Criteria(column, fileName, QueryConstants.EQUAL);
            String checkSum = null;
            Properties metaDataProps = new Properties();
            // With no definition rows, or no row for this file name, the checksum and download URL
            // keys are left out and the file is registered without them.
            if (!defData.isEmpty()) {
                Row row = defData.getRow("DefinitionMetaData", criteria);
                if (row != null) {
                    checkSum = (String) row.get("CHECKSUM");
                    String checkSumType = (String) row.get("CHECKSUM_TYPE");
                    String externalDownloadURL = (String) row.get("DEFINITION_FILE_PATH");
                    // Properties rejects null values, so a row with a null CHECKSUM, CHECKSUM_TYPE
                    // or DEFINITION_FILE_PATH throws here and rolls the whole update back.
                    metaDataProps.put("CHECKSUM", checkSum);
                    metaDataProps.put("CHECKSUM_TYPE", checkSumType);
                    metaDataProps.put("EXTERNAL_DOWNLOAD_URL", externalDownloadURL);
                }
             }
            // When direct download is on, nothing is copied, yet the global metadata below is
            // still written.
            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                if (!ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {
                    throw new Exception(
                            "Error in updateXMLToDB : Cannot move defenition file : " + destnLocation);
                }
            }

            //*******  adding the file's metadata to the global metadata  *******
            DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
            metaDataProps.put("DATA_KEY", "DCRepoListManager");
            metaDataProps.put("DATA_FILE_NAME", fileName);
            metaDataProps.put("ORDER_OF_REPLICATION", 10);
            metaDataProps.put("DATA_STATUS", new Integer(0));
            metaDataProps.put("DATA_FILE_PATH", "client-data/patch-resources");
            metaDataProps.put("PLATFORM", 3);
            dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);

            // Commit comes last, so the rows, the version and the global metadata are committed
            // together only after the copy has succeeded or been skipped.
            SyMUtil.getUserTransaction().commit();
            returnValue = true;
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Caught exception while copyDCRepoListManager : Rolling back" + downloadedXML,
                    exp);
            // A failed rollback is only logged; the method still returns false.
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SystemException while rolling back.", e);
            }
        }
        return returnValue;
    }

    /**
     * Same flow as the repository list, but for one file into vulnerable-resources and with no
     * global metadata entry. The list is read only when a copy is needed, so an empty list passes
     * when direct download is on.
     */
    private boolean copyVulnScanDLLs(Properties downloadProps) {
        String sourceMethod = "copyVulnScanDLLs";
        boolean returnValue = false;
        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        try {
            SyMUtil.getUserTransaction().begin();
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating definition data : " + defData);
            SyMUtil.getPersistence().update(defData);

            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
            Long metaDataId = (Long) downloadProps.get("metaDataId");
            String baseFolder = (String) downloadProps.get("baseFolder");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating new crs version to LocalCRSModuleData : " + metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            SyMUtil.getPersistence().update(upQr);
            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                Properties defProps = (Properties) downloadedXML.get(0);
                String downloadLocation =
                        baseDir + SEPARATOR + baseFolder + SEPARATOR
                                + (String) defProps.get("relativeLocation");
                String fileName = (String) defProps.get("DEFINITION_FILE_NAME");
                String sysBaseDir = System.getProperty("server.home");
                String destnLocation =
                        sysBaseDir + SEPARATOR + "webapps" + SEPARATOR
                                + "DesktopCentral" + SEPARATOR + "client-data"
                                + SEPARATOR + "vulnerable-resources" + SEPARATOR
                                + fileName;
                if (!ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {
                    throw new Exception(
                            "Error in copyVulnScanDLLs : Cannot move defenition file : " + destnLocation);
                }
            }
            SyMUtil.getUserTransaction().commit();
            returnValue = true;
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Caught exception while copyVulnScanDLLs : Rolling back" + downloadedXML, exp);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SystemException while rolling back.", e);
            }
        }
        return returnValue;
    }

    /**
     * Same flow as the vulnerability copy, but the file goes into compliance-resources.
     */
    private boolean copyComplianceScanDLLs(Properties downloadProps) {
        String sourceMethod = "copyComplianceScanDLLs";
        boolean returnValue = false;
        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        try {
            SyMUtil.getUserTransaction().begin();
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating definition data : " + defData);
            SyMUtil.getPersistence().update(defData);

            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
            Long metaDataId = (Long) downloadProps.get("metaDataId");
            String baseFolder = (String) downloadProps.get("baseFolder");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating new crs version to LocalCRSModuleData : " + metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            SyMUtil.getPersistence().update(upQr);

            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                Properties defProps = (Properties) downloadedXML.get(0);
                String downloadLocation =
                        baseDir + SEPARATOR + baseFolder + SEPARATOR
                                + (String) defProps.get("relativeLocation");
                String fileName = (String) defProps.get("DEFINITION_FILE_NAME");
                String sysBaseDir = System.getProperty("server.home");
                String destnLocation =
                        sysBaseDir + SEPARATOR + "webapps" + SEPARATOR
                                + "DesktopCentral" + SEPARATOR + "client-data"
                                + SEPARATOR + "compliance-resources"
                                + SEPARATOR + fileName;
                if (!ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {
                    throw new Exception(
                            "Error in updateXMLToDB : Cannot move defenition file : " + destnLocation);
                }
            }
            SyMUtil.getUserTransaction().commit();
            returnValue = true;
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Caught exception while copyComplianceScanDLLs : Rolling back" + downloadedXML,
                    exp);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SystemException while rolling back.", e);
            }
        }
        return returnValue;
    }
    /**
     * Handles every entry of downloadList, not just the first, copying each into
     * compliance-resources.
     */
    private boolean copyComplianceScanDLLsSO(Properties downloadProps) {
        String sourceMethod = "copyComplianceScanDLLsSO";
        new VMPApplicationAddOnHandler();
        boolean returnValue = false;
        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        // The size is read before the try, so a missing downloadList propagates to the caller
        // instead of returning false.
        int listLength = downloadedXML.size();
        try {
            SyMUtil.getUserTransaction().begin();
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating definition data : " + defData);
            SyMUtil.getPersistence().update(defData);

            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
            Long metaDataId = (Long) downloadProps.get("metaDataId");
            String baseFolder = (String) downloadProps.get("baseFolder");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating new crs version to LocalCRSModuleData : " + metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            SyMUtil.getPersistence().update(upQr);
            // A failed copy of any entry ends the loop and rolls back the database updates made
            // for all entries.
            for (int count = 0 ; count < listLength ; count++) {
                // The direct download flag is checked per entry. When it is on, no file is copied,
                // but the name checks below still run.
                if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    Properties defProps = (Properties) downloadedXML.get(count);
                    String downloadLocation =
                            baseDir + SEPARATOR + baseFolder + SEPARATOR
                                    + (String) defProps.get("relativeLocation");
                    String fileName = (String) defProps.get("DEFINITION_FILE_NAME");
                    String sysBaseDir = System.getProperty("server.home");
                    String destnLocation =
                            sysBaseDir + SEPARATOR + "webapps" + SEPARATOR
                                    + "DesktopCentral" + SEPARATOR + "client-data"
                                    + SEPARATOR + "compliance-resources"
                                    + SEPARATOR + fileName;
                    if (!ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {
                        throw new Exception(
                                "Error in updateXMLToDB : Cannot move defenition file : " + destnLocation);
                    }
                }
                Properties defProps = (Properties) downloadedXML.get(count);
                // Every entry must carry DEFINITION_FILE_NAME. A null name throws no later than
                // the name checks below and rolls the transaction back.
                String fileName = (String) defProps.get("DEFINITION_FILE_NAME");
                HashMap<String, String> metaProps = new HashMap<>();
                metaProps = getPropsFromDefDO(fileName, defData);
                // Only these six names lead to local resource generation, each called with the
                // value 3 and its own name. Generation also needs SAS mode or the vulnerability
                // add-on. Any other name is copied and nothing more. Generation runs inside the
                // transaction, so an exception there also rolls everything back.
                if (fileName.equals("LinuxIndependentChecks.so.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxIndependentChecks.so.gz");
                    }
                }else if (fileName.equals("LinuxSCAPProcessor.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxSCAPProcessor.gz");
                    }
                } else if (fileName.equals("LinuxChecks.so.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxChecks.so.gz");
                    }
                } else if (fileName.equals("LinuxIndependentChecks64.so.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxIndependentChecks64.so.gz");
                    }
                } else if (fileName.equals("LinuxSCAPProcessor64.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxSCAPProcessor64.gz");
                    }
                } else if (fileName.equals("LinuxChecks64.so.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxChecks64.so.gz");
                    }
                }
            }
            // Reached only when every entry has been copied or skipped and every generation call
            // has returned.
            SyMUtil.getUserTransaction().commit();
            returnValue = true;
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Caught exception while copyComplianceScanDLLsSO : Rolling back" + downloadedXML,
                    exp);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SystemException while rolling back.", e);
            }
        }
        return returnValue;
    }
}
