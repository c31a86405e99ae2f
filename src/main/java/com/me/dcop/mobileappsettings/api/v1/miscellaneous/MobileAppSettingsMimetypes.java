/*
 * Holds the versioned media type that the mobile app page-details endpoint produces.
 */
package com.me.dcop.mobileappsettings.api.v1.miscellaneous;

public class MobileAppSettingsMimetypes {
	public static final String MOBILE_APP_PAGE_DETAILS="application/mobileAppPageDetails.v1+json";
}
