package com.me.mdm.api.core.certificate;

/**
 * A certificate of the customer's certificate credentials (CredentialCertificateInfo): its id, its thumbprint, its subject and
 * the file it is kept in under the customer's credential folder.
 */
public class CredentialCertificate {

    private Long certificateId;
    private String certificateThumbprint;
    private String certificateFileName;
    private String certificateSubjectDn;

    public Long getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(Long certificateId) {
        this.certificateId = certificateId;
    }

    public String getCertificateThumbprint() {
        return certificateThumbprint;
    }

    public void setCertificateThumbprint(String certificateThumbprint) {
        this.certificateThumbprint = certificateThumbprint;
    }

    public String getCertificateFileName() {
        return certificateFileName;
    }

    public void setCertificateFileName(String certificateFileName) {
        this.certificateFileName = certificateFileName;
    }

    public String getCertificateSubjectDn() {
        return certificateSubjectDn;
    }

    public void setCertificateSubjectDn(String certificateSubjectDn) {
        this.certificateSubjectDn = certificateSubjectDn;
    }
}
