/*
 * Restricts the showPrinters view to the printers of one computer, named by the resourceID request
 * parameter, before the superclass runs the view query. When a user is logged in, setCriteria
 * first checks that the user manages that computer. If the check fails, or any exception is
 * raised, it hands a null query and a null context to the superclass instead of the filtered ones.
 */
package com.adventnet.sym.webclient.tools.printers;

import com.adventnet.client.view.web.ViewContext;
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

public class PrintersController extends DCViewRetrieverAction
{
    protected static Logger logger = Logger.getLogger("SystemManagerLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx) 
    {

        HttpServletRequest request =  viewCtx.getRequest();
        String viewName               =  viewCtx.getUniqueId();
        String resource               =  request.getParameter("resourceID");
        Criteria baseCriteria         = null;
        Criteria usercriteria         = null; 
        Long loginId                  = null;
        Long userID                   = null;
        boolean isUnAuthorizedRequest = false;
        try
        {

            userID = SyMUtil.getInstance().getLoggedInUserID();
            // With no logged-in user ID the ownership check is skipped and the filter is built as
            // usual.
            if(userID != null) {
                loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
                // Long.parseLong throws on a missing or non-numeric resourceID. That lands in the
                // catch block and nulls the query, so a logged-in user must send a numeric
                // resourceID.
                boolean isUserManagingComputer = SoMUserHandler.isUserManagingComputer(loginId,Long.parseLong(resource));
                if(!isUserManagingComputer){
                    logger.log(Level.INFO,"RemoteRegistryTRAction: isResourceManagedByTech failed, loginId {0} not managing resourceId {1}", new Object[]{loginId,resource});
                    isUnAuthorizedRequest = true;
                }
            }
            if(!isUnAuthorizedRequest) {
                if(viewName.equals("showPrinters"))
                {
                    baseCriteria  = selectQuery.getCriteria();
                    if(resource!=null)
                    {
                        // comparator 0: equal
                        usercriteria = new Criteria(Column.getColumn("CurrentPrintersList","RESOURCE_ID") ,new Long(resource) ,QueryConstants.EQUAL);
                    }
                    // The resource filter is ANDed onto whatever criteria the view already
                    // carries, so filters set earlier are kept. When there are none, it becomes
                    // the whole criteria.
                    if(baseCriteria!=null)
                    {
                        baseCriteria=baseCriteria.and(usercriteria);
                    }
                    else
                    {
                        baseCriteria = usercriteria;
                    }
                    selectQuery.setCriteria(baseCriteria);
                }
            } else {
                // Nulling the local parameters only changes what is handed to super.setCriteria
                // below; the caller's objects are untouched.
                selectQuery = null;
                viewCtx = null;
            }
        }
        catch(Exception e)
        {
            logger.info("Exception at printer controller"+e);
            selectQuery = null;
            viewCtx = null;
        }
        super.setCriteria(selectQuery,viewCtx);
    }
}
