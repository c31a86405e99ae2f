/*
 * Sends authenticated GET requests to a Jira installation and to an SDPOD endpoint, and turns the
 * outcome into an int code or a response string. Both Jira checks build the request path from the
 * installation type and refuse any host that resolves to a loopback or wildcard address through
 * isLoopbackTarget. They open the connection through the proxy from IntegrationDBUtil when one is
 * returned, and map a 403 carrying a Seraph authentication-failure header to 1040. Jira failures
 * are logged and reported as 0 instead of thrown, while the SDPOD methods let exceptions reach the
 * caller.
 */
package com.me.galderel.integration.dc;

import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationOPHandler {
	private static final Logger logger = Logger.getLogger(IntegrationOPHandler.class.getName());

	/**
	 * Returns the HTTP status of the permissions call (server) or the application-role call
	 * (cloud). It returns 0 when the host is local, when a 200 body lacks the key expected from
	 * that endpoint, or on any exception. A server 403 whose X-Seraph-LoginReason reports failed
	 * authentication becomes 1040. Any other installationType leaves serverUrl itself as the
	 * request target, and a null one throws inside the try and yields 0.
	 */
	public static int checkJiraServerStatus(String serverUrl, String encodedAuthKey, String installationType) {
		int code = 0;
		try {
			String requestUri = serverUrl;
			if (installationType.equalsIgnoreCase("server")) {
				requestUri += "/rest/api/2/permissions";
			} else if (installationType.equalsIgnoreCase("cloud")) {
				requestUri += "/rest/api/3/applicationrole";
			}
			URLWrapper url = new URLWrapper(requestUri,true);

			// Resolving the host happens before any request is sent; an unresolvable host throws
			// UnknownHostException, which the catch below turns into 0.
			if (isLoopbackTarget(requestUri)) {
				return 0;
			}

			HttpURLConnection httpURLConnection = null;
			Proxy proxy = IntegrationDBUtil.getProxy();
			
			url.setDoInput(true);
			url.setDoOutput(true);
			// Redirects are not followed, so a 3xx comes back as the code instead of being chased
			// to another host.
			url.setInstanceFollowRedirects(false);
			url.setRequestMethod("GET");
			url.setRequestProperty("charset", "utf-8");
			url.setRequestProperty("Authorization", encodedAuthKey);
			url.setUseCaches(false);
			
			if (proxy != null) {
				httpURLConnection = url.openURLConnection(proxy);
			} else {
				httpURLConnection = url.openURLConnection();
			}

			code = httpURLConnection.getResponseCode();

			// A 200 alone does not count as success: the body must also contain the key this
			// endpoint is expected to return.
			if (code == 200) {
				StringBuilder sb = new StringBuilder();
				String line;
				try (BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
					while ((line = br.readLine()) != null) {
						// The stream is still read to its end, but appending stops once the buffer
						// holds 15000 chars, so only about the first 15000 characters are
						// searched; the line that crosses the limit is appended whole.
						if (sb.length() < 15000) {
							sb.append(line + "\n");
						}
					}
				}

				String responseString = sb.toString();

				if (installationType.equalsIgnoreCase("server") && !responseString.contains("permissions")) {
					return 0;
				} else if (installationType.equalsIgnoreCase("cloud") && !responseString.contains("userCount")) {
					return 0;
				}
			}
			if (code == 403 && installationType.equalsIgnoreCase("server")) {
				// String.valueOf turns a missing header into the text "null", so contains() cannot
				// throw and simply does not match.
				String responseHeader = String.valueOf(httpURLConnection.getHeaderField("X-Seraph-LoginReason"));
				if (responseHeader.contains("AUTHENTICATION_DENIED") || responseHeader.contains("AUTHENTICATED_FAILED")) {
					code = 1040;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while calling Jira API :", e);
			code = 0;
		}
		return code;
	}

	/**
	 * Type 0 queries the plugin REST path and type 1 the connect add-on path, each with its own
	 * add-on key; any other value requests serverUrl unchanged. The result is the raw status, 1040
	 * for a Seraph authentication failure on 403, or 0 for a local host or an exception. A null
	 * installation_type fails while unboxing at the first comparison, which is outside the try, so
	 * that exception propagates.
	 */
	public static int checkJiraAddOnInstalled(String serverUrl, String encodedAuthKey, Integer installation_type) {
		int code = 0;
		String addOnKey = null;
		if (installation_type == 0) {
			addOnKey = "com.medc.jira.desktopcentral-key";
		} else if (installation_type == 1) {
			addOnKey = "com.medc.jira.desktopcentral";
		}
		try {
			String requestUri = serverUrl;
			if (installation_type == 0) {
				requestUri += "/rest/plugins/1.0/" + addOnKey;
			} else if (installation_type == 1) {
				requestUri += "/rest/atlassian-connect/1/addons/" + addOnKey;
			}
			URLWrapper url = new URLWrapper(requestUri,true);

			if (isLoopbackTarget(requestUri)) {
				return 0;
			}

			HttpURLConnection httpURLConnection = null;
			Proxy proxy = IntegrationDBUtil.getProxy();
			
			url.setDoInput(true);
			url.setDoOutput(true);
			url.setInstanceFollowRedirects(false);
			url.setRequestMethod("GET");
			url.setRequestProperty("charset", "utf-8");
			url.setRequestProperty("Authorization", encodedAuthKey);
			url.setUseCaches(false);
			
			if (proxy != null) {
				httpURLConnection = url.openURLConnection(proxy);
			} else {
				httpURLConnection = url.openURLConnection();
			}

			code = httpURLConnection.getResponseCode();
			// Unlike the server-status check, this 403 mapping applies to every installation type.
			if (code == 403) {
				String responseHeader = String.valueOf(httpURLConnection.getHeaderField("X-Seraph-LoginReason"));
				if (responseHeader.contains("AUTHENTICATION_DENIED") || responseHeader.contains("AUTHENTICATED_FAILED")) {
					code = 1040;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while checking in Addon is installed in Jira Server", e);
			code = 0;
		}
		return code;
	}

	/**
	 * Returns the body of the zip_details call for zipId when the status is 200, otherwise the
	 * status code as a string; exceptions propagate. The parameters from getSDPODURLParams are
	 * appended directly to the base URL.
	 */
	public static String getSDPODZipResponse(String zipId) throws Exception {
		String urlParams = "";
		SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
		String baseURL = sdpODIntegrationUtil.getServiceDeskODBaseURL();
		String apiUrl = "/api/v3/zip_details/";
		apiUrl += zipId;
		urlParams = sdpODIntegrationUtil.getSDPODURLParams("GET_DETAILS", apiUrl);
		baseURL += urlParams;
		URLWrapper urlWrapper = sdpODIntegrationUtil.createSDPODUrlWrapper(baseURL, "GET", null,null, null);

		logger.log(Level.INFO, "Adding proxy settings to the SDPOD request If Configured...");

		HttpURLConnection httpURLConnection = IntegrationDBUtil.getConnectionWithProxy(urlWrapper);
		int code = httpURLConnection.getResponseCode();
		String responseSDPOD = null;
		if (code == 200) {
			StringBuilder sb = new StringBuilder();
			String line;
			try (BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
			}
			responseSDPOD = sb.toString();
			// Only the part before '?' is logged, which keeps the query parameters out of the log.
			logger.log(Level.INFO, "SDPOD response for apiurl - IntegrationOPHandler - getSDPODZipResponse : {0}", new Object[] {baseURL.split("\\?")[0]});
		} else {
			responseSDPOD = String.valueOf(code);
		}
		return responseSDPOD;
	}
	
	/**
	 * True when any address the URL host resolves to is a loopback or wildcard address. A
	 * malformed URL throws MalformedURLException and an unresolvable host throws
	 * UnknownHostException. An empty host resolves to the loopback address, so it also counts as
	 * loopback.
	 */
	private static boolean isLoopbackTarget(String requestUri) throws Exception {
		String host = new URL(requestUri).getHost();
		for (InetAddress address : InetAddress.getAllByName(host)) {
			if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a wrapper for the given method with the SDP v3 JSON media type and utf-8, then
	 * returns the connection opened by getConnectionWithProxy; sending and reading are left to the
	 * caller.
	 */
	public static HttpURLConnection getSDPODConnection(String baseURL, String method) throws Exception {
		HttpURLConnection httpURLConnection = null;
		URLWrapper urlWrapper = SDPODIntegrationUtil.getInstance().createSDPODUrlWrapper(baseURL, method, null, "application/vnd.manageengine.sdp.v3+json", "utf-8");
		logger.log(Level.INFO, "Adding proxy settings to the SDPOD request If Configured...");
		httpURLConnection = IntegrationDBUtil.getConnectionWithProxy(urlWrapper);
		return httpURLConnection;
	}
}
