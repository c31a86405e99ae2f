/*
 * Downloads native component packages into a fixed store directory and records each outcome in the
 * package download status table. startDownloadOfPackages first calls the private
 * isDownloadRequired, which checks the status table through the public isDownloadRequired
 * overload, reads the package row, decides whether a stored file must be fetched again and fills a
 * Properties object with the file name, URL and store path. The transfer then runs through
 * RedHatDownloadHelper for flavor 32 or through DownloadManager for other flavors. Its result is
 * checked against the stored checksum, and a final status is written unless isRedownloadReq finds
 * status 225.
 */
package com.adventnet.sym.server.nativecomponent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.patch.util.RedHatDownloadHelper;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseSettingsUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativePackageDownloadHelper {

  private Logger logger = Logger.getLogger("PatchManagementLogger");
  private Logger patchdownloadlogger = Logger.getLogger("PatchDownloadLogger");
  /**
   * Root for every stored file; store paths are built as storeDir plus the separator plus the file
   * name, so the size lookups and agentResPath all point into this directory.
   */
  private String storeDir = null;

  public NativePackageDownloadHelper(String storeDir) {
    this.storeDir = storeDir;
    // A failure to create the directory is only logged, and the instance is still built with this
    // storeDir.
    if (!ApiFactory.getFileAccessAPI().isFileExists(storeDir)) {
      try {
        ApiFactory.getFileAccessAPI().createDirectory(storeDir);
      }
      catch (Exception e) {
        logger.log(Level.WARNING, "Exception while creating store directory : "+storeDir, e);
      }
    }
  }

  public boolean startDownloadOfPackages(Long packageID, int flavorID) {
    // Returns true only after a download whose checksum passed or whose status carried the
    // RHUI_SUB_SKIP_DLOAD key, or in demo mode. When the file is already present and no download
    // runs, status 222 is written but this flag stays false. Any exception is logged and gives
    // false.
    boolean isDownloadSuccess = false;
    try {
      Properties downloadReqProps = new Properties();
      Object remarkArgs = null;
      // Fills downloadReqProps as a side effect; it stays empty when the status row asks for no
      // download or the package row is missing, and the method then only logs.
      boolean isDownloadRequired = isDownloadRequired(packageID, downloadReqProps);
        
      logger.log(Level.INFO, "Download Props for package ::"+packageID+ " is ::"+downloadReqProps);
      if (!downloadReqProps.isEmpty()) {
        String fileName = (String) downloadReqProps.get("fileName");
        long fileSize = 0;
        String storeFilePath = (String) downloadReqProps.get("agentResPath");

        String errorKey = "";
        Object errorArgs = null;

        File storeFile = new File(storeFilePath);

        // False here means the stored file is kept: a flavor 32 file whose checksum matched or had
        // none stored, or a file of another flavor while the DownloadManager proxy type is 3.
        if (isDownloadRequired) {
          DownloadManager downloadMgr = DownloadManager.getInstance();
          int proxyType = downloadMgr.proxyType;

          // demo mode: simulate a successful download
          if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
            errorKey = "desktopcentral.server.patch.dep_PACKAGE_download_success";
            errorArgs = fileName;
            fileSize = 576800;
            isDownloadSuccess = true;
          }
          else {
            // Status 220 is written before the transfer starts; the final 222 or 223 is written
            // after it.
            NativeComponentUtil.getInstance().updatePacDloadStatus(packageID,220);
            String downloadPath = (String) downloadReqProps.get("downloadPath");
            DownloadStatus dloadStatus = null;
            if(flavorID == 32) {
              // Download Dependency for Redhat
              downloadReqProps.put("isDependencyDownload", true);
              downloadReqProps.put("packageId", downloadReqProps.get("patchId"));
              downloadReqProps.put("packageName", downloadReqProps.get("patchName"));
              downloadReqProps.put("fileName",fileName);
              downloadReqProps.put("downloadPath",downloadPath);
              downloadReqProps.put("storeFilePath",storeFilePath);
              dloadStatus = RedHatDownloadHelper.getInstance().startDownloadOfRedHatBinary(downloadReqProps);
            } else {
              // Download individual binary
              dloadStatus = startDownloadOfBinary(downloadReqProps);
            }
            // A null status is reported with the generic failed key; startDownloadOfBinary returns
            // null when its call throws.
            if (dloadStatus != null) {
              if (storeFile.exists()) {
                // storeDir plus fileName is the same path as agentResPath built in
                // isDownloadRequired, so this is the size of the file just written.
                fileSize = ApiFactory.getFileAccessAPI().getFileSize(storeDir + File.separator + fileName);
              }

              int status = dloadStatus.getStatus();
              errorKey = dloadStatus.getErrorMessageKey();
              errorArgs = dloadStatus.getErrorMessageArgs();
              // Only status 0 counts as a completed transfer; for any other value the key and
              // arguments from the DownloadStatus are kept as the failure remark.
              if (status == 0) {
                HashMap<String, String> checkSumMap = NativeComponentUtil.getInstance().getchecksumFromPackageInfo(packageID);
                String DBcheckSum = checkSumMap.get("CHECKSUM");
                String DBcheckSumType = checkSumMap.get("CHECKSUM_TYPE");
                String filePath = (String) downloadReqProps.get("agentResPath");

                // A null, empty or "--" stored checksum skips validation and counts as valid;
                // otherwise the file at agentResPath is hashed with the stored type and compared
                // with the stored value.
                boolean isValidCheckSum = DBcheckSum == null || "".equals(DBcheckSum) || "--".equals(DBcheckSum) ? true : ChecksumProvider.getInstance().ValidateFileCheckSum(filePath, DBcheckSum, DBcheckSumType);
                // The RHUI_SUB_SKIP_DLOAD key is accepted as success even when the checksum
                // comparison fails.
                if(isValidCheckSum || "RHUI_SUB_SKIP_DLOAD".equals(dloadStatus.getErrorMessageKey())) {
                  logger.log(Level.INFO, "fileName ::" + fileName + " is Successfully Downloaded");
                  errorKey = "desktopcentral.server.patch.dep_PACKAGE_download_success";
                  errorArgs = fileName;
                  isDownloadSuccess = true;
                  // Saves the checksum of the new file with the stored type and logs the value it
                  // returns.
                  String checksum = NativeComponentUtil.getInstance().updatePackageChecksum(packageID,filePath, DBcheckSumType);
                  patchdownloadlogger.log(Level.INFO, "Package \t" + "FileName: " + fileName + "\t" + "FilePath: " + downloadPath
                                          + "\t" + "FileSize: " + fileSize + "\t" + "Checksum:  " + checksum + "\t" + "DLOAD_SUCCESS_NOVAL");
                } else {
                  patchdownloadlogger.log(Level.INFO, "Package \t" + "FileName: " + fileName + "\t" + "FilePath: " + downloadPath
                                          + "\t" + "FileSize: " + fileSize + "\t" + "CHECKSUM_FAILED");
                  errorKey = "desktopcentral.server.patch.dload_failed_csum_mismatch";
                  errorArgs = fileName;
                  logger.log(Level.INFO, "Package ::" + fileName + " check sum failed as dbchecksum is ::" + DBcheckSum + " different from downlaoded checksum");
                }
              } else {
                // Status 503 replaces the download's own message key with a fixed key and drops
                // its arguments.
                if(status == 503){
                  errorKey = "dc.patch.download.503_error_code";
                  errorArgs = null;
                }
                // The message is resolved only to look for timeout or premature EOF text and log
                // it; the status flow is the same either way.
                String errorMsg = I18N.getMsg(errorKey,new Object[]{errorArgs});
                if (errorMsg != null && (errorMsg.contains("SocketTimeoutException") || errorMsg.contains("Premature EOF encountered"))) {
                    logger.log(Level.INFO, "File ::"+fileName+" caught Socket time out exception or premature EOF, 2min sleep time started ");
                  }
                patchdownloadlogger.log(Level.INFO, "Package \t" + fileName + "\t" + downloadPath + "\t" + fileSize + "\t" + "DLOAD_FAILED");
                logger.log(Level.INFO, "fileName ::" + fileName + " Failed TO Download");
              }
            } else {
              errorKey = "desktopcentral.server.patch.downloaded_PACKAGE_failed";
              errorArgs = fileName;
              patchdownloadlogger.log(Level.INFO, "Package \t" + fileName + "\t" + downloadPath + "\t" + fileSize + "\t" + "DLOAD_FAILED");
              logger.log(Level.INFO, "fileName ::" + fileName + " is failed to Downloaded as download status is null");
            }
          }
          // String.valueOf turns a null errorArgs into the text "null", so remarkArgs is never
          // null from here on.
          remarkArgs = String.valueOf(errorArgs);
          // A null or empty key is stored as "--" so the status row always gets a key.
          if (errorKey == null || errorKey.equals("")) {
            errorKey = "--";
          }

          // When the status row reads 225 at this point no final status is written; otherwise
          // success writes 222 with the measured size and failure writes 223 with size 0.
          boolean isReDownloadReq = isRedownloadReq(packageID);
          if(!isReDownloadReq) {
            if (isDownloadSuccess) {
              NativeComponentUtil.getInstance().updatePacDloadStatus(packageID,222,fileSize, errorKey, remarkArgs);
            } else {
              NativeComponentUtil.getInstance().updatePacDloadStatus(packageID,223, 0L, errorKey, remarkArgs);
            }
          }
        } // file is already available in the store
        else {
          errorKey = "desktopcentral.server.patch.PACKAGE_already_available";
          errorArgs = fileName;
          // The size of the existing file is stored with status 222, the already-available key and
          // the file name as argument.
          fileSize = ApiFactory.getFileAccessAPI().getFileSize(
              storeDir + File.separator + fileName);
          NativeComponentUtil.getInstance().updatePacDloadStatus(packageID,222,fileSize, errorKey, errorArgs);
          logger.log(Level.INFO, "fileName ::" + fileName + " Already Available in store");
        }
      } else {
        patchdownloadlogger.log(Level.FINE, "Download url is not available for package:" + packageID);
      }
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "error occurred in startDownloadOfPackages method :: ",ex);
    }
    return isDownloadSuccess;
  }

  private DownloadStatus startDownloadOfBinary(Properties dloadProps) {
    // Downloads straight from the URL to agentResPath with an empty SSLValidationType array; a
    // non-empty lastModifiedTime entry adds an If-Modified-Since header. Any exception is printed
    // and null is returned.
    try {
      DownloadManager downloadMgr = DownloadManager.getInstance();
      String downloadPath = (String)dloadProps.get("downloadPath");
      String agentResPath = (String)dloadProps.get("agentResPath");
      Properties headers = new Properties();
      String lastModifiedTime = (String) dloadProps.get("lastModifiedTime");
      if ((lastModifiedTime != null) && (!lastModifiedTime.equals(""))) {
          headers.put("If-Modified-Since", lastModifiedTime);
          logger.log(Level.INFO, "Setting If-Modified-Since While downloading for ::" + agentResPath );
      }
      return downloadMgr.downloadFile(downloadPath, agentResPath, null, headers,new SSLValidationType[]{});
    } catch (Exception ee) {
      ee.printStackTrace();
    }
    return null;
  }

  private boolean isDownloadRequired(Long packageId, Properties downloadProps) {
      // Returns whether a network download is needed, and fills downloadProps when the status row
      // asks for a download and the package row exists. The stored name is the package id, a
      // hyphen and PACKAGE_NAME, so id 42 with name foo.rpm gives 42-foo.rpm under storeDir.
      boolean isdownloadRequired = false;
      String fileName = "";
      String storeFilePath = "";
      Integer flavorId = -1;
      try {
          if (isDownloadRequired(packageId)) {
              DataObject packageInfoDO = NativeComponentUtil.getInstance().getPackageInfoDO(packageId);
              if (packageInfoDO != null && !packageInfoDO.isEmpty()) {
                  Row packageInfoRow = packageInfoDO.getRow("NativeComponentPackageInfo");
                  String downloadPath = (String) packageInfoRow.get("URL");
                  fileName = packageId + "-" + (String) packageInfoRow.get("PACKAGE_NAME");
                  flavorId = (Integer) packageInfoRow.get("FLAVOR_ID");
                  storeFilePath = storeDir + File.separator + fileName;

                  boolean isBinaryAvailable = NativeComponentUtil.getInstance().checkFileAvailable(storeDir, fileName);
                  DownloadManager downloadMgr = DownloadManager.getInstance();
                  int proxyType = downloadMgr.proxyType;
                  // Checksum validation
                  if (isBinaryAvailable) {
                      // For flavor 32 the present file is kept unless a stored checksum exists and
                      // does not match; then it is deleted and downloaded again.
                      if (flavorId == 32) {
                          boolean isCheckSumValidationSuccess = false;
                          String checkSum = (String) packageInfoRow.get("CHECKSUM");
                          String checkSumType = (String) packageInfoRow.get("CHECKSUM_TYPE");
                          
                          if(checkSum != null && !checkSum.isEmpty()) {
                              logger.log(Level.INFO, "Checksum: {0} | ChecksumType: {1}", new Object[] { checkSum, checkSumType });
                              
                              isCheckSumValidationSuccess = ChecksumProvider.getInstance().ValidateFileCheckSum(storeFilePath, checkSum, checkSumType);
                              if(!isCheckSumValidationSuccess) {
                                  logger.log(Level.INFO,"File ::" + fileName + " check sum failed so downloading Package again.");
                                  ApiFactory.getFileAccessAPI().deleteFile(storeFilePath);
                                  logger.log(Level.INFO,"File ::" + fileName + " got deleted from store so as to redownload the patch.");
                                  isdownloadRequired = true;
                              }
                          } else {
                              // Checksum validation happens only if checksum is available
                              String checksumType = PatchUtil.getInstance().getDefaultCheckSumType();
                              // With no stored checksum the present file is kept, and its checksum
                              // is computed with the default type and saved.
                              NativeComponentUtil.getInstance().updatePackageChecksum(packageId, storeFilePath, checksumType);
                          }
                      }
                      else if (proxyType == 3) {
                          isdownloadRequired = false;
                      }
                      else {
                          logger.log(Level.INFO,"File ::" + fileName + " Redownload initiated so downloading patch again");
                          ApiFactory.getFileAccessAPI().deleteFile(storeFilePath);
                          logger.log(Level.INFO,"File ::" + fileName + " got deleted from store so as to redownload the patch.");
                          isdownloadRequired = true;
                      }
                  } else {
                      isdownloadRequired = true;
                  }
                  // Flavor 128 URLs pass through SuseSettingsUtil.appendSUSEToken; this runs after
                  // the keep-or-download decision, so it also applies when no download follows.
                  if (flavorId == 128) {
                      String suseAuthDownloadUrl = SuseSettingsUtil.appendSUSEToken(downloadPath);
                      downloadPath = suseAuthDownloadUrl;
                  }

                  // patchId holds a Long and patchName the raw column value, so this Properties
                  // object carries values that are not Strings; Properties rejects null values, so
                  // a null entry throws and is caught below.
                  downloadProps.put("patchId", packageId);
                  downloadProps.put("fileName", fileName);
                  downloadProps.put("patchName", packageInfoRow.get("PACKAGE_NAME"));
                  downloadProps.put("downloadPath", downloadPath);
                  downloadProps.put("agentResPath", storeFilePath);
              }
          }
      } catch(Exception ee) {
          // Any failure is logged, and the flag as set so far is returned.
          logger.log(Level.SEVERE, "error occurred in isDownloadRequired method.",ee);
      }
      return isdownloadRequired;
  }

  /**
   * Check is Download required for a particular patch by checking the status in NativeComponentPackageDownloadStatus table
   */
  public Boolean isDownloadRequired(Long packageID)
  {
	  Boolean isDloadRequired = false;
	  try {
		  DataObject dataObject = null;
		  SelectQuery sq = new SelectQueryImpl(Table.getTable("NativeComponentPackageDownloadStatus"));
		  sq.addSelectColumn(Column.getColumn("NativeComponentPackageDownloadStatus","*"));  
		  // The package filter is combined with a grouped OR, so it applies to both status values
		  // 224 and 225.
		  Criteria criteria = new Criteria(Column.getColumn("NativeComponentPackageDownloadStatus","PACKAGE_ID"), packageID, QueryConstants.EQUAL);
		  Criteria yetToDownload = new Criteria(Column.getColumn("NativeComponentPackageDownloadStatus","STATUS_ID"), 224, QueryConstants.EQUAL);
		  
		  Criteria redownload = new Criteria(Column.getColumn("NativeComponentPackageDownloadStatus","STATUS_ID"), 225, QueryConstants.EQUAL);
		  sq.setCriteria(criteria.and(yetToDownload.or(redownload)));
		  dataObject = SyMUtil.getPersistence().get(sq);
		  // Any matching row gives true; a query failure is printed and gives false.
		  if(!dataObject.isEmpty()){
			  isDloadRequired = true;
		  }
	  } catch (Exception e) {
		e.printStackTrace();
	  }
	  return isDloadRequired;
  }
  
  /**
   * Method to check whether a particular patch is having status as Re-Download Required
   */
  private Boolean isRedownloadReq(Long packageID)
  {
	  Boolean isReDownloadRequired = false;
	  try {
		  // Only the first status row returned by DownloadUtil.getExistingDloadStatus is checked.
		  DownloadUtil downloadUtil = new DownloadUtil();
		    DataObject existingDloadStatus = downloadUtil.getExistingDloadStatus(packageID);
		    if (!existingDloadStatus.isEmpty()) {
		      Row existingDloadStatusRow = existingDloadStatus.getFirstRow("NativeComponentPackageDownloadStatus");
		      // A null STATUS_ID fails the unboxing and is caught below, giving false like an
		      // empty result.
		      if(((Integer) existingDloadStatusRow.get("STATUS_ID")) == 225){
		    	  isReDownloadRequired = true;
		      }
		    }
	} catch (Exception e) {
		e.printStackTrace();
	}
	  return isReDownloadRequired;
  }
}
