/*
 * Holds shared string constants for the log-count code, so callers use one fixed spelling.
 */
package com.me.galderel.common.logcount.core;

public class LogCountConstants {

	public static final String DC_ACCESS_LOG_PATH = "dcAccessLog";
	public static final String LOG_COUNT_PATH = "logCount";
	public static final String LOG_LIST_PATH = "logList";
}
