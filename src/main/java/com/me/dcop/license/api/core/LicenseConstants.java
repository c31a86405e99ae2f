/*
 * Adds key names for add-on downgrade entries (type, purchased, impact) and for feature flags. The
 * framework's license constants remain reachable through this subclass.
 */
package com.me.dcop.license.api.core;

public class LicenseConstants extends com.me.devicemanagement.framework.license.core.LicenseConstants {
    public static final String ADDON_TYPE = "type";
    public static final String ADDON_IMPACT = "impact";
    public static final String ADDON_STATUS = "purchased";
    public static final String IS_SGS_ENABLED = "isSgsEnabled";
	public static final String IS_FOS_ENABLED="isFosEnabled";
	public static final String IS_MULTI_LANG_ENABLED = "isMultiLangEnabled";
}
