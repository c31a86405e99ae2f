package com.me.devicemanagement.onpremise.server.clock;

/**
 * Settings and result keys of SNTPClient: the time out of one time request, and the keys of the
 * JSON object it answers with (times in Java milliseconds).
 */
public class SNTPConstants
{
	/** Milliseconds to wait for the time server's answer. */
	public static final int DEFAULT_TIMEOUT = 10000;

	public static final String INTERNET_TIME_LONG = "INTERNET_TIME_LONG";
	public static final String LOCAL_TIME_LONG = "LOCAL_TIME_LONG";
	public static final String NTP_HOST = "NTP_HOST";
	public static final String TIME_DIFFERENCE_LONG = "TIME_DIFFERENCE_LONG";
}
