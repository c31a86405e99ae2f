// Stand-in for the maker's platform security library: what an archive may hold. Sizes are in KB
// (-1 for no limit); the level is how deep archives may nest (1: no archive inside).
package com.zoho.security.validator.zip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ZipSanitizerRule {

    private final String name;
    private final String action;
    private final long maxFileSize;
    private final int maxLevel;
    private final int maxFilesCount;
    private final List<String> allowedExtensions;
    private final List<String> blockedExtensions;
    private final Pattern allowedContentTypes;
    private final Pattern blockedContentTypes;

    /** The default rule: rejects archives with programs or scripts in them. */
    public ZipSanitizerRule() {
        this("default", "reject", -1L, 3, 10000, null,
                new ArrayList<>(Arrays.asList("exe", "dll", "com", "scr", "bat", "cmd", "ps1", "vbs", "js", "jar", "msi", "sh")),
                null, Pattern.compile("application/x-msdownload|application/x-sh|application/java-archive|application/javascript"));
    }

    public ZipSanitizerRule(String name, String action, long maxFileSize, int maxLevel, int maxFilesCount, List<String> allowedExtensions,
                            List<String> blockedExtensions, Pattern allowedContentTypes, Pattern blockedContentTypes) {
        this.name = name;
        this.action = action;
        this.maxFileSize = maxFileSize;
        this.maxLevel = maxLevel;
        this.maxFilesCount = maxFilesCount;
        this.allowedExtensions = allowedExtensions;
        this.blockedExtensions = blockedExtensions;
        this.allowedContentTypes = allowedContentTypes;
        this.blockedContentTypes = blockedContentTypes;
    }

    public String getName() {
        return name;
    }

    /** "reject" refuses a whole archive with a bad entry; "sanitize" leaves the bad entries out. */
    public String getAction() {
        return action;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public int getMax_level() {
        return maxLevel;
    }

    public int getMax_files_count() {
        return maxFilesCount;
    }

    public List<String> getAllowedExtensions() {
        return allowedExtensions;
    }

    public List<String> getBlockedExtensions() {
        return blockedExtensions;
    }

    public Pattern getAllowedContentTypes() {
        return allowedContentTypes;
    }

    public Pattern getBlockedContentTypes() {
        return blockedContentTypes;
    }
}
