// Stand-in for the maker's request-security library: what an upload field accepts.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

public class UploadFileRule {

    private final long maxSizeInKB;
    private final List<String> allowedExtensions;
    private final List<String> allowedContentTypes;
    private final String fileNameRegex;

    public UploadFileRule(long maxSizeInKB, List<String> allowedExtensions, List<String> allowedContentTypes, String fileNameRegex) {
        this.maxSizeInKB = maxSizeInKB;
        this.allowedExtensions = allowedExtensions == null ? new ArrayList<>() : allowedExtensions;
        this.allowedContentTypes = allowedContentTypes == null ? new ArrayList<>() : allowedContentTypes;
        this.fileNameRegex = fileNameRegex;
    }

    public long getMaxSizeInKB() {
        return maxSizeInKB;
    }

    public String getFileNameRegex() {
        return fileNameRegex;
    }

    /** True when no extension is configured or the file name ends with one of them (case ignored). */
    public boolean validateExtension(String fileName) {
        if (allowedExtensions.isEmpty()) {
            return true;
        }
        String lower = fileName == null ? "" : fileName.toLowerCase();
        for (String extension : allowedExtensions) {
            if (lower.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public boolean isAllowedContentTypeRuleConfigured() {
        return !allowedContentTypes.isEmpty();
    }

    /** The configured content types joined by commas; null when none is configured. */
    public String getAllowedContentTypeName() {
        return allowedContentTypes.isEmpty() ? null : String.join(",", allowedContentTypes);
    }

    /** The configured content type equal to the given one (case ignored); null when none is. */
    public String getMatchedContentTypeName(SecurityFilterProperties props, String contentType) {
        for (String allowed : allowedContentTypes) {
            if (allowed.equalsIgnoreCase(contentType)) {
                return allowed;
            }
        }
        return null;
    }
}
