/*
 * String keys shared by the file-access code, naming entries for a client, an output stream, a
 * file name and path, two flags and a file ID.
 */
package com.me.devicemanagement.framework.server.fileaccess;

public class FileAccessConstants {

	public static final String DFSCLINET = "dfscleint";	
	public static final String OUTPUTSTREAM = "outputstream";
	public static final String FILENAME = "filename";
	public static final String FILE_PATH = "path";
	public static final String IS_AUTHTOKEN = "IS_AUTHTOKEN";
	public static final String IS_SERVER = "IS_SERVER";
	public static final String FILE_ID = "FILE_ID";


}
