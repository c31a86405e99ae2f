package com.adventnet.sym.server.util;

/**
 * File and folder operations; the framework's FileOperationsUtil under this package.
 */
public class FileOperationsUtil extends com.me.devicemanagement.framework.server.fileaccess.FileOperationsUtil {

    private static FileOperationsUtil fileOperationsUtil = null;

    public static synchronized FileOperationsUtil getInstance() {
        if (fileOperationsUtil == null) {
            fileOperationsUtil = new FileOperationsUtil();
        }
        return fileOperationsUtil;
    }
}
