/*
 * Shared keys, file names, media types and alias builders for Red Hat patch settings. Most entries
 * are plain strings, while the Function and BiFunction fields build per-customer or per-edition
 * names on demand. The three edition strings are the values passed to those builders.
 */
package com.me.uems.patch_mgmt.redhat_settings.constants;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public class RedhatSettingsConstant {

	public static final String SHOW_RH_TRANSITION_KEY = "SHOW_RH_TRANSITION";

	public static final String EDITION_ALIAS = "EDITION";

	public static final String RESOURCE_COUNT_ALIAS = "RESOURCE_COUNT";

	public static final String REDHAT_RESOURCES_TABLE_ALIAS = "RedhatResources";

	public static final String RHUI_SUB_SKIP_DLOAD = "RHUI_SUB_SKIP_DLOAD";

	public static final String RHUI_SUB_COUNT = "RHUI_SUB_COUNT";

	public static final String SERVER_EDITION = "server";

	public static final String WORKSTATION_EDITION = "workstation";

	public static final String DESKTOP_EDITION = "desktop";

	/**
	 * Prefixes an edition. For example, apply("server") gives "rh_server".
	 */
	public static final Function<String, String> RH_EDITION_ALIAS = (edition) -> "rh_" + edition;

	public static final String CA_CERT_ALIAS = "ca_cert";

	public static final String SSL_CERT_ALIAS = "ssl_cert";

	public static final String CLIENT_CERT_NAME = "sslclientcert";

	public static final String CLIENT_KEY_NAME = "sslclientkey";

	public static final String CA_CERT_NAME = "sslcacert";

	/**
	 * Per-customer keystore alias. For example, customer 5 gives "redhatCerts_5".
	 */
	public static final Function<Long, String> KEYSTORE_ALIAS = (customerId) -> "redhatCerts_" + customerId;

	/**
	 * Per-customer cache key. For example, customer 5 gives "RedhatStatusServlet:certUpload:5".
	 */
	public static final Function<Long, String> CERT_UPLOAD_IN_PROGRESS_CACHE = (customerId) -> "RedhatStatusServlet:certUpload:" + customerId;

	/**
	 * Edition comes first. For example, customer 7 with "server" gives the folder
	 * "server-redhat-certs-7", and CERT_ZIP_FILE gives "server-redhat-certs-7.zip" for the same
	 * inputs.
	 */
	public static final BiFunction<Long, String, String> CERT_ZIP_FOLDER = (customerId, edition) -> edition+"-redhat-certs-" + customerId;

	public static final BiFunction<Long, String, String> CERT_ZIP_FILE = (customerId, edition) -> edition+"-redhat-certs-" + customerId + ".zip";

	public static final String REDHAT_CERT_DETAILS_JSON = "redhat-cert-details.json";

	/**
	 * Placeholders in the same ${...} form that yum repository definitions use for edition and
	 * release version.
	 */
	public static final String EDITION_PLACEHOLDER = "${edition}";

	public static final String RELEASE_VER_PLACEHOLDER = "${releasever}";

	/**
	 * Versioned vendor media types that identify each Red Hat settings request or response body.
	 */
	public static final String MEDIA_TYPE_RH_TRANSITION_JSON = "application/redhatTransition.v1+json";

	public static final String MEDIA_TYPE_RH_COMPUTERS_JSON = "application/redhatComputers.v1+json";

	public static final String MEDIA_TYPE_RH_ALTERNATE_MACHINE_JSON = "application/updateAlternateMachine.v1+json";

	public static final String MEDIA_TYPE_RH_UN_MANAGE_EDITION_JSON = "application/unManageEdition.v1+json";

	public static final String MEDIA_TYPE_RH_SUB_STATUS_JSON = "application/subscriptionStatus.v1+json";

	public static final String MEDIA_TYPE_RH_POLL_CERT_STATUS_JSON = "application/certificateStatus.v1+json";

	/**
	 * Fixed product IDs, kept as Integer values in an unmodifiable-size list.
	 */
	public static final List<Integer> COMMON_OFFLINE_META_PRODUCTS = Arrays.asList(600112, 600247);
}
