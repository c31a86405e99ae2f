package com.me.galderel.server.mesolutions.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Keeps the certificate chain a help desk server presents during the handshake, so it can be
 * stored or inspected even when the wrapped trust manager does not trust it (the handshake then
 * fails, the chain stays).
 */
public class DCTrustManager implements X509TrustManager {

	private final X509TrustManager trustManager;
	private X509Certificate[] certificateChain;

	public DCTrustManager(X509TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	/** The chain the server presented, or null when no handshake reached the server. */
	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.certificateChain = chain;
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
