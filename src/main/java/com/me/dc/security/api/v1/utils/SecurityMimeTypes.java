/*
 * Versioned JSON media type strings for the serverDetails and natSettings payloads.
 */
package com.me.dc.security.api.v1.utils;

public class SecurityMimeTypes {
	public static final String SERVER_DETAILS_JSON = "application/serverDetails.v1+json";
	public static final String NAT_SETTINGS_JSON = "application/natSettings.v1+json";
}
