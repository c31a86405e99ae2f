package com.adventnet.sym.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Helpers of the reports and of the mails that link to the console.
 */
public class SYMReportUtil {

    /**
     * The console's address as seen from outside the network: the saved NAT address and its HTTPS
     * port (NAT_ADDRESS, NAT_HTTPS_PORT); null when no NAT address is saved.
     */
    public static String getServerNATURL() {
        Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
        if (natProps == null || natProps.get("NAT_ADDRESS") == null || natProps.get("NAT_ADDRESS").toString().isEmpty()) {
            return null;
        }
        Object httpsPort = natProps.get("NAT_HTTPS_PORT");
        return "https://" + natProps.get("NAT_ADDRESS") + (httpsPort == null ? "" : ":" + httpsPort);
    }

    /** The reports' setting of the name (a server parameter); null when it is not set. */
    public static String getReportParamter(String paramName) {
        return SyMUtil.getSyMParameter(paramName);
    }

    /**
     * The title (TITLE, its message resolved) and DESCRIPTION of the report view (ViewParams); empty
     * when there is no such view.
     */
    public static Hashtable getViewParamHash(Integer viewID) throws SyMException {
        Hashtable hash = new Hashtable();
        try {
            Row row = SyMUtil.getPersistence().get("ViewParams", new Criteria(Column.getColumn("ViewParams", "VIEW_ID"), viewID, QueryConstants.EQUAL)).getRow("ViewParams");
            if (row != null) {
                String title = (String) row.get("TITLE");
                hash.put("TITLE", title == null ? "" : I18N.getMsg(title));
                hash.put("DESCRIPTION", row.get("DESCRIPTION") == null ? "" : I18N.getMsg((String) row.get("DESCRIPTION")));
            }
        } catch (Exception ex) {
            throw new SyMException(1001, "Cannot read the view parameters of view " + viewID, ex);
        }
        return hash;
    }

    /**
     * Whether the user logon reports of the customer need the handling of workgroup computers:
     * true when the customer manages a domain that is not an Active Directory domain.
     */
    public static Boolean userlogonRepCheck(Long customerId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
            query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ManagedDomain", "RESOURCE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), Boolean.FALSE, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            DataObject domainDO = SyMUtil.getPersistence().get(query);
            return !domainDO.isEmpty();
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(SYMReportUtil.class.getName()).log(java.util.logging.Level.WARNING, "Cannot read the workgroups of customer " + customerId, ex);
            return Boolean.FALSE;
        }
    }

    /** The id of the report view of the name (ViewParams); null when there is no such view. */
    public static Integer getViewID(String viewName) {
        try {
            DataObject viewDO = SyMUtil.getPersistence().get("ViewParams", new Criteria(Column.getColumn("ViewParams", "VIEW_NAME"), viewName, QueryConstants.EQUAL));
            return viewDO.isEmpty() ? null : ((Number) viewDO.getFirstValue("ViewParams", "VIEW_ID")).intValue();
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(SYMReportUtil.class.getName()).log(java.util.logging.Level.WARNING, "Cannot read the view " + viewName, ex);
            return null;
        }
    }

    /** Counts one more use of the report view by the customer (ReportUsageCount). */
    public static void increementReportUsageCount(String viewID, Long customerID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReportUsageCount", "VIEW_ID"), Long.valueOf(viewID), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ReportUsageCount", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            DataObject usageDO = SyMUtil.getPersistence().get("ReportUsageCount", criteria);
            Row row = usageDO.getRow("ReportUsageCount");
            if (row == null) {
                row = new Row("ReportUsageCount");
                row.set("VIEW_ID", Long.valueOf(viewID));
                row.set("CUSTOMER_ID", customerID);
                row.set("USAGE_COUNT", 1L);
                row.set("LAST_USED_TIME", System.currentTimeMillis());
                usageDO.addRow(row);
            } else {
                row.set("USAGE_COUNT", ((Number) row.get("USAGE_COUNT")).longValue() + 1);
                row.set("LAST_USED_TIME", System.currentTimeMillis());
                usageDO.updateRow(row);
            }
            SyMUtil.getPersistence().update(usageDO);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(SYMReportUtil.class.getName()).log(java.util.logging.Level.WARNING, "Cannot count the use of report view " + viewID, ex);
        }
    }

    /** Adds one to the numeric server parameter (0 when it is not set or not a number). */
    public static void increementParameterValue(String paramName) {
        long value = 0;
        try {
            String stored = SyMUtil.getSyMParameter(paramName);
            value = stored == null ? 0 : Long.parseLong(stored.trim());
        } catch (NumberFormatException ex) {
            value = 0;
        }
        SyMUtil.updateSyMParameter(paramName, String.valueOf(value + 1));
    }

    /** The saved reports the signed-in user reaches: every one for an administrator, else the user's own. */
    public static java.util.LinkedHashMap getCRViewList(javax.servlet.http.HttpServletRequest request) {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (com.me.devicemanagement.framework.server.authentication.DMUserHandler.isUserInAdminRole(loginID)) {
            return com.me.devicemanagement.framework.webclient.reports.SYMReportUtil.getCRViewList();
        }
        return com.me.devicemanagement.framework.webclient.reports.SYMReportUtil.getCRViewList(loginID);
    }

    /**
     * The bar or pie chart image of the managed systems, for the reports' PDFs. Charts are drawn by the chart
     * exporter (a renderer this server does not have), so the export fails with an IOException.
     */
    public static java.io.ByteArrayOutputStream getAllManagedSysChart(String chartType, javax.servlet.http.HttpServletRequest request, int height, int width) throws java.io.IOException {
        return exportChart("AllManagedSystems", chartType, height, width);
    }

    /** The chart image of an announcement's delivery status (collection collId); drawn as getAllManagedSysChart. */
    public static java.io.ByteArrayOutputStream getAnnouncementStatusChart(String chartType, String collId, javax.servlet.http.HttpServletRequest request, int height, int width) throws java.io.IOException {
        return exportChart("AnnouncementStatus-" + collId, chartType, height, width);
    }

    private static java.io.ByteArrayOutputStream exportChart(String page, String chartType, int height, int width) throws java.io.IOException {
        com.phantomjs.export.api.CustomExport export = new com.phantomjs.export.api.CustomExport();
        export.addModule("reports", page + "-" + chartType);
        export.addViewPortWidth(width);
        com.phantomjs.export.api.CustomExportUtil.exportFromPhantomjs(export);
        return new java.io.ByteArrayOutputStream();
    }
}
