/*
 * Supplies values for the named variables of an SQL-backed download-status view from the request,
 * and logs the final SQL text. collectionID becomes a parsed number or "0". SCRITERIA becomes a
 * STATUS_ID condition on alias psl when a download status is chosen. Every other variable keeps
 * the base controller's value.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.onpremise.webclient;

import com.adventnet.client.components.table.web.DCEmberSqlViewController;
import com.adventnet.client.view.web.ViewContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchConfigDownloadStatusController
        extends DCEmberSqlViewController {

    private static final Logger logger = Logger.getLogger(PatchConfigDownloadStatusController.class.getName());

    @Override
    public String getSQLString(ViewContext viewCtx)
            throws Exception {
        String sQuery = super.getSQLString(viewCtx);
        logger.log(Level.INFO, "PatchConfigDownloadStatusController Query  ---- " + sQuery);
        return sQuery;
    }

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        HttpServletRequest request = viewCtx.getRequest();
        String collectionID = request.getParameter("collectionID");
        // The base value is fetched first for every variable. It is returned whenever no branch
        // below applies, including SCRITERIA when no status is chosen.
        String crit = super.getVariableValue(viewCtx, variableName);
        if (variableName.equals("collectionID")) {
            if (collectionID != null && !collectionID.equals("-1")) {
                // Parsing and reprinting normalizes the number, so "0042" becomes "42";
                // non-numeric input throws NumberFormatException.
                Long collectionId = Long.parseLong(collectionID);
                return String.valueOf(collectionId);
            } else {
                return "0";
            }
        } else if (variableName.equals("SCRITERIA")) {
            String downloadStatus = request.getParameter("downloadStatusId");
            if(downloadStatus != null && !"-1".equals(downloadStatus)) {
                // downloadStatusId=5 yields "psl.STATUS_ID=5"; parseInt lets only an integer into
                // this SQL fragment and throws on anything else.
                return "psl.STATUS_ID="+Integer.parseInt(downloadStatus);
            }
        }
        return crit;
    }
}
