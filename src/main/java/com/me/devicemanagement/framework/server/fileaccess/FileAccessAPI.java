/*
 * Declares the file operations the server runs on paths given as strings. They cover existence and
 * size checks, name and parent lookups, creating, deleting, copying and moving, listing a folder,
 * and reading and writing through streams, byte arrays or text. Some methods report failure only
 * by returning false, while others declare throws and pass the failure up to the caller. In this
 * program FileAccessImpl serves every method on the local disk.
 */
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.CopyOption;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * File operations on the server's files, by path.
 */
public interface FileAccessAPI {

    boolean isFileExists(String filePath);

    boolean isDirectory(String filePath);

    boolean isFile(String filePath);

    long getFileSize(String filePath);

    long lastModified(String filePath);

    String getFileName(String filePath);

    String getFileNameFromFilePath(String filePath);

    String getParent(String filePath);

    String getCanonicalPath(String filePath) throws Exception;

    /**
     * Declared to throw IOException because turning the server home into a canonical path can
     * fail.
     */
    String getPathForServerHomeValidation() throws java.io.IOException;

    String constructFileURL(HashMap fileDetails);

    boolean createDirectory(String dirPath);

    boolean createNewFile(String filePath) throws Exception;

    /**
     * The two deleteFile forms report failure differently: this one may throw IOException, while
     * the form with deleteParentIfEmpty reports only through its boolean.
     */
    boolean deleteFile(String filePath) throws java.io.IOException;

    boolean deleteFile(String filePath, boolean deleteParentIfEmpty);

    boolean deleteDirectory(String dirPath);

    boolean deleteFilesInDirectory(String dirPath, boolean deleteSubDirectories);

    boolean copyFile(String sourceFilePath, String destFilePath);

    /**
     * Unlike copyFile, this returns its details in a HashMap and lets a failure reach the caller
     * as an exception.
     */
    HashMap copyFileWithResponse(String sourceFilePath, String destFilePath) throws Exception;

    boolean copyDirectory(String sourceDirPath, String destDirPath);

    /**
     * The CopyOption values, such as REPLACE_EXISTING, set how the move treats an existing
     * destination.
     */
    boolean moveFile(String sourceFilePath, String destFilePath, CopyOption... options);

    boolean renameFolder(String existingPath, String newPath);

    ArrayList<String> getAllFilesList(String dirPath, String fileNamePrefix, String fileExtension) throws Exception;

    /**
     * readFile and getInputStream have the same signature; whoever receives either stream must
     * close it.
     */
    InputStream readFile(String filePath) throws Exception;

    InputStream getInputStream(String filePath) throws Exception;

    byte[] readFileContentAsArray(String filePath) throws Exception;

    String readFileIntoString(String filePath);

    String readFileIntoString(String filePath, boolean removeNewLines) throws Exception;

    OutputStream writeFile(String filePath) throws Exception;

    /** A stream that writes the file anew, under the key "outputstream". */
    HashMap getOutputStream(String filePath) throws Exception;

    void writeFile(String filePath, byte[] content) throws Exception;

    void writeFile(String filePath, InputStream content) throws Exception;

    void writeFile(String filePath, byte[] content, boolean append) throws Exception;
}
