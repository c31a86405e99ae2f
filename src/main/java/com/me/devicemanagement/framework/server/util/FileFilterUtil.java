/*
 * Decides whether a file name passes a filter by rejecting names listed as excluded, then
 * accepting only names whose last extension is in an allowed list. Both lists come from
 * comma-separated product properties, read once per filter type, cached in concurrent maps and
 * lower-cased on each lookup so matching ignores case.
 */
package com.me.devicemanagement.framework.server.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileFilterUtil {
    public static final int LOG_FILE = 100;

    private FileFilterUtil() {
    }

    /**
     * Hold the raw entries per filter type; computeIfAbsent fills each key once.
     */
    private static final Map<Integer, Set<String>> excludedFilesCache = new ConcurrentHashMap<>();
    private static final Map<Integer, Set<String>> allowedExtensionsCache = new ConcurrentHashMap<>();


    /**
     * 
     * @param fileName File name
     * @param filterType Filter type, e.g. LOG_FILE
     * @return allowed or not
     */
    public static boolean isAllowed(String fileName, int filterType) {
        if(fileName == null) {
            return false;
        }

        Set<String> excludedFiles = getExcludes(filterType);
        if (excludedFiles.contains(fileName.toLowerCase())) {
            return false;
        }
        // Only text after the last dot counts, so "app.tar.gz" is checked as "gz" and a name
        // without a dot is rejected.
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex == -1) {
            return false;
        }
        String extension = fileName.substring(lastDotIndex + 1).toLowerCase();
        Set<String> allowedExtensions = getAllowedExtensions(filterType);

        return allowedExtensions.contains(extension);
    }

    private static Set<String> getExcludes(int filterType) {
        // A new lower-cased copy is built on every call, leaving the cached set as read.
        return excludedFilesCache.computeIfAbsent(filterType, FileFilterUtil::readExcludesFromConfig
        ).stream().map(String::toLowerCase).collect(Collectors.toSet());
    }


    private static Set<String> getAllowedExtensions(int filterType) {
        return allowedExtensionsCache.computeIfAbsent(filterType, FileFilterUtil::readAllowedExtensionsFromConfig
        ).stream().map(String::toLowerCase).collect(Collectors.toSet());
    }

    private static Set<String> readExcludesFromConfig(int filterType) {
        String excludes = SyMUtil.getProductProperty("logfileexclude");
        // A null or blank property gives an empty set, excluding nothing; entries are split on
        // commas but not trimmed one by one.
        return Stream.of(excludes)
                .filter(s -> s != null && s.trim().length() > 0)
                .flatMap(s -> Stream.of(s.trim().split(","))).collect(Collectors.toSet());
    }

    private static Set<String> readAllowedExtensionsFromConfig(int filterType) {
        String extensions = SyMUtil.getProductProperty("logfileextension");
        // An empty set here makes isAllowed reject every name.
        return Stream.of(extensions)
                .filter(s -> s != null && s.trim().length() > 0)
                .flatMap(s -> Stream.of(s.trim().split(","))).collect(Collectors.toSet());
    }
}
