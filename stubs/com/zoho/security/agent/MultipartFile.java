// Stand-in for the maker's platform security library: a file to send as one part of a multipart request.
package com.zoho.security.agent;

import java.io.File;

public class MultipartFile {

    private final String fieldName;
    private final File file;
    private final String contentType;

    public MultipartFile(String fieldName, File file, String contentType) {
        this.fieldName = fieldName;
        this.file = file;
        this.contentType = contentType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public File getFile() {
        return file;
    }

    /** The content type; application/octet-stream when none is known. */
    public String getContentType() {
        return contentType == null ? "application/octet-stream" : contentType;
    }
}
