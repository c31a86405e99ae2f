/*
 * Server certificate validator that always permits regeneration of the server certificate, with no
 * checks.
 */
package com.me.dcop.certificate.listeners;

import com.me.ems.onpremise.security.certificate.api.core.listeners.ServerCertificateValidator;

public class ServerCertificateValidatorDCOPImpl implements ServerCertificateValidator {

	@Override
	public boolean canRegenerateServerCertificate() {
		
		return true;
	}

}
