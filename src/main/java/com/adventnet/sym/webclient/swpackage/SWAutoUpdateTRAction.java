/*
 * Filters the package details view query before the inherited view retrieval runs. When the
 * request carries a software id, it selects the package state column and restricts rows to that
 * id, then excludes package state 2. Other views go to the parent unchanged.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SWAutoUpdateTRAction extends DCViewRetrieverAction {

	private static Logger SWAutoUpdateLog = Logger.getLogger("SWAutoUpdateLogger");

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		try {
			String viewName = viewCtx.getUniqueId();
			if (viewName.equalsIgnoreCase("PackageDetailsView")) {
				if (request.getParameter("SOFTWARE_ID") != null) {
					selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_STATE", "SWPackage.PACKAGE_STATE"));
					// A non-numeric id throws NumberFormatException, which is caught below, and
					// the state column added above stays on the query.
					long software_id = Long.parseLong(request.getParameter("SOFTWARE_ID"));
					// comparator 0: equal
					Criteria swCrit = new Criteria(Column.getColumn("PackageToSoftwareRel","SOFTWARE_ID"), software_id, QueryConstants.EQUAL);
					// Replaces any criteria the query already held instead of combining with them.
					selectQuery.setCriteria(swCrit);
				}
				// comparator 1: not equal, state 2 marks deleted packages
				Criteria notDeleted = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), 2, QueryConstants.NOT_EQUAL);
				selectQuery.setCriteria(selectQuery.getCriteria().and(notDeleted));
			}
		} catch (Exception ex) {
			SWAutoUpdateLog.log(Level.WARNING, "Exception Occured while setting criteria for auto update", ex);
		}
		// Runs on every path, even after a logged exception, so the parent always sees the query.
		super.setCriteria(selectQuery, viewCtx);
	}
}
