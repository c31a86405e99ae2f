/*
 * Collects the string constants that certificate handling code shares, adding them to the
 * framework's certificate constants. There are five groups. The PEM certificate markers come as
 * full lines and as bare text. Dotted keys name certificate, key and CA file settings. Uppercase
 * keys name scheduled or imported certificate state. Short action names include import, extend,
 * cancel, distribute and the TC enabling variants. camelCase names hold alert and mismatch flags.
 * Every value is a compile-time constant string.
 */
package com.me.ems.onpremise.security.certificate.api.constants;

/**
 * Extending the framework class lets callers reach both sets through this one name, and final
 * stops any further subclassing.
 */
public final class CertificateConstants extends com.me.devicemanagement.framework.server.certificate.CertificateConstants {

	public static final String CERTIFICATE = "certificate";
	/**
	 * The full marker lines with dashes frame a PEM encoded certificate body.
	 */
	public static final String CERTBEGIN = "-----BEGIN CERTIFICATE-----";
	public static final String CERTEND = "-----END CERTIFICATE-----";
	/**
	 * These forms drop the dashes, so they also match text where the dashes differ or are missing.
	 */
	public static final String BEGINSTRING = "BEGIN CERTIFICATE";
	public static final String ENDSTRING = "END CERTIFICATE";
	/**
	 * Each dotted key below is a lookup name for a location or file setting, not the path itself.
	 */
	public static final String SERVERCRTLOC = "server.crt.loc";
	public static final String SERVERKEYLOC = "server.key.loc";
	public static final String APACHESERVERCRT = "apache.crt.loc";
	public static final String APACHESERVERKEY = "apache.serverKey.loc";
	public static final String INTERMEDIATECRT = "apache.ssl.intermediate.ca.file";
	public static final String ROOTCRT = "apache.ssl.root.ca.file";
	/**
	 * The uppercase keys below are names for stored scheduling and import state, not values.
	 */
	public static final String SAN_CERTIFICATE_GENERATED = "SAN_CERTIFICATE_GENERATED";
	public static final String SCHEDULED_CERTIFICATE_OBJECT = "SCHEDULED_CERTIFICATE_OBJECT";
	public static final String SCHEDULED_ROOT_CERTIFICATE = "SCHEDULED_ROOT_CERTIFICATE";
	public static final String SCHEDULED_INTERMEDIATE_CERTIFICATE = "SCHEDULED_INTERMEDIATE_CERTIFICATE";
	public static final String SCHEDULED_TEMP_LOCATION_TO_DELETE = "SCHEDULED_TEMP_LOCATION_TO_DELETE";
	public static final String SCHEDULED_CERTIFICATE_USER_PROPERTIES = "SCHEDULED_CERTIFICATE_USER_PROPERTIES";
	public static final String SCHEDULED_CERTIFICATE_DISTRIBUTE_TIME = "SCHEDULED_CERTIFICATE_DISTRIBUTE_TIME";
	public static final String SCHEDULED_CERTIFICATE_EXTENDED_DAYS = "SCHEDULED_CERTIFICATE_EXTENDED_DAYS";
	public static final String IMPORTED_ENTERPRISE_ROOTCA = "IMPORTED_ENTERPRISE_ROOTCA";
	public static final String PREVIOUS_QUEUED_ENTERPRISE_ROOTCA = "PREVIOUS_QUEUED_ENTERPRISE_ROOTCA";
	/**
	 * Short action names; POST_DISTRIBUTION_PROCESS is the key under which one of them is passed
	 * as the action to run after distribution.
	 */
	public static final String IMPORT_CERT = "import";
	public static final String EXTEND_CERT_DISTRIBUTION = "extend";
	public static final String CANCEL_IMPORT = "cancel";
	public static final String DISTRIBUTE_AND_ENABLE_TC ="distributeAndEnableTC";
	public static final String ENABLE_TC ="enableTC";
	public static final String FORCE_ENABLE_TC = "forceEnableTC";
	public static final String IMPORTSSL="importSSL";
	public static final String IMPORTSSL_AND_ENABLETC="importSSLAndEnableTC";
	public static final String POST_DISTRIBUTION_PROCESS = "distributionActionName";
	public static final String DISTRIBUTE_CERT = "distribute";
	/**
	 * camelCase flag names for bandwidth alerts, NAT mismatch and a manually disabled TC.
	 */
	public static final String IS_BANDWIDTH_ALERT_SHOWN_PREVIOUSLY = "isBandwidthAlertShownPreviously";
	public static final String IS_BANDWIDTH_ALERT_NEEDED = "isBandwidthAlertNeeded";
	public static final String IMPORT_ENTERPRISE_CERT_ACTION = "ImportCertificate";
	public static final String IS_NAT_MISMATCH_EXISTS = "isNatMismatchExists";
	public static final String IS_TC_DISABLED_MANUALLY = "isTCDisabledManually";
	/**
	 * Stands apart from the other SCHEDULED_ keys above, and pairs with
	 * SCHEDULED_CERTIFICATE_OBJECT for a scheduled key.
	 */
	public static final String SCHEDULED_KEY_OBJECT = "SCHEDULED_KEY_OBJECT";
}
