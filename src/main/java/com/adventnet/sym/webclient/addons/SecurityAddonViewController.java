/*
 * Builds the row filter for this view's query. It always creates a filter on
 * ManagedComputer.MANAGED_STATUS equal to 61. Only for the "addonResourceView" view is that filter
 * set on the query, narrowed to the resources of the custom group named by the customGroup request
 * parameter. The superclass's setCriteria runs last on every path.
 */
package com.adventnet.sym.webclient.addons;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.server.addons.SecurityAddonHandler;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SecurityAddonViewController extends DCViewRetrieverAction {
	
	private static final String SOURCE_CLASS = "SecurityAddonViewController";
	private static final Logger LOGGER  = Logger.getLogger("SecurityAddonLogger");

	@SuppressWarnings("unchecked")
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		String sourceMethod ="setCriteria";
		HttpServletRequest request = viewCtx.getRequest();
		String cgID = request.getParameter("customGroup");
		String viewName = viewCtx.getUniqueId();
		Criteria criteria = null;
		try {
			// The status filter is created for every view id, but only the addonResourceView
			// branch and its catch path set it on the query.
			criteria = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
			if (viewName.equals("addonResourceView")) {
				// A null, empty or "all" (any case) customGroup skips the group filter, so every
				// computer with the matching status is listed.
				if (cgID != null && !cgID.isEmpty() && !cgID.equalsIgnoreCase("all")) {
					SecurityAddonHandler addonHandler = new SecurityAddonHandler();
					// A non-numeric customGroup throws here. The catch then applies only the
					// MANAGED_STATUS filter.
					criteria = criteria.and(new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), addonHandler.fetchResourcesForCG(Long.parseLong(cgID)).toArray(), QueryConstants.IN));
				}
				selectQuery.setCriteria(criteria);
			}
		} catch (Exception ee) {
			SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception while setting the criteria for the viewName: " + viewName, ee);
			// criteria is null here only if building the status filter itself failed. Otherwise
			// the status-only filter is still applied, so the view keeps at least that
			// restriction.
			if (viewName.equals("addonResourceView") && criteria != null) {
				selectQuery.setCriteria(criteria);
			}
		}
		// Called after any criteria set above, including when an exception was caught.
		super.setCriteria(selectQuery, viewCtx);
	}

}
