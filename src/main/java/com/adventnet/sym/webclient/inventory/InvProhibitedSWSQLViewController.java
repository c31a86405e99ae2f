/*
 * Supplies SQL fragments for three prohibited-software inventory views by overriding the base
 * retriever's per-variable lookup. For SCRITERIA it takes the base criteria string and builds a
 * Criteria from request parameters: software or resource ID, domain, architecture and approval
 * status. It adds a per-login restriction for users without the All_Managed_Computer role, and on
 * MSP a customer restriction. The Criteria's string form is then appended with " and ". For
 * ID_JOIN it returns an inner join on UserResourceMapping for those same users, giving the
 * LOGIN_ID condition a table to refer to. Any other view or variable gets the base value
 * unchanged.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvProhibitedSWSQLViewController extends DMSqlViewRetrieverAction {

	static String className = InvProhibitedSWSQLViewController.class.getName();
	static Logger logger = Logger.getLogger(className);

	@Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
		/** [1] Criteria built by the base retriever for this variable.
		 * If no other filters are applied, this is what gets returned.
		 */
		String scrit = super.getVariableValue(viewCtx, variableName);
		// The view id picks one of the three branches below; any other id skips them all and
		// returns the base value.
		String uniqueID = viewCtx.getUniqueId();
		HttpServletRequest request = viewCtx.getRequest();
		Long loginID = SYMClientUtil.getLoginId(request);
		logger.log(Level.INFO, "Inventory Management : ViewName : "+uniqueID);
		/** [2] Add the custom criteria required by each view
		 */
		if ("InvCompByProhbSWView".equals(uniqueID)){
			Criteria criteria=null;
			if(variableName.equals("SCRITERIA")){
				String swIDStr = viewCtx.getRequest().getParameter("softwareID");
				// new Long throws NumberFormatException on non-numeric text, and nothing here
				// catches it, so it leaves this method; without softwareID no software filter is
				// added.
				Long swID = (swIDStr != null) ? new Long(swIDStr) : null;
				if (swIDStr != null){
					criteria = new Criteria(Column.getColumn("InvComputerToManagedSWRel","MANAGED_SW_ID"),swID,QueryConstants.EQUAL);
				}
				String domain = viewCtx.getRequest().getParameter("domainFilter");
				// The value "all" (case-sensitive here) means no domain filter; other values are
				// encoded before being used as an equality value.
				if (domain != null && !("all").equals(domain)) {
					domain = DMIAMEncoder.encodeSQLForNonPatternContext(domain);
					if (criteria != null) {
						criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL));
					}
					else {
						criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
					}
				}
				// Users lacking the role only see rows mapped to their login, which needs the
				// UserResourceMapping join that ID_JOIN supplies for the same users.
				boolean val = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
				if(!val){
					if (criteria != null) {
						criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
					}
					else {
						criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
					}		
				}
				// Limit the view to the customers the user can access
				scrit = addCustomerCriteria(scrit);
				// Both must be non-null for the built criteria to be used; on MSP
				// addCustomerCriteria never returns null, so this only drops the criteria when not
				// on MSP and the base value is null.
				if (criteria != null && scrit != null) {
					// Example: base "A" on MSP with softwareID 5 gives "A and <customer limit> and
					// <criteria for MANAGED_SW_ID = 5>".
					scrit = scrit+" and "+criteria.toString();
				}
			} 
			// Role holders get an empty string, so no join is added and the query is not narrowed
			// by mapping rows.
			if (variableName.equals("ID_JOIN")) {
				String userJoin="";
				boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
				if (!isAdmin) {	
					userJoin = "inner join UserResourceMapping on ManagedComputer.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
				}
				return userJoin;
			}
		} else if ("InvCompByProhbSWDetailView".equals(uniqueID)){
			Criteria criteria=null;
			if(variableName.equals("SCRITERIA")){	
				String swIDStr = viewCtx.getRequest().getParameter("softwareID");
				Long swID = (swIDStr != null) ? new Long(swIDStr) : null;
				if (swIDStr != null){
					// Unlike the summary view, the software ID is matched on InvManagedSW rather
					// than the relation table.
					criteria = new Criteria(Column.getColumn("InvManagedSW","MANAGED_SW_ID"),swID,QueryConstants.EQUAL);
				}
				String architecture = viewCtx.getRequest().getParameter("architecture");
				if (architecture != null && !("all").equals(architecture)) {
					architecture = DMIAMEncoder.encodeSQLForNonPatternContext(architecture);
					if (criteria != null) {
						criteria = criteria.and(new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), architecture, QueryConstants.EQUAL));
					}
					else {
						criteria = new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), architecture, QueryConstants.EQUAL);
					}
				}
				// Limit the view to the customers the user can access
				scrit = addCustomerCriteria(scrit);
				// This view reads the domain from the "domain" parameter, not "domainFilter". The
				// customer limit goes into scrit before this, but the Criteria is appended last,
				// so the order of steps does not change the result.
				String domain = viewCtx.getRequest().getParameter("domain");
				if (domain != null && !("all").equals(domain)) {
					domain = DMIAMEncoder.encodeSQLForNonPatternContext(domain);
					if (criteria != null) {
						criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL));
					}
					else {
						criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
					}
				}
				boolean val = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
				if(!val){
					if (criteria != null) {
						criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
					}
					else {
						criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
					}		
				}
				if (criteria != null && scrit != null) {
					scrit = scrit+" and "+criteria.toString();
				}
			}
			if (variableName.equals("ID_JOIN")) {
				String userJoin="";
				boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
				if (!isAdmin) {	
					userJoin = "inner join UserResourceMapping on ManagedComputer.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
				}
				return userJoin;
			}			
		} else if("InvProhSWForCompDetail".equals(uniqueID)){
			if(variableName.equals("SCRITERIA")){
				Criteria criteria= null;
				String resIDStr = viewCtx.getRequest().getParameter("resID");
				Long resID = (resIDStr != null) ? new Long(resIDStr) : null;
				String approvalCondition=viewCtx.getRequest().getParameter("approvalStatus");
				if (resIDStr != null) {
					criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resID, QueryConstants.EQUAL);
					// The IS_USAGE_PROHIBITED = 2 condition is only added when resID is given;
					// without it the view is not restricted on that column.
					criteria=criteria.and(new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2), QueryConstants.EQUAL));
				}				
				String architecture = viewCtx.getRequest().getParameter("architecture");
				if (architecture != null && !("all").equals(architecture)) {
					architecture = DMIAMEncoder.encodeSQLForNonPatternContext(architecture);
					if (criteria != null) {
						criteria = criteria.and(new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), architecture, QueryConstants.EQUAL));
					}
					else {
						criteria = new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), architecture, QueryConstants.EQUAL);
					}
				}
				// Here "all" is compared ignoring case, unlike the domain and architecture checks.
				if(approvalCondition !=null && !approvalCondition.equalsIgnoreCase("all")){
					// The comparisons below run on the encoded value, so the keywords must survive
					// encoding as they are.
					approvalCondition = DMIAMEncoder.encodeSQLForNonPatternContext(approvalCondition);
					try{
						Criteria approvalCriteria=null;
						// "Not Requested" or "null" match rows with no APPROVAL_STATUS;
						// "Requested" or "notnull" match rows with one. Anything else is read as a
						// number against PSW_APPROVAL_STATUS, for example "3" gives
						// PSW_APPROVAL_STATUS = 3.
						if(approvalCondition.equalsIgnoreCase("Not Requested") || approvalCondition.equalsIgnoreCase("null")){
							approvalCriteria = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "APPROVAL_STATUS"), null, QueryConstants.EQUAL);
						}else if(approvalCondition.equalsIgnoreCase("Requested") || approvalCondition.equalsIgnoreCase("notnull")){
							approvalCriteria = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "APPROVAL_STATUS"), null, QueryConstants.NOT_EQUAL);
						} else{
							// Non-numeric text throws here. The catch below logs it and skips only
							// the approval filter; the resource and architecture filters built so
							// far are kept.
							int approvalStatusID = new Integer(approvalCondition);
							approvalCriteria = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"), approvalStatusID, QueryConstants.EQUAL);
						}
						if(criteria != null){
							criteria = criteria.and(approvalCriteria);
						}else{
							criteria = approvalCriteria;
						}
					}catch(Exception e){
						logger.log(Level.WARNING, "Inventory Management : Exception in Prohibited SW View Controller: ", e);
					}
				}
				// Same per-login restriction as the other views; it is applied even if the
				// approval filter failed.
				boolean val = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
				if(!val){
					if (criteria != null) {
						criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
					}
					else {
						criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
					}		
				}
				// Limit the view to the customers the user can access
				scrit = addCustomerCriteria(scrit);
				if (criteria != null && scrit != null) {
					scrit = scrit+" and "+criteria.toString();
				}
			}
			if (variableName.equals("ID_JOIN")) {
				String userJoin="";
				boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
				if (!isAdmin) {	
					userJoin = "inner join UserResourceMapping on ManagedComputer.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
				}
				return userJoin;
			}
		}
		logger.log(Level.INFO, "Inventory Management : Criteria for InvProhSWForCompDetail view is: "+scrit);
		return scrit;
	}

	/**
	 * On MSP, and-s the limit to the customers the user can access onto scrit (or returns the limit
	 * alone when scrit is null). Otherwise scrit is returned unchanged.
	 */
	private static String addCustomerCriteria(String scrit) {
		if( CustomerInfoUtil.getInstance().isMSP() ) {
			// The limit refers to Resource.CUSTOMER_ID, so every view using this helper must have
			// the Resource table in its query.
			final String customerCriteria = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Resource.CUSTOMER_ID");
			// Returning the limit alone when scrit is null keeps the result non-null, which lets
			// the caller still append its own criteria.
			if(scrit != null){
				return scrit+" and "+customerCriteria;
			}
			return customerCriteria;
		}
		return scrit;
	}

}
