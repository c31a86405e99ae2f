/*
 * Declares the storage operations for download windows: adding a list, updating, counting, listing
 * and clearing them. DownloadWindowDaoImpl backs it with the DownloadWindowDetails table.
 */
package com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.api.v1.dao;

import com.me.dc.patch.api.v1.model.settings.cleanupSettings.DownloadWindow;

import java.util.List;

public interface DownloadWindowDao {

		void addDownloadWindows(List<DownloadWindow> downloadWindows) throws Exception;
		
		void updateDownload(DownloadWindow downloadWindow) throws Exception;
		
		int getDownloadWindowCount() throws Exception;
		
		List<DownloadWindow> getDownloadWindows() throws Exception;
		
		void truncateDownloadWindow() throws Exception;
    

}
