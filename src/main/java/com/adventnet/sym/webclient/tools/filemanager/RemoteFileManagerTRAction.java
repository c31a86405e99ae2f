/*
 * Narrows the query behind the remote file-list views to rows for a resource the logged-in user
 * manages. setCriteria first checks that the user manages the requested resourceID. For the
 * "showFilesList" view it then adds RESOURCE_ID and optional SESSION_ID equality filters, ANDed
 * onto any criteria the query already has. Whenever a resourceID is given, it also excludes "."
 * and "..". Unauthorized or failing requests pass a null query and context to the superclass.
 */
package com.adventnet.sym.webclient.tools.filemanager;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RemoteFileManagerTRAction extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger("RemoteFileManagerLogger");

	/**
	 * setCriteria
	 * to check whether user is authorized user
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		String viewName = viewCtx.getUniqueId();
		Criteria resIDCrit = null;
		Criteria criteria = selectQuery.getCriteria();
		long resourceID = -1;
		long sessionIDL = -1;
		String strResourceID = null;
		String sessionID = null;

		try {
			strResourceID = request.getParameter("resourceID");
			sessionID = request.getParameter("sessionID");

			Long userID = SyMUtil.getInstance().getLoggedInUserID();
			boolean isAuthorizedRequest = false;
			if (userID != null) {
				Long loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
				// Authorization requires a logged-in user who manages the requested resource. A
				// missing or non-numeric resourceID throws here; the exception is logged, and the
				// superclass receives a null query and null context.
				isAuthorizedRequest = SoMUserHandler.isUserManagingComputer(loginId, Long.parseLong(strResourceID));			
			}

			// A request with no logged-in user also lands here, since the flag stays false.
			if (!isAuthorizedRequest) {
				logger.log(Level.INFO, "RemoteFileManagerTRAction : Unauthorized Request for resourceId - {0} userId -{1}.", new Object[] { strResourceID, userID });
				selectQuery = null;
				viewCtx = null;
				super.setCriteria(selectQuery, viewCtx);
				return;
			}

			// Once authorization has passed, the resourceID parsed above is always non-null, so
			// this branch always runs for authorized requests.
			if (strResourceID != null) {
				resourceID = Long.parseLong(strResourceID);

				// Only the "showFilesList" view is filtered by resource; other views get only the
				// directory-entry exclusion below.
				if (viewName.equalsIgnoreCase("showFilesList")) {
					resIDCrit = new Criteria(Column.getColumn("RemoteFileDetails", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
				}

				// SESSION_ID narrows the result only when the resource filter exists. A
				// non-numeric sessionID throws, and the catch block then nulls the query.
				if (sessionID != null && resIDCrit != null) {
					sessionIDL = Long.parseLong(sessionID);
					Criteria sessCrit = new Criteria(Column.getColumn("RemoteFileDetails", "SESSION_ID"), sessionIDL, QueryConstants.EQUAL);

					resIDCrit = resIDCrit.and(sessCrit);
				}

				// Existing query criteria are kept and ANDed with the resource filter; when there
				// are none, the resource filter becomes the whole criteria.
				if (criteria != null) {
					if (resIDCrit != null) {
						criteria = criteria.and(resIDCrit);

					}
				} else if (resIDCrit != null) {
					criteria = resIDCrit;
				}

				// exclude the "." and ".." directory entries
				Criteria restrictFileCrit = new Criteria(Column.getColumn("RemoteFileDetails", "FILE_NAME"), "..", QueryConstants.NOT_EQUAL);
				restrictFileCrit = restrictFileCrit.and(new Criteria(Column.getColumn("RemoteFileDetails", "FILE_NAME"), ".", QueryConstants.NOT_EQUAL));

				criteria = (criteria != null) ? criteria.and(restrictFileCrit) : restrictFileCrit;
			}

			if(criteria != null) {
				selectQuery.setCriteria(criteria);
			}

			// The SQL text is built only for FINE logging, but a failure here still sends the
			// request down the exception path.
			String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			logger.log(Level.FINE, "RemoteFileManagerTRAction ::{0} ", query);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while loading Remote File Manager View {0} ", ex);
			selectQuery = null;
			viewCtx = null;
		}
		// After an exception, the superclass receives the nulled query and context set in the
		// catch block.
		super.setCriteria(selectQuery, viewCtx);
	}

}
