/*
 * Limits the showShares, showRemoteSessions and showSharedOpenFiles queries to one computer. It
 * adds an equality filter on the RESOURCE_ID column of the table behind the current view.
 * setCriteria performs the same ownership check as the printer and registry actions, logs the
 * generated SQL at FINE level and calls the superclass. An unauthorized request or an exception
 * inside the try block sends a null query and context instead.
 */
package com.adventnet.sym.webclient.tools.shares;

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

public class RemSharesSessionsTRAction extends DCViewRetrieverAction
{
    private static Logger logger = Logger.getLogger("SystemManagerLogger");
    
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        
        HttpServletRequest request = viewCtx.getRequest();
        String viewName     = viewCtx.getUniqueId();
        Criteria resIDCrit  = null;
        Criteria criteria   = selectQuery.getCriteria();
        long resourceID     = -1;
        String strResourceID = null;
        Long loginId=null;
        boolean isUnAuthorizedRequest = false;
        try
        {
            strResourceID = request.getParameter("resourceID");

            // The check runs only when a logged-in user ID exists. A null or non-numeric
            // resourceID then throws in parseLong and ends in the catch block.
            Long userID = SyMUtil.getInstance().getLoggedInUserID();
            if(userID != null) {
                loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
                boolean isUserManagingComputer = SoMUserHandler.isUserManagingComputer(loginId,Long.parseLong(strResourceID));
                if(!isUserManagingComputer){
                    logger.log(Level.INFO,"RemoteRegistryTRAction: isResourceManagedByTech failed, loginId {0} not managing resourceId {1}", new Object[]{loginId,strResourceID});
                    isUnAuthorizedRequest = true;
                }
            }
            
            if(!isUnAuthorizedRequest) {
                if(strResourceID!=null)
                {
                    resourceID = Long.parseLong(strResourceID);                
                    // comparator 0: equal
                    if(viewName.equals("showShares"))
                    {
                        resIDCrit = new Criteria(Column.getColumn("RemoteSharesList","RESOURCE_ID") ,resourceID ,QueryConstants.EQUAL);
                    }
                    if(viewName.equals("showRemoteSessions"))
                    {
                        resIDCrit = new Criteria(Column.getColumn("RemoteSessions","RESOURCE_ID") ,resourceID ,QueryConstants.EQUAL);
                    }
                    if(viewName.equals("showSharedOpenFiles"))
                    {
                        resIDCrit = new Criteria(Column.getColumn("SharedFilesOpenList","RESOURCE_ID") ,resourceID ,QueryConstants.EQUAL);
                    }
                }
                // Both branches set the criteria on the query. When the original criteria were
                // null and no view matched, setCriteria receives null.
                if(criteria!=null)
                {
                    criteria=criteria.and(resIDCrit);
                    selectQuery.setCriteria(criteria);
                }
                else
                {
                    criteria = resIDCrit;
                    selectQuery.setCriteria(criteria);
                }
                RelationalAPI relAPI = RelationalAPI.getInstance();
                // The SQL is built only for the FINE log line; a failure here still routes through
                // the catch block.
                String query = relAPI.getSelectSQL(selectQuery);
                logger.log(Level.FINE, "Select Query in RemSharesSessionsTRAction - {0}", query);
            }  else {
                // Only the local references are nulled. super.setCriteria below receives the
                // nulls, and the caller's query is not modified.
                selectQuery = null;
                viewCtx = null;
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in RemSharesSessionsTRAction - {0}", ex);
            selectQuery = null;
            viewCtx = null;
        }
            super.setCriteria(selectQuery, viewCtx);
    }
}
