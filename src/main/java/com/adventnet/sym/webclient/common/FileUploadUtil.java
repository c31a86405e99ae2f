package com.adventnet.sym.webclient.common;

/**
 * Checks of uploaded files; the framework's FileUploadUtil under this package.
 */
public class FileUploadUtil extends com.me.devicemanagement.framework.webclient.common.FileUploadUtil {
}
