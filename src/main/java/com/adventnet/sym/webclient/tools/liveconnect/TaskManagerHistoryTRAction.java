/*
 * Narrows the rows of the SystemManagerExportHistory view before the superclass retrieves them.
 * setCriteria reads resourceID, toolName and sessionID from the request and turns each one that is
 * present into an equality filter on its column. These filters are ANDed onto any criteria the
 * query already carries. Users holding neither the Tools_Admin nor the Tools_Common_Admin role are
 * also limited to rows whose DC_USER_NAME is their own login name, both on the normal path and
 * after a failure. The adjusted query is then passed on to the superclass.
 */
package com.adventnet.sym.webclient.tools.liveconnect;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import com.me.devicemanagement.framework.server.util.DBUtil;

public class TaskManagerHistoryTRAction extends DCViewRetrieverAction
{

    private static Logger logger = Logger.getLogger("SystemManagerLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        Criteria resIDCrit = null;
        Criteria  toolNameCrit  = null;
        Criteria  sessionCrit  = null;
        Criteria criteria = selectQuery.getCriteria();
        long resourceID = -1L;
        String strResourceID = null;
        String toolName = null;
        String sessionID = null;


        try
        {
            strResourceID = request.getParameter("resourceID");
            sessionID = request.getParameter("sessionID");
            toolName = request.getParameter("toolName");
            // The tool-name and session filters are built only inside this block, so they are
            // ignored unless resourceID is also sent. Long.parseLong throws on a non-numeric
            // value, which sends control to the catch block.
            if (strResourceID != null)
            {
                resourceID = Long.parseLong(strResourceID);
                // The resource filter is built only for the SystemManagerHistory view; any other
                // view ID leaves resIDCrit null.
                if (viewName.equalsIgnoreCase("SystemManagerHistory"))
                {
                    resIDCrit = new Criteria(Column.getColumn("SystemManagerExportHistory", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                }
		if(criteria!=null)
		{
			criteria= criteria.and(resIDCrit);
		}		
                if(toolName != null)
                {
                    toolNameCrit  = new Criteria(Column.getColumn("SystemManagerExportHistory","TOOL_NAME"),toolName,QueryConstants.EQUAL, false);
                }
                if(sessionID != null)
                {
                    sessionCrit  = new Criteria(Column.getColumn("SystemManagerExportHistory","SESSION_ID"),Long.parseLong(sessionID),QueryConstants.EQUAL);
                }		
                if(criteria!=null)
                {
                    if(resIDCrit!=null)
                    {
                        criteria= criteria.and(resIDCrit);
                    }
                    if(toolNameCrit!=null)
                    {
                        criteria=criteria.and(toolNameCrit);
                    }
                    if(sessionCrit!=null)
                    {
                        criteria=criteria.and(sessionCrit);
                    }
                }
                else
                {
                    // With no prior criteria, the resource filter becomes the base, and the tool
                    // and session filters are attached only when it exists. Example: view
                    // SystemManagerHistory, resourceID=101, toolName=X and sessionID=5 give
                    // RESOURCE_ID = 101 AND TOOL_NAME = X AND SESSION_ID = 5.
                    if(resIDCrit!=null)
                    {
                        criteria = resIDCrit;
                        if(toolNameCrit!=null)
                        {
                            criteria=criteria.and(toolNameCrit);

                        }
                        if(sessionCrit!=null)
                            criteria=criteria.and(sessionCrit);
                    }
                }
            }
            // Users holding neither tools role may see only their own export rows, matched by
            // their principal name against DC_USER_NAME.
            if(!request.isUserInRole("Tools_Admin") && !request.isUserInRole("Tools_Common_Admin"))
            {
                String userName = request.getUserPrincipal().getName();
                Criteria userCrit = new Criteria(Column.getColumn("SystemManagerExportHistory", "DC_USER_NAME"),  userName, QueryConstants.EQUAL, false);
                // If no earlier filter was set, the user filter alone becomes the criteria.
                criteria = (criteria == null) ? userCrit : criteria.and(userCrit);
            }            
            if (criteria != null)
            {
                selectQuery.setCriteria(criteria);
            }
            // The SQL text is rendered only so that it can be logged at FINE level.
            String query = (RelationalAPI.getInstance()).getSelectSQL(selectQuery);
            logger.log(Level.FINE, "Select Query in TaskManagerHistoryTRAction - {0}", query);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in TaskManagerHistoryTRAction  - {0}",ex);
            // Whatever failed, the per-user restriction is still joined to the query's current
            // criteria with DBUtil.andCriteria, so a bad parameter still leaves non-admins limited
            // to their own rows.
            if(!request.isUserInRole("Tools_Admin") && !request.isUserInRole("Tools_Common_Admin"))
            {
                Criteria userCrit = new Criteria(Column.getColumn("SystemManagerExportHistory", "DC_USER_NAME"), request.getUserPrincipal().getName(), QueryConstants.EQUAL, false);
                selectQuery.setCriteria(DBUtil.andCriteria(selectQuery.getCriteria(), userCrit));
            }
        }

        // Reached on both the normal and the failure path, after the criteria have been set.
        super.setCriteria(selectQuery, viewCtx);
    }
}
