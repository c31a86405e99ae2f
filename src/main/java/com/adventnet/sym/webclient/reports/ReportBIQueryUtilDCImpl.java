package com.adventnet.sym.webclient.reports;

import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.integration.ReportBIQueryUtil;
import com.me.devicemanagement.framework.webclient.reports.ReportBIUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Report BI query source for the "DC" product code; each table's select query comes from a no-arg
 * method on DCIntegReportsQuery found by name.
 */
public class ReportBIQueryUtilDCImpl implements ReportBIQueryUtil {

    protected static Logger out = Logger.getLogger(ReportBIQueryUtilDCImpl.class.getName());

    /**
     * Get instance of ReportBIQueryUtilDCImpl
     *
     * @return ReportBIQueryUtilDCImpl instance
     */
    
    public static ReportBIQueryUtilDCImpl getInstance() {              
        // Each call returns a new instance; nothing is cached.
        return new ReportBIQueryUtilDCImpl();
    }

    /**
     * Provide the respective class's product code for example 'MEMDM','DPMP'..etc
     *
     * @return the String representation of respective product code
     */
    @Override
    public String getProductCode() {
        return "DC";
    }

    /**
     * Get the corresponding Select Query object for the given table ID
     *
     * @param tableID table id which needs corresponding Select Query object
     * @return corresponding select query for the report base query details
     */
    @Override
    public SelectQuery getSelectQueryForReportBIQueryDetails(Long tableID) {
        return getSelectQueryForTableID(tableID);
    }

    /**
     * Get the corresponding Select Query object for the given table ID
     *
     * @param tableID table id which needs corresponding Select Query object
     * @return corresponding select query
     */
    public SelectQuery getSelectQueryForTableID(Long tableID) {
        SelectQuery selectQuery = null;
        String methodName = ReportBIUtil.getTableAliasProductForTableID(tableID);
        try {
            // A null or empty alias means the table has no query method, so null is returned
            // without any reflection.
            if (methodName == null || methodName.isEmpty()) {
                return selectQuery;
            }

            // For example, alias "Foo" resolves to getSltQryForFoo. getDeclaredMethod with no
            // parameter types matches only no-arg methods declared on DCIntegReportsQuery itself.
            // A missing method is logged in the catch below, and the result is null.
            methodName = "getSltQryFor" + methodName;
            Method objMethod = DCIntegReportsQuery.class.getDeclaredMethod(methodName);
            Object invokeObject = DCIntegReportsQuery.getInstance();
            selectQuery = (SelectQuery) objMethod.invoke(invokeObject);

            if (selectQuery == null) {
                out.log(Level.INFO, "getSltQryFor{0} invoked for the tableID {1}", new Object[]{methodName, tableID});
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while invoking Select Query method for an given table ID", ex);
        }
        return selectQuery;
    }
}
