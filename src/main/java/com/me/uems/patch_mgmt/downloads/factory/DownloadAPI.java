/*
 * Declares the download operations callers use: Linux dependency downloads, package download
 * status updates, starting or scheduling downloads, product XML generation and re-downloading
 * updated patches.
 */
package com.me.uems.patch_mgmt.downloads.factory;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface DownloadAPI {

    void downloadDependenciesForLinux(ArrayList patchList);

    void addOrUpdatePacDloadStatus(Long packageID, Boolean isDepPacUpdated);

    Boolean initiateDownload(Properties properties);

    void generateProductXML(Long time);

    Long scheduleNow(ArrayList patchList, String opType, String downloadAgain, String email, HttpServletRequest request);

    void reDownloadUpdatedPatchesAndFiles();
}
