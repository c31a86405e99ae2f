/*
 * Supplies the CertificateService to use by passing the standalone, probe-server and
 * summary-server class names to ImplementationFactory and casting what it returns.
 */
package com.me.ems.onpremise.security.certificate.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class CertificateServiceFactoryProvider {
	
 public static CertificateService getSSLCertificationService() {
		// The cast throws ClassCastException if the returned object does not implement
		// CertificateService.
		return (CertificateService) ImplementationFactory.getImplementationClass(CertificateFactoryConstant.STANDALONE_CERTIFICATE_SERVICE, 
		                                                                         CertificateFactoryConstant.PS_CERTIFICATE_SERVICE,
		                                                                         CertificateFactoryConstant.SS_CERTIFICATE_SERVICE);
	}
}
