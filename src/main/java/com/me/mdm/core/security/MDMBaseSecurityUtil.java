/*
 * Builds zip-archive rule maps from a file's name and content type and hands them to SafeZipUtils
 * to check, extract or stream the archive. The three archive entry points share one path.
 * isLocalFile decides whether the file is on local disk or only in file-access storage, and a
 * remote file is first copied into a fresh UUID-named temp folder. The rules come from
 * validateContentTypeAndZipRules, and the temp copy is removed in a finally block. On an
 * IAMSecurityException the original remote file is deleted before the exception is rethrown.
 * Subclasses picked by getInstance supply agent notification and checksum toggling.
 */
package com.me.mdm.core.security;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.adventnet.sym.server.mdm.util.MDMZipSecurityConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SafeZipUtils;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.mdm.api.factory.MDMRestAPIFactoryProvider;
import com.me.mdm.files.FileFacade;
import com.me.mdm.files.security.SecureFile;
import com.me.mdm.files.security.SecureFileValidationRule;
import com.me.mdm.files.security.SingleDirectoryValidationRule;
import com.me.mdm.server.doc.DocMgmt;
import com.me.mdm.server.util.MDMFeatureParamsHandler;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.tika.Tika;

public abstract class MDMBaseSecurityUtil{
	protected Logger logger;
	public MDMBaseSecurityUtil() {
		this.logger = Logger.getLogger("MDMLogger");
	}

	public abstract void notifyAgents(Long customerId, String type);

	public static MDMBaseSecurityUtil getInstance() {
		return new MDMDefaultSecurityUtil();
	}

	/**
	 * Any platform value other than 2 falls back to the default implementation, and each call
	 * builds a new instance.
	 */
	public static MDMBaseSecurityUtil getInstance(int platform) {
		switch (platform) {
			case 2: // Android
				return new MDMAndroidSecurityUtil();
            default:
                return new MDMDefaultSecurityUtil();
		}
	}

	/**
	 * Method to calculate the checksum for the CM files of the given customer.
	 * @param customerId
	 * @throws Exception
	 */
	public void calculateCmFileChecksum(Long customerId) throws Exception {
		DocMgmt.getInstance().calculateCheckSumForFiles(customerId);
	}

	public void calculateCheckSumForApps(Long customerId) throws Exception {
		MDMRestAPIFactoryProvider.getAppsUtilAPI().calculateCheckSumForAppFiles(customerId);
	}

	/**
	 * Method to toggle checksum validation based on the input param
	 * @param customerId
	 * @param isAppOrCmdChecksum
	 */
	public abstract void toggleCheckSumValidation(Long customerId, boolean isAppOrCmdChecksum);

	/**
	 * Maps each extension to a content type by letting Tika detect a name made of a dot and the
	 * extension, so "dll" is looked up as ".dll"; types already present are skipped. A null
	 * extension list returns contentTypes unchanged, possibly null. A null contentTypes gets a new
	 * list, and a non-null one is filled in place and also returned.
	 */
	private List addContentTypesBasedOnGivenExtensions(List extensions, List contentTypes) {
		if(extensions != null) {
			if(contentTypes == null) {
				contentTypes = new ArrayList<>();
			}
			for(int i=0; i < extensions.size(); i++) {
				String extension = "." + extensions.get(i);
				String contentType = new Tika().detect(extension);
				if(!contentTypes.contains(contentType)) {
					contentTypes.add(contentType);
				}

			}
		}
		return contentTypes;
	}


	/**
	 * Returns the map of keys SafeZipUtils reads. Defaults are nesting depth 10, a 2 MB per-entry
	 * size and no file-count limit, where -1 means the key is left out. With sanitize false the
	 * map lists extensions and content types to exempt from blocking; with sanitize true it
	 * instead lists the only extensions kept.
	 */
	public HashMap validateContentTypeAndZipRules(String fileName, String contentType, Properties zipProps, boolean sanitize) throws Exception {
		List allowedExtensions = new ArrayList();
		Pattern allowedContentTypes = null;
		List toBeUnblockedExtensions = new ArrayList();
		List toBeUnblockedContentTypes = new ArrayList();

		// Add the common content types and extensions to list.
		toBeUnblockedContentTypes.addAll(MDMZipSecurityConstants.ARCHIVE_WHITLISTED_CONTENTS);
		toBeUnblockedExtensions.addAll(MDMZipSecurityConstants.ARCHIVE_WHITLISTED_EXTENSIONS);

		String ruleName = null;

		int maxLevel = 10;
		Long maxFileSize =  2097152L; //2mb
		int maxFilesCount = -1;

		HashMap zipRules = new HashMap();

		boolean isXslInKmzAllowed = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowXslInKmz");

		// contentType must not be null, since equals is called on it. Generic zip types are
		// refined by file-name suffix so the switch picks a package rule: "app.apk" sent as
		// application/zip is treated as an Android package. A kmz only gets its own type when
		// AllowXslInKmz is on; otherwise it stays a plain zip.
		if (contentType.equals("application/zip") || contentType.equals("application/octet-stream")) {
			if (fileName.endsWith("apk")) {
				contentType = "application/vnd.android.package-archive";
			} else if (fileName.endsWith("ipa")) {
				contentType = "application/x-itunes-ipa";
			} else if (fileName.endsWith("kmz") && isXslInKmzAllowed) {
				contentType = "application/vnd.google-earth.kmz";
			}
		}
		switch(contentType) {
			case "application/x-itunes-ipa" : { //ipa
				maxFilesCount = 30000;
				maxFileSize =  3145728L; // 3mb
				toBeUnblockedExtensions.add("app");

				if(sanitize) {
					allowedExtensions.add("plist");
					allowedExtensions.add("mobileprovision");
					allowedExtensions.addAll(MDMZipSecurityConstants.IMG_EXTENSIONS);
				}
				ruleName = "ipaRule";
				break;
			}
			case "application/vnd.android.package-archive": { //apk
				maxFilesCount = 30000;
				maxFileSize = 3145728L; // 3mb

				// The property must be set, since split is called on its value directly. The
				// resulting list replaces the common whitelisted extensions added above, while the
				// common content types are kept.
				String unblockExt = MDMUtil.getInstance().getMDMApplicationProperties().getProperty("ZIPSANITISER_APK_ALLOWED_EXTENSIONS");
				String[] unblockExtArr = unblockExt.split(",");
				toBeUnblockedExtensions = new ArrayList(Arrays.asList(unblockExtArr));

				if (allowedExtensions != null) {

					// Removing dll and then re-adding it only under AllowDllInApkFile lets that
					// flag alone decide dll, whatever the property lists.
					if (toBeUnblockedExtensions.contains("dll")) {
						toBeUnblockedExtensions.remove("dll");
					}
					if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowDllInApkFile") && !toBeUnblockedExtensions.contains("dll")) {
						toBeUnblockedExtensions.add("dll");
					}

					toBeUnblockedExtensions.add("mdb");
					toBeUnblockedExtensions.add("vbs");
					// Content types for every unblocked extension, including mdb and vbs, are
					// appended to the common content-type list.
					toBeUnblockedContentTypes = addContentTypesBasedOnGivenExtensions(toBeUnblockedExtensions,toBeUnblockedContentTypes);
					// This entry holds extensions under a content-type key. The final step
					// overwrites it whenever the content-type list is non-empty, and sanitize mode
					// removes it.
					zipRules.put("zipBlockedContentTypesToBeExcluded", toBeUnblockedExtensions);


				}
				if (sanitize) {
					allowedExtensions.add("xml");
					allowedExtensions.addAll(MDMZipSecurityConstants.IMG_EXTENSIONS);
					allowedExtensions.add("RSA");
					allowedExtensions.add("DSA");
				}
				ruleName = "appxRule";
				break;
			}
			// Also reached by an octet-stream upload whose name matched no apk, ipa or enabled kmz
			// suffix.
			case "application/octet-stream":
			case "application/zip": {
				ruleName = "zipRule";
				maxFileSize = 2097152L; //2mb
				// Windows package names get the package rule with larger limits and executable and
				// script types exempted; any other name keeps the plain zip rule.
				if (fileName.endsWith("appx") || fileName.endsWith("appxbundle") || fileName.endsWith("msix")) { //.appx/appxbundle/msix
					ruleName = "appxRule";
					maxFilesCount = 30000;
					maxFileSize = 3145728L; // 3mb
					toBeUnblockedExtensions.add("dll");
					toBeUnblockedExtensions.add("exe");
					toBeUnblockedExtensions.add("hlp");
					toBeUnblockedExtensions.add("js");

					toBeUnblockedContentTypes.add("application/javascript");
					toBeUnblockedContentTypes.add("application/x-msdownload");
					toBeUnblockedContentTypes.add("application/x-dosexec");
					if(sanitize) {
						allowedExtensions.add("xml");
						allowedExtensions.add("appx");
						allowedExtensions.add("appxbundle");
						allowedExtensions.addAll(MDMZipSecurityConstants.IMG_EXTENSIONS);
					}

	                // When AllowExtnsInZipFile is on, the ZIPSANITISER_ALLOWED_EXTENSIONS property
	                // must be set. Its extensions and their Tika-derived content types are added
	                // on top of the package exemptions.
	                if(MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowExtnsInZipFile")) {
	                    String zipAllowedExtensions = MDMUtil.getInstance().getMDMApplicationProperties().getProperty("ZIPSANITISER_ALLOWED_EXTENSIONS");
	                    String[] zipAllowedExtensionsArr = zipAllowedExtensions.split(",");
	                    List extensionsTobeAllowed = new ArrayList(Arrays.asList(zipAllowedExtensionsArr));
	                    toBeUnblockedExtensions.addAll(extensionsTobeAllowed);
						toBeUnblockedContentTypes = addContentTypesBasedOnGivenExtensions(toBeUnblockedExtensions,toBeUnblockedContentTypes);
	                }
				} else {
					// Only plain zips take a caller-supplied allow list. The value must be an
					// ArrayList, or the cast throws ClassCastException.
					if (zipProps != null && !zipProps.isEmpty() && zipProps.containsKey("zipExtensionsOnlyAllowed")) {
						allowedExtensions = (ArrayList) zipProps.get("zipExtensionsOnlyAllowed");
					}
				}

				break;
			}
			// Without the flag a kmz keeps only the defaults. In both cases ruleName stays null,
			// so no rule-name key is written; content types matching no case also get defaults
			// only.
			case "application/vnd.google-earth.kmz": {

				if(isXslInKmzAllowed) {
					toBeUnblockedContentTypes.addAll(MDMZipSecurityConstants.WHITLISTED_KMZ_CONTENTS);
					toBeUnblockedExtensions.addAll(MDMZipSecurityConstants.WHITLISTED_KMZ_EXTENSIONS);
					toBeUnblockedContentTypes.addAll(MDMZipSecurityConstants.ALLOWED_KMZ_CONTENT_TYPE);
					toBeUnblockedExtensions.addAll(MDMZipSecurityConstants.ALLOWED_KMZ_EXTENSIONS);
				}
			}
		}
		// maxLevel is fixed at 10 above, so the depth key is always written.
		if(maxLevel != -1) {
			zipRules.put("zipMaxLevel", maxLevel);
		}
		if (maxFilesCount != -1) {
			zipRules.put("zipMaxFilesCount", maxFilesCount);
		}
		// Sanitize mode sends no exclusion lists, so only the allowed extensions shape what is
		// kept. A content-type exclusion entry already placed in zipRules is removed.
		if(sanitize) {
			zipRules.remove("zipBlockedContentTypesToBeExcluded");
			toBeUnblockedContentTypes = null;
			toBeUnblockedExtensions = null ;
			zipRules.put("zipSanitizerAction", "sanitize");
		}
		// Empty lists are left out of the map rather than sent empty.
		if(toBeUnblockedExtensions != null && !toBeUnblockedExtensions.isEmpty()) {
			zipRules.put("zipBlockedExtensionToBeExcluded", toBeUnblockedExtensions);
		}
		if(allowedExtensions != null && !allowedExtensions.isEmpty()) {
			zipRules.put("zipExtensionsOnlyAllowed", allowedExtensions);
		}
		if(allowedContentTypes != null) {
			zipRules.put("zipAllowedContentTypes", allowedContentTypes);
		}
		if(toBeUnblockedContentTypes != null && !toBeUnblockedContentTypes.isEmpty()) {
			zipRules.put("zipBlockedContentTypesToBeExcluded", toBeUnblockedContentTypes);
		}
		if(ruleName != null) {
			zipRules.put("zipSanitizerRuleName", ruleName);
		}
		// These feature flags are checked after the per-type rules, so they apply to every content
		// type, including sanitize mode.
		if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowAllContentTypesInZip")) {
			logger.log(Level.INFO, "AllowAllContentTypesInZip is enabled");
			zipRules.put("allowAllContentTypes", true);
		}
		if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowAllExtensionsInZip")) {
			logger.log(Level.INFO, "AllowAllExtensionsInZip is enabled");
			zipRules.put("allowAllExtensions", true);
		}
		// For ipa, apk and Windows packages this equals their own limit, so the flag only raises
		// the plain 2 MB zip limit.
		if(MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowLargeFileUpload")) {
			logger.log(Level.INFO, "AllowLargeFileUpload is enabled");
			maxFileSize = 3145728L; //3mb
		}
		if (maxFileSize != 1L) {
			zipRules.put("zipMaxFileSize", maxFileSize);
		}

		logger.log(Level.INFO,"Final ZipRules: {0} for filePath: {1}",new Object[]{zipRules, fileName});
		return zipRules;

	}

	/**
	 * Each call yields a new folder under the server home's api_temp_downloads directory, so
	 * parallel copies of files with the same name do not collide.
	 */
	public String getTempFolderPath() {
		UUID randomUUID = UUID.randomUUID();
		return ApiFactoryProvider.getUtilAccessAPI().getServerHome()
				+ File.separator + "api_temp_downloads" + File.separator
				+ randomUUID;
	}

	/**
	 * testForPathTraversal returning true lets the copy go ahead; otherwise a PATH_TRAVERSAL
	 * MDMSecurityException is thrown before anything is written. The copy keeps the source file
	 * name inside the new UUID folder. It is written through a SecureFile bound to the
	 * API_TEMP_DOWNLOADS_V1 single-directory rule, with the expected content types passed along.
	 */
	private String copyFileInTempLocFromDFS(String filePath, List contentType)
			throws Exception {
		if (FileFacade.getInstance().testForPathTraversal(filePath)) {
			File tmpDir = null;
			String tempFilePath = null;
			String tempFolderPath = getTempFolderPath();
			tmpDir = new File(tempFolderPath);
			tmpDir.mkdirs();
			tempFilePath = tempFolderPath
					+ File.separator
					+ ApiFactoryProvider.getFileAccessAPI().getFileNameFromFilePath(filePath);
			new FileFacade().writeFile(
					new SecureFile(
							tempFilePath,
							SecureFileValidationRule
									.getSingleDirectoryValidationRule(SingleDirectoryValidationRule.API_TEMP_DOWNLOADS_V1)), filePath, contentType);
			logger.log(Level.INFO,"DFS file copied into App Server");
			return tempFilePath;
		} else {
			throw new MDMSecurityException("PATH_TRAVERSAL", getClass().getName() + ".--");
		}
	}

	/**
	 * Deletes the file, then its parent folder. File.delete does not remove a non-empty directory,
	 * so the folder only goes when the file was its last entry. Repeat calls are harmless because
	 * of the exists checks.
	 */
	private void deleteTempFileAndDir(String tempFilePath) {
		File tempFile = new File(tempFilePath);
		File tmpDir = new File(tempFile.getParent());
		if (tempFile.exists()) {
			tempFile.delete();
			logger.log(Level.INFO,"Deleting the tempFile");
		}
		if(tmpDir.exists()) {
			tmpDir.delete();
			logger.log(Level.INFO,"Deleting the tempDir");
		}
	}

	/**
	 * Three-way result: true when the path exists on local disk, false when it exists only through
	 * the file-access API, and null when it is found nowhere. Callers treat null as nothing to
	 * process.
	 */
	private Boolean isLocalFile(String filePath) {
		Boolean isLocalFile = null;
		if (new File(filePath).exists()) {
			isLocalFile = true;
		} else if (ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
			isLocalFile = false;
		} else {
			logger.log(Level.WARNING,"File doesn't exists");
		}
		return isLocalFile;
	}

	/**
	 * The name check runs on actualFileName before the file is touched. The rules are also built
	 * from actualFileName, so suffix matching uses the uploaded name rather than the stored path,
	 * without sanitizing. Returns false when the file cannot be found.
	 */
	public boolean isSafeZip(String filePath, String contentType, String actualFileName) throws Exception {
		logger.log(Level.INFO,"MDMBaseSecurityUtil.isSafeZip - Validating if the file - {0} with the " +
				"contentType: {1} for zip vulnerabilities", new Object[]{filePath, contentType});

		if(FileUploadUtil.hasVulnerabilityInFileName(actualFileName)){
		    throw new MDMSecurityException("VULNERABLE_FILENAME", getClass().getName() + ".--");
        }

		boolean isValidFile = false;
		Boolean isLocalFile = isLocalFile(filePath);
		if (isLocalFile != null) {
			String tempFilePath = null;
			if (isLocalFile) {
				tempFilePath = filePath;

			} else {
				tempFilePath = copyFileInTempLocFromDFS(filePath, Arrays.asList(contentType));
			}
			try {
				isValidFile = SafeZipUtils.isSafeZip(new File(tempFilePath),(validateContentTypeAndZipRules(actualFileName, contentType,null, false)));
			} catch (Exception e) {
				if (e instanceof IAMSecurityException) {
					logger.log(Level.SEVERE, "isSafeZip: IAMSecurityException ", e);
					logger.log(Level.SEVERE, "File Vulnerability detected. Deleting the original file due to IAMSecurityException");
					// A remote upload loses both its stored original and its temp copy. A local
					// file is deleted directly, along with its folder if that leaves it empty. The
					// finally block then finds the temp copy already gone.
					if (!isLocalFile) {
						ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
						deleteTempFileAndDir(tempFilePath);
					}else{
						deleteTempFileAndDir(filePath);
					}
				} else {
					logger.log(Level.SEVERE, "isSafeZip: Exception", e);
				}
				throw e;
			} finally {
				// operation to be done in local temp file
				if (!isLocalFile) {
					deleteTempFileAndDir(tempFilePath);
				}
			}
		} else {
			logger.log(Level.WARNING,"File not available in filepath:{0}",new Object[]{filePath});
		}
		return isValidFile;
	}

	/**
	 * isLocal is passed through to SafeZipUtils unchanged and is separate from the local-or-remote
	 * lookup. Returns false when the source file cannot be found.
	 */
	public boolean unZip(String srcFilePath, String destinationPath, boolean isLocal, String... fileNames) throws Exception {
		logger.log(Level.INFO,"MDMBaseSecurityUtil.unZip - Validating if the file - {0} for zip vulnerabilities and unzipping it destination - {1}", new Object[]{srcFilePath,destinationPath});
		Boolean isExtractionSuccessful = false;
		Boolean isLocalFile = isLocalFile(srcFilePath);
		if (isLocalFile != null) {
			String tempFilePath = null;
			if (isLocalFile) {
				tempFilePath = srcFilePath;

			} else {
				tempFilePath = copyFileInTempLocFromDFS(srcFilePath, FileFacade.CONTENT_TYPE_ZIPS);
			}
			try {
				// Tika.detect with a String looks only at the name, so the type comes from the
				// path's extension, not from the file's bytes.
				String contentType = new Tika().detect(srcFilePath);
				// Sanitize mode is used here, so only the allow-listed extensions for the detected
				// type are extracted.
				isExtractionSuccessful = SafeZipUtils.unZip(tempFilePath, destinationPath, isLocal, (validateContentTypeAndZipRules(srcFilePath, contentType, null,true)), fileNames);
			} catch (Exception e) {
				if (e instanceof IAMSecurityException) {
					logger.log(Level.SEVERE, "unZip: IAMSecurityException ", e);
					if (!isLocalFile) {
						logger.log(Level.SEVERE, "Deleting the original file due to IAMSecurityException");
						ApiFactoryProvider.getFileAccessAPI().deleteFile(srcFilePath);
					}
				} else {
					logger.log(Level.SEVERE, "unZip: Exception", e);
				}
				throw e;
			} finally {
				// operation to be done in local temp file
				if (!isLocalFile) {
					deleteTempFileAndDir(tempFilePath);
				}
			}
		}
		return isExtractionSuccessful;
	}

	/**
	 * Same as the three-argument form with no caller-supplied zip properties.
	 */
	public ZipInputStreamWrapper getZipInputStream(String filepath, String contentType) throws Exception {
		return getZipInputStream(filepath, contentType, null);
	}

	/**
	 * Uses sanitize mode, and zipProps can supply an allow list for plain zips through the
	 * zipExtensionsOnlyAllowed key. Returns null when the file cannot be found.
	 */
	public ZipInputStreamWrapper getZipInputStream(String filepath, String contentType, Properties zipProps) throws Exception {
		logger.log(Level.INFO,"MDMBaseSecurityUtil.getZipInputStream - Validating if the file - {0} " +
				"with the contentType: {1} for zip vulnerabilities and returning getZipInputStream", new Object[]{filepath, contentType});
		ZipInputStreamWrapper zipInputStreamWrapper = null;
		Boolean isLocalFile = isLocalFile(filepath);
		if (isLocalFile != null) {
			String tempFilePath = null;
			if (isLocalFile) {
				tempFilePath = filepath;

			} else {
				tempFilePath = copyFileInTempLocFromDFS(filepath, Arrays.asList(contentType));
			}

			try {
				zipInputStreamWrapper = SafeZipUtils.getZipInputStream(tempFilePath, (validateContentTypeAndZipRules(filepath, contentType,zipProps, true)));
			} catch (Exception e) {
				if (e instanceof IAMSecurityException) {
					logger.log(Level.SEVERE, "getZipInputStream: IAMSecurityException ", e);
					if (!isLocalFile) {
						logger.log(Level.SEVERE, "Deleting the original file due to IAMSecurityException");
						ApiFactoryProvider.getFileAccessAPI().deleteFile(filepath);
					}
				} else {
					logger.log(Level.SEVERE, "getZipInputStream: Exception", e);
				}
				throw e;
			} finally {
				// operation to be done in local temp file
				if (!isLocalFile) {
					deleteTempFileAndDir(tempFilePath);
				}
			}
		}
		return zipInputStreamWrapper;
	}

	public boolean isSafeStringWithRegex(String userInput, String regex) {

		// Pattern.matches compiles the regex on each call and needs the whole input to match, not
		// just part of it; a null input throws.
		return Pattern.matches(regex, userInput);
	}

	/**
	 * This method can be used to generate a checkSum for the passed string input.
	 *
	 * @param input The string input for which the checkSum is generated.
	 *
	 * @return the checkSum generated for the passed string
	 */
	public String getSHA512CheckSum(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			byte[] messageDigest = md.digest(input.getBytes());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				// Adding 0x100 forces three hex digits so substring(1) leaves a zero-padded pair:
				// byte 0x0a gives 266, "10a", then "0a". The 64-byte digest becomes 128 lowercase
				// hex characters.
				sb.append(Integer.toString((messageDigest[i] & 0xff) + 0x100,16).substring(1));
			}
			String hashtext = sb.toString();
			return hashtext;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
