/*
 * Backs the download window endpoints with two DownloadUtil calls: one reports whether a window is
 * configured, the other returns the result of initiateDownloadBasedonWindow. Any exception from
 * either call is replaced by a DCAPIException carrying HTTP 500, the internal-error code and the
 * dc.rest.api_internal_error message key. The caught exception is not passed along.
 */
package com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.api.v1.service;

import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import javax.ws.rs.core.Response;

public class DownloadWindowService {
	DownloadUtil patchDownloadUtil = new DownloadUtil();

	public Boolean isDownloadWindowEnabled() throws DCAPIException {
		Boolean downloadWindowEnabled = false;

		try {
			downloadWindowEnabled = patchDownloadUtil.isWindowConfigured();
		} catch (Exception e) {
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
		return downloadWindowEnabled;
	}
	
	public Boolean initiateDownload() throws DCAPIException {
		Boolean initiateDownload = false;

		try {
			initiateDownload = patchDownloadUtil.initiateDownloadBasedonWindow();
		} catch (Exception e) {
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
		return initiateDownload;
	}
}
