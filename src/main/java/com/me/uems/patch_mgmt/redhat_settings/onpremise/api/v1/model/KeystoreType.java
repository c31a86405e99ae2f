package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model;

/**
 * Keystore formats, by the name java.security.KeyStore knows them, with their file extension.
 */
public enum KeystoreType {
    PKCS12(".p12");

    private final String fileExtension;

    KeystoreType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
