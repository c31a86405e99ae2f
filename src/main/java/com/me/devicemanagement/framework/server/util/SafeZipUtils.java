package com.me.devicemanagement.framework.server.util;

import com.adventnet.iam.security.IAMSecurityException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Utility class for safe handling of zip files using the ZipSanitizer.
 * <p>
 * This class provides methods to configure sanitization rules, validate zip files for unsafe content,
 * and safely unzip files to a destination directory. It restricts file names, extensions, and content types,
 * and prevents path traversal attacks.
 */
public class SafeZipUtils
{
	/**
	 * Logger instance for this class.
	 */
	static Logger logger = Logger.getLogger(SafeZipUtils.class.getName());
	/**
	 * Key for specifying the name of the zip sanitizer rule.
	 */
	public static final String ZIP_SANITIZER_RULE_NAME = "zipSanitizerRuleName";

	/**
	 * Key for specifying allowed extensions only for the zip file.
	 */
	public static final String ZIP_EXTENSIONS_ONLY_ALLOWED = "zipExtensionsOnlyAllowed";

	/**
	 * Key for specifying blocked extensions to be excluded explicitly.
	 */
	public static final String ZIP_BLOCKED_EXTENSIONS_TO_BE_EXCLUDED = "zipBlockedExtensionToBeExcluded";

	/**
	 * Key for specifying allowed content types for zip entries.
	 */
	public static final String ZIP_ALLOWED_CONTENT_TYPES = "zipAllowedContentTypes";

	/**
	 * Key for specifying blocked content types to be excluded explicitly.
	 */
	public static final String ZIP_BLOCKED_CONTENT_TYPES_TO_BE_EXCLUDED = "zipBlockedContentTypesToBeExcluded";

	/**
	 * Key for specifying maximum file size allowed in the zip.
	 */
	public static final String ZIP_MAX_FILE_SIZE = "zipMaxFileSize";

	/**
	 * Key for specifying maximum number of files allowed in the zip.
	 */
	public static final String ZIP_MAX_FILES_COUNT = "zipMaxFilesCount";

	/**
	 * Key for specifying maximum nesting level allowed in the zip.
	 */
	public static final String ZIP_MAX_LEVEL = "zipMaxLevel";

	/**
	 * Key for specifying the action to take on the zip.
	 */
	public static final String ZIP_SANITIZER_ACTION = "zipSanitizerAction";

	/**
	 * Key for allowing all extensions in the zip.
	 */
	public static final String ALLOW_ALL_EXTENSIONS = "allowAllExtensions";

	/**
	 * Key for allowing all content types in the zip.
	 */
	public static final String ALLOW_ALL_CONTENT_TYPES = "allowAllContentTypes";

	/**
	 * Value for sanitize action in the zip.
	 */
	public static final String SANITIZE = "sanitize";

	/**
	 * Checks if the given zip file is safe according to the provided sanitization rules.
	 * <p>
	 * Throws an exception if the zip file is unsafe.
	 *
	 * @param zipFile   The zip file to check.
	 * @param zipRules  The sanitization rules to apply.
	 * @return          True if the zip file is safe.
	 * @throws Exception If the zip file is unsafe or validation fails.
	 */
	public static Boolean isSafeZip(File zipFile, HashMap zipRules) throws Exception{

        boolean isValidFile = false;
        try{
            // The start and end times only feed the INFO log of validation time.
            long startTime = SyMUtil.getCurrentTimeInMillis();
            ZipSanitizerRule zipSanitizerRule = getZipSanitizerRule(zipRules);
            isValidFile = ZSecZipSanitizer.isSafeArchive(zipSanitizerRule, zipFile);
            if(!isValidFile){
                throw new IAMSecurityException("ZIP_SECURITY_ERROR");
            }
            long endTime = SyMUtil.getCurrentTimeInMillis();
            logger.log(Level.INFO, "Time take validating safe Zip: {0}", (endTime-startTime));
        } catch(Exception e){
            logger.log(Level.SEVERE, "Exception in isSafeZip", e);
            // Only a security rejection deletes the archive before rethrowing. Other failures
            // leave the file in place.
            if(e instanceof IAMSecurityException) {
                if(zipFile.exists()) {
                    zipFile.delete();
                }
                logger.log(Level.SEVERE, "Exception in getZipInputStream", e);
                throw e;
            } else {
                throw e;
            }
        }
        // Reached only when the archive passed, so this method either returns true or throws.
        return isValidFile;
    }
	
    /**
	 * Safely extracts specified files from a zip archive to the given destination directory.
	 * <p>
	 * Applies sanitization rules and prevents path traversal issues.
	 *
	 * @param srcFilePath      Path to the source zip file.
	 * @param destinationPath  Directory where files will be extracted.
	 * @param isLocal          True if local file system is used, false to write through the file access API.
	 * @param zipRules         Sanitization rules for the zip.
	 * @param fileNames        Names of the files to extract from the zip.
	 * @return                 True if extraction is successful.
	 * @throws Exception       If extraction fails or security issues are detected.
	 */
	public static boolean unZip(String srcFilePath, String destinationPath, boolean isLocal, HashMap zipRules, String... fileNames) throws Exception {
		ZipInputStreamWrapper zipInputStreamWrapper = null;
		List allowedExtensions = new ArrayList();
		Set toBeExtractedFileNames = new HashSet();

		try {
			for (String fileName : fileNames) {
				// For fileNames "conf/a.xml" and "b.txt", the allowed extensions become [xml, txt]
				// and the wanted names become {a.xml, b.txt}. Entries are matched by base name
				// only, so "x/a.xml" and "a.xml" in the archive both match.
				allowedExtensions.add(FilenameUtils.getExtension(fileName));
				toBeExtractedFileNames.add(FilenameUtils.getName(fileName));
			}
			// This writes into the caller's map. Any allowed extensions or action it held are
			// overwritten, and the change remains visible to the caller after this method returns.
			zipRules.put(ZIP_EXTENSIONS_ONLY_ALLOWED, allowedExtensions);
			zipRules.put(ZIP_SANITIZER_ACTION, SANITIZE);
			long sanitizeStartTime = SyMUtil.getCurrentTimeInMillis();
			zipInputStreamWrapper = getZipInputStream(srcFilePath, zipRules);
			if (zipInputStreamWrapper == null) {
				throw new IOException("Unable to open zip file: " + srcFilePath);
			}
			long sanitizeEndTime = SyMUtil.getCurrentTimeInMillis();
			logger.log(Level.INFO, "ZipSanitize Action time take: {0}", (sanitizeEndTime-sanitizeStartTime));

			ZSecZipEntry ze = zipInputStreamWrapper.getNextEntry();
			while (ze != null) {
				String filePath = ze.getName();
				String fileName = FilenameUtils.getName(filePath);

				// Entries that were not requested are never read. getNextEntry below moves past
				// them.
				if (toBeExtractedFileNames.contains(fileName)) {
					if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
						throw new SecurityException("Vulnerability in file name is detected");
					}

					// The entry's directory part is dropped, so every extracted file lands
					// directly in destinationPath. The canonical check below still runs before
					// anything is written.
					File newFile = new File(destinationPath + File.separator + fileName);
					validateFilePathLocation(newFile, new File(destinationPath));
					// The stream is positioned at the current entry. Reading until -1 consumes
					// only that entry's data.
					ZipInputStream in = zipInputStreamWrapper.getStream();

					if (isLocal) {
						byte[] buffer = new byte[8192];
						FileOutputStream out = new FileOutputStream(newFile);

						try {
							int n;
							while ((n = in.read(buffer)) != -1) {
								out.write(buffer, 0, n);
							}
						} finally {
							// Closed in finally so the output file handle is released even when a
							// read or write throws.
							out.close();
						}
					} else {
						ApiFactoryProvider.getFileAccessAPI().writeFile(newFile.getPath(), in);
					}
				}

				ze = zipInputStreamWrapper.getNextEntry();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in SafeZipUtils.unZip", e);
			throw e;
		} finally {
			// The wrapper is closed on success and on every exception path.
			if(zipInputStreamWrapper != null) {
				zipInputStreamWrapper.close();
			}
		}

		return true;
	}
	
	/**
	 * Validates that the given file's canonical path is within the destination directory.
	 * <p>
	 * Prevents path traversal by ensuring the extracted file stays inside the target directory.
	 *
	 * @param destinationFile The file to be checked.
	 * @param destinationDir  The target directory.
	 * @throws SecurityException If the file is outside the target directory.
	 * @throws IOException       If canonical path cannot be determined.
	 */
	private static void validateFilePathLocation(File destinationFile, File destinationDir)throws SecurityException, IOException{
        String canonicalDestinationDirPath = destinationDir.getCanonicalPath();
        String canonicalDestinationFile = destinationFile.getCanonicalPath();
        // The separator is appended so that a sibling directory sharing the prefix is rejected:
        // with a destination of /opt/out, /opt/output/a.xml fails the check while /opt/out/a.xml
        // passes. A path equal to the directory itself also fails.
        if(!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
            logger.log(Level.SEVERE, "Entry is outside of the target directory:{0}", destinationFile.getAbsolutePath());
            throw new SecurityException("Entry is outside of the target directory: " + destinationFile.getAbsolutePath());
        }
    }

	/**
	 * Returns a sanitized {@code ZipInputStreamWrapper} for the given zip file path.
	 * <p>
	 * Applies the provided sanitization rules before returning the input stream.
	 * Returns null if the stream could not be opened for reasons other than a security violation.
	 *
	 * @param filepath   Path to the zip file.
	 * @param zipRules   Sanitization rules to apply.
	 * @return           A sanitized {@code ZipInputStreamWrapper}, or null.
	 * @throws Exception If the path is outside the server home or the zip file is unsafe.
	 */
	public static ZipInputStreamWrapper getZipInputStream(String filepath, HashMap zipRules) throws Exception{

		if(FileAccessUtil.isPathHasVulnerableChars(filepath) && !(new File(filepath).getCanonicalPath().startsWith(ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation()))) {
			throw new IOException("Filepath is outside of the target dir: " + filepath);
		}
		ZipSanitizerRule zipSanitizerRule = getZipSanitizerRule(zipRules);
		ZipInputStreamWrapper zipInputStreamWrapper = null;
		InputStream inputStream = null;
		long startTime = SyMUtil.getCurrentTimeInMillis();
		try{
			inputStream = new FileInputStream(filepath);
			zipInputStreamWrapper = new ZipInputStreamWrapper(inputStream, zipSanitizerRule);
		} catch(Exception ex){
			// The wrapper is closed first so that a half-built wrapper does not keep the file
			// open.
			if(zipInputStreamWrapper != null) {
				zipInputStreamWrapper.close();
			}
			// A security rejection closes the input and deletes the source archive before
			// rethrowing. Any other exception is logged and ends with null being returned.
			if(ex instanceof IAMSecurityException) {
				File tmpFile = new File(filepath);
				if(inputStream != null) {
					inputStream.close();
				}
				if(tmpFile.exists()) {
					tmpFile.delete();
				}
				logger.log(Level.SEVERE, "Exception in getZipInputStream", ex);
				throw ex;
			} else {
				logger.log(Level.SEVERE, "Exception in getZipInputStream", ex);
			}
		} finally{
			if(inputStream != null) {
				inputStream.close();
			}
		}
		long endTime = SyMUtil.getCurrentTimeInMillis();
		logger.log(Level.INFO, "Time Taken for obtaining ZipInputStreamWrapper : {0}", (endTime - startTime));
		return zipInputStreamWrapper;
	}

	/**
	 * Constructs a ZipSanitizerRule object based on the provided zip rules.
	 * <p>
	 * Applies custom rules such as allowed/blocked extensions, content types, file size, and file count.
	 *
	 * @param zipRules The zip rules to apply.
	 * @return         A configured ZipSanitizerRule object.
	 * @throws Exception If rule creation fails.
	 */
	private static ZipSanitizerRule getZipSanitizerRule(HashMap zipRules) throws Exception{

		logger.log(Level.INFO, "Incoming ZipRules: {0}", new Object[]{zipRules});
        ZipSanitizerRule zipSanitizerRule = new ZipSanitizerRule();
        try{
            // Without an explicit action, the rule's default action decides the SANITIZE branches
            // below.
            String action = (String) zipRules.getOrDefault(ZIP_SANITIZER_ACTION, zipSanitizerRule.getAction());
            List zipBlockedExtensionsToBeExcluded = (List) zipRules.get(ZIP_BLOCKED_EXTENSIONS_TO_BE_EXCLUDED);
            List zipBlockedContentTypesToBeExcluded = (List) zipRules.get(ZIP_BLOCKED_CONTENT_TYPES_TO_BE_EXCLUDED);
            List allowedExtensions = (List) zipRules.getOrDefault(ZIP_EXTENSIONS_ONLY_ALLOWED, zipSanitizerRule.getAllowedExtensions());
            // In sanitize mode there is no default content-type allow pattern.
            Pattern allowedContentType = (Pattern) zipRules.getOrDefault(ZIP_ALLOWED_CONTENT_TYPES,
                    (action.equals(SANITIZE)) ? null : zipSanitizerRule.getAllowedContentTypes());
            List blockedExtensions = null;
            Pattern blockedContentTypes = null;
            boolean ifAllExtensionsAllowed = false;
            boolean ifAllowAllContentTypes = false;

            if(zipRules.containsKey(ALLOW_ALL_EXTENSIONS)) {
                logger.log(Level.INFO,"Allowing all extensions");
                // The stored value must be a Boolean, otherwise the cast throws.
                ifAllExtensionsAllowed = (boolean) zipRules.get(ALLOW_ALL_EXTENSIONS);
            }
            // The default blocked-extension list is only used when neither an allow list nor
            // allow-all is given. Exclusions are removed from it so that those extensions pass.
            if(allowedExtensions == null && !(ifAllExtensionsAllowed)){
                blockedExtensions = zipSanitizerRule.getBlockedExtensions();
                // Removing extensions to be excluded from the blockedExtensions
                if(zipBlockedExtensionsToBeExcluded != null && !zipBlockedExtensionsToBeExcluded.isEmpty()){
                    blockedExtensions.removeAll(zipBlockedExtensionsToBeExcluded);
                }
            } else if((ifAllExtensionsAllowed && !action.equals(SANITIZE))) {
                allowedExtensions = null;
            }
            if(zipRules.containsKey(ALLOW_ALL_CONTENT_TYPES)) {
                logger.log(Level.INFO,"Allowing All content types");
                ifAllowAllContentTypes = (boolean) zipRules.get(ALLOW_ALL_CONTENT_TYPES);
            }
            if((ifAllowAllContentTypes && !action.equals(SANITIZE))) {
                allowedContentType = null;
            }
            if(allowedContentType == null && !(ifAllowAllContentTypes)){
                blockedContentTypes = zipSanitizerRule.getBlockedContentTypes();
                // Removing content types to be excluded from the blockedContentTypes
                if(zipBlockedContentTypesToBeExcluded != null){
                    String blockedContentTypesString = blockedContentTypes.pattern();
                    String toBeUnblockedContentType;
                    for(int i = 0; i < zipBlockedContentTypesToBeExcluded.size(); i++){
                        toBeUnblockedContentType = (String) zipBlockedContentTypesToBeExcluded.get(i);
                        // The blocked pattern is treated as an alternation and edited as text.
                        // With "a|b|c", excluding "b" removes "b|" to give "a|c". Excluding "c"
                        // has no "c|" to match, so "|c" is removed, giving "a|b". An exclusion
                        // found in neither form leaves the pattern unchanged.
                        if(blockedContentTypesString.contains(toBeUnblockedContentType + "|")) {
                            blockedContentTypesString = blockedContentTypesString.replace(toBeUnblockedContentType + "|",  "");
                        } else if(blockedContentTypesString.contains("|" + toBeUnblockedContentType)) {
                            blockedContentTypesString = blockedContentTypesString.replace("|" + toBeUnblockedContentType,  "");
                        }
                    }
                    blockedContentTypes = Pattern.compile(blockedContentTypesString);
                }
            }
            String name = (String) zipRules.get(ZIP_SANITIZER_RULE_NAME);
            // The maximum file size defaults to -1 rather than to the rule's own value. Values
            // under these keys must be a Long and Integers respectively; an Integer stored for the
            // size causes a ClassCastException.
            Long maxFileSize = (Long) zipRules.getOrDefault(ZIP_MAX_FILE_SIZE, -1L);
            Integer maxFilesCount = (Integer) zipRules.getOrDefault(ZIP_MAX_FILES_COUNT, zipSanitizerRule.getMax_files_count());
            Integer zipMaxLevel = (Integer) zipRules.getOrDefault(ZIP_MAX_LEVEL, zipSanitizerRule.getMax_level());
            // In sanitize mode only the extension allow list, the size, count and level limits
            // remain; all block lists and content-type filters are dropped.
            if(action.equals(SANITIZE)) {
                blockedExtensions = null;
                blockedContentTypes = null;
                allowedContentType = null;
            }
            // The default-built rule was only used as a source of defaults and is replaced by this
            // configured one.
            zipSanitizerRule = new ZipSanitizerRule(name, action, maxFileSize, zipMaxLevel, maxFilesCount, allowedExtensions, blockedExtensions, allowedContentType, blockedContentTypes);
        } catch(Exception e){
            logger.log(Level.SEVERE, "Exception in getZipSanitizerRule", e);
            throw e;
        }
        return zipSanitizerRule;
	}
}
