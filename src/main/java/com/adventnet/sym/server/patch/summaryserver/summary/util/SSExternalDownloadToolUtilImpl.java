/*
 * Always reports that the external download tool is needed by returning true from the
 * ExternalDownloadToolUtil check.
 */
package com.adventnet.sym.server.patch.summaryserver.summary.util;

import com.adventnet.sym.server.patch.factory.ExternalDownloadToolUtil;

public class SSExternalDownloadToolUtilImpl implements ExternalDownloadToolUtil {

    @Override
    public boolean isExternalDownloadToolNeeded() {
        return true;
    }
}
