package com.me.mdm.files;

/**
 * File checks of MDM; the checks themselves are {@link FileFacade}'s.
 */
public class MDMFileUtil {

    /**
     * Whether the path is free of traversal (see {@link FileFacade#testForPathTraversal(String)}).
     */
    public static boolean testForPathTraversal(String path) {
        return FileFacade.getInstance().testForPathTraversal(path);
    }
}
