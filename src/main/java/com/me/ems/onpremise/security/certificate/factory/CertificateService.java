/*
 * Defines the certificate operations that each server-specific implementation provides: reading
 * current and scheduled certificate details, importing a certificate from a submitted form bean,
 * and applying an action string to a scheduled certificate change.
 */
package com.me.ems.onpremise.security.certificate.factory;

import com.me.ems.onpremise.security.certificate.api.Exception.CertificateAPIException;
import com.me.ems.onpremise.security.certificate.api.model.CertificateFormBean;
import com.me.ems.onpremise.security.certificate.api.model.ImportCertificateResponse;

import java.util.Map;

import javax.ws.rs.core.SecurityContext;

public interface CertificateService {
    public Map getCertificateDetails();
    public ImportCertificateResponse importCertificate(CertificateFormBean certificateformbean, SecurityContext securityContext) throws CertificateAPIException;
    
    public Map getScheduledCertDetails();
    public ImportCertificateResponse updateScheduledCertDetails(String action, SecurityContext sc) throws Exception;
    
}
