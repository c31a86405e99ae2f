/*
 * Narrows the query behind a view of package download statuses before the base view action runs.
 * setCriteria reads two request parameters. A collectionID other than -1 rewrites the condition of
 * the CfgDataToCollection join so that it ties to that collection. downloadStatusId picks the
 * STATUS_ID filter; without it, a default pair of statuses is used. The query is then made
 * distinct, its SQL is logged, and super.setCriteria receives the already modified query.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.onpremise.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchConfigDepDloadStatusTRAction extends DCViewRetrieverAction
{
    private final static Logger OUT = Logger.getLogger("PatchConfigDepDloadStatusTRAction");

    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx)
    {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			Criteria criteria = null;
			String collectionIdStr = request.getParameter("collectionID");
			// A missing parameter and the value "-1" both mean no collection filter, so the joins
			// stay as they are.
			if (collectionIdStr != null && !collectionIdStr.equals("-1")) {
				Long collectionId = Long.parseLong(collectionIdStr);
				for (Join join : (List<Join>) selectQuery.getJoins()) {
					String table = join.getReferencedTableAlias();
					// The alias is matched case-insensitively, and the join's condition is
					// replaced outright. For example, collectionID=42 gives
					// Collection.COLLECTION_ID = CfgDataToCollection.COLLECTION_ID AND
					// Collection.COLLECTION_ID = 42.
					if (table.equalsIgnoreCase("CfgDataToCollection")) {
						Criteria joinCrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),
								Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL);
						Criteria collCrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId,
								QueryConstants.EQUAL);
						join.setCriteria(joinCrit.and(collCrit));
					}
				}
			}
			// The default filter keeps only rows whose STATUS_ID is one of these two fixed codes.
			Criteria statusCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), new int[]{223, 246}, QueryConstants.IN);
			String downloadStatus = request.getParameter("downloadStatusId");
			// A specific status replaces the default pair. For example, "246" gives STATUS_ID =
			// 246.
			if (downloadStatus != null && !"-1".equals(downloadStatus)) {
				statusCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), Integer.valueOf(downloadStatus), QueryConstants.EQUAL);
			}
			if (criteria != null) {
				criteria = criteria.and(statusCrit);
			} else {
				criteria = statusCrit;
			}
			if (criteria != null) {
				selectQuery.setCriteria(criteria);
			}
			selectQuery.setDistinct(true);
			// The SQL text is generated only for the log line. Generating it is what can throw the
			// caught QueryConstructionException.
			String sqlString = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			OUT.log(Level.INFO, "SQL Query " + sqlString);
		}   catch (QueryConstructionException ex) {
			OUT.log(Level.SEVERE, null, ex);
		}      
        // This runs after the try block, so the base class always sees the narrowed query, even
        // when SQL generation failed.
        super.setCriteria(selectQuery, viewCtx);
    }
    
}
