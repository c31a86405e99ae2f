/*
 * Declares two public string constants for other code to reference.
 */
package com.adventnet.sym.server.crawler.util;

public class PatchDMSDownloadConstants {
  
	public static final String DB_SYNC_STOP="dbsync-stop";
	public static final String UPLOAD_PATCHES="upload-patches";
}
