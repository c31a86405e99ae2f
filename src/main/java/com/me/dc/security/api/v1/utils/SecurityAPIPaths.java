/*
 * String constants naming the serverDetails and natSettings API paths.
 */
package com.me.dc.security.api.v1.utils;

public class SecurityAPIPaths {
	public static final String SERVER_DETAILS = "serverDetails";
	public static final String NAT_SETTINGS = "natSettings";
}
