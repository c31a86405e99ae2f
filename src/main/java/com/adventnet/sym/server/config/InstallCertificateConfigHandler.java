package com.adventnet.sym.server.config;

import java.util.Properties;

/**
 * Handles certificate installation configuration collections (UploadedFilesConfigHandler), their uploaded files kept in ConfigDataItemDCFilesMapping rows.
 */
public class InstallCertificateConfigHandler extends UploadedFilesConfigHandler {

    public InstallCertificateConfigHandler() {
        super("isCertificateConfig", "ConfigDataItemDCFilesMapping");
    }

    public static InstallCertificateConfigHandler getInstance() {
        return new InstallCertificateConfigHandler();
    }

    /** Whether the request is for this configuration ("isCertificateConfig" true). */
    public boolean isCertificateConfig(Properties prop) {
        return isConfig(prop);
    }
}
