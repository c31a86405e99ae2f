/*
 * Narrows the deployment package download status view by status, then runs the parent's criteria
 * handling. setCriteria reads the depPkgDwnloadStatus request parameter. A concrete value filters
 * PackageDownloadStatus.STATUS_ID to that single ID, while a missing, empty or "-1" value limits
 * it to a fixed set of four status IDs. The resulting SQL is logged.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * common class to fetch deployment package download status view
 *
 */
public class DepPackageDloadStatusTRAction extends DCViewRetrieverAction {

    private static final Logger OUT = Logger.getLogger("depPackageDloadStatusTRAction");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {

            HttpServletRequest request = viewCtx.getRequest();
            Criteria criteria = null;
            String statusID = request.getParameter("depPkgDwnloadStatus");
            if ((statusID != null) && (!statusID.equals("-1")) && (!statusID.equals(""))) {    //----Deployment Status
                // Non-numeric text makes parseInt throw NumberFormatException, which the
                // QueryConstructionException catch below does not handle, so it propagates.
                criteria = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), Integer.valueOf(
                        Integer.parseInt(statusID)), QueryConstants.EQUAL);

            } else {
                criteria = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), new Integer[]{222, 223, 246, 220}, QueryConstants.IN);
            }

            if (criteria != null) {
                // The query gets this criterion alone; nothing from its existing criteria is
                // combined in.
                selectQuery.setCriteria(criteria);
            }
            // The SQL is rendered only for logging; a construction failure is logged and the
            // method continues.
            String sqlString = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            OUT.log(Level.INFO, "SQL Query for deppacstatus " + sqlString);
        } catch (QueryConstructionException ex) {
            Logger.getLogger(ApplicablePatchesTRAction.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The parent's criteria handling runs even when SQL rendering failed.
        super.setCriteria(selectQuery, viewCtx);
    }
}
