package com.me.devicemanagement.framework.webclient.common;

import java.util.regex.Pattern;

/**
 * Checks on the names of files that requests upload or name, before the server reads or writes a file by them.
 */
public class FileUploadUtil {

    /** What a file name may not hold: a way out of its folder ("..", a path separator) or a character no file name takes. */
    private static final Pattern UNSAFE_NAME = Pattern.compile("\\.\\.|[/\\\\:*?\"<>|]|\\p{Cntrl}");

    /** Whether the name could reach another file than the one meant: an empty name, a parent folder, a separator. */
    public static boolean hasVulnerabilityInFileName(String fileName) {
        return fileName == null || fileName.trim().isEmpty() || UNSAFE_NAME.matcher(fileName).find();
    }

    /** As hasVulnerabilityInFileName(fileName), and also when the name does not end in an allowed extension ("zip|7z|gz"). */
    public static boolean hasVulnerabilityInFileName(String fileName, String allowedExtensions) {
        return hasVulnerabilityInFileName(fileName) || !isValidFileExtension(fileName, allowedExtensions);
    }

    /** Whether the name ends in one of the extensions ("zip|7z|gz"), in any case. */
    public static boolean isValidFileExtension(String fileName, String allowedExtensions) {
        if (fileName == null || allowedExtensions == null) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return false;
        }
        String extension = fileName.substring(dot + 1);
        return Pattern.compile("(?i)" + allowedExtensions).matcher(extension).matches();
    }
}
