/*
 * Integer status codes for native package downloads in STATUS_ID; the download task treats failed,
 * yet-to-download and redownload as pending.
 */
package com.adventnet.sym.server.nativecomponent.util;

public class NativeComponentConstants {
	// NativeComponentPackageDownload constants
	public static final int PACKAGE_DOWNLOAD_FAILED = 223;
	public static final int PACKAGE_DOWNLOAD_SUCCESS = 222;
	public static final int PACKAGE_DOWNLOAD_INPROGRESS = 220;
	public static final int PACKAGE_DOWNLOAD_YETTODOWNLOAD = 224;
	public static final int PACKAGE_DOWNLOAD_REDOWNLOAD = 225;
}
