/*
 * Narrows a table view's select query using request parameters before the parent view retriever
 * applies its own handling. An optional collectionId limits rows to one collection, and a
 * download-status filter is always added: a fixed pair of status IDs by default, or the single ID
 * from statusID. The two filters are ANDed, the query is made distinct, its SQL is logged, and
 * only then is the superclass called.
 */
package com.me.uems.patch_mgmt.deployment.test_group.onpremise.webclient;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TestGroupTRAction extends DMViewRetrieverAction {

    private static final Logger logger = Logger.getLogger(TestGroupTRAction.class.getName());

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        logger.log(Level.FINE, "Entered into TestGroupTRAction.setCriteria()");
        HttpServletRequest request = viewCtx.getRequest();
        SYMClientUtil.getLoginId(request);
        try {
            String collectionId = request.getParameter("collectionId");
            String viewName = viewCtx.getUniqueId();
            Criteria crit = null;
            Criteria statusCrit = null;
            logger.log(Level.INFO, "collectionId : " + collectionId);
            // Without collectionId the query is not narrowed by collection. A non-numeric value
            // throws, and the catch below rethrows it, so the view fails.
            if (collectionId != null) {
                long collID = Long.parseLong(collectionId);
                crit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), Long.valueOf(collID), QueryConstants.EQUAL);
            }
            // Default status filter: rows whose STATUS_ID is either of two fixed IDs, kept when
            // statusID is absent or equals -1.
            statusCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), new int[]{223, 246}, QueryConstants.IN);
            String downloadStatus = request.getParameter("statusID");
            // "-1" keeps the default pair; e.g. statusID=246 replaces it with STATUS_ID = 246,
            // while a non-integer value throws NumberFormatException and fails the view.
            if (downloadStatus != null && !"-1".equals(downloadStatus)) {
                int downloadStatusId = Integer.parseInt(downloadStatus);
                statusCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), Integer.valueOf(downloadStatusId), QueryConstants.EQUAL);
            }
            // The status criterion is never null, so the result is status alone or collection AND
            // status.
            crit = (crit == null) ? statusCrit : crit.and(statusCrit);
            selectQuery.setCriteria(crit);
            selectQuery.setDistinct(true);
            final RelationalAPI relapi = RelationalAPI.getInstance();
            // The rendered SQL string is used only for the log line that follows.
            String sQuery = relapi.getSelectSQL(selectQuery);
            logger.log(Level.WARNING, "Query  testing  for" + viewName + " ----- " + sQuery);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
            // The method declares no checked exceptions, so any failure is wrapped in an unchecked
            // one.
            throw new RuntimeException(ex);
        }
        // This runs only when the criteria above were set.
        super.setCriteria(selectQuery, viewCtx);
        logger.log(Level.FINE, "Finished TestGroupTRAction.setCriteria()");
    }

}
