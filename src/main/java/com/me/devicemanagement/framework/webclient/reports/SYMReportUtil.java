package com.me.devicemanagement.framework.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Framework helpers of the saved reports (CRSaveViewDetails, tied to customers through
 * CRToCustomerRel). A saved report is a query report when it holds a query (QR_QUERY not null)
 * and a custom report otherwise. Also offers everything of the product's
 * {@link com.adventnet.sym.webclient.reports.SYMReportUtil} (NAT address, report parameters, view
 * parameters).
 */
public class SYMReportUtil extends com.adventnet.sym.webclient.reports.SYMReportUtil {

    private static final Logger LOGGER = Logger.getLogger("ReportsLogger");

    static final String CR_TABLE = "CRSaveViewDetails";
    static final String CUSTOMER_REL = "CRToCustomerRel";

    /** Where the console opens a saved query report (the REST resource of the report). */
    public static final String QUERY_REPORT_URL = "/api/v1/reports/queryReports/";
    /** Where the console opens a saved custom report. */
    public static final String CUSTOM_REPORT_URL = "/api/v1/reports/customReports/";

    /**
     * The query that reads the saved reports of the customer: custom reports (QR_QUERY null) when
     * {@code isQueryReport} is false, query reports (QR_QUERY set) when true. An administrator
     * gets every user's reports; any other user only their own (USER_ID). A null customer leaves
     * the customer out of the criteria (every customer). Rows come sorted by display name and
     * carry all columns of CRSaveViewDetails and CRToCustomerRel.
     */
    public static SelectQuery getCRSaveDetailsQuery(Long userID, Long customerID, boolean isAdmin, boolean isQueryReport) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(CR_TABLE));
        query.addJoin(new Join(CR_TABLE, CUSTOMER_REL, new String[]{"CRSAVEVIEW_ID"}, new String[]{"CR_VIEW_ID"},
                customerID == null ? Join.LEFT_JOIN : Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(CR_TABLE, "*"));
        query.addSelectColumn(Column.getColumn(CUSTOMER_REL, "*"));
        Criteria criteria = new Criteria(Column.getColumn(CR_TABLE, "QR_QUERY"), null,
                isQueryReport ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(CUSTOMER_REL, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        if (!isAdmin) {
            criteria = criteria.and(new Criteria(Column.getColumn(CR_TABLE, "USER_ID"), userID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn(CR_TABLE, "DISPLAY_CRVIEWNAME"), true));
        return query;
    }

    /**
     * Whether a saved report of the kind (query report when {@code isQueryReport}) with this
     * display name (case ignored, surrounding blanks ignored) is already among the reports the user
     * reaches for the customer (see getCRSaveDetailsQuery). A null or blank name never exists. A
     * read failure is logged and reported as "exists", so a name is never reused by mistake.
     */
    public static boolean isCustomReportNameExists(String reportName, Long userID, Long customerID, boolean isAdmin, boolean isQueryReport) {
        if (reportName == null || reportName.trim().isEmpty()) {
            return false;
        }
        try {
            SelectQuery query = getCRSaveDetailsQuery(userID, customerID, isAdmin, isQueryReport);
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn(CR_TABLE, "DISPLAY_CRVIEWNAME"), reportName.trim(), QueryConstants.EQUAL, false)));
            return !SyMUtil.getPersistence().get(query).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot check whether the report name " + reportName + " exists", ex);
            return true;
        }
    }

    /** Every saved report (custom and query) of the current customer; see getCRViewList(Long). */
    public static LinkedHashMap getCRViewList() {
        return buildCRViewList(null, true);
    }

    /** The saved reports (custom and query) of the current customer that the login's user owns. */
    public static LinkedHashMap getCRViewList(Long loginID) {
        return buildCRViewList(loginID == null ? null : DMUserHandler.getUserID(loginID), false);
    }

    /**
     * Builds {"CustomReport": [report, ...]} (the key is present only when there is a report), one
     * Hashtable per report sorted by display name: CRVIEW_ID, VIEW_ID (custom reports only),
     * VIEWNAME, DISPLAYVIEWNAME, QUERY (query reports only), IS_QUERY_REPORT and ACTIONURL (where
     * the console opens it). Read failures are logged and give an empty map.
     */
    private static LinkedHashMap buildCRViewList(Long userID, boolean isAdmin) {
        LinkedHashMap result = new LinkedHashMap();
        if (!isAdmin && userID == null) {
            return result;
        }
        ArrayList reports = new ArrayList();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            SelectQuery query = new SelectQueryImpl(Table.getTable(CR_TABLE));
            query.addJoin(new Join(CR_TABLE, CUSTOMER_REL, new String[]{"CRSAVEVIEW_ID"}, new String[]{"CR_VIEW_ID"},
                    customerID == null ? Join.LEFT_JOIN : Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(CR_TABLE, "*"));
            query.addSelectColumn(Column.getColumn(CUSTOMER_REL, "*"));
            Criteria criteria = null;
            if (customerID != null) {
                criteria = new Criteria(Column.getColumn(CUSTOMER_REL, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            }
            if (!isAdmin) {
                Criteria own = new Criteria(Column.getColumn(CR_TABLE, "USER_ID"), userID, QueryConstants.EQUAL);
                criteria = criteria == null ? own : criteria.and(own);
            }
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            query.addSortColumn(new SortColumn(Column.getColumn(CR_TABLE, "DISPLAY_CRVIEWNAME"), true));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Iterator rows = dobj.getRows(CR_TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Hashtable report = new Hashtable();
                Object id = row.get("CRSAVEVIEW_ID");
                Object queryText = row.get("QR_QUERY");
                boolean isQueryReport = queryText != null;
                report.put("CRVIEW_ID", id);
                putIfSet(report, "VIEW_ID", row.get("VIEWID"));
                putIfSet(report, "VIEWNAME", row.get("CRVIEWNAME"));
                putIfSet(report, "DISPLAYVIEWNAME", row.get("DISPLAY_CRVIEWNAME") != null ? row.get("DISPLAY_CRVIEWNAME") : row.get("CRVIEWNAME"));
                putIfSet(report, "QUERY", queryText);
                report.put("IS_QUERY_REPORT", isQueryReport);
                report.put("ACTIONURL", (isQueryReport ? QUERY_REPORT_URL : CUSTOM_REPORT_URL) + id);
                reports.add(report);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot list the saved reports", ex);
            return new LinkedHashMap();
        }
        if (!reports.isEmpty()) {
            result.put("CustomReport", reports);
        }
        return result;
    }

    private static void putIfSet(Hashtable table, String key, Object value) {
        if (value != null) {
            table.put(key, value);
        }
    }
}
