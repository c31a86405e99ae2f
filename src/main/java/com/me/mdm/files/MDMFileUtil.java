package com.me.mdm.files;

/**
 * File checks of MDM; the checks themselves are {@link FileFacade}'s.
 */
public class MDMFileUtil {

    /**
     * File content up to this many characters is kept in the cache (1 MB of text); larger content is
     * read from its file each time.
     */
    public static final Integer fileSizeCacheThreshold = 1024 * 1024;

    /**
     * How long cached file content lives, in seconds (one hour).
     */
    public static final Integer fileCacheTimeTTL = 3600;

    /**
     * Whether the path is free of traversal (see {@link FileFacade#testForPathTraversal(String)}).
     */
    public static boolean testForPathTraversal(String path) {
        return FileFacade.getInstance().testForPathTraversal(path);
    }
}
