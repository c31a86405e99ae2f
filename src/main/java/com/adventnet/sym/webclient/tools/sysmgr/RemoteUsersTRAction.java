/*
 * Adds a RESOURCE_ID equality filter on ToolsRemoteUsers, taken from the resourceID request
 * parameter, to the remote users view's query, then lets the superclass continue.
 */
package com.adventnet.sym.webclient.tools.sysmgr;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import javax.servlet.http.HttpServletRequest;

public class RemoteUsersTRAction extends DCViewRetrieverAction{
    @Override
    public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx) {
    	HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        Criteria criteria = selectQuery.getCriteria();
		
		String resourceIdStr = request.getParameter("resourceID");
		Criteria resCri = null;
		if (resourceIdStr != null) {
			Long resourceId = Long.valueOf(resourceIdStr);
			
			// Only RemoteUsersView gets the filter; for any other view ID the query keeps its
			// criteria unchanged.
			if (viewName.equals("RemoteUsersView")) {
				resCri = new Criteria(Column.getColumn("ToolsRemoteUsers", "RESOURCE_ID"), resourceId,QueryConstants.EQUAL);
			}
			if (resCri != null) {
				criteria = (criteria != null) ? criteria.and(resCri) : resCri;
			}
			
		}
        // Criteria is written back only when some exists, so a query with no filters is left as it
        // was.
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
		super.setCriteria(selectQuery,viewCtx);
	}


}
