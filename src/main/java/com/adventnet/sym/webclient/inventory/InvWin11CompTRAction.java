/*
 * Builds the query behind the Windows 11 compatibility report. fetchAndCacheSelectQuery takes the
 * inherited select query and adds the compatibility sub-query from InvDBUtil, the processor, TPM
 * and BIOS columns and the last logged-on user name. setCriteria then applies report filters taken
 * from the request before handing the query to the base class.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * used this class for Windows Compatibility Report
 */

public class InvWin11CompTRAction extends DCViewRetrieverAction {

    static String className = InvWin11CompTRAction.class.getName();
    static Logger logger = Logger.getLogger(className);

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        InvDBUtil.addWin11CompSubQuery(selectQuery);
        selectQuery.addSelectColumn(Column.getColumn("Processor", "HW_NAME", "Processor.HW_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Processor", "CLOCK_SPEED", "Processor.CLOCK_SPEED"));
        selectQuery.addSelectColumn(Column.getColumn("Processor", "NO_OF_CORES", "Processor.NO_OF_CORES"));
        selectQuery.addSelectColumn(Column.getColumn("TPM", "SPEC_VERSION", "TPM.SPEC_VERSION"));
        selectQuery.addSelectColumn(Column.getColumn("Bios", "FIRMWARE_TYPE", "Bios.FIRMWARE_TYPE"));
        SelectQuery selQuery = InvDBUtil.lastLogonUserQuery();
        // Last logon users come from a derived table that is left-joined on
        // InvComputer.COMPUTER_ID = RES_ID. Computers with no logon record therefore still appear,
        // with a null last_logon_user_name.
        DerivedTable derivedTable = new DerivedTable("lastlogontable", selQuery);
        selectQuery.addJoin(new Join(Table.getTable("InvComputer"), derivedTable, new String[]{"COMPUTER_ID"}, new String[]{"RES_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("lastlogontable", "last_logon_user_name", "last_logon_user_name"));

        return selectQuery;
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String domainName = request.getParameter("domain");
        String branchOffice = request.getParameter("branchOffice");
        String operatingSystem = request.getParameter("win11OSFilter");

        try {
            // Domain, branch office and OS filter are read straight from the request and turned
            // into a Criteria by InvDBUtil. That criteria is set on the query before
            // super.setCriteria runs.
            Criteria criteria = InvDBUtil.getWin11CompCriteria(domainName, branchOffice, operatingSystem);
            selectQuery.setCriteria(criteria);
            super.setCriteria(selectQuery, viewCtx);
            logger.log(Level.INFO, "Windows 11 Compatibility Report Query : {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
        } catch (QueryConstructionException e) {
            // QueryConstructionException is only logged, so the report continues with the query as
            // it stood when the failure occurred.
            logger.log(Level.WARNING, "Exception in setCriteria of InvWin11CompTraction", e);
        }

    }

}
