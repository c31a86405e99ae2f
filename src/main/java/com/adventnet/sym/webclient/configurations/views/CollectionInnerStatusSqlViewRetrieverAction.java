/*
 * Builds SQL criteria for a group of report views by overriding the variable lookup of a SQL view
 * retriever. For SCRITERIA it picks a branch by the view's unique id and turns request parameters
 * (status, collectionID, resourceID, domainName, cgId, PERIOD) into conditions joined with " and
 * ". It then appends the customer condition and the parent's own value. For TECH_JOIN it returns
 * the UserResourceMapping join that the non-admin urm.LOGIN_ID condition in SCRITERIA depends on.
 * Any other variable falls back to the parent's value, with null turned into an empty string.
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CollectionInnerStatusSqlViewRetrieverAction extends DMSqlViewRetrieverAction {

	/**
	 * Used only to log the finished SCRITERIA string at FINEST level.
	 */
	private Logger logger = Logger.getLogger(CollectionInnerStatusSqlViewRetrieverAction.class.getName());
	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		// The parent's value is fetched first because it is appended to the end of a built
		// SCRITERIA, and it is the whole result for any other variable name.
		String scrit = super.getVariableValue(viewCtx, variableName);
		String uniqueID = viewCtx.getUniqueId();
		HttpServletRequest request=viewCtx.getRequest();
		Long loginID = SYMClientUtil.getLoginId(request);
		// The role check runs for every variable, so SCRITERIA and TECH_JOIN make the same admin
		// decision for a request. The urm alias used in the criteria then always has a matching
		// join.
		boolean isAdmin=DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
		if(variableName.equals("SCRITERIA"))
		{
			String crit = "";
			// This criteria is built before the main chain below. That chain sends
			// PwdToBeExpiredView to an empty branch, so this value reaches the customer and parent
			// steps unchanged.
			if(uniqueID.equals("PwdToBeExpiredView")){
				String period=viewCtx.getRequest().getParameter("PERIOD");
				int periodVal=7;
				if( period != null && !"".equals(period) ){
					periodVal=Integer.parseInt(period);
				}
				long currentTime=System.currentTimeMillis();
				// With no PERIOD parameter the window is 7 days: 7*24*60*60*1000 = 604,800,000 ms.
				long periodInMilSec=periodVal*24*60*60*1000L;
				// MAX_PWD_AGE is scaled by milliseconds per day. The expiry time (last set + max
				// age) must fall between now and now plus the period, which keeps passwords that
				// expire inside the window. Accounts flagged never-expire are left out.
				crit = " (ADUserPWDInfo.PWD_LAST_SET_DATE <= "+(currentTime+periodInMilSec)+"-(ADDomainPWDInfo.MAX_PWD_AGE*60*60*1000*24))  and  (ADUserPWDInfo.PWD_LAST_SET_DATE >= ("+currentTime+"-(ADDomainPWDInfo.MAX_PWD_AGE*60*60*1000*24)))"+ " and  ADUserPWDInfo.IS_PWD_NEVER_EXPIRES = '0' ";
				String domainName = viewCtx.getRequest().getParameter("domainName");
				if((domainName != null) && !(domainName.equals("")) && !(domainName.equals("All"))){
                	crit += " and ResourceDomain.DOMAIN_NETBIOS_NAME ="+DBUtil.getConditionPrefix()+"'"+DMIAMEncoder.encodeSQL(domainName)+"'";
					}
			}
			if(uniqueID.equals("UserConfigStatusDetailView") || uniqueID.equals("CompConfigStatusDetailView") || uniqueID.equals("UserCollectionStatusDetailView") || uniqueID.equals("CompCollectionStatusDetailView"))
			{
				String crit1 = "";
				String statusStr = viewCtx.getRequest().getParameter("status");
				if((statusStr != null) &&!(statusStr.equals("") || statusStr.equalsIgnoreCase("All") || statusStr.equals("undefined")))
				{
					Integer status = Integer.parseInt(statusStr);
					crit1 = " csd.status_id = "+status;
				}
				if(viewCtx.getRequest().getParameter("collectionID")!=null)
				{
					Long collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
					// This assigns rather than appends, which is sound only because crit is still
					// empty for these view ids.
					crit = " c2r.collection_id = " + collectionID;
				}
				if(!crit1.equals(""))
				{
					// When both are set, the status condition comes first, for example "
					// csd.status_id = 3 and  c2r.collection_id = 42".
					crit = crit.equals("") ? crit1 : crit1 + " and " + crit;
				}
				String domainName = viewCtx.getRequest().getParameter("domainName");
				if((domainName != null) && !(domainName.equals("")) && !(domainName.equals("All")))
				{	
					String domainCrit = "";
					// The parameter has the form "TYPE:DC:name". A DN type filters on the
					// resource's NetBIOS domain. Every other type is treated as a branch office
					// name.
					String[] env = domainName.split(":DC:");
					String type = env[0];
					String name = DMIAMEncoder.encodeSQL(env[1]);
					if(type.equals("DN"))
					{
						domainCrit = " resource.domain_netbios_name ="+DBUtil.getConditionPrefix()+"'" + name + "'";
					}
					else
					{
						domainCrit = " branchdet.branch_office_name ="+DBUtil.getConditionPrefix()+"'" + name + "'";
					}
					if(crit.equals(""))
					{
						crit = domainCrit;
					}
					else
					{
						crit = crit +" and " + domainCrit;
					}
				}
				if(uniqueID.equals("CompConfigStatusDetailView") || uniqueID.equals("CompCollectionStatusDetailView"))
				{
					// Only the computer views get the fixed Managed_Status filter and, for
					// non-admins, the per-login condition. Both rely on tables joined by the view
					// and by TECH_JOIN.
					crit += (crit.equals("") ? "" : " and ") + " ManagedComputer.Managed_Status = 61";
					if(!isAdmin){
						crit+=" and  urm.LOGIN_ID = " +loginID ;
					}
				}
			}
			else if(uniqueID.equals("CollectionStatusDetailView") || uniqueID.equals("swStatusView") || uniqueID.equals("spiceworksSwStatusView"))
			{
			
				String crit1 = "";
				String resourceIDStr = request.getParameter("resourceID");
				String statusStr = request.getParameter("status");
				String collectionIDStr = request.getParameter("collectionID");
				if(collectionIDStr != null)
				{
					// A non-numeric collectionID throws NumberFormatException from this
					// constructor, and the method does not catch it.
					Long collectionID= new Long(collectionIDStr);
					crit1 = "CfgDataToCollection.COLLECTION_ID = " + collectionID;
				}
				Boolean showUserExecutionStatusForScopedTech = collectionIDStr == null || CollectionUtil.canHideUserConfigExecutionStatus(new Long(collectionIDStr));
				// When the helper returns false, the added COLLECTION_ID = 0 term contradicts the
				// collection filter above, so only collection 0 could match. Without a
				// collectionID there is no collection to check.
				if(!showUserExecutionStatusForScopedTech)
				{
					crit1+=" and "+" CfgDataToCollection.COLLECTION_ID = 0";
				}
				
				if((statusStr != null) && !(statusStr.equals("") || statusStr.equals("All")))
				{
					Integer status = Integer.parseInt(statusStr);
					// Status 12 also matches rows where AppliedConfigHistory.STATUS is null, such
					// as rows left null by an outer join.
					if(status != 12)
					{
						if(!crit1.equals(""))
						{
							crit1 = crit1 + " and "+" AppliedConfigHistory.STATUS = "+status;
						}
						else
						{
							crit1 = " AppliedConfigHistory.STATUS = "+status;
						}
					}
					else
					{
						if(!crit1.equals(""))
						{
							crit1 = crit1 + " and ( AppliedConfigHistory.STATUS is null or "+" AppliedConfigHistory.STATUS = "+status+")";
						}
						else
						{
							crit1 = "( AppliedConfigHistory.STATUS is null or AppliedConfigHistory.STATUS = "+status+")";
						}
					}
					
				}
				if(resourceIDStr != null)
				{
					Long resourceID= new Long(resourceIDStr);
					// The resource filter goes into crit, and the collection and status terms into
					// crit1. The two are merged just below with crit1 first.
					crit = "CollnToResources.RESOURCE_ID = " + resourceID;
				}
				if(!crit1.equals("") && !crit.equals(""))
				{
					crit = crit1 + " and "+crit;
				}
				else
				{
					crit = crit1 + crit; // at most one of them is set
				}
			}
			else if(uniqueID.equals("AnnouncementStatusDetailView") || uniqueID.equals("ComputerAnnouncementStatusDetailView"))
			{
				// crit1 starts non-empty here, so the check at the merge below always passes. The
				// status and collection terms are then added after the resource-type condition.
				String crit1 = " (res1.RESOURCE_TYPE is null or res1.RESOURCE_TYPE=1)";
				String statusStr = viewCtx.getRequest().getParameter("status"); 
				if((statusStr != null) && !(statusStr.equals("") || statusStr.equals("All")))
				{
					Integer status = Integer.parseInt(statusStr);
					crit1 = crit1+" and csd.status_id = "+status;
				}
				if(viewCtx.getRequest().getParameter("collectionID")!=null)
				{
					Long collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
					crit = " c2r.collection_id = " + collectionID;
				}
				if(!crit1.equals(""))
				{
					crit = crit.equals("") ? crit1 : crit1 + " and " + crit;
				}
				String domainName = viewCtx.getRequest().getParameter("domainName");
				if((domainName != null) && !(domainName.equals("")) && !(domainName.equals("All")))
				{	
					String domainCrit = "";
					String[] env = domainName.split(":DC:");
					String type = env[0];
					String name = DMIAMEncoder.encodeSQL(env[1]);
					if(type.equals("DN"))
					{
						domainCrit = " resource.domain_netbios_name ="+DBUtil.getConditionPrefix()+"'" + name + "'";
					}
					else if(type.equals("RO"))
					{
						domainCrit = " branchdet.branch_office_name ="+DBUtil.getConditionPrefix()+"'" + name + "'";
					}
					if(crit.equals(""))
					{
						crit = domainCrit;
					}
					else
					{
						crit = crit +" and " + domainCrit;
					}
				}
				// A computer group id, parsed as a long, restricts rows to members of that group.
				String cgId = viewCtx.getRequest().getParameter("cgId");
				if((cgId != null) && !(cgId.equals("")) && !(cgId.equals("All")))
				{	
					String cgCrit = "";
					cgCrit = " cgmr.GROUP_RESOURCE_ID =" + Long.parseLong(cgId);
					if(crit.equals(""))
					{
						crit = cgCrit;
					}
					else
					{
						crit = crit +" and " + cgCrit;
					}
				}
				
			}
			else if(uniqueID.equals("SiteReportView") || uniqueID.equals("PwdToBeExpiredView"))
			{
				// no additional domain criteria for these views
			}
			else
			{
				String domainName = viewCtx.getRequest().getParameter("domainName");
				if((domainName != null) && !(domainName.equals("")) && !(domainName.equals("All")))
				{
					String domainCrit = "";
					// These group, OU and GPO views qualify the column with the resource alias.
					// All remaining views use an unqualified domain_netbios_name.
					if(uniqueID.equals("UsersOnlyGroupReportView") || uniqueID.equals("ComputerOnlyGroupReportView") || uniqueID.equals("NestedGroupsView") || uniqueID.equals("GPOLinkedToOUView") || uniqueID.equals("GPOLinkedToDomainView") || uniqueID.equals("GPOLinkedToSiteView") || uniqueID.equals("ComputersOnlyOUView") || uniqueID.equals("UsersOnlyOUView"))
					{
						domainCrit = " resource.domain_netbios_name = "+DBUtil.getConditionPrefix()+"'" +DMIAMEncoder.encodeSQL(domainName)+ "'";
					}
					else
					{
						domainCrit = " domain_netbios_name = "+DBUtil.getConditionPrefix()+"'" + DMIAMEncoder.encodeSQL(domainName)+ "'";
					}
					if(crit.equals(""))
					{
						crit = domainCrit;
					}
					else
					{
						crit = crit +" and " + domainCrit;
					}
				}
			}
			// The customer condition is added for every SCRITERIA branch. An empty result from the
			// helper adds nothing.
			String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Resource.CUSTOMER_ID");
			if(!customerCrit.equals(""))
			{
				if(crit.equals(""))
				{
					crit = customerCrit;
				}
				else
				{
					crit += " and "+customerCrit;
				}
			}
			// When no condition was built, the parent's value is returned as is, and that value
			// may be null. Otherwise a non-null parent value is joined last.
			if(crit.equals(""))
			{
				crit = scrit;
			}
			else
			{
				if(scrit!=null){
				crit=crit+" and "+scrit;
				}
			}
			logger.log(Level.FINEST,"Criteria :"+crit);
			return crit;
		}
		else if(variableName.equalsIgnoreCase("TECH_JOIN")){
			String tech_join = "";
			if(uniqueID.equals("CompConfigStatusDetailView") || uniqueID.equals("CompCollectionStatusDetailView")){
				if(!isAdmin){
					// Only non-admins on the two computer views get this join. It supplies the urm
					// alias filtered by LOGIN_ID in SCRITERIA.
					tech_join+= "inner join UserResourceMapping urm on urm.RESOURCE_ID = resource.RESOURCE_ID ";
				}
			}
			return tech_join;
		}
		else
		{
			// Variables not handled here pass through from the parent, with null replaced by an
			// empty string.
			return (scrit == null) ? "" : scrit;
		}
	}

}
