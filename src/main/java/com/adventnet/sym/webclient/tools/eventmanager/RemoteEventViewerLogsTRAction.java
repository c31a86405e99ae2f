/*
 * Restricts the remote event log query to a computer the logged-in user manages. setCriteria reads
 * resourceID, sessionID, pageIndex and logType from the request and checks through SoMUserHandler
 * that the user's login manages that resource. It then ANDs the resource, session, page-index and
 * log-type conditions onto any criteria already on the query before handing the query to the
 * parent. When the check fails, the parent receives a null query and a null view context instead.
 */
package com.adventnet.sym.webclient.tools.eventmanager;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RemoteEventViewerLogsTRAction extends DCViewRetrieverAction {

  private static Logger logger = Logger.getLogger("RemoteEventViewerLogger");

  @Override
  public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
    HttpServletRequest request = viewCtx.getRequest();

    String viewName = viewCtx.getUniqueId();
    Criteria resIDCrit = null;
    Criteria sessCrit = null;
    Criteria logTypeCrit = null;
    Criteria pageIndexCrit = null;
    Criteria criteria = selectQuery.getCriteria();

    long resourceID = -1;
    long sessionIDL = -1;
    String startupType = null;
    String strResourceID = null;
    String strStatus = null;
    String userName = null;
    String sessionID = null;
    String logType=null;
    String pageIndex=null;
    Long loginId = null;
    boolean isUnAuthorizedRequest = false;
    try {
      strResourceID = request.getParameter("resourceID");
      strStatus = request.getParameter("status");
      logType = request.getParameter("logType");
      sessionID = request.getParameter("sessionID");
      pageIndex = request.getParameter("pageIndex");

      Long userID = SyMUtil.getInstance().getLoggedInUserID();
      // Without a logged-in user id, the ownership check is skipped and the request counts as
      // authorized.
      if (userID != null) {
        loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
        // A missing resourceID also fails the check, so a signed-in user must always name a
        // resource they manage.
        boolean isUserManagingComputer = strResourceID != null && SoMUserHandler.isUserManagingComputer(loginId, Long.parseLong(strResourceID));
        if (!isUserManagingComputer) {
          logger.log(Level.INFO, "RemoteRegistryTRAction: isResourceManagedByTech failed, loginId {0} not managing resourceId {1}", new Object[] {loginId, strResourceID});
          isUnAuthorizedRequest = true;
        }
      }

      if (!isUnAuthorizedRequest) {
        if (strResourceID != null) {
          resourceID = Long.parseLong(strResourceID);
          // The resource condition is built only for the showRemoteEventLogs view. The session and
          // page-index conditions depend on it, so other views get neither.
          if (viewName.equalsIgnoreCase("showRemoteEventLogs")) {
            resIDCrit = new Criteria(Column.getColumn("RemoteEventLogs", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
          }
          if (sessionID != null && resIDCrit != null) {
            sessionIDL = Long.parseLong(sessionID);
            sessCrit = new Criteria(Column.getColumn("RemoteEventLogs", "SESSION_ID"), sessionIDL, QueryConstants.EQUAL);
            resIDCrit = resIDCrit.and(sessCrit);
          }
          if(pageIndex!=null && resIDCrit!=null){
          // The trailing underscore makes the prefix match exact. For example, page "3" becomes
          // "3_", which matches "3_..." but not "30_...".
          pageIndex=pageIndex+"_";
          pageIndexCrit= new Criteria(Column.getColumn("RemoteEventLogs","INDEX_ID"), pageIndex, QueryConstants.STARTS_WITH);
          resIDCrit = resIDCrit.and(pageIndexCrit);
          }
          // The log-type condition is added only inside the resourceID branch, so it is ignored
          // when no resource is given.
          if (logType != null) {
          	logTypeCrit = new Criteria(Column.getColumn("RemoteEventLogs", "LOG_TYPE"), logType, QueryConstants.EQUAL, false);
          }
          // New conditions are ANDed onto any criteria the view already defined rather than
          // replacing them.
          if (criteria != null) {
            if (resIDCrit != null) {
              criteria = criteria.and(resIDCrit);
            }
            if(logTypeCrit !=null){
            	criteria = criteria.and(logTypeCrit);
            }
          } else {
          if (resIDCrit != null) {
            criteria = resIDCrit;
              if (logTypeCrit != null) {
              	criteria = criteria.and(logTypeCrit);
              }
          } else if (logTypeCrit != null) {
          	criteria = logTypeCrit;
          }
      }
        }
        if (criteria != null) {
          selectQuery.setCriteria(criteria);
        }
        // The generated SQL is used only for fine-level logging.
        String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
        logger.log(Level.FINE, "Select Query in RemoteEventViewerLogsTRAction ::{0} ", query);
      }else{
        selectQuery = null;
        viewCtx = null;
      }

    } catch (QueryConstructionException ex) {
      Logger.getLogger(RemoteEventViewerLogsTRAction.class.getName()).log(Level.SEVERE, null, ex);
    }
    super.setCriteria(selectQuery, viewCtx);
  }

}
