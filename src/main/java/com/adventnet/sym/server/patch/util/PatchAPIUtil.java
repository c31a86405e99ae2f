/*
 * Holds helpers used when handling patch API requests: input checks for dates, names, report
 * formats and deployment targets, lookups that turn names into task, product and template ids, and
 * small updates to the Collection and TaskToUserRel rows. Lookups build a select query against the
 * persistence layer, usually limited to the current customer, and read only the first matching
 * row. Most methods catch their own exceptions, print or log them, and return a fallback such as
 * null, false, "", 0 or an empty list. The one exception to that fallback is isRestrictedUser,
 * which treats a failure as restricted. For deployment targets, isValidateTarget first confirms
 * that the named domains, remote offices or custom groups exist through the checkValid methods,
 * and then checks the user's own mappings through the isApplicable methods.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.tools.WakeOnLanDataUpdator;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.configurations.views.ViewConfigTableRetrieverAction;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances keep only loggers and helper objects and no per-request state, so every call builds
 * its own query and reads its inputs from its arguments or the request.
 */
public class PatchAPIUtil
{
	/**
	 * Warnings from the update and lookup methods go to this logger, while informational traces of
	 * collection and task updates go to apdlogger.
	 */
	private Logger logger = Logger.getLogger("PatchManagementLogger");
	private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
	private Logger actionLogger = Logger.getLogger("PatchActionLogger");
	private Logger configActionLog = Logger.getLogger("ConfigActionLogger");
	private static Logger reportlogger = Logger.getLogger("PatchReportsLogger");
	PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
	 DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();
	 PatchDeclineHandler patchHandler=new PatchDeclineHandler();
	
	 /**
	  * Resumes Wake-on-LAN tasks for a collection, but only when the collection's config data id
	  * is one of the five values listed below; any other config id does nothing.
	  */
	 public void resumeWOLTasks (long collectionID) throws Exception{
			Integer configID = ConfigHandler.getInstance().getConfigDataID(collectionID);
		 // Unboxing here throws NullPointerException if getConfigDataID returns null, and the
		 // exception propagates because this method declares Exception.
		 int configIDVal = configID;
			if(configIDVal == 151 || configIDVal == 124 || configIDVal == 153 || configIDVal == 162 || configIDVal == 163){
			WakeOnLanDataUpdator.getInstance().resumeWOLTasks(collectionID);
			}
		}
	 
	 /**
	  * Touches MODIFIED_TIME on the Collection row with the current epoch milliseconds; despite
	  * the throws clause, every failure is logged as a warning and swallowed.
	  */
	 public void updateCollectionModifiedTime(Long collectionID) throws DCAPIException
	    {       
	        try 
	        {
	        	apdlogger.log(Level.INFO,"Updating collection modified time for the collection id : "+collectionID);
	        	// A Row holding only the primary key value acts as the lookup key, so the get call
	        	// returns a DataObject with that single Collection row or an empty one.
	        	Row collRow = new Row("Collection");
	            collRow.set("COLLECTION_ID", collectionID);
	            DataObject collDO = SyMUtil.getPersistence().get("Collection", collRow); 
	            // If no collection has this id, nothing is written and no error is reported to the
	            // caller.
	            if(!collDO.isEmpty()){
	            	Row row = collDO.getFirstRow("Collection");
	                Long time = System.currentTimeMillis();
	                row.set("MODIFIED_TIME", time);
	                collDO.updateRow(row);
	                // Changing the row in the DataObject only marks it as dirty; this update call
	                // is what writes the new time to the database.
	                com.adventnet.sym.server.util.SyMUtil.getPersistence().update(collDO);
	            }
	        }catch(Exception e){
	            logger.log(Level.WARNING,"Exception while updating modified time for the collection id :"+collectionID, e);
	        }
	    }

	 /**
	  * Sets LAST_MODIFIED_BY on the task's TaskToUserRel row using the same read, modify and
	  * update sequence as updateCollectionModifiedTime; a missing row or any exception leaves the
	  * data unchanged and returns normally.
	  */
	 public void updateCollectionModifiedUser(Long taskID, Long userID)
	    {       
	        try 
	        {
	        	apdlogger.log(Level.INFO,"Updating task modified user for the task id : "+taskID+" and user id : "+userID);
	        	Row taskRow = new Row("TaskToUserRel");
	            taskRow.set("TASK_ID", taskID);
	            DataObject taskDO = SyMUtil.getPersistence().get("TaskToUserRel", taskRow); 
	            if(!taskDO.isEmpty()){
	            	Row row = taskDO.getFirstRow("TaskToUserRel");
	                row.set("LAST_MODIFIED_BY", userID);
	                taskDO.updateRow(row);
	                com.adventnet.sym.server.util.SyMUtil.getPersistence().update(taskDO);
	            }
	        }catch(Exception e){
	            logger.log(Level.WARNING,"Exception while updating modified user for the task id :"+taskID, e);
	        }
	    }
	 
	 /**
	  * Resolves a task name to its APDTasks id, limited to tasks linked to the current customer;
	  * returns null when nothing matches or the query fails.
	  */
	 public Long getTaskIdFromTaskName(String taskName)  {
	        Long taskId = null;
	        try {

	            SelectQuery query = new SelectQueryImpl(Table.getTable("APDTasks"));
	            Join join1 = new Join("APDTasks", "TaskDetails", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, 2);
	            Join join2 = new Join("APDTasks", "TaskToCustomerRel", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, 2);
	            query.addJoin(join1);
	            query.addJoin(join2);
	            Criteria criteria  =  new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), taskName, 0);
	           // The customer filter means two customers can use the same task name without one
	           // seeing the other's task.
	           criteria  = criteria.and(new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0));
	            query.setCriteria(criteria);
	            query.addSelectColumn(Column.getColumn("APDTasks", "*"));
	            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
	            if(!dataObject.isEmpty()) {
	                // If several tasks share the name within the customer, only the first row's id
	                // is returned.
	                taskId = (Long)dataObject.getFirstValue("APDTasks", "TASK_ID");
	            }
	        } catch(Exception e) {
	            e.printStackTrace();
	        }
	        return taskId;
	    }
	 
	 /**
	  * Returns true when the login must not act on the task. A login without PatchMgmt_Write is
	  * always restricted; a login with All_Managed_Computer is never restricted; any other login
	  * is restricted only if the task's owner or its collection appears in the exclusion lists;
	  * and any exception counts as restricted.
	  */
	 public boolean isRestrictedUser(Long loginId, Long taskId, HttpServletRequest request) {
		 boolean isRestrictedUser = false;
		 try {
		 // Looked up before the role checks, so a failure here already results in a restricted
		 // answer through the catch block.
		 Long collectionId=new PatchConfigUtil().getCollectionIdFromTask(taskId);
		 if (DMUserHandler.isUserInRole(loginId, "PatchMgmt_Write")) { 
	     Boolean  isAdmin  =  DCCoreUserHandler.isUserInRole(loginId,"All_Managed_Computer"); 
	     Long userId = TaskUtil.getInstance().getUserIDFromTaskID(taskId);
	     ViewConfigTableRetrieverAction viewconf=new ViewConfigTableRetrieverAction();
	   // setscopeDetails must run first, because the three lists read below come from request
	   // attributes that this call is expected to set; a missing attribute gives a null list, and
	   // the resulting exception is caught as restricted.
	   viewconf.setscopeDetails(loginId,userId,request);  
	   ArrayList adminUserList=(ArrayList) request.getAttribute("adminUserList");
	   ArrayList excludeROCGUserID=(ArrayList) request.getAttribute("excludeROCGUserID");
	   ArrayList excludecollID=(ArrayList) request.getAttribute("excludecollID");
	  if (!isAdmin) { //Specific User
		 // For example, if the task's owner id is in adminUserList, a scoped user is restricted
		 // even when the collection is not excluded.
		 if (adminUserList.contains(userId) || excludeROCGUserID.contains(userId) || excludecollID.contains(collectionId))
			  isRestrictedUser = true;
		 else
			 isRestrictedUser=false;
	  } else {//All_managed_Comp user
		  isRestrictedUser=false;
	       }
	} else {//No Patch Write Perm
		isRestrictedUser = true;
	  }
		} catch(Exception e) {
			isRestrictedUser = true;
			e.printStackTrace();
        }
		 return isRestrictedUser;

	 }
	 
	 /**
	  * Splits a comma-separated list of product names and returns one map of the form {"id":
	  * productId} for each name that matches a product of the given type and platform; names with
	  * no match are dropped silently, and null input gives an empty list.
	  */
	 public ArrayList<LinkedHashMap> checkValidApplications(String applications, int productType, int platFormId ) throws Exception {
		    ArrayList<LinkedHashMap> applicationIds = new ArrayList<LinkedHashMap>();
		    try {
		    // No trimming is done, so "Chrome, Firefox" looks up " Firefox" with a leading space;
		    // "A,,B" also sends an empty name to the lookup.
		    String appArray[] = applications.split(",");        
		    for (int i = 0; i < appArray.length; i++) {
		        LinkedHashMap ids = new LinkedHashMap();
		        String name = appArray[i];
		        String productId = isProductValid(name, productType, platFormId);
		        // isProductValid returns "" when there is no match, which is why an empty string
		        // here means the name is skipped.
		        if(!productId.equals("")){            
		        ids.put("id", Integer.valueOf(productId));
		        applicationIds.add(ids);
		        }
		    }
		    } catch(Exception e) {
		        e.printStackTrace();
		    }
		     return applicationIds;
		}
	 
	 
	 /**
	  * Returns the PRODUCTID of the first product whose name, product type and platform all match,
	  * as a decimal string; returns "" when there is no match or the query throws.
	  */
	 public String isProductValid(String name, int productType, int platFormId ) throws Exception {
		    String isProductValid = "";
		    try {
		        SelectQuery query = new SelectQueryImpl(Table.getTable("Product"));
		        query.addJoin(new Join("Product", "ProductDetails", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, 2));
		        query.addSelectColumn(Column.getColumn("Product", "PRODUCTID"));
		        Criteria criteria = new Criteria(Column.getColumn("Product", "NAME"), name, 0);
		        criteria = criteria.and(new Criteria(Column.getColumn("ProductDetails", "TYPE"), productType, 0));
		        criteria = criteria.and(new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platFormId, 0));
		        query.setCriteria(criteria);
		        DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query); 
		        if(!dataObject.isEmpty()) {

		            // The cast assumes PRODUCTID is stored as an Integer; a ClassCastException
		            // would be caught below and leave the result as "".
		            int productID =  (Integer) dataObject.getFirstValue("Product", "PRODUCTID");
		            isProductValid =  productID+"";
		        }
		       
		        
		    } catch(Exception e) {
		        e.printStackTrace();
		    }
		     return isProductValid;
		}
	 
	 /**
	  * Resolves a deployment template name to its id for the current customer, accepting templates
	  * owned either by this login's user or by the DC-SYSTEM-USER account; returns null when
	  * nothing matches or an error occurs.
	  */
	 public Long getTemplateIdFromTempName(String templateName, Long loginId)  {
	        Long templateId = null;
	        try {
	        	Long userId = DMUserHandler.getUserIdForLoginId(loginId);
	            SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplates"));
	            Join join = new Join("DeploymentTemplates", "UserToDeployTemplateRel", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, 2);
	            query.addJoin(join);
	            query.addSelectColumn(Column.getColumn("DeploymentTemplates", "TEMPLATE_ID"));
	            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
	            Criteria crit = new Criteria(Column.getColumn("UserToDeployTemplateRel", "CUSTOMER_ID"), customerId, 0);
	            // Grouping: customer AND name AND (owner is the user OR owner is the system user);
	            // the OR is built separately so it is not combined with the customer filter on its
	            // own.
	            crit = crit.and(Column.getColumn("DeploymentTemplates", "TEMPLATE_NAME"), templateName, 0);
	            Criteria criteria = new Criteria(Column.getColumn("UserToDeployTemplateRel", "DC_USER_ID"), userId, 0);
	            Long sysUserID = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
	            criteria  = criteria.or(new Criteria(Column.getColumn("UserToDeployTemplateRel", "DC_USER_ID"), sysUserID, 0));
	            crit = crit.and(criteria);
	            query.setCriteria(crit);
	            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
	            if(!dataObject.isEmpty()) {
	                templateId = (Long)dataObject.getFirstValue("DeploymentTemplates", "TEMPLATE_ID");
	            }
	        } catch(Exception e) {
	            e.printStackTrace();
	        }
	        return templateId;
	    }
	 
	 /**
	  * Returns false for text that does not match "MM/dd/yyyy, HH:mm" and for any time within the
	  * next three hours; for example, with the current time at 10:00, "…, 13:00" is rejected and
	  * "…, 13:01" is accepted.
	  */
	 public boolean validateExpiryDate(String strDate) throws ParseException {
			SimpleDateFormat sdfrmt = new SimpleDateFormat("MM/dd/yyyy, HH:mm");
			// Non-lenient parsing rejects out-of-range fields such as month 13 or hour 25 instead
			// of rolling them over into the next unit.
			sdfrmt.setLenient(false);
			Date javaDate;
			try {
				 javaDate = sdfrmt.parse(strDate);  
			}catch (ParseException e) {
                return false;

	        }
			Date d = new Date();
			Long currentTime = d.getTime();
			Long expiryTime = javaDate.getTime();
			// 3 × 60 × 60 × 1000 = 10800000 ms; the comparison uses >=, so an expiry exactly three
			// hours ahead fails.
			currentTime = currentTime+10800000; //3 hours to milisecond
			if(currentTime >= expiryTime){
				return false;
			}
			return true;
		}

	 /**
	  * Returns the integer under key only when it is between 1 and 24 inclusive, and 0 otherwise;
	  * a missing key or a value that cannot be read as an int throws inside the try and also gives
	  * 0, so callers cannot tell these cases apart.
	  */
	 public int validateIntervalDurationValue(JSONObject details, String key) throws Exception {
		 	int val = 0;
		    try {
	            int value = details.getInt(key);
	                if (value > 0 && value < 25) 
	                    {
	                      val = value;
	                    }
	            } catch (Exception e) {
	            	val = 0;
	                e.printStackTrace();
	            }
	            return val;
	        }
	  
	 /**
	  * Maps a report format name to a code: "pdf" gives 1, "csv" gives 2, "xls" gives 3. Matching
	  * is case-sensitive, so "PDF", "" and unknown names give 0, and a null value throws
	  * NullPointerException, which is caught and also gives 0.
	  */
	 public int validateAttachmentFormat(String formatValue) throws Exception {
		 	int val = 0;
		 	try{
		 		if(formatValue.equals("")){
		 			return 0;
		 		}
		 		else if(formatValue.equals("pdf") || formatValue.equals("csv") || formatValue.equals("xls") ){
		 			if(formatValue.equals("pdf")){
		 				val=1;
		 			}else if(formatValue.equals("csv")){
		 				val=2;
		 			}else{
		 				val=3;
		 			}
		 		}else{
		 			return 0;
		 		}
		 	}catch (Exception e) {
		 		val = 0;
		 		e.printStackTrace();
		 	}
		 	return val;
	 }
	 
	 /**
	  * Copies each element of the JSON array into a String array in the same order; an empty array
	  * gives an empty String array, and exceptions from getString are not caught here.
	  */
	 public String[] jsonArrayToStringArray(JSONArray jsonArray){
		 ArrayList<String> stringArrList = new ArrayList<String>();
		 for(int i=0;i<jsonArray.length();i++){
			 stringArrList.add(jsonArray.getString(i));
		 }
		 return stringArrList.toArray(new String[0]);
	 }
	 
	 /**
	  * Accepts only DOMAIN, REMOTE_OFFICE or CUSTOM_GROUP. The names must exist first, then the
	  * login's scope decides. Users managing all computers pass, remote-office users may use only
	  * their own offices, and custom-group users may use only their own groups. Every other
	  * combination, including any exception, returns false.
	  */
	 public boolean isValidateTarget(String targetTypeVal, String[] targetValueList, Long loginId){
		 boolean isValid = false;
		 try{
			 	boolean isAllManagedComputers = DCCoreUserHandler.isUserManagingAllComputers(loginId);
			 	boolean isRo= DCCoreUserHandler.isUserMappedWithRO(loginId);
			 	boolean isCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginId);
			 	// Any other target type skips this block and ends at the final return, so it
			 	// yields false.
			 	if(targetTypeVal.equals("DOMAIN") || targetTypeVal.equals("REMOTE_OFFICE") || targetTypeVal.equals("CUSTOM_GROUP")){
			 		if(targetTypeVal.equals("DOMAIN")){
			 			boolean isValidDomain = checkValidDomain(targetValueList);
			 			if(!isValidDomain){
			 				return false;
			 			}
			 			// For DOMAIN there is no final return true in this branch, so a user who
			 			// is neither managing all computers nor mapped to an RO or CG continues
			 			// past the two later type checks and ends with false.
			 			if(isAllManagedComputers){
			 				return true;
			 			}
			 			else if(isRo||isCG){
			 				return false;
			 			}
			 	    }
			 		if(targetTypeVal.equals("REMOTE_OFFICE")){
			 			boolean isValidRO = checkValidRemoteOffice(targetValueList);
			 			if(!isValidRO){
			 				return false;
			 			}
			 			if(isAllManagedComputers){
			 				return true;
			 			}
			 			else if(isCG){
			 				return false;
			 			}
			 			else if(isRo){
			 				if(!isApplicableRoForUser(targetValueList, loginId)){
			 					return false;
				 			}
			 			}
			 			return true;
			 		}
			 		if(targetTypeVal.equals("CUSTOM_GROUP")){
			 			boolean isValidRO = checkValidCustomGroup(targetValueList);
			 			if(!isValidRO){
			 				return false;
			 			}
			 			if(isAllManagedComputers){
			 				return true;
			 			}
			 			else if(isRo){
				 			return false;
				 		}
			 			else if(isCG){
			 				if(!isApplicableCGForUser(targetValueList, loginId)){
			 					return false;
				 			}
			 			}
			 			return true;
			 		}
			 	}
			 }catch (Exception e) {
		 		isValid = false;
		 		e.printStackTrace();
		 	}
		 	return isValid;
	 }
	 
	 /**
	  * Returns true when the query finds at least one Resource row of type 5 whose NAME is among
	  * the given names; returns false when no row matches or the query throws.
	  */
	 public boolean checkValidDomain(String[] domainsArray){
		 boolean isValid = false;
		 try{
			 
			    SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
	            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
	            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, 0);
	            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), domainsArray, 8));
	            query.setCriteria(criteria);
	            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
	            if(dataObject.isEmpty()){
	            	return isValid;
	            }
	            return true; 
		 }catch (Exception e) {
		 		e.printStackTrace();
		 	}
		 	return isValid;
	 }
	 
	 /**
	  * Same existence test against BranchOfficeDetails names; there is no resource-type filter
	  * because this table holds only branch office records.
	  */
	 public boolean checkValidRemoteOffice(String[] remoteOfficeArray){
		 boolean isValid = false;
		 try{
			 	SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
	            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
	            Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOfficeArray, 8);
	            query.setCriteria(criteria);
	            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
	            if(dataObject.isEmpty()){
	            	return isValid;
	            }
	            return true; 
		 }catch (Exception e) {
		 		e.printStackTrace();
		 	}
		 	return isValid;
	 }
	 
	 /**
	  * Same existence test as checkValidDomain, but for Resource rows of type 101.
	  */
	 public boolean checkValidCustomGroup(String[] cgArray){
		 boolean isValid = false;
		 try{
			 	SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
	            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
	            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0);
	            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), cgArray, 8));
	            query.setCriteria(criteria);
	            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
	            if(dataObject.isEmpty()){
	            	return isValid;
	            }
	            return true; 
		 }catch (Exception e) {
		 			e.printStackTrace();
		 		}
		 	return isValid;
	 }
	 
	 /**
	  * Joins branch offices to UserRemoteOfficeMapping so that only offices mapped to this login
	  * are counted; true means at least one named office is mapped to the login.
	  */
	 public boolean isApplicableRoForUser(String[] remoteOfficeArray, Long loginId){
		 boolean isValid= false;
		 try{
			 	SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			 	query.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
			 	query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
	            Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOfficeArray, 8);
	            criteria = criteria.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginId, 0));
	            query.setCriteria(criteria);
	            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
	            if(dataObject.isEmpty()){
	            	return isValid;
	            }
	            return true; 
		 }catch (Exception e) {
		 		e.printStackTrace();
		 	}
		 	return isValid;
	 }
	 
	 public boolean isApplicableCGForUser(String[] cgArray, Long loginId){
		 boolean isValid= false;
		 try{
		 		SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
		 	 	// The custom group's RESOURCE_ID is joined to GROUP_RESOURCE_ID, so only groups
		 	 	// mapped to this login through UserCustomGroupMapping are counted.
		 	 	query.addJoin(new Join("Resource", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
		 		query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
	            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0);
	            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), cgArray, 8));
	            criteria = criteria.and(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginId, 0));
	            query.setCriteria(criteria);
	            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
	            if(dataObject.isEmpty()){
	            	return isValid;
	            }
	            return true; 
		 }catch (Exception e) {
		 		e.printStackTrace();
		 	}
		 	return isValid;
	 }
	 
	 /**
	  * Despite the variable name, a true result means the name contains one of / [ ] ? < > : * or
	  * a backslash, and false means none were found; for example "Patch:1" gives true and
	  * "Patch-1" gives false.
	  */
	 public boolean validateSpecialChar(String taskName) throws Exception {
		 	boolean isValid = false;
		 	String splChars = "/[]?<>:*";
		    try {
	            for (int i = 0; i < taskName.length(); i++) {
	                if (splChars.contains(Character.toString(taskName.charAt(i)))) {
	                    isValid = true;
	                    return isValid;
	                }
	                // The backslash is checked separately because it is not part of the splChars
	                // string.
	                if(taskName.charAt(i) == '\\') {
	                    isValid = true;
	                    return isValid;
	                }
	            }
	            return isValid;
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    return isValid;
		 }  
	 /**
	  * Returns true only if the whole value consists of the allowed characters, so an empty string
	  * gives false, and a null value gives false through the catch block.
	  */
	 public boolean validateSpecialCharForLabel (String value) throws Exception{
		 	boolean isValid = false;
		    try{
		    	// Allowed characters are ASCII letters and digits, whitespace, + ? ! , ( ) @ % . -
		    	// _ = and any character outside the Basic Latin block, such as accented or CJK
		    	// letters.
		    	Pattern pattern = Pattern.compile("^[a-zA-Z0-9\\s\\+?!,()@%.\\-_.=\\P{InBasicLatin}]+$");
		        Matcher matcher = pattern.matcher(value);
		        isValid = matcher.matches();
		    }catch (Exception e) {
		    	e.printStackTrace();
		    }
	     return isValid;
	 }
	 /**
	  * Same three-hour rule as validateExpiryDate, but for the "yyyy-MM-dd HH:mm" format; returns
	  * null when the time is valid and an error message otherwise, so callers test for null.
	  */
	 public String validateExpiryDateWithoutComma(String strDate) throws ParseException {
			SimpleDateFormat sdfrmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdfrmt.setLenient(false);
			Date javaDate;
			try {
				 javaDate = sdfrmt.parse(strDate);  
			}catch (ParseException e) {
				logger.log(Level.SEVERE,"ParseException occurred while - validateExpiryDateWithoutComma", e);
                return "Unparseable date format for the param installAfter Time";
	        }
			Date d = new Date();
			Long currentTime = d.getTime();
			Long expiryTime = javaDate.getTime();
			currentTime = currentTime+10800000; // 3 hours to milisecond
			if(currentTime >= expiryTime){
				return "Configure the installAfter Time, at least after 3 hours from the Current Time";
			}
			return null;
		}
	 
	 /**
	  * Returns null when expiry is more than three hours after installAfter, or after the current
	  * time when installAfter is empty, and an error message otherwise; a null installAfter throws
	  * NullPointerException, which is not caught here.
	  */
	 public String validateInstallExpiryDate(String installAfter,String expiry){
		 SimpleDateFormat sdfrmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		 sdfrmt.setLenient(false);
		 Date installAfterDate,expiryDate;
		 try {
			 if(installAfter.isEmpty()) {
				 installAfterDate = new Date(System.currentTimeMillis());
			 }
			 else
				 installAfterDate = sdfrmt.parse(installAfter);
			 expiryDate = sdfrmt.parse(expiry);
		 }catch (ParseException e) {
			logger.log(Level.SEVERE,"ParseException occurred while - validateInstallExpiryDate", e);
			return "Unparseable date format for the param installAfter/ExpiryDate";
		 }
		 Long expiryTime = expiryDate.getTime();
		 Long installAfterTime = installAfterDate.getTime(); 
	     // For example, installAfter "2030-01-01 10:00" with expiry 13:00 fails because 13:00 is
	     // not later than 10:00 plus 10800000 ms, while an expiry of 13:01 returns null.
	     if(installAfterTime < expiryTime && expiryTime > (installAfterTime + 10800000)){ // 10800000 - 3 hours to milisecond
				return null;
		 }
			return "Configure the Expiry Time, at least after 3 hours from the Install After/Current Time";
	    
	}

	
}
