package com.adventnet.sym.webclient.reports.query;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Whether query reports (reports the user writes as a query) are offered. An on-premise server
 * always offers them; the cloud edition offers them only where the server parameter
 * "ShowQueryReportForCloud" is "true".
 */
public class QueryReportUtil {

    public static boolean isQueryReportEnabled() {
        if (!CustomerInfoUtil.isSAS()) {
            return true;
        }
        return "true".equalsIgnoreCase(SyMUtil.getSyMParameter("ShowQueryReportForCloud"));
    }
}
