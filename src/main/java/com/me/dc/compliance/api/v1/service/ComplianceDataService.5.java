package com.me.dc.compliance.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.compliance.intermediate.compliance.PolicyGrpConfigHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

import org.json.JSONException;

/**
 * This class lists all necessary data services.
 */
public class ComplianceDataService
{
    private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());
    /**
     * Used by initiateComplianceScan to regenerate the collection XML.
     */
    PolicyGrpConfigHandler policyGrpConfigHandler = new PolicyGrpConfigHandler();
    /**
     * Getting CG name from CG
     */
    public static HashMap getCGNameFromCG(Long grpResId)
    {
        HashMap<String, String> props = new HashMap<String, String>();

        try
        {
            SelectQuery cgQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
            cgQuery.addJoin(new Join("PoliciesCustomGroup", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            // Both sides of the join are pinned to the same id, so only the group's own Resource
            // row can match.
            Criteria crit = new Criteria(Column.getColumn("PoliciesCustomGroup", "GROUP_RESOURCE_ID"), grpResId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), grpResId, QueryConstants.EQUAL));
            cgQuery.addSelectColumn(new Column(null, "*"));
            cgQuery.setCriteria(crit);
            DataObject dataObject = SyMUtil.getPersistence().get(cgQuery);
            if (!dataObject.isEmpty())
            {
                // Only the first Resource row is read; the map stays empty when the group is not
                // found or the query fails.
                Row cgName = dataObject.getRow("Resource");
                props.put("CG_NAME", String.valueOf(cgName.get("NAME")));
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception while getting collectionId from cg", ex);
        }
        return props;

    }
    /*
     * Compliance Scheduler 
     */
    public static Map getSchedulerForAgent(Long taskId) {
        // Stays null when the schedule JSON cannot be read; other exceptions reach the caller.
        Map schedulerMap = null;
        try {
        	SchedulerProviderInterface schedulerAPI = (SchedulerProviderInterface)ApiFactoryProvider.getSchedulerAPI();
            String scheduleName = schedulerAPI.getScheduleNameForTask(taskId);
            // current system time, passed along to the schedule lookup
            Long dateTime = System.currentTimeMillis();
            org.json.JSONObject scheduler = schedulerAPI.getScheduleJsonValues(scheduleName, true, false, false, false, dateTime);
            schedulerMap = com.me.devicemanagement.framework.server.util.SyMUtil.jsonToMap(scheduler, false);
            String scheduleType = (String) schedulerMap.get("scheduleType");
            // These keys are dropped from the map returned for the agent; getSchedulerDetails
            // keeps them.
            schedulerMap.remove("scheduleTypeExtraText");
            schedulerMap.remove("nextRunTime");
            schedulerMap.remove("emailReqInSched");
            schedulerMap.remove("startTimeExtraText");
            if(scheduleType.equals("Weekly")){
            	// Comma-separated values become String arrays, so "1,3,5" becomes ["1", "3", "5"].
            	String[] daysOfWeek = schedulerMap.get("daysOfWeek").toString().split(",");
            	schedulerMap.replace("daysOfWeek", daysOfWeek);
            }else if(scheduleType.equals("Monthly")){
            	String[] monthsList = schedulerMap.get("monthsList").toString().split(",");
            	schedulerMap.replace("monthsList", monthsList);
            	// monthlyWeekNum is split only when the monthly schedule runs on a week day.
            	if(schedulerMap.get("monthlyPerform").equals("WeekDay")){
            		String[] monthlyWeekNum = schedulerMap.get("monthlyWeekNum").toString().split(",");
            		schedulerMap.replace("monthlyWeekNum", monthlyWeekNum);
            	}
            }
        } catch (JSONException e) {
           logger.log(Level.WARNING, "Exception while getting scheduler from agent", e);
        }
        return schedulerMap;

    }
    
    public static Map getSchedulerDetails(Long taskId){
    		Map schedulerMap = null;
            try {
        		SchedulerProviderInterface schedulerAPI = (SchedulerProviderInterface)ApiFactoryProvider.getSchedulerAPI();
                String scheduleName = schedulerAPI.getScheduleNameForTask(taskId);
                // current system time, passed along to the schedule lookup
                Long dateTime = System.currentTimeMillis();
                org.json.JSONObject scheduler = schedulerAPI.getScheduleJsonValues(scheduleName, true, false, false, false, dateTime);
                schedulerMap = com.me.devicemanagement.framework.server.util.SyMUtil.jsonToMap(scheduler, false);
                String scheduleType = (String) schedulerMap.get("scheduleType");
                // With no schedule type from the scheduler, the task is described as a one-time
                // run: REPEAT_FREQUENCY becomes the type, and the run time comes from the task's
                // STARTTIME.
                if(scheduleType == null){
                	try{
                		Criteria criteria = new Criteria(Column.getColumn("ScheduledTaskDetails", "TASK_ID"), taskId,QueryConstants.EQUAL);
                        DataObject dataObject = SyMUtil.getPersistence().get("ScheduledTaskDetails", criteria);
                        Row row = dataObject.getFirstRow("ScheduledTaskDetails");
                        scheduleType = (String)row.get("REPEAT_FREQUENCY");
                        
                        schedulerMap.put("scheduleType", scheduleType);
                        schedulerMap.put("taskTimeZone",ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID());
                        
                        schedulerMap.put("scheduleTypeExtraText", "Once");
                        schedulerMap.put("nextRunTime", "--");
                        schedulerMap.put("startTimeExtraText", "--");
                        Criteria criteria1 = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId,QueryConstants.EQUAL);
                        DataObject dataObject1 = SyMUtil.getPersistence().get("TaskDetails", criteria1);
                        Row row1 = dataObject1.getFirstRow("TaskDetails");
                        Long onceTime = (Long)row1.get("STARTTIME");
                        // Calendar.getInstance() splits STARTTIME in the JVM's default time zone,
                        // while taskTimeZone holds the user's zone id.
                        java.util.Calendar calendar = java.util.Calendar.getInstance();
                        calendar.setTimeInMillis(onceTime);
                        HashMap schedHash = new HashMap();
                        // Calendar fields by number: 1 is YEAR, 2 is the zero-based MONTH, 5 is
                        // DAY_OF_MONTH, 11 is HOUR_OF_DAY, 12 is MINUTE and 13 is SECOND.
                        schedHash.put("startYear", calendar.get(1));
                        schedHash.put("startMonth", calendar.get(2));
                        schedHash.put("startDate", calendar.get(5));
                        schedHash.put("exeHours", calendar.get(11));
                        schedHash.put("exeMinutes", calendar.get(12));
                        schedHash.put("exeSeconds", calendar.get(13));
                        schedHash.put("schedType", "Once");
                        int day = (int) schedHash.get("startDate");
                        int month = (int) schedHash.get("startMonth");
                        int year = (int) schedHash.get("startYear");
                        String dateOfExec="";
                        // MONTH is zero-based, so index 8 prints as "09" and index 9 as "10"; with
                        // month index 2 and day 5 the date begins "03/05/".
                        if (month < 9) {
                            dateOfExec = dateOfExec.concat("0" + (month + 1) + "/");
                        } else {
                            dateOfExec = dateOfExec.concat("" + (month + 1) + "/");
                        }
                        if (day < 10) {
                            dateOfExec = dateOfExec.concat("0" + day + "/");
                        } else {
                            dateOfExec = dateOfExec.concat("" + day + "/");
                        }
                        dateOfExec = dateOfExec.concat("" + year);
                        int hours = (int) schedHash.get("exeHours");
                        int minutes = (int) schedHash.get("exeMinutes");
                        String updateTime = null;
                        String hourStr=null;
                        // Hours and minutes are zero-padded to two digits, so 9 hours and 7
                        // minutes give "09:07".
                        if (hours < 10) {
                            hourStr = "0" + hours;
                        } else {
                        	hourStr = hours + "";
                        }
                        if (minutes < 10) {
                            updateTime = hourStr + ":0" + minutes;
                        } else {
                            updateTime = hourStr + ":" + minutes;
                        }
                        schedulerMap.put("onceTime", dateOfExec + ", " + updateTime);
                        schedulerMap.put("startTimeText",dateOfExec + ", " + updateTime);
                	}catch(Exception e){
                		logger.log(Level.WARNING,"Exception while getting scheduler details", e);
                	}
                }
                
                if(scheduleType.equals("Weekly")){
                	String[] daysOfWeek = schedulerMap.get("daysOfWeek").toString().split(",");
                	schedulerMap.replace("daysOfWeek", daysOfWeek);
                }else if(scheduleType.equals("Monthly")){
                	String[] monthsList = schedulerMap.get("monthsList").toString().split(",");
                	schedulerMap.replace("monthsList", monthsList);
                	if(schedulerMap.get("monthlyPerform").equals("WeekDay")){
                		String[] monthlyWeekNum = schedulerMap.get("monthlyWeekNum").toString().split(",");
                		schedulerMap.replace("monthlyWeekNum", monthlyWeekNum);
                	}
                }
                return schedulerMap;
            } catch (JSONException e) {
               logger.log(Level.WARNING, "Exception while getting scheduler details", e);
            }
            return schedulerMap;
    }
    
    /**
     * Getting CGpolicies list
     */
    public static ArrayList<String> getCGPoliciesList(Long grpResId)
    {
       // Empty when the group has no policy groups or the query fails; ids are returned as
       // strings.
       ArrayList<String> result = new ArrayList<String>();

        try
        {
           SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"), grpResId, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator itr = dataObject.getRows("PolicyGrpToCustomGrpRel");
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                result.add(row.get("POLICY_GRP_ID").toString());
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception while getting cg policies list", ex);
        }
        return result;

    }
	/**
	 * Fills returnHash in place and returns the same map; any failure is rethrown as SyMException
	 * with code 1001.
	 */
	public HashMap getNotificationDetails(HashMap returnHash, Long collectionID, Hashtable configMap) throws SyMException {
		try{
			String email=""; 
			
			Long userId =  (Long) configMap.get("userId");
			new AlertsUtil();
			

			DataObject alertDO = AlertsUtil.getAlertSettingDO("compliance-alert",collectionID);
						if ((alertDO != null) && (!alertDO.isEmpty())) {
							Row alertRow =alertDO.getRow("AlertSettings");
							email= (String) alertRow.get("EMAIL_ADDR");
							// Only an empty EMAIL_ADDR falls back to the user's contact email; a
							// null value is passed through as null.
							if(email!=null && email.equals("")){
								Properties contactInfoProp=DCCoreUserHandler.getContactInfoProp(userId);
								email=contactInfoProp.getProperty("EMAIL_ID");
					            if(email==null){
					            	email="";
					            }
							}
							
							   returnHash.put("enableNotification",true);
							   returnHash.put("notificationDuration",alertRow.get("PERIODIC_TIME"));
							   returnHash.put("notificationEnabledDays",alertRow.get("ENABLED_DAYS"));
							   returnHash.put("email",email);
							   Object pushNotificationId=alertRow.get("PUSH_NOTIFICATION_ID");
							   String pushNotifyUsers = "";
								if(pushNotificationId!=null){
									pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByNotificationId((Long) pushNotificationId);
									
									// enableMobileNotificationForUserIDs is set only when the
									// notification has at least one user, so callers must allow
									// for the key being absent.
									if(!pushNotifyUsers.isEmpty()){
										String[] pusNotyUaserArray = pushNotifyUsers.split(",");
										returnHash.put("enableMobileNotificationForUserIDs",new ArrayList<String>(Arrays.asList(pusNotyUaserArray)));
									}
								}
						}
						else
						{
							Properties contactInfoProp=DCCoreUserHandler.getContactInfoProp(userId);
							email=contactInfoProp.getProperty("EMAIL_ID");
				            if(email==null){
				            	email="";
				            }
							returnHash.put("email",email);
						    returnHash.put("enableNotification",false);
						}
				return returnHash;
			
		}catch(Exception ex){
			logger.log(Level.WARNING, "Caught exception while populating formbean during configuration modification...", ex);
			throw new SyMException(1001,ex);
		}
	}

	  /**
	   * Copies a default policy group into a new custom group (POLICY_GRP_TYPE 0) that refers back
	   * to it, along with its profile links.
	   */
	  public HashMap<String, Object> addDefaultTemplateToCustom(Long defaultPolicyGrpId,String defaultPolicyGrpName,Integer platform,Long customerId,Long userId){
	        HashMap<String, Object> result = new HashMap<String, Object>();
	        try{
	            DataObject dataObject = new WritableDataObject();

	            	Row row = new Row("CustomPolicyGrpDetails");
	                row.set("POLICY_GRP_NAME",defaultPolicyGrpName);
	                row.set("POLICY_GRP_TYPE",0);
	                row.set("REF_POLICY_GRP_ID",defaultPolicyGrpId);
	                row.set("PLATFORM_ID", platform);
	                row.set("CUSTOMER_ID", customerId);
	                row.set("USER_ID", userId);
	                row.set("LAST_MODIFIED_BY",userId);
	                Long currentTime = System.currentTimeMillis();
	                row.set("CREATED_TIME", currentTime);
	                row.set("UPDATED_TIME", currentTime);
	                dataObject.addRow(row);
	                DataAccess.add(dataObject);
	                // POLICY_GRP_ID is read only after DataAccess.add has stored the row, so the
	                // generated id is on it; reading it before the add would not give the new
	                // group's id.
	                Long policyGrpId=(Long)row.get("POLICY_GRP_ID");
	                
	                
	                 // A fresh data object keeps the group row, already added above, out of the
	                 // second add, which carries only the profile rows.
	                 dataObject = new WritableDataObject();

		            DataObject dataObject1 = DataAccess.get("PolicyGrpToProfiles", new Criteria(Column.getColumn("PolicyGrpToProfiles", "POLICY_GRP_ID"), defaultPolicyGrpId, QueryConstants.EQUAL));
		          
		            // With no profiles on the default group, the second add is skipped and the
		            // copy has no profile rows.
		            if(!dataObject1.isEmpty()){
		                Iterator iterator = dataObject1.getRows("PolicyGrpToProfiles");
		                while (iterator.hasNext()) {
		                	Row policyToProfilesRow = (Row)iterator.next();
		                    Row row1 = new Row("CustomPolicyGrpToProfiles"); 

		                	row1.set("POLICY_GRP_ID",policyGrpId);
		                	row1.set("PROFILE_ID",policyToProfilesRow.get("PROFILE_ID"));
		                	row1.set("PROFILE_TYPE",policyToProfilesRow.get("PROFILE_TYPE"));
		                    dataObject.addRow(row1); 
		                }
						DataAccess.add(dataObject);
		            }
	                
					
	                DCEventLogUtil.getInstance().addEvent(14063, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null,
	                		"dc.patch.moved_to_policy_groups", defaultPolicyGrpName, true);
	             
	                // The policy group JSON is generated only after the group and its profile rows
	                // are stored.
	                generatePolicyGrpJsonCreate(customerId, Collections.singletonList(policyGrpId));

	                result.put("status","success");
	                
		}
		catch(Exception ex){
			// Failures are reported as status "failed" instead of being thrown.
			result.put("status","failed");
           logger.log(Level.WARNING, "Exception while adding default template to custom group", ex);
		}
		return result;
	  }
		
	  
	  /**
	   * The status map starts as "failed" and is set to "inProgress" only when every step
	   * succeeds.
	   */
	  public HashMap initiateComplianceScan(Long customGroupId, Long customerID, DCUser dcUser) throws DCAPIException
		{
			HashMap status = new HashMap();
			status.put("status", "failed");
			status.put("message", "Scan initiation failed");
			Long userId = dcUser.getUserID();
			String type = "customGrp";
			// The restriction check runs before any lookup, and a refusal is returned as a "Not
			// Authorised" status rather than thrown.
			Boolean isActionRestricted = isActionRestricted(customGroupId,type, dcUser);
			if (isActionRestricted) {
				status.put("message", "Not Authorised");
				return status;
			}
			try
			{
				Long collectionId = (Long)ComplianceUtil.getPoliciesCGDetails(customGroupId).get("COLLECTION_ID");
					
				int coolingPeriod = DCApiFactoryProvider.getComplianceScanUtilAPI().getScanAllCoolingPeriod();
				// A scan within the cooling period is refused with PRECONDITION_FAILED, and the
				// period goes into the message.
				if (DCApiFactoryProvider.getComplianceScanUtilAPI().isScanAllFrozen(customGroupId, userId)) {
					logger.log(Level.INFO, "initiateComplianceScan: Scan All button is frozen\n");
					throw new DCAPIException(Response.Status.PRECONDITION_FAILED, 130002L,
							"dc.compliance.scan_all_cooldown_alert", new String[] { Integer.toString(coolingPeriod) });
				}
				String collectionPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
				// The file name is joined with a backslash separator.
				collectionPath+= "\\collection.xml";
				DataObject requestDO = SyMUtil.getPersistence().constructDataObject();
				Row paramRow = new Row("AgentRequestParams");
				paramRow.set("PARAM_VALUE", collectionPath);
				paramRow.set("AGENT_REQUEST_PARAM_ID", Integer.valueOf(1));
				paramRow.set("PARAM_NAME", "COLLECTION_PATH");
				requestDO.addRow(paramRow);
				// Versions are updated and the collection XML is regenerated before the request
				// that points agents at that file is created.
				policyGrpConfigHandler.updateCollectionVersionsAndGenerateXml(collectionId,customGroupId);
				String reqKey = "Collection:" + collectionId;
				List<Integer> platformIDList = Arrays.asList(new Integer[0]);
				HashMap masterMetaDataMap = (HashMap)ApiFactory.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION", 2);
				Long masterMetaDataVersion = (Long)masterMetaDataMap.get(collectionId);
				List computers = ComplianceUtil.getInstance().getComputersForCG(customGroupId, platformIDList);
				// With no computers in the group, the default "failed" status is returned, and
				// nothing is queued or recorded for cooldown.
				if (computers.isEmpty()) {
					logger.log(Level.SEVERE, "Empty computers list received!");
					return status;
				}
				Integer platFormID = CollectionUtil.getCollectionPlatForm(collectionId);
				AgentRequestHandler.getInstance().createAndAddAgentRequest(Integer.valueOf(2002), requestDO, computers, reqKey, masterMetaDataVersion, platFormID);
				DCEventLogUtil.getInstance().addEvent(14068, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null,	"vmp.compliance.scan_started", SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(customGroupId), true);
				// The cooldown entry is recorded only after the agent request is queued and the
				// event logged, so an early return or exception never freezes Scan All for this
				// group and user.
				DCApiFactoryProvider.getComplianceScanUtilAPI().addCacheEntry(coolingPeriod, customGroupId, userId);
				status.put("status", "inProgress");
				status.put("message", "Scan initiated successfully");
				
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "initiateComplianceScan: Failed to initiate compliance scan\n");
				ex.printStackTrace();
				// Only DCAPIException, such as the cooldown refusal, reaches the caller; every
				// other exception is logged and the default "failed" status is returned.
				if((ex instanceof DCAPIException)){
					throw (DCAPIException)ex;
				}
			}
			return status;
		}
	  
	  /**
	   * Only profiles of policy groups linked to this custom group for the given customer are
	   * returned.
	   */
	  public HashMap<String, Object> getProfilesForCG(Long grpResourceId, Long resourceId, Long customerId){
		
		HashMap<String, Object> profiles = new HashMap<String, Object>();
		ArrayList ovalList = new ArrayList();
		ArrayList xccdfList = new ArrayList();				
		try{	  			   
	   			
	            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
	            selectQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpToProfiles", new String[] { "POLICY_GRP_ID" }, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
	            Criteria criteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"), grpResourceId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
				selectQuery.setCriteria(criteria);
				selectQuery.addSelectColumn(Column.getColumn(null, "*"));
				
	           	Long collectionId=getCollectionIdFromCG(grpResourceId);

				DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Iterator iterator = dataObject.getRows("CustomPolicyGrpToProfiles");
					HashMap profileIds = new HashMap<Integer,ArrayList>() ;
				    ArrayList xccdfProfileList = new ArrayList();
					ArrayList ovalProfileList = new ArrayList();
	             	while(iterator.hasNext())
					{
	   					Row row = (Row)iterator.next();	
	   					Integer profileType=(Integer)row.get("PROFILE_TYPE");
	   					Long profileId=(Long)row.get("PROFILE_ID");
	   					// PROFILE_TYPE 1 is filed as XCCDF and every other value as OVAL; a null
	   					// type fails on unboxing and ends in the catch.
	   					if(profileType == 1){

	   						xccdfProfileList.add(profileId);
	   					}
	   					else{
	   						ovalProfileList.add(profileId);
	   					}
	            	}
					profileIds.put(1,xccdfProfileList);
					profileIds.put(0, ovalProfileList);
					// The lists stored under keys 1 and 0 in the returned map replace the raw
					// lists collected above.
					HashMap profilesList = isSupersededResultPresent(collectionId, resourceId, profileIds);
					 xccdfList = (ArrayList)profilesList.get(1);
                    
					 ovalList =  (ArrayList)profilesList.get(0);
					 
	            }
				// With no rows both lists are empty; an exception before this point returns a map
				// without either key.
				profiles.put("oval", ovalList);
				profiles.put("xccdf", xccdfList);
		}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "Exception while fetching profiles for CG");
			}
		return profiles;
	  }

}
