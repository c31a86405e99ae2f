/*
 * Adds key names to the framework's security settings constants. Their values match the literal
 * keys that the core settings code writes, such as stopAgent, isAgentDisabled and isShareLocked.
 */
package com.me.dc.securitysettings.core;

public class SecuritySettingsConstants extends com.me.ems.framework.securitysettings.api.core.SecuritySettingsConstants {

	public static final String IS_HTTPS_WAN_ENABLED = "isHttpsWANEnabled";
	public static final String STOP_AGENT = "stopAgent";
	public static final String IS_AGENT_DISABLED = "isAgentDisabled";
	public static final String IS_HTTPS_ENABLED = "isHttpsEnabled";
	public static final String IS_GDPR_EXISTING_CUSTOMER = "isGDPRExistingCustomer";
	/**
	 * The key text is showStrictHttpsComm, which differs from the constant name.
	 */
	public static final String SHOW_ENABLE_STRICT_HTTPS_COMM = "showStrictHttpsComm";
	public static final String TC_ENABLE_BLOCKED_MESSAGE = "TCEnableBlockedMessage";
	public static final String IS_SHARE_LOCKED = "isShareLocked";
	public static final String IS_DATABASE_BACKUP_PROTECTED = "isDatabaseBackupProtected";
	/**
	 * Unlike SHOW_ENABLE_STRICT_HTTPS_COMM, this key names whether strict HTTPS is enabled, not
	 * whether the option is shown.
	 */
	public static final String ENABLE_STRICT_HTTPS_COMM = "isStrictHttpsCommEnabled";
	
}
