/*
 * Restricts the remote-software view to one computer, chosen by the resourceID request parameter,
 * once the logged-in user is found to manage that computer. The resource filter is ANDed onto
 * whatever criteria the query already holds, and the superclass setCriteria always runs last.
 */
package com.adventnet.sym.webclient.tools.sysmgr;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import javax.servlet.http.HttpServletRequest;

public class RemoteSoftwareTRAction extends DCViewRetrieverAction{
    @Override
    public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx) {
    	HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        Criteria criteria = selectQuery.getCriteria();
		
		String resourceIdStr = request.getParameter("resourceID");
		Criteria resCri = null;

        Long loginId=null;
        boolean isUnAuthorizedRequest= false;
        // With no logged-in user ID the management check is skipped and the request is treated as
        // authorized.
        Long userID=SyMUtil.getInstance().getLoggedInUserID();
        if(userID != null){
            loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
            // Short-circuit: a missing resourceID counts as not managed, so a logged-in user
            // without that parameter is unauthorized; a non-numeric value makes parseLong throw
            // NumberFormatException out of this method.
            boolean isUserManagingComputer = resourceIdStr != null && SoMUserHandler.isUserManagingComputer(loginId, Long.parseLong(resourceIdStr));
            if(!isUserManagingComputer)                                
                isUnAuthorizedRequest= true;
        }
        if(!isUnAuthorizedRequest){
		if (resourceIdStr != null) {
			
			Long resourceId = Long.valueOf(resourceIdStr);
			
			// Only RemoteSoftwareView gets the resource filter; other views keep their existing
			// criteria.
			if (viewName.equals("RemoteSoftwareView")) {
				resCri = new Criteria(Column.getColumn("ToolsRemoteSoftware", "RESOURCE_ID"), resourceId,QueryConstants.EQUAL);
			}
			if (resCri != null) {
				criteria = (criteria != null) ? criteria.and(resCri) : resCri;
			}
			
		}
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        }else{
            // The user does not manage this computer
            selectQuery = null; 
            viewCtx = null;
        }
		super.setCriteria(selectQuery,viewCtx);
	}


}
