/*
 * Helpers for report generation: they build paths under the installation directory, copy streams,
 * zip files into one output stream, delete and measure files through the file access API, and
 * parse JSON files. Every failure is rethrown as ReportException, except a path-check error in
 * parseJSON. zipFiles relies on writeToStream to copy each file's bytes into the open zip stream.
 */
package com.me.ems.report;

import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.parser.JSONParser;

public class ReportUtils {

    /**
     * Binary unit thresholds for getFileSize; GB is 1073741824, which still fits in an int.
     */
    private static final int KB = 1024;
    private static final int MB = 1024 * 1024;
    private static final int GB = 1024 * 1024 * 1024;

    private static Logger logger = Logger.getLogger("ReportEngineLogger");
    private static String sourceClass = ReportUtils.class.getName();


    /**
     * Appends webapps, DesktopCentral and server-data to the installation directory, so it fails
     * the same way getAbsoluteHomeDir does.
     */
    public static String getServerDataPath() throws ReportException{
        return getAbsoluteHomeDir() +
                File.separator +"webapps" +
                File.separator +"DesktopCentral" +
                File.separator +"server-data";
    }

    public static String getWebappsPath() throws ReportException {
        return getAbsoluteHomeDir() +
                File.separator +"webapps" +
                File.separator +"DesktopCentral";
    }


    /**
     * Any exception from looking up the installation directory becomes a ReportException, so
     * callers handle only one checked type.
     */
    public static String getAbsoluteHomeDir() throws ReportException {
        String absoluteHomeDir = null;
        try {
            absoluteHomeDir = SyMUtil.getInstallationDir();
        } catch (Exception e) {
            throw new ReportException("Exception in getting SymUtil Installation dir", e);
        }
        return absoluteHomeDir;
    }

    /**
     * The two lists are parallel: entry i of fileNamesInsideZip names the file at index i of
     * filePathsTobeZipped, with fileType appended when it is not null. If the name list is
     * shorter, the out-of-range error is caught by the generic handler and reported as a file
     * access exception.
     */
    public static void zipFiles(ArrayList<String> filePathsTobeZipped, OutputStream outStream, ArrayList<String> fileNamesInsideZip, String fileType) throws ReportException {

        ZipOutputStream zipOutStream = null;

        try {
            zipOutStream = new ZipOutputStream(outStream);
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();

            ListIterator<String> fileIterator = filePathsTobeZipped.listIterator();
            int i = 0;
            while (fileIterator.hasNext()) {
                String filePath = fileIterator.next();

                String fileNameInZip = fileType != null ? fileNamesInsideZip.get(i) + fileType : fileNamesInsideZip.get(i);
                ZipEntry zipEntry = new ZipEntry(fileNameInZip);
                // The entry must be opened before its bytes are written; writeToStream then copies
                // into this entry until the next putNextEntry or close.
                zipOutStream.putNextEntry(zipEntry);
                InputStream fileInStream = fileAccessAPI.getInputStream(filePath);

                // This closes the file's input stream but leaves the zip stream open, so later
                // entries can still be added.
                writeToStream(fileInStream, zipOutStream, true, false);
                i++;
            }
        } catch (FileNotFoundException e) {
            throw new ReportException("File not found", e);
        } catch (IOException e) {
            throw new ReportException("IOException", e);
        } catch (Exception e) {
            throw new ReportException("FileAccess API exception", e);
        } finally {
            try {
                // Closing the zip stream writes the zip's closing data and also closes the
                // caller's outStream, so the caller cannot write to it afterwards.
                zipOutStream.close();
            } catch (IOException e) {
                throw new ReportException("Exception in closing stream", e);
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. Each stream is closed only if its flag is
     * set, and closing happens even when the copy fails.
     */
    public static void writeToStream(InputStream inStream, OutputStream outStream, boolean closeInStream, boolean closeOutStream) throws ReportException {
        byte[] buffer = new byte[4096];
        int bytesRead = -1;

        String sourceMethod = "writeToStream";

        try {
            // read may return fewer bytes than the buffer holds, so only bytesRead bytes are
            // written each time.
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in transferring bytes", e);
            throw new ReportException("Exception in transferring bytes", e);

        } finally {
            try {
                if (closeInStream) {
                    inStream.close();
                }
                if (closeOutStream) {
                    outStream.close();
                }
            } catch (IOException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in closing stream", e);
                throw new ReportException("Exception in closing stream", e);
            }

        }
    }

    /**
     * Deletes in list order and stops at the first file that stays in place; one already gone
     * counts as deleted. The exception names the failing path, and files before it stay deleted.
     */
    public static void deleteFilesInList(ArrayList deleteFileList) throws ReportException {
        String deleteFilePath = null;
        String sourceMethod = "deleteFilesInList";

        try {
            Iterator deleteFileIterator = deleteFileList.iterator();
            while(deleteFileIterator.hasNext()) {
                deleteFilePath = (String)deleteFileIterator.next();
                if (!ApiFactoryProvider.getFileAccessAPI().deleteFile(deleteFilePath) && ApiFactoryProvider.getFileAccessAPI().isFileExists(deleteFilePath)) {
                    throw new IOException("File deletion failed: " + deleteFilePath);
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "File deletion successful: "+deleteFilePath);
            }
        } catch (Exception e) {
            throw new ReportException("Could not delete file : " + deleteFilePath, e);
        }
    }

    /**
     * Picks the largest unit the value reaches and rounds to one decimal place. For example, 1536
     * becomes 1.5 KB, 1100 becomes 1.07421875 and then 1.1 KB, and 1000 stays 1000.0 Bytes, with
     * no rounding.
     */
    public static String getFileSize(double fileSize) throws ReportException {

        String actualFileSize = "";
        try {
            actualFileSize = fileSize >= KB && fileSize < MB ? String.valueOf(fileSize/KB)+" KB"
                    : fileSize >= MB && fileSize < GB ? String.valueOf(fileSize / MB) + " MB"
                    : fileSize >= GB ? String.valueOf(fileSize / GB) + " GB"
                    : String.valueOf(fileSize) +" Bytes";

            // round the value to one digit after the decimal point
            if (actualFileSize.contains("Bytes") == false) {
                // The unit is recovered from the text after the space, and the number is taken
                // from the text before it.
                String[] sp = actualFileSize.split(" ");
                DecimalFormat df = new DecimalFormat("####.#");
                // The value is formatted with the pattern and then parsed back with the same
                // formatter, so both steps use the same locale's decimal separator.
                fileSize = df.parse(df.format(new Double(sp[0].trim()))).doubleValue();
                actualFileSize = String.valueOf(fileSize) + " " +sp[1];
            }
        } catch (ParseException e) {
            throw new ReportException("Exception in getting file size in KB/MB/GB", e);
        }
        return actualFileSize;
    }

    /**
     * Adds up the sizes the file access API reports. An empty array gives 0.0, and the first
     * failure aborts with no partial total.
     */
    public static Double getTotalFileSize(String[] files) throws ReportException {
        double totalFileSize = 0;
        try {

            for(String file : files) {
                totalFileSize = totalFileSize + ApiFactoryProvider.getFileAccessAPI().getFileSize(file);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting actual file size");
            throw new ReportException("Exception in getting actual file size", e);
        }
        return totalFileSize;
    }

    /**
     * Does the same as the array overload, but this one logs the exception itself along with the
     * message.
     */
    public static Double getTotalFileSize(ArrayList<String> files) throws ReportException {
        double totalFileSize = 0;
        String sourceMethod = "getTotalFileSize";

        try {

            Iterator<String> fileIterator = files.iterator();
            while(fileIterator.hasNext()) {
                String file = fileIterator.next();
                totalFileSize = totalFileSize + ApiFactoryProvider.getFileAccessAPI().getFileSize(file);

            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in getting actual file size", e);
            throw new ReportException("Exception in getting actual file size", e);
        }
        return totalFileSize;
    }

    public static Object parseJSON(String fileName) throws ReportException{

        try {
            // The canonical path resolves any .. segments and links before the prefix comparison
            // against the server home validation path.
            if(!new File(fileName).getCanonicalPath().startsWith(ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation())) {
                throw new IOException("Filepath is outside of the target dir: " + fileName);
            }
        } catch (IOException e) {
            // An error in the path check is thrown unchecked here, while read and parse errors
            // below become ReportException.
            throw new RuntimeException(e);
        }

        Object jsonObject;
        // try-with-resources closes the reader whether parsing succeeds or fails. A missing file
        // also ends up in the catch block as a ReportException.
        try (FileReader reader = new FileReader(fileName)) {
            JSONParser parser = new JSONParser();
            jsonObject = parser.parse(reader);
        } catch (Exception e) {
            throw new ReportException("JSON parse exception", e);
        }
        return jsonObject;
    }
}
