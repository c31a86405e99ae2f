/*
 * Fills the named placeholders of power-history SQL views with text computed from the request for
 * each call of getVariableValue. That method first asks the parent class for the raw value, then
 * picks a branch by variable name and by the view's unique id (PowerDateHistory,
 * PowerComputerHistory and its variants, PowerDateDetailHistory, PowerAllDetailHistory). Each
 * branch returns join clauses, " and …" criteria fragments, table names or millisecond-of-day
 * numbers. The private helpers turn "yyyy-MM-dd" dates and "HH:mm" times from request parameters
 * into millisecond values. Any exception inside the main block is logged, and the raw value is
 * returned after encodeSQL.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.report.PowerTimeObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Overrides only getVariableValue; the helpers below hold no state, so a result depends only on
 * the request, the current login and the clock.
 */
public class PowerDateSqlViewController extends DMSqlViewRetrieverAction {

	private Logger logger = Logger.getLogger(PowerDateSqlViewController.class.getName());
	
	/**
	 * Checks by name run in order and the first match returns, so SCRITERIA and ID_JOIN answer for
	 * every view before the try block is reached. A name no branch claims falls through to the
	 * last lines, where null becomes "" and the parent's value is passed through encodeSQL.
	 */
	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		String queryValue = super.getVariableValue(viewCtx, variableName);
		HttpServletRequest request = viewCtx.getRequest();
		if (variableName.equals("SCRITERIA")) {
			// An empty criterion is replaced by an always-true condition on PH.RESOURCE_ID, so the
			// query keeps a valid condition where the placeholder sits.
			if (queryValue == null || queryValue.equals("")) {
				queryValue = "PH.RESOURCE_ID is not null";
			}
			return queryValue;
		}
		if (variableName.equals("ID_JOIN")) {
			String userJoin = "";
			Long loginID = SYMClientUtil.getLoginId(request);
			boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID,
					"All_Managed_Computer");
			userJoin = "inner join ManagedComputer on Resource.RESOURCE_ID = ManagedComputer.RESOURCE_ID";
			// Users without the All_Managed_Computer role also get the UserResourceMapping join;
			// the login filter on that table is added separately by the criteria branches, which
			// use the same role test.
			if (!isAdmin) {
				userJoin += " inner join UserResourceMapping on Resource.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
			}
			return userJoin;
		}
		try {
			String uniqueID = viewCtx.getUniqueId();
			String inclExclHbr = viewCtx.getRequest().getParameter("inclExclHbr");
			String tableSelected = "ComputerPowerEvtHistory";
			String table_pk = "EVT_HISTORY_ID";
			// Only the exact string "false" switches to the up-time table and its key; a missing
			// or other value keeps the power-event table. Every view branch reads tableSelected
			// and table_pk from here, so the two always change together.
			if(inclExclHbr != null && inclExclHbr.equals("false")){
			    tableSelected = "ComputerUpTimeHistory";
			    table_pk = "UP_HISTORY_ID";
			}
			// Answered before any view check, so tablePK resolves the same way for every unique
			// id.
			if(variableName.equals("tablePK")){
			    return table_pk;
			}
			if(uniqueID.equals("PowerDateHistory")){
				// These two names go back as the parent returned them, without the encodeSQL of
				// the final return.
				if(variableName.equals("sas_start_id") || variableName.equals("sas_end_id")){
					return queryValue;
				}
				if(variableName.equals("tableSelected")){
				    return tableSelected;
				}
				if (variableName.equals("startTime")) {
					return this.getStartTime(viewCtx);
				}
				if (variableName.equals("endTime")) {
					return this.getEndTime(viewCtx);
				}
				if(variableName.equals("startEndDiff")){
				    return diffTime(viewCtx);
				}
				if(variableName.equals("todayDiff")){
				    return diffToday(viewCtx);
				}
				if(variableName.equals("userjoin")){
				    String userJoin = "";
		            Long loginID = SYMClientUtil.getLoginId(request);
		            boolean isAllMngdComputerRole = DCCoreUserHandler.isUserInRole(loginID,"All_Managed_Computer");
		            // The join is written against the subQuery alias, so it only fits a template
		            // whose inner select exposes a quoted "resourceId" column.
		            userJoin = "inner join ManagedComputer on subQuery.\"resourceId\" = ManagedComputer.RESOURCE_ID and ManagedComputer.MANAGED_STATUS=61";
		            if (!isAllMngdComputerRole) {
		                userJoin += " inner join UserResourceMapping on subQuery.\"resourceId\" = UserResourceMapping.RESOURCE_ID and UserResourceMapping.LOGIN_ID ="+loginID;
		            }
		            return userJoin;
				}
				if(variableName.equals("criterias")){
					String stringStartDate = viewCtx.getRequest().getParameter("startDate");
					String stringEndDate = viewCtx.getRequest().getParameter("endDate");
					String resourceId = viewCtx.getRequest().getParameter("resourceId");
					// Only the numeric value of resourceId reaches the SQL: Long.parseLong below
					// throws on non-numeric input, and the catch then returns the default value
					// instead of a criterion.
					resourceId = DMIAMEncoder.encodeSQL(resourceId);
					String criterias = "";
					if(stringStartDate != null && !stringStartDate.equals("")){
						// Both bounds come from getLongDate, so the end bound is midnight at the
						// start of the end day and is compared with <=.
						criterias = "and PH.DATE >= " + DMIAMEncoder.encodeSQL(String.valueOf(getLongDate(stringStartDate)));
					}
					if(stringEndDate != null && !stringEndDate.equals("")){
						criterias += " and PH.DATE <= " + DMIAMEncoder.encodeSQL(String.valueOf(getLongDate(stringEndDate)));
					}
					if(resourceId != null && !resourceId.equals("")){
						criterias += " and RESOURCE_ID = " + Long.parseLong(resourceId.trim());
					}
					logger.log(Level.INFO,"PowerDateHistory - Criteria : "+criterias);
					return criterias;
				}
			}
			// startsWith lets suffixed variants of this view into the branch; the criteria below
			// tell them apart by comparing the full id.
			if(uniqueID.startsWith("PowerComputerHistory")){
				if(variableName.equals("sas_start_id") || variableName.equals("sas_end_id")){
					return queryValue;
				}
				if(variableName.equals("tableSelected")){
				    return tableSelected;
				}
				if (variableName.equals("startTime")) {
					 return this.getStartTime(viewCtx);
				}
				if (variableName.equals("endTime")) {
					return this.getEndTime(viewCtx);
				}
				if (variableName.equals("startEndDiff")) {
					return diffTime(viewCtx);
				}
				// Unlike the PowerDateHistory branch, which offers todayDiff, this view reads the
				// time left in the current day.
				if (variableName.equals("todaySubtract")) {
					return getTodayRemainingTime();
				}
				if (variableName.equals("join")) {
					String join = "";
					String customGPId = viewCtx.getRequest().getParameter("customGPId");
					// The left join is added only when a real group id is chosen; the
					// outerCriteria branch tests the same condition before it refers to
					// CustomGroupMemberRel, so the two must stay in step.
					if (customGPId != null && !customGPId.equals("") && !customGPId.equals("-1")) {
						join = "left join CustomGroupMemberRel on Resource.RESOURCE_ID = CustomGroupMemberRel.MEMBER_RESOURCE_ID";
					}
					return join;
				}
				if(variableName.equals("criterias")){
					String stringStartDate = viewCtx.getRequest().getParameter("startDate");
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
					simpleDateFormat.setTimeZone(timeZone);
					// Parsing validates the date format; invalid input falls through to the default value
					simpleDateFormat.parse(stringStartDate);
					
					String stringEndDate = viewCtx.getRequest().getParameter("endDate");
					// A null or unparsable endDate also throws here, so a request missing either
					// date gets the default value for this variable.
					simpleDateFormat.parse(stringEndDate);
					String viewName = uniqueID;
					String criterias = "";
					if(stringStartDate != null && !stringStartDate.equals("")){
						criterias = " and PH.DATE >= " + DMIAMEncoder.encodeSQL(String.valueOf(getLongDate(stringStartDate)));
					}
					if(stringEndDate != null && !stringEndDate.equals("")){
						criterias += " and PH.DATE <= " + DMIAMEncoder.encodeSQL(String.valueOf(getLongDate(stringEndDate)));
					}
					// For any variant id other than the plain view name, a key equal to -1 is
					// added to the criteria.
					if(viewName != null && !viewName.equals("PowerComputerHistory")){
						criterias += " and " + table_pk + " = -1";
					}
					logger.log(Level.INFO,"PowerComputerHistory - Criteria : "+criterias);
					return criterias;
				}
				if(variableName.equals("outerCriteria")){
					String domainName = viewCtx.getRequest().getParameter("domain");
					String customGPId = viewCtx.getRequest().getParameter("customGPId");
					customGPId = DMIAMEncoder.encodeSQL(customGPId);
					String outerCriterias = " and ManagedComputer.MANAGED_STATUS=61";	
					if(domainName != null && !domainName.equals("") && !domainName.equals("-1")){
						// Quotes are escaped before encodeSQL and the value is upper-cased to
						// match the upper() applied to the column, so matching ignores case.
						domainName = removeSingeCote(domainName);
						domainName = DMIAMEncoder.encodeSQL(domainName);
						outerCriterias += " and upper(Resource.DOMAIN_NETBIOS_NAME) =" + DBUtil.getConditionPrefix()+"'"+domainName.toUpperCase()+"'";	
					}
					if (customGPId != null && !customGPId.equals("") && !customGPId.equals("-1")) {
						outerCriterias += " and CustomGroupMemberRel.GROUP_RESOURCE_ID = '" + customGPId + "'";
					}
					// The customer criterion is appended only when the helper returns a non-empty
					// string.
					String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Resource.CUSTOMER_ID");
					if (!customerCrit.equals("")) {
						outerCriterias += " and " + customerCrit;
					}
					Long loginID = SYMClientUtil.getLoginId(request);
					// Pairs with the UserResourceMapping join added by ID_JOIN for the same role
					// test, limiting rows to resources mapped to this login.
					if(!DCCoreUserHandler.isUserInRole(loginID,"All_Managed_Computer")){
						String userCrit="UserResourceMapping.LOGIN_ID = "+loginID;
						outerCriterias+=" and "+userCrit;
					}
					logger.log(Level.INFO,"PowerComputerHistory - Outer Criteria : "+outerCriterias);
					return outerCriterias;
				}
			}
			if(uniqueID.equals("PowerDateDetailHistory")){
				if(variableName.equals("sas_start_id") || variableName.equals("sas_end_id")){
					return queryValue;
				}
				if(variableName.equals("tableSelected")){
				    return tableSelected;
				}
				if (variableName.equals("startTime")) {
					return this.getStartTime(viewCtx);
				}
				if (variableName.equals("endTime")) {
					return this.getEndTime(viewCtx);
				}
				if (variableName.equals("userjoin")) {
				    String userJoin = "";
		            Long loginID = SYMClientUtil.getLoginId(request);
		            boolean isAllMngdComputerRole = DCCoreUserHandler.isUserInRole(loginID,"All_Managed_Computer");
		            userJoin = "inner join ManagedComputer on PH.RESOURCE_ID = ManagedComputer.RESOURCE_ID and ManagedComputer.MANAGED_STATUS=61";
		            if (!isAllMngdComputerRole) {
		                userJoin += " inner join UserResourceMapping on PH.RESOURCE_ID = UserResourceMapping.RESOURCE_ID and UserResourceMapping.LOGIN_ID ="+loginID;
		            }
		            return userJoin;
				}
				// Unlike the PowerDateHistory branch, dates are parsed in the user's time zone,
				// and the row time is the sum of the BOOTUP_TIME and DATE columns.
				if(variableName.equals("criterias")){
					String stringStartDate = viewCtx.getRequest().getParameter("startDate");
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
					simpleDateFormat.setTimeZone(timeZone);
					Date startDate = null;
					
					String stringEndDate = viewCtx.getRequest().getParameter("endDate");
					String resourceId = viewCtx.getRequest().getParameter("resourceId");
					resourceId = DMIAMEncoder.encodeSQL(resourceId);
					String viewName = uniqueID;
					String criterias = "";
					if(stringStartDate != null && !stringStartDate.equals("")){
						startDate = simpleDateFormat.parse(stringStartDate);
						criterias = "and PH.BOOTUP_TIME + PH.DATE >= " + DMIAMEncoder.encodeSQL(String.valueOf(startDate.getTime()));
					}
					
					if(stringEndDate != null && !stringEndDate.equals("")){
						Date endDate = simpleDateFormat.parse(stringEndDate);
						// The end bound is exclusive and one day past the parsed end date: end
						// midnight T gives "< T + 86,400,000", so the whole end day is included.
						criterias += " and PH.BOOTUP_TIME + PH.DATE < "+ DMIAMEncoder.encodeSQL(String.valueOf(endDate.getTime() + 1000 * 60 * 60 * 24));
					}
					if(resourceId != null && !resourceId.equals("")){
						criterias += " and PH.RESOURCE_ID = " + Long.parseLong(resourceId.trim());
					}
					if(viewName != null && !viewName.equals("PowerDateDetailHistory")){
						criterias += " and " + table_pk + " = -1";
					}
					logger.log(Level.INFO,"PowerDateDetailHistory - Criteria : "+criterias);
					return criterias;
				}
			}
			if(uniqueID.equals("PowerAllDetailHistory")){
				if(variableName.equals("sas_start_id") || variableName.equals("sas_end_id")){
					return queryValue;
				}
				if(variableName.equals("tableSelected")){
				    return tableSelected;
				}
				if (variableName.equals("startTime")) {
					return this.getStartTime(viewCtx);
				}
				if (variableName.equals("endTime")) {
					return this.getEndTime(viewCtx);
				}
				if (variableName.equals("join")) {
					String join = "";
					String customGPId = viewCtx.getRequest().getParameter("customGPId");
					if (customGPId != null && !customGPId.equals("") && !customGPId.equals("-1")) {
						join = "left join CustomGroupMemberRel on Resource.RESOURCE_ID = CustomGroupMemberRel.MEMBER_RESOURCE_ID";
					}
					return join;
				}
				// Builds one criteria string combining the managed-status filter, the date range,
				// domain, group, customer and login filters that the PowerComputerHistory view
				// splits between criterias and outerCriteria.
				if(variableName.equals("criterias")){
					String stringStartDate = viewCtx.getRequest().getParameter("startDate");
					String stringEndDate = viewCtx.getRequest().getParameter("endDate");
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
					simpleDateFormat.setTimeZone(timeZone);
					Date startDate = null;
					viewCtx.getRequest().getParameter("resourceId");
					String domainName = viewCtx.getRequest().getParameter("domain");
					String customGPId = viewCtx.getRequest().getParameter("customGPId");  
					customGPId = DMIAMEncoder.encodeSQL(customGPId);
					String viewName = uniqueID;
					String criterias = " and ManagedComputer.MANAGED_STATUS=61";
					if(stringStartDate != null && !stringStartDate.equals("")){
						startDate = simpleDateFormat.parse(stringStartDate);
						criterias += " and PH.BOOTUP_TIME + PH.DATE >= " + DMIAMEncoder.encodeSQL(String.valueOf(startDate.getTime()));
					}
					
					if(stringEndDate != null && !stringEndDate.equals("")){
						Date endDate = simpleDateFormat.parse(stringEndDate);
						// Same exclusive next-midnight end bound as in the PowerDateDetailHistory
						// branch.
						criterias += " and PH.BOOTUP_TIME + PH.DATE < "+ DMIAMEncoder.encodeSQL(String.valueOf(endDate.getTime() + 1000 * 60 * 60 * 24));
					}
					
					if(domainName != null && !domainName.equals("") && !domainName.equals("-1")){
						domainName = removeSingeCote(domainName);
						domainName = DMIAMEncoder.encodeSQL(domainName);
						criterias += " and upper(Resource.DOMAIN_NETBIOS_NAME) =" + DBUtil.getConditionPrefix()+"'"+domainName.toUpperCase()+"'";
					}
					if (customGPId != null && !customGPId.equals("") && !customGPId.equals("-1")) {
						criterias += " and CustomGroupMemberRel.GROUP_RESOURCE_ID = '" + customGPId + "'";
					}	
					if(viewName != null && !viewName.equals("PowerAllDetailHistory")){
						criterias += " and " + table_pk + " = -1";
					}
					
					String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Resource.CUSTOMER_ID");
					if (!customerCrit.equals("")) {
						criterias += " and " + customerCrit;
					}
					Long loginID = SYMClientUtil.getLoginId(request);
					if(!DCCoreUserHandler.isUserInRole(loginID,"All_Managed_Computer")){
						String userCrit="UserResourceMapping.LOGIN_ID = "+loginID;
						criterias+=" and "+userCrit;
					}
					logger.log(Level.INFO,"PowerAllDetailHistory - Criteria : "+criterias);
					return criterias;
				}
			}
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception occured ....... ",e);
		}
		// Reached by unmatched names and after any caught exception; null becomes "" so encodeSQL
		// always gets a string.
		if (queryValue == null) {
			queryValue = "";
		}
		return DMIAMEncoder.encodeSQL(queryValue);
	}
	
	  /**
	   * Expects "yyyy-MM-dd"; the parts are split on '-' and parsed as integers, and a string with
	   * fewer than three numeric parts throws. The month is reduced by one because Calendar months
	   * start at 0. Time fields are cleared to give that day's midnight in the JVM default time
	   * zone of Calendar.getInstance().
	   */
	  private long getLongDate(String dateString){
	    String[] dateSplit = dateString.split("-");
	    Calendar dateCal = Calendar.getInstance();
	    long longDate;
	    
	    int year = Integer.parseInt(dateSplit[0]);
	    int month = Integer.parseInt(dateSplit[1]) - 1;
	    int date = Integer.parseInt(dateSplit[2]);

	    dateCal.set(Calendar.YEAR, year);
	    dateCal.set(Calendar.MONTH, month);
	    dateCal.set(Calendar.DATE, date);
	    dateCal.set(Calendar.HOUR_OF_DAY, 0);
	    dateCal.set(Calendar.MINUTE, 0);
	    dateCal.set(Calendar.SECOND, 0);
	    dateCal.set(Calendar.MILLISECOND, 0);

	    longDate = dateCal.getTimeInMillis();
	    
	    return longDate;
	  }

	  /**
	   * Turns "HH:mm" into milliseconds since midnight; parts after the minutes are ignored.
	   * Example: "08:30" gives 8 × 3,600,000 + 30 × 60,000 = 30,600,000.
	   */
	  private long getLongTime(String timeStr){
	    String[] splitTime = timeStr.split(":");
	    
	    long hr = Long.parseLong(splitTime[0]);
	    long min = Long.parseLong(splitTime[1]);
	    
	    long longTime = 1000 * 60 * 60 * hr + 1000 * 60 * min ;
	    
	    return longTime;
	  }

	  /**
	   * With no startTime parameter the day starts at 0 ms.
	   */
	  private String getStartTime(ViewContext viewCtx){
		  long startTime = 0;
				  
		  String stringStartTime = viewCtx.getRequest().getParameter("startTime");
		  if(stringStartTime != null && !stringStartTime.equals("")){
			  startTime = getLongTime(stringStartTime);
		  }
		  
		  return startTime + "";
	  }
	  
	  private String getEndTime(ViewContext viewCtx){
		  // The default 86,399,999 is the last millisecond of a day, so a missing endTime covers
		  // the whole day.
		  long endTime = 1000 * 60 * 60 * 24 - 1;
		  
		  String stringEndTime = viewCtx.getRequest().getParameter("endTime");
		  if(stringEndTime != null && !stringEndTime.equals("")){
			  endTime = getLongTime(stringEndTime);
		  }
		  
		  return endTime + "";
	  }

	  /**
	   * Repeats the defaults of getStartTime and getEndTime, so the difference always matches the
	   * startTime and endTime values. Example: "08:30" to "17:00" gives 61,200,000 − 30,600,000 =
	   * "30600000.0"; with neither parameter it gives "86399999.0".
	   */
	  private String diffTime(ViewContext viewCtx){
		  long endTime = 1000 * 60 * 60 * 24 - 1;
		  String stringEndTime = viewCtx.getRequest().getParameter("endTime");
		  if(stringEndTime != null && !stringEndTime.equals("")){
			  endTime = getLongTime(stringEndTime);
		  }
		  
		  long startTime = 0;
		  
		  String stringStartTime = viewCtx.getRequest().getParameter("startTime");
		  if(stringStartTime != null && !stringStartTime.equals("")){
			  startTime = getLongTime(stringStartTime);
		  }
		  
		 long startEndDiff = endTime - startTime;
		 return ( startEndDiff + ".0");
	  }
	  
	  /**
	   * Like diffTime, but the end is the smaller of the requested end time and
	   * powerTime.eventTime, which is compared directly with getLongTime values. The result has no
	   * ".0" suffix, and it goes negative if the start lies past the capped end.
	   */
	  private String diffToday(ViewContext viewCtx){
		  
		  	Long currTimeLong = new Long(System.currentTimeMillis());
		    PowerTimeObject powerTime = new PowerTimeObject(currTimeLong);
		    long endTime = powerTime.eventTime;
		  String stringEndTime = viewCtx.getRequest().getParameter("endTime");
		  if(stringEndTime != null && !stringEndTime.equals("")){
			  long tempEndTime = getLongTime(stringEndTime);
			  if(tempEndTime < endTime ){
				  endTime = tempEndTime;
			  }
		  }
		  
		  long startTime = 0;
		  
		  String stringStartTime = viewCtx.getRequest().getParameter("startTime");
		  if(stringStartTime != null && !stringStartTime.equals("")){
			  startTime = getLongTime(stringStartTime);
		  }
		  
		 long startEndDiff = endTime - startTime;
	     return ( startEndDiff + "");
	  }
	  /**
	   * Subtracts powerTime.eventTime from the last millisecond of a day, 86,399,999, using the
	   * same unit as the other time values.
	   */
	  private String getTodayRemainingTime(){
		  Long currTimeLong = new Long(System.currentTimeMillis());
		  PowerTimeObject powerTime = new PowerTimeObject(currTimeLong);
		  long removeTime = (1000 * 60 * 60 * 24 - 1) - powerTime.eventTime;
	      
		  return removeTime + "";
	  }

	  /**
	   * Puts a backslash before each single quote, so a'b becomes a\'b. If replaceAll throws, the
	   * trace is printed and "" is returned; the callers only pass non-null, non-empty names.
	   */
	  private String removeSingeCote(String value){
			String replacedString = "";
			try {
			 replacedString = value.replaceAll("\\'","\\\\\\'");
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return replacedString;
		}
	  
}
