/*
 * Narrows the showRegistryView query of stored registry keys and values to one computer, all from
 * request parameters. It can also narrow to a key path, value-name and value-data substrings, and
 * a session. setCriteria first runs the same ownership check as the other view actions and builds
 * one Criteria for each parameter present. It ANDs them onto the query's existing criteria, logs
 * the resulting SQL at FINE level and then calls the superclass. An unauthorized request or an
 * exception inside the try block makes it pass a null query and context to the superclass.
 */
package com.adventnet.sym.webclient.tools.registry;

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

public class RemoteRegistryTRAction extends DCViewRetrieverAction
{
    private static Logger logger = Logger.getLogger("RemRegLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        
        HttpServletRequest request = viewCtx.getRequest();
        String viewName     = viewCtx.getUniqueId();
        Criteria resIDCrit  = null;
        Criteria regPathCrit  = null;
        Criteria valueNameCrit = null;
        Criteria valueDataCrit = null;
        Criteria sessionCrit = null;
        // Read before the try block, so this is the criteria the view arrived with, and every
        // added filter is chained onto it.
        Criteria criteria   = selectQuery.getCriteria();
        long resourceID     = -1;
        String strResourceID = null;
        String regPath = null;
        String valueName = null;
        String valueData = null;
        String sessionID = null;
        Long loginId=null;
        boolean isUnAuthorizedRequest = false;
        try
        {
            strResourceID = request.getParameter("resourceID");
            regPath = request.getParameter("regKeyPath");
            valueName = request.getParameter("valueName");
            valueData = request.getParameter("valueData");
            sessionID = request.getParameter("sessionID");

            // Ownership is checked only when a logged-in user ID exists. parseLong throws on a
            // null or non-numeric resourceID, and the catch block turns that into a null query.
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
                // Without resourceID no filter is added and the query keeps its original criteria.
                // This can only happen when no user is logged in, since the check above would have
                // thrown.
                if(strResourceID != null)
                {
                    resourceID = Long.parseLong(strResourceID);
                    // comparators: 0 equal, 12 contains
                    if(viewName.equalsIgnoreCase("showRegistryView"))
                    {
                        // Only the showRegistryView view gets a resource filter; for other view
                        // names resIDCrit stays null.
                        resIDCrit = new Criteria(Column.getColumn("RemoteRegistryKeyValue","RESOURCE_ID") ,resourceID ,QueryConstants.EQUAL);
                    }
                    if(criteria!=null)
                    {
                        criteria=criteria.and(resIDCrit);
                    }
                    if(regPath != null)
                    {
                        // The key path is compared with EQUAL, while value name and value data
                        // below use CONTAINS. So a valueName of "Run" matches any value name
                        // containing that text.
                        regPathCrit = new Criteria(Column.getColumn("RemoteRegistryKeyValue","KEY_PATH") ,regPath ,QueryConstants.EQUAL, false);
                    }
                    if(valueName != null)
                    {
                        valueNameCrit = new Criteria(Column.getColumn("RemoteRegistryKeyValue","VALUE_NAME") ,valueName ,QueryConstants.CONTAINS, false);
                    }
                    if(valueData != null)
                    {
                        valueDataCrit = new Criteria(Column.getColumn("RemoteRegistryKeyValue","VALUE_DATA") ,valueData ,QueryConstants.CONTAINS, false);
                    }
                    if(sessionID != null)
                    {
                        // A non-numeric sessionID throws here and ends in the catch block, which
                        // nulls the query.
                        sessionCrit = new Criteria(Column.getColumn("RemoteRegistryKeyValue","SESSION_ID") ,Long.parseLong(sessionID) ,QueryConstants.EQUAL);
                    }
                    // Each optional filter is ANDed in a fixed order: resource, key path, value
                    // name, value data, session.
                    if(criteria != null)
                    {
                        if(resIDCrit != null)
                        {
                            criteria = criteria.and(resIDCrit);
                        }
                        if(regPathCrit != null)
                        {
                            criteria = criteria.and(regPathCrit);
                        }
                        if(valueNameCrit != null)
                        {
                            criteria = criteria.and(valueNameCrit);
                        }
                        if(valueDataCrit != null)
                        {
                            criteria = criteria.and(valueDataCrit);
                        }
                        if(sessionCrit != null)
                        {
                            criteria = criteria.and(sessionCrit);
                        }
                    }
                    else
                    {
                        // With no starting criteria the chain is rooted at resIDCrit. When it is
                        // null (a view other than showRegistryView), the optional filters are not
                        // applied at all.
                        if(resIDCrit != null)
                        {
                            criteria = resIDCrit;
                            if(regPathCrit != null)
                            {
                                criteria = criteria.and(regPathCrit);
                            }
                            if(valueNameCrit != null)
                            {
                                criteria = criteria.and(valueNameCrit);
                            }
                            if(valueDataCrit != null)
                            {
                                criteria = criteria.and(valueDataCrit);
                            }
                            if(sessionCrit != null)
                            {
                                criteria = criteria.and(sessionCrit);
                            }
                        }
                    }
                }   
                // Left untouched when no criteria were built, so the query's own criteria stay as
                // they were.
                if(criteria != null) {
                    selectQuery.setCriteria(criteria);   
                }

                RelationalAPI relAPI = RelationalAPI.getInstance();
                // The SQL string is produced only for the FINE log. An exception from getSelectSQL
                // still nulls the query through the catch block.
                String query = relAPI.getSelectSQL(selectQuery);
                logger.log(Level.FINE, "Select Query in RemoteRegistryTRAction - {0}", query); 
            }  else {
                selectQuery = null;
                viewCtx = null;
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in RemoteRegistryTRAction - {0}", ex);
            selectQuery = null;
            viewCtx = null;
        }
            super.setCriteria(selectQuery, viewCtx);
    }
}
