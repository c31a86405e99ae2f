/*
 * Holds two vendor media-type strings, each tagged v1 and ending in a +json suffix.
 */
package com.me.galderel.common.logcount.core;

public class LogCountMime
{
	public static final String ACCESS_LOG_COUNT_JSON = "application/accessLogCount.v1+json";
	public static final String ACCESS_LOG_LIST_JSON = "application/accessLogList.v1+json";
	
}
