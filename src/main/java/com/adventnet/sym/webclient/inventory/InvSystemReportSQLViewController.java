/*
 * Builds the SQL text and the placeholder substitutions for inventory report views, choosing
 * behaviour by the view's trimmed unique ID. getSQLString takes the superclass query and, for the
 * services view with a custom group picked, splices group-membership joins in front of WHERE.
 * getVariableValue is called once per placeholder name and returns a fragment built from request
 * parameters, stored schedule criteria, customer scope and the login's role. The two private
 * helpers build the group-name condition, one through Criteria objects and one as raw lowercased
 * SQL. Join fragments and criteria fragments must use the same aliases, such as CGResource and
 * UserResourceMapping, for the assembled query to resolve.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Report controller that customises the SQL and placeholder values the DMSqlViewRetrieverAction
 * base supplies for the group-user and service-detail inventory views.
 */
public class InvSystemReportSQLViewController extends DMSqlViewRetrieverAction
{
	private static String className=InvSystemReportSQLViewController.class.getName();
	private static Logger logger = Logger.getLogger(className);
	/**
	 * Spaced connector, so fragments can be glued on either side without producing joined words in
	 * the SQL.
	 */
	public static final String AND_STR=" and ";
		
	/**
	 * Returns the base query unchanged for every view except InvServiceDetail with a specific
	 * custom group, where the CustomGroupMemberRel and CGResource joins are inserted.
	 */
	@Override
    public String getSQLString(ViewContext viewCtx) throws Exception
	{
		// The ID is trimmed before the equals checks, so stray surrounding spaces still match the
		// view names.
		String uniqueID = viewCtx.getUniqueId();
		String sQuery=super.getSQLString(viewCtx);
		String join="";
		if(uniqueID!=null){
			uniqueID=uniqueID.trim();
		}
		logger.log(Level.INFO, "Inventory Management : ViewName : "+ uniqueID);
		if("InvServiceDetail".equals(uniqueID)){
			String customGroup = viewCtx.getRequest().getParameter("customGroup");
			// A missing parameter or the value "all" means no group filter, so no join is added.
			if(customGroup !=null && !"all".equals(customGroup)){
				customGroup= DMIAMEncoder.encodeSQL(customGroup);
				// The CGResource alias is what the custom-group IN criterion built in
				// getVariableValue refers to, so this join must be present whenever that criterion
				// is.
				join = " left join CustomGroupMemberRel as CGMR on CGMR.MEMBER_RESOURCE_ID = Resource.RESOURCE_ID left join Resource as CGResource on CGResource.RESOURCE_ID = CGMR.GROUP_RESOURCE_ID ";
				// Splits at the first uppercase "WHERE"; if the query has none, indexOf gives -1
				// and substring throws StringIndexOutOfBoundsException.
				String firstPart= sQuery.substring(0, sQuery.indexOf("WHERE"));
				String lastPart= sQuery.substring(sQuery.indexOf("WHERE"),sQuery.length()-1);
				sQuery = firstPart + join + lastPart ;
			}
		}
		logger.info("Final SQL for the report is "+sQuery);
		return sQuery;
	}
	
	
	
	/**
	 * Returns the text for one placeholder of the view; names not handled below, or handled to an
	 * empty string, fall back to the superclass value at the end.
	 */
	@Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
    	// Superclass value for the same placeholder, used both as a prefix when combining and as
    	// the final fallback.
    	String scrit = super.getVariableValue(viewCtx, variableName);
		String uniqueID = viewCtx.getUniqueId();
		String crit = "";
		Criteria criteria=null;    
		HttpServletRequest request = viewCtx.getRequest();
		// Encoded schedule ID is what ReportCriteriaUtil uses to look up stored or custom schedule
		// criteria.
		String scheduleId=DMIAMEncoder.encodeSQL(request.getParameter("scheduleID"));
		Boolean isScheduleReport = InvUtil.isScheduleReport(request);
		ReportCriteriaUtil reportCriteriaUtil =  ReportCriteriaUtil.getInstance();
		Long loginID=SYMClientUtil.getLoginId(request);
		if(uniqueID!=null){
			uniqueID=uniqueID.trim();
		}
		logger.log(Level.INFO, "Inventory Management : ViewName : "+ uniqueID);
		// Group-user view: SCRITERIA, ID_JOIN, GC_SCRITERIA, PGC_SCRITERIA and the account filters
		// are each handled by a separate name check below.
		if("InvSystemGrpUser".equals(uniqueID)){
			String customGroup = viewCtx.getRequest().getParameter("customGroup");
			if (variableName.equals("SCRITERIA")){
					DBUtil.getActiveDBName();
					String groupNameStr = viewCtx.getRequest().getParameter("groupName");
					if(groupNameStr!=null){
						groupNameStr=DMIAMEncoder.encodeSQLForNonPatternContext(groupNameStr);
					}
					String domainName = viewCtx.getRequest().getParameter("domain");
					// A scheduled report without custom criteria reuses the saved criteria from
					// the superclass, prefixed with " and " so it can follow an existing
					// condition.
					if (isScheduleReport && !(ReportCriteriaUtil.getInstance().isCustomScheduleReport(scheduleId))){
						crit = super.getVariableValue(viewCtx, variableName);
						if(crit !=null && !crit.equalsIgnoreCase("")){
							crit=AND_STR+crit;
						}else{
							crit="";
						}
					}
					String branchOffice = viewCtx.getRequest().getParameter("branch");
					if(branchOffice==null){
						branchOffice = viewCtx.getRequest().getParameter("branchOffice");
					}
					viewCtx.getRequest().getParameter("groupCriteria");
					viewCtx.getRequest().getQueryString();
					logger.log(Level.INFO, "Group Name is " +groupNameStr +"Query is  "+viewCtx.getRequest().getQueryString() );
					// Domain, branch and custom group are exclusive in that order: with domain=all
					// and branch=5, only BRANCH_OFFICE_ID = 5 is added and customGroup is ignored.
					if (domainName!=null && !"all".equals(domainName)){
						domainName=DMIAMEncoder.encodeSQLForNonPatternContext(domainName);
						criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL);
						crit =crit + (crit.equals("")?"":AND_STR) + criteria.toString();
					}else if (branchOffice!=null && !branchOffice.equals("")){
						// new Long throws NumberFormatException if the branch parameter is not
						// numeric.
						Long branchID = new Long(branchOffice);
				    	criteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL);
				    	crit =crit + (crit.equals("")?"":AND_STR) + criteria.toString();
			    	}else if(customGroup!=null && !"all".equals(customGroup)){
			    		Long customGRPID = new Long(customGroup);
			    		// Matches the chosen group and every sub-group mapped under it, using the
			    		// CGResource alias that ID_JOIN adds.
			    		criteria = new Criteria(Column.getColumn("CGResource", "Resource_ID"),InvUtil.getAllMappedSubCustomGroupIDs(customGRPID), QueryConstants.IN);
			    		crit =crit + (crit.equals("")?"":AND_STR) + criteria.toString();
			    	}
					// Customer scoping is appended last with a trailing space; an empty string
					// from the utility means no customer restriction.
					String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Resource.CUSTOMER_ID");
		        	logger.log(Level.INFO, "customerCrit "+customerCrit);
		        	if(!"".equals(customerCrit)){
		        		crit=!"".equals(crit)?new StringBuilder(crit).append(AND_STR).append(customerCrit).append(" ").toString():new StringBuilder(customerCrit).append(" ").toString();
					}
			    	// Combining with the superclass value: empty crit with scrit "X" gives " and
			    	// X"; non-empty crit "C" on a live report gives " and X and C"; scheduled
			    	// reports keep crit alone because it already holds the saved criteria.
			    	if (crit.equals("")){
				    	 crit=AND_STR+scrit;
			    	}
			    	else if (scrit!=null && !isScheduleReport){
			    		crit=AND_STR+scrit+AND_STR+crit;
			    	}
			    	// Users without the All_Managed_Computer role are limited to resources mapped
			    	// to their login, which needs the UserResourceMapping join that ID_JOIN emits
			    	// for the same role check.
			    	if(!DMUserHandler.isUserInRole(loginID,"All_Managed_Computer")){
		    			criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
		    			String userCrit=criteria.toString();
		    			if(crit!= null && !crit.trim().trim().equalsIgnoreCase("")){
		    				crit=" "+crit+AND_STR+userCrit;
		    			}else{
		    				crit=AND_STR+userCrit;
		    			}
		    		}    			
			}
			// Join fragment always ends with " where " so the template's criteria can follow
			// directly; it returns at once and never reaches the fallback.
			if(variableName.equals("ID_JOIN")){
				String userJoin="";
				// The custom-group join is added when the JSON criteria reference the CGResource
				// alias or a specific group is chosen, matching the IN criterion built under
				// SCRITERIA.
				if(InvDBUtil.ifJSONCriteriaHas(request,"TABLE_NAME_ALIAS","CGResource")||(customGroup !=null && !"all".equals(customGroup))){
					userJoin=" inner join customgroupmemberrel AS cgmr ON cgmr.member_resource_id = resource.resource_id inner join resource AS cgresource ON cgresource.resource_id = cgmr.group_resource_id ";
				}
				boolean isAdmin=DMUserHandler.isUserInRole(loginID,"All_Managed_Computer") ;
				if(!isAdmin){
		    			userJoin=userJoin+" inner join UserResourceMapping on Resource.RESOURCE_ID = UserResourceMapping.RESOURCE_ID ";;
		    	}
				userJoin=userJoin+" where ";
				return userJoin;
			}
			// Scheduled, non-custom reports use the stored GC_CRITERIA value; otherwise the
			// group-name condition from getGroupNameCriteria is prefixed with " and ".
			if(variableName.equals("GC_SCRITERIA")){
				if(isScheduleReport && !(ReportCriteriaUtil.getInstance().isCustomScheduleReport(scheduleId))){
					crit = super.getVariableValue(viewCtx, "GC_CRITERIA");
					if(crit!= null && !crit.equals("")){
						crit=AND_STR+crit;
					}
					return crit;
				}
				String groupNameStr = viewCtx.getRequest().getParameter("groupName");
				String groupCriteria =  viewCtx.getRequest().getParameter("groupCriteria");
				if(groupCriteria!=null){
					groupCriteria=DMIAMEncoder.encodeSQLForNonPatternContext(groupCriteria);
				}
				crit=AND_STR+getGroupNameCriteria(groupNameStr,groupCriteria);
			}
			// Unlike GC_SCRITERIA, this fragment carries no leading "and", so the scheduled
			// fallback "(1=1)" keeps the SQL valid when nothing is stored.
			if(variableName.equals("PGC_SCRITERIA")){
				if(isScheduleReport && !(ReportCriteriaUtil.getInstance().isCustomScheduleReport(scheduleId))){
					crit = super.getVariableValue(viewCtx, "GC_CRITERIA");
					if(crit!= null && !crit.equalsIgnoreCase("")){
						crit = " "+crit;
					}else{
						crit="(1=1)";
					}
					return crit;
				}
				String groupNameStr = viewCtx.getRequest().getParameter("groupName");
				if(groupNameStr!=null){
					groupNameStr=DMIAMEncoder.encodeSQLForNonPatternContext(groupNameStr);
				}
				String groupCriteria =  viewCtx.getRequest().getParameter("groupCriteria");
				if(groupCriteria!=null){
					groupCriteria=DMIAMEncoder.encodeSQLForNonPatternContext(groupCriteria);
				}
				// The result always starts with a space and holds the lowercased group-name
				// condition from getGroupNameCriteriaForPG.
				crit = " "+getGroupNameCriteriaForPG(groupNameStr,groupCriteria);
				String accountType =  viewCtx.getRequest().getParameter("accountType");
				logger.log(Level.INFO, "Account type : " +accountType);
				// Local_Account keeps rows where either the user or the member group is local;
				// Domain_Account keeps rows where either is non-local; any other value adds no
				// filter.
				if(accountType != null && accountType.equalsIgnoreCase("Local_Account"))
		    	{
		    		criteria = new Criteria(Column.getColumn("InvSystemUsers", "IS_LOCAL_ACCOUNT"), true, QueryConstants.EQUAL).or(Column.getColumn("membergroups", "is_local_group"), true, 0);
		    		crit = crit + " and "+criteria.toString();
		    	}
		    	else if(accountType != null && accountType.equalsIgnoreCase("Domain_Account"))
		    	{
		    		criteria = new Criteria(Column.getColumn("InvSystemUsers", "IS_LOCAL_ACCOUNT"), false, QueryConstants.EQUAL).or(Column.getColumn("membergroups", "is_local_group"), false, 0);
		    		crit = crit + " and "+criteria.toString();
		    	}
			}
			// Same account filter as above but against the subinvgroups alias; crit is still empty
			// here, so the result is " and (...)", or "" when no known account type is given.
			if(variableName.equals("MS_ACFILTERCRI")){
				String accountType =  viewCtx.getRequest().getParameter("accountType");
				logger.log(Level.INFO, "Account type : " +accountType);
				if(accountType != null && accountType.equalsIgnoreCase("Local_Account"))
		    	{
		    		criteria = new Criteria(Column.getColumn("subinvgroups", "IS_LOCAL_GROUP"), true, QueryConstants.EQUAL).or(Column.getColumn("InvSystemUsers", "IS_LOCAL_ACCOUNT"), true, 0);
		    		crit = crit + " and "+criteria.toString();
		    	}
		    	else if(accountType != null && accountType.equalsIgnoreCase("Domain_Account")){
		    		criteria = new Criteria(Column.getColumn("subinvgroups", "IS_LOCAL_GROUP"), false, QueryConstants.EQUAL).or(Column.getColumn("InvSystemUsers", "IS_LOCAL_ACCOUNT"), false, 0);
		    		crit = crit + " and "+criteria.toString();
		    	}else{
		    		crit="";
		    	}
			}
			// Fixed filter for rows that have a user name; the fragment has no leading space.
			if(variableName.equals("MS_USRNAMECRI")){
				crit="and UserName is not null";
			}
			// Account filter keyed on the membergroups alias; an unknown or missing type yields
			// "", which the end of the method replaces with the superclass value when that is
			// non-null.
			if(variableName.equals("MY_ACFILTERCRI")){
				String accountType =  viewCtx.getRequest().getParameter("accountType");
				logger.log(Level.INFO, "Account type : " +accountType);
				if(accountType != null && accountType.equalsIgnoreCase("Local_Account"))
		    	{
		    		criteria = new Criteria(Column.getColumn("membergroups", "IS_LOCAL_GROUP"), true, QueryConstants.EQUAL).or(Column.getColumn("InvSystemUsers", "IS_LOCAL_ACCOUNT"), true, 0);
		    		crit = crit + " and "+criteria.toString();
		    	}
		    	else if(accountType != null && accountType.equalsIgnoreCase("Domain_Account")){
		    		criteria = new Criteria(Column.getColumn("membergroups", "IS_LOCAL_GROUP"), false, QueryConstants.EQUAL).or(Column.getColumn("InvSystemUsers", "IS_LOCAL_ACCOUNT"), false, 0);
		    		crit = crit + " and "+criteria.toString();
		    	}
				else{
					crit ="";
				}
			}
		}
		// Service-detail view: only ID_JOIN and SCRITERIA are customised.
		if("InvServiceDetail".equals(uniqueID)){
			// Unlike the group-user view, this join has no trailing " where " and is empty for
			// users in the All_Managed_Computer role.
			if(variableName.equals("ID_JOIN")){
					String userJoin="";
					boolean isAdmin=DMUserHandler.isUserInRole(loginID,"All_Managed_Computer") ;
					if(!isAdmin){
			    			userJoin="inner join UserResourceMapping on Resource.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
			    	}
					return userJoin;
			}
			// Builds a condition on service name, start mode, state, location and customer, then
			// prefixes the superclass value and adds the per-user restriction.
			if(variableName.equals("SCRITERIA")){
				String groupNameStr = viewCtx.getRequest().getParameter("swName");
				if(groupNameStr!=null){
					groupNameStr=DMIAMEncoder.encodeSQLForNonPatternContext(groupNameStr);
				}
				String startModeCrt = viewCtx.getRequest().getParameter("startModeName");
				if(startModeCrt!=null){
					startModeCrt=DMIAMEncoder.encodeSQLForNonPatternContext(startModeCrt);
				}
				String stateCrt = viewCtx.getRequest().getParameter("stateName");
				if(stateCrt!=null){
					stateCrt=DMIAMEncoder.encodeSQL(stateCrt);
				}
				String domainName = viewCtx.getRequest().getParameter("domain");
				if(domainName!=null){
					domainName=DMIAMEncoder.encodeSQLForNonPatternContext(domainName);
				}
				String customGroup = viewCtx.getRequest().getParameter("customGroup");
				if(customGroup!=null){
					customGroup=DMIAMEncoder.encodeSQL(customGroup);
				}
				String branchOffice = viewCtx.getRequest().getParameter("branch");
				if(branchOffice==null){
					branchOffice = viewCtx.getRequest().getParameter("branchOffice");
				}
				if(branchOffice!=null){
					branchOffice=DMIAMEncoder.encodeSQLForNonPatternContext(branchOffice);
				}
				viewCtx.getRequest().getQueryString();
				logger.log(Level.INFO, "Group Name is " +groupNameStr +"Query is  "+viewCtx.getRequest().getQueryString() );
				// A name filter applies only when swCriteria is "equal" or "notequal"; any other
				// value leaves crit empty.
				if (groupNameStr!=null && !groupNameStr.equals("")){
					String groupCriteria =  viewCtx.getRequest().getParameter("swCriteria");
					if (groupCriteria != null){
				    	if("equal".equals(groupCriteria)){						
							criteria = new Criteria(Column.getColumn("InvServices", "DISPLAY_NAME"), groupNameStr, QueryConstants.EQUAL);
					    	crit =criteria.toString();						
				    	} 
				    	else if("notequal".equals(groupCriteria)){				    		
				    		criteria = new Criteria(Column.getColumn("InvServices", "DISPLAY_NAME"), groupNameStr, QueryConstants.NOT_EQUAL);
				    		crit =criteria.toString();;				    		
				    	}
		    		}
				}
				else if(groupNameStr==null && startModeCrt==null && stateCrt ==null ){
					if(reportCriteriaUtil.hasCustomScheduleCriteria(scheduleId) && isScheduleReport){
						String customCriteria = reportCriteriaUtil.getScheduleReportCriteriaString(scheduleId);							
						crit=customCriteria;
						reportCriteriaUtil.addCustomScheduleReportToList(scheduleId);
					}else if (!isScheduleReport || ReportCriteriaUtil.getInstance().isCustomScheduleReport(scheduleId)){
						criteria = new Criteria(Column.getColumn("InvServices", "DISPLAY_NAME"), "Windows Management Instrumentation", QueryConstants.EQUAL);
				    	crit =criteria.toString();
					}
				}
				// Start mode, state and location conditions are appended in turn, with " and "
				// only when crit already has content; "all" skips a filter.
				if(startModeCrt!=null && !"all".equals(startModeCrt)){
					if(crit.equals("")){
						criteria = new Criteria(Column.getColumn("InvServices", "START_MODE"), startModeCrt, QueryConstants.EQUAL);
			    		crit=crit+criteria.toString();
					}else{
						criteria = new Criteria(Column.getColumn("InvServices", "START_MODE"), startModeCrt, QueryConstants.EQUAL);
						crit=crit+AND_STR+criteria.toString();
					}					
				}	    	    	  				
				if(stateCrt!=null && !"all".equals(stateCrt)){
					if(crit.equals("")){
						criteria = new Criteria(Column.getColumn("InvServices", "STATE"), stateCrt, QueryConstants.EQUAL);
			    		crit=crit+criteria.toString();
					}
					else{
						criteria = new Criteria(Column.getColumn("InvServices", "STATE"), stateCrt, QueryConstants.EQUAL);
						crit=crit+AND_STR+criteria.toString();
					}										
				}
				// Location filters follow the same precedence as the group-user view: domain
				// first, then branch, then custom group.
				if (domainName!=null && !"all".equals(domainName)){					
					if(crit.equals("")){
						criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL);
						crit =crit + criteria.toString();	
					}
					else{
						criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL);
						crit =crit + AND_STR+ criteria.toString();	
					}					
				}else if (branchOffice !=null && !branchOffice.equals("")){
					Long branchID = new Long(branchOffice);
					if(crit.equals("")){
						criteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL);
						crit =crit + criteria.toString();	
					}
					else{
						criteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL);
						crit =crit + AND_STR+ criteria.toString();	
					}										
				}else if(customGroup !=null && !"all".equals(customGroup)){
		    		Long customGRPID = new Long(customGroup);
		    		criteria = new Criteria(Column.getColumn("CGResource", "Resource_ID"),InvUtil.getAllMappedSubCustomGroupIDs(customGRPID), QueryConstants.IN);
		    		if(crit.equals("")){
		    			crit =crit + criteria.toString();
		    		}
		    		else{
		    			crit =crit + AND_STR + criteria.toString();
		    		}
		    	}
				// When crit is empty the customer condition gets a leading and trailing space,
				// otherwise it is joined with " and ".
				String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Resource.CUSTOMER_ID");
	        	logger.log(Level.INFO, "customerCrit "+customerCrit);
	        	if(!"".equals(customerCrit)){
	        		crit=!"".equals(crit)?new StringBuilder(crit).append(AND_STR).append(customerCrit).append(" ").toString():new StringBuilder(" ").append(customerCrit).append(" ").toString();
				}
		    	// Here the superclass value comes first with no leading "and": scrit "A" with crit
		    	// "B" gives "A and B", and empty crit gives just "A".
		    	if (crit.equals("")){
			    	 crit=scrit;
		    	}
		    	else if(scrit!=null){
		    		crit=scrit+AND_STR+crit;
		    	}
		    	// Non-admin users are restricted to their mapped resources; the condition is
		    	// appended with " and " or used alone if nothing else was built.
		    	if(!DMUserHandler.isUserInRole(loginID,"All_Managed_Computer")){
		    			criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL); 
		    			if(crit!= null && !crit.trim().trim().equalsIgnoreCase("")){
		    				crit=crit+AND_STR+criteria.toString();
		    			}else{
		    				crit=criteria.toString();
		    			}
		    	}
				
			}
		}
    	logger.log(Level.INFO, "Inventory Management : Criteria : "+ crit);
    	// Final fallback: an empty result is replaced by the superclass value when that value is
    	// non-null, so unhandled placeholders keep their default.
    	if (crit.equals("")&&scrit!=null)
    	{
    		crit=scrit;
    	}
    	
    	
    	return crit;
		}
	
	/**
	 * Builds the group-name condition with Criteria: a null name matches "Administrators", a null
	 * operator means EQUAL, and an operator other than equal, notequal, like or notlike gives "".
	 */
	private String getGroupNameCriteria(String groupNameStr,String groupCriteria){
		String crit = "";
		Criteria criteria=null;
		if ( groupNameStr !=null){			
			if(groupCriteria != null){									
					if("equal".equals(groupCriteria)){						
						criteria = new Criteria(Column.getColumn("InvGroups", "NAME"), groupNameStr, QueryConstants.EQUAL);
				    	crit =criteria.toString();						
					} 
					else if("notequal".equals(groupCriteria)){				    		
				    	criteria = new Criteria(Column.getColumn("InvGroups", "NAME"), groupNameStr, QueryConstants.NOT_EQUAL);
				    	crit =criteria.toString();;				    		
					}
					else if("like".equals(groupCriteria)){	
						// The name is wrapped in "*" wildcards, so like with "adm" becomes a LIKE
						// on "*adm*" to match anywhere in the name.
						criteria = new Criteria(Column.getColumn("InvGroups", "NAME"), "*"+groupNameStr+"*", QueryConstants.LIKE);
				    	crit =criteria.toString();	
					}
					else if("notlike".equals(groupCriteria)){
						criteria = new Criteria(Column.getColumn("InvGroups", "NAME"), "*"+groupNameStr+"*", QueryConstants.NOT_LIKE);
						crit =criteria.toString();	
					}
			}
			else{
				criteria = new Criteria(Column.getColumn("InvGroups", "NAME"), groupNameStr, QueryConstants.EQUAL);
		    	crit =criteria.toString();
			}
		}else{
			criteria = new Criteria(Column.getColumn("InvGroups", "NAME"), "Administrators", QueryConstants.EQUAL);
			crit =criteria.toString();
		}
		return crit;
	}
	
	/**
	 * Builds the same group-name condition as raw SQL that lowercases both the column and the
	 * value, so comparisons ignore case; an unrecognised operator returns "".
	 */
	private String getGroupNameCriteriaForPG(String groupNameStr,String groupCriteria){
		String crit = "";		
		if ( groupNameStr !=null){			
			// The value is lowercased here because the SQL only applies lower() to the column
			// side.
			groupNameStr=groupNameStr.toLowerCase();
			if(groupCriteria != null){									
					if("equal".equals(groupCriteria)){						
						//replacing Criteria with customized criteria to ignore the case sensitive
				    	crit =" lower(InvGroups.name) ="+DBUtil.getConditionPrefix()+"'"+groupNameStr+"'";						
					} 
					else if("notequal".equals(groupCriteria)){				    		
				    	crit =" lower(InvGroups.name) !="+DBUtil.getConditionPrefix()+"'"+groupNameStr+"'";;				    		
					}
					else if("like".equals(groupCriteria)){	
						// Uses SQL "%" wildcards directly: a name "adm" becomes like '%adm%'.
						crit =" lower(InvGroups.name) like "+DBUtil.getConditionPrefix()+"'%"+groupNameStr+"%'";
					}
					else if("notlike".equals(groupCriteria)){
						crit =" lower(InvGroups.name) not like "+DBUtil.getConditionPrefix()+"'%"+groupNameStr+"%'";	
					}
			}
			else{
				crit = " lower(InvGroups.name) = "+DBUtil.getConditionPrefix()+"'"+groupNameStr+"'";
			}
		}else{
			// With no name supplied, the default compares against "Administrators", lowercased
			// inside the SQL.
			crit = " lower(InvGroups.name) = lower('Administrators') ";
		}
		return crit;
	}
 }
