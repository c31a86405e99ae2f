/*
 * Collects shared constant names for Chrome profile payloads, templates, configurations, include
 * and icon fields and policy schema default values, plus one integer scope value. The class has no
 * methods, so callers only read these public static fields.
 */
package com.me.mdm.api.chrome.profiles;

public class ChromeProfileAPIConstants
{
    public static final String PAYLOAD_ITEM_ID = "payloaditem_id";
    public static final String PAYLOAD_ID = "payload_id";
    public static final String CHROME_CONFIGURATION = "chrome_configuration";
    public static final String REMOVE_CHROME_CONFIGURATION="remove_chrome_configuration";
    public static final String  CHROME_TEMPLATE  ="chrome_template";
    public static final String TEMPLATE_ID = "template_id";
    public static final String TEMPLATE_NAME = "template_name";
    public static final String SAVED_STATUS = "saved_status";
    /**
     * Unlike the lower-case keys around them, these two values are upper case and match their
     * field names, so any string comparison against them must use that exact case.
     */
    public static final String CURRENT_CONFIG = "CURRENT_CONFIG";
    public static final String APP_CONFIG = "APP_CONFIG";
    public static final String FILE_PATH = "file_path";
    public static final String CHROME_CONFIG_POLICY = "chromeconfigpolicy";
    public static final String PROFILE_SCOPE = "profile_scope";
    public static final String CHROME_PAYLOADS = "chrome_payloads";
    public static final String INCLUDE = "include";
    public static final String ICON_NAME = "icon_name";
	public static final String POLICY_SCHEMA_DEFAULT_VALUE = "default_value";
    /**
     * This is the only non-String constant, a boxed Integer, and comparing it with a primitive int
     * unboxes it.
     */
    public static final Integer OTHER_PROFILE_SCOPE = 5;
    public static final String CHROME_PROFILE_CONFIGURATION = "chromeprofileconfiguration";
}
