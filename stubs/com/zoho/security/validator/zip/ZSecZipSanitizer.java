// Stand-in for the maker's platform security library: checks archives against a rule and extracts them.
package com.zoho.security.validator.zip;

import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZSecZipSanitizer {

    private static final String[] ARCHIVES = {"zip", "jar", "7z", "rar", "gz", "tar", "tgz", "cab"};

    /** Why the entry breaks the rule; null when it keeps it. */
    public static String check(ZipSanitizerRule rule, String name, boolean directory, long sizeInBytes) {
        if (name.startsWith("/") || name.startsWith("\\") || name.contains("..") || name.contains(":")) {
            return "path outside the archive: " + name;
        }
        if (directory) {
            return null;
        }
        String extension = extension(name);
        if (rule.getAllowedExtensions() != null && !containsIgnoreCase(rule.getAllowedExtensions(), extension)) {
            return "extension not allowed: " + name;
        }
        if (rule.getBlockedExtensions() != null && containsIgnoreCase(rule.getBlockedExtensions(), extension)) {
            return "extension blocked: " + name;
        }
        String contentType = URLConnection.guessContentTypeFromName(name);
        if (contentType != null && rule.getBlockedContentTypes() != null && rule.getBlockedContentTypes().matcher(contentType).matches()) {
            return "content type blocked: " + name;
        }
        if (rule.getAllowedContentTypes() != null && (contentType == null || !rule.getAllowedContentTypes().matcher(contentType).matches())) {
            return "content type not allowed: " + name;
        }
        if (rule.getMax_level() <= 1 && containsIgnoreCase(java.util.Arrays.asList(ARCHIVES), extension)) {
            return "archive inside the archive: " + name;
        }
        if (rule.getMaxFileSize() > 0 && sizeInBytes > rule.getMaxFileSize() * 1024) {
            return "entry too large: " + name;
        }
        return null;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean containsIgnoreCase(java.util.List<String> list, String value) {
        for (String item : list) {
            if (item != null && item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** True when every entry keeps the rule and the archive holds no more entries than it allows. */
    public static boolean isSafeArchive(ZipSanitizerRule rule, File archive) throws IOException {
        int count = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory() && ++count > rule.getMax_files_count() && rule.getMax_files_count() > 0) {
                    return false;
                }
                long size = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    size += n;
                }
                if (check(rule, entry.getName(), entry.isDirectory(), size) != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Extracts the archive into the folder. With the "sanitize" action, entries that break the
     * rule are left out; otherwise the archive is refused (IAMSecurityException ZIP_SECURITY_ERROR)
     * and nothing is extracted. Existing files are replaced only when overwrite is true.
     */
    public static void extractToFolder(ZipSanitizerRule rule, File archive, File folder, boolean overwrite) {
        try {
            extract(rule, archive, folder, overwrite);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void extract(ZipSanitizerRule rule, File archive, File folder, boolean overwrite) throws IOException {
        boolean sanitize = "sanitize".equalsIgnoreCase(rule.getAction());
        if (!sanitize && !isSafeArchive(rule, archive)) {
            throw new IAMSecurityException("ZIP_SECURITY_ERROR");
        }
        try (ZipInputStreamWrapper in = new ZipInputStreamWrapper(new FileInputStream(archive), rule)) {
            ZSecZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    throw new IAMSecurityException("ZIP_SECURITY_ERROR");
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                if (target.exists() && !overwrite) {
                    continue;
                }
                Files.copy(in.getStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
