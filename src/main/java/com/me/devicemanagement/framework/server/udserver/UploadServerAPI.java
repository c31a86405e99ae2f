/*
 * Checks an incoming upload against the request's configured upload rule (size, extension, file
 * name pattern, content type), builds a unique temporary path for it, and records its details with
 * a not-ready status to get a file id. The checks read only the rule or request passed in and keep
 * no state between calls.
 */
package com.me.devicemanagement.framework.server.udserver;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.v1.service.FileService;

import java.io.File;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * API used to validate uploaded files against the configured upload rules, to build the temporary
 * upload path and to register the uploaded file, returning its file id.
 */
public class UploadServerAPI {

	private static final Logger LOGGER = Logger.getLogger(UploadServerAPI.class.getName());

	public boolean isUserAllowed(HttpServletRequest request) {
		// Every user is currently allowed
		return true;
	}

	public Long getAllowedFileSize(UploadFileRule fileRule) {
		return fileRule.getMaxSizeInKB();
	}

	public boolean isFileExtensionAllowed(String filename, UploadFileRule fileRule) {
		return fileRule.validateExtension(filename);
	}

	public boolean isFileNameAllowed(String filename, HttpServletRequest request) {
		SecurityRequestWrapper wrReq = SecurityRequestWrapper.getInstance(request);
		// The name pattern always comes from the rule for the upload field named "file", whatever
		// field the upload arrived in.
		String fileName = wrReq.getURLActionRule().getUploadFileRule("file").getFileNameRegex();
		Pattern filenamePattern = SecurityUtil.getRegexPattern(wrReq, fileName);
		// When no pattern resolves, every file name is accepted.
		if (filenamePattern != null) {
			return (filenamePattern.matcher(filename).matches());
		} else {
			return true;
		}
	}

	public boolean isContentTypeAllowed(String contentType, UploadFileRule fileRule,
			HttpServletRequest request) {
		SecurityFilterProperties props = SecurityFilterProperties.getInstance(request);
		String actContentType = fileRule.getMatchedContentTypeName(props, contentType);
		// Since && binds tighter than ||, the type passes when no content-type rule is configured
		// at all, or when the given type matches a configured one.
		return (fileRule.getAllowedContentTypeName() == null && !fileRule.isAllowedContentTypeRuleConfigured()
				|| actContentType != null);
	}

	public String getFileUploadPath(String fileName, String moduleName, String uploadFieldname,
			JSONObject headerJSON) {
		UUID randomid = UUID.randomUUID();

		// The random UUID folder keeps two uploads with the same name and timestamp apart.
		String uploadPath = FileService.dcFileTempFolder + File.separator + randomid + File.separator
				+ SyMUtil.getCurrentTime() + "_" + getBaseFileName(fileName);
		return uploadPath;
	}

	private static String getBaseFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Both separators are checked, so "C:\dir/a.txt" yields "a.txt" and a client-supplied path
		// contributes only its last segment.
		int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return index >= 0 ? fileName.substring(index + 1) : fileName;
	}

	public Long getFileID(String fileName, Long custId, String location, Long fileSize, JSONObject requestHeaders,
			String moduleName, Long expiryDate) throws Exception {
		try {
			FileAccess dcFileAccess = new FileAccess();
			Row fileRow = dcFileAccess.constructFileDetailsRowWithStatus(fileName, location,
					requestHeaders.optString("content-type"), fileSize, "--", custId, expiryDate, moduleName,
					FileAccess.FILE_STATUS_NOT_READY);
			Long fileId = dcFileAccess.addOrUpdateDMFiles(fileRow, null);
			return fileId;
		} catch (Exception ex) {
			// The exception is logged and then rethrown, so the caller still sees the failure.
			LOGGER.log(Level.SEVERE, "Exception occured while saving file", ex);
			throw ex;
		}
	}
}
