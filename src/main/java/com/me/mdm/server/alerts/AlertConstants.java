/*
 * Holds shared alert keys: a user-ID key string, plus Long comparison codes and license-percent
 * alert IDs in a nested class.
 */
package com.me.mdm.server.alerts;

public class AlertConstants {
	public static final String USER_ID="userId";

	public static final class LicenseAlertConstant{
		public static final Long LESS_THAN = 1L;
		public static final Long GREATER_THAN = 2L;   
		public static final Long LICENSE_PERCENT_EXCEEDED = 11107L;
		public static final Long LICENSE_PERCENT_BELOW_MINIMUM_LIMIT = 11106L;
	}

}
