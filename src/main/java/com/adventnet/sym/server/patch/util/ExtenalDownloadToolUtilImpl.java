/*
 * Implements ExternalDownloadToolUtil by always reporting that the external download tool is
 * needed.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.sym.server.patch.factory.ExternalDownloadToolUtil;

public class ExtenalDownloadToolUtilImpl implements ExternalDownloadToolUtil {
    @Override
    public boolean isExternalDownloadToolNeeded() {
        return true;
    }
}
