/*
 * Backs the patch store API: it exports the patches, dependency files and Linux packages that are
 * still missing and not downloaded, and it deletes or re-downloads stored items.
 * getExportPatchesJson combines four DataObjects and one dataset from PatchDownloadUtils into a
 * single JSON object with a total count and three arrays. Each delete or download method passes
 * its list to a download or cleanup utility and returns a map with a "status" text. Each also
 * fills a logData map that its finally block writes to the security one-line log whether the call
 * succeeds or fails. Every failure inside those blocks is rethrown as a DCAPIException with
 * INTERNAL_ERROR.
 */
package com.me.dcop.patch.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.patch.util.PatchDownloadUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchesService {
    private Logger logger = Logger.getLogger("PatchManagementLogger");
    private PatchUtil patchUtil = PatchUtil.getInstance();

    /**
     * Result shape: "size", "type" set to "patch", "data" for patch rows and dependency files,
     * "pkgs" for Linux package rows and "pkgInfoFromAgent" for the agent dataset rows.
     */
    public JSONObject getExportPatchesJson() throws DCAPIException{
        DataObject dataObject;
        DataObject dependencyDO;
        DataObject depFileDataObject;
        DataObject linuxPkgDO;
        EPMPatchUtil.getInstance();
        PatchDownloadUtils patchDownloadUtils = PatchDownloadUtils.getInstance();
        int size = 0;
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray pkgJsonArray = new JSONArray();
        JSONArray pkgInfoFromAgentArray = new JSONArray();
        try {
            // Each source is null-checked on its own, so any of them may be missing without
            // affecting the others.
            dataObject = patchDownloadUtils.getNotDownloadedMissingPatchDO();
            if(dataObject != null && !dataObject.isEmpty()) {
                // The size is the sum of the row counts of the four DataObjects, e.g. 3 patch
                // rows, 2 dependency patch rows, 1 dependency file and 4 packages give 10; the
                // agent dataset rows are not counted.
                size = dataObject.size("PMPatchLocation");
            }
            dependencyDO = patchDownloadUtils.getNotDownloadedDependencyMissingPatchDO();
            if(dependencyDO != null && !dependencyDO.isEmpty()) {
                size += dependencyDO.size("PMPatchLocation");
            }
            depFileDataObject = patchDownloadUtils.getNotDownloadedDepFileMissingPatchDO();
            if(depFileDataObject != null && !depFileDataObject.isEmpty()) {
                size += depFileDataObject.size("PatchToDepFiles");
            }
            linuxPkgDO = patchDownloadUtils.getNotDownloadedLinuxDepMissingPkgDO();
            if(linuxPkgDO != null && !linuxPkgDO.isEmpty()) {
                size += linuxPkgDO.size("PackageInfo");
            }
            DMDataSetWrapper packageInfoFromAgentDS = patchDownloadUtils.getNotDownloadedLinuxDepMissingPkgDataSet();
            // Each key is new on this object, so accumulate stores a single value and not an
            // array.
            jsonObj.accumulate("size", size);
            jsonObj.accumulate("type", "patch");
            if(dataObject != null) {
                Iterator iterate = dataObject.getRows("PMPatchLocation");
                while (iterate.hasNext()) {
                    JSONObject jsonObject = new JSONObject();
                    Row locationRow = (Row) iterate.next();
                    jsonObject.accumulate("PATCHID", locationRow.get("PATCHID"));
                    jsonObject.accumulate("LANGUAGEID", locationRow.get("LANGUAGEID"));
                    jsonObject.accumulate("PATCHNAME",locationRow.get("PATCHNAME"));
                    jsonObject.accumulate("PATH",locationRow.get("PATH"));
                    jsonArray.put(jsonObject);
                }
            }
            // Patches missing because of dependencies go into the same "data" array in the same
            // format as the missing patches above.
            if(dependencyDO != null){
                Iterator iterate = dependencyDO.getRows("PMPatchLocation");
                while(iterate.hasNext()){
                    JSONObject jsonObject = new JSONObject();
                    Row locationRow = (Row)iterate.next();
                    jsonObject.accumulate("PATCHID", locationRow.get("PATCHID"));
                    jsonObject.accumulate("LANGUAGEID", locationRow.get("LANGUAGEID"));
                    jsonObject.accumulate("PATCHNAME", locationRow.get("PATCHNAME"));
                    jsonObject.accumulate("PATH", locationRow.get("PATH"));
                    jsonArray.put(jsonObject);
                }
            }
            // A failure while reading dependency files is logged and skipped, so the export still
            // returns; files added before the failure stay in "data" and the rest are left out.
            try{
                if(depFileDataObject != null){
                    Iterator iterate = depFileDataObject.getRows("PatchToDepFiles");
                    while(iterate.hasNext()){
                        JSONObject jsonObject = new JSONObject();
                        Row locationRow = (Row)iterate.next();
                        Long file_id = (Long) locationRow.get("FILE_ID");
                        // The file name and URL come from the DeploymentFileDetails row with the
                        // same FILE_ID in the same DataObject; with no such row, rows is null and
                        // the catch below handles it.
                        Criteria crit = new Criteria(Column.getColumn("DeploymentFileDetails", "FILE_ID"), file_id, QueryConstants.EQUAL);
                        Row rows = depFileDataObject.getRow("DeploymentFileDetails",crit);
                        jsonObject.accumulate("PATCHID", locationRow.get("PATCHID"));
                        jsonObject.accumulate("LANGUAGEID", locationRow.get("LANGUAGEID"));
                        jsonObject.accumulate("FILE_NAME", rows.get("FILE_NAME"));
                        jsonObject.accumulate("DOWNLOAD_URL", rows.get("DOWNLOAD_URL"));
                        jsonArray.put(jsonObject);
                    }
                }
            }
            catch (Exception ex){
                logger.log(Level.SEVERE,"Failed to add not downloaded dependent files ",ex);
            }
            if(linuxPkgDO != null){
                Iterator iterate = linuxPkgDO.getRows("PackageInfo");
                while(iterate.hasNext()){
                    JSONObject jsonObject = new JSONObject();
                    Row locationRow = (Row)iterate.next();
                    jsonObject.accumulate("PACKAGE_ID",locationRow.get("PACKAGE_ID"));
                    jsonObject.accumulate("PACKAGE_NAME",locationRow.get("PACKAGE_NAME"));
                    jsonObject.accumulate("URL",locationRow.get("URL"));
                    jsonObject.accumulate("FLAVOR_ID",locationRow.get("FLAVOR_ID"));
                    pkgJsonArray.put(jsonObject);
                }
            }
            if(packageInfoFromAgentDS!=null){
                // The dataset is read forward once with next(), so each of its rows becomes one
                // entry.
                while(packageInfoFromAgentDS.next()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.accumulate("PACKAGE_ID",packageInfoFromAgentDS.getValue("PACKAGE_ID"));
                    jsonObject.accumulate("PACKAGE_NAME",packageInfoFromAgentDS.getValue("PACKAGE_NAME"));
                    jsonObject.accumulate("PATCH_ID",packageInfoFromAgentDS.getValue("PATCH_ID"));
                    jsonObject.accumulate("PRODUCT_ID",packageInfoFromAgentDS.getValue("PRODUCT_ID"));
                    jsonObject.accumulate("URL",packageInfoFromAgentDS.getValue("URL"));
                    jsonObject.accumulate("SIZE",packageInfoFromAgentDS.getValue("SIZE"));
                    jsonObject.accumulate("CHECKSUM",packageInfoFromAgentDS.getValue("CHECKSUM"));
                    jsonObject.accumulate("CHECKSUM_TYPE",packageInfoFromAgentDS.getValue("CHECKSUM_TYPE"));
                    jsonObject.accumulate("FLAVOR_ID",packageInfoFromAgentDS.getValue("FLAVOR_ID"));
                    pkgInfoFromAgentArray.put(jsonObject);
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,null,ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage(), new String[0]);
        }
        // The arrays are attached only after all sources have been read without an outer failure.
        jsonObj.put("data",jsonArray);
        jsonObj.put("pkgs",pkgJsonArray);
        jsonObj.put("pkgInfoFromAgent",pkgInfoFromAgentArray);
        return jsonObj;
    }

    /**
     * Patches are removed from the store first; the event and the success result are produced only
     * if that cleanup does not throw.
     */
    public HashMap<String, Object> deletePatchesFromStore(long customerId, DCUser dcUser, ArrayList<HashMap<String, String>> patchList) throws DCAPIException {
        // Filled with the patch list only on success and with the error text on failure; the
        // finally block logs it in both cases.
        HashMap logData = new HashMap();
        try {
            PatchStoreCleanupUtil.getInstance().cleanupPatches(patchList, null);
            StringBuilder remarkArgs = new StringBuilder();
            // Builds "PATCHID_LANGUAGEID" pairs joined by commas, then the user name after "@@@",
            // e.g. "101_1,102_1@@@admin"; an empty list gives "@@@admin".
            for (int i = 0; i < patchList.size(); i++) {
                HashMap<String, String> patch = patchList.get(i);
                remarkArgs.append(patch.get("PATCHID")).append("_").append(patch.get("LANGUAGEID"));
                if (i < (patchList.size() - 1)) {
                    remarkArgs.append(",");
                }
            }
            remarkArgs.append("@@@").append(dcUser.getName());
            DCEventLogUtil.getInstance().addEvent(123, dcUser.getName(), null, "dc.patch.common.PATCH_DELETED", remarkArgs.toString(), true, Long.valueOf(customerId));
            // The builder is passed as the single parameter and replaces {0} in the message.
            logger.log(Level.INFO, "PATCHSTORECONFIGURATION-DELETEFROMSTORE: {0} Patches have been deleted successfully", remarkArgs);
            // The returned map holds only the status text; logData is used only for the security
            // log.
            HashMap<String, Object> result = new HashMap<>();
            logData.put("patches", patchList);
            logData.put("remarks", "patches have been deleted successfully");
            result.put("status", "patches have been deleted successfully");
            return result;
        } catch (Exception ex) {
            String errorMessage = String.format("patches deletion from store is failed. error message - %s", ex.getMessage());
            logger.log(Level.WARNING, errorMessage);
            logData.put("remarks", errorMessage);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, errorMessage);
        } finally {
            SecurityOneLineLogger.log("Patch Management", "Downloaded Patches Deletion", logData.toString(), Level.INFO);
        }
    }

    /**
     * @return map holding the deletion status
     * @throws DCAPIException
     */
    public HashMap<String, Object> deleteFilesFromStore(ArrayList<Long> depFileList) throws DCAPIException {
        HashMap<String,String> logData = new HashMap<>();
        // The list is read before the try, so a null list fails with a NullPointerException and
        // not a DCAPIException.
        logData.put("fileList", depFileList.toString());
        try {
            boolean status = PatchDownloadUtils.getInstance().deleteFile(depFileList);
            HashMap<String, Object> result = new HashMap<>();
            // A false result from the delete is still returned normally as "failed"; only an
            // exception becomes a DCAPIException.
            result.put("status", status ? "success" : "failed");
            logData.put("remarks", status ? "successfully deleted" : "failed to delete files from store");
            return result;
        } catch (Exception ex) {
            logData.put("remarks", "error occurred to delete file from store");
            String errorMessage = String.format("dependency files deletion from store is failed. error message - %s", ex.getMessage());
            logger.log(Level.WARNING, errorMessage);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, errorMessage);
        } finally {
            SecurityOneLineLogger.log("Patch Management", "Downloadloaded File Deletion", logData.toString(), Level.INFO);
        }
    }

    /**
     * @return task scheduled successfully
     * @throws DCAPIException
     */
    public HashMap<String, Object> reDownloadDepFiles(ArrayList<Long> depFileList, String userName) throws DCAPIException {
        // Same as the three-argument form with forceDownload set to false.
        return reDownloadDepFiles(depFileList, userName, false);
    }

    /**
     * @return task scheduled successfully
     * @throws DCAPIException
     */
    public HashMap<String, Object> reDownloadDepFiles(ArrayList<Long> depFileList, String userName, Boolean forceDownload) throws DCAPIException {
        HashMap<String,String> logData = new HashMap<>();
        logData.put("depFileList", depFileList.toString());
        try {
            // The reported status is the same whether forceDownload is true or false.
            PatchDownloadUtils.getInstance().reDownloadFile(depFileList, userName, forceDownload);
            HashMap<String, Object> result = new HashMap<>();
            result.put("status", "download task scheduled successfully");
            logData.put("remarks", "download task scheduled successfully");
            return result;
        } catch (Exception ex) {
            logData.put("remarks", "failed to download dep files");
            String errorMessage = String.format("failed to download dep files. error message - %s", ex.getMessage());
            logger.log(Level.WARNING, errorMessage);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, errorMessage);
        } finally {
            SecurityOneLineLogger.log("Patch Management", "File Download", logData.toString(), Level.INFO);
        }
    }

    public HashMap<String, Object> deletePkgsFromStore(ArrayList<Long> depPkgList) throws DCAPIException {
        HashMap<String,String> logData = new HashMap<>();
        logData.put("depPkgKist", depPkgList.toString());
        try {
            // The package IDs are passed to the delete as an array.
            new DownloadUtil().deleteDependenciesForPackID(depPkgList.toArray(new Long[0]));
            HashMap<String, Object> result = new HashMap<>();
            logData.put("remarks", "packages have been deleted successfully");
            result.put("status", "packages have been deleted successfully");
            return result;
        } catch (Exception ex) {
            logData.put("remarks", "error occurred to delete packages from store");
            String errorMessage = String.format("failed to delete dep packages. error message - %s", ex.getMessage());
            logger.log(Level.WARNING, errorMessage);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, errorMessage);
        } finally {
            SecurityOneLineLogger.log("Patch Management", "Downloadloaded Package Deletion", logData.toString(), Level.INFO);
        }
    }

    public HashMap<String, Object> reDownloadDepPkgs(ArrayList<Long> depPkgList, Boolean forceDownload) throws DCAPIException {
        HashMap<String,String> logData = new HashMap<>();
        logData.put("depPkgList", depPkgList.toString());
        try {
            // A null forceDownload fails on unboxing here; the catch below turns that into a
            // DCAPIException.
            if (forceDownload) {
                // A forced download runs as an asynchronous task; the task gets its name and the
                // current time in taskInfoMap, and the force flag and the package list with
                // flavors in userProps.
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "DependencyDownloadTask");
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                Properties userProps = new Properties();
                userProps.put("forceDownload", forceDownload);
                userProps.put("packagesList", new DownloadUtil().getPackagesWithFlavor(depPkgList));
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.task.onpremise.DependencyDownloadTask", taskInfoMap, userProps);
            } else {
                // Without forcing, the download for the package IDs is requested directly.
                DownloadUtil.downloadDependenciesForPackID(depPkgList.toArray(new Long[0]));
            }
            // The same "initiated" status is returned for both branches, so it does not mean the
            // download has finished.
            HashMap<String, Object> result = new HashMap<>();
            result.put("status", "dependency package download has been initiated");
            logData.put("remarks", "dependency package download has been initiated");
            return result;
        } catch (Exception ex) {
            String errorMessage = String.format("failed to download dep packages. error message - %s", ex.getMessage());
            logData.put("remarks", errorMessage);
            logger.log(Level.WARNING, errorMessage);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, errorMessage);
        } finally {
            SecurityOneLineLogger.log("Patch Management", "Package Download", logData.toString(), Level.INFO);
        }
    }
}
