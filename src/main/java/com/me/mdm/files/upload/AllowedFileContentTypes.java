/*
 * Groups sets of accepted content-type strings; a lookup is an exact, case-sensitive match with
 * parameters included.
 */
package com.me.mdm.files.upload;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum AllowedFileContentTypes {
    APNS_CERT_CONTENT_TYPE("application/x-x509-cert; format=pem","application/x-x509-cert; format=der"),
    /**
     * Built with no arguments, so its set is empty and isContentTypeAllowed always returns false.
     */
    FILE_CONTENT_TYPES();

    private final Set<String> contentTypes;

    AllowedFileContentTypes(String... contentTypes) {
        this.contentTypes = new HashSet<>(Arrays.asList(contentTypes));
    }

    public boolean isContentTypeAllowed(String contentType) {
        return this.contentTypes.contains(contentType);
    }

    public Set<String> getContentTypes() {
        return this.contentTypes;
    }
}
