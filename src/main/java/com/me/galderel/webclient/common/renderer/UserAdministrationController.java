/*
 * Narrows the user administration list query using request parameters, then hands it to the parent
 * view retriever. It starts from a base filter, ANDs in the query's existing criteria, and then
 * adds optional role, invalid-email and account-status filters. It also stores last-logon details
 * on the request and shows or hides the mail-server warning. Exceptions are logged, and the
 * parent's setCriteria still runs.
 */
package com.me.galderel.webclient.common.renderer;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.ems.onpremise.uac.core.UserManagementUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserAdministrationController extends DCViewRetrieverAction {

    private static String className = UserAdministrationController.class.getName();
    
	private static Logger logger = Logger.getLogger("UserManagementLogger");

    
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) 
    {
    	try
        {
    		HttpServletRequest request=viewCtx.getRequest();
           // The base filter keeps rows whose IntegratedApplicationUsers STATUS is null or 2, and
           // the query's own criteria are ANDed onto it.
           Criteria dcusercriteria = 	new Criteria(new Column("IntegratedApplicationUsers", "STATUS"), null, QueryConstants.EQUAL);
           Criteria sdphiddenCrit  = new Criteria(new Column("IntegratedApplicationUsers", "STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
           dcusercriteria= dcusercriteria.or(sdphiddenCrit);
           Criteria criteria=dcusercriteria.and(selectQuery.getCriteria());
        	
        	 request.setAttribute("UserLastLogon", ApiFactoryProvider.getDCUserHandler().userLastLogonDetails());
        	 
        	 // An absent or empty userRole adds no role filter. A non-numeric value makes
        	 // Long.valueOf throw, and the catch then skips every later filter and the message
        	 // toggle.
        	 String roleId = request.getParameter("userRole");
        	 if(roleId != null && !roleId.equals("")){
        	 	Criteria roleCriteria = null;
	        	Long role = Long.valueOf(roleId);
	        	// Only ids of zero or more build a role filter, and the comparison uses the
	        	// original string.
	        	if(role.longValue() >= 0){
	        		roleCriteria = new Criteria(Column.getColumn("UMRole", "UM_ROLE_ID"), (roleId), QueryConstants.EQUAL);
	        	}
	        	criteria =  (criteria != null) ? criteria.and(roleCriteria):roleCriteria;
        	 }
        	 String invalidEmail = DMIAMEncoder.encodeSQLForNonPatternContext(request.getParameter("invalidEmail"));
        	 // A missing status becomes -1, which fails the status >= 0 check below, so no status
        	 // filter is added.
        	 Integer status = (request.getParameter("status") != null) ? Integer.valueOf(request.getParameter("status")) : -1;
        	 if(invalidEmail != null && invalidEmail.equalsIgnoreCase(Boolean.TRUE.toString())){
        		 List<String> duplicateEmails = new UserManagementUtil().getDuplicateUserEmails();
        		 // An email counts as invalid when it is null, empty, or in the list from
        		 // getDuplicateUserEmails, with the three tests ORed together.
        		 Criteria invalidMailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, QueryConstants.EQUAL);
        		 invalidMailCriteria = invalidMailCriteria.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", QueryConstants.EQUAL));	//No I18N
        		 invalidMailCriteria = invalidMailCriteria.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), duplicateEmails.toArray(), QueryConstants.IN));
        		 criteria = (criteria != null) ? criteria.and(invalidMailCriteria) : invalidMailCriteria;
        	 }
        	 if(status >= 0){
        		 Criteria statusCriteria = new Criteria(Column.getColumn("AaaAccountStatusExtn", "STATUS"), status, QueryConstants.EQUAL);
        		 criteria = (criteria != null) ? criteria.and(statusCriteria) : statusCriteria;
        	 }
        	 // The criteria are applied only here, so an exception before this point leaves the
        	 // query's criteria unchanged.
        	 if(criteria != null){
					selectQuery.setCriteria(criteria);
        	 }
        	 if(!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()){
         		MessageProvider.getInstance().unhideMessage("USER_ADMIN_PAGE_MAIL_SERVER_NOT_CONFIGURED");
         		 }
         	 else{
         		MessageProvider.getInstance().hideMessage("USER_ADMIN_PAGE_MAIL_SERVER_NOT_CONFIGURED");
         	 }
         }
        catch (Exception e)
        {
        	logger.log(Level.SEVERE, className+":setCritetia:: Exception while setting Active Session Criteria.",e);
        }
     	// This runs even after an exception is caught, so the parent handles the query whether or
     	// not it was filtered.
     	super.setCriteria(selectQuery, viewCtx);
    }

}
