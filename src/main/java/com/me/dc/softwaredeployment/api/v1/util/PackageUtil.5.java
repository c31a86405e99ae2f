package com.me.dc.softwaredeployment.api.v1.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PackageUtil {
	
	
	private static Logger logger = Logger.getLogger("SWDeploymentLogger");

	/**
	 * Computes and records a checksum for every SWPackageSourceURL row of one package, and returns
	 * the collected ChecksumValues data. The given data object must also hold the SWPackage row.
	 */
	private static DataObject getSWPackageCheckSum(DataObject swpacksrcurlDO) {

		DataObject csDataobj = null;

		new FileAccess();
		SWPackageHandler pkgHandler = new SWPackageHandler();
		/**
		 * Calculate CheckSum for each uploaded Packages.
		 */
		try {

			Iterator iter = swpacksrcurlDO.getRows("SWPackageSourceURL", (Criteria) null);
			csDataobj = SyMUtil.getPersistence().constructDataObject();

			SWPackageUtil util = SWPackageUtil.getInstance();

			String baseDir = util.getSWRepositoryBaseDir();
			String contextPath = util.getContextPath();
			
			Row swPackageRow = swpacksrcurlDO.getRow("SWPackage");
			Boolean isTemplatePkg = (Boolean)swPackageRow.get("IS_CREATED_FROM_TEMPLATE");
			while (iter.hasNext()) {

				Row swpacksrcurlrow = (Row) iter.next();
				Long packageId = (Long) swpacksrcurlrow.get("PACKAGE_ID");
				new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), packageId, 0);
				String downloadURL = (String) swpacksrcurlrow.get("URL");
				// A null URL means the file is tracked in DCFiles, so its stored file system
				// location is used instead.
				if(downloadURL==null) {
					Long fileId = (Long) swpacksrcurlrow.get("FILE_ID");
					DataObject dataObject = getDCFileDetails(fileId);
					downloadURL = (String) dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
				}
				// The context path is stripped only after '/' becomes the platform separator, so
				// it matches only if written with that separator; replaceFirst also reads it as a
				// regular expression. Example on Unix: baseDir "/repo", URL "/ctx/p/a.exe",
				// contextPath "/ctx" gives "/repo/p/a.exe".
				String fullPath = baseDir + downloadURL.replace('/', File.separatorChar).replaceFirst(contextPath, "");
				DataObject dataobj = SyMUtil.getPersistence().constructDataObject();
				// An empty checksum map from the template falls back to hashing the file on disk
				// with SHA-256.
				if(CustomerInfoUtil.isSAS && isTemplatePkg) {	//For SAS template packages, checksum values of the template are used when available.
					Row swPackageToPatchRelRpw = swpacksrcurlDO.getRow("SWPackageToPatchRel");
					Long patchId = (Long)swPackageToPatchRelRpw.get("PATCHID");
					pkgHandler.getUrlAndChecksumMap(patchId+"");
					String extDownloadUrl = (String) swpacksrcurlrow.get("EXTERNAL_DOWNLOAD_URL");
					Long patchIdChecksum = patchId;
					Long fileIdForTemplate = (Long) swpacksrcurlrow.get("FILE_ID");
					DataObject doDCFile = getDCFileDetails(fileIdForTemplate);
					String fileNameFromDCFiles = (String) doDCFile.getFirstValue("DCFiles", "FILE_NAME");
					HashMap checkSumMap = pkgHandler.getCheckSumValuesForTemplatePkg(patchIdChecksum,fileNameFromDCFiles);
					if(!checkSumMap.isEmpty()) {
						Boolean checkSumUpdated = (Boolean)checkSumMap.get("checkSumUpdated");
						if(checkSumUpdated)
							dataobj = pkgHandler.addOrUpdateCheckSumValuesForSASPkg(downloadURL, (String)checkSumMap.get("checkSum"), (String)checkSumMap.get("checkSumType"));						
					}
					else {
						dataobj = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, fullPath);
					}
					
				}
				else {
					dataobj = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, fullPath);
				}
				
				logger.log(Level.FINE, "CHECKSUMVALUE DO return from addOrUpdateCheckSumValues() =>" + dataobj);
				csDataobj.append(dataobj);
				Row csRow1 = dataobj.getRow("ChecksumValues", (Criteria) null);
				DataObject mapTbledataobj = SyMUtil.getPersistence().constructDataObject();
				Row csMapRow = new Row("CSToSWPackageSourceURL");
				csMapRow.set("SWPACKAGE_SOURCE_ID", (Long) swpacksrcurlrow.get("SWPACKAGE_SOURCE_ID"));
				csMapRow.set("CHECKSUM_ID", (Long) csRow1.get("CHECKSUM_ID"));
				mapTbledataobj.addRow(csMapRow);
				// Each source row gets its checksum mapping written at once, one insert per row,
				// before the next row is handled.
				SyMUtil.getPersistence().add(mapTbledataobj);

			}

		} catch (Exception ex) {
			// Any failure is only logged, so callers get whatever was gathered so far, or null if
			// the failure came before the result object was built.
			logger.log(Level.SEVERE, "Got Exception in getSWPackageCheckSum().... ", ex);
		}

		return csDataobj;
	}

	/**
	 * Unknown codes default to "linux".
	 */
	private static String getPackageTypeString(int packageType) {
		String pkgType = "linux";

		if (packageType == 1) {
			pkgType = "msi";
		} else if (packageType == 2) {
			pkgType = "exe";
		} else if (packageType == 3) {
			pkgType = "mac";
		} else if (packageType == 4) {
			pkgType = "ubuntu";
		} else if (packageType == 8) {
			pkgType = "debian";
		} else if (packageType == 32) {
			pkgType = "redhat";
		}

		return pkgType;
	}
	
	/**
	 * Unlisted codes, 4 and 32 included, give "Ubuntu".
	 */
	private static String getPackageTypeResString(int packageType) {
		String pkgType = "Ubuntu";

		if (packageType == 1) {
			pkgType = "Msi";
		} else if (packageType == 2) {
			pkgType = "Exe";
		} else if (packageType == 3) {
			pkgType = "Mac";
		} else if (packageType == 8) {
			pkgType = "Debian";
		}

		return pkgType;
	}

	private static String getPackageLicenseString(int licenseType) {
		String licType = "nonCommercial";

		if (licenseType == 1) {
			licType = "commercial";
		}

		return licType;
	}

	private static String getPackageArchiString(int archiType) {
		String architectureType = "x32";
		if (archiType == 2) {
			architectureType = "x64";
		}

		return architectureType;
	}

	/**
	 * Only codes 1 and 2 map to windows and 3 to mac, and all others map to linux.
	 */
	private static String getPlatformFromType(int packageType) {
		String platform = "linux";
		if (packageType == 1 || packageType == 2) {
			platform = "windows";
		} else if (packageType == 3) {
			platform = "mac";
		}
		return platform;
	}

	private static String getSourceTypeStr(int sourceOption) throws Exception {
		String source = "networkShare";
		if (sourceOption == 1) {
			source = "httpUpload";
		}
		return source;
	}

	/**
	 * Returns the install files under key 0 and the uninstall files under key 1, each as a list of
	 * maps with "fileID" and "fileName". A key is present only when its list is non-empty. On
	 * error the partial map is returned.
	 */
	private static Map getUploadedFileList(Long packId, Long customerId) {
		SWPackageUtil pkgUtil = new SWPackageUtil();
		Map fileList = new HashMap();
		ArrayList installfileList = new ArrayList();
		ArrayList uninstallfileList = new ArrayList();
		try {
			FileAccess dcFileAccess = new FileAccess();
			Boolean updateDObj = false;
			Criteria criteria = new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), packId, 0);
			DataObject datObj = SyMUtil.getPersistence().get("SWPackageSourceURL", criteria);
			Iterator iter = datObj.getRows("SWPackageSourceURL", criteria);
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				String sourceURL = (String) row.get("URL");
				Long sourceId = (Long) row.get("SWPACKAGE_SOURCE_ID");
				int installType = (Integer) row.get("PACKAGE_INSTALL_TYPE");
				HashMap fileHash = new HashMap();
				if (sourceURL != null) {
					sourceURL = sourceURL.replace('/', File.separatorChar);
					String completePath = pkgUtil.getSWRepositoryBaseDir()
							+ sourceURL.replaceFirst(pkgUtil.getContextPath(), "");
					String fileName = ApiFactory.getFileAccessAPI().getFileName(sourceURL);
					Long fileId = SWTemplateCreationUtil.getFileId(fileName, completePath, sourceURL, customerId);

					fileHash.put("fileID", fileId);
					fileHash.put("fileName", fileName);

					Row sourceRow = new Row("SWPackageSourceURL");
					sourceRow.set("SWPACKAGE_SOURCE_ID", sourceId);
					sourceRow.set("FILE_ID", fileId);
					sourceRow.set("PACKAGE_ID", packId);
					sourceRow.set("PACKAGE_INSTALL_TYPE", installType);
					sourceRow.set("URL", null);
					sourceRow.set("COMPLETE_URL", null);
					// URL-based rows are turned into FILE_ID-based rows, with URL and COMPLETE_URL
					// cleared. The changes are queued here and saved in one update after the loop.
					datObj.updateRow(sourceRow);

					dcFileAccess.updateFilePath(fileId, sourceURL);
					updateDObj = true;
				} else {
					Long fileId = (Long) row.get("FILE_ID");
					DataObject dataObject = getDCFileDetails(fileId);
					String fileName = (String) dataObject.getFirstValue("DCFiles", "FILE_NAME");
					fileHash.put("fileID", fileId);
					fileHash.put("fileName", fileName);

					String packageName = pkgUtil.getPackageName(packId);
					String swuploadDir;
					// Without a customer id, the upload directory that takes no customer is used.
					if (customerId == null) {
						swuploadDir = pkgUtil.getSWUploadDirRelative(packageName);
					} else {
						swuploadDir = pkgUtil.getSWUploadDirRelative(customerId.longValue(), packageName);
					}
					String folderPath = pkgUtil.getSWRepositoryBaseDir() + File.separator + swuploadDir
							+ File.separator + fileName;
					String pathInDB = (String) dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
					// A stored absolute path (compared ignoring case) is rewritten relative to the
					// context path. Example: baseDir/dir/a.exe becomes contextPath/dir/a.exe.
					if (pathInDB.equalsIgnoreCase(folderPath)) {
						String commonPath = pkgUtil.getContextPath() + File.separator + swuploadDir + File.separator
								+ fileName;
						dcFileAccess.updateFilePath(fileId, commonPath);
					}
				}
				Integer install_type = (Integer) row.get("PACKAGE_INSTALL_TYPE");
				// Install types 0 and 2 count as install files, and every other type counts as
				// uninstall.
				if (install_type == 0 || install_type == 2) {
					installfileList.add(fileHash);
				} else {
					uninstallfileList.add(fileHash);
				}
			}
			if (updateDObj) {
				SyMUtil.getPersistence().update(datObj);
			}
			if (installfileList.size() > 0) {
				fileList.put(0, installfileList);
			}
			if (uninstallfileList.size() > 0) {
				fileList.put(1, uninstallfileList);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred getting uploaded file list", e);
		}
		return fileList;
	}
	
	/**
	 * Errors are swallowed without logging, so the list may be empty or partial.
	 */
	private static ArrayList getUninstallFilePathList(Long packId) {
		ArrayList fileList = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("SWUninstallFiles", "PACKAGE_ID"), packId, 0);
			DataObject datObj = SyMUtil.getPersistence().get("SWUninstallFiles", criteria);
			Iterator iter = datObj.getRows("SWUninstallFiles", criteria);
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				String relativFilePath = (String) row.get("UNINSTALL_FILE_PATH");
				fileList.add(relativFilePath);
			}

		} catch (Exception e) {
		}
		return fileList;
	}

}
