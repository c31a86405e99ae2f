/*
 * Answers per-resource questions about the CurrentProcessesList and CurrentServicesList tables. It
 * reports whether a resource has rows in both tables, looks up one process or service name by its
 * id, and lists the distinct user names of a resource's processes. Callers reach a shared instance
 * through getInstance, which creates it on first use; the instance holds only a logger. Each
 * method catches and logs its own exceptions, so a failure comes back as false, null or a partly
 * filled list rather than as a thrown error.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolsAPIUtil
{
    /**
     * Shared instance handed out by getInstance; it stays null until getInstance is first called.
     */
    private static ToolsAPIUtil sysUtil;
    private Logger logger;

    public ToolsAPIUtil() {
        logger = Logger.getLogger("ToolsAPILogger");
    }

    public static ToolsAPIUtil getInstance() {
        if (ToolsAPIUtil.sysUtil == null) {
            ToolsAPIUtil.sysUtil = new ToolsAPIUtil();
        }
        return ToolsAPIUtil.sysUtil;
    }

    /**
     * Counts the resource's rows in each table and returns true only when both counts are
     * non-zero; for example, 12 processes and 0 services gives false. resId is compared as given
     * against RESOURCE_ID in both tables.
     */
    public boolean checkTablesForData(final String resId) {
        this.logger.log(Level.INFO, "Entered checkTablesForData method");
        final Criteria procCrt = new Criteria(Column.getColumn("CurrentProcessesList", "RESOURCE_ID"), (Object)resId, QueryConstants.EQUAL);
        final Criteria servCrt = new Criteria(Column.getColumn("CurrentServicesList", "RESOURCE_ID"), (Object)resId, QueryConstants.EQUAL);
        int procRw = 0;
        int servRw = 0;
        try {
            procRw = DBUtil.getRecordCount("CurrentProcessesList", "PROCESS_ID", procCrt);
            servRw = DBUtil.getRecordCount("CurrentServicesList", "REMOTE_SERVICE_ID", servCrt);
        }
        catch (Exception ex) {
            // If the first count succeeds and the second throws, procRw keeps its value and servRw
            // stays 0, so the result is false.
            this.logger.log(Level.SEVERE, "Exception while fetching the records count : {0}", ex);
        }
        boolean status = false;
        if (procRw != 0 && servRw != 0) {
            status = true;
        }
        return status;
    }

    /**
     * Selects the CurrentProcessesList rows matching both the process id and the resource id, then
     * reads PROCESS_NAME from the row that getRow returns. If any step throws, the exception is
     * logged and null is returned.
     */
    public String getProcessName(final Long procId, final Long resId) {
        this.logger.log(Level.INFO, "Entered into getProcessName method");
        String procName = null;
        Row row = null;
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(new Table("CurrentProcessesList"));
            query.addSelectColumn(new Column("CurrentProcessesList", "*"));
            final Criteria procCrt = new Criteria(Column.getColumn("CurrentProcessesList", "PROCESS_ID"), (Object)procId, QueryConstants.EQUAL);
            final Criteria resCrt = new Criteria(Column.getColumn("CurrentProcessesList", "RESOURCE_ID"), (Object)resId, QueryConstants.EQUAL);
            query.setCriteria(procCrt.and(resCrt));
            final DataObject dobj = SyMUtil.getPersistence().get(query);
            row = dobj.getRow("CurrentProcessesList");
            procName = (String)row.get("PROCESS_NAME");
        }
        catch (Exception exp) {
            this.logger.log(Level.SEVERE, "Exception while fetching the process name : {0}", exp);
        }
        return procName;
    }

    /**
     * Same lookup as getProcessName, but against CurrentServicesList: it matches REMOTE_SERVICE_ID
     * and RESOURCE_ID and returns SERVICE_NAME, or null after a logged exception.
     */
    public String getServiceName(final Long servId, final Long resId) {
        this.logger.log(Level.INFO, "Entered getServiceName method");
        String sername = null;
        Row row = null;
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(new Table("CurrentServicesList"));
            query.addSelectColumn(new Column("CurrentServicesList", "*"));
            final Criteria servCrt = new Criteria(Column.getColumn("CurrentServicesList", "REMOTE_SERVICE_ID"), (Object)servId, QueryConstants.EQUAL);
            final Criteria resCrt = new Criteria(Column.getColumn("CurrentServicesList", "RESOURCE_ID"), (Object)resId, QueryConstants.EQUAL);
            query.setCriteria(servCrt.and(resCrt));
            final DataObject dobj = SyMUtil.getPersistence().get(query);
            row = dobj.getRow("CurrentServicesList");
            sername = (String)row.get("SERVICE_NAME");
        }
        catch (Exception exp) {
            this.logger.log(Level.SEVERE, "Exception while fetching the service name : {0}", exp);
        }
        return sername;
    }

    /**
     * Runs a DISTINCT query on USER_NAME for the resource directly through RelationalAPI, so each
     * user appears once and null names are skipped. The list is created before the query runs, so
     * a resource with no processes yields an empty list, and a failure partway through reading
     * returns the names gathered so far.
     */
    public ArrayList<String> getProcessUsers(final String resId) {
        this.logger.log(Level.INFO, "Entered getProcessUsers method");
        Connection con = null;
        DataSet ds = null;
        ArrayList<String> userNames = null;
        try {
            (userNames = new ArrayList<String>()).clear();
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(new Table("CurrentProcessesList"));
            final Column userCol = Column.getColumn("CurrentProcessesList", "USER_NAME").distinct();
            query.addSelectColumn(userCol);
            final Criteria resCrt = new Criteria(Column.getColumn("CurrentProcessesList", "RESOURCE_ID"), (Object)resId, QueryConstants.EQUAL);
            query.setCriteria(resCrt);
            final RelationalAPI relapi = RelationalAPI.getInstance();
            con = relapi.getConnection();
            ds = relapi.executeQuery(query, con);
            while (ds.next()) {
                // Column 1 is the only selected column, USER_NAME.
                final Object userName = ds.getValue(1);
                if (userName != null) {
                    userNames.add(String.valueOf(userName));
                }
            }
        }
        catch (Exception exp) {
            this.logger.log(Level.SEVERE, "Exception while fetching the user names : {0}", exp);
        }
        finally {
            // The data set is closed before the connection it was read through. Close errors are
            // ignored so that the list is still returned.
            if (ds != null) {
                try {
                    ds.close();
                }
                catch (SQLException ex) {}
            }
            if (con != null) {
                try {
                    con.close();
                }
                catch (SQLException ex2) {}
            }
        }
        return userNames;
    }
}
