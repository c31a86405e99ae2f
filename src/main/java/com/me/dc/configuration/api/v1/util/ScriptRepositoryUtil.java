/*
 * Helper methods for a script repository API. They turn request maps into ScriptRepository
 * objects, write those onto ScriptRepo rows, and read a stored script back into a response map.
 * They also read and write script file text and record SHA-256 checksums that link ChecksumValues
 * rows to DCFiles entries through CSToDCFiles rows. Arguments for platform id 1 are encrypted on
 * write in updateScriptRepoRow and decoded on read through decodeScriptArg. Rows still holding
 * FILE_ID -1 are registered as DCFiles entries the first time getScriptDetails or
 * getFileIdFromScriptId reads them. Many methods log failures to ConfigLogger and rethrow them as
 * a DCAPIException with an internal-error code.
 */
package com.me.dc.configuration.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ScriptRepoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ScriptRepository;
import com.me.dc.configuration.api.v1.service.ScriptRepositoryService;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * Instances carry configUtil and dcFileAccess, so the platform mapping and file registration can
 * only be used by the instance methods, while the static methods work only through the persistence
 * layer.
 */
public class ScriptRepositoryUtil {
    public static final String WIN_SCRIPT = "CUSTOM_SCRIPT";
    public static final String MAC_SCRIPT = "CUSTOMSCRIPT_OSX";
    public static final String LINUX_SCRIPT = "CUSTOMSCRIPT_LINUX";
    /**
     * These keys are used both to read request maps in setScriptDetails and to write response maps
     * in getScriptDetails, so renaming one changes both the accepted input and the produced
     * output.
     */
    public static final String SCRIPT_NAME = "scriptName";
    public static final String SCRIPT_FILE = "scriptFile";
    public static final String SCRIPT_ARG = "arguments";
    public static final String EXIT_CODE = "exitCodes";
    public static final String PLATFORM = "platform";
    public static final String DESCRIPTION = "description";
    public static final String SHARE_SCRIPT = "shareScript";
    public static final String IS_TEMPLATE_SCRIPT = "isTemplateScript";
    public static final String FILE_ID = "fileID";
    public static final String FILE_SIZE = "fileSize";
    public static final String FILE_NAME = "fileName";
    public static final String MODIFIED_TIME = "modifiedTime";
    public static final String CREATED_TIME = "createdTime";
    public static final String LAST_MODIFIED_BY = "lastModifiedBy";
    public static final String CREATED_BY = "createdBy";
    /**
     * Used as the key for the nested details map in getRemoteActionLibraryDetailsForEA, matching
     * the OS_PLATFORM value 1 that method requires.
     */
    public static final String WINDOWS = "1";
    SingleConfigUtil configUtil = SingleConfigUtil.getInstance();
    FileAccess dcFileAccess=new FileAccess();
    private static Logger out = Logger.getLogger("ConfigLogger");

    /**
     * Sets the fields on the given row and returns the same row; the caller still has to add or
     * update it in a DataObject and persist it. scriptDetail.argument must not be null, which
     * setScriptDetails guarantees by defaulting it to an empty string.
     */
    public Row updateScriptRepoRow(Row scriptRepoRow, String fileName, ScriptRepository scriptDetail, Boolean allCustomer) {
        scriptRepoRow.set("SCRIPT_NAME", fileName);
        scriptRepoRow.set("DESCRIPTION", scriptDetail.description);
        scriptRepoRow.set("OS_PLATFORM", scriptDetail.platform);
        String script_arg = scriptDetail.argument;
        int encType=0;
        // Only a non-empty argument on platform 1 is encrypted. ENC_TYPE records 9 so that
        // decodeScriptArg later takes its crypto branch; every other case stores the text as given
        // with ENC_TYPE 0.
        if (!script_arg.isEmpty() && scriptDetail.platform == 1) {
            script_arg = ApiFactoryProvider.getCryptoAPI().encrypt(script_arg, 9);
            encType = 9;
        }
        scriptRepoRow.set("SCRIPT_ARGS", script_arg);
        scriptRepoRow.set("EXIT_CODE", 0);
        scriptRepoRow.set("SCRIPT_MUL_EXIT_CODE", scriptDetail.exitCodes);
        scriptRepoRow.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
        // CUSTOMER_ID is always written as 0 here, whatever customer the request came from.
        scriptRepoRow.set("CUSTOMER_ID", 0L);
        scriptRepoRow.set("ENC_TYPE", encType);
        scriptRepoRow.set("FILE_ID", scriptDetail.fileId);
        scriptRepoRow.set("FILE_SIZE", scriptDetail.fileSize);
        // The flag is only ever set to true here; when allCustomer is false an existing row keeps
        // whatever value it already had.
        if (allCustomer) {
            scriptRepoRow.set("IS_FOR_ALL_CUSTOMERS", true);
        }
        // The type is the text after the last dot, upper-cased: "cleanup.ps1" gives "PS1". A name
        // with no dot gives lastIndexOf -1, so the whole name becomes the type.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
        scriptRepoRow.set("SCRIPT_TYPE", extension.toUpperCase());
        // Script content is reached through FILE_ID, so the legacy path column is cleared; rows
        // with FILE_ID -1 are the ones that still rely on SCRIPT_FILE.
        scriptRepoRow.set("SCRIPT_FILE", "");
        return scriptRepoRow;
    }

    /**
     * Builds a ScriptRepository from a request map, filling missing optional values with "" or
     * 0/false. A missing scriptFile object, or one without fileID, is reported as
     * CONFIG_FORM_INPUT_MISSING.
     */
    public ScriptRepository setScriptDetails(Map scriptDetailsMap) throws DCAPIException {
        ScriptRepository scriptDetails = new ScriptRepository();
        // The cast requires the scriptFile value to be a LinkedHashMap; any other type fails with
        // a ClassCastException.
        LinkedHashMap fileHash = (LinkedHashMap) scriptDetailsMap.get(ScriptRepositoryUtil.SCRIPT_FILE);
        if (fileHash == null || fileHash.get("fileID") == null) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});
        }
        // Parsing through toString accepts the id as either a number or a numeric string, for
        // example 12 or "12".
        scriptDetails.fileId = Long.parseLong(fileHash.get(ScriptRepositoryUtil.FILE_ID).toString());
        scriptDetails.fileSize = scriptDetailsMap.get(ScriptRepositoryUtil.FILE_SIZE) == null ? 0L : new Long(scriptDetailsMap.get(ScriptRepositoryUtil.FILE_SIZE).toString());
        scriptDetails.argument = scriptDetailsMap.get(ScriptRepositoryUtil.SCRIPT_ARG) == null ? "" : scriptDetailsMap.get(ScriptRepositoryUtil.SCRIPT_ARG).toString();
        scriptDetails.exitCodes = scriptDetailsMap.get(ScriptRepositoryUtil.EXIT_CODE) == null ? "" : scriptDetailsMap.get(ScriptRepositoryUtil.EXIT_CODE).toString();
        // The platform has no default: it must be present, and its string form is mapped to a
        // numeric id by configUtil.
        scriptDetails.platform = configUtil.getPlatformIdfromStr(scriptDetailsMap.get(ScriptRepositoryUtil.PLATFORM).toString());
        scriptDetails.description = scriptDetailsMap.get(ScriptRepositoryUtil.DESCRIPTION) == null ? "" : scriptDetailsMap.get(ScriptRepositoryUtil.DESCRIPTION).toString();
        // shareScript must be a Boolean when present; it defaults to false when absent.
        scriptDetails.shareScript = scriptDetailsMap.get(ScriptRepositoryUtil.SHARE_SCRIPT) == null ? false : (boolean) scriptDetailsMap.get(ScriptRepositoryUtil.SHARE_SCRIPT);
        return scriptDetails;
    }

    /**
     * Returns a response map for one script. When type is 2 the map holds the name, the created
     * and modified times and the creating and modifying users' first names. For any other type it
     * holds the decoded arguments, the file reference and the template and share flags. A script
     * without a matching row gives an empty map.
     */
    public HashMap getScriptDetails(Long scriptId, Long userId, Long customerId, Integer type) throws DCAPIException {
        LinkedHashMap scriptDetailHash = new LinkedHashMap();
        Hashtable modifyScriptDetails = new ScriptRepositoryService().checkScriptCreatedUser(scriptId, userId, customerId);
        Boolean allowAccess = (Boolean) modifyScriptDetails.get("allowAccess");
        // Access is denied with FORBIDDEN only for types other than 2; a type 2 request goes on to
        // read the summary even when allowAccess is false. This exception is thrown before the try
        // block, so it reaches the caller unchanged.
        if (!allowAccess) {
            if (type!=2) {
                throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[]{});
            }
        }
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScriptRepo"));
            selectQuery.addJoin(new Join("ScriptRepo", "ScriptRepoToTemplateRel", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ScriptRepo", "SharedScripts", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, Join.LEFT_JOIN));
            // Selecting all columns keeps the rows of every joined table in the DataObject, which
            // later lets the code test containsTable and read each user row.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ScriptRepo", "SCRIPT_ID"), (Object) scriptId, QueryConstants.EQUAL));
            // These are inner joins, so a script without a DCUsersScriptRepoMapping row or without
            // matching users produces an empty DataObject and an empty result map.
            selectQuery.addJoin(new Join("ScriptRepo", "DCUsersScriptRepoMapping", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, "ScriptRepo", "DCUsersScriptRepoMapping", Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DCUsersScriptRepoMapping", "AaaUser", new String[]{"MODIFIED_USER_ID"}, new String[]{"USER_ID"}, "DCUsersScriptRepoMapping", "AaaUser", Join.INNER_JOIN));
            // AaaUser is joined twice: under its own name for the modifying user and under the
            // alias AAAUSER1 for the creator. getRow later reads each one by that name.
            selectQuery.addJoin(new Join("DCUsersScriptRepoMapping", "AaaUser", new String[]{"CREATED_USER_ID"}, new String[]{"USER_ID"}, "DCUsersScriptRepoMapping", "AAAUSER1", Join.INNER_JOIN));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row scriptRow = dataObject.getRow("ScriptRepo");
                String scriptArg = (String) scriptRow.get("SCRIPT_ARGS");
                Integer encType = (Integer) scriptRow.get("ENC_TYPE");
                Integer osPlatform = (Integer) scriptRow.get("OS_PLATFORM");
                String description = (String) scriptRow.get("DESCRIPTION");
                // A blank or whitespace-only description is returned as "--".
                if (description.trim().equals("")) {
                    description = "--";
                }
                scriptDetailHash.put(ScriptRepositoryUtil.DESCRIPTION, description);
                scriptDetailHash.put(ScriptRepositoryUtil.EXIT_CODE, scriptRow.get("SCRIPT_MUL_EXIT_CODE"));
                scriptDetailHash.put(ScriptRepositoryUtil.PLATFORM, configUtil.getPlatformStrfromId(osPlatform));
                if (type==2) {
                    Long modifiedTime = (Long) scriptRow.get("MODIFIED_TIME");
                    Long createdTime = (Long) scriptRow.get("CREATED_TIME");
                    scriptDetailHash.put(ScriptRepositoryUtil.SCRIPT_NAME, scriptRow.get("SCRIPT_NAME"));
                    scriptDetailHash.put(MODIFIED_TIME, Utils.getEventTime(modifiedTime));
                    scriptDetailHash.put(CREATED_TIME, Utils.getEventTime(createdTime));
                    Row modifiedUser = dataObject.getRow("AaaUser");
                    Row createdUser = dataObject.getRow("AAAUSER1");
                    scriptDetailHash.put(LAST_MODIFIED_BY, modifiedUser.get("FIRST_NAME"));
                    scriptDetailHash.put(CREATED_BY, createdUser.get("FIRST_NAME"));
                } else {
                    // Decoding follows the same rule as the encryption in updateScriptRepoRow:
                    // only non-empty arguments on platform 1.
                    if (!scriptArg.isEmpty() && osPlatform == 1) {
                        scriptArg = decodeScriptArg(scriptArg, encType);
                    }
                    scriptDetailHash.put(ScriptRepositoryUtil.SCRIPT_ARG, scriptArg);
                    LinkedHashMap fileobj = new LinkedHashMap();
                    Long fileId = (Long) scriptRow.get("FILE_ID");
                    // FILE_ID -1 marks a script not yet registered as a file. The file found under
                    // the client-data parent dir plus SCRIPT_FILE is registered, its path is moved
                    // to the repository dir, and the new id is saved so later reads skip this
                    // step.
                    if (fileId == -1) {
                        String filePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + scriptRow.get("SCRIPT_FILE");
                        fileId = dcFileAccess.addDCFile(scriptRow.get("SCRIPT_NAME").toString(), filePath, customerId, "Script_Repo");
                        String destnDir;
                        // A null customer uses the shared repository dir; otherwise the customer's
                        // own repository home is used.
                        if (customerId == null) {
                            destnDir = DCMetaDataUtil.getInstance().getScriptRepositoryDir();
                        }
                        else {
                            destnDir = DCMetaDataUtil.getInstance().getScriptRepositoryHome(customerId);
                        }
                        // When isSAS is true the client-data parent prefix is removed, so the
                        // stored path becomes relative: with parent P, "P/repo" becomes "repo".
                        if (CustomerInfoUtil.isSAS()) {
                            destnDir = destnDir.replace((DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator),""); 
                        }
                        String newFilePath = destnDir + File.separator + scriptRow.get("SCRIPT_NAME");
                        dcFileAccess.updateFilePath(fileId, newFilePath);
                        scriptRow.set("FILE_ID", fileId);
                        dataObject.updateRow(scriptRow);
                        SyMUtil.getPersistence().update(dataObject);
                    }
                    fileobj.put(ScriptRepositoryUtil.FILE_ID, fileId);
                    fileobj.put(ScriptRepositoryUtil.FILE_NAME, scriptRow.get("SCRIPT_NAME"));
                    scriptDetailHash.put(ScriptRepositoryUtil.SCRIPT_FILE, fileobj);
                    Long scriptTemplateId = null;
                    Long oldScriptTemplateId = 0L;
                    Boolean isTemplateScript = true;
                    // A script counts as a template script if a ScriptRepoToTemplateRel row was
                    // joined in or the row's own SCRIPT_TEMPLATE_ID is above 0. Only when neither
                    // holds is it treated as a plain script.
                    if (dataObject.containsTable("ScriptRepoToTemplateRel")) {
                        scriptTemplateId = (Long) dataObject.getFirstValue("ScriptRepoToTemplateRel", "SCRIPT_TEMPLATE_ID");
                    }
                    oldScriptTemplateId = (Long) scriptRow.get("SCRIPT_TEMPLATE_ID");
                    if (scriptTemplateId == null && oldScriptTemplateId <= 0) {
                        //if not linked with any template 
                        isTemplateScript = false;
                    }
                    scriptDetailHash.put(IS_TEMPLATE_SCRIPT, isTemplateScript);
                    // shareScript is reported only for non-template scripts and is true exactly
                    // when the left join found a SharedScripts row.
                    if (!isTemplateScript) {
                        if (dataObject.containsTable("SharedScripts")) {
                            scriptDetailHash.put(SHARE_SCRIPT, true);
                        } else {
                            scriptDetailHash.put(SHARE_SCRIPT, false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "exception while fetching script details in script repository script id : " + scriptId, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
        return scriptDetailHash;
    }

    /**
     * Returns the file's lines in order, without line terminators, decoded with the platform's
     * default charset. An empty file gives an empty list.
     */
    public List getFileContents(String file) throws Exception {
        InputStream in = null;
        BufferedReader fp = null;
        List list = new ArrayList();
        String line = null;
        try {
            in = ApiFactory.getFileAccessAPI().readFile(file);
            fp = new BufferedReader(new InputStreamReader(in));
            while ((line = fp.readLine()) != null) {
                list.add(line);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception while getting file contents");
            throw e;
        } finally {
            // Both streams are closed in finally so a failed read still releases the file; a
            // failure while closing in would skip closing fp.
            if(in!=null){                
                in.close();
            }
            if(fp!=null){
                fp.close();
            }
        }
        return list;
    }

    /**
     * Writes the text as bytes in the platform's default charset. It returns false instead of
     * throwing when the write fails, so callers must check the result.
     */
    public boolean setFileContents(String absoluteFilePath, String scriptText) {
        Boolean isWriteSuccess = Boolean.FALSE;
        try {
            ApiFactory.getFileAccessAPI().writeFile((absoluteFilePath), scriptText.getBytes());
            isWriteSuccess = Boolean.TRUE;
        } catch (Exception ex) {
            out.log(Level.SEVERE, null, ex);
        }
        return isWriteSuccess;
    }

    /**
     * Builds an unsaved CSToDCFiles row linking a checksum to a file; the caller must add it to a
     * DataObject and persist it.
     */
    public Row addCheckSumRelationRow(Long checkSumID, Long fileID) throws DCAPIException {
        Row scriptCheckSumRelRow = null;
        try {
            scriptCheckSumRelRow = new Row("CSToDCFiles");
            scriptCheckSumRelRow.set("FILE_ID", fileID);
            scriptCheckSumRelRow.set("CHECKSUM_ID", checkSumID);
            return scriptCheckSumRelRow;
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while updating check sum rows :: ", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }

    /**
     * Hashes the file stored for fileId. When checksumId is null a new ChecksumValues row results
     * and is linked to the file with a new CSToDCFiles row. When an id is given only that checksum
     * is refreshed, and the existing link is left as it is.
     */
    public void addOrUpdateChecksumForScript(Long fileId, Long checksumId, Long customerId) throws DCAPIException {
        try {
            String filePath = dcFileAccess.getFilePath(fileId,customerId,"Script_Repo");
            DataObject checkSumValuesDO = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(checksumId, filePath, filePath);
            if (checksumId == null) {
                // The generated CHECKSUM_ID is read from the first ChecksumValues row of the
                // returned DataObject, so that row must be present for the link to be built.
                Row checksumRelationRow = addCheckSumRelationRow((Long) checkSumValuesDO.getRow("ChecksumValues", (Criteria) null).get("CHECKSUM_ID"), fileId);
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                dataObject.addRow(checksumRelationRow);
                SyMUtil.getPersistence().add(dataObject);
                out.log(Level.INFO, "Checksum generated successfully");
            }

        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception in addorupdatechecksumforscript method :: ", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }

    /**
     * Stores a SHA-256 checksum for a template file together with a hash of its download URL, then
     * links the new checksum row to the file. Any failure becomes INTERNAL_ERROR.
     */
    public void addOrUpdateCheckSumForTemplate(String downloadURL, String checksum_val, Long fileId) throws DCAPIException {
        DataObject checksumDO = null;
        DataObject checkSumRelDO = null;
        try {

            checksumDO = SyMUtil.getPersistence().constructDataObject();
            checkSumRelDO = SyMUtil.getPersistence().constructDataObject();
            // Backslashes are changed to forward slashes before hashing, so "a\b" and "a/b"
            // produce the same URL checksum.
            String downloadURLstr = downloadURL.replace('\\', '/');
            String downloadURL_checksum = ChecksumProvider.getInstance().GetSHA256hashFromString(downloadURLstr);
            String filePath = dcFileAccess.getFilePath(fileId, null, "Script_Repo");
            // The stored value is always the hash of the file at fileId's path, computed here.
            checksum_val = ChecksumProvider.getInstance().GetSHA256HashFromFile(filePath);
            // When the file hash comes back as "--", nothing is written.
            if (!checksum_val.equals("--")) {
                checksumDO = SyMUtil.getPersistence().constructDataObject();
                Row checksumTableRow = new Row("ChecksumValues");
                checksumTableRow.set("CHECKSUM_VAL", checksum_val);
                // The URL is stored only when it is at most 254 characters; its checksum is stored
                // in every case, so longer URLs can still be matched by hash.
                if (downloadURLstr.length() <= 254) {
                    checksumTableRow.set("DOWNLOAD_URL", downloadURLstr);
                }
                checksumTableRow.set("DOWNLOAD_URL_CHECKSUM", downloadURL_checksum);
                checksumTableRow.set("CHECKSUM_TYPE", "sha256");
                checksumDO.addRow(checksumTableRow);
                // add returns the persisted DataObject that carries the generated CHECKSUM_ID;
                // reassigning it is what lets the next step read that id.
                checksumDO = SyMUtil.getPersistence().add(checksumDO);

                Row checksumRelationRow = addCheckSumRelationRow((Long) checksumDO.getRow("ChecksumValues", (Criteria) null).get("CHECKSUM_ID"), fileId);
                checkSumRelDO.addRow(checksumRelationRow);
                SyMUtil.getPersistence().add(checkSumRelDO);
                out.log(Level.INFO, "Checksum generated for template");
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Got exception in addOrUpdateCheckSumForTemplate() :: ", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }

    /**
     * Returns the DCFiles id for a script. It performs the same FILE_ID -1 registration as
     * getScriptDetails, and also stamps DB_UPDATED_TIME when it updates the row.
     */
    public Long getFileIdFromScriptId(Long scriptId, Long customerId) throws DCAPIException {
        try {
            Row row = new Row("ScriptRepo");
            row.set("SCRIPT_ID", scriptId);
            // The lookup goes by the SCRIPT_ID on a template row. An unknown id leaves no
            // ScriptRepo row, and the resulting failure is reported as INTERNAL_ERROR.
            DataObject scriptDO = SyMUtil.getPersistence().get("ScriptRepo", row);
            row = scriptDO.getRow("ScriptRepo");
            Long fileId = Long.parseLong(row.get("FILE_ID").toString());
            if (fileId == -1) {
                String filePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + row.get("SCRIPT_FILE");
                fileId = dcFileAccess.addDCFile(row.get("SCRIPT_NAME").toString(), filePath, customerId, "Script_Repo");
                String destnDir;
                if (customerId == null) {
                    destnDir = DCMetaDataUtil.getInstance().getScriptRepositoryDir();
                } else {
                    destnDir = DCMetaDataUtil.getInstance().getScriptRepositoryHome(customerId);
                }
               if (CustomerInfoUtil.isSAS()) {
                    destnDir = destnDir.replace((DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator),""); 
                } 
                String newFilePath = destnDir + File.separator + row.get("SCRIPT_NAME");
                dcFileAccess.updateFilePath(fileId, newFilePath);
                row.set("FILE_ID", fileId);
                row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                scriptDO.updateRow(row);
                SyMUtil.getPersistence().update(scriptDO);
            }
            return fileId;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "exception while fetching file id for specific script id : " + scriptId, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }

    /**
     * Static overload that returns the raw DataObject with only the listed columns. Columns such
     * as SCRIPT_FILE and CREATED_TIME are absent, and an unknown id gives an empty DataObject.
     */
    public static DataObject getScriptDetails(Long scriptID) throws DCAPIException {
        try {
            out.log(Level.INFO, "Script Details with script id : {0}", scriptID);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));
            Criteria criteria = new Criteria(Column.getColumn("ScriptRepo", "SCRIPT_ID"), scriptID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column("ScriptRepo", "SCRIPT_ID"));
            query.addSelectColumn(new Column("ScriptRepo", "SCRIPT_NAME"));
            query.addSelectColumn(new Column("ScriptRepo", "DESCRIPTION"));
            query.addSelectColumn(new Column("ScriptRepo", "SCRIPT_ARGS"));
            query.addSelectColumn(new Column("ScriptRepo", "ENC_TYPE"));
            query.addSelectColumn(new Column("ScriptRepo", "EXIT_CODE"));
            query.addSelectColumn(new Column("ScriptRepo", "OS_PLATFORM"));
            query.addSelectColumn(new Column("ScriptRepo", "FILE_ID"));
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Error while getting script details", ex);
            throw new DCAPIException(ex, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

	
    /**
     * Checks a bare extension case-insensitively against a fixed list: "ps1" and "Sh" pass, while
     * ".ps1" with its dot and "exe" do not.
     */
    public boolean isReadable(String extn){
        if(extn.equalsIgnoreCase("BAT"))        return true;
        if(extn.equalsIgnoreCase("VBS"))        return true;
        if(extn.equalsIgnoreCase("VBE"))        return true;
        if(extn.equalsIgnoreCase("WSF"))        return true;
        if(extn.equalsIgnoreCase("JS"))         return true;
        if(extn.equalsIgnoreCase("SH"))         return true;
        if(extn.equalsIgnoreCase("PY"))         return true;
        if(extn.equalsIgnoreCase("PL"))         return true;
        if(extn.equalsIgnoreCase("PS1"))        return true;
        if(extn.equalsIgnoreCase("REG"))        return true;
        if(extn.equalsIgnoreCase("VB"))         return true;
        if(extn.equalsIgnoreCase("JSE"))        return true;
        if(extn.equalsIgnoreCase("WSC"))        return true;
        if(extn.equalsIgnoreCase("WSH"))        return true;
        if(extn.equalsIgnoreCase("BASH"))       return true;
        if(extn.equalsIgnoreCase("KSH"))        return true;
        if(extn.equalsIgnoreCase("CSH"))        return true;
        if(extn.equalsIgnoreCase("TCSH"))       return true;
        if(extn.equalsIgnoreCase("COMMAND"))    return true;
        return false;
    }
    
	/**
	 * Runs the repository-wide checksum update only while the "Script-SHA256" parameter is absent
	 * or differs, ignoring case, from "updated as SHA256". Failures are only logged.
	 */
	public void scriptCheckSumUpdate() {
        try {
            String isCheckSumUpdatedForCreatedScripts = com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameterFromDB("Script-SHA256");
            if(isCheckSumUpdatedForCreatedScripts == null || (!isCheckSumUpdatedForCreatedScripts.equalsIgnoreCase("updated as SHA256"))) {
                    ScriptRepoUtil.updateChecksumValuesForScriptRepo();
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception in scriptCheckSumUpdate() :: ", e);
        }
    }

    /**
     * Builds the remote-action description of one script. The map is empty when the script is not
     * on platform 1, when its extension is not in the configured list, or when any exception
     * occurs.
     */
    public static HashMap<String, Object> getRemoteActionLibraryDetailsForEA(Long libraryID) {
        HashMap<String, Object> result = new HashMap<>();
        try {
            DataObject scriptDO = getScriptDetails(libraryID);
            Row scriptRow = scriptDO.getFirstRow("ScriptRepo");
            String scriptName = scriptRow.getString("SCRIPT_NAME");
            // This extension keeps its dot, for example ".ps1" from "fix.ps1", so the configured
            // list must list extensions with dots. A name without a dot throws here, and the
            // method returns an empty map.
            String extension = scriptName.substring(scriptName.lastIndexOf("."));
            String metaDataFilePath = "client-data";
            // The property is split on commas and each entry trimmed: ".ps1, .bat" gives the set
            // {".ps1", ".bat"}.
            Set<String> allowedExtensions = Arrays.stream(ProductUrlLoader.getInstance().getValue("ea.remote_action.allowed.platforms").split(",")).map(String::trim).collect(Collectors.toSet());
            if (scriptRow.getInt("OS_PLATFORM") == 1 && allowedExtensions.contains(extension)) {
                result.put("sensorID", String.valueOf(libraryID));
                result.put("scriptName", scriptRow.getString("SCRIPT_NAME"));
                result.put(DESCRIPTION, scriptRow.getString("DESCRIPTION"));
                String fileID = String.valueOf(scriptRow.getLong("FILE_ID"));
                String filePath = (String) DBUtil.getValueFromDB("DCFiles", "FILE_ID", fileID, "FILE_SYSTEM_LOCATION");
                HashMap<String, String> details = new HashMap<>();
                // The path is cut to start at its last "client-data": "/x/client-data/repo/a.ps1"
                // becomes "client-data/repo/a.ps1". A path without that text is kept whole.
                int index = filePath.lastIndexOf(metaDataFilePath);
                if (index != -1) {
                    filePath = filePath.substring(index);
                }
                details.put("path", filePath);
                details.put("exitCode", String.valueOf(scriptRow.getInt("EXIT_CODE")));
                String scriptArgs = scriptRow.getString("SCRIPT_ARGS");
                Integer encType = (Integer) scriptRow.get("ENC_TYPE");
                // Any non-empty argument is decoded here; an ENC_TYPE other than 8 or 9 goes
                // through Encoder's base conversion.
                if (scriptArgs != null && !scriptArgs.isEmpty()) {
                    scriptArgs = decodeScriptArg(scriptArgs, encType);
                }
                details.put("inputArguments", scriptArgs);
                String checksum = ChecksumUtil.getInstance().getCheckSumValueFromTable("CSToDCFiles", "FILE_ID", Long.valueOf(fileID));
                details.put("checksum", checksum);
                // All file details sit under the key "1" in the result, next to the top-level
                // sensorID, scriptName and description.
                result.put(WINDOWS, details);
            }
        } catch (DCAPIException e) {
            out.log(Level.SEVERE, "Exception while getting library details for remote action", e);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while getting file path from DC files", e);
        }
        return result;
    }

    /**
     * Returns true only when the number of ScriptRepo rows matching the ids equals the list's
     * size. Duplicate ids make it false: [5, 5] with script 5 present finds 1 row against 2
     * entries.
     */
    public static Boolean areValidRemoteActionLibraries(List<Long> scriptIDs) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));
        Criteria criteria = new Criteria(Column.getColumn("ScriptRepo", "SCRIPT_ID"), scriptIDs.toArray(), QueryConstants.IN);
        query.addSelectColumn(Column.getColumn("ScriptRepo", "SCRIPT_ID"));
        query.setCriteria(criteria);
        DataObject entries = SyMUtil.getPersistence().get(query);
        Boolean validEntries = entries.size("ScriptRepo") == scriptIDs.size();
        return  validEntries;
    }

    // Decodes stored script arguments by their ENC_TYPE: types 8 and 9 through the crypto API,
    // any other value as Encoder base text.
    private static String decodeScriptArg(String scriptArg, int encType) {
        if (encType == 8 || encType == 9) {
            return ApiFactoryProvider.getCryptoAPI().decrypt(scriptArg, encType);
        }
        return Encoder.convertFromBase(scriptArg);
    }
}
