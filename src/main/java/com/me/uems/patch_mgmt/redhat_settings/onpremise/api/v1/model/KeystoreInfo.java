package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model;

import java.io.File;

/**
 * A customer's keystore: its alias, the folder it is kept in (keystorePath), its password and
 * format. The file is the alias with the format's extension inside that folder.
 */
public class KeystoreInfo {

    private final String alias;
    private final String keystorePath;
    private String password;
    private final KeystoreType type;
    private final Long customerId;

    public KeystoreInfo(String alias, String keystorePath, String password, KeystoreType type, Long customerId) {
        this.alias = alias;
        this.keystorePath = keystorePath;
        this.password = password;
        this.type = type;
        this.customerId = customerId;
    }

    public String getFilePath() {
        return keystorePath + File.separator + alias + type.getFileExtension();
    }

    public String getAlias() {
        return alias;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public KeystoreType getType() {
        return type;
    }

    public Long getCustomerId() {
        return customerId;
    }
}
