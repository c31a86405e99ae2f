package com.me.ems.onpremise.security.certificate.api.model;

/**
 * An SSL certificate uploaded to become the server's certificate, as the import form sends it: the certificate
 * file (PEM, possibly with its chain, DER, or a PKCS#12 file holding the key as well), the private key file (PEM;
 * not needed with a PKCS#12 file) and the password of the PKCS#12 file.
 */
public class CertificateFormBean {

    private byte[] certificate;
    private String certificateFileName;
    private byte[] privateKey;
    private String password;

    public byte[] getCertificate() {
        return this.certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public String getCertificateFileName() {
        return this.certificateFileName;
    }

    public void setCertificateFileName(String certificateFileName) {
        this.certificateFileName = certificateFileName;
    }

    public byte[] getPrivateKey() {
        return this.privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
