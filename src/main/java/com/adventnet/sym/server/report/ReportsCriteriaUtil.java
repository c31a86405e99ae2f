package com.adventnet.sym.server.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Criteria the Active Directory reports add to their queries on the kept AD objects.
 */
public class ReportsCriteriaUtil {

    private static ReportsCriteriaUtil reportsCriteriaUtil = null;

    public static synchronized ReportsCriteriaUtil getInstance() {
        if (reportsCriteriaUtil == null) {
            reportsCriteriaUtil = new ReportsCriteriaUtil();
        }
        return reportsCriteriaUtil;
    }

    /**
     * The AD computers of the OS type (ADComputer.OS_NAME, case ignored): "--" and "-", the values of
     * an unknown OS, match exactly; any other type matches the OS names that contain it (e.g. "Server",
     * "Windows 10").
     */
    public Criteria getOSTypeCriteria(String osType) {
        int comparator = "--".equals(osType) || "-".equals(osType) ? QueryConstants.EQUAL : QueryConstants.CONTAINS;
        return new Criteria(Column.getColumn("ADComputer", "OS_NAME"), osType, comparator, false);
    }
}
