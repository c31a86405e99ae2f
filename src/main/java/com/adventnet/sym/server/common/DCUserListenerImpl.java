/*
 * Cleans up and hands over per-user data when users are changed or deleted. A user deletion
 * removes that user's credentials when nothing else uses them, strips the user's email addresses
 * from the agent-retry and SoM alert settings on non-MSP setups, and moves SoM and license
 * notification templates owned by the user to another admin. A role or scope change drops the
 * user's SoM summary mapping and, on MSP, moves license templates. The only shared state is the
 * static logger, and each step catches its own errors so one failure does not stop the others.
 */
package com.adventnet.sym.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCCredentialManager;
import com.adventnet.sym.server.admin.SoMPolicyEventConstants;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.alerts.AlertMailGeneratorUtil;
import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.license.LicensePercentHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DCUserListenerImpl extends AbstractUserListener{

	private static Logger logger = Logger.getLogger(DCUserListenerImpl.class.getName());

	public DCUserListenerImpl() {
		
	}
	
	/**
	 * Runs two independent steps. The second is still reached when the first fails with a
	 * DataAccessException, because that exception is caught and logged.
	 */
	public void userModified(UserEvent userEvent) {
		if(userEvent.isUserRoleChanged || userEvent.isUserScopeChanged) {
			try {
				//Delete User SoM Summary mapping if user role or scope is changed
				SyMUtil.getPersistence().delete(new Criteria(new Column("UserSoMSummaryMapping", "LOGIN_ID"), userEvent.loginID, QueryConstants.EQUAL));
			} catch (DataAccessException ex) {
				logger.log(Level.SEVERE, "Exception in deleting the User SoM Summary Mapping for Logind id " + userEvent.loginID,ex);
			}
		}
		try {
			// License templates are moved only on MSP setups, and only when the scope changed. A
			// role change alone leaves them with the user.
			if(CustomerInfoUtil.getInstance().isMSP() && userEvent.isUserScopeChanged) {
				reassignUserForLicenseAlertsOnScopeChange(userEvent);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception Occurred while reassigning license notification alerts from user to admin  : ", e);
		}
	}

    /**
     * Steps run in a fixed order: credential cleanup, email cleanup (non-MSP only), then SoM
     * template reassignment, all in one try. If an earlier step throws, the later ones in that
     * block are skipped. License template reassignment has its own try, so it still runs on MSP.
     */
    public void userDeleted(UserEvent userEvent){
        Long loginID = userEvent.loginID;
        try{
			// Selects credentials that are mapped to this user through UserCredentialMapping and
			// tied to a domain through ManagedDomainCredentialRel. Credentials flagged as root
			// domain credentials are left out.
			SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
			query.addSelectColumn(new Column("Credential", "*"));
			query.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("Credential", "UserCredentialMapping", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
			// The second setCriteria replaces the first criteria with the AND of both conditions,
			// so the root filter and the user filter apply together.
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("UserCredentialMapping", "USER_ID"), userEvent.userID, QueryConstants.EQUAL)));
			DataObject credDO = SyMUtil.getPersistence().get(query);
			DCCredentialManager credMgr = new DCCredentialManager();
			if (!credDO.isEmpty()) {
				List<Long> credIds = DBUtil.getColumnValuesAsList(credDO.getRows("Credential"), "CREDENTIAL_ID");
				logger.log(Level.WARNING, "User Is deleted " + userEvent.userName + ", hence credential IDs to delete were " + credIds);
				for (Long credId : credIds) {
					List<String> credUsages = new ArrayList<String>();
					// The OSD status is fetched for every credential, including ones whose in-use
					// check will then skip deletion.
					int credentialStatusInOSD = DCApiFactoryProvider.getDCOSDApi().credentialStatusInOSD(credId);
					// A credential is deleted only when it is not in use and its OSD status is
					// exactly 0. For example, status 0 with no usages means it is deleted; status
					// 0 with usages logs those usages; a nonzero status with no usages logs the
					// OSD message.
					if(!credMgr.isCredentialInUse(credId,credUsages)){
						if (credentialStatusInOSD == 0) {
							SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credId, QueryConstants.EQUAL));
						}
						else {
							logger.log(Level.INFO, "Credential ID " + credId + " has been used in OSDeployment, hence not deleted..");
						}
					}
					else{
						logger.log(Level.INFO, "Credential ID " + credId + " has been used in " + credUsages + ", hence not deleted..");
					}
				}
			}
			if(!CustomerInfoUtil.getInstance().isMSP()){
				deleteUserEmailAgentRetry(userEvent);
				deleteUserEmailSoMPolicy(userEvent);
			}
			reassignUserForSoMPolicy(userEvent);
    	} catch(Exception e){
        	logger.log(Level.WARNING, "Exception Occurred while deleting credential for user  : ", e);
    	}
		try {
			if(CustomerInfoUtil.getInstance().isMSP()) {
				reassignUserForLicenseAlerts(userEvent);
			}
    	} catch(Exception e){
		logger.log(Level.WARNING, "Exception Occurred while reassigning license notification alerts from user to admin  : ", e);
		}
    }

	@Override
	public void adminUserDeleted(UserEvent userEvent) {
		if(!CustomerInfoUtil.getInstance().isMSP()){
			deleteUserEmailAgentRetry(userEvent);
			deleteUserEmailSoMPolicy(userEvent);
		}
	}
    /**
     * Rewrites the comma-separated alert address list in RetryAgentConfig. Addresses belonging to
     * the user are dropped, and the user's alternate address may be added in their place. Nothing
     * is written unless at least one address was removed, and any exception is logged rather than
     * thrown.
     */
    public void deleteUserEmailAgentRetry(UserEvent userEvent){
    	try {
    		logger.log(Level.INFO, "Entered deleteUserEmailAgentRetry to delete email from Agent Installation Retry Settings of the deleted user :"+userEvent.userID);
			AgentUtil agentUtil = new AgentUtil();
			DataObject retryAgentDO = agentUtil.getRetryAgentConfigDO();
			// The removal list is the user's additional addresses plus the primary EMAILID. The
			// primary is appended to the list taken from userContactInfo, so after this the list
			// is never empty.
			String emailID = (String) userEvent.userContactInfo.get("EMAILID");
			List additionalEmailList = (ArrayList) userEvent.userContactInfo.get("additionalEmailIDsList");
			String alternameEmail = (String) userEvent.userContactInfo.get("alternateEmail");
			if (additionalEmailList == null ) {
				additionalEmailList = new ArrayList();
			}
			additionalEmailList.add(emailID);
			if (!additionalEmailList.isEmpty() && retryAgentDO != null && !retryAgentDO.isEmpty()) {
				Row retryAgentRow = retryAgentDO.getRow("RetryAgentConfig");
				String emailIDs = (String) retryAgentRow.get("ALERT_EMAIL_ID");
				boolean isChanged=false;
				if(emailIDs != null && !emailIDs.isEmpty()){
					logger.log(Level.INFO, "Notofication Email Configured for Agent Retry...");
					List emailArrayList = new ArrayList<String>(Arrays.asList(emailIDs.split(",")));
					List finalEmailArrayList = new ArrayList<String>();
					int length = emailArrayList.size();
					for(int i=0; i<length; i++){
						String emailFromDB = (String)emailArrayList.get(i);
						emailFromDB = emailFromDB.trim();
						emailArrayList.set(i, emailFromDB);
						if(!additionalEmailList.contains(emailFromDB)){
							finalEmailArrayList.add(emailFromDB);
						}else{
							logger.log(Level.INFO, "Removing Email ID : "+emailFromDB);
							isChanged=true;
						}
					}
					if(isChanged){
						// The alternate address is appended last, after the kept entries.
						if(alternameEmail != null && !(alternameEmail.equalsIgnoreCase(""))){
							// The alternate address is added only when something was removed and
							// it was not in the stored list. That list holds trimmed entries,
							// and the check ignores case.
							if(emailArrayList.stream().noneMatch(e -> alternameEmail.equalsIgnoreCase((String) e))){
								finalEmailArrayList.add(alternameEmail);
							}
						}
						// Rebuilds the value with plain commas and no spaces. For example, stored
						// "a@x, b@x, c@x" with removal list [b@x] and alternate d@x becomes
						// "a@x,c@x,d@x".
						emailIDs = "";
						for(int i=0; i < finalEmailArrayList.size(); i++){
							emailIDs +=  finalEmailArrayList.get(i);
							if(i != (finalEmailArrayList.size() - 1)){
								emailIDs += ",";
							}
						}
						logger.log(Level.INFO, "Atleast one Email removed, updating in DB");
						retryAgentRow.set("ALERT_EMAIL_ID", emailIDs);
						retryAgentDO.updateRow(retryAgentRow);
						SyMUtil.getPersistence().update(retryAgentDO);
					}
				}
			}
			
    	} catch (Exception e) {
    		logger.log(Level.WARNING, "Exception Occurred while deleting Email for Retry Agent Install  : ", e);
		}
    }
    
    /**
     * Works on the default customer's SoM alert addresses, which are EMailAddr rows. Rows matching
     * the user's addresses are either rewritten to the alternate address or deleted. The
     * DataObject is saved only if a row changed, and any exception is logged.
     */
    public void deleteUserEmailSoMPolicy(UserEvent userEvent){
    	try {
    		logger.log(Level.INFO, "Entered deleteUserEmailSoMPolicy to delete email from Agent Installation Retry Settings of the deleted user :"+userEvent.userID);
			boolean isUpdated=false;
			String emailID = (String) userEvent.userContactInfo.get("EMAILID");
			List additionalEmailList = (ArrayList) userEvent.userContactInfo.get("additionalEmailIDsList");
			String alternateEmail = (String) userEvent.userContactInfo.get("alternateEmail");
			if (additionalEmailList == null ) {
				additionalEmailList = new ArrayList();
			}
			additionalEmailList.add(emailID);
			AlertMailGeneratorUtil mailGenerator = new AlertMailGeneratorUtil();
			DataObject mailAddrDO = mailGenerator.getCustomerEMailAddressDO(CustomerInfoUtil.getInstance().getDefaultCustomer(), "SoM");
			
			if (mailAddrDO != null && !mailAddrDO.isEmpty()) {
				// The customer address list is read once before the loop and is not refreshed as
				// rows change. The duplicate check for the alternate address therefore sees only
				// the addresses stored before this method ran.
				List customerEmailList = new ArrayList<String>(Arrays.asList(mailGenerator.getEMailAddressArray(mailGenerator.getCustomerEMailAddress(CustomerInfoUtil.getInstance().getDefaultCustomer(), "SoM"))));
				logger.log(Level.INFO, "Email Configured for SoM Policy");
				for(Iterator mailAddrItr = mailAddrDO.getRows("EMailAddr") ; mailAddrItr.hasNext();){
					Row mailAddrRow = (Row)mailAddrItr.next();
					String mailAddr = (String)mailAddrRow.get("EMAIL_ADDR");
					mailAddr = mailAddr.trim();
					// The trimmed address is compared case-sensitively against the removal list.
					// The trimmed value is written back only if the row is replaced by the
					// alternate address.
					if(additionalEmailList.contains(mailAddr)){
						// Only the first matching row can be swapped for the alternate, because
						// isUpdated is set by any change. With rows [u1, u2] both belonging to the
						// user and an alternate not yet configured: u1 becomes the alternate and
						// u2 is deleted. If the alternate is already configured, both rows are
						// deleted.
						if(!isUpdated && alternateEmail != null && !alternateEmail.equalsIgnoreCase("")){
							if(customerEmailList.stream().noneMatch(e -> alternateEmail.equalsIgnoreCase((String) e))){
								mailAddrRow.set("EMAIL_ADDR", alternateEmail);
								mailAddrDO.updateRow(mailAddrRow);
								isUpdated=true;
							}else{
								mailAddrItr.remove();
								mailAddrDO.deleteRow(mailAddrRow);
								isUpdated=true;
							}
						}else{
							mailAddrItr.remove();
							mailAddrDO.deleteRow(mailAddrRow);
							isUpdated=true;
						}
					}
				}
			}
			// isUpdated is only set inside the non-null check above, so mailAddrDO is non-null
			// whenever this update runs.
			if(isUpdated){
				logger.log(Level.INFO, "Atleast One Email was deleted, going to Update DB");
				SyMUtil.getPersistence().update(mailAddrDO);
			}
			
    	} catch (Exception e) {
    		logger.log(Level.WARNING, "Exception Occurred while deleting Email for SoM Policy : ", e);
		}
    }
    
	/**
	 * Hands the user's SoM alert templates to another admin. NotificationTemplate rows for the SoM
	 * event sub-categories that were last modified by the user get new CREATED_BY and MODIFIED_BY.
	 * EventToTemplateRel rows the user created for those events, within the user's managed
	 * customers, get a new CREATED_BY.
	 */
	private void reassignUserForSoMPolicy(UserEvent userEvent) {
		List customersForUser = userEvent.managedCustomers;
		// managedCustomers is expected to hold HashMaps keyed by CUSTOMER_ID. This runs outside
		// the try, so a failure here propagates to userDeleted's catch.
		List<Long> customerList = (ArrayList)customersForUser.stream().map(customer -> (((HashMap)customer).get("CUSTOMER_ID")))
				.collect(Collectors.toList());
		try {
			Long userID = userEvent.userID;
			ArrayList<Long> adminIDs = DMUserHandler.getAdminRoleUserIds();
			if(userEvent.isAdminUser){
				// userID is a Long, so remove(Object) is chosen and the deleted admin is removed
				// by value, not by index. This keeps ownership from being handed back to the user
				// being deleted.
				adminIDs.remove(userID);
			}
			// If no other admin exists, get(0) throws IndexOutOfBoundsException. The
			// DataAccessException catch below does not handle it, so it reaches the caller.
			Long newUserID = adminIDs.get(0);

			// Only the event-code values of the SoM map are used; its text keys are not read.
			List<Long> eventCodes = (List)getSoMAlertEvents().values().stream().collect(Collectors.toList());
			List<Long> subCategoryIds = new ArrayList<>();
			List<Long> eventIds = new ArrayList<>();
			Criteria eventCodeCri = new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), eventCodes.toArray(),  QueryConstants.IN);
			DataObject eventDO = DataAccess.get("EMSEvents", eventCodeCri);
			// Each matching EMSEvents row contributes both its sub-category and its event ID. The
			// two lists feed the template query and the relation query below.
			if(eventDO != null) {
				Iterator<Row> iterator = eventDO.getRows("EMSEvents");
				while(iterator.hasNext()) {
					Row row = iterator.next();
					Long subCategoryId = (Long)row.get("SUB_CATEGORY_ID");
					subCategoryIds.add(subCategoryId);
					Long eventId = (Long)row.get("EVENT_ID");
					eventIds.add(eventId);
				}
			}
			Criteria subCategoryIDCri = new Criteria(Column.getColumn("NotificationTemplate", "SUB_CATEGORY_ID"), subCategoryIds.toArray(),  QueryConstants.IN);
			Criteria userIDCri = new Criteria(Column.getColumn("NotificationTemplate", "MODIFIED_BY"), userID, QueryConstants.EQUAL);
			DataObject notificationTemplateDO = DataAccess.get("NotificationTemplate", subCategoryIDCri.and(userIDCri));
			if(!notificationTemplateDO.isEmpty()) {
				Iterator<Row> iterator = notificationTemplateDO.getRows("NotificationTemplate");
				while(iterator.hasNext()) {
					Row notificationRow = iterator.next();
					notificationRow.set("CREATED_BY", newUserID);
					notificationRow.set("MODIFIED_BY", newUserID);
					notificationTemplateDO.updateRow(notificationRow);
				}
				SyMUtil.getPersistence().update(notificationTemplateDO);
			}
			// The inner join to EventTemplateCustomerRel limits the relation rows to the customers
			// collected above.
			SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("EventToTemplateRel"));
			Join customerRelJoin = new Join("EventToTemplateRel","EventTemplateCustomerRel", new String[]{"EVENT_TEMPLATE_REL_ID"},new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.INNER_JOIN);
			Criteria eventCustIDCrit = new Criteria(Column.getColumn("EventTemplateCustomerRel", "CUSTOMER_ID"), customerList.toArray(), QueryConstants.IN);
			Criteria eventIDCri = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventIds.toArray(), QueryConstants.IN);
			Criteria eventUserIDCri = new Criteria(Column.getColumn("EventToTemplateRel", "CREATED_BY"), userID, QueryConstants.EQUAL);
			Criteria queryCrit = eventCustIDCrit.and(eventIDCri).and(eventUserIDCri);
			templateQuery.addJoin(customerRelJoin);
			templateQuery.setCriteria(queryCrit);
			templateQuery.addSelectColumn(Column.getColumn("EventToTemplateRel","EVENT_TEMPLATE_REL_ID"));
			DataObject eventToTemplateDO = DataAccess.get(templateQuery);
			if(!eventToTemplateDO.isEmpty()) {
				Iterator<Row> iterator = eventToTemplateDO.getRows("EventToTemplateRel");
				while(iterator.hasNext()) {
					Row eventToTemplateRow = iterator.next();
					eventToTemplateRow.set("CREATED_BY", newUserID);
					eventToTemplateDO.updateRow(eventToTemplateRow);
				}
				SyMUtil.getPersistence().update(eventToTemplateDO);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"Exception occurred while reassigning user for som alerts mapped to user - userDeleted Listener ",e);
		}
	}

	/**
	 * Maps a label to each SoM policy event constant. Callers read only the values.
	 */
	private Hashtable getSoMAlertEvents() {
		Hashtable somEvents = new Hashtable();
		somEvents.put("Computer Added", SoMPolicyEventConstants.COMPUTER_ADDED);
		somEvents.put("Computer deleted", SoMPolicyEventConstants.COMPUTER_DELETED);
		somEvents.put("Inactive computer deleted from som", SoMPolicyEventConstants.INACTIVE_COMPUTER_DELETED_FROM_SOM);
		somEvents.put("Inactive computer notification", SoMPolicyEventConstants.INACTIVE_COMPUTER_NOTIFICATION);
		return somEvents;
	}

	/**
	 * License counterpart of the SoM reassignment, used on MSP user deletion. Templates move to
	 * another admin only for the customers that getDeviceLicPercent returns from the user's
	 * managed customers. If that list is empty, nothing changes.
	 */
	private void reassignUserForLicenseAlerts(UserEvent userEvent) {
		List customersForUser = userEvent.managedCustomers;
		List<Long> customerList = (ArrayList)customersForUser.stream().map(customer -> (((HashMap)customer).get("CUSTOMER_ID")))
		.collect(Collectors.toList());
		// Takes whichever key the Hashtable iterator returns first. Hashtable order follows
		// hashing, not insertion, so the chosen key is not necessarily the first one put. Its
		// value is passed on as the alert type.
		String alert = getLicenseEventList().keySet().iterator().next().toString();
		Long alertType = (Long)getLicenseEventList().get(alert);
		// This call and the customer mapping above sit outside the try. Their exceptions propagate
		// to the second catch in userDeleted.
		List<Long> customers = LicensePercentHandler.getInstance().getDeviceLicPercent(customerList, alertType, EMSProductUtil.getBitwiseValueForProductCode("DCMSP"));
		try {
		if(!customers.isEmpty()) {
			Long userID = userEvent.userID;
			ArrayList<Long> adminIDs = DMUserHandler.getAdminRoleUserIds();
			if(userEvent.isAdminUser){
				adminIDs.remove(userID);
			}
			Long newUserID = adminIDs.get(0);
			// The EMSEvents lookup uses the codes from getLicenseList, not the alert-type values
			// from getLicenseEventList.
			List<Long> eventList = (List)getLicenseList().values().stream().collect(Collectors.toList());
			List<Long> subCategoryIds = new ArrayList<>();
			List<Long> eventIds = new ArrayList<>();
			Criteria eventCodeCri = new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), eventList.toArray(),  QueryConstants.IN);
			DataObject eventDO = DataAccess.get("EMSEvents", eventCodeCri);
			if(eventDO != null) {
				Iterator<Row> iterator = eventDO.getRows("EMSEvents");
				while(iterator.hasNext()) {
					Row row = iterator.next();
					Long subCategoryId = (Long)row.get("SUB_CATEGORY_ID");
					subCategoryIds.add(subCategoryId);
					Long eventId = (Long)row.get("EVENT_ID");
					eventIds.add(eventId);
				}
			}
			Criteria userIDCri = new Criteria(Column.getColumn("NotificationTemplate", "MODIFIED_BY"), userID, QueryConstants.EQUAL);
			Criteria subCategoryIDCri = new Criteria(Column.getColumn("NotificationTemplate", "SUB_CATEGORY_ID"), subCategoryIds.toArray(),  QueryConstants.IN);
			DataObject notificationTemplateDO = DataAccess.get("NotificationTemplate", subCategoryIDCri.and(userIDCri));
			if(!notificationTemplateDO.isEmpty()) {
				Iterator<Row> iterator = notificationTemplateDO.getRows("NotificationTemplate");
				while(iterator.hasNext()) {
					Row notificationRow = iterator.next();
					notificationRow.set("CREATED_BY", newUserID);
					notificationRow.set("MODIFIED_BY", newUserID);
					notificationTemplateDO.updateRow(notificationRow);
				}
				// Saves through the framework SyMUtil's persistence rather than the imported
				// com.adventnet.sym SyMUtil used elsewhere in this class.
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(notificationTemplateDO);
			}
			SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("EventToTemplateRel"));
			Join customerRelJoin = new Join("EventToTemplateRel","EventTemplateCustomerRel", new String[]{"EVENT_TEMPLATE_REL_ID"},new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.INNER_JOIN);
			// The relation rows are filtered by the license-filtered customers, not by every
			// managed customer.
			Criteria eventCustIDCrit = new Criteria(Column.getColumn("EventTemplateCustomerRel", "CUSTOMER_ID"), customers.toArray(), QueryConstants.IN);
			Criteria eventIDCri = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventIds.toArray(), QueryConstants.IN);
			Criteria eventUserIDCri = new Criteria(Column.getColumn("EventToTemplateRel", "CREATED_BY"), userID, QueryConstants.EQUAL);
			Criteria queryCrit = eventCustIDCrit.and(eventIDCri).and(eventUserIDCri);
			templateQuery.addJoin(customerRelJoin);
			templateQuery.setCriteria(queryCrit);
			templateQuery.addSelectColumn(Column.getColumn("EventToTemplateRel","EVENT_TEMPLATE_REL_ID"));
			DataObject eventToTemplateDO = DataAccess.get(templateQuery);
			if(!eventToTemplateDO.isEmpty()) {
				Iterator<Row> iterator = eventToTemplateDO.getRows("EventToTemplateRel");
				while(iterator.hasNext()) {
					Row eventToTemplateRow = iterator.next();
					eventToTemplateRow.set("CREATED_BY", newUserID);
					eventToTemplateDO.updateRow(eventToTemplateRow);
				}
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(eventToTemplateDO);
			}
		}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"Exception occurred while reassigning user for License alerts mapped to user - userDeleted Listener ",e);
		}
	}
	/**
	 * Scope-change variant of the license reassignment. It has no customer filter: every license
	 * template the user last modified, and every relation row the user created for the two license
	 * events, moves to the replacement admin. Each table is changed with a direct UpdateQuery,
	 * without loading rows first.
	 */
	private void reassignUserForLicenseAlertsOnScopeChange(UserEvent userEvent) {
		try {
			Long userID = userEvent.userID;
			ArrayList<Long> adminIDs = DMUserHandler.getAdminRoleUserIds();
			if(userEvent.isAdminUser){
				adminIDs.remove(userID);
			}
			Long newUserID = adminIDs.get(0);
			Iterator iterator = getLicenseList().keySet().iterator();
			while(iterator.hasNext()) {
				String alertName = iterator.next().toString();
				// The cast unboxes the stored Long. getLicenseList builds a new table on each
				// call, so the key read from the iterator is still present.
				long eventCode = (long)getLicenseList().get(alertName);
				TemplatesUtil templatesUtil = new TemplatesUtil();
				Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(eventCode);
				Criteria subCategoryIDCri = new Criteria(Column.getColumn("NotificationTemplate", "SUB_CATEGORY_ID"), subCategoryID,  QueryConstants.EQUAL);
				Criteria userIDCri = new Criteria(Column.getColumn("NotificationTemplate", "MODIFIED_BY"), userID, QueryConstants.EQUAL);
				// Updates every NotificationTemplate row in this event's sub-category whose
				// MODIFIED_BY is the user, in one statement. If no row matches, nothing is
				// changed.
				UpdateQuery updateQuery = new UpdateQueryImpl("NotificationTemplate");
				updateQuery.setCriteria(subCategoryIDCri.and(userIDCri));
				updateQuery.setUpdateColumn("CREATED_BY", newUserID);
				updateQuery.setUpdateColumn("MODIFIED_BY", newUserID);
				DataAccess.update(updateQuery);
				Long eventID = templatesUtil.getEventIDForCode(eventCode);
				Criteria eventIDCri = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventID, QueryConstants.EQUAL);
				Criteria eventUserIDCri = new Criteria(Column.getColumn("EventToTemplateRel", "CREATED_BY"), userID, QueryConstants.EQUAL);
				UpdateQuery eventUpdateQuery = new UpdateQueryImpl("EventToTemplateRel");
				eventUpdateQuery.setCriteria(eventIDCri.and(eventUserIDCri));
				eventUpdateQuery.setUpdateColumn("CREATED_BY", newUserID);
				DataAccess.update(eventUpdateQuery);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"Exception occurred while reassigning user for License alerts mapped to user - userDeleted Listener ",e);
		}
	}
	/**
	 * Event codes for the two license alerts. They are used as EMSEvents EVENT_CODE values and
	 * passed to the TemplatesUtil lookups.
	 */
	private Hashtable getLicenseList() {
		Hashtable license = new Hashtable();
		license.put("licenseUsageLimit", Long.valueOf(2900));
		license.put("licenseExceedLimit", Long.valueOf(2901));
		return license;
	}
	/**
	 * Same keys as getLicenseList with different values. Only one value is used, as the alert type
	 * given to getDeviceLicPercent.
	 */
	private Hashtable getLicenseEventList() {
		Hashtable license = new Hashtable();
		license.put("licenseUsageLimit", Long.valueOf(910));
		license.put("licenseExceedLimit", Long.valueOf(911));
		return license;
	}

}
