/*
 * Narrows the group member view's query to one computer's membership in one group, after checking
 * that the logged-in user manages that computer. The request's resourceID and groupID parameters
 * feed both the permission check and the criteria on CurrentGroupMemberList. The resulting query
 * is handed to the superclass setCriteria, or nulls are handed over when the check or anything
 * else fails.
 */
package com.adventnet.sym.webclient.tools.groups;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class GroupMemberController extends DCViewRetrieverAction{
	protected static Logger logger = Logger.getLogger("SystemManagerLogger");
	
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        String resource = request.getParameter("resourceID");
        String groupID = request.getParameter("groupID");
        Criteria baseCriteria = null;
        Long loginId = null;
        boolean isUnAuthorizedRequest = false;
        boolean isUserManagingComputer;
        try{
            // When no user ID is returned, the permission check is skipped entirely and the
            // request is treated as authorized.
            Long userID = SyMUtil.getInstance().getLoggedInUserID();
            if (userID != null) {
                loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
                // Long.parseLong throws on a missing or non-numeric resourceID, which lands in the
                // catch below rather than reaching the criteria code.
                isUserManagingComputer = SoMUserHandler.isUserManagingComputer(loginId, Long.parseLong(resource));
                if (!isUserManagingComputer) {
                    logger.log(Level.INFO, "RemoteRegistryTRAction: isResourceManagedByTech failed, loginId {0} not managing resourceId {1}", new Object[]{loginId, resource });
                    isUnAuthorizedRequest = true;
                }
            }
            if (!isUnAuthorizedRequest) {
                // Only the showGroupMember view is filtered here; any other view reaches the
                // superclass with its query unchanged.
                if(viewName!=null && viewName.equals("showGroupMember"))
                {
                    if(resource!=null && groupID !=null){
                        baseCriteria = selectQuery.getCriteria();
                        Criteria usercriteria = null;
                        Criteria usercriteria1 = null;	
                        usercriteria = new Criteria(Column.getColumn("CurrentGroupMemberList", "RESOURCE_ID"),new Long(resource),QueryConstants.EQUAL);
                        usercriteria1 = new Criteria(Column.getColumn("CurrentGroupMemberList", "GROUP_ID"),new Long(groupID),QueryConstants.EQUAL);
                        // ANDing onto an existing criteria keeps whatever filter the view already
                        // had, so the result holds only rows matching both the old filter and this
                        // resource and group.
                        if(baseCriteria != null){
                            baseCriteria =  baseCriteria.and(usercriteria);
                            baseCriteria =  baseCriteria.and(usercriteria1);

                        }
                        else
                        {
                            baseCriteria = usercriteria.and(usercriteria1);

                        }          
                        selectQuery.setCriteria(baseCriteria);
                    }
                    else
                    {
                        // With either parameter missing, GROUP_ID = -1 is set as the whole
                        // criteria, replacing any existing one.
                        selectQuery.setCriteria(new Criteria(Column.getColumn("CurrentGroupMemberList", "GROUP_ID"),new Long("-1"),QueryConstants.EQUAL));
                    }
                }
            } else {
                // Nulling these locals only changes what is passed to super.setCriteria below; the
                // caller's query and context objects are left as they were.
                selectQuery = null;
                viewCtx = null;
            }
        }


        catch(Exception e){
            logger.info("Exception at group member controller" + e);
            selectQuery = null;
            viewCtx = null;
        }
        super.setCriteria(selectQuery, viewCtx);
    }

}
