/*
 * Restricts the query behind the associated-templates view to the one package named by the
 * request's packageID parameter, then hands the query on to the parent view retriever. Users who
 * lack the Common_Write role but hold RESTRICT_USER_TASKS, and who have a known user ID, see only
 * rows mapped to their own user ID.
 */
package com.adventnet.sym.webclient.configurations.templates;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AssociatedTemplateViewController extends DCViewRetrieverAction {

	private Logger logger = Logger.getLogger(
										TemplateSqlViewController.class.getName());
    public void setCriteria (SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
		try {
            viewCtx.getUniqueId();
			Criteria criteria = selectQuery.getCriteria();
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			// A missing or non-numeric packageID makes parseLong throw, which the catch turns into
			// a RuntimeException; for example, "42" gives PACKAGE_ID = 42.
			long packageID = Long.parseLong(request.getParameter("packageID"));
			Criteria configCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
			if (!request.isUserInRole("Common_Write") && request.isUserInRole("RESTRICT_USER_TASKS") && userID != null) {
				configCri = configCri.and(new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL));
			}
            // The package filter is ANDed onto whatever criteria the query already carried, so
            // earlier filters stay in force.
            criteria = DBUtil.andCriteria(criteria, configCri);
            selectQuery.setDistinct(Boolean.TRUE);

	    if(criteria != null){                
			selectQuery.setCriteria(criteria);
	    }

        } catch(Exception ex) {
            logger.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
            throw new RuntimeException("Unable to set criteria for associated templates", ex);
        }

		// Runs only after the package and user filters have been set, so the parent retriever
		// receives the narrowed query.
		super.setCriteria(selectQuery, viewCtx);
    }
}
