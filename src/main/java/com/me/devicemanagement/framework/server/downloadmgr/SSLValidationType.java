package com.me.devicemanagement.framework.server.downloadmgr;

/**
 * What a caller asks of the secure connection of one download: DEFAULT_SSL_VALIDATION checks the server's
 * certificate against the JVM's trusted roots and, when the check fails for a domain that need not pass it, downloads
 * without it (DownloadManager.addDefaultSSLValidationDomainList); ENFORCE_HTTPS turns an http:// address into https://.
 */
public enum SSLValidationType {
    DEFAULT_SSL_VALIDATION,
    ENFORCE_HTTPS
}
