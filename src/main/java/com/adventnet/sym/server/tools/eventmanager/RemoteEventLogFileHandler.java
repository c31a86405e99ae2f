/*
 * Manages per-session folders of extracted event-log data on the server and reads single event
 * messages out of them. Each session folder is named <resource>_<session>_<startTime> under the
 * root that getEventLogsDirectory builds from the client data directory, tools-data, the customer
 * id and event-logs. deleteLogFiles removes the FILTER and VIEWDATA subfolders for one log type,
 * and deleteLogFilesAfterSession removes the whole session folder. extractLogs runs the bundled
 * 7za.exe to unpack an archive, getLogContents maps an event index to one of four part files, and
 * getEventLogMesFromJSON streams that file with Jackson to find the message. extractLogs and
 * getLogContents synchronize on lockObject, so within one instance extraction and reading never
 * run at the same time.
 */
package com.adventnet.sym.server.tools.eventmanager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteEventLogFileHandler {

    Logger logger;
    final Object lockObject = new Object();
    private static RemoteEventLogFileHandler remEventLogFileHandler;

    public RemoteEventLogFileHandler() {
        logger = Logger.getLogger("RemoteEventViewerLogger");
    }
//--------------------------------------------------------------------------------------------------------------------
//	get the single Handler Instance for executing the datas
//--------------------------------------------------------------------------------------------------------------------
    public static synchronized RemoteEventLogFileHandler getInstance() {
        if (remEventLogFileHandler == null) {
            remEventLogFileHandler = new RemoteEventLogFileHandler();
        }
        return remEventLogFileHandler;
    }

    /**
     * Methods used to Delete the Event Log Files
     */
    public boolean deleteLogFiles(Long resourceID, Long sessionID, String logTypeChosen, String startTime, Long customerID) {
        // Returns true if either folder existed and was deleted; a missing folder is only logged.
        // Example: resource 5, session 9, start "100", type "System" targets
        // .../event-logs/5_9_100/FILTER/System and .../event-logs/5_9_100/VIEWDATA/System. An
        // exception returns false even if the first folder was already removed.
        boolean isFilesDeleted = false;
        try {
            final String fs = File.separator;
            // Calling getEventLogsDirectory also creates the root folder if it does not exist.
            final String rootPath = getEventLogsDirectory(customerID);
            final String resourceSessionIDPath = resourceID.toString() + "_" + sessionID.toString() + "_" + startTime;
            String pathStored = "FILTER" + fs + logTypeChosen;
            String delDirectory = rootPath + fs + resourceSessionIDPath + fs + pathStored;
            if (ApiFactoryProvider.getFileAccessAPI().isDirectory(delDirectory)) {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(delDirectory);
                isFilesDeleted = true;
            } else {
                logger.log(Level.SEVERE, "No Directory Found as - {0}", delDirectory);
            }

            pathStored = "VIEWDATA" + fs + logTypeChosen;
            delDirectory = rootPath + fs + resourceSessionIDPath + fs + pathStored;
            if (ApiFactoryProvider.getFileAccessAPI().isDirectory(delDirectory)) {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(delDirectory);
                isFilesDeleted = true;
            } else {
                logger.log(Level.SEVERE, "No Directory Found as - {0}", delDirectory);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while deleteLogFiles - {0}", ex);
            isFilesDeleted = false;
        }
        return isFilesDeleted;
    }

    /**
     * Removes the session folder with everything under it. startTime is a Long here and a String
     * in deleteLogFiles, but both are concatenated into the same folder name.
     */
    public boolean deleteLogFilesAfterSession(Long resourceID, Long sessionID, Long startTime, Long customerID) {
        boolean isFilesDeleted = false;
        try {
            final String fs = File.separator;
            final String rootPath = getEventLogsDirectory(customerID);
            final String resourceSessionIDPath = resourceID.toString() + "_" + sessionID.toString() + "_" + startTime;
            String delDirectory = rootPath + fs + resourceSessionIDPath + fs;
            if (ApiFactoryProvider.getFileAccessAPI().isDirectory(delDirectory)) {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(delDirectory);
                isFilesDeleted = true;
            } else {
                logger.log(Level.SEVERE, "No Directory Found as - {0}", delDirectory);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while deleteLogFilesAfterSession - {0}", ex);
            isFilesDeleted = false;
        }
        return isFilesDeleted;
    }

    public String getEventLogsDirectory(Long custId) {
        // Starts empty, so if getClientDataParentDir throws, the method returns an empty string.
        // If only the directory creation fails, the built path is returned even though the folder
        // may not exist.
        String baseDir = "";
        try {
            baseDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
            final String fs = File.separator;
            baseDir = baseDir + fs + "tools-data" + fs + custId + fs + "event-logs";
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(baseDir)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(baseDir);
            }
            return baseDir;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteEventLogsHandler::getEventLogsDirectory -> Exception occured getting/creating event log directory :", ex);
            return baseDir;
        }
    }

    /**
     * Returns destDirectory with a trailing separator when the extractor exits with 0, and an
     * empty string when the archive is missing, extraction fails, or an exception occurs.
     */
    public String extractLogs(String absFileName, String destDirectory, String pageNumber) {
        String destFile = "";
        try {
            synchronized (lockObject) {
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(absFileName)) {
                    logger.log(Level.INFO, "Started to extracted the file - {0}", absFileName);
                    // The 7-Zip arguments are x (extract with full paths), -o<dir> (output
                    // directory) and -y (answer yes to every prompt, so existing files are
                    // overwritten without waiting for input).
                    String zipLocation = System.getProperty("server.home") + File.separator + "bin" + File.separator + "7za.exe";
                    ProcessBuilder pbuilder = new ProcessBuilder(zipLocation, "x", absFileName, "-o" + destDirectory, "-y");
                    // Merging stderr into stdout lets the single read loop below drain both
                    // streams.
                    pbuilder.redirectErrorStream(true);
                    Process process = pbuilder.start();
                    try {
                        InputStream procOut = process.getInputStream();
                        byte[] buffer = new byte[4096];
                        while (procOut.read(buffer) != -1) {
                            // extractor output is read and discarded so the child never waits on a full pipe
                        }
                        // waitFor is called only after the output is drained; waiting first could
                        // block forever if the child fills the pipe.
                        process.waitFor();
                    } finally {
                        process.getInputStream().close();
                        process.getOutputStream().close();
                        process.getErrorStream().close();
                        process.destroy();
                    }
                    int exitValue = process.exitValue();
                    if (exitValue == 0) {
                        destFile = destDirectory + File.separator;
                    }
                    logger.log(Level.INFO, "Successfully extracted the file - {0}", destFile);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in extractLogs - {0}", ex);
        }
        return destFile;
    }

    /**
     * pageIndex is expected to look like "<prefix>_<index>". The position within a page is index %
     * pageCount, and the page is split into four quarters of 25*multiplier entries. With pageCount
     * 200, multiplier is 2, index 1234 gives 34 and selects "1.json", and index 1290 gives 90 and
     * selects "2.json". If pageCount is below 100 the multiplier is 0, so every index goes to
     * "4.json".
     */
    public String getLogContents(String destinationFileDirec, String pageIndex, String pageNumber, Long resourceId) throws Exception {
        synchronized (lockObject) {
            String fileName = "";
            String[] indexVal = pageIndex.split("_");
            Long index = Long.valueOf(indexVal[1]);
            int pageCount = RemoteEventLogsHandler.getInstance().getEventLogsPageLen();
            Long tempIndexCheck = index % pageCount;
            int multiplier = pageCount / 100;
            //To select one division of file to single division of page length
            if (tempIndexCheck >= 0 && tempIndexCheck < (25 * multiplier)) {
                fileName = "1.json";
            } else if (tempIndexCheck >= (25 * multiplier) && tempIndexCheck < (50 * multiplier)) {
                fileName = "2.json";
            } else if (tempIndexCheck >= (50 * multiplier) && tempIndexCheck < (75 * multiplier)) {
                fileName = "3.json";
            } else if (tempIndexCheck >= (75 * multiplier)) {
                fileName = "4.json";
            }
            // destinationFileDirec is expected to end with a separator, as extractLogs returns it;
            // page 3, part 2 becomes <dir>3_2.json.
            String filePath = destinationFileDirec + pageNumber + "_" + fileName;
            String fileContent = null;
            // The markers "fileSizeExceeded" and "fileSizeEmpty" arrive in place of a directory to
            // signal that there is no data, and the method then returns null.
            if (!destinationFileDirec.equalsIgnoreCase("fileSizeExceeded") && !destinationFileDirec.equalsIgnoreCase("fileSizeEmpty")) {
                fileContent = this.getEventLogMesFromJSON(index.toString(), filePath);
            }
            return fileContent;
        }
    }

    /**
     * Expects a root object with a "Message" array whose elements carry INDEX and EVENT_MESSAGE.
     * It returns the first element whose INDEX equals indexID, ignoring case, or null. Only one
     * array element at a time is built as a tree, so large files are never loaded whole. A missing
     * file fails while the parser is created, before the try, and the error goes to the caller.
     */
    public String getEventLogMesFromJSON(String indexID, String destinationFileDirec) throws Exception {
        JsonFactory jsonFac = new MappingJsonFactory();
        JsonParser jp = jsonFac.createJsonParser(new File(destinationFileDirec));
        JsonToken tokenVal;
        String eventMessage = null;
        try {
            tokenVal = jp.nextToken();
            if (tokenVal != JsonToken.START_OBJECT) {
                logger.log(Level.SEVERE, "Error Occurs in taking Root Object.");
                return null;
            }
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                tokenVal = jp.nextToken();
                // A null field name ends the scan early and returns whatever message has been
                // found so far.
                if (fieldName == null) {
                    jp.skipChildren();
                    return eventMessage;
                } else if (fieldName.equalsIgnoreCase("Message")) {
                    if (tokenVal == JsonToken.START_ARRAY) {
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            JsonNode node = jp.readValueAsTree();
                            // An element without INDEX causes a NullPointerException, which the
                            // catch below logs, leaving the result null.
                            if (indexID.equalsIgnoreCase(node.get("INDEX").asText())) {
                                eventMessage = node.get("EVENT_MESSAGE").asText();
                                jp.skipChildren();
                                break;
                            }
                        }
                    } else {
                        jp.skipChildren();
                    }
                } else {
                    jp.skipChildren();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting getEventLogFileContent - {0}", ex);
        } finally {
            // Closing the parser in finally releases the file handle on every path.
            jp.close();
        }
        return eventMessage;
    }

}
