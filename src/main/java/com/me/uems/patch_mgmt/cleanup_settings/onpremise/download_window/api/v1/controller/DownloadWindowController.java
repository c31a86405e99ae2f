/*
 * Serves two read-only REST calls at patch/downloadWindow, each guarded by
 * IsDownloadWindowAllowed. The two share one path and differ only in the media type each produces,
 * so the client's Accept header picks the method. Each asks DownloadWindowService for a Boolean
 * and returns it as a string in a one-entry map.
 */
package com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.IsDownloadWindowAllowed;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.api.v1.service.DownloadWindowService;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("patch/downloadWindow")
public class DownloadWindowController {

		private DownloadWindowService downloadWindowService = new DownloadWindowService();
		
		@GET
		@IsDownloadWindowAllowed
		@Produces(value = "application/downloadWindowEnabled.v1+json")
		public HashMap isDownloadWindowEnabled() throws DCAPIException {
			HashMap map = new HashMap();
			map.put("isWindowConfigured",	String.valueOf(downloadWindowService.isDownloadWindowEnabled()));
			return map;
			
		}
		
		@GET
		@IsDownloadWindowAllowed
		@Produces(value = "application/initiateDownload.v1+json")
		public HashMap initiateDownload() throws DCAPIException {
			HashMap map = new HashMap();
			map.put("initiateDownload",	String.valueOf(downloadWindowService.initiateDownload()));
			return map;
			
		}

}
