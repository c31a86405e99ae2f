/*
 * Processes queued user-management events that keep user-to-computer mappings and scope listeners
 * current. processData parses the payload as JSON and branches on its type: an agent assigned to a
 * branch office, a batch of computers added or moved, a user scope change, or a bulk user
 * deletion. For a branch assignment, removeResourceMapping and addResourceMapping rewrite
 * UserResourceMapping rows for the old and new branch users before the matching listeners are
 * invoked. Exceptions inside processData are logged and not rethrown.
 */
package com.me.dc.uac.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvPostPopulationHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.mdm.ModernMgmtHandler;
import com.me.dc.integration.mdm.SoMListenerForModernMgmt;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.ScopeEvent;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListenerDataProcessor extends DCQueueDataProcessor {
	private static Logger logger = Logger.getLogger("UserManagementLogger");
	
    public void processData(DCQueueData dcQueueData) {
    	logger.log(Level.FINE, "UMListener: Starting listener execution");
        try {
            // The payload is turned into a string with String.valueOf and reparsed, so queueData
            // must be a JSON object string or an object whose string form is one.
            JSONObject qData = new JSONObject(String.valueOf(dcQueueData.queueData));
            // Type 1: an agent's computer is assigned to a branch office, and the old branch is
            // present only when the agent moved.
            if (dcQueueData.queueDataType == 1) {
            	// An absent OLD_BRANCH_OFFICE_ID marks a newly added agent, so only the new branch
            	// is processed below.
            	Long oldBranchId = qData.has("OLD_BRANCH_OFFICE_ID")? qData.getLong("OLD_BRANCH_OFFICE_ID") : null;
            	if(oldBranchId != null) {
            		LocalDateTime start = LocalDateTime.now();
                	// Old-branch mappings are removed first, then that branch's users are notified
                	// with a remote-office scope change event.
                	removeResourceMapping(qData.getLong("resource_id"),oldBranchId);
                	//invoke listener only if agent moved from previous BO
                	ArrayList<Long> loginIDs = DCCoreUserHandler.getUserListForRO(oldBranchId);
                	ScopeEvent scopeEvent = new ScopeEvent();
                	scopeEvent.roId = oldBranchId;
                	scopeEvent.isROScopeChanged = Boolean.TRUE;
                	scopeEvent.loginIds = loginIDs;
                	UserListenerHandler.getInstance().invokeUserManagedComputersChangedListeners(scopeEvent);
                	logger.log(Level.FINE,"Agent moved status update");
                	LocalDateTime end = LocalDateTime.now();
                    logger.log(Level.FINE,"UMListener: invokeUserManagedComputersChangedListeners(1) took {0} millis",Duration.between(start, end).toMillis());
            	}else {
            		logger.log(Level.FINE,"Agent newly added status update");
            	}
            	// The new branch mapping is added before its listeners are invoked, so they see
            	// the new rows. If BRANCH_OFFICE_ID is missing, getLong throws after any
            	// old-branch work is done, and the catch below logs it.
            	Long branchId = qData.getLong("BRANCH_OFFICE_ID");
            	addResourceMapping(qData.getLong("resource_id"),branchId);
            	ArrayList<Long> loginIDs = DCCoreUserHandler.getUserListForRO(branchId);
            	ScopeEvent scopeEvent = new ScopeEvent();
            	scopeEvent.roId = branchId;
            	scopeEvent.isROScopeChanged = Boolean.TRUE;
            	scopeEvent.loginIds = loginIDs;
            	LocalDateTime start = LocalDateTime.now();
            	UserListenerHandler.getInstance().invokeUserManagedComputersChangedListeners(scopeEvent);
            	LocalDateTime end = LocalDateTime.now();
                logger.log(Level.FINE,"UMListener: invokeUserManagedComputersChangedListeners(2) took {0} millis",Duration.between(start, end).toMillis());
            	
            	SoMListenerForModernMgmt soMListenerForModernMgmt = new SoMListenerForModernMgmt();
            	// The modern-management queue gets an AGENT_MOVED event only for a move, not a
            	// first assignment, and only while UEM population is not stopped.
            	if(!SoMListenerForModernMgmt.isStopUEMPopulationEnabled() && oldBranchId != null){
            		JSONObject somEvent = new JSONObject();
            		somEvent.put("RESOURCE_ID", qData.getLong("resource_id"));
            		somEvent.put("OLD_BRANCH_OFFICE_ID", oldBranchId);
            		logger.log(Level.INFO,"Going to invoke the modern mgmt queue to affect the changes in user device mapping. data somEventArr = {0}",new Object[]{somEvent});	
            		soMListenerForModernMgmt.addToModernQueue(somEvent, ModernMgmtHandler.AGENT_MOVED);
            	}
            } else if (dcQueueData.queueDataType == 2) {
            	List<Long> resourceIDs = new ArrayList<Long>();
            	Boolean agentMoved = (Boolean)qData.get("agent_moved");
            	agentMoved = agentMoved == null ? Boolean.FALSE : agentMoved;
            	JSONArray resourceIDsArr = (JSONArray) qData.get("resource_ids");
                for(int i=0;i<resourceIDsArr.length();i++){
                	resourceIDs.add(resourceIDsArr.getLong(i));
                }
                if(agentMoved) {
                	InvPostPopulationHandler.setDeletionofMC(resourceIDs);
                	InvPostPopulationHandler.setAdditionofMC(resourceIDs);
                }else {
                	InvPostPopulationHandler.updateComputersAddedEventToDiffList(resourceIDs);
                }
             }else if (dcQueueData.queueDataType == 3) {
            	 ArrayList<Long> loginIDs = new ArrayList<Long>();
            	 JSONArray loginIDsJSONArr = (JSONArray)qData.get("login_ids");
                 for(int i=0;i<loginIDsJSONArr.length();i++){
                	 loginIDs.add(loginIDsJSONArr.getLong(i));
                 }
                 ScopeEvent scopeEvent = new ScopeEvent();
                 scopeEvent.isUserScopeChanged = (Boolean)qData.get("user_scope_changed");
                 scopeEvent.loginIds = loginIDs;
            	UserListenerHandler.getInstance().invokeUserManagedComputersChangedListeners(scopeEvent);
             }
            else if (dcQueueData.queueDataType == DCUserConstants.BULK_USER_DELETION) {	//User Deletion Queue processing
                // Both IDs go through String.valueOf and Long.valueOf, so they parse whether the
                // JSON holds numbers or numeric strings. A non-numeric value throws
                // NumberFormatException into the catch below.
                String loginId = String.valueOf(qData.get("LoginID"));
                Long loginID = Long.valueOf(loginId);				//loginId
                String curretUsrloginId = String.valueOf(qData.get("currentUserLoginId"));
                Long currentUserloginId = Long.valueOf(curretUsrloginId);		//curret user login id
                LocalDateTime start = LocalDateTime.now();
                // UserDetails must be a nested JSON object; it is converted to a map and passed
                // with both IDs to the bulk deletion API, with null as the third argument.
                JSONObject coreDetails = (JSONObject) qData.get("UserDetails");
                HashMap<String, Object> details = (HashMap) coreDetails.toMap();
                logger.log(Level.INFO,"UserListenerDataProcessor: Deletion Process Data loginId : {0}",new Object[]{loginID});
                        ApiFactoryProvider.getBulkUserDeletionQueueAPI().deleteUser(loginID, details, null, currentUserloginId);
                 LocalDateTime end = LocalDateTime.now();
                 logger.log(Level.INFO,"UMListener: BulkUserDeletion Process took {0} millis", Duration.between(start, end).toMillis());
            }
        } catch (Exception e) {
        	// Work already done for this item before the failure is not undone.
        	logger.log(Level.SEVERE, "UserListenerDataProcessor: Exception occured in processData()", e);
        }
    }

    /**
     * Deletes the UserResourceMapping rows that link this resource to users mapped to the old
     * branch office, leaving its links to other users in place. Users are gathered from
     * UserRemoteOfficeMapping first. With none, no delete is issued, which also avoids an empty IN
     * list. A DataAccessException is logged and not rethrown, so processData still notifies
     * listeners.
     */
    private void removeResourceMapping(Long resourceID,Long oldBranchId) {
    	Criteria cBranchId=new Criteria(new Column("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), oldBranchId, QueryConstants.EQUAL);
    	try {
			DataObject DO = SyMUtil.getPersistence().get("UserRemoteOfficeMapping", cBranchId);
			Iterator item = DO.getRows("UserRemoteOfficeMapping");
			List loginIdList = new ArrayList();
			while (item.hasNext()) {
			    Row row = (Row)item.next();
			    loginIdList.add((Long) row.get("LOGIN_ID"));
			}
			if (!loginIdList.isEmpty()) {
				Criteria clogin=new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginIdList.toArray(), QueryConstants.IN);
				Criteria cResource=new Criteria(new Column("UserResourceMapping", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
				Criteria criteria=clogin.and(cResource);
				DataObject deleteDo = SyMUtil.getPersistence().get("UserResourceMapping",criteria);
				// Rows are marked for deletion in the fetched data object and written back with a
				// single update call.
				deleteDo.deleteRows("UserResourceMapping",criteria);
				SyMUtil.getPersistence().update(deleteDo);
			}
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception in removeResourceMapping ", ex);
		}
    }

	/**
	 * Inserts one UserResourceMapping row for each user mapped to the new branch office, all in
	 * one add call. For example, branch users 5 and 7 give rows (resource, 5) and (resource, 7),
	 * each stamped with the current epoch milliseconds. With no users nothing is added, and a
	 * DataAccessException is logged and not rethrown.
	 */
	private void addResourceMapping(Long resourceID,Long branchId) {
		Criteria cBranchId=new Criteria(new Column("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);
		try {
			DataObject DO = SyMUtil.getPersistence().get("UserRemoteOfficeMapping", cBranchId);
			Iterator item = DO.getRows("UserRemoteOfficeMapping",cBranchId);
			List loginList = new ArrayList();
			while (item.hasNext()) {
				Row row = (Row)item.next();
				loginList.add((Long) row.get("LOGIN_ID"));
			}
			if (!loginList.isEmpty()) {
				DataObject addDo = SyMUtil.getPersistence().constructDataObject();
				for(Object loginid:loginList.toArray()) {
					Row row = new Row("UserResourceMapping");
					row.set("RESOURCE_ID",resourceID);
					row.set("LOGIN_ID",loginid);
					row.set("DB_UPDATED_TIME", System.currentTimeMillis());
					addDo.addRow(row);
				}
				SyMUtil.getPersistence().add(addDo);
			}

		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception in addResourceMapping ", ex);
		}
	}
}
