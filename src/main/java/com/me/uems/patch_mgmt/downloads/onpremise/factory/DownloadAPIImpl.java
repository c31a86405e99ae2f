/*
 * On-premise implementation of DownloadAPI that forwards each call to DownloadUtil,
 * PatchDownloadTaskExecutor or the PatchHandler singleton and adds no logic of its own. Checked
 * exceptions from the task executor and PatchHandler are rethrown as unchecked RuntimeException,
 * so callers of the interface need no throws clauses.
 */
package com.me.uems.patch_mgmt.downloads.onpremise.factory;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.uems.patch_mgmt.downloads.factory.DownloadAPI;
import com.me.uems.patch_mgmt.task.onpremise.PatchDownloadTaskExecutor;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class DownloadAPIImpl implements DownloadAPI {

    /**
     * One DownloadUtil per instance, shared by every delegating method below.
     */
    DownloadUtil downloadUtil = new DownloadUtil();
    @Override
    public void downloadDependenciesForLinux(ArrayList patchList) {
        // Passes a fixed false as the second argument, so callers of this interface cannot choose
        // that argument.
        downloadUtil.downloadDependenciesForLinux(patchList,false);
    }

    @Override
    public void addOrUpdatePacDloadStatus(Long packageID, Boolean isDepPacUpdated) {
        downloadUtil.addOrUpdatePacDloadStatus(packageID, isDepPacUpdated);
    }

    @Override
    public Boolean initiateDownload(Properties properties) {
        try {
            // A new executor is built from the given properties on every call, and its executeNow
            // result is returned unchanged.
            PatchDownloadTaskExecutor downloadTaskExecutor = new PatchDownloadTaskExecutor(properties);
            return downloadTaskExecutor.executeNow();
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void generateProductXML(Long time) {
        try {
            PatchHandler.getInstance().generateProductXML(time);
        } catch (SyMException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Long scheduleNow(ArrayList patchList, String opType, String downloadAgain, String email, HttpServletRequest request) {
        return downloadUtil.scheduleNow(patchList,opType,downloadAgain,email,request);
    }

    @Override
    public void reDownloadUpdatedPatchesAndFiles() {
        downloadUtil.reDownloadUpdatedPatchesAndFiles();
    }
}
