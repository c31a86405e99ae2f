/*
 * Converts file and folder actions (copy, rename, delete, move) between request-style maps keyed
 * by the public string constants and persisted table rows. setConfigProps parses one map into the
 * fields of one instance; getDataObject then reads those fields from every instance in an array
 * and adds ConfigDataItem, DCFileFolderConfig, DCFFConfigSrcDetails, DCFileFolderConfigExtn,
 * file-mapping and credential rows to a shared DataObject. populateConfigDetails does the reverse,
 * reading those rows back into maps sorted by execution order. So setConfigProps must run on each
 * instance before getDataObject reads it. Action, operation, source-type and time-filter choices
 * travel as strings in maps and as small integer codes in rows; dates travel as day strings and
 * are stored as epoch seconds.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.start.util.DateTime;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the parsed state of one file or folder action; getDataObject reads these fields directly
 * from the other instances in its array.
 */
public class FileFolderConfig implements Configuration {

    /**
     * Shared by all instances; receives the SEVERE entries from inputMissing and both catch
     * blocks, and the WARNING from getFileDetails.
     */
    private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

    /**
     * Integer mirrors of booleans, written to the flag columns of DCFileFolderConfigExtn;
     * populateConfigDetails treats 1 as true, except OVERWRITE_EXISTING, where only 0 is false.
     */
    private static final int TRUE = 1;
    private static final int FALSE = 0;
    /**
     * Action codes stored in the ACTION column; setConfigProps maps "copy", "rename", "delete" and
     * "move" to them, and populateConfigDetails maps them back.
     */
    private static final int COPY = 1;
    private static final int RENAME = 2;
    private static final int DELETE = 3;
    private static final int MOVE = 4;

    /**
     * Operation codes stored in the OPERATION column; each one belongs to a single action group,
     * and the branches in all three main methods test them only inside their own group, apart from
     * the shared flag and credential checks.
     */
    private static final int COPY_FILE = 1;
    private static final int COPY_FILE_TO_FOLDER = 2;
    private static final int COPY_MUL_FILE = 3;
    private static final int COPY_FOLDER = 4;
    private static final int RENAME_FILE = 5;
    private static final int RENAME_FOLDER = 6;
    private static final int DELETE_FILE = 7;
    private static final int DELETE_FOLDER = 8;
    private static final int DELETE_MUL_FILE = 9;
    private static final int MOVE_FILE = 10;
    private static final int MOVE_FOLDER = 11;
    private static final int HTTP_FILE = 12;
    private static final int HTTP_FILE_AS_ARCH = 13;

    /**
     * Source type codes for the SOURCE_TYPE column; only a copy whose operation is httpFile or
     * httpFileasArch gets HTTP_UPLOAD, and every other item keeps NETWORK_SHARE.
     */
    private static final int NETWORK_SHARE = 1;
    private static final int HTTP_UPLOAD = 2;

    /**
     * Time-filter kinds for file change, create and access dates; BEFORE, AFTER and ON carry one
     * timestamp, BETWEEN carries a start and an end, and SELECT (0) means no filter, so no
     * timestamp is read or stored.
     */
    private static final int BEFORE = 1;
    private static final int AFTER = 2;
    private static final int ON = 3;
    private static final int BETWEEN = 4;
    private static final int SELECT = 0;
    
    /**
     * Keys of the request and response maps; setConfigProps reads them and populateConfigDetails
     * writes them, so renaming one changes both sides of the API.
     */
    public static final String ACTION = "action";
    public static final String ACTION_EXTN = "type";
    public static final String SOURCE_FOLDER = "sourceFolder";
    public static final String SOURCE_FILE = "sourceFile";
    public static final String DEST_FOLDER = "destFolder";
    public static final String NEW_FILE_NAME = "newFileName";
    public static final String NEW_FOLDER_NAME = "newFolderName";
    public static final String DEST_FILE = "destFile";
    public static final String OVERWRITE = "overwrite";
    public static final String INCLUDE_SUBFOLDERS = "includeSubFolders";
    public static final String CONTINUE_ONERROR = "continueOnError";
    public static final String INLCUDE_READ_ONLY = "includeReadOnly";
    public static final String INCLUDE_HIDDEN = "includeHidden";
    public static final String INCLUDE_SYSTEM = "includeSystem";
    public static final String CREATE_DIRECTORY = "createDirectory";
    public static final String UPLOAD_FILE_LIST = "filesToCopy";
    public static final String UPLOAD_ZIP_FILE = "zipFileToCopy";
    public static final String FILE_ID = "fileID";
    public static final String FILE_NAME = "fileName";
    public static final String UPLOAD_FILE_LIST_EXIST = "fileListExist";
    public static final String CREATE_OPTION_TYPE = "createdOptionType";
    public static final String FILE_CREATED_TIME = "fileCreatedTime";
    public static final String FILE_CREATE_START_TIME = "fileCreateStartTime";
    public static final String FILE_CREATE_END_TIME = "fileCreateEndTime";
    public static final String ACCESS_OPTION_TYPE = "accessedOptionType";
    public static final String FILE_ACCESS_TIME = "fileAccessTime";
    public static final String FILE_ACCESS_START_TIME = "fileAccessStartTime";
    public static final String FILE_ACCESS_END_TIME = "fileAccessEndTime";
    public static final String CHANGE_OPTION_TYPE = "modifiedOptionType";
    public static final String FILE_CHANGED_TIME = "fileModifiedTime";
    public static final String FILE_CHANGE_START_TIME = "fileModifiedStartTime";
    public static final String FILE_CHANGE_END_TIME = "fileModifiedEndTime";
    public static final String CHANGED_BETWEEN_TIME = "ModifiedTimeBetween";
    public static final String FILE_SOURCE_TYPE = "sourceType";

    /**
     * Stays 0 when the action string matches none of the four names, in which case no path branch
     * in setConfigProps fills any paths.
     */
    private int action;
    private String actionStr;
    private int actionExtn;
    private String actionExtnStr;
    /**
     * Defaults to NETWORK_SHARE; only the COPY branch of setConfigProps recomputes it.
     */
    private int sourceType = NETWORK_SHARE;
    private String srcTypeStr;
    private String srcFolder;
    private String srcFile;
    private String destFolder;
    private String destFile;
    /**
     * Each boolean option is paired with an int mirror, and only the int is written to the
     * extension row; the ints start at FALSE and are only ever raised to TRUE, so options that do
     * not apply to an action are stored as 0.
     */
    private boolean overwrite;
    private int overwriteInt = FALSE;
    private boolean includeSubFolder;
    private int includeSubFolderInt = FALSE;
    private boolean contOnError;
    private int contOnErrorInt = FALSE;
    private boolean includeReadOnly;
    private int includeReadOnlyInt = FALSE;
    private boolean includeHidden;
    private int includeHiddenInt = FALSE;
    private boolean includeSystem;
    private int includeSystemInt = FALSE;
    private boolean createDir;
    private int createDirInt = FALSE;
    /**
     * Left null unless the item is an HTTP copy; for those, setConfigProps refuses to finish while
     * it is still null, and getDataObject reads its length.
     */
    private Long[] uploadFileIds;
    private ArrayList uploadedFiles = new ArrayList();
    /**
     * -1 and "--" mean no credential was supplied; getDataObject writes a credential row only when
     * both have been replaced.
     */
    private Long credentialId = -1L;
    private String credentialUUID = "--";

    /**
     * Each of the three time filters keeps its raw string, its code, and either one time or a
     * start and end time, all in epoch seconds.
     */
    private String createOptTypeString = "select";
    private int createOptType = SELECT;
    private String fileCreateTimeStr;
    private Long fileCreateTime;
    private Long fileCreateStartTime;
    private String fileCreateStartTimeStr;
    private Long fileCreateEndTime;
    private String fileCreateEndTimeStr;

    private String accessOptTypeString = "select";
    private int accessOptType = SELECT;
    private Long fileAccessTime;
    private String fileAccessTimeStr;
    private Long fileAccessStartTime;
    private String fileAccessStartTimeStr;
    private Long fileAccessEndTime;
    private String fileAccessEndTimeStr;

    private String changeOptTypeString = "select";
    private int changeOptType = SELECT;
    private String fileChangeTimeStr;
    private Long fileChangeTime;
    private Long fileChangeStartTime;
    private String fileChangeStartTimeStr;
    private Long fileChangeEndTime;
    private String fileChangeEndTimeStr;
    
    /**
     * -1 means no existing item id was supplied; getDataObject copies any other value into
     * CONFIG_DATA_ITEM_ID so the saved item keeps its id.
     */
    public Long detailId = -1L;
    public Long customerId = -1L;
	
	/**
	 * Used by getFileDetails to look up uploaded files.
	 */
	FileAccess dcFileAccess = new FileAccess();

    /**
     * Reads one action from configList into this instance's fields, filling only the fields the
     * chosen action and operation use; missing string keys become "" rather than null. It throws
     * the input-missing error when a wildcard path has no separator, an HTTP copy has no file ids,
     * or a chosen time filter has no date.
     */
    @Override
    public void setConfigProps(LinkedHashMap configList, Properties configProps) throws DCAPIException {
        customerId = (Long)configProps.get("customerId");
        // 1 selects backslash paths and 2 forward-slash paths; for any other value no destination
        // file is derived and no wildcard path is split.
        int platform = Integer.parseInt(configProps.get("platform").toString());
        detailId = SingleConfigUtil.getInstance().setDetailIdForConfig(configList,configProps);
        // A missing action defaults to copy; an unrecognised one leaves the action code at 0.
        actionStr = configList.get(ACTION) == null
                    ? "copy"
                    : configList.get(ACTION).toString();
        if (actionStr.equalsIgnoreCase("copy")) {
            action = COPY;
        } else if (actionStr.equalsIgnoreCase("rename")) {
            action = RENAME;
        } else if (actionStr.equalsIgnoreCase("delete")) {
            action = DELETE;
        } else if (actionStr.equalsIgnoreCase("move")) {
            action = MOVE;
        }
        // A missing operation defaults to copyFile and an unrecognised one leaves the code at 0;
        // the operation is mapped without regard to the action, and each action branch below
        // reacts only to its own operations.
        actionExtnStr = configList.get(ACTION_EXTN) == null
                            ? "copyFile"
                            : configList.get(ACTION_EXTN).toString();           // No I18N
        if (actionExtnStr.equalsIgnoreCase("copyFile")) {
            actionExtn = COPY_FILE;
        } else if (actionExtnStr.equalsIgnoreCase("copyFileToFolder")) {
            actionExtn = COPY_FILE_TO_FOLDER;
        } else if (actionExtnStr.equalsIgnoreCase("copyMultipleFile")) {
            actionExtn = COPY_MUL_FILE;
        } else if (actionExtnStr.equalsIgnoreCase("copyFolder")) {
            actionExtn = COPY_FOLDER;
        } else if (actionExtnStr.equalsIgnoreCase("renameFile")) {
            actionExtn = RENAME_FILE;
        } else if (actionExtnStr.equalsIgnoreCase("renameFolder")) {
            actionExtn = RENAME_FOLDER;
        } else if (actionExtnStr.equalsIgnoreCase("deleteFile")) {
            actionExtn = DELETE_FILE;
        } else if (actionExtnStr.equalsIgnoreCase("deleteFolder")) {
            actionExtn = DELETE_FOLDER;
        } else if (actionExtnStr.equalsIgnoreCase("deleteMultipleFile")) {
            actionExtn = DELETE_MUL_FILE;
        } else if (actionExtnStr.equalsIgnoreCase("moveFile")) {
            actionExtn = MOVE_FILE;
        } else if (actionExtnStr.equalsIgnoreCase("moveFolder")) {
            actionExtn = MOVE_FOLDER;
        } else if (actionExtnStr.equalsIgnoreCase("httpFile")) {
            actionExtn = HTTP_FILE;
        } else if (actionExtnStr.equalsIgnoreCase("httpFileasArch")) {		//No I18N
            actionExtn = HTTP_FILE_AS_ARCH;
        }

        // The source type is decided purely from the operation: the two HTTP operations read
        // uploaded file ids, and every other copy reads paths on a share.
        if (action == COPY) {		
            if (actionExtn == HTTP_FILE || actionExtn == HTTP_FILE_AS_ARCH) {
                sourceType = HTTP_UPLOAD;
            } else {
                sourceType = NETWORK_SHARE;
            }

            if (sourceType == NETWORK_SHARE) {
                if (actionExtn == COPY_FILE) {
                    // Null keys become "" so the string calls below and the rows built later do
                    // not receive null.
                    srcFile = configList.get(SOURCE_FILE) == null
                                ? ""
                                : configList.get(SOURCE_FILE).toString();
                    destFile = configList.get(DEST_FILE) == null
                                ? ""
                                : configList.get(DEST_FILE).toString();
                } else if (actionExtn == COPY_FILE_TO_FOLDER) {
                    destFolder = configList.get(DEST_FOLDER) == null
                                    ? ""
                                    : configList.get(DEST_FOLDER).toString();
                    srcFile = configList.get(SOURCE_FILE) == null
                                ? ""
                                : configList.get(SOURCE_FILE).toString();
                    // Derives the destination file by joining the destination folder, one
                    // separator and the text after the last separator of the source. Example:
                    // destFolder "D:\out" and srcFile "C:\in\a.txt" give "D:\out\a.txt"; on
                    // platform 2, "/out" and "/in/a.txt" give "/out/a.txt". A source without any
                    // separator is used whole, and an empty source leaves destFile null.
                    // populateConfigDetails strips the file name off again to report the folder.
                    if (platform == 1) {
                        if (srcFile != null && srcFile.trim().length() > 0) {
                            destFile = destFolder.concat("\\".concat(srcFile.substring(srcFile.lastIndexOf("\\") + 1)));
                        }
                    } else if (platform == 2) {
                        if (srcFile != null && srcFile.trim().length() > 0) {
                            destFile = destFolder.concat("/".concat(srcFile.substring(srcFile.lastIndexOf("/") + 1)));
                        }
                    }
                } else if (actionExtn == COPY_MUL_FILE) {
                    srcFile = configList.get(SOURCE_FILE) == null
                                ? ""
                                : configList.get(SOURCE_FILE).toString();
                    if (platform == 1) {
                        if (srcFile != null && srcFile.trim().length() > 0) {
                            // A wildcard path must contain a separator, or the folder cannot be
                            // split from the pattern.
                            if (srcFile.lastIndexOf("\\") < 0) {
                                throw inputMissing();
                            }
                            // Splits "folder\*pattern": the folder is everything before the last
                            // separator and the pattern is everything after the first '*'.
                            // Example: "C:\logs\*.txt" gives srcFolder "C:\logs" and srcFile
                            // ".txt". With no '*', indexOf returns -1, so the whole input stays in
                            // srcFile. populateConfigDetails rebuilds the same form from the two
                            // parts.
                            srcFolder = srcFile.substring(0, srcFile.lastIndexOf("\\"));
                            srcFile = srcFile.substring(srcFile.indexOf("*") + 1, srcFile.length());
                        }
                    } else if (platform == 2) {
                        if (srcFile != null && srcFile.trim().length() > 0) {
                            if (srcFile.lastIndexOf("/") < 0) {
                                throw inputMissing();
                            }
                            srcFolder = srcFile.substring(0, srcFile.lastIndexOf("/"));
                            srcFile = srcFile.substring(srcFile.indexOf("*") + 1, srcFile.length());
                        }
                    }
                    destFolder = configList.get(DEST_FOLDER) == null
                                    ? ""
                                    : configList.get(DEST_FOLDER).toString();
                } else if (actionExtn == COPY_FOLDER) {
                    srcFolder = configList.get(SOURCE_FOLDER) == null
                                    ? ""
                                    : configList.get(SOURCE_FOLDER).toString();
                    destFolder = configList.get(DEST_FOLDER) == null
                                    ? ""
                                    : configList.get(DEST_FOLDER).toString();
                }
            } else { //For HTTP Upload of Files
                // Each element of the filesToCopy list must be a map carrying fileID; ids are
                // parsed in list order, and a non-numeric id throws NumberFormatException.
                if (actionExtn == HTTP_FILE) {
                    if (configList.get(UPLOAD_FILE_LIST) != null) {
                        uploadedFiles = (ArrayList) configList.get(UPLOAD_FILE_LIST);
                        Iterator filesItr = uploadedFiles.iterator();
                        uploadFileIds = new Long[uploadedFiles.size()];
                        int i = 0;
                        while (filesItr.hasNext()) {
                            LinkedHashMap fileObj = (LinkedHashMap) filesItr.next();
                            uploadFileIds[i++] = Long.parseLong(fileObj.get(FILE_ID).toString());
                        }
                    }
                } else if (actionExtn == HTTP_FILE_AS_ARCH) {
                    // An archive copy carries a single file map, so the id array has one element.
                    if (configList.get(UPLOAD_ZIP_FILE) != null) {
                        LinkedHashMap fileObj = (LinkedHashMap) configList.get(UPLOAD_ZIP_FILE);
                        uploadFileIds = new Long[1];
                        uploadFileIds[0] = Long.parseLong(fileObj.get(FILE_ID).toString());
                    }
                }
                // Either HTTP operation without its file key leaves the array null, and the
                // request is rejected; an empty filesToCopy list gives a zero-length array, which
                // passes this check and produces no file rows later.
                if (uploadFileIds == null) {
                    throw inputMissing();
                }
                destFolder = configList.get(DEST_FOLDER) == null
                                ? ""
                                :  configList.get(DEST_FOLDER).toString();
            }
        } else if (action == RENAME) {
            if (actionExtn == RENAME_FILE) {
                srcFile = configList.get(SOURCE_FILE) == null
                            ? ""
                            : configList.get(SOURCE_FILE).toString();
                // For renames the new name goes into destFile or destFolder, which getDataObject
                // writes to DEST_FILE or DEST_FOLDER.
                destFile = configList.get(NEW_FILE_NAME) == null
                            ? ""
                            : configList.get(NEW_FILE_NAME).toString();
            } else if (actionExtn == RENAME_FOLDER) {
                srcFolder = configList.get(SOURCE_FOLDER) == null
                                ? ""
                                : configList.get(SOURCE_FOLDER).toString();
                destFolder = configList.get(NEW_FOLDER_NAME) == null
                                ? ""
                                : configList.get(NEW_FOLDER_NAME).toString();
            }
        } else if (action == DELETE) {
            if (actionExtn == DELETE_FILE) {
                srcFile = configList.get(SOURCE_FILE) == null
                            ? ""
                            : configList.get(SOURCE_FILE).toString();
            } else if (actionExtn == DELETE_FOLDER) {
                srcFolder = configList.get(SOURCE_FOLDER) == null
                                ? ""
                                : configList.get(SOURCE_FOLDER).toString();
            } else if (actionExtn == DELETE_MUL_FILE) {
                srcFile = configList.get(SOURCE_FILE) == null
                            ? ""
                            : configList.get(SOURCE_FILE).toString();
                // Same wildcard split as the multiple-file copy above, so both operations store
                // the folder and the pattern separately.
                if (platform == 1) {
                    if (srcFile != null && srcFile.trim().length() > 0) {
                        if (srcFile.lastIndexOf("\\") < 0) {
                            throw inputMissing();
                        }
                        srcFolder = srcFile.substring(0, srcFile.lastIndexOf("\\"));
                        srcFile = srcFile.substring(srcFile.indexOf("*") + 1, srcFile.length());
                    }
                } else if (platform == 2) {
                    if (srcFile != null && srcFile.trim().length() > 0) {
                        if (srcFile.lastIndexOf("/") < 0) {
                            throw inputMissing();
                        }
                        srcFolder = srcFile.substring(0, srcFile.lastIndexOf("/"));
                        srcFile = srcFile.substring(srcFile.indexOf("*") + 1, srcFile.length());
                    }
                }
            }
        } else if (action == MOVE) {
            if (actionExtn == MOVE_FILE) {
                srcFile = configList.get(SOURCE_FILE) == null
                            ? ""
                            : configList.get(SOURCE_FILE).toString();
                destFile = configList.get(DEST_FILE) == null
                            ? ""
                            : configList.get(DEST_FILE).toString();
            } else if (actionExtn == MOVE_FOLDER) {
                srcFolder = configList.get(SOURCE_FOLDER) == null
                                ? ""
                                : configList.get(SOURCE_FOLDER).toString();
                destFolder = configList.get(DEST_FOLDER) == null
                                ? ""
                                : configList.get(DEST_FOLDER).toString();
            }
        }

        if(action == COPY) {
            // The value must be a Boolean when present, or the cast throws ClassCastException; the
            // same holds for every option flag below.
            overwrite = configList.get(OVERWRITE) == null
                            ? Boolean.FALSE
                            : (Boolean)configList.get(OVERWRITE);
            if (overwrite) {
                overwriteInt = TRUE;
            }
        }

        // Directory creation is read for copies and moves only; deletes leave createDirInt at
        // FALSE.
        if(action == COPY || action == MOVE) {
            createDir = configList.get(CREATE_DIRECTORY) == null
                            ? Boolean.FALSE
                            : (Boolean)configList.get(CREATE_DIRECTORY);
            if (createDir) {
                createDirInt = TRUE;
            }
        }

        // Subfolder and continue-on-error options apply only to the operations that touch many
        // files: multiple-file or folder copies and deletes.
        if(actionExtn == DELETE_MUL_FILE || actionExtn == DELETE_FOLDER || actionExtn == COPY_MUL_FILE || actionExtn == COPY_FOLDER) {
            includeSubFolder = configList.get(INCLUDE_SUBFOLDERS) == null
                                ? Boolean.FALSE
                                : (Boolean)configList.get(INCLUDE_SUBFOLDERS);
            if (includeSubFolder) {
                includeSubFolderInt = TRUE;
            }

            contOnError = configList.get(CONTINUE_ONERROR) == null
                            ? Boolean.FALSE
                            : (Boolean)configList.get(CONTINUE_ONERROR);
            if (contOnError) {
                contOnErrorInt = TRUE;
            }
        }

        // Read-only, hidden and system options apply to every delete and to the multiple-file and
        // folder copies.
        if (action == DELETE || actionExtn == COPY_MUL_FILE || actionExtn == COPY_FOLDER) {
            includeReadOnly = configList.get(INLCUDE_READ_ONLY) == null
                                ? Boolean.FALSE
                                : (Boolean)configList.get(INLCUDE_READ_ONLY);
            if (includeReadOnly) {
                includeReadOnlyInt = TRUE;
            }
            includeHidden = configList.get(INCLUDE_HIDDEN) == null
                                ? Boolean.FALSE
                                : (Boolean)configList.get(INCLUDE_HIDDEN);
            if (includeHidden) {
                includeHiddenInt = TRUE;
            }
            includeSystem = configList.get(INCLUDE_SYSTEM) == null
                                ? Boolean.FALSE
                                : (Boolean)configList.get(INCLUDE_SYSTEM);
            if (includeSystem) {
                includeSystemInt = TRUE;
            }
        }

        // Date filters are read for every delete and every share copy; HTTP copies, renames and
        // moves keep SELECT and store no timestamps.
        if(action == DELETE || actionExtn == COPY_FILE || actionExtn == COPY_FILE_TO_FOLDER
                || actionExtn == COPY_MUL_FILE || actionExtn == COPY_FOLDER){

            changeOptTypeString = configList.get(CHANGE_OPTION_TYPE) == null
                                    ? "select"
                                    : (String)configList.get(CHANGE_OPTION_TYPE);
            // An unrecognised kind maps to SELECT, so no date is read. Example: "between" maps to
            // 4, so both a start and an end date are required.
            changeOptType = timeOptionType(changeOptTypeString);

            if (changeOptType != SELECT) {
                if (changeOptType != BETWEEN) {
                    fileChangeTimeStr = configList.get(FILE_CHANGED_TIME) == null
                                            ? ""
                                            : configList.get(FILE_CHANGED_TIME).toString();
                    // A chosen before, after or on filter with no date throws the input-missing
                    // error through timeStringToLong.
                    fileChangeTime = timeStringToLong(fileChangeTimeStr);
                } else {
                    fileChangeStartTimeStr = configList.get(FILE_CHANGE_START_TIME) == null
                                                ? ""
                                                : configList.get(FILE_CHANGE_START_TIME).toString();
                    fileChangeStartTime = timeStringToLong(fileChangeStartTimeStr);
                    fileChangeEndTimeStr = configList.get(FILE_CHANGE_END_TIME) == null
                                                ? ""
                                                : configList.get(FILE_CHANGE_END_TIME).toString();
                    fileChangeEndTime = timeStringToLong(fileChangeEndTimeStr);
                }
            }

            createOptTypeString = configList.get(CREATE_OPTION_TYPE) == null
                                    ? "select"
                                    : (String)configList.get(CREATE_OPTION_TYPE);
            createOptType = timeOptionType(createOptTypeString);

            if (createOptType != SELECT) {
                if (createOptType != BETWEEN) {
                    fileCreateTimeStr = configList.get(FILE_CREATED_TIME) == null
                                            ? ""
                                            : configList.get(FILE_CREATED_TIME).toString();
                    fileCreateTime = timeStringToLong(fileCreateTimeStr);
                } else {
                    fileCreateStartTimeStr = configList.get(FILE_CREATE_START_TIME) == null
                                                ? ""
                                                : configList.get(FILE_CREATE_START_TIME).toString();
                    fileCreateStartTime = timeStringToLong(fileCreateStartTimeStr);
                    fileCreateEndTimeStr = configList.get(FILE_CREATE_END_TIME) == null
                                                ? ""
                                                : configList.get(FILE_CREATE_END_TIME).toString();
                    fileCreateEndTime = timeStringToLong(fileCreateEndTimeStr);
                }
            }

            accessOptTypeString = configList.get(ACCESS_OPTION_TYPE) == null
                                    ? "select"
                                    : (String)configList.get(ACCESS_OPTION_TYPE);
            accessOptType = timeOptionType(accessOptTypeString);

            if (accessOptType != SELECT) {
                if (accessOptType != BETWEEN) {
                    fileAccessTimeStr = configList.get(FILE_ACCESS_TIME) == null
                                            ? ""
                                            : configList.get(FILE_ACCESS_TIME).toString();
                    fileAccessTime = timeStringToLong(fileAccessTimeStr);
                } else {
                    fileAccessStartTimeStr = configList.get(FILE_ACCESS_START_TIME) == null
                                                ? ""
                                                : configList.get(FILE_ACCESS_START_TIME).toString();
                    fileAccessStartTime = timeStringToLong(fileAccessStartTimeStr);
                    fileAccessEndTimeStr = configList.get(FILE_ACCESS_END_TIME) == null
                                            ? ""
                                            : configList.get(FILE_ACCESS_END_TIME).toString();
                    fileAccessEndTime = timeStringToLong(fileAccessEndTimeStr);
                }
            }
        }
        
        // Credentials are kept only for the four share copy operations; a missing id or UUID
        // leaves its sentinel, which stops getDataObject from writing a credential row.
        if(actionExtn == COPY_FILE || actionExtn == COPY_FILE_TO_FOLDER || actionExtn == COPY_MUL_FILE
                || actionExtn == COPY_FOLDER) {
            if (configList.get("credentialDetails") != null) {
                LinkedHashMap credentialDetails = (LinkedHashMap) configList.get("credentialDetails");
                credentialId = credentialDetails.get("credentialID") == null ? -1L : Long.parseLong(credentialDetails.get("credentialID").toString());
                credentialUUID = credentialDetails.get("credentialUUID") == null ? "--" : credentialDetails.get("credentialUUID").toString();
            }
        }
    }

    /**
     * Adds rows for every configuration in the array to dataObject, which must already hold a
     * ConfigData row; every instance must be a FileFolderConfig on which setConfigProps has run.
     * Execution order follows array position. Any exception is logged and rethrown as SyMException
     * 1001, and by then dataObject may already hold rows from earlier items.
     */
    @Override
    public DataObject getDataObject(Configuration[] configArray, DataObject dataObject) throws SyMException, DataAccessException {
        new FileAccess();
        try {
            // Starts at 0 and rises by one per item; populateConfigDetails relies on these values
            // covering 0 to n-1 to restore the order.
            int execOrder = 0;
            for (Configuration configuration : configArray) {
                FileFolderConfig ffConfig = (FileFolderConfig) configuration;
                // Every item links to the first ConfigData row in the DataObject.
                Row configData = dataObject.getRow("ConfigData");
                Object configDataID = configData.get("CONFIG_DATA_ID");

                Row configDataItemRow = new Row("ConfigDataItem");
                configDataItemRow.set("EXECUTION_ORDER", execOrder);
                configDataItemRow.set("CONFIG_DATA_ID", configDataID);
				
				// A supplied detail id is set on the item row; every child row below copies
				// CONFIG_DATA_ITEM_ID from this row, so they are built after this step.
				if(ffConfig.detailId!=-1L)
					{
					configDataItemRow.set("CONFIG_DATA_ITEM_ID", ffConfig.detailId);
					}
                dataObject.addRow(configDataItemRow);
                execOrder++;
                // SubConfig Table -> DCFileFolderConfig
                Row actionRow = new Row("DCFileFolderConfig");
                actionRow.set("CONFIG_DATA_ITEM_ID", configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                actionRow.set("ACTION", ffConfig.action);
                actionRow.set("OPERATION", ffConfig.actionExtn);
                actionRow.set("SOURCE_TYPE", ffConfig.sourceType);
                // A share copy writes one source row; which of SRC_FILE and SRC_FOLDER it fills,
                // and whether DEST_FILE or DEST_FOLDER goes on the action row, depends on the
                // operation.
                if (ffConfig.action == COPY) {
                    if (ffConfig.sourceType == NETWORK_SHARE) {
                        Row actionSrcFileRow = new Row("DCFFConfigSrcDetails");
                        actionSrcFileRow.set("CONFIG_DATA_ITEM_ID", configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                        if (ffConfig.actionExtn == COPY_FILE) {
                            actionSrcFileRow.set("SRC_FILE", ffConfig.srcFile);
                            actionRow.set("DEST_FILE", ffConfig.destFile);
                        } else if (ffConfig.actionExtn == COPY_FILE_TO_FOLDER) {
                            actionSrcFileRow.set("SRC_FILE", ffConfig.srcFile);
                            actionRow.set("DEST_FILE", ffConfig.destFile);
                            actionRow.set("DEST_FOLDER", ffConfig.destFolder);
                        } else if (ffConfig.actionExtn == COPY_MUL_FILE) {
                            actionSrcFileRow.set("SRC_FOLDER", ffConfig.srcFolder);
                            actionSrcFileRow.set("SRC_FILE", ffConfig.srcFile);
                            actionRow.set("DEST_FOLDER", ffConfig.destFolder);
                        } else if (ffConfig.actionExtn == COPY_FOLDER) {
                            actionSrcFileRow.set("SRC_FOLDER", ffConfig.srcFolder);
                            actionRow.set("DEST_FOLDER", ffConfig.destFolder);
                        }
                        dataObject.addRow(actionSrcFileRow);
                    } else {
                        if (ffConfig.actionExtn == HTTP_FILE_AS_ARCH || ffConfig.actionExtn == HTTP_FILE) {
                            // For each uploaded id there is one row in
                            // ConfigDataItemDCFilesMapping and one source row carrying the file
                            // name from DCFiles; a zero-length array adds neither.
                            if (ffConfig.uploadFileIds.length != 0) {
                                for (int i = 0; i < ffConfig.uploadFileIds.length; i++) {
                                    Row configDataFileRow = new Row("ConfigDataItemDCFilesMapping");
                                    configDataFileRow.set("CONFIG_DATA_ITEM_ID", configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                                    configDataFileRow.set("FILE_ID", ffConfig.uploadFileIds[i]);
                                    dataObject.addRow(configDataFileRow);

                                    Row actionSrcFileRow = new Row("DCFFConfigSrcDetails");
                                    actionSrcFileRow.set("CONFIG_DATA_ITEM_ID", configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                                    // getFileDetails returns null when its lookup throws, and the
                                    // getFirstValue call on that null result is then caught below
                                    // and rethrown as SyMException 1001.
                                    DataObject fileObj = getFileDetails(ffConfig.uploadFileIds[i]);
                                    actionSrcFileRow.set("SRC_FILE", fileObj.getFirstValue("DCFiles", "FILE_NAME"));
                                    // Stored empty here; populateConfigDetails reads
                                    // HTTP_FILE_PATH only when the file-mapping table is absent.
                                    actionSrcFileRow.set("HTTP_FILE_PATH", "");
                                    dataObject.addRow(actionSrcFileRow);
                                }
                            }
                        }
                        actionRow.set("DEST_FOLDER", ffConfig.destFolder);
                    }
                } else if (ffConfig.action == RENAME) {
                    Row actionSrcFileRow = new Row("DCFFConfigSrcDetails");
                    actionSrcFileRow.set("CONFIG_DATA_ITEM_ID", configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                    if (ffConfig.actionExtn == RENAME_FILE) {
                        actionSrcFileRow.set("SRC_FILE", ffConfig.srcFile);
                        actionRow.set("DEST_FILE", ffConfig.destFile);
                    } else if (ffConfig.actionExtn == RENAME_FOLDER) {
                        actionSrcFileRow.set("SRC_FOLDER", ffConfig.srcFolder);
                        actionRow.set("DEST_FOLDER", ffConfig.destFolder);
                    }
                    dataObject.addRow(actionSrcFileRow);
                } else if (ffConfig.action == DELETE) {
                    Row actionSrcFileRow = new Row("DCFFConfigSrcDetails");
                    actionSrcFileRow.set("CONFIG_DATA_ITEM_ID", configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                    if (ffConfig.actionExtn == DELETE_FILE) {
                        actionSrcFileRow.set("SRC_FILE", ffConfig.srcFile);
                    } else if (ffConfig.actionExtn == DELETE_FOLDER) {
                        actionSrcFileRow.set("SRC_FOLDER", ffConfig.srcFolder);
                    } else if (ffConfig.actionExtn == DELETE_MUL_FILE) {
                        actionSrcFileRow.set("SRC_FOLDER", ffConfig.srcFolder);
                        actionSrcFileRow.set("SRC_FILE", ffConfig.srcFile);
                    }
                    dataObject.addRow(actionSrcFileRow);
                } else if (ffConfig.action == MOVE) {
                    Row actionSrcFileRow = new Row("DCFFConfigSrcDetails");
                    actionSrcFileRow.set("CONFIG_DATA_ITEM_ID", configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                    if (ffConfig.actionExtn == MOVE_FILE) {
                        actionSrcFileRow.set("SRC_FILE", ffConfig.srcFile);
                        actionRow.set("DEST_FILE", ffConfig.destFile);
                    } else if (ffConfig.actionExtn == MOVE_FOLDER) {
                        // A folder move is stored in the SRC_FILE and DEST_FILE columns, and
                        // populateConfigDetails reads a folder move back from those same columns,
                        // so both sides must change together.
                        actionSrcFileRow.set("SRC_FILE", ffConfig.srcFolder);
                        actionRow.set("DEST_FILE", ffConfig.destFolder);
                    }
                    dataObject.addRow(actionSrcFileRow);
                }
                dataObject.addRow(actionRow);

                // Only copies, moves and deletes get an extension row; renames get none, which
                // populateConfigDetails relies on by skipping the row for them.
                Row optionRow = new Row("DCFileFolderConfigExtn");
                if (ffConfig.action == COPY || ffConfig.action == MOVE || ffConfig.action == DELETE) {
                    optionRow.set("CONFIG_DATA_ITEM_ID", configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                    if (ffConfig.action == COPY) {
                        // OVERWRITE_EXISTING is set only for copies; options not parsed for the
                        // action are written with their FALSE defaults.
                        optionRow.set("OVERWRITE_EXISTING", ffConfig.overwriteInt);
                    }
                    optionRow.set("INC_SUB_FOLDERS", ffConfig.includeSubFolderInt);
                    optionRow.set("OVERWRITE_READ_ONLY", ffConfig.includeReadOnlyInt);
                    optionRow.set("CONTINUE_ON_ERROR", ffConfig.contOnErrorInt);
                    optionRow.set("INC_HIDDEN", ffConfig.includeHiddenInt);
                    optionRow.set("INC_SYSTEM", ffConfig.includeSystemInt);
                    optionRow.set("CREATE_DIR", ffConfig.createDirInt);

                    // The filter kind is always stored, and only the timestamps that kind uses are
                    // set: one for before, after or on, two for between, none for select.
                    optionRow.set("CHANGE_TIME_CRI_TYPE", ffConfig.changeOptType);
                    if (ffConfig.changeOptType != SELECT) {
                        if (ffConfig.changeOptType != BETWEEN) {
                            optionRow.set("FILE_CHANGED_TIME", ffConfig.fileChangeTime);
                        } else {
                            optionRow.set("FILE_CHANGED_START_TIME", ffConfig.fileChangeStartTime);
                            optionRow.set("FILE_CHANGED_END_TIME", ffConfig.fileChangeEndTime);
                        }
                    }
                    optionRow.set("CREATE_TIME_CRI_TYPE", ffConfig.createOptType);
                    if (ffConfig.createOptType != SELECT) {
                        if (ffConfig.createOptType != BETWEEN) {
                            optionRow.set("FILE_CREATED_TIME", ffConfig.fileCreateTime);
                        } else {
                            optionRow.set("FILE_CREATED_START_TIME", ffConfig.fileCreateStartTime);
                            optionRow.set("FILE_CREATED_END_TIME", ffConfig.fileCreateEndTime);
                        }
                    }
                    optionRow.set("ACCESS_TIME_CRI_TYPE", ffConfig.accessOptType);
                    if (ffConfig.accessOptType != SELECT) {
                        if (ffConfig.accessOptType != BETWEEN) {
                            optionRow.set("FILE_ACCESS_TIME", ffConfig.fileAccessTime);
                        } else {
                            optionRow.set("FILE_ACCESS_START_TIME", ffConfig.fileAccessStartTime);
                            optionRow.set("FILE_ACCESS_END_TIME", ffConfig.fileAccessEndTime);
                        }
                    }
                    dataObject.addRow(optionRow);
                }
				if ((ffConfig.actionExtn == COPY_FILE || ffConfig.actionExtn == COPY_FILE_TO_FOLDER || ffConfig.actionExtn == COPY_MUL_FILE || ffConfig.actionExtn == COPY_FOLDER)) {
					// The credential row is written only when both the id and the UUID were
					// supplied and isUsedCredentialActive accepts them for collection 0.
					if (ffConfig.credentialId != -1L && !ffConfig.credentialUUID.equals("--") && SingleConfigUtil.getInstance().isUsedCredentialActive(ffConfig.credentialId, ffConfig.credentialUUID,0L)) {
						Row credRow = new Row("ConfigDataItemCredMapping");
						credRow.set("CONFIG_DATA_ITEM_ID", configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
						credRow.set("CREDENTIAL_ID", ffConfig.credentialId);
						credRow.set("CREDENTIAL_UUID", ffConfig.credentialUUID);
						dataObject.addRow(credRow);
					}
				}
            }
            return dataObject;
        } catch (Exception ex) {
            configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Windows File Folder Config Config.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Rebuilds request-style maps from the rows of one ConfigData and returns them sorted by
     * EXECUTION_ORDER. It is not read-only: for HTTP items with no file-mapping table it registers
     * the files found under HTTP_FILE_PATH, adds mapping rows to configDO and persists it. Errors
     * are logged and rethrown as SyMException 1001.
     */
    @Override
    public ArrayList populateConfigDetails(DataObject configDO) throws SyMException, DataAccessException {
        ArrayList<LinkedHashMap> configDetailsArray = new ArrayList();
        ArrayList executionOrderArray = new ArrayList();
        ArrayList<LinkedHashMap> finalConfigDetailsArray = new ArrayList();
		// This local instance is the one used for addDCFile below.
		FileAccess dcFileAccess = new FileAccess();

        try {
        	// Stays 0 when the DataObject has no customer relation, which later makes addDCFile
        	// receive null as the customer.
        	Long customerId = 0L;
        	if (configDO.containsTable("CollnToCustomerRel")) {
	            customerId = (Long) configDO.getRow("CollnToCustomerRel").get("CUSTOMER_ID");
        	}
			Long collectionId = (Long) configDO.getRow("CfgDataToCollection").get("COLLECTION_ID");
			Integer configId = (Integer) configDO.getRow("ConfigData").get("CONFIG_ID");
			// The platform id picks the separator used to rebuild paths, in the same way
			// setConfigProps uses platform 1 and 2.
			int platformID = SingleConfigUtil.getInstance().getPlatformIdFromConfigId(configId);
            Iterator iterator = configDO.getRows("DCFileFolderConfig");

            while (iterator.hasNext()) {
                LinkedHashMap ffConfigHash = new LinkedHashMap();
                Row ffConfigRow = (Row) iterator.next();
                Long configDataItem = (Long) ffConfigRow.get("CONFIG_DATA_ITEM_ID");
				ffConfigHash.put("detailId",configDataItem);
                // Unknown action codes become "", and unknown operation codes likewise become "".
                int action = (Integer) ffConfigRow.get("ACTION");
                String actionStr="";
                if(action == COPY)
                    {
					actionStr="copy";
                    }
                else if(action == RENAME)
                    {
					actionStr="rename";
                    }
                else if(action == MOVE)
                    {
					actionStr="move";
                    }
                else if(action == DELETE)
                    {
					actionStr="delete";
                    }
                ffConfigHash.put("action", actionStr);
                int opertion = (Integer) ffConfigRow.get("OPERATION");
                String opertionStr = "";
                if(opertion == COPY_FILE)
                    {
					opertionStr = "copyFile";
                    }
                else if(opertion == COPY_FILE_TO_FOLDER)
                    {
					opertionStr = "copyFileToFolder";
                    }
                else if(opertion == COPY_MUL_FILE)
                    {
					opertionStr = "copyMultipleFile";
                    }
                else if(opertion == COPY_FOLDER)
                    {
					opertionStr = "copyFolder";
                    }
                else if(opertion == RENAME_FILE)
                    {
					opertionStr = "renameFile";
                    }
                else if(opertion == RENAME_FOLDER)
                    {
					opertionStr = "renameFolder";
                    }
                else if(opertion == MOVE_FILE)
                    {
					opertionStr = "moveFile";
                    }
                else if(opertion == MOVE_FOLDER)
                    {
					opertionStr = "moveFolder";
                    }
                else if(opertion == DELETE_FILE)
                    {
					opertionStr = "deleteFile";
                    }
                else if(opertion == DELETE_FOLDER)
                    {
					opertionStr = "deleteFolder";
                    }
                else if(opertion == DELETE_MUL_FILE)
                    {
					opertionStr = "deleteMultipleFile";
                    }
                else if(opertion == MOVE_FILE)
                    {
					opertionStr = "moveFile";
                    }
                else if(opertion == MOVE_FOLDER)
                    {
					opertionStr = "moveFolder";
                    }
                else if(opertion == HTTP_FILE)
                    {
					opertionStr = "httpFile";
                    }
		      else if(opertion == HTTP_FILE_AS_ARCH)
		          {
		        opertionStr = "httpFileasArch";		//No I18N
		          }
                ffConfigHash.put("type", opertionStr);
                // A source type other than the two known codes leaves the sourceType key out of
                // the map.
                int sourceType = (Integer) ffConfigRow.get("SOURCE_TYPE");
                if(sourceType==NETWORK_SHARE)
                    {
					ffConfigHash.put(FILE_SOURCE_TYPE, "networkShare");
                    }
                else if(sourceType==HTTP_UPLOAD)
                    {	
					ffConfigHash.put(FILE_SOURCE_TYPE, "http");
                    }
				

                // Read for every item, so the DEST_FOLDER column must be non-null in every
                // DCFileFolderConfig row, or toString throws.
                String destFolder = ffConfigRow.get("DEST_FOLDER").toString();
                // Selects the source rows belonging to this item only.
                Criteria criteria1 = new Criteria(Column.getColumn("DCFFConfigSrcDetails", "CONFIG_DATA_ITEM_ID"), configDataItem, QueryConstants.EQUAL);

							
                if (opertion == HTTP_FILE || opertion == HTTP_FILE_AS_ARCH) {
					
					
					ffConfigHash.put(DEST_FOLDER,destFolder);
					ArrayList uploadFilesList = new ArrayList();
	                	// When mapping rows exist, each mapped file contributes its id and DCFiles
	                	// name; files whose lookup fails are skipped rather than failing the whole
	                	// item.
	                	if(configDO.containsTable("ConfigDataItemDCFilesMapping")){
					Criteria criteria = new Criteria(Column.getColumn("ConfigDataItemDCFilesMapping", "CONFIG_DATA_ITEM_ID"), configDataItem, QueryConstants.EQUAL);
						Iterator fileMappingItr = configDO.getRows("ConfigDataItemDCFilesMapping", criteria);
						while (fileMappingItr.hasNext()){
							Row fileMappingRow = (Row) fileMappingItr.next();
							Long fileId = (Long) fileMappingRow.get("FILE_ID");
							String fileName ="";
							DataObject fileObj = getFileDetails(fileId);
							if (fileObj == null) {
								continue;
							}
							fileName = (String) fileObj.getFirstValue("DCFiles", "FILE_NAME");	
							LinkedHashMap fileobj = new LinkedHashMap();
							fileobj.put(FILE_ID,fileId);
                        fileobj.put(FILE_NAME,fileName);
                        uploadFilesList.add(fileobj);	
						}
					}
						
						else if(configDO.containsTable("DCFFConfigSrcDetails")){
						Iterator itr = configDO.getRows("DCFFConfigSrcDetails",criteria1);
						while (itr.hasNext()){
						Row ffConfigSrcRow = (Row) itr.next();
						String filePath = ffConfigSrcRow.get("HTTP_FILE_PATH").toString();
						ffConfigSrcRow.get("SRC_FILE").toString();
						
						LinkedHashMap fileobj = new LinkedHashMap();
								
                                String srcFullPath;     
                                if(CustomerInfoUtil.isSAS) {
                                    // In the isSAS case on a backslash platform, each "/" becomes
                                    // one backslash, since replaceAll reads the doubled separator
                                    // as an escaped backslash: "cfg/a.zip" becomes "cfg\a.zip".
                                    // Otherwise the relative path is joined under the client data
                                    // parent directory.
                                    srcFullPath = File.separator.equals("\\")
                                                    ? filePath.replaceAll("/", File.separator+File.separator)
                                                    : filePath;
                                } else {
                                    srcFullPath = DCMetaDataUtil.getInstance().getClientDataParentDir()
                                                    + File.separator
                                                    + filePath;
                                }		
                                String fileName = ApiFactory.getFileAccessAPI().getFileName(srcFullPath);
                                Long newfileId=0L;
                                // Only a real customer id is passed; null, -1 and 0 all register
                                // the file with no customer.
                                if (customerId != null && customerId != -1L && customerId != 0L) {
                                    newfileId = dcFileAccess.addDCFile(fileName, srcFullPath, customerId, "Configurations");
                                } else {
                                    newfileId = dcFileAccess.addDCFile(fileName, srcFullPath, null, "Configurations");
                                }
						fileobj.put(FILE_ID,newfileId);
                        fileobj.put(FILE_NAME,fileName);
                        uploadFilesList.add(fileobj);
								
                                Row configDataItemFileRow = new Row("ConfigDataItemDCFilesMapping");
                                configDataItemFileRow.set("CONFIG_DATA_ITEM_ID",configDataItem);
                                configDataItemFileRow.set("FILE_ID", newfileId);
                                configDO.addRow(configDataItemFileRow);
						}
						// Persists the mapping rows added above in one update after the loop.
						SyMUtil.getPersistence().update(configDO);	
						}						
					// An archive item reports only the first file; an empty list makes get(0)
					// throw, which the catch turns into SyMException 1001.
					if (opertion == HTTP_FILE_AS_ARCH) {
							ffConfigHash.put(UPLOAD_ZIP_FILE,uploadFilesList.get(0));
					} else {
							ffConfigHash.put(UPLOAD_FILE_LIST,uploadFilesList);
					}
				
                } else if (configDO.containsTable("DCFFConfigSrcDetails")) {
                    // Non-HTTP items have one source row each; its SRC_FILE and SRC_FOLDER
                    // columns, and DEST_FILE on the action row, must be non-null, as toString is
                    // called on each.
                    Row ffConfigSrcRow = configDO.getRow("DCFFConfigSrcDetails", criteria1);
                    String srcFile = ffConfigSrcRow.get("SRC_FILE").toString();
                    String destFile = ffConfigRow.get("DEST_FILE").toString();
					String srcFolder = ffConfigSrcRow.get("SRC_FOLDER").toString();

					if(opertion == COPY_FILE || opertion == MOVE_FILE){
						ffConfigHash.put(SOURCE_FILE, srcFile);
						ffConfigHash.put(DEST_FILE, destFile);
					}
					else if(opertion == COPY_FILE_TO_FOLDER){
						ffConfigHash.put(SOURCE_FILE, srcFile);
						// Reverses the file-name join from setConfigProps by cutting at the last
						// separator: "D:\out\a.txt" gives "D:\out". A non-empty value without the
						// separator makes substring throw, which the catch wraps.
						if (platformID == 1) {
							if (destFile != null && destFile.trim().length() > 0) {
								destFile = destFile.substring(0, destFile.lastIndexOf("\\"));
							}
						} else if(platformID == 2) {
							if (destFile != null && destFile.trim().length() > 0) {
								destFile = destFile.substring(0, destFile.lastIndexOf("/"));
							}
						}
						ffConfigHash.put(DEST_FOLDER,destFile);
					}
					else if(opertion == COPY_MUL_FILE){
					// Source File Format --> ${srcFolder}\*${srcFile} OR ${srcFolder}/*${srcFile}
						if (srcFile.equalsIgnoreCase("")) {
							srcFile = ".*";
                            }
						if (platformID == 1) {
	                        srcFile = srcFolder.concat("\\*").concat(srcFile);
                        } else if ( platformID == 2) {
                        	srcFile = srcFolder.concat("/*").concat(srcFile);
                        }

						ffConfigHash.put(SOURCE_FILE, srcFile);
						ffConfigHash.put(DEST_FOLDER, destFolder);
					}
					else if(opertion == COPY_FOLDER) {
						ffConfigHash.put(SOURCE_FOLDER, srcFolder);
						ffConfigHash.put(DEST_FOLDER,destFolder);
					}
					else if(opertion == RENAME_FILE){
						ffConfigHash.put(SOURCE_FILE, srcFile);
						ffConfigHash.put(NEW_FILE_NAME, destFile);
					}
					else if(opertion == RENAME_FOLDER) {
						ffConfigHash.put(SOURCE_FOLDER, srcFolder);
						ffConfigHash.put(NEW_FOLDER_NAME, destFolder);
					}
					else if(opertion == MOVE_FOLDER){
						// Folder moves come back from the file columns, matching how getDataObject
						// stores them.
						ffConfigHash.put(SOURCE_FOLDER, srcFile);
						ffConfigHash.put(DEST_FOLDER, destFile);
					}
					else if(opertion == DELETE_FILE) {
						ffConfigHash.put(SOURCE_FILE, srcFile);
					}
					else if(opertion == DELETE_FOLDER){
						ffConfigHash.put(SOURCE_FOLDER, srcFolder);
					}
					else if(opertion == DELETE_MUL_FILE) {
					// Source File Format --> ${srcFolder}\*${srcFile} OR ${srcFolder}/*${srcFile}
						if (srcFile.equalsIgnoreCase("")) {
						srcFile = ".*";
						}
						if (platformID == 1) {
							srcFile = srcFolder.concat("\\*").concat(srcFile);
						} else if (platformID == 2) {
							srcFile = srcFolder.concat("/*").concat(srcFile);
						}
						ffConfigHash.put(SOURCE_FILE, srcFile);
					}
					else if(opertion == HTTP_FILE_AS_ARCH) {
						ffConfigHash.put(SOURCE_FILE, srcFile);
						ffConfigHash.put(DEST_FOLDER,destFolder);
					}
				}
                // Rename items have no extension row, so the action check below keeps the null
                // result of getRow from being read for them.
                if (configDO.containsTable("DCFileFolderConfigExtn")) {
                    Criteria criteria = new Criteria(Column.getColumn("DCFileFolderConfigExtn", "CONFIG_DATA_ITEM_ID"), configDataItem, QueryConstants.EQUAL);
                    Boolean setTrue = Boolean.TRUE;
                    Boolean setFalse = Boolean.FALSE;
                    // Setting Boolean Values

                    Row ffConfigExtnRow = configDO.getRow("DCFileFolderConfigExtn", criteria);
                    if (action == COPY || action == MOVE || action == DELETE) {
                        if (action == COPY) {
                            // OVERWRITE_EXISTING is false only when it is 0, while every other
                            // flag is true only when it is exactly 1.
                            if ((Integer) ffConfigExtnRow.get("OVERWRITE_EXISTING") == 0) {
                                ffConfigHash.put(OVERWRITE, setFalse);
                            } else {
                                ffConfigHash.put(OVERWRITE, setTrue);
                            }
                        }
                        if ((Integer) ffConfigExtnRow.get("INC_SUB_FOLDERS") == 1) {
                            ffConfigHash.put(INCLUDE_SUBFOLDERS, setTrue);
                        } else {
                            ffConfigHash.put(INCLUDE_SUBFOLDERS, setFalse);
                        }
                        if ((Integer) ffConfigExtnRow.get("OVERWRITE_READ_ONLY") == 1) {
                            ffConfigHash.put(INLCUDE_READ_ONLY, setTrue);
                        } else {
                            ffConfigHash.put(INLCUDE_READ_ONLY, setFalse);
                        }
                        if ((Integer) ffConfigExtnRow.get("CONTINUE_ON_ERROR") == 1) {
                            ffConfigHash.put(CONTINUE_ONERROR, setTrue);
                        } else {
                            ffConfigHash.put(CONTINUE_ONERROR, setFalse);
                        }
                        if ((Integer) ffConfigExtnRow.get("INC_HIDDEN") == 1) {
                            ffConfigHash.put(INCLUDE_HIDDEN, setTrue);
                        } else {
                            ffConfigHash.put(INCLUDE_HIDDEN, setFalse);
                        }
                        if ((Integer) ffConfigExtnRow.get("INC_SYSTEM") == 1) {
                            ffConfigHash.put(INCLUDE_SYSTEM, setTrue);
                        } else {
                            ffConfigHash.put(INCLUDE_SYSTEM, setFalse);
                        }
                        if ((Integer) ffConfigExtnRow.get("CREATE_DIR") == 1) {
                            ffConfigHash.put(CREATE_DIRECTORY, setTrue);
                        } else {
                            ffConfigHash.put(CREATE_DIRECTORY, setFalse);
                        }

                        // Each filter kind is turned back into its string; before, after and on
                        // restore one date and between restores two, each reduced to a day by
                        // timeLongToString, while select and unknown kinds add no date keys.
                        int changeTimeOption = (Integer) ffConfigExtnRow.get("CHANGE_TIME_CRI_TYPE");
                        ffConfigHash.put(CHANGE_OPTION_TYPE, timeOptionStringValue(changeTimeOption));
                        if (changeTimeOption == BEFORE || changeTimeOption == AFTER || changeTimeOption == ON) {
                            long datetime = (Long) ffConfigExtnRow.get("FILE_CHANGED_TIME");
                            ffConfigHash.put(FILE_CHANGED_TIME, timeLongToString(datetime));
                        } else if (changeTimeOption == BETWEEN) {
                            Long dateStarttime = (Long) ffConfigExtnRow.get("FILE_CHANGED_START_TIME");
                            ffConfigHash.put(FILE_CHANGE_START_TIME,timeLongToString(dateStarttime));
                            long dateEndtime = (Long) ffConfigExtnRow.get("FILE_CHANGED_END_TIME");
                            ffConfigHash.put(FILE_CHANGE_END_TIME, timeLongToString(dateEndtime));
                        }

                        int createTimeOption = (Integer) ffConfigExtnRow.get("CREATE_TIME_CRI_TYPE");
                        ffConfigHash.put(CREATE_OPTION_TYPE, timeOptionStringValue(createTimeOption));
                        if (createTimeOption == BEFORE || createTimeOption == AFTER || createTimeOption == ON) {
                            long datetime = (Long) ffConfigExtnRow.get("FILE_CREATED_TIME");
                            ffConfigHash.put(FILE_CREATED_TIME, timeLongToString(datetime));
                        } else if (createTimeOption == BETWEEN) {
                            Long dateStarttime = (Long) ffConfigExtnRow.get("FILE_CREATED_START_TIME");
                            ffConfigHash.put(FILE_CREATE_START_TIME, timeLongToString(dateStarttime));
                            long dateEndtime = (Long) ffConfigExtnRow.get("FILE_CREATED_END_TIME");
                            ffConfigHash.put(FILE_CREATE_END_TIME, timeLongToString(dateEndtime));
                        }
                        int accessTimeOption = (Integer) ffConfigExtnRow.get("ACCESS_TIME_CRI_TYPE");
                        ffConfigHash.put(ACCESS_OPTION_TYPE, timeOptionStringValue(accessTimeOption));
                        if (accessTimeOption == BEFORE || accessTimeOption == AFTER || accessTimeOption == ON) {
                            long datetime = (Long) ffConfigExtnRow.get("FILE_ACCESS_TIME");
                            ffConfigHash.put(FILE_ACCESS_TIME, timeLongToString(datetime));
                        } else if (accessTimeOption == BETWEEN) {
                            Long dateStarttime = (Long) ffConfigExtnRow.get("FILE_ACCESS_START_TIME");
                            ffConfigHash.put(FILE_ACCESS_START_TIME, timeLongToString(dateStarttime));
                            long dateEndtime = (Long) ffConfigExtnRow.get("FILE_ACCESS_END_TIME");
                            ffConfigHash.put(FILE_ACCESS_END_TIME, timeLongToString(dateEndtime));
                        }
                    }
                }
				// The credential is reported only if its row exists and isUsedCredentialActive
				// still accepts it for this collection; its name is looked up through
				// CredentialDAOUtil.
				if(configDO.containsTable("ConfigDataItemCredMapping")){
					Criteria criteria = new Criteria(Column.getColumn("ConfigDataItemCredMapping", "CONFIG_DATA_ITEM_ID"), configDataItem, QueryConstants.EQUAL);
					Row credRow = configDO.getRow("ConfigDataItemCredMapping", criteria);
					if(credRow != null){
					Long credential_id = (Long) credRow.get("CREDENTIAL_ID");
					String credential_uuid = (String) credRow.get("CREDENTIAL_UUID");
					if(SingleConfigUtil.getInstance().isUsedCredentialActive(credential_id,credential_uuid,collectionId)) {
					LinkedHashMap credDetails = new LinkedHashMap();
					credDetails.put("credentialID",credential_id);
					credDetails.put("credentialUUID",credential_uuid);
					CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
					credDetails.put("credentialName",credentialDAOUtil.getCredentialName(credential_id));
					ffConfigHash.put("credentialDetails",credDetails);
					}
				}
				}

                // Details and execution orders are appended together, so index k in one list
                // belongs to index k in the other.
                configDetailsArray.add(ffConfigHash);
                Column col = new Column("ConfigDataItem", "CONFIG_DATA_ITEM_ID");
                Criteria criteria = new Criteria(col, configDataItem, QueryConstants.EQUAL);

                executionOrderArray.add(configDO.getValue("ConfigDataItem", "EXECUTION_ORDER", criteria));
            }
            // For each position i, the item whose execution order equals i is placed at i.
            // Example: orders [2, 0, 1] give items in the order 1, 2, 0. If any value from 0 to
            // n-1 is missing, through a gap or a duplicate, the partial result is dropped and the
            // row iteration order is returned.
            boolean isInvalidExecutionOrder = false;
            for (int i = 0; i < configDetailsArray.size(); i++) {
                if (executionOrderArray.indexOf(i) == -1) {
                    finalConfigDetailsArray = new ArrayList();
                    isInvalidExecutionOrder = true;
                    break;
                }
                finalConfigDetailsArray.add(configDetailsArray.get(executionOrderArray.indexOf(i)));
            }
            if (isInvalidExecutionOrder) {
                for (int i = 0; i < configDetailsArray.size(); i++) {
                    finalConfigDetailsArray.add(configDetailsArray.get(i));
                }
            }
            return finalConfigDetailsArray;
        } catch (Exception ex) {
            configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Windows File Folder Config.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Case-insensitive; any string other than the four kinds, including "select", gives SELECT.
     * Callers substitute "select" for a missing key, so type is never null here.
     */
    public Integer timeOptionType(String type) {
        Integer value = SELECT;
        if (type.equalsIgnoreCase("before")) {
            value = BEFORE;
        } else if (type.equalsIgnoreCase("after")) {
            value = AFTER;
        } else if (type.equalsIgnoreCase("on")) {
            value = ON;
        } else if (type.equalsIgnoreCase("between")) {
            value = BETWEEN;
        }
        return value;
    }

    /**
     * Inverse of timeOptionType; unknown codes give "select", so a code read from a row always
     * yields a valid option string.
     */
    public String timeOptionStringValue(Integer value) {
        String timeOption = "select";
        if (value == BEFORE) {
            timeOption = "before";
        } else if (value == AFTER) {
            timeOption = "after";
        } else if (value == ON) {
            timeOption = "on";
        } else if (value == BETWEEN) {
            timeOption = "between";
        }
        return timeOption;
    }

    // Logs the missing input and gives the error that answers it.
    private static DCAPIException inputMissing() {
        // Each caller throws the returned exception, so the log entry and the error raised always
        // come as a pair.
        configActionlog.log(Level.SEVERE, "Input fields missing in FileFolder Config...");	//No i18n
        return new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);	//No i18n
    }

    /**
     * Expects a date with no time part in dd/MM/yyyy form; midnight is appended so it matches the
     * parse pattern, and the millisecond result from DateTime is divided by 1000 to store epoch
     * seconds. An empty string throws the input-missing error rather than storing a time.
     */
    private Long timeStringToLong(String timeString) throws DCAPIException {
        if (!timeString.equalsIgnoreCase("")) {
            String datetime = timeString + " 00:00:00";
            long dateTime = DateTime.dateInLong(datetime, "dd/MM/yyyy hh:mm:ss");
            dateTime = dateTime / 1000;
            Long timeLongValue = dateTime;
            return timeLongValue;
        } else {
            throw inputMissing();
        }
    }

    /**
     * Reverses timeStringToLong: seconds are scaled back to milliseconds, formatted, and only the
     * text before the first space is kept, so the stored value round-trips at day precision.
     */
    private String timeLongToString(Long timeAsLong) {
        timeAsLong = ((long) timeAsLong) * 1000;
        String date_time = DateTime.longdateToString(timeAsLong, "dd/MM/yyyy hh:mm:ss");
        String[] result = date_time.split(" ");
        return result[0];
    }

    /**
     * Looks up a DCFiles record without customer scoping under the "Configurations" module; any
     * exception is logged as a warning and null is returned, which populateConfigDetails skips.
     */
    private DataObject getFileDetails(Long fileId) { 
        DataObject dObj=null;
        try{
			dObj = dcFileAccess.getFileDetailsDOWithoutCustomerID(fileId, "Configurations");
        }catch(Exception ex){
        	configActionlog.log(Level.WARNING,"Exception occurred while getDCFileDetails: \n", ex);
        }
        return dObj;
    }
}
