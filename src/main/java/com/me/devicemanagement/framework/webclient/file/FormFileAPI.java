/*
 * Declares how code fetches files uploaded with an HTTP request: one named upload as a File or an
 * UploadedFileItem, or every upload mapped by a string key.
 */
package com.me.devicemanagement.framework.webclient.file;

import com.adventnet.iam.security.UploadedFileItem;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface FormFileAPI {
	File getUploadedFile(HttpServletRequest req, String fileName);

    UploadedFileItem getUploadedFileItem(HttpServletRequest req, String fileName);

    Map<String, UploadedFileItem> getAllUploadedFileItem(HttpServletRequest req);
}
