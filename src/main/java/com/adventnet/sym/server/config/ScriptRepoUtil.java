/*
 * Manages a repository of scripts kept as database rows plus files. It downloads scripts from
 * templates into the repository, keeps their checksums and the per-script and index XML files in
 * the client data folder up to date, deletes scripts, and shares scripts by uploading them through
 * CreatorUtil. Template downloads move a ScriptTemplateCreationSummary row through the status
 * constants, and addScriptToRepository persists the ScriptRepo row before checksum and XML
 * generation run. The XML writers build their paths from a customer ID: null or -1 selects the
 * shared folder, and any other value selects a per-customer subfolder. Sharing takes two steps:
 * shareScript creates or resets a SharedScripts row and schedules an update task, while
 * uploadScriptToCreator and uploadShareFailedScripts upload pending rows and stamp SHARED_TIME
 * once the upload is done.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ScriptRepositoryUtil;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.CreatorUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;

public class ScriptRepoUtil {

    String className = ScriptRepoUtil.class.getName();
    /**
     * Shared logger used by most methods; several other methods log through a logger named after
     * the class instead.
     */
    static final Logger LOGGER = Logger.getLogger("ConfigLogger");
    /**
     * Status codes that updateScriptTemplateStatus writes to
     * ScriptTemplateCreationSummary.CREATION_STATUS; getStatusRemarks maps each one to an i18n key
     * for REMARKS.
     */
    public static final int DOWNLOAD_YET_TO_START = 1;
    public static final int DOWNLOAD_INPROGRESS = 2;
    public static final int DOWNLOAD_SUCCESS = 3;
    public static final int DOWNLOAD_FAILED = 4;
    
    /**
     * Private so the class is used only through its static methods.
     */
    private ScriptRepoUtil() {

    }

    /**
     * Copies a template's script from its download URL into the repository directory and registers
     * it as a ScriptRepo row. Returns true only when the download reports status 0 and a
     * ScriptRepo row for the new file exists afterwards. Every exception, including the one thrown
     * for the FIPS case, is caught and logged here, so callers only ever see false.
     */
    public static boolean downloadScript(long scriptTemplateID, Long userID) {
        boolean status = false;
        try {

            Row templateRow = DBUtil.getRowFromDB("ScriptTemplate", "SCRIPT_TEMPLATE_ID", scriptTemplateID);
            String downloadUrl = (String) templateRow.get("SCRIPT_DOWNLOAD_URL");
            String scriptName = (String) templateRow.get("SCRIPT_NAME");
            boolean isFipsModeEnabled = EMSFIPSUtils.isFIPSModeEnabled();
            if (downloadUrl != null &&  downloadUrl.toLowerCase().startsWith("http:") && isFipsModeEnabled) {
                LOGGER.log(Level.WARNING, "http request is not supported if FIPS mode is enabled for downloading scripts from templates:: scriptTemplateId: {0}", new Object[]{Long.valueOf(scriptTemplateID)});
                updateScriptTemplateStatus(scriptTemplateID, DOWNLOAD_FAILED);
                throw new DCAPIException(Response.Status.HTTP_VERSION_NOT_SUPPORTED, DCAPIErrorCodes.DOWNLOAD_FAILED, "Http request is not supported if FIPS mode is enabled", new String[0]);
            }

            //checking ScriptName is valid or not
            scriptName = getValidScriptName(scriptName);

            // The name was made unique across the whole repository just above, so the file on disk
            // and SCRIPT_NAME use the same name; for example "run.bat" becomes "run(1).bat" when
            // "run.bat" already exists.
            String detnDir = DCMetaDataUtil.getInstance().getScriptRepositoryDir();
            String destnFile = detnDir + File.separator + scriptName;

            // When CustomerInfoUtil.isSAS is set, the client data parent directory prefix is
            // removed, so destnFile becomes a relative path. The same relative path is passed to
            // addDCFile and stored in the props.
            if (CustomerInfoUtil.isSAS) {
                destnFile = destnFile.replace(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator, "");
            }
            // These properties carry the values addScriptToRepository reads back by key; fileSize,
            // fileId and destnFile are added only after a successful download.
            Properties scriptProps = new Properties();
            scriptProps.put("scriptTemplateID", scriptTemplateID);
            scriptProps.put("scriptName", scriptName);
            scriptProps.put("userID", userID);
            //update creationSummary table to inprogress 
            updateScriptTemplateStatus(scriptTemplateID, DOWNLOAD_INPROGRESS);

            // The status is set to in-progress before the blocking downloadFile call, so the
            // template row records the running download.
            DownloadManager downloadMgr = DownloadManager.getInstance();
            DownloadStatus downloadStatus = downloadMgr.downloadFile(downloadUrl, destnFile);

            int errorCode = downloadStatus.getStatus();

            // Status 0 from DownloadStatus counts as success; any other value marks the template
            // failed and does nothing else.
            if (errorCode == 0) {

                FileAccess dcFileAccess = new FileAccess();
                // The downloaded file is registered under module "Script_Repo", and its size is
                // read back through the file access API using the new file ID rather than the
                // local path.
                Long fileId = dcFileAccess.addDCFile(scriptName, destnFile, null, "Script_Repo");

                Long size = ApiFactory.getFileAccessAPI().getFileSize(String.valueOf(fileId));
                scriptProps.put("fileSize", size);
                scriptProps.put("fileId", fileId);
                scriptProps.put("destnFile", destnFile);
                addScriptToRepository(scriptProps);
                // addScriptToRepository returns nothing, so a ScriptRepo row for this FILE_ID is
                // the only success signal available here.
                if (DBUtil.getRowFromDB("ScriptRepo", "FILE_ID", fileId) == null) {
                    updateScriptTemplateStatus(scriptTemplateID, DOWNLOAD_FAILED);
                    return false;
                }
                updateScriptTemplateStatus(scriptTemplateID, DOWNLOAD_SUCCESS);
                status = true;
            } else {
                updateScriptTemplateStatus(scriptTemplateID, DOWNLOAD_FAILED);//update failed status
                status = false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding script to repository from template", ex);
        }
        return status;
    }

    /**
     * Inserts the ScriptRepo row for a downloaded template script together with its template and
     * user relation rows, then stores the template's checksum, writes the script XML into the
     * shared folder and logs an event. Expects props from downloadScript with keys
     * scriptTemplateID, scriptName, fileSize, fileId, userID and destnFile. scriptTemplateID,
     * fileId and userID must be Long; fileSize may be any value whose toString parses as a long.
     */
    public static void addScriptToRepository(Properties props) {
        try {
            //scriptName,size,scriptTemplateID
            Long scriptTemplateID = (Long) props.get("scriptTemplateID");
            String scriptName = (String) props.get("scriptName");
            Long size = Long.valueOf(props.get("fileSize").toString());
            Long fileId = (Long) props.get("fileId");
            Long userID = (Long) props.get("userID");
            String destnFile = (String) props.get("destnFile");

            DataObject repoDO = DataAccess.constructDataObject();
            Row repoRow = new Row("ScriptRepo");
            repoRow.set("SCRIPT_NAME", scriptName);
            // SCRIPT_FILE stays empty because the content is reached through FILE_ID; elsewhere in
            // this class, FILE_ID -1 is the case where SCRIPT_FILE holds the path instead.
            repoRow.set("SCRIPT_FILE", "");
            repoRow.set("FILE_ID", fileId);
            Long time = System.currentTimeMillis();//No I18N
            repoRow.set("CREATED_TIME", time);
            repoRow.set("MODIFIED_TIME", time);
            // Template-based scripts are stored for all customers with CUSTOMER_ID 0, which is why
            // the XML below goes to the shared folder.
            repoRow.set("IS_FOR_ALL_CUSTOMERS", true);//No I18N
            repoRow.set("CUSTOMER_ID", Long.valueOf(0));//No I18N
            repoRow.set("FILE_SIZE", size);
            Row templateRow = DBUtil.getRowFromDB("ScriptTemplate", "SCRIPT_TEMPLATE_ID", scriptTemplateID);
            String scriptArgs = (String) templateRow.get("SCRIPT_ARGS");
            // OS_PLATFORM is unboxed to int, so the template must hold a non-null value here.
            int osPlatform = (Integer) templateRow.get("OS_PLATFORM");
            // Arguments are encrypted with type 9, and ENC_TYPE is set, only when they are
            // non-empty and the platform value is 1. In every other case SCRIPT_ARGS is stored as
            // read and ENC_TYPE stays unset.
            if (scriptArgs != null && !scriptArgs.isEmpty() && osPlatform == 1) {
                scriptArgs = ApiFactoryProvider.getCryptoAPI().encrypt(scriptArgs, Integer.valueOf(9));
                repoRow.set("ENC_TYPE", Integer.valueOf(9));
            }
            repoRow.set("SCRIPT_ARGS", scriptArgs);
            repoRow.set("EXIT_CODE", Integer.valueOf(0));//No I18N
            repoRow.set("DESCRIPTION", templateRow.get("DESCRIPTION"));
            // SCRIPT_TYPE is upper-cased. The template's EXIT_CODE is stored as text in
            // SCRIPT_MUL_EXIT_CODE, while EXIT_CODE itself is fixed at 0.
            repoRow.set("SCRIPT_TYPE", ((String) templateRow.get("SCRIPT_TYPE")).toUpperCase());
            repoRow.set("OS_PLATFORM", osPlatform);
            repoRow.set("SCRIPT_MUL_EXIT_CODE", templateRow.get("EXIT_CODE").toString());
            repoRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));//No I18N
            repoDO.addRow(repoRow);

            // The relation rows take SCRIPT_ID from repoRow before anything is saved, and all
            // three rows are persisted together by the single add call below.
            Row creationSummaryRow = new Row("ScriptRepoToTemplateRel");
            creationSummaryRow.set("SCRIPT_ID", repoRow.get("SCRIPT_ID"));
            creationSummaryRow.set("SCRIPT_TEMPLATE_ID", scriptTemplateID);
            repoDO.addRow(creationSummaryRow);

            Row userRow = new Row("DCUsersScriptRepoMapping");
            userRow.set("SCRIPT_ID", repoRow.get("SCRIPT_ID"));
            userRow.set("CREATED_USER_ID", userID);
            userRow.set("MODIFIED_USER_ID", userID);
            userRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
            repoDO.addRow(userRow);
            SyMUtil.getPersistence().add(repoDO);

            ScriptRepositoryUtil repoUtil = new ScriptRepositoryUtil();
            // Runs only after the add, so the template's CHECKSUM is stored against a file that
            // already belongs to a persisted script.
            repoUtil.addOrUpdateCheckSumForTemplate(destnFile, (String) templateRow.get("CHECKSUM"), fileId);
            // A customer ID of -1 makes generateScriptCheckSumXML write to the shared folder, for
            // example <clientDataDir>/scriptrepo/script42.xml for script 42.
            generateScriptCheckSumXML((Long) repoRow.get("SCRIPT_ID"), -1L);

            // on success adding event into event log
            DCEventLogUtil.getInstance().addEvent(134, SYMClientUtil.getUserNameforUserID(userID), null, "dc.admin.ScriptRep.repo_added_success", scriptName, true);
        } catch (Exception ex) {
            // Errors are logged and not rethrown; downloadScript checks for the ScriptRepo row
            // before it marks DOWNLOAD_SUCCESS.
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Makes sure a script's file has a checksum entry. When the join returns no CSToDCFiles row
     * for the script's FILE_ID, a checksum is added and the script XML is regenerated; otherwise
     * nothing is written. Any failure is logged and rethrown as an INTERNAL_ERROR DCAPIException.
     */
    public static void checkAndAddChecksumForScript(Long scriptId, Long customerId) throws DCAPIException {
        DataObject dataObject = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));
            query.addJoin(new Join("ScriptRepo", "CSToDCFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ScriptRepo", "SCRIPT_ID"), scriptId, 0);
            query.setCriteria(criteria);
            dataObject = SyMUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("ScriptRepo");
            Boolean isForAllCustomer = (Boolean) row.get("IS_FOR_ALL_CUSTOMERS");
            Long fileID = (Long) row.get("FILE_ID");

            // IS_FOR_ALL_CUSTOMERS is unboxed here, so it must be non-null. Scripts for all
            // customers use a null customer, so both the checksum and the XML go to the shared
            // folder.
            if (isForAllCustomer) {
                customerId = null;
            }

            if (!dataObject.containsTable("CSToDCFiles")) {
                ScriptRepositoryUtil repoUtil = new ScriptRepositoryUtil();
                // FILE_ID -1 is not a usable file ID, so the ID is looked up from the script ID
                // before the checksum is added.
                if (fileID.longValue() == -1) {
                    fileID = repoUtil.getFileIdFromScriptId(scriptId, customerId);
                }
                repoUtil.addOrUpdateChecksumForScript(fileID, null, customerId);
                generateScriptCheckSumXML(scriptId, customerId);

            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception when trying to Add checksum for Script", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }

    }

    /**
     * Writes script<ID>.xml with the script's file, checksum and metadata columns, records its
     * relative path in ScriptPathMapping the first time, and then rebuilds scripts-meta.xml for
     * the same folder. A customerID of null or -1 selects <clientDataDir>/scriptrepo; any other
     * value selects <clientDataDir>/<customerID>/scriptrepo, so customer 7 and script 42 give
     * <clientDataDir>/7/scriptrepo/script42.xml. Failures are logged and rethrown as an
     * INTERNAL_ERROR DCAPIException.
     */
    public static void generateScriptCheckSumXML(Long scriptId, Long customerID) throws DCAPIException {
        DataObject dataObject = null;
        String clientdatadir = "";
        try {
            // The null test must come first, because customerID != -1 unboxes the Long and would
            // throw on null.
            String custIDFolder = customerID != null && customerID != -1 ? File.separator + customerID : "";
            clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir() + custIDFolder;
            String metaDataXMLDirectory = clientdatadir + File.separator + "scriptrepo";
            String metaDataXMLFile = metaDataXMLDirectory + File.separator + "script" + scriptId + ".xml";
            // The folder is created on demand; only a successful create is logged, and a failed
            // one does not stop the method here.
            boolean exists = ApiFactory.getFileAccessAPI().isFileExists(metaDataXMLDirectory);
            if (!exists) {
                boolean success = ApiFactory.getFileAccessAPI().createDirectory(metaDataXMLDirectory);
                if (success) {
                    LOGGER.log(Level.INFO, "{0} directory created", metaDataXMLDirectory.replace("\\", "\\\\"));
                }
            }
            String baseTblName = "ScriptRepo";
            SelectQuery query = new SelectQueryImpl(new Table(baseTblName));
            Criteria criteria = new Criteria(Column.getColumn(baseTblName, "SCRIPT_ID"), scriptId, 0);
            query.setCriteria(criteria);
            // The joins run from ScriptRepo through DCFiles and CSToDCFiles to ChecksumValues, so
            // one query returns the file entry and its checksum alongside the script columns.
            query.addJoin(new Join(baseTblName, "DCFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
            query.addJoin(new Join("DCFiles", "CSToDCFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
            query.addJoin(new Join("CSToDCFiles", "ChecksumValues", new String[]{"CHECKSUM_ID"}, new String[]{"CHECKSUM_ID"}, 2));

            // Only the columns listed here are fetched into resultDO, which is what generateXML
            // writes out.
            query.addSelectColumn(Column.getColumn("DCFiles", "FILE_ID"));
            query.addSelectColumn(Column.getColumn("DCFiles", "FILE_NAME"));
            query.addSelectColumn(Column.getColumn("DCFiles", "FILE_SYSTEM_LOCATION"));
            query.addSelectColumn(Column.getColumn("DCFiles", "CONTENT_TYPE"));
            query.addSelectColumn(Column.getColumn("DCFiles", "CONTENT_LENGTH"));
            query.addSelectColumn(Column.getColumn("DCFiles", "EXPIRY_TIME"));
            query.addSelectColumn(Column.getColumn("DCFiles", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("DCFiles", "FILE_STATUS"));
            query.addSelectColumn(Column.getColumn("DCFiles", "FILE_STATUS_REMARKS"));
            query.addSelectColumn(Column.getColumn("DCFiles", "MODULE_NAME"));

            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_ID"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_NAME"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "DESCRIPTION"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_ARGS"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "EXIT_CODE"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_FILE"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "CREATED_TIME"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "MODIFIED_TIME"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_TYPE"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_TEMPLATE_ID"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "IS_FOR_ALL_CUSTOMERS"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "OS_PLATFORM"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "ENC_TYPE"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_MUL_EXIT_CODE"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "FILE_ID"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "DB_UPDATED_TIME"));

            query.addSelectColumn(Column.getColumn("CSToDCFiles", "FILE_ID"));
            query.addSelectColumn(Column.getColumn("CSToDCFiles", "CHECKSUM_ID"));

            query.addSelectColumn(Column.getColumn("ChecksumValues", "CHECKSUM_ID"));
            query.addSelectColumn(Column.getColumn("ChecksumValues", "CHECKSUM_VAL"));
            query.addSelectColumn(Column.getColumn("ChecksumValues", "DOWNLOAD_URL"));
            query.addSelectColumn(Column.getColumn("ChecksumValues", "DOWNLOAD_URL_CHECKSUM"));
            query.addSelectColumn(Column.getColumn("ChecksumValues", "CHECKSUM_TYPE"));

            DataObject resultDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
            DCMetaDataUtil.getInstance().generateXML(resultDO, metaDataXMLFile, "script");

            // Add script path in DB
            resultDO = DBUtil.getDataObjectFromDB("ScriptPathMapping", "SCRIPT_ID", scriptId);
            // The mapping row is inserted once per script; an existing mapping is left as it is.
            // FILEPATH is built from getClientDataDirRelative, so it stores a relative path rather
            // than the absolute path written above.
            if (resultDO == null || resultDO.isEmpty()) {
                metaDataXMLFile = DCMetaDataUtil.getInstance().getClientDataDirRelative() + custIDFolder + File.separator + "scriptrepo" + File.separator + "script" + scriptId + ".xml";
                Row row = new Row("ScriptPathMapping");
                row.set("SCRIPT_ID", scriptId);
                row.set("FILEPATH", metaDataXMLFile);
                dataObject = DataAccess.constructDataObject();
                dataObject.addRow(row);
                SyMUtil.getPersistence().add(dataObject);
            }
            // The index is rebuilt after each per-script file, so scripts-meta.xml includes the
            // mapping row just added.
            generateScriptsMetaXML(metaDataXMLDirectory, customerID);
            LOGGER.log(Level.INFO, "Script meta and script xml are generated successfully");

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Caught exception in generateScriptCheckSumData : ", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Rewrites scripts-meta.xml in the given folder as an index of scripts joined with their
     * ScriptPathMapping paths. With a customer ID other than null or -1, rows are filtered by
     * ScriptRepoToCustomerRel.CUSTOMER_ID; otherwise by IS_FOR_ALL_CUSTOMERS being true. The
     * shared index therefore lists all-customer scripts, and each customer index lists the scripts
     * linked to that customer. The caller must pass the folder that matches the customer ID so
     * each index sits beside its per-script files.
     */
    public static void generateScriptsMetaXML(String metaDataXMLDirectory, Long customerID) throws DCAPIException {
        try {

            String metaDataXMLFile = metaDataXMLDirectory + File.separator + "scripts-meta.xml";
            String baseTblName = "ScriptRepo";
            SelectQuery query = new SelectQueryImpl(new Table(baseTblName));
            query.addJoin(new Join(baseTblName, "ScriptPathMapping", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, 2));

            Criteria customerCriteria = null;
            // The customer relation is joined only in this branch; the shared case filters on a
            // ScriptRepo column alone.
            if (customerID != null && customerID != -1) {
                query.addJoin(new Join(baseTblName, "ScriptRepoToCustomerRel", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, 1));
                customerCriteria = new Criteria(Column.getColumn("ScriptRepoToCustomerRel", "CUSTOMER_ID"), customerID, 0);
            } else {
                customerCriteria = new Criteria(Column.getColumn("ScriptRepo", "IS_FOR_ALL_CUSTOMERS"), true, 0);
            }
            query.setCriteria(customerCriteria);

            query.addSelectColumn(Column.getColumn("ScriptRepo", "CREATED_TIME"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "DB_UPDATED_TIME"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "DESCRIPTION"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "FILE_ID"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "MODIFIED_TIME"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_FILE"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_ID"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_NAME"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_TEMPLATE_ID"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "IS_FOR_ALL_CUSTOMERS"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "OS_PLATFORM"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "ENC_TYPE"));
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_MUL_EXIT_CODE"));
            query.addSelectColumn(Column.getColumn("ScriptPathMapping", "SCRIPT_ID"));
            query.addSelectColumn(Column.getColumn("ScriptPathMapping", "FILEPATH"));

            DataObject resultDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
            DCMetaDataUtil.getInstance().generateXML(resultDO, metaDataXMLFile);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Caught exception in generateScriptsMetaXML : ", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Removes script<ID>.xml from the folder chosen by the same customer rule as
     * generateScriptCheckSumXML and rebuilds scripts-meta.xml there. When the file does not exist,
     * nothing is done, not even the index rebuild. Exceptions are only logged.
     */
    public static void deleteScriptCheckSumXML(Long scriptId, Long customerId) {
        try {
            String custIDFolder = customerId != null && customerId != -1 ? File.separator + customerId : "";
            String metaDataXMLDirectory = DCMetaDataUtil.getInstance().getClientDataDir() + custIDFolder + File.separator + "scriptrepo";
            String metaDataXMLFile = metaDataXMLDirectory + File.separator + "script" + scriptId + ".xml";

            boolean exists = ApiFactory.getFileAccessAPI().isFileExists(metaDataXMLFile);
            if (exists) {
                boolean deleteStatus = ApiFactory.getFileAccessAPI().deleteFile(metaDataXMLFile);
                // The index is rebuilt even when deleteFile reports failure; only the log line
                // depends on deleteStatus.
                generateScriptsMetaXML(metaDataXMLDirectory, customerId);
                if (deleteStatus) {
                    LOGGER.log(Level.INFO, "{0} - Script checksum File deleted", metaDataXMLFile.replace("\\", "\\\\"));
                }
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Caught exception in deleteScriptCheckSumXML : ", ex);
        }
    }

    /**
     * Records a template's download status. It inserts a ScriptTemplateCreationSummary row when
     * none exists and updates the row only when the stored status differs. For example, a row at
     * DOWNLOAD_INPROGRESS (2) that receives DOWNLOAD_SUCCESS (3) gets CREATION_STATUS 3 and the
     * success remarks key, while receiving 2 again writes nothing. Errors are logged and
     * swallowed.
     */
    public static void updateScriptTemplateStatus(long scriptTemplateID, int status) {
        try {
            DataObject statusDO = null;
            Criteria criteria = new Criteria(new Column("ScriptTemplateCreationSummary", "SCRIPT_TEMPLATE_ID"), Long.valueOf(scriptTemplateID), 0);
            // The max of CREATION_STATUS also serves as an existence check: null means the
            // template has no summary row yet.
            Integer creation_status = (Integer) DBUtil.getMaxOfValue("ScriptTemplateCreationSummary", "CREATION_STATUS", criteria);
            if (creation_status != null) {
                if (creation_status.intValue() != status) {
                    // If several summary rows exist, only the first one is updated.
                    statusDO = DBUtil.getDataObjectFromDB("ScriptTemplateCreationSummary", "SCRIPT_TEMPLATE_ID", Long.valueOf(scriptTemplateID));
                    Row statusRow = statusDO.getFirstRow("ScriptTemplateCreationSummary");
                    statusRow.set("CREATION_STATUS", Integer.valueOf(status));
                    statusRow.set("REMARKS", getStatusRemarks(status));//No I18N

                    statusDO.updateRow(statusRow);
                    SyMUtil.getPersistence().update(statusDO);
                }
            } else {
                statusDO = DataAccess.constructDataObject();
                Row statusRow = new Row("ScriptTemplateCreationSummary");
                statusRow.set("SCRIPT_TEMPLATE_ID", Long.valueOf(scriptTemplateID));
                statusRow.set("CREATION_STATUS", Integer.valueOf(status));
                statusRow.set("REMARKS", getStatusRemarks(status));
                statusDO.addRow(statusRow);
                SyMUtil.getPersistence().add(statusDO);

            }
        } catch (Exception ex) {
            Logger.getLogger(ScriptRepoUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Maps a status constant to an i18n message key for REMARKS; any value other than 1 to 4
     * yields an empty string.
     */
    private static String getStatusRemarks(int status) {
        String remarks = "";
        try {
            switch (status) {
                case DOWNLOAD_YET_TO_START:
                    remarks = "dc.common.status.yet_to_start";
                    break;
                case DOWNLOAD_INPROGRESS:
                    remarks = "dc.common.status.in_progress";
                    break;
                case DOWNLOAD_SUCCESS:
                    remarks = "dc.common.SUCCESS";
                    break;
                case DOWNLOAD_FAILED:
                    remarks = "dc.db.config.status.failed";
                    break;
            }
        } catch (Exception ex) {
            Logger.getLogger(ScriptRepoUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return remarks;
    }

    /**
     * Cuts a path down to its last name segment and returns it only when its extension is allowed
     * for osVersion. Values 1, 2 and 3 select the Windows, Mac and Linux lists in turn; any other
     * value, a disallowed extension or a name without a dot returns "". For example
     * "C:/tmp/run.PS1" with osVersion 1 becomes "C:\tmp\run.PS1", then "run.PS1"; its extension
     * "ps1", compared lower-cased, is in the first list, so "run.PS1" is returned.
     */
    public static String getSecureFileName(String scriptName, int osVersion) {
        String fileType = null;
        List<String> allowedTypesWindows = Arrays.asList("vb", "js", "ps1", "cmd", "msi", "jse", "exe", "bat", "vbe", "vbs", "wsf", "wsc", "wsh", "reg");
        List<String> allowedTypesMac = Arrays.asList("sh", "scpt", "pl", "py", "command");
        List<String> allowedTypesLinux = Arrays.asList("sh", "bash", "ksh", "csh", "tcsh", "py");        
        // Forward slashes become backslashes first, so a single lastIndexOf('\\') strips
        // directories written with either separator.
        if (scriptName.contains("/")) {//No I18N
            scriptName = scriptName.replace("/", "\\");//No I18N
        }
        if (scriptName.contains("\\")) {

            scriptName = scriptName.substring(scriptName.lastIndexOf('\\') + 1);
        }
        // Only the text after the last dot counts, so "a.tar.sh" has extension "sh", and a
        // trailing dot gives an empty extension that no list contains.
        if (scriptName.contains(".")) {
            fileType = scriptName.substring(scriptName.lastIndexOf('.') + 1);
        }
        if (fileType != null && ((osVersion == 1 && allowedTypesWindows.contains(fileType.toLowerCase())) || 
                (osVersion == 2 && allowedTypesMac.contains(fileType.toLowerCase())) ||
                (osVersion == 3 && allowedTypesLinux.contains(fileType.toLowerCase())))) {
            return scriptName;
        }
        else {
            return "";
        }

    }

    /**
     * Returns true when no ScriptRepo row in any customer has this SCRIPT_NAME. If the count query
     * throws, it returns false, so an error reads as "name taken".
     */
    public static boolean validateScriptName(String scriptName) {
        boolean valid = false;
        try {
            Criteria scriptCriteria = new Criteria(new Column("ScriptRepo", "SCRIPT_NAME"), scriptName, 0, false);
            int count = DBUtil.getRecordCount("ScriptRepo", "SCRIPT_ID", scriptCriteria);
            if (count == 0) {
                valid = true;
            }

        } catch (Exception ex) {
            Logger.getLogger(ScriptRepoUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return valid;
    }

    /**
     * Customer-scoped check: a name is free when no script with it is linked to this customer or
     * marked for all customers. As in the one-argument form, an exception leaves the result false.
     */
    public static boolean validateScriptName(String scriptName, Long customerID) {
        boolean valid = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));
            query.addJoin(new Join("ScriptRepo", "ScriptRepoToCustomerRel", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            Criteria scriptCriteria = new Criteria(new Column("ScriptRepo", "SCRIPT_NAME"), scriptName, 0, false);
            Criteria custCriteria = new Criteria(new Column("ScriptRepoToCustomerRel", "CUSTOMER_ID"), customerID, 0);
            Criteria allCustomerCriteria = new Criteria(new Column("ScriptRepo", "IS_FOR_ALL_CUSTOMERS"), true, 0);

            query.setCriteria(scriptCriteria.and(custCriteria.or(allCustomerCriteria)));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (dataObject.size("ScriptRepo") < 1) {
                valid = true;
            }

        } catch (Exception ex) {
            Logger.getLogger(ScriptRepoUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return valid;
    }

    /**
     * Returns originalName when no ScriptRepo row in any customer has that name (compared
     * case-insensitively); otherwise it inserts the smallest free counter before the last dot.
     * Example: with "run.bat" and "RUN(1).bat" present, the candidates are "run(1).bat" (taken)
     * and then "run(2).bat", which is returned. Each candidate is built from originalName, so
     * suffixes never pile up. A colliding name must contain a dot, because lastIndexOf returns -1
     * and substring(0, -1) throws.
     */
    public static String getValidScriptName(String originalName) throws Exception {
        String extn, name;
        String scriptName = originalName;
        List<String> scriptList = DBUtil.getDistinctColumnValue("ScriptRepo", "SCRIPT_NAME", null);    //No I18N
        int count = 0;
        while (scriptList.stream().anyMatch(scriptName::equalsIgnoreCase)) {
            int dotpos = originalName.lastIndexOf(".");//No I18N
            name = originalName.substring(0, dotpos);
            extn = originalName.substring(dotpos);
            scriptName = name + "(" + (++count) + ")" + extn;
        }
        // This line is logged even when there was no duplicate and the name is unchanged.
        Logger.getLogger(ScriptRepoUtil.class.getName()).log(Level.INFO, "Script Name choosen because of duplicates : " + scriptName);
        return scriptName;
    }

    /**
     * Uses the same counter rule as getValidScriptName(String), but candidates are checked only
     * against scripts linked to customerID or marked for all customers, so another customer's
     * script names never cause a suffix.
     */
    public static String getValidScriptName(String originalName, Long customerID) throws Exception {
        String extn, name;
        String scriptName = originalName;
        SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));
        query.addJoin(new Join("ScriptRepo", "ScriptRepoToCustomerRel", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, 1));
        query.addSelectColumn(new Column(null, "*"));
        Criteria custCriteria = new Criteria(new Column("ScriptRepoToCustomerRel", "CUSTOMER_ID"), customerID, 0);
        Criteria allCustomerCriteria = new Criteria(new Column("ScriptRepo", "IS_FOR_ALL_CUSTOMERS"), true, 0);

        query.setCriteria(custCriteria.or(allCustomerCriteria));
        DataObject dataObject = SyMUtil.getPersistence().get(query);

        // The names are collected into a list so the loop below can test every candidate in memory
        // without more queries.
        final Iterator iter = dataObject.getRows("ScriptRepo");
        List<String> scriptList = new ArrayList<String>();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            scriptList.add((String) row.get("SCRIPT_NAME"));

        }

        int count = 0;
        while (scriptList.stream().anyMatch(scriptName::equalsIgnoreCase)) {

            int dotpos = originalName.lastIndexOf(".");
            name = originalName.substring(0, dotpos);
            extn = originalName.substring(dotpos);
            scriptName = name + "(" + (++count) + ")" + extn;
        }
        Logger.getLogger(ScriptRepoUtil.class.getName()).log(Level.INFO, "Script Name choosen because of duplicates : " + scriptName);
        return scriptName;
    }

    /**
     * Reads SCRIPT_NAME through getMaxOfValue with a SCRIPT_ID filter; returns null for a null ID
     * or when the lookup throws.
     */
    public static String getScriptName(Long scriptID) {
        String scriptName = null;
        try {
            if (scriptID != null) {
                scriptName = (String) DBUtil.getMaxOfValue("ScriptRepo", "SCRIPT_NAME", new Criteria(new Column("ScriptRepo", "SCRIPT_ID"), scriptID, 0));
            }
        } catch (Exception ex) {
            Logger.getLogger(ScriptRepoUtil.class.getName()).log(Level.SEVERE, "No script exists in repo for ScriptRepo.SCRIPT_ID : " + scriptID, ex);
        }
        return scriptName;
    }

    /**
     * Deletes using the shared repository directory and no customer for the file lookup.
     */
    public static String deleteScript(Long scriptID) throws DCAPIException {
        return deleteScript(scriptID, null);
    }

    /**
     * Deletes a script's checksum, its file entry and stored file, any file with its name under
     * the repository directory, the ScriptRepo row and its XML, and finally its template's
     * creation summary row. Returns the deleted script's name, or "" when no row exists for
     * scriptID. Any exception becomes an INTERNAL_ERROR DCAPIException.
     */
    public static String deleteScript(Long scriptID, Long customerId) throws DCAPIException {
        try {
            FileAccess dcFileAccess = new FileAccess();
            DataObject dataObject;
            String scriptName = "";
            Long scriptTemplateID = null;
            dataObject = DBUtil.getDataObjectFromDB("ScriptRepo", "SCRIPT_ID", scriptID);
            if (!dataObject.isEmpty() && dataObject.containsTable("ScriptRepo")) {
                Row row = dataObject.getFirstRow("ScriptRepo");
                scriptName = (String) row.get("SCRIPT_NAME");
                Long fileId = (Long) row.get("FILE_ID");
                Long scriptId = (Long) row.get("SCRIPT_ID");
                String scriptFile = "";

                // FILE_ID -1 marks a script with no file entry, so there is no checksum or DCFiles
                // row to remove.
                if (fileId.longValue() != -1) {
                    // The ChecksumValues row is found through CSToDCFiles and removed before the
                    // file entry is deleted, while the link can still be read.
                    dataObject = DBUtil.getDataObjectFromDB("CSToDCFiles", "FILE_ID", fileId);
                    if (dataObject != null && !dataObject.isEmpty()) {
                        Row csRow = dataObject.getFirstRow("CSToDCFiles");
                        Long checkSumId = (Long) csRow.get("CHECKSUM_ID");
                        dataObject = DBUtil.getDataObjectFromDB("ChecksumValues", "CHECKSUM_ID", checkSumId);
                        csRow = dataObject.getFirstRow("ChecksumValues");
                        SyMUtil.getPersistence().delete(csRow);

                    }
                    dcFileAccess.deleteFileFromTableAndLocation(fileId, customerId, "Script_Repo");
                }
                // With no customer, the shared repository directory is used; otherwise the
                // customer's repository home. With isSAS() set, the client data parent prefix is
                // removed, as in downloadScript.
                if (customerId == null) {
                    scriptFile = DCMetaDataUtil.getInstance().getScriptRepositoryDir();
                } else {
                    scriptFile = DCMetaDataUtil.getInstance().getScriptRepositoryHome(customerId);
                }
                if (CustomerInfoUtil.isSAS()) {
                    scriptFile = scriptFile.replace(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator, "");
                }
                scriptFile = scriptFile + File.separator + scriptName;

                // This path comes from the name alone, so it matches files that downloadScript
                // saved there; if no file exists, this step is skipped.
                if (ApiFactory.getFileAccessAPI().isFileExists(scriptFile)) {
                    ApiFactory.getFileAccessAPI().deleteFile(scriptFile);
                }

                // The template ID is read before the ScriptRepo row is deleted, and is used
                // afterwards to remove the template's creation summary.
                scriptTemplateID = (Long) DBUtil.getMaxOfValue("ScriptRepoToTemplateRel", "SCRIPT_TEMPLATE_ID", new Criteria(new Column("ScriptRepoToTemplateRel", "SCRIPT_ID"), scriptID, 0));
                SyMUtil.getPersistence().delete(row);
                deleteScriptCheckSumXML(scriptId, customerId);

            }
            // scriptTemplateID stays null for scripts with no template relation and for unknown
            // IDs, so this step runs only for template-based scripts.
            if (scriptTemplateID != null) {
                dataObject = DBUtil.getDataObjectFromDB("ScriptTemplateCreationSummary", "SCRIPT_TEMPLATE_ID", scriptTemplateID);
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ScriptTemplateCreationSummary");
                    SyMUtil.getPersistence().delete(row);
                }
            }

            return scriptName;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception when  trying to delete script from repository", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Returns the last template sync time formatted by Utils.getEventTime, or the localized
     * "unknown" text when the crawler parameter is null or empty. The parameter must hold a long
     * in text form; a non-numeric value throws inside the try, and the "unknown" text is kept.
     */
    public static String getTemplateSyncTime() {
        String lastUpdateTimeFormat = "";
        try {
            lastUpdateTimeFormat = I18N.getMsg("dc.common.UNKNOWN", new Object[0]);
            String lastUpdateTime = DBCrawlerSyncUtil.getCrawlerParam("SCRIPT_REPO_UPDATE_TIME");
            if (lastUpdateTime != null && !lastUpdateTime.equals("")) {
                Long time = Long.valueOf(lastUpdateTime);
                lastUpdateTimeFormat = Utils.getEventTime(time);
            }

        } catch (Exception ex) {
            Logger.getLogger(ScriptRepoUtil.class.getName()).log(Level.SEVERE, "I18N Exception", ex);
        }
        return lastUpdateTimeFormat;
    }

   /**
    * Uploads one pending shared script through CreatorUtil as a .txt copy with its details, then
    * stamps SHARED_TIME. The method is static synchronized, so it shares the class lock with
    * shareScript, and uploads never overlap each other or a share call. A script whose SHARED_TIME
    * is non-zero and later than MODIFIED_TIME counts as already shared and is skipped.
    */
   public static synchronized void uploadScriptToCreator(Long scriptID) {
        try {
            DocumentBuilderFactory.newInstance();
            DMSecurityUtil.getDocumentBuilder();
            FileAccess dcFileAccess = new FileAccess();
            long sharedTime;
            DataObject dataObject;
            Row shareRow;

            if (scriptID != null) {
                Row scriptRow = DBUtil.getRowFromDB("ScriptRepo", "SCRIPT_ID", scriptID);
                shareRow = DBUtil.getRowFromDB("SharedScripts", "SCRIPT_ID", scriptID);
                long lastModifiedTime = (long) scriptRow.get("MODIFIED_TIME");
                sharedTime = (long) shareRow.get("SHARED_TIME");
                // Example: modified at 1000 and shared at 2000 means skipped; a later edit at 3000
                // makes it upload again. SHARED_TIME 0 is excluded explicitly, so a pending row is
                // never treated as shared.
                if (sharedTime != 0 && sharedTime > lastModifiedTime) {
                    LOGGER.log(Level.INFO, "script {0} [ID:{1}] has been shared already", new Object[]{scriptRow.get("SCRIPT_NAME"), scriptRow.get("SCRIPT_ID")});
                    return;
                }

                Long fileId = (Long) scriptRow.get("FILE_ID");
                File scriptFile;
                // With a file entry, the file is fetched through FileAccess using the script's
                // customer relation (null if there is none). When FILE_ID is -1, SCRIPT_FILE is
                // used as a path under the client data parent directory.
                if (fileId != -1) {
                    Row custRelRow = DBUtil.getRowFromDB("ScriptRepoToCustomerRel", "SCRIPT_ID", scriptID);
                    Long customerId = null;
                    if (custRelRow != null) {
                        customerId = (Long) custRelRow.get("CUSTOMER_ID");
                    }
                    scriptFile = dcFileAccess.getUploadedFile(fileId, customerId, "Script_Repo");
                } else {
                    String fileLocation = (String) scriptRow.get("SCRIPT_FILE");
                    String fileFullPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + fileLocation;
                    scriptFile = new File(fileFullPath);
                }

                // length() / (1024 * 1024) is integer division done before the conversion to
                // double, so the size is whole mebibytes rounded down. For example, 5,242,879
                // bytes gives 4.0 and is uploaded, while 5,242,880 bytes gives 5.0 and is skipped.
                double fileSize = (scriptFile.length() / (1024 * 1024));
                if (fileSize > 4.0) {
                    // An oversized script still gets SHARED_TIME stamped, which takes it out of
                    // the SHARED_TIME 0 retry set and makes later calls skip it until it is
                    // modified.
                    dataObject = DBUtil.getDataObjectFromDB("SharedScripts", "SCRIPT_ID", scriptID);
                    shareRow = dataObject.getFirstRow("SharedScripts");
                    shareRow.set("SHARED_TIME", System.currentTimeMillis()); //No I18N
                    dataObject.updateRow(shareRow);
                    SyMUtil.getPersistence().update(dataObject);
                    LOGGER.log(Level.INFO, "script {0} [ID:{1}] is greater than 5MB. File will not be shared", new Object[]{scriptRow.get("SCRIPT_NAME"), scriptRow.get("SCRIPT_ID")});
                    return;
                }

                String scriptName = scriptFile.getName();
                // The upload copy swaps the extension for .txt and replaces &, % and $ with
                // underscores; $ is escaped because replaceAll takes a regex. Example:
                // "my&deploy$.ps1" becomes "my_deploy_.txt". The file name must contain a dot, or
                // substring throws.
                String tempUploadName = scriptName.substring(0, scriptName.lastIndexOf(".")) + ".txt";
                tempUploadName = tempUploadName.replaceAll("&", "_");
                tempUploadName = tempUploadName.replaceAll("%", "_");
                tempUploadName = tempUploadName.replaceAll("\\$", "_");
                // The copy sits beside the original file and is deleted after the post, whatever
                // the result.
                String tempUploadLocation = scriptFile.getParent() + File.separator + tempUploadName;
                ApiFactory.getFileAccessAPI().copyFile(scriptFile.getAbsolutePath(), tempUploadLocation);
                new File(tempUploadLocation);
              
                //Upload - Start
                String fileName = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "creator_properties.conf" ;
                // The form, owner, application and private key values are read from
                // conf/creator_properties.conf under the installation directory on every call.
                Properties creatorProperties = FileAccessUtil.readProperties(fileName);
                String formName = creatorProperties.getProperty("script_repo_creator_form_name");
                String ownerName = creatorProperties.getProperty("script_repo_creator_owner_name");
                String applicationName = creatorProperties.getProperty("script_repo_creator_application_name");
                String privateKey = creatorProperties.getProperty("script_repo_creator_private_key");
   
                JSONObject jsonObj = new JSONObject();               
                jsonObj.put("Script_ID", scriptRow.get("SCRIPT_ID"));//No I18N
                 //to escape special characters
                String scr_name = (String)scriptRow.get("SCRIPT_NAME"); //No I18N
                // Ampersands must be escaped before '<', otherwise the '&' in the produced "&lt;"
                // would be escaped again into "&amp;lt;".
                scr_name = scr_name.replaceAll("&", "&amp;");
                // DESCRIPTION below must be non-null for its replaceAll calls; the name and
                // description go into the Script_Details JSON with the ID and exit codes.
                scr_name = scr_name.replaceAll("<", "&lt;");
                jsonObj.put("Name", scr_name);

                String desc = (String)scriptRow.get("DESCRIPTION");//No I18N
                desc = desc.replaceAll("&", "&amp;");
                desc = desc.replaceAll("<", "&lt;");
                jsonObj.put("Desc", desc);

                jsonObj.put("E_Code", scriptRow.get("EXIT_CODE"));
                jsonObj.put("Mul_E_Code", scriptRow.get("SCRIPT_MUL_EXIT_CODE"));
          
                
                JSONObject propsJsonObj = new JSONObject();               
                // Other_Details carries only the license type.
                propsJsonObj.put("License_Type", DCLicenseHandler.getInstance().getLicenseType());                  
                String meTrackID = METrackParamManager.getMEDCTrackId();
                // The two lists are zipped by position into form fields, so label i pairs with
                // value i: Unique_ID gets the track ID, and Script_Details and Other_Details get
                // the two JSON strings.
                ArrayList<String> fieldLabelList = new ArrayList<>();
                fieldLabelList.add("Unique_ID");
                fieldLabelList.add("Script_Details");
                fieldLabelList.add("Other_Details");
                List<Object> list = new ArrayList();
                list.add(meTrackID);
                list.add(jsonObj.toString());
                list.add(propsJsonObj.toString());
                Map<String, Object> formFieldDetails = CreatorUtil.zipListsToMap(fieldLabelList, list);
                Map<String, String> apiProps = new HashMap<>();
                apiProps.put("zcOwnerName", ownerName);
                apiProps.put("appLinkName", applicationName);
                apiProps.put("formLinkName", formName);
                apiProps.put("privatelink", privateKey);
                
                // The file part is sent under the Script_File field and points at the temporary
                // .txt copy.
                Map<String, Object> scriptRepoFileDetails = new HashMap<>();
                scriptRepoFileDetails.put("file_path", tempUploadLocation);
               
                Map<String, Map<String, Object>> fileDetails = new HashMap<>();
                fileDetails.put("Script_File", scriptRepoFileDetails);                
                
                CreatorUtil creatorUtil = new CreatorUtil();
                creatorUtil.setMultipartFormData(formFieldDetails, fileDetails);
                boolean result = creatorUtil.creatorDataPost(apiProps, 2);
                ApiFactory.getFileAccessAPI().deleteFile(tempUploadLocation);
                // After a failed post, SHARED_TIME is left as it was, so a row at 0 stays in the
                // set that uploadShareFailedScripts retries.
                if(!result){
                    return;
                }
               
                //Upload - END
            }

            // Reached after a successful upload, and also when scriptID is null; this marks the
            // script as shared now.
            dataObject = DBUtil.getDataObjectFromDB("SharedScripts", "SCRIPT_ID", scriptID);
            shareRow = dataObject.getFirstRow("SharedScripts");
            shareRow.set("SHARED_TIME", System.currentTimeMillis()); //No I18N
            dataObject.updateRow(shareRow);
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so the retry loop in uploadShareFailedScripts
            // moves on to the next script.
            LOGGER.log(Level.SEVERE, "Caught exception while uploading script to creator{0}", ex.getStackTrace());
        }

    }

    /**
     * Marks a script for sharing or removes its sharing row; when sharing, it also logs an event
     * and schedules the ScriptUpdator task asynchronously with the script ID. Exceptions reach the
     * caller. The cases are: an existing row with share resets SHARED_TIME to 0 and sets the user;
     * an existing row with unshare deletes the row; no row with share inserts one; no row with
     * unshare does nothing.
     */
    public static synchronized void shareScript(Long scriptID, Long userID, boolean shareScript) throws Exception {
        DataObject shareDO = DBUtil.getDataObjectFromDB("SharedScripts", "SCRIPT_ID", scriptID);
        long sharedTime;
        if (shareDO != null && !shareDO.isEmpty()) {
            Row shareRow = shareDO.getFirstRow("SharedScripts");
            if (shareScript) {
                Row scriptRow = DBUtil.getRowFromDB("ScriptRepo", "SCRIPT_ID", scriptID);
                long lastModifiedTime = (long) scriptRow.get("MODIFIED_TIME");
                sharedTime = (long) shareRow.get("SHARED_TIME");
                // Same already-shared rule as uploadScriptToCreator; this early return also skips
                // the event and the scheduled task.
                if (sharedTime != 0 && sharedTime > lastModifiedTime) {
                    LOGGER.log(Level.INFO, "script {0} [ID:{1}] has been shared already", new Object[]{scriptRow.get("SCRIPT_NAME"), scriptRow.get("SCRIPT_ID")});
                    return;
                }
                // SHARED_TIME 0 puts the row back into the pending set that
                // uploadShareFailedScripts reads.
                shareRow.set("SHARED_TIME", 0);
                shareRow.set("SHARED_USER_ID", userID); //No I18N
                shareDO.updateRow(shareRow);
                SyMUtil.getPersistence().update(shareDO);
            } else {
                SyMUtil.getPersistence().delete(shareRow);
            }
        } else {
            if (shareScript) {
                // The new row sets only SCRIPT_ID and SHARED_USER_ID; SHARED_TIME is left to the
                // table's default.
                DataObject newShareDO = SyMUtil.getPersistence().constructDataObject();
                Row shareRow = new Row("SharedScripts");
                shareRow.set("SCRIPT_ID", scriptID);
                shareRow.set("SHARED_USER_ID", userID);
                newShareDO.addRow(shareRow);
                SyMUtil.getPersistence().add(newShareDO);
            }
        }

        if (shareScript) {
            String script_name = (String) DBUtil.getMaxOfValue("ScriptRepo", "SCRIPT_NAME", new Criteria(new Column("ScriptRepo", "SCRIPT_ID"), scriptID, 0));//No I18N
            DCEventLogUtil.getInstance().addEvent(137, SYMClientUtil.getUserNameforUserID(userID), null, "dc.admin.ScriptRep.share", script_name, true);//No I18N
        }
        final Long scriptId = scriptID;
        if (shareScript) {
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "ScriptUpdator");//No I18N
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());//No I18N
            taskInfoMap.put("configPool", "configPool");//No I18N
            Properties taskProp = new Properties();
            taskProp.put("scriptID", scriptId);//No I18N
            // The task runs on "asynchThreadPool" with taskName ScriptUpdator and config pool
            // "configPool"; only scriptID is passed in the task properties.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.config.ScriptUpdator", taskInfoMap, taskProp, "asynchThreadPool");
        }
    }

    /**
     * Retries every SharedScripts row whose SHARED_TIME is 0 by calling uploadScriptToCreator once
     * per row. Each call takes the class lock separately, and a row that fails again stays at 0
     * for the next run.
     */
    public static void uploadShareFailedScripts() {
        try {
            DataObject shareDO;
            shareDO = DBUtil.getDataObjectFromDB("SharedScripts", "SHARED_TIME", 0);
            if (shareDO != null && !shareDO.isEmpty()) {
                Iterator iter = shareDO.getRows("SharedScripts");
                while (iter.hasNext()) {
                    Row shareRow = (Row) iter.next();
                    Long scriptID = (Long) shareRow.get("SCRIPT_ID");
                    uploadScriptToCreator(scriptID);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Returns the distinct SCRIPT_TEMPLATE_ID values of ScriptRepoToTemplateRel as Longs, or null
     * instead of an empty list. The first query, over template-linked scripts with CREATED_TIME
     * compared against lastPostedTime, only decides whether to continue; the list itself is built
     * from every relation row, not only those the first query matched.
     */
    public static ArrayList getTemplateUsedCreatedScripts(Long lastPostedTime) {
        ArrayList scriptList = new ArrayList();
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));
            Join join1 = new Join("ScriptRepo", "ScriptRepoToTemplateRel", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, 2);
            query.addJoin(join1);
            Criteria scriptCrit = new Criteria(Column.getColumn("ScriptRepo", "CREATED_TIME"), lastPostedTime, 5);
            query.setCriteria(scriptCrit);
            query.addSelectColumn(Column.getColumn("ScriptRepoToTemplateRel", "SCRIPT_ID"));
            DataObject dObj = SyMUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                SelectQuery query1 = new SelectQueryImpl(Table.getTable("ScriptRepoToTemplateRel"));
                query1.addSelectColumn(Column.getColumn("ScriptRepoToTemplateRel", "SCRIPT_ID"));
                query1.addSelectColumn(Column.getColumn("ScriptRepoToTemplateRel", "SCRIPT_TEMPLATE_ID"));
                DataObject dataObject = SyMUtil.getPersistence().get(query1);
                Row scrRow;
                Iterator it = dataObject.getRows("ScriptRepoToTemplateRel");
                while (it.hasNext()) {
                    scrRow = (Row) it.next();
                    // The primitive long is boxed to Long for contains and add, so duplicates are
                    // found by value; for example, rows with template IDs 5, 5 and 8 yield [5, 8].
                    long scrId = (long) scrRow.get("SCRIPT_TEMPLATE_ID");
                    if (!scriptList.contains(scrId)) {
                        scriptList.add(scrId);
                    }
                }

            }
        } catch (Exception e) {
            // After an error, the entries gathered so far are returned, or null if there are none.
            LOGGER.log(Level.WARNING, "Caught exception while executing getTemplateUsedCreatedScripts method .", e);
        }
        if (!scriptList.isEmpty()) {
            return scriptList;
        } else {
            return null;
        }
    }

    /**
     * Reads IS_FOR_ALL_CUSTOMERS for a script; a null ID or a failed lookup returns false.
     */
    public static boolean isCreatedForAllCustomer(Long scriptID) {
        boolean isCreated = false;
        try {
            if (scriptID != null) {
                isCreated = (boolean) DBUtil.getValueFromDB("ScriptRepo", "SCRIPT_ID", scriptID, "IS_FOR_ALL_CUSTOMERS");
            }
        } catch (Exception ex) {
            Logger.getLogger(ScriptRepoUtil.class.getName()).log(Level.SEVERE, "No script exists in repo for ScriptRepo.SCRIPT_ID : " + scriptID, ex);
        }
        return isCreated;
    }

    /**
     * Each script file found on disk is hashed, its ChecksumValues entry is rewritten with type
     * sha256, and the changes are saved in batches of ten. When every matched script was updated,
     * updateExistingScriptTime runs from the try block; otherwise the finally block saves the
     * pending batch and runs it for the scripts that were updated.
     */
    public static void updateChecksumValuesForScriptRepo() {
        //Getting the MD5 Checksum of Scripts and Updating it to DB as  SHA256 Checksum
        Boolean isCheckSumUpdated = false;
        DataObject checkSumDOFinal = null;
        ArrayList<Long> scriptList = new ArrayList<Long>();
        try {
            DataObject checksumDO = null;
            DataObject csDO = SyMUtil.getPersistence().constructDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScriptRepo"));  //No I18N
            selectQuery.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_ID"));  //No I18N
            selectQuery.addSelectColumn(Column.getColumn("DCFiles", "FILE_ID"));  //No I18N
            selectQuery.addSelectColumn(Column.getColumn("CSToDCFiles", "CHECKSUM_ID"));  //No I18N
            selectQuery.addSelectColumn(Column.getColumn("CSToDCFiles", "FILE_ID"));  //No I18N
            selectQuery.addSelectColumn(Column.getColumn("ChecksumValues", "CHECKSUM_ID"));  //No I18N

            Join[] joins = {
                new Join("ScriptRepo", "DCFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2),  //No I18N
                new Join("DCFiles", "CSToDCFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2),  //No I18N
                new Join("CSToDCFiles", "ChecksumValues", new String[]{"CHECKSUM_ID"}, new String[]{"CHECKSUM_ID"}, 2)  //No I18N
            };
            for (Join join : joins) {
                selectQuery.addJoin(join);
            }
            Criteria criteria = new Criteria(new Column("ChecksumValues", "CHECKSUM_TYPE"), "MD5", 0);  //No I18N
            selectQuery.setCriteria(criteria);
            checksumDO = SyMUtil.getPersistence().get(selectQuery);
            // ScriptCountFromDB starts as the number of matched scripts and shrinks by each saved
            // batch, so it reaches 0 only when every file existed.
            int ScriptCountFromDB = checksumDO.size("ScriptRepo");
            LOGGER.log(Level.INFO, "Total Created Scripts Count For Updating Checksum: {0}", new Object[]{ScriptCountFromDB});
            int ScriptCount = 0;
            if (!checksumDO.isEmpty() && ScriptCountFromDB > 0) {
                // The three iterators advance together, so the code relies on the ChecksumValues,
                // DCFiles and ScriptRepo rows coming back in matching order, one of each per
                // script.
                Iterator<Row> rowIteratorChecksum = checksumDO.getRows("ChecksumValues");
                Iterator<Row> rowIteratorDcFiles = checksumDO.getRows("DCFiles");
                Iterator<Row> rowIteratorScript = checksumDO.getRows("ScriptRepo");
                while (rowIteratorChecksum.hasNext()) {
                    Row row = rowIteratorChecksum.next();
                    Row rowDc = rowIteratorDcFiles.next();
                    Row rowScript = rowIteratorScript.next();
                    Long checksumId = (Long) row.get("CHECKSUM_ID");
                    Long fileId = (Long) rowDc.get("FILE_ID");
                    Long scriptId = (Long) rowScript.get("SCRIPT_ID");
                    Long customerId = getCustomerIDForScriptID(scriptId);
                    FileAccess dcFileAccess = new FileAccess();
                    String filePath = dcFileAccess.getFilePath(fileId, customerId, "Script_Repo");
                    // A script whose file is missing is skipped without being counted, which keeps
                    // ScriptCountFromDB above 0.
                    boolean exists = ApiFactory.getFileAccessAPI().isFileExists(filePath);
                    if (exists) {
                        String checksumValFromSha256 = ChecksumProvider.getInstance().GetSHA256HashFromFile(filePath);
                        DataObject checkSumValuesDO = ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts(checksumId, filePath, checksumValFromSha256, "sha256");
                        csDO.merge(checkSumValuesDO);
                        ScriptCount++;
                        // Example with 23 matched scripts: a save after 10 (13 remain), after 10
                        // more (3 remain) and after the last 3 (0 remain). With 3 matched and the
                        // second file missing, the count reaches 1 and then 2, but 3 - 2 is never
                        // 0, so the loop ends at 3 and the finally block saves the two updates.
                        if (ScriptCount == 10 || ScriptCountFromDB - ScriptCount == 0) {
                            SyMUtil.getPersistence().update(csDO);
                            csDO = SyMUtil.getPersistence().constructDataObject();
                            ScriptCountFromDB = ScriptCountFromDB - ScriptCount;
                            LOGGER.log(Level.INFO, "Number Of SHA256Checksum Updated Scripts: {0} and Number Of Remaining Scripts to be Updated: {1}", new Object[]{ScriptCount, ScriptCountFromDB});
                            ScriptCount = 0;
                        }
                        // checkSumDOFinal always points at the batch now being filled, which is
                        // the batch the finally block saves.
                        checkSumDOFinal = csDO;
                        scriptList.add(scriptId);

                    }
                }
                // Only a full pass sets isCheckSumUpdated, which stops the finally block from
                // saving and updating times a second time.
                if (ScriptCountFromDB == 0) {
                    updateExistingScriptTime(scriptList);
                    LOGGER.log(Level.INFO, "All Scripts are Updated as SHA256CHECKSUM: {0}", new Object[]{ScriptCountFromDB});
                    isCheckSumUpdated = true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while updating checksum values For Script Repository:: ", e);
        } finally {
            try {
                // Also runs after an exception, saving the pending batch and refreshing times for
                // the scripts processed before it.
                if (!isCheckSumUpdated && checkSumDOFinal != null && scriptList.size() > 0) {
                    SyMUtil.getPersistence().update(checkSumDOFinal);
                    updateExistingScriptTime(scriptList);
                    LOGGER.log(Level.INFO, "Finally Block-->Number Of SHA256Checksum Updated Scripts: {0}", new Object[]{scriptList.size()});
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while updating checksum values For Script Repository:: ", e);
            }
        }
    }

    /**
     * Returns the CUSTOMER_ID of the script's first ScriptRepoToCustomerRel row, or null when
     * there is none or the lookup fails; generateScriptCheckSumXML treats that null as the shared
     * folder.
     */
    public static Long getCustomerIDForScriptID(Long scriptId) {
        Long customerID = null;
        try {
            Criteria crit = new Criteria(new Column("ScriptRepoToCustomerRel", "SCRIPT_ID"), scriptId, 0);
            DataObject scriptRepoDO = SyMUtil.getPersistence().get("ScriptRepoToCustomerRel", crit);  //No I18N
            if (!scriptRepoDO.isEmpty()) {
                customerID = (Long) scriptRepoDO.getFirstValue("ScriptRepoToCustomerRel", "CUSTOMER_ID");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while getting customerID from ScriptId:: {0}-->{1}", new Object[]{scriptId, ex});
        }
        return customerID;
    }

    /**
     * Sets MODIFIED_TIME and DB_UPDATED_TIME to now for each listed script, saving in batches of
     * ten. It then regenerates each script's XML in its customer's folder and records the
     * Script-SHA256 parameter. Each script is read with its own query; an ID with no row adds
     * nothing to the batch but still counts toward it.
     */
    public static void updateExistingScriptTime(ArrayList<Long> ScriptList) {
        try {
            DataObject existingScriptDO = SyMUtil.getPersistence().constructDataObject();
            DataObject existingScriptDOFinal = SyMUtil.getPersistence().constructDataObject();
            int scriptCount = 0;
            int scriptListCount = ScriptList.size();
            LOGGER.log(Level.INFO, "Scripts Count For updating DB and Modified Time: {0}", new Object[]{scriptListCount});
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));  //No I18N
            query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_ID"));  //No I18N
            query.addSelectColumn(Column.getColumn("ScriptRepo", "MODIFIED_TIME"));  //No I18N
            query.addSelectColumn(Column.getColumn("ScriptRepo", "DB_UPDATED_TIME"));  //No I18N
            // The same query object is reused, with its criteria replaced on each pass.
            for (int iter = 0; iter < ScriptList.size(); iter++) {
                Long scriptId = ScriptList.get(iter);
                Criteria scriptCrit = new Criteria(new Column("ScriptRepo", "SCRIPT_ID"), scriptId, 0);
                query.setCriteria(scriptCrit);
                existingScriptDO = SyMUtil.getPersistence().get(query);
                if (!existingScriptDO.isEmpty()) {
                    Row scriptRow = existingScriptDO.getRow("ScriptRepo");  //No I18N
                    if (scriptRow != null) {
                        scriptRow.set("MODIFIED_TIME", SyMUtil.getCurrentTimeInMillis());  //No I18N
                        scriptRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());  //No I18N
                        existingScriptDO.updateRow(scriptRow);
                    }
                }
                existingScriptDOFinal.merge(existingScriptDO);
                scriptCount++;
                // Example with 12 scripts: a save after 10 (2 remain), then a save after the last
                // 2, when 2 - 2 is 0.
                if (scriptCount == 10 || scriptListCount - scriptCount == 0) {
                    SyMUtil.getPersistence().update(existingScriptDOFinal);
                    existingScriptDOFinal = SyMUtil.getPersistence().constructDataObject();
                    scriptListCount = scriptListCount - scriptCount;
                    LOGGER.log(Level.INFO, "Modify-DB Time Updated Scripts Count: {0} and Modify-DB Time to be Updated Scripts Count: {1}", new Object[]{scriptCount, scriptListCount});
                    scriptCount = 0;
                }
            }
            // XML generation starts only after every time update is saved, so each script XML is
            // written from the updated rows.
            for (int iter = 0; iter < ScriptList.size(); iter++) {
                Long scriptId = ScriptList.get(iter);
                Long customerId = getCustomerIDForScriptID(scriptId);
                generateScriptCheckSumXML(scriptId, customerId);
            }
            // The parameter is written only when it is missing or different (compared
            // case-insensitively); any earlier exception skips this step.
            String isCheckSumUpdatedForScripts = SyMUtil.getSyMParameterFromDB("Script-SHA256");
            if (isCheckSumUpdatedForScripts == null || !(isCheckSumUpdatedForScripts.equalsIgnoreCase("updated as SHA256"))) {
                SyMUtil.updateSyMParameter("Script-SHA256", "updated as SHA256");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while getting updating script time:: ", ex);
        }
    }
}
