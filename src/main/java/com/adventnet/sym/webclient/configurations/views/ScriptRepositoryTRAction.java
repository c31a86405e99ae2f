/*
 * Narrows the script repository list query before it runs. Rows must be marked for all customers
 * or linked to the current customer id. When a platformID parameter is present, rows are further
 * limited to that OS platform. The combined criteria is set on the query before the parent's
 * setCriteria runs.
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ScriptRepositoryTRAction extends DCViewRetrieverAction {

    private Logger logger = Logger.getLogger(ScriptRepositoryTRAction.class.getName());

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        logger.log(Level.FINEST, "Comes inside setCriteria method");
        HttpServletRequest request = viewCtx.getRequest();
        Criteria criteria = selectQuery.getCriteria();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        CustomerInfoThreadLocal.getSummaryPage();
        // Customer scoping is ORed internally and then ANDed onto any criteria already on the
        // query, so existing filters still apply.
        Criteria allCustomerCriteria = new Criteria(new Column("ScriptRepo", "IS_FOR_ALL_CUSTOMERS"), true, QueryConstants.EQUAL);
        Criteria customerCriteria = new Criteria(new Column("ScriptRepoToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            if (criteria != null){
                criteria = criteria.and(allCustomerCriteria.or(customerCriteria));
            }	else{
                criteria = allCustomerCriteria.or(customerCriteria);
            }
        
        String platformID=request.getParameter("platformID");
        // A platformID that is absent, empty or "0" means all platforms. Any other value is parsed
        // as an int, and a non-numeric value throws NumberFormatException.
        if(platformID==null || platformID.equalsIgnoreCase("") || platformID.equalsIgnoreCase("0")){
        //both ways no criteria needs to be applied
        }
        else{
        Criteria platformCriteria = new Criteria(new Column("ScriptRepo","OS_PLATFORM"),Integer.parseInt(platformID), QueryConstants.EQUAL);
        if ( criteria != null){
            criteria = criteria.and(platformCriteria);
        } 
        else {
            criteria = platformCriteria;
        }
        }
        // The criteria must be stored before the parent call so that the parent works on the
        // combined filter.
        selectQuery.setCriteria(criteria);
        super.setCriteria(selectQuery, viewCtx);
    }
}
