/*
 * Contract for getting upload data, writing an uploaded file into the app server under its final
 * name, deleting a directory there, and checking free space for an operation against a reserved
 * number of megabytes.
 */
package com.me.mdm.server.factory;

import com.me.mdm.files.security.SecureFile;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface UploadDownloadAPI {

    public JSONObject getUploadData() throws Exception;

    public void writeFileInAppServer(String fileName, String tempFileName) throws Exception;

    void deleteDirectoryInAppServer(SecureFile secureFile) throws Exception;

    JSONObject isSpaceExists(int reservedMb, String fOperation) throws Exception;

    /**
     * The default does nothing, so no antivirus scan takes place unless an implementation
     * overrides this.
     */
    default void getAntivirusScanResult(File appFileInstance, HttpServletRequest request) throws Exception {
    }

    /**
     * The default does nothing when the upload with this ID times out.
     */
    public default void handleUploadTimeOut(Long uploadID) throws Exception{

    }
}
