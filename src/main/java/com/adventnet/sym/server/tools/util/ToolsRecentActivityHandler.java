/*
 * Builds the recent-activity feed for the tools and remote-desktop modules as a JSON array for a
 * web request. setRecentActivityFeeds picks which event modules the user may see: admins get every
 * module, while other users get a list chosen from the tools roles their role holds, via
 * getDCModuleIds and getModulesList. getToolsEventModuleList then builds one EventCode/EventLog
 * query, filtered by module, license, user and customer. It counts the matching rows to work out
 * paging and applies a five-row range. getToolsEventJSON runs the query and appends one object per
 * event after a leading paging object.
 */
package com.adventnet.sym.server.tools.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.audit.EventLogUtil;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToolsRecentActivityHandler {
	/**
	 * Shared instance, created lazily by getInstance on first call.
	 */
	private static ToolsRecentActivityHandler toolsRecActHandler = null;
	static String className = ToolsRecentActivityHandler.class.getName();
	Logger log = Logger.getLogger(className);
	public static final String REMOTE_DESKTOP_VIEWER= "Remote Desktop Viewer";
	public static final String TOOLS_USER="Tools_Admin";
	/**
	 * The entries are matched against EventCode.EVENT_MODULE, so they must equal the stored module
	 * names exactly.
	 */
	public static final String[] TOOLS_RDS_MODULES = {"Remote Control","Chat","Remote Shutdown","Wake On LAN","System Manager","System Tools","Announcement"};
	public static final String[] RDS_MODULES = {"Remote Control","Chat"};
	public static final String[] TOOLS_MODULES = {"Chat","Remote Shutdown","Wake On LAN","System Manager","System Tools","Announcement"};
	public static final String[] TOOLS_PATCH_MODULES={"Remote Shutdown","Wake On LAN","System Manager"};
	/**
	 * Page size of the feed, used both for the page count and for the row range of each page.
	 */
	public static final int ACTIVITY_FEED_COUNT=5;
	
	public static ToolsRecentActivityHandler getInstance() {
		if (toolsRecActHandler == null) {
			toolsRecActHandler = new ToolsRecentActivityHandler();
		}
		return toolsRecActHandler;
	}
	
	/**
	 * Returns the array built by getToolsEventModuleList: element 0 holds the paging flags, and
	 * the later elements hold one event each.
	 */
	public JSONArray setRecentActivityFeeds(HttpServletRequest request) throws Exception{
		
		ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		Long loginID=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		Long roleID=DMUserHandler.getRoleIdForUser(loginID);
		boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
		// Admins keep the full list, and so does any non-admin whose role matches none of the four
		// checks below.
		String[] modulesList=TOOLS_RDS_MODULES;
		if(!isAdmin) {
				//From UMModule check module Ids for the roles by using each role_nmaes and take role_id and compare with UMRoleModuleRelation
			String[] roleList= {"Tools_Read","Tools_Common_Read","Tool_RDS_Read","Tools_PM_Read"};
			// Maps each role name to its DC_MODULE_ID; a role with no row is missing here, so its
			// lookup gives null.
			Map<String,Long>moduleIdMap=getDCModuleIds(roleList);
			Long toolsModId=moduleIdMap.get("Tools_Read");
			Long toolsCommonModId=moduleIdMap.get("Tools_Common_Read");
			Long rdsModId=moduleIdMap.get("Tool_RDS_Read");
			Long toolsPMModId=moduleIdMap.get("Tools_PM_Read");
			Long[] toolsRdsModIds = {toolsModId,toolsCommonModId,rdsModId,toolsPMModId};
			
			//After obtaning roleId,compare with UMRoleModuleRelation
			Set modulueList=getModulesList(roleID,toolsRdsModIds);
			// Checks run in order, so RDS plus tools access wins over either alone, and the
			// patch-only list is used only when neither RDS nor tools access is present.
			if(modulueList.contains(rdsModId) && modulueList.contains(toolsModId)) {
				modulesList=TOOLS_RDS_MODULES;
			}
			else if(modulueList.contains(rdsModId)) {
				modulesList=RDS_MODULES;
			}
			else if(modulueList.contains(toolsModId)) {
				modulesList=TOOLS_MODULES;
			}
			else   if(modulueList.contains(toolsPMModId)) {
				modulesList=TOOLS_PATCH_MODULES;
			}
		}
		// For non-admins the query is also limited to events logged by the current user.
		JSONArray jsonArray = getToolsEventModuleList(request, isAdmin,modulesList);
			
		return jsonArray;
	}
	
	/**
	 * Reads UMModule joined to AaaRole for the given role names and returns role name to
	 * DC_MODULE_ID; on any exception it logs and returns whatever was collected so far, possibly
	 * an empty map.
	 */
	public Map<String,Long> getDCModuleIds(String[] roleNames){
		Map<String,Long> moduleIdMap=new HashMap();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("UMModule"));
			selectQuery.addJoin(new Join("UMModule", "AaaRole",
										 new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(new Column(null, "*"));
			Criteria roleCriteria = new Criteria(new Column("AaaRole", "NAME"),
										   roleNames, 8);
			selectQuery.setCriteria(roleCriteria);
								  
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator itr=dataObject.getRows("UMModule");
				while(itr.hasNext()){
					Row umRow=(Row)itr.next();
					long moduleId=(long)umRow.get("DC_MODULE_ID");
					// A module id already stored under another role name is skipped, so only the
					// first role name seen for that id is kept.
					if((moduleIdMap.containsValue(moduleId))){
						continue;
					}
					Long roleId=(Long)umRow.get("ROLE_ID");
					// Looks up the role name in the fetched AaaRole rows rather than querying the
					// database again.
					Row arRow=dataObject.getRow("AaaRole", new Criteria(new Column("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
					String roleName=(String)arRow.get("NAME");
					moduleIdMap.put(roleName,moduleId);
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING,"Exception while getting value in UMModule table, Methodname : getDCModuleId , Exception :",e);
		}
	  return moduleIdMap;
	
	}
	
	/**
	 * Returns the DC_MODULE_IDs that the role is linked to through UMRoleModuleRelation,
	 * restricted to the ids passed in; on failure it logs and returns the set built so far.
	 */
	public Set getModulesList(Long umRoleID,Long[] toolsRdsModIds){
		Set umModuleSet = new HashSet();
		try {
			String[] baseCol = {"UM_MODULE_ID"}; 
			String[] refColumn={"UM_MODULE_ID"}; 
			SelectQuery query= new SelectQueryImpl(Table.getTable("UMModule"));
			query.addJoin(new Join("UMModule","UMRoleModuleRelation",baseCol,refColumn, Join.INNER_JOIN));
			Criteria umRoleModIdCrit=new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), umRoleID , QueryConstants.EQUAL);			
			Criteria umRoleModIdCrit2=new Criteria(Column.getColumn("UMModule", "DC_MODULE_ID"), toolsRdsModIds , QueryConstants.IN);
			Column dcModuIDDCol=Column.getColumn("UMRoleModuleRelation", "UM_MODULE_ID");
			Column dcModuIDDCol1=Column.getColumn("UMModule", "UM_MODULE_ID");
			Column dcModuIDDCol2=Column.getColumn("UMModule", "DC_MODULE_ID");
			query.addSelectColumn(dcModuIDDCol);
			query.addSelectColumn(dcModuIDDCol1);
			query.addSelectColumn(dcModuIDDCol2);
			// Only the role criteria goes to the database; the DC_MODULE_ID IN criteria is applied
			// afterwards to the fetched rows.
			query.setCriteria(umRoleModIdCrit);
			query.setDistinct(true);
			DataObject umModIdDO = SyMUtil.getPersistence().get(query);
			String querygot=RelationalAPI.getInstance().getSelectSQL(query);
			log.log(Level.FINEST,"querygot - {0}", querygot);
			if(!umModIdDO.isEmpty()){
				// Filters the fetched UMModule rows in memory by toolsRdsModIds, so ids outside
				// that array never reach the set.
				Iterator it=umModIdDO.getRows("UMModule",umRoleModIdCrit2);
				while(it.hasNext()){
					Row meetingRow=(Row)it.next();
					Long umModuleID=(Long)meetingRow.get("DC_MODULE_ID");
					umModuleSet.add(umModuleID);
				}
			}
		} catch (Exception ex) {
			log.log(Level.WARNING,"Exception in getModulesList - ", ex);
		}
		return umModuleSet;
	}
	
	/**
	 * Reads the request parameters navigateNext, whose part after the first underscore is the
	 * 1-based page number, and navigationClick ("navNext" or "navPrev"). With neither set, it
	 * returns the first five events and no next/previous flags.
	 */
	public JSONArray getToolsEventModuleList(HttpServletRequest request,boolean isAdmin,String[] modulesList){
		int rangeVal = 1;
		int totalRowsCount = 0;
		int totalPageIndex = 0;
		int remainderVal = 0;
		SelectQuery selQuery = null;
		
		JSONArray moduleEventsJSONArray = new JSONArray();
		
		Criteria toolsModuleCriteria = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), modulesList, QueryConstants.IN);
		//Avoid unwanted tools event logs.
		Criteria cri = EventLogUtil.getInstance().getLicenseCriteriaForEventCode();
		if(cri!=null){
			toolsModuleCriteria = toolsModuleCriteria.and(cri);
		}
		
		selQuery = getEventCodeSelectQuery(toolsModuleCriteria);
		String navigateNext = request.getParameter("navigateNext");
		String navNextPageNum[] = new String[0];
		int next_nav_ind = 1;
		if (navigateNext != null) {
			navNextPageNum = navigateNext.split("_");
			// For example "page_3" gives page 3; a value with no underscore makes
			// navNextPageNum[1] throw, and that exception is not caught here.
			next_nav_ind = Integer.valueOf(navNextPageNum[1]);
		}
		// Adds the user and customer filters, the EventLog join, the select columns and the sort;
		// this must happen before counting so that the count sees the same filters.
		selQuery = getEventCodeSelQueryForModuleCrit(selQuery,request,isAdmin);
		
		try {
			// Paginated Navigation
            int stopRange = next_nav_ind;
            
            DataObject dataObj = SyMUtil.getPersistence().get(selQuery);
            JSONObject jsonObj = new JSONObject();
            if (!dataObj.isEmpty()) {
                // Counts every matching row because no range has been set yet, so setRange must
                // stay after this call.
                totalRowsCount = getTotalCount(selQuery);
                remainderVal = totalRowsCount % ACTIVITY_FEED_COUNT;
                // Rounds up: 12 rows give 12/5 = 2 with remainder 2, so totalIndex is 3.
                totalPageIndex = totalRowsCount / ACTIVITY_FEED_COUNT;
                if (remainderVal > 0) {
                    ++totalPageIndex;
                }
             }
             jsonObj.put("totalIndex", totalPageIndex);
             boolean enablePrev = false;
             String isClickNextPrev = request.getParameter("navigationClick");
             if("navNext".equalsIgnoreCase(isClickNextPrev)){
            	 // Next is enabled only while rows remain beyond the current page; with 12 rows,
            	 // page 2 gives 12 > 10, so next is on, and page 3 gives 12 > 15, false, so next
            	 // is off.
            	 if (totalRowsCount > stopRange * ACTIVITY_FEED_COUNT) {
            		 boolean enableNext = true;
                     jsonObj.put("isNextEnabled", enableNext);
                     if (stopRange > 1){
                          enablePrev = true;
                          // First row of the page, 1-based: page 3 gives 5*2+1 = 11, so Range(11,
                          // 5) selects rows 11 to 15.
                          rangeVal = ACTIVITY_FEED_COUNT * (stopRange - 1) + 1;
                     } else {
                    	  enablePrev = false;
                     }
                     jsonObj.put("isPrevEnabled", enablePrev);
                 }
                 else{
                	 boolean enableNext = false;
                	 jsonObj.put("isNextEnabled", enableNext);
                     if (stopRange > 1){
                         enablePrev = true;
                         rangeVal = ACTIVITY_FEED_COUNT * (stopRange - 1) + 1;
                     } else {
                    	  enablePrev = false;
                     }
                     jsonObj.put("isPrevEnabled", enablePrev);
                  }
             }
            else if("navPrev".equalsIgnoreCase(isClickNextPrev)){
            	 // Moving back always leaves a later page, so next is enabled without checking the
            	 // count.
            	 boolean enableNext = true;
                 jsonObj.put("isNextEnabled", enableNext);
                 if (stopRange > 1){
                     enablePrev = true;
                     rangeVal = ACTIVITY_FEED_COUNT * (stopRange - 1) + 1;
                 } else {
                	  enablePrev = false;
                 }
                 jsonObj.put("isPrevEnabled", enablePrev);
             }
            Range range = new Range(rangeVal, ACTIVITY_FEED_COUNT);
            selQuery.setRange(range);
			// The paging object goes in first so that the event rows follow it; if an exception is
			// thrown above, it is never added and the query may run without a range.
			moduleEventsJSONArray.put(jsonObj);
		} catch (Exception ex) {
			log.log(Level.WARNING,"Exception in getEventCodeSelQueryForModuleCrit - ", ex);
		}
		moduleEventsJSONArray = getToolsEventJSON(selQuery,request,moduleEventsJSONArray);
		return moduleEventsJSONArray;
	}
	
	/**
	 * Starts a query on EventCode, filtered by the given criteria when it is not null.
	 */
	private SelectQuery getEventCodeSelectQuery(Criteria licenseToolsModCrit){
		SelectQuery query= new SelectQueryImpl(Table.getTable("EventCode"));
		if(licenseToolsModCrit!=null){
			query.setCriteria(licenseToolsModCrit);
		}
		return query;
	}
	
	/**
	 * Adds to the given query in place and returns it; if an exception is thrown partway, the
	 * query is returned as far as it was built.
	 */
	private SelectQuery getEventCodeSelQueryForModuleCrit(SelectQuery toolsEventQuery, HttpServletRequest request,boolean isAdmin){
		try {
			//Filter tools module event log based on user-name.
			if(!isAdmin) {
				String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();	//logged in user name
				Criteria userCriteria = new Criteria(Column.getColumn("EventLog", "LOGON_USER_NAME"), loginUser , QueryConstants.EQUAL,false);
				if(CustomerInfoUtil.isSAS()){
					// On SAS the user name derived from the login email is also accepted, ORed
					// with the login name.
					Criteria userNameCriteria = new Criteria(Column.getColumn("EventLog", "LOGON_USER_NAME"), ApiFactoryProvider.getAuthUtilAccessAPI().getUsernameFromEmail(loginUser) , QueryConstants.EQUAL,false);
					userCriteria=userCriteria.or(userNameCriteria);
				}
				Criteria existingCrit = toolsEventQuery.getCriteria();
				
				if (existingCrit != null) {
					// The new criteria is ANDed with the existing one so that the module and
					// license filters stay in force.
					userCriteria = userCriteria.and(existingCrit);
				}
				toolsEventQuery.setCriteria(userCriteria);
			}
			
			String[] baseColumn = {"EVENT_ID"}; 
			String[] refColumn={"EVENT_ID"}; 
			Join eventIDJoin = new Join("EventCode", "EventLog", baseColumn, refColumn, Join.INNER_JOIN);
			// The EventLog join is needed because the user filter, the select columns and the sort
			// all refer to EventLog columns.
			toolsEventQuery.addJoin(eventIDJoin);
			
			//Add customer criteria while requesting it from msp instance
			Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			if(isMSP){
				Long customerID=MSPWebClientUtil.getCustomerID(request);
				String[] custBaseColumn = {"EVENT_LOG_ID"}; 
				String[] custRefColumn={"EVENT_LOG_ID"};
				// Under MSP only events linked in CustomerEventLog to the customer from the
				// request are kept.
				toolsEventQuery.addJoin(new Join("EventLog", "CustomerEventLog", custBaseColumn, custRefColumn, Join.INNER_JOIN));
				Criteria custCrit = new Criteria(Column.getColumn("CustomerEventLog", "CUSTOMER_ID"), customerID , QueryConstants.EQUAL);			
				Criteria existingCrit = toolsEventQuery.getCriteria();
				if (existingCrit != null) {
					custCrit = custCrit.and(existingCrit);
				}
				toolsEventQuery.setCriteria(custCrit);
			}
			
			Column eventIDCol=Column.getColumn("EventCode", "EVENT_ID");
			Column eventModCol=Column.getColumn("EventCode", "EVENT_MODULE");
			Column eventModLabelCol=Column.getColumn("EventCode", "EVENT_MODULE_LABEL");
			Column eventType=Column.getColumn("EventCode", "EVENT_TYPE");	
			Column eventRemarks=Column.getColumn("EventLog", "EVENT_REMARKS");
			Column remarksArgs=Column.getColumn("EventLog", "EVENT_REMARKS_ARGS");
			Column eventTimeStamp=Column.getColumn("EventLog", "EVENT_TIMESTAMP");
			Column userName=Column.getColumn("EventLog", "LOGON_USER_NAME");
			toolsEventQuery.addSelectColumn(eventIDCol);
			toolsEventQuery.addSelectColumn(eventModCol);
			toolsEventQuery.addSelectColumn(eventModLabelCol);
			toolsEventQuery.addSelectColumn(eventType);
			toolsEventQuery.addSelectColumn(eventRemarks);
			toolsEventQuery.addSelectColumn(eventTimeStamp);
			toolsEventQuery.addSelectColumn(remarksArgs);
			toolsEventQuery.addSelectColumn(userName);
			
			// Sorts on the event timestamp with the ascending flag set to false, so the newest
			// events come first.
			SortColumn sortCol = new SortColumn(eventTimeStamp, false);
			toolsEventQuery.addSortColumn(sortCol);
		} catch (Exception ex) {
			log.log(Level.WARNING,"Exception in getEventCodeSelQueryForModuleCrit - ", ex);
		}
		return toolsEventQuery;
	}
	
	/**
	 * Runs the whole query on a fresh connection and counts the rows by stepping through them; it
	 * returns 0 if the query fails, and it closes the data set and the connection in every case.
	 */
	private int getTotalCount(SelectQuery selectQuery) {
        java.sql.Connection con = null;
        DataSet computerDataSet = null;
        int recordCount = 0;
        try {
            con = RelationalAPI.getInstance().getConnection();
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while (computerDataSet.next()) {
                ++recordCount;
            }
        } catch (Exception ex) {
        	log.log(Level.WARNING,"Exception in getTotalCount", ex);
        } finally {
            if (computerDataSet != null) {
                try {
                    computerDataSet.close();
                } catch (java.sql.SQLException ex) {
                	log.log(Level.WARNING,"Exception in  computerDataSet.close()", ex);
                } finally {
                	log.log(Level.INFO, "Finally in toolsEventDataList.close()");
                }
            }
            closeConnection(con);
        }
        return recordCount;
    }
	
	/**
	 * Runs the paged query and appends one object per row to the given array, which is also
	 * returned. An exception stops the loop, so the rows already added are kept and the rest are
	 * dropped.
	 */
	public JSONArray getToolsEventJSON(SelectQuery selectQuery,HttpServletRequest request,JSONArray jsonArray) {
        java.sql.Connection con = null;
        DataSet toolsEventDataList = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            toolsEventDataList = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            JSONObject jsonObj; 
            while (toolsEventDataList.next()){
            	jsonObj = new JSONObject();
            	String eventModule = (String) toolsEventDataList.getValue("EVENT_MODULE");
            	jsonObj.put("MODULE_NAME", eventModule);
            	
            	String userEvent = (String) toolsEventDataList.getValue("LOGON_USER_NAME");
            	jsonObj.put("USER_NAME", userEvent);
            	
            	// EVENT_TYPE is cast to Integer, so the column must come back as an int type.
            	Integer eventTypeVal = (Integer) toolsEventDataList.getValue("EVENT_TYPE");
            	jsonObj.put("EVENT_TYPE", eventTypeVal);
            	
                String i18nName = (String) toolsEventDataList.getValue("EVENT_MODULE_LABEL");
                jsonObj.put("EVENT_MODULE_LABEL", i18nName);

                // A null timestamp would fail when it is unboxed for Date, which ends the loop
                // through the catch below.
                Long eventTimeVal = (Long) toolsEventDataList.getValue("EVENT_TIMESTAMP");
                Date dateObj=new Date(eventTimeVal);
                jsonObj.put("EVENT_TIME_AGO", SyMUtil.getDateTimeString(dateObj));
                
                String eventRemarks=(String) toolsEventDataList.getValue("EVENT_REMARKS");
                String remarksArgs =(String) toolsEventDataList.getValue("EVENT_REMARKS_ARGS");
                // The remark text is expanded with its arguments for display, and the raw
                // arguments are returned alongside it.
                eventRemarks = I18NUtil.transformRemarks(eventRemarks,remarksArgs);
                jsonObj.put("EVENT_REMARKS",eventRemarks);
                jsonObj.put("EVENT_REMARKS_ARGS",remarksArgs);
                jsonArray.put(jsonObj);
            }
        } catch (Exception ex) {
        	log.log(Level.WARNING,"Exception in getToolsEventJSON", ex);
        } finally {
            if (toolsEventDataList != null) {
                try {
                	toolsEventDataList.close();
                } catch (java.sql.SQLException ex) {
                	log.log(Level.WARNING,"Exception in  toolsEventDataList.close()", ex);
                } finally {
                	log.log(Level.INFO, "Finally in toolsEventDataList.close()");
                }
            }
            // The connection is closed after the data set, on both success and failure.
            closeConnection(con);
        }
        return jsonArray;
    }

	/**
	 * Does nothing for a null connection, and logs any close failure instead of throwing it.
	 */
	public void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
        	log.log(Level.WARNING,"Exception occoured in closeConnection....", ex);
        }
    }
}
