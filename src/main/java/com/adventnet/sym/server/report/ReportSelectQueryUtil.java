package com.adventnet.sym.server.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Helpers of the reports' select queries.
 */
public class ReportSelectQueryUtil {

    private static ReportSelectQueryUtil instance = null;

    public static synchronized ReportSelectQueryUtil getInstance() {
        if (instance == null) {
            instance = new ReportSelectQueryUtil();
        }
        return instance;
    }

    /**
     * Adds the criteria (AND) to the query of the report's derived table of that alias, where the
     * criteria's table is read; to the report's own criteria when it has no such derived table.
     * Nothing is added for null criteria.
     */
    public void setCriteriaInDerivedTable(SelectQuery selectQuery, String tableAlias, Criteria criteria) {
        if (criteria == null) {
            return;
        }
        SelectQuery target = selectQuery;
        for (Object table : selectQuery.getDerivedTables()) {
            DerivedTable derivedTable = (DerivedTable) table;
            if (tableAlias.equals(derivedTable.getTableAlias()) && derivedTable.getSubQuery() instanceof SelectQuery) {
                target = (SelectQuery) derivedTable.getSubQuery();
                break;
            }
        }
        Criteria existing = target.getCriteria();
        target.setCriteria(existing == null ? criteria : existing.and(criteria));
    }

    /** The directory object tables of the OU (Active Directory) reports; each row is an ADResource by RESOURCE_ID. */
    private static final List<String> AD_OBJECT_TABLES = Arrays.asList("ADUser", "ADGroup", "ADComputer", "ADContainer");

    private static boolean hasTable(SelectQuery selectQuery, String tableName) {
        for (Table table : selectQuery.getTableList()) {
            if (tableName.equalsIgnoreCase(table.getTableName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes an OU report's query (one on a directory object table: ADUser, ADGroup, ADComputer, ADContainer)
     * read the objects' ADResource rows too, where their domain and place in the directory (DN) are kept, so
     * the OU and domain filters of customizeOUReportQuery apply. Other queries are left as they are.
     */
    public void setQueryforOUQuery(SelectQuery selectQuery) {
        if (hasTable(selectQuery, "ADResource")) {
            return;
        }
        for (Table table : selectQuery.getTableList()) {
            if (AD_OBJECT_TABLES.contains(table.getTableName())) {
                selectQuery.addJoin(new Join(table.getTableName(), "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, QueryConstants.INNER_JOIN));
                return;
            }
        }
    }

    /**
     * Adds the OU report's filters that the request chose (parameter table of ReportAdvTableRetrieverAction) to
     * the query, each only where the query reads its table: the OU ("ouName": objects whose DN lies in an OU of
     * that name), the domain ("domainName"), the computers' operating system ("osName"), enabled or disabled
     * users ("userEnableDisable": "enable"/"disable") and users not logged on for that many days ("inActive").
     * The filters whose defaults only fit one kind of report (expired passwords, dial-in, group member count,
     * period) are chosen by the report constant in the maker's report definitions, which the tree does not hold;
     * they are not applied.
     */
    public SelectQuery customizeOUReportQuery(SelectQuery selectQuery, int reportConst, Hashtable<String, Object> params, String criteriaJSON) {
        Criteria criteria = null;
        String ouName = value(params, "ouName");
        if (ouName != null && hasTable(selectQuery, "ADResource")) {
            criteria = and(criteria, new Criteria(Column.getColumn("ADResource", "DN"), "OU=" + ouName + ",", QueryConstants.CONTAINS, false));
        }
        String domainName = value(params, "domainName");
        if (domainName != null && hasTable(selectQuery, "ADResource")) {
            criteria = and(criteria, new Criteria(Column.getColumn("ADResource", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
        }
        String osName = value(params, "osName");
        if (osName != null && hasTable(selectQuery, "ADComputer")) {
            criteria = and(criteria, new Criteria(Column.getColumn("ADComputer", "OS_NAME"), osName, QueryConstants.EQUAL, false));
        }
        String userEnableDisable = value(params, "userEnableDisable");
        if (userEnableDisable != null && hasTable(selectQuery, "ADUser")) {
            criteria = and(criteria, new Criteria(Column.getColumn("ADUser", "IS_DISABLED"), "disable".equalsIgnoreCase(userEnableDisable), QueryConstants.EQUAL));
        }
        String inActive = value(params, "inActive");
        if (inActive != null && hasTable(selectQuery, "ADUser")) {
            long since = System.currentTimeMillis() - Long.parseLong(inActive) * 24L * 60 * 60 * 1000;
            criteria = and(criteria, new Criteria(Column.getColumn("ADUser", "LAST_LOGON"), since, QueryConstants.LESS_THAN));
        }
        if (criteria != null) {
            Criteria existing = selectQuery.getCriteria();
            selectQuery.setCriteria(existing == null ? criteria : existing.and(criteria));
        }
        return selectQuery;
    }

    private static String value(Hashtable<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    private static Criteria and(Criteria criteria, Criteria added) {
        return criteria == null ? added : criteria.and(added);
    }
}
