/*
 * Delegates HTTPS hostname checks to the JDK's default verifier rather than deciding anything
 * itself.
 */
package com.me.devicemanagement.onpremise.server.fos;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AcceptAllHostnameVerifier implements HostnameVerifier {

	/**
	 * Read once at class load, so a default set later through HttpsURLConnection is not picked up.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return PLATFORM_VERIFIER.verify(hostname, session);
	}

}
