package com.adventnet.sym.server.mdm.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the archive checks of uploaded files (MDMBaseSecurityUtil) let through besides the zip
 * sanitizer's rules: entries every archive may hold although the sanitizer blocks them (none), the
 * images an app package may keep when it is sanitized, and what a KMZ map may hold when
 * AllowXslInKmz is on (its KML and the XSL style sheets).
 */
public class MDMZipSecurityConstants {

    /** Extensions every archive may hold although the sanitizer blocks them. */
    public static final List<String> ARCHIVE_WHITLISTED_EXTENSIONS = Collections.emptyList();

    /** Content types every archive may hold although the sanitizer blocks them. */
    public static final List<String> ARCHIVE_WHITLISTED_CONTENTS = Collections.emptyList();

    /** The images an app package keeps when it is sanitized. */
    public static final List<String> IMG_EXTENSIONS = Collections.unmodifiableList(Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "ico", "webp"));

    /** The style sheets a KMZ map may hold with AllowXslInKmz. */
    public static final List<String> WHITLISTED_KMZ_EXTENSIONS = Collections.unmodifiableList(Arrays.asList("xsl", "xslt"));

    public static final List<String> WHITLISTED_KMZ_CONTENTS = Collections.unmodifiableList(Arrays.asList("application/xslt+xml", "application/xml"));

    /** The map itself. */
    public static final List<String> ALLOWED_KMZ_EXTENSIONS = Collections.unmodifiableList(Arrays.asList("kml"));

    public static final List<String> ALLOWED_KMZ_CONTENT_TYPE = Collections.unmodifiableList(Arrays.asList("application/vnd.google-earth.kml+xml"));

    private MDMZipSecurityConstants() {
    }
}
