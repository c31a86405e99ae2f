/*
 * Exposes billing operations (service plans, customer-to-plan links, bills, extra charges and
 * discounts) as methods that return plain Maps, Lists and flags. Each method delegates storage and
 * calculation to ServicePlanManagementHandler, BillingOtherAmountsHandler, InvoiceUtil or
 * CustomerInfoUtil and reshapes their rows into keyed values. Errors reach callers as
 * DCAPIException: validation failures carry their own status and error code, DCAPIExceptions
 * thrown inside are rethrown unchanged, and persistence or unexpected failures become
 * INTERNAL_SERVER_ERROR with the generic internal-error message. The email, download and mark-paid
 * methods check neither that bills exist nor who may touch them; validateBills does those checks
 * and returns the customer ID that emailConsolidatedBill and downloadConsolidatedBill take.
 * Successful changes are recorded through DCEventLogUtil under a numeric event code.
 */
package com.me.dc.msp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.webclient.admin.MSPWebClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.msp.api.v1.model.ServicePLan;
import com.me.dc.msp.core.billing.BillingDateTimeUtils;
import com.me.dc.msp.core.billing.BillingOtherAmountsHandler;
import com.me.dc.msp.core.billing.ComputerManagedDetailsHandler;
import com.me.dc.msp.core.billing.DayBoundary;
import com.me.dc.msp.core.billing.InvoiceUtil;
import com.me.dc.msp.core.billing.ServicePlanManagementHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService {

	/**
	 * Shared by every instance; all failures are logged here before being turned into
	 * DCAPIException.
	 */
	private static  Logger logger = Logger.getLogger("CustomerLogger");
	/**
	 * One handler per service instance, used by every method except isServicePlanAccessibleByUser,
	 * which makes its own.
	 */
	ServicePlanManagementHandler servicePlanManagementHandler = new ServicePlanManagementHandler();
	/**
	 * Read once when the service is built; deleteServicePlan reads it again, and
	 * associateServicePlan uses whatever value the field holds at that moment.
	 */
	private boolean isMailServerConfigured = ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();

	/**
	 * Builds a response for one plan: the plan's fields as strings under "servicePlan", whether
	 * any customer uses it, and the customers as given by the handler for this user. Only
	 * DataAccessException and IllegalAccessException are mapped to an internal error; any other
	 * runtime exception propagates unchanged.
	 */
	public Map getServicePlanDetails(final Long servicePlanID,
								   final Long userID,
								   final Long loginID) throws DCAPIException {

		Map servicePlanDetailsMap =new LinkedHashMap();		
		Map servicePlan =new  LinkedHashMap();
		List associatedCustomersList = new ArrayList();
		try {

			ServicePLan servicePLan = new ServicePLan();	
			// Fetched before the plan row so that the association flag and list below come from
			// the same call.
			associatedCustomersList = servicePlanManagementHandler.getCustomersAssociatedWithServicePlanId(servicePlanID, userID);
			DataObject servicePlanListDO = servicePlanManagementHandler.getServicePlansForUser(
					servicePlanID, false, userID, loginID);
			Row servicePlanListRow = 
					servicePlanListDO.getFirstRow("ServicePlan");
			servicePLan.setServicePlanName((String)servicePlanListRow.get("NAME"));
			servicePLan.setCostPerDevice((BigDecimal)servicePlanListRow.get("COST_PER_UNIT"));
			servicePLan.setCostPerMobile((BigDecimal)servicePlanListRow.get("COST_PER_MOBILE"));
			servicePLan.setCostPerServer((BigDecimal)servicePlanListRow.get("COST_PER_SERVER"));			
			servicePLan.setCurrency((String)servicePlanListRow.get("CURRENCY"));
			servicePLan.setDescription((String)servicePlanListRow.get("DESCRIPTION"));
			// Copies every declared field of the filled ServicePLan into the map by reflection, so
			// adding a field to that model adds a key here with no change to this method; key
			// order follows the order getDeclaredFields reports.
			for (Field field : servicePLan.getClass().getDeclaredFields()) {
				String name =  field.getName();
				// The field named MAX_VALUE is skipped by name, case-insensitively, so it never
				// shows up in the response.
				if(!"MAX_VALUE".equalsIgnoreCase(name)){
					field.setAccessible(true);
					Object value = field.get(servicePLan);
					// Each value is stored through toString, so numbers such as costs arrive as
					// strings, for example "2.50".
					servicePlan.put(name, value.toString());
				}

			}
			servicePlanDetailsMap.put("servicePlan", servicePlan);
			// True exactly when the handler returned at least one associated customer; an empty
			// list gives false.
			servicePlanDetailsMap.put("hasPlanAssociatedToCustomer", !associatedCustomersList.isEmpty());
			servicePlanDetailsMap.put("associatedCustomers", associatedCustomersList);


			return servicePlanDetailsMap;
		}

		catch (DataAccessException | IllegalAccessException ex) {
			// Both exception types get the same generic internal-error response, so the caller
			// cannot tell a database failure from a reflection failure.
			logger.log(Level.SEVERE, "Exception occurred getting the details of the Service Plan", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}

	}

	/**
	 * Lists the plans visible to the user as ID and name pairs. With fetchAssociatedCustomers set,
	 * each plan also carries the customers this user can access, and plans with none of those are
	 * left out.
	 */
	public List getAllServicePlanDetails(final Boolean fetchAssociatedCustomers,												 
			final DCUser dcUser) throws DCAPIException{					

		List servicePlanList = null;		  
		try {
			// Passing null as the plan ID asks the handler for all plans rather than one.
			DataObject servicePlanListDO = servicePlanManagementHandler.getServicePlansForUser(
					null, false, dcUser.getUserID(), dcUser.getLoginID());
			// Returns null rather than an empty list when the user can see no plans at all.
			if (servicePlanListDO != null && !servicePlanListDO.isEmpty()) {
				servicePlanList = new ArrayList<>();
				Iterator  iterator = servicePlanListDO.getRows("ServicePlan");
				while (iterator.hasNext()) {
					Row servicePlanListRow = (Row) iterator.next();
					Map servicePlanDetailsMap = new LinkedHashMap();
					// The ID goes through toString and Long.valueOf, so it works whatever numeric
					// type the row holds.
					Long servicePlanID = Long.valueOf(servicePlanListRow.get("PLAN_ID").toString());
					servicePlanDetailsMap.put("servicePlanID", servicePlanID);
					servicePlanDetailsMap.put("servicePlanName", servicePlanListRow.get("NAME"));
					if (fetchAssociatedCustomers) {
						List managedCustomerIDs = new ArrayList<>();
						List<Map> customerIDList = servicePlanManagementHandler.getCustomersAssociatedWithServicePlanId(servicePlanID, dcUser.getUserID());
						for (Map customerMap:customerIDList) {
							Long customerID = (Long)customerMap.get("customerID");
							// Customers linked to the plan but not accessible to this user are
							// dropped, so a partial administrator sees only their own customers
							// under each plan.
							if(MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser)){
								managedCustomerIDs.add(customerMap);
							}
						}
						// A plan whose customers were all filtered out is not added, so with the
						// flag set the list only holds plans that have at least one visible
						// customer.
						if (managedCustomerIDs.size()>0) {
							servicePlanDetailsMap.put("associatedCustomers", managedCustomerIDs);
							servicePlanList.add(servicePlanDetailsMap);
						}
					} else {
						servicePlanList.add(servicePlanDetailsMap);
					}
				} 
			}
			return servicePlanList;
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception occurred getting the details of the Service Plans", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}		
	}
	
	/**
	 * Answers whether any customer reachable by the login user is linked to a plan, as a single
	 * flag under "hasPlanAssociatedToCustomer". Every exception, not just persistence ones,
	 * becomes an internal error.
	 */
	public Map hasPlansAssociatedToCustomers(final Long userID) throws DCAPIException{					
		
		Map statusMap = new HashMap();
		
		try {
			List customerIDList = new ArrayList();
			List customerInfo = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userID);
			// A null or empty customer list leaves customerIDList empty, and the criteria below is
			// then built from an empty array.
			if (customerInfo!=null && customerInfo.size()!=0) {
				Iterator itr = customerInfo.iterator();
				while (itr.hasNext()) {
					// Each element is cast to HashMap and read by the CUSTOMER_ID key; an element
					// of another type would throw and end up as the internal error below.
					HashMap map = (HashMap) itr.next();
					customerIDList.add(map.get("CUSTOMER_ID"));	
				}
			}
			// A condition on CustomerPlanMapping.CUSTOMER_ID built from all collected IDs at once,
			// so one query covers every customer.
			Criteria criteria = new Criteria(new Column("CustomerPlanMapping", "CUSTOMER_ID"), 
					customerIDList.toArray(), 8);
			statusMap.put("hasPlanAssociatedToCustomer", servicePlanManagementHandler.hasPlanAssociatedToCustomer(criteria));
			return statusMap;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred getting the details of the Service Plans", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}		
	}


	/**
	 * Creates a plan when servicePlanID is null, otherwise updates that plan, and returns the
	 * handler's map of the stored plan. The duplicate-name check runs before any write, so a name
	 * clash leaves stored data unchanged and is reported as BAD_REQUEST.
	 */
	public Map addorUpdateServicePlan(Long servicePlanID,
			ServicePLan servicePlan, DCUser dcuser) throws DCAPIException {
		Map updatedPlanMap = null;
		Long userID = dcuser.getUserID();
		String loginName = dcuser.getName();
		try {
			String servicePlanName = servicePlan.getServicePlanName();
			if (servicePlanManagementHandler.isServicePlanAlreadyExists(servicePlanName, servicePlanID)) {
				logger.log(Level.SEVERE, "ServicePlan already exists with the name : {0}", new Object[]{servicePlanName});
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SERVICE_PLAN_ALREADY_EXISTS, 
						"dc.msp.billing.service_plan_exists", new String[]{});
			}
			updatedPlanMap = (servicePlanManagementHandler.addOrUpdateServicePlan(servicePlanID, servicePlan, userID));
			String successMsg;
			// The add or modify choice rests only on whether an ID was passed, and it picks both
			// the message key and the event code.
			if(servicePlanID==null){
				String i18n = "dc.msp.billing.service_plan_added_successfully";
				successMsg = I18N.getMsg(i18n, new Object[]{servicePlanName});
				DCEventLogUtil.getInstance().addEvent(2401, loginName, null, i18n, servicePlanName, false);
			}else{
				String i18n = "dc.msp.billing.service_plan_modified_successfully";
				successMsg = I18N.getMsg(i18n, new Object[]{servicePlanName});
				DCEventLogUtil.getInstance().addEvent(2402, loginName, null, i18n, servicePlanName, false);
			}
			logger.log(Level.INFO, "BillingService - addServicePlan : response : {0}", new Object[]{successMsg});

		}  catch (Exception ex) {
			// Only DataAccessException and DCAPIException leave the method; DataAccessException is
			// reported as an internal error and DCAPIException, such as the duplicate-name error,
			// keeps its own status.
			if (ex instanceof DataAccessException) {
				logger.log(Level.SEVERE, "Exception occurred while adding/updating the Service Plan", ex);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
						"ems.rest.api.internal_error", new String[]{});
			} else if (ex instanceof DCAPIException) {
				throw (DCAPIException) ex;
			}
			
			// Any other exception, for example from message lookup or the event log, is only
			// logged; the method still returns updatedPlanMap, which holds the handler's result if
			// the write had already completed.
			logger.log(Level.SEVERE, "Exception occurred while updating event log  while adding/updating the Service Plan", ex);
		}
		
		return updatedPlanMap;
	}

	/**
	 * Deletes a plan after checking that it exists and that the user may change it, then logs
	 * success or failure to the event log. Failure of the handler's delete is reported as
	 * BAD_REQUEST "not exists"; on success nothing is returned.
	 */
	public void deleteServicePlan(Long servicePlanID, DCUser dcUser) throws DCAPIException {
		logger.log(Level.INFO, "Start of BillingService - deleteServicePlan...");
		String i18n = "dc.msp.billing.unable_to_delete_plan";
		String servicePlanName = "";
		try {
			 // Re-reads the mail setting and stores it in the shared field, so a later
			 // associateServicePlan on this instance sees the refreshed value.
			 isMailServerConfigured =  ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
			// The existence check comes before the permission check, so a missing plan gives
			// BAD_REQUEST instead of UNAUTHORIZED.
			if (servicePlanID != null && !servicePlanManagementHandler.isServicePlanAvailable(servicePlanID)) {
				logger.log(Level.SEVERE, "ServicePlan does not exists : {0}", new Object[]{servicePlanID});
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SERVICE_PLAN_DOESNOT_EXISTS, 
						"dc.msp.billing.service_plan_not_exists", new String[]{});
			}
			if (servicePlanID != null) {
				// Passing true asks the handler for plans the user may change; an empty result is
				// taken to mean the user lacks that right.
				DataObject servicePlanListDO = servicePlanManagementHandler.getServicePlansForUser(servicePlanID,
						true, dcUser.getUserID(),dcUser.getLoginID());
				if(servicePlanListDO == null || servicePlanListDO.isEmpty()){ 
					logger.log(Level.SEVERE, "User is not authorized to delete the servicePlanDetails : {0}", new Object[]{servicePlanID});
					throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
							"dc.rest.authentication.unauthorized", new String[]{});
				}
				Row row = servicePlanListDO.getRow("ServicePlan");
				// The name is kept only for the success event, because after deletion it can no
				// longer be read from the plan.
				servicePlanName = (String) row.get("NAME");
			}   
			// With a null ID both checks above are skipped and null goes straight to the handler.
			Boolean isPlanInactivated = servicePlanManagementHandler.deleteServicePlan(servicePlanID);
			String responseMsg;
			// The handler signalled that nothing was deleted; the failure is written to the event
			// log before the error is thrown, so it is recorded even though the caller gets an
			// exception.
			if (!isPlanInactivated) {
				responseMsg = "Fail:" + 
						I18N.getMsg(i18n, new Object[]{});
				DCEventLogUtil.getInstance().addEvent(2404, 
						ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), 
						null, i18n, null, false);
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SERVICE_PLAN_DOESNOT_EXISTS, 
						"dc.msp.billing.service_plan_not_exists", new String[]{});

			} else {
				// The success message is filled with the plan ID while the event log gets the plan
				// name read earlier.
				i18n = "dc.msp.billing.service_plan_deleted_successfully";
				responseMsg = "Success :"+ 
						I18N.getMsg(i18n, new Object[]{servicePlanID});

				DCEventLogUtil.getInstance().addEvent(2403, 
						ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), 
						null, i18n, servicePlanName, false);

				logger.log(Level.INFO, "BillingService - deleteServicePlan : response : {0}", new Object[]{responseMsg});

			}

		}  catch (Exception ex) {
			// Same mapping as in addorUpdateServicePlan: DataAccessException becomes an internal
			// error and DCAPIException passes through unchanged.
			if (ex instanceof DataAccessException) {
				logger.log(Level.SEVERE, "Exception occurred while deleting the Service Plan", ex);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
						"ems.rest.api.internal_error", new String[]{});
			} else if (ex instanceof DCAPIException) {
				throw (DCAPIException) ex;
			}
			
			// Other exceptions are logged and swallowed, so the caller sees a normal return even
			// if event logging failed after the delete.
			logger.log(Level.SEVERE, "Exception occurred while updating event log  while deleting the Service Plan", ex);
		}


	}

	/**
	 * Wraps the handler's name-clash check in a map under "isPlanNameExists"; servicePlanID is
	 * passed through unchanged to the handler.
	 */
	public Map isServicePlanAlreadyExists(String servicePlanName, Long servicePlanID) throws DCAPIException {
		Map planNameMap = new HashMap<>();
		Boolean isServicePlanAlreadyExists;
		try {
			isServicePlanAlreadyExists = servicePlanManagementHandler.isServicePlanAlreadyExists(servicePlanName, servicePlanID);
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception occurred while checking whether the service plan already exists", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}

		planNameMap.put("isPlanNameExists", isServicePlanAlreadyExists);

		return planNameMap;
	}

	/**
	 * Reports whether the handler's billing query, restricted to this customer's
	 * CustomerPlanMapping rows, returns any row; no rows or a null result gives false.
	 */
	public Map hasBillsAssociatedToCustomer(Long customerID) throws DCAPIException {
		Boolean hasBillsAssociatedToCustomer = false;
		Map detailMap = new HashMap();
		try {
			Criteria criteria = new Criteria(new Column("CustomerPlanMapping", 
					"CUSTOMER_ID"), customerID, 0);			
			DataObject dataObject = SyMUtil.getPersistence().get(servicePlanManagementHandler.getCustomerBillingQuery(criteria));
			if (dataObject != null && !dataObject.isEmpty()) {
				hasBillsAssociatedToCustomer = true;
			}
			detailMap.put("hasBillsAssociatedToCustomer", hasBillsAssociatedToCustomer);
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting the customer billing details", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
		return detailMap;
	}

	/**
	 * Gathers, for one customer, the time zone, the current time in that zone, the bill already
	 * running or started, and any future scheduled bills. Missing parts are shown as the string
	 * "--" instead of being left out, so the response always has the same keys except
	 * customerTimeMilliSeconds.
	 */
	public Map getCustomersBillingDetails(Long customerID) throws DCAPIException {
		Map customerDetailsMap = new LinkedHashMap();
		try {
			TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerID);
			if (timezone != null) {
				customerDetailsMap.put("customerTimeZone", timezone.getID());
				// Shifts the current instant by the difference between the customer's raw offset
				// and the server's. Example: server at +5:30 (19800000 ms) and customer at -5:00
				// (-18000000 ms) gives now minus 37800000 ms, ten and a half hours earlier. Raw
				// offsets ignore daylight saving time.
				customerDetailsMap.put("customerTimeMilliSeconds", System.currentTimeMillis() + (-1 * TimeZone.getDefault().getRawOffset()) + timezone.getRawOffset());
			} else {
				customerDetailsMap.put("customerTimeZone", "--");
			}
			Criteria criteria = servicePlanManagementHandler.getAlreadyStartedInvoiceSchedulingCriteria(customerID);
			DataObject billingDetailsDO = servicePlanManagementHandler.getInvoiceSchedulingDO(criteria);
			// This uses the handler's getBillingDetailsMapFromDO, not the method of the same name
			// in this class; a null result becomes "--".
			Map existingMap = servicePlanManagementHandler.getBillingDetailsMapFromDO(billingDetailsDO);
			Object existingBill =  existingMap == null ? "--" : existingMap;
			customerDetailsMap.put("existingBills", existingBill);
			// Future bills are looked up through the customer's schedule updater class ID; with no
			// such ID no query runs and "--" is stored.
			Long schedulerClassID = servicePlanManagementHandler.getInvoiceScheduleUpdaterClassId(customerID);
			if (schedulerClassID != null) {
				criteria = servicePlanManagementHandler.getFutureInvoiceSchedulingCriteria(schedulerClassID);
				billingDetailsDO = servicePlanManagementHandler.getInvoiceSchedulingDO(criteria);
				customerDetailsMap.put("futureBills", servicePlanManagementHandler.getBillingDetailsMapFromDO(billingDetailsDO));
			} else {
				customerDetailsMap.put("futureBills", "--");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting the customer billing details", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
		return customerDetailsMap;
	}

	/**
	 * Builds the details of one bill by its CUSTOMER_BILLING_ID using this class's
	 * getBillingDetailsMapFromDO, so running bills get live device counts; returns null when no
	 * bill matches.
	 */
	public Map getBillingDetails(Long billingID) throws DCAPIException {
		try {
			Criteria criteria = new Criteria(new Column("CustomerBillingDetails", 
					"CUSTOMER_BILLING_ID"), billingID, 0);
			DataObject billingDetailsDO = servicePlanManagementHandler.getInvoiceSchedulingDO(criteria);

			return getBillingDetailsMapFromDO(billingDetailsDO);
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception occurred while getting the  billing details", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
	}

	/**
	 * Turns the first CustomerBillingDetails row of a joined result into a flat map with dates,
	 * counts, unit prices and totals. The matching CustomerPlanMapping and ServicePlan rows must
	 * be in the same DataObject, as the handler's invoice scheduling query returns them. A null or
	 * empty DataObject gives null; a DataObject without billing rows gives an empty map.
	 */
	public Map getBillingDetailsMapFromDO(DataObject billingDetailsDO) throws DataAccessException {
		Map billingDetailsMap = null;
		Row customerBillingDetailsRow;
		try{
			if (billingDetailsDO != null && !billingDetailsDO.isEmpty()) {
				billingDetailsMap = new LinkedHashMap();
				Iterator dataItr = billingDetailsDO.getRows("CustomerBillingDetails");
				// Only the first billing row is used; any further rows are ignored.
				if(dataItr.hasNext()) {
					customerBillingDetailsRow = (Row) dataItr.next();
					// The plan-mapping row is picked by the bill's CUSTOMER_PLAN_ID, and the plan
					// row by that mapping's PLAN_ID, so the three rows are joined in memory within
					// the same DataObject.
					Criteria criteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"), 
							customerBillingDetailsRow.get("CUSTOMER_PLAN_ID"), 0);
					Row customerPlanMappingRow = billingDetailsDO.getRow("CustomerPlanMapping", criteria);
					Long customerID = (Long) customerPlanMappingRow.get("CUSTOMER_ID");
					criteria = new Criteria(Column.getColumn("ServicePlan", "PLAN_ID"), 
							customerPlanMappingRow.get("PLAN_ID"), 0);
					Row servicePlanRow = billingDetailsDO.getRow("ServicePlan", criteria);

					Long billingID = (Long) customerBillingDetailsRow.get("CUSTOMER_BILLING_ID");
					TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerID);

					Long billingStartDate = (Long) customerBillingDetailsRow.get("START_DATE");
					Long billingEndDate = (Long) customerBillingDetailsRow.get("END_DATE");

					// Unboxed to int, so the cycle must be present in the row; its value is a
					// number of months, used both for the period end below and for the label.
					int billingCycle = (Integer) customerPlanMappingRow.get("BILLING_CYCLE");

					String currency = (String) servicePlanRow.get("CURRENCY");
					BigDecimal costPerComputer = (BigDecimal) servicePlanRow.get("COST_PER_UNIT");
					BigDecimal costPerMobile = (BigDecimal) servicePlanRow.get("COST_PER_MOBILE");
					BigDecimal costPerServer = (BigDecimal) servicePlanRow.get("COST_PER_SERVER");
					BillingOtherAmountsHandler billingOtherAmountsHandler = new BillingOtherAmountsHandler();

					Long currentCustomerMilliTime = System.currentTimeMillis();
					String dueDate = "";

					Long noOfComputersConsumed;
					Long noOfServersConsumed;
					Long noOfMobilesConsumed;
					String billingPeriod;
					// An end date of -1 marks a bill that is still running, so counts are taken live
					if (billingEndDate == -1) {
						// For a running bill, workstation and server counts are taken live from
						// the bill's start up to now; optLong gives 0 for a missing key, so absent
						// counts become zero rather than an error.
						JSONObject noOfUnitsJSON = new ComputerManagedDetailsHandler().getNoOfServerAndWorkStationsConsumed(customerID, billingStartDate, currentCustomerMilliTime);
						noOfComputersConsumed = noOfUnitsJSON.optLong("WORKSTATION_COUNT");
						noOfServersConsumed = noOfUnitsJSON.optLong("SERVER_COUNT");

						JSONObject billingDetails = new JSONObject();
						billingDetails.put("customerID", customerID);
						billingDetails.put("startTime", billingStartDate);
						billingDetails.put("endTime", currentCustomerMilliTime);

						// Mobile devices are counted by a separate listener call over the same
						// start and end times and read from "noOfDevices".
						JSONObject noOfMobilesJSON = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_DEVICE_COUNT_FOR_BILLING, billingDetails);
						noOfMobilesConsumed = noOfMobilesJSON.optLong("noOfDevices");

						// The period shown for a running bill is the planned one, start plus
						// billingCycle months minus one day. Example: start on 15 January with a
						// cycle of 3 gives 15 April minus one day, so the period ends 14 April.
						// The arithmetic uses the server's default calendar and the result is
						// formatted in the customer's zone.
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(billingStartDate);
						calendar.add(Calendar.MONTH, billingCycle);
						calendar.add(Calendar.DATE, -1);

						billingPeriod = Utils.getDate(billingStartDate, timezone) + " to " + Utils.getDate(calendar.getTimeInMillis(), timezone);
					} else {
						// Only ended bills get a due date, DUE_DAYS after the end date at the end
						// of that day in the customer's zone; running bills keep the empty string.
						dueDate = Utils.getDate(new BillingDateTimeUtils().getMillisAfterNdays(billingEndDate, (Integer) customerPlanMappingRow.get("DUE_DAYS"), DayBoundary.END, timezone), timezone);
						// For an ended bill the counts stored when it closed are used, so the
						// figures no longer change with the device inventory.
						noOfComputersConsumed =  (Long) customerBillingDetailsRow.get("NO_OF_UNITS_CONSUMED");
						noOfServersConsumed =  (Long) customerBillingDetailsRow.get("NO_OF_SERVERS_CONSUMED");
						noOfMobilesConsumed =  (Long) customerBillingDetailsRow.get("NO_OF_MOBILES_CONSUMED");

						billingPeriod = Utils.getDate(billingStartDate, timezone) + " to " + Utils.getDate(billingEndDate, timezone);
					}
					// Device charge is the sum of price times count for each device kind. Example:
					// 10 computers at 2.50, 4 mobiles at 1.00 and 2 servers at 5.00 give 25.00 +
					// 4.00 + 10.00 = 39.00.
					BigDecimal deviceAmount = costPerComputer.multiply(new BigDecimal(noOfComputersConsumed))
							.add(costPerMobile.multiply(new BigDecimal(noOfMobilesConsumed)))
							.add(costPerServer.multiply(new BigDecimal(noOfServersConsumed)));
					// Extra charges and discounts stored for the bill are added on top; with a
					// total of -3.00 the example above gives a net amount of 36.00.
					BigDecimal otherAmount = billingOtherAmountsHandler.getOtherAmountsTotalforBillId(billingID);
					BigDecimal totalAmountBD =  deviceAmount.add(otherAmount);


					billingDetailsMap.put("customerID", customerID);
					billingDetailsMap.put("customerName", CustomerInfoUtil.getInstance().getCustomerName(customerID));
					billingDetailsMap.put("startDate", billingStartDate);
					// A running bill keeps -1 here, which callers can use to tell it from an ended
					// bill.
					billingDetailsMap.put("endDate", billingEndDate);
					billingDetailsMap.put("billingMailAddress", customerPlanMappingRow.get("BILLING_MAIL_ADDRESS"));
					billingDetailsMap.put("currency", currency);
					billingDetailsMap.put("netAmount", totalAmountBD == null ? "0.00" : totalAmountBD.toString());
					billingDetailsMap.put("billingID", billingID);
					billingDetailsMap.put("billNo", customerBillingDetailsRow.get("BILL_NO"));
					billingDetailsMap.put("billingPeriod", billingPeriod);
					// Maps months to a label: 1 is Monthly, 3 Quarterly, 6 Half-Yearly, and every
					// other value, including 12 or 2, is shown as Yearly.
					billingDetailsMap.put("billingCycle", billingCycle == 1 ? "Monthly" : billingCycle == 3 ? "Quarterly" : billingCycle == 6 ? "Half-Yearly" : "Yearly");
					billingDetailsMap.put("dueDate", dueDate);
					billingDetailsMap.put("servicePlanName", servicePlanRow.get("NAME"));
					billingDetailsMap.put("servicePlanID", servicePlanRow.get("PLAN_ID"));
					billingDetailsMap.put("noOfUnitsConsumed", noOfComputersConsumed);
					billingDetailsMap.put("noOfMobilesConsumed", noOfMobilesConsumed);
					billingDetailsMap.put("noOfServersConsumed", noOfServersConsumed);
					// The unit prices and the device charge are prefixed with the currency code
					// and a space, while netAmount and otherAmounts stay as bare numbers.
					billingDetailsMap.put("costPerDevice", currency + " " + costPerComputer);
					billingDetailsMap.put("costPerMobile", currency + " " + costPerMobile);
					billingDetailsMap.put("costPerServer", currency + " " + costPerServer);
					billingDetailsMap.put("deviceCharge", currency + " " + (deviceAmount == null ? "0.00" : deviceAmount.toString()));
					billingDetailsMap.put("otherAmounts",  otherAmount == null ? "0.00" : otherAmount.toString());
					billingDetailsMap.put("otherAmountsCount",  billingOtherAmountsHandler.getOtherAmountsCount(billingID));

				}
			}
		}catch(JSONException jsonExp){
			// A JSONException is logged and not rethrown, so the caller receives the map as filled
			// up to the point of failure.
			logger.log(Level.SEVERE, "JSONException occurred while getting the customer billing details", jsonExp);
		}
		catch (DataAccessException ex) {
			// DataAccessException is rethrown as is; callers such as getBillingDetails turn it
			// into an API error.
			logger.log(Level.SEVERE, "Exception occurred while getting the customer billing details", ex);
			throw ex;
		}
		return billingDetailsMap;
	}

	/**
	 * Ends a customer's billing schedule through the handler and records the customer and plan
	 * names in the event log. A "status" of false from the handler means the customer had no
	 * billing cycle and is reported as BAD_REQUEST.
	 */
	public void deleteCustomerBillingDetails(Long customerID, String userName) throws DCAPIException {
		try {
			Map detailsMap = servicePlanManagementHandler.deleteScheduleUpdater(customerID);
			// The status value is unboxed, so the handler's map must always contain a "status"
			// entry.
			if (!(Boolean)detailsMap.get("status")) {
				logger.log(Level.SEVERE, "Customer is not associated with any billing cycles");
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.NO_BILLS_FOR_CUSTOMER, 
						"dc.msp.billing.no_bills_associated", new String[]{});
			} else {
				String i18n = "dc.msp.billing.disassociated_customers_successfully";
				// The remark holds the customer name and the plan name joined by "@@@".
				DCEventLogUtil.getInstance().addEvent(2406,
						userName,  null,  i18n, CustomerInfoUtil.getInstance().getCustomerName(customerID) + "@@@" + detailsMap.get("servicePlanName"), false);
			}
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception occurred while checking whether the service plan already exists", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
	}

	/**
	 * Returns the user's customers with their keys renamed to customerName and customerID, or null
	 * when the user has none.
	 */
	public List getCustomersForLoggedInUser(Long userID) throws DCAPIException {
		try{
			List customerInfo = CustomerInfoUtil.getInstance().getCustomersForUser(userID);
			if(customerInfo.size()==0) {
				return null;
			}

			// The maps from CustomerInfoUtil are changed in place, the old upper-case keys
			// removed, and the same list is returned.
			for(int i=0; i < customerInfo.size(); i++) {
				HashMap customerMap=(HashMap)customerInfo.get(i);
				customerMap.put("customerName", customerMap.get("CUSTOMER_NAME"));
				customerMap.put("customerID", customerMap.get("CUSTOMER_ID"));
				customerMap.remove("CUSTOMER_ID");
				customerMap.remove("CUSTOMER_NAME");
			}

			return customerInfo;
		} catch(Exception ex){
			logger.log(Level.SEVERE, "Exception occurred while getting the customerList for logged in user", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
	}

	/**
	 * Links a customer to a plan with a start date given as MM/dd/yyyy, after checking the date
	 * against today and any current bill. The current bill's plan, mapping, cycle, start and mail
	 * address are added to associatePlanMap under "old" keys before the handler stores the link.
	 * Returns the handler's bill details for the new mapping.
	 */
	public Map associateServicePlan(Long servicePlanID, Map associatePlanMap, DCUser dcUser) throws DCAPIException {
		Map associatedPlanDetailsMap = null;
		Long oldServicePlanID =  null;
		Long oldCustomerPlanID =  null;
		String oldStartDate =  null;
		Integer oldBillingCycle =  null;
		String oldBillingMailAddress =  null;
		try {

			BillingDateTimeUtils billingDateTimeUtils = new BillingDateTimeUtils();
			String startDate = ((String) associatePlanMap.get("startDate"));
			Long customerID = Long.valueOf(associatePlanMap.get("customerID").toString());
			// The current bill is read through the handler's getBillingDetailsMapFromDO, whose
			// keys and value types differ from this class's method of the same name.
			Criteria criteria = servicePlanManagementHandler.getAlreadyStartedInvoiceSchedulingCriteria(customerID);
			DataObject billingDetailsDO = servicePlanManagementHandler.getInvoiceSchedulingDO(criteria);
			Map oldBillingDetailsMap = servicePlanManagementHandler.getBillingDetailsMapFromDO(billingDetailsDO);
			if (oldBillingDetailsMap != null) {
				oldServicePlanID = (Long) oldBillingDetailsMap.get("servicePlanID");
				oldCustomerPlanID =  (Long) oldBillingDetailsMap.get("customerPlanID");
				oldBillingCycle = (Integer) oldBillingDetailsMap.get("billingCycle");
				oldStartDate = (String) oldBillingDetailsMap.get("startDate");
				oldBillingMailAddress = (String) oldBillingDetailsMap.get("billingMailAddress");
			}

			TimeZone timeZone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerID);
			// The start date is parsed in the server's default time zone, so it means midnight at
			// the start of that day on the server.
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
			Date todayDate = Calendar.getInstance().getTime();
			Date sDate = formatter.parse(startDate);
			// With an existing bill, a past start date is refused unless it is today or the same
			// day as the current start. The isSameDay check is needed because a parsed date at
			// midnight compares as earlier than the current instant even when it is today.
			if (oldStartDate != null && sDate.compareTo(todayDate) < 0 && !BillingDateTimeUtils.isSameDay(todayDate, sDate) && !BillingDateTimeUtils.isSameDay(formatter.parse(oldStartDate), sDate)) {
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_DATE,
						"dc.msp.billing.enter_valid_date_format", new String[]{});
			}
			// Without an existing bill, any past start date other than today is refused.
			if (oldStartDate == null && sDate.compareTo(todayDate) < 0 && !BillingDateTimeUtils.isSameDay(todayDate, sDate)) {
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_DATE,
						"dc.msp.billing.enter_valid_date_format", new String[]{});
			}
			// From here on startDate holds the numeric string that getTimeFromDays returns for the
			// customer's zone, and the map passed to the handler is updated with it.
			startDate = Long.toString(billingDateTimeUtils.getTimeFromDays(startDate, timeZone));
			associatePlanMap.put("startDate", startDate);

			// Without a current bill, the old values fall back to the new plan, a cycle of -1, and
			// the new start date, so the handler always gets every "old" key; oldCustomerPlanID
			// and oldBillingMailAddress can still be null.
			oldServicePlanID = oldServicePlanID != null ? oldServicePlanID : servicePlanID;
			oldBillingCycle = oldBillingCycle != null ? oldBillingCycle : -1;
			oldStartDate = oldStartDate != null && !oldStartDate.isEmpty() ?
					Long.toString(billingDateTimeUtils.getTimeFromDays(oldStartDate, timeZone)) : startDate;
			associatePlanMap.put("oldStartDate", oldStartDate);
			associatePlanMap.put("oldBillingCycle", oldBillingCycle);
			associatePlanMap.put("oldServicePlanID", oldServicePlanID);
			associatePlanMap.put("oldCustomerPlanID", oldCustomerPlanID);
			associatePlanMap.put("oldBillingMailAddress", oldBillingMailAddress);

			// When no customer at all has a plan yet, the billing history table is updated first.
			if (!servicePlanManagementHandler.hasCustomerAssociated()) { 
				new ComputerManagedDetailsHandler().updateBillingHistoryTable();				
			}

			// For a customer with no plan yet, its device history is updated through the listener
			// before the link is made.
			if (!servicePlanManagementHandler.hasCustomerAssociated(customerID)) {
				JSONObject deviceHistory =  new JSONObject();
				deviceHistory.put("customerID", customerID);
				DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.UPDATE_DEVICE_HISTORY, deviceHistory);
			}

			// The mail check runs after the two history updates above, so those updates take
			// effect even when the association is then refused with PRECONDITION_FAILED.
			if (!isMailServerConfigured) {
				logger.log(Level.SEVERE, "Mail server not configured , Configure mail server and retry");
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
						DCAPIErrorCodes.MAIL_SERVER_NOT_CONFIGURED,
						"dc.admin.ADRep.email_not_config", new String[]{});
			}


			// The handler stores the link and returns the new customer plan ID, which is used at
			// once to read back the stored bill details.
			Long customerPlanID = servicePlanManagementHandler.associateServicePlan(servicePlanID, associatePlanMap, dcUser.getUserID());
			associatedPlanDetailsMap = servicePlanManagementHandler.getBillDetailsUsingCustomerPlanID(customerPlanID);
			String customerName = (String) associatedPlanDetailsMap.get("customerName");
			String i18n = "dc.msp.billing.plan_associated_successfully";
			// The event carries the plan and customer names joined by "@@@" and is also tied to
			// the customer ID.
			DCEventLogUtil.getInstance().addEvent(2405,
					dcUser.getName(), null, i18n, 
					associatedPlanDetailsMap.get("servicePlanName") + "@@@" + customerName, false, customerID);
		} 	catch(DCAPIException ex){
			// DCAPIExceptions such as the date and mail errors keep their own status instead of
			// becoming an internal error.
			throw ex;
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while associating the service plan with customer", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
		return associatedPlanDetailsMap;	
	}

	/**
	 * Ends billing for several customers on one plan and records the outcome. Admin users skip the
	 * ownership check; for anyone else, if even one customer is outside their list, the whole call
	 * is refused as UNAUTHORIZED and no billing is ended.
	 */
	public void disassociateCustomer(Long servicePlanID, List<Long> customerIDList, DCUser dcUser) throws DCAPIException {

		Boolean billEnded = false;
		String servicePlanName;
		try {
			List notManagedCustomerList = new ArrayList<>();
			if (!dcUser.isAdminUser()) {
				List<Map<Long, String>> customerInfo = CustomerInfoUtil.getInstance().getCustomersForUser(dcUser.getUserID());
				for (Long customerID : customerIDList) {
					if ((!MSPWebClientUtil.isCustomerIDAvailableInCustomerList(customerID.toString(), customerInfo))) {
						notManagedCustomerList.add(customerID);
					}
				}

				if (!notManagedCustomerList.isEmpty()) {
					logger.log(Level.SEVERE, "Customers are not managed by logged in user, disassociate plan operation cannot be performed {0}", new Object[]{notManagedCustomerList});
					throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
							"dc.rest.authentication.unauthorized", new String[]{});
				}
			}
			// The handler ends billing for all given customers in one call and returns a single
			// flag for the whole batch.
			billEnded = servicePlanManagementHandler.endBillingProcess(customerIDList.toArray(new Long[customerIDList.size()]), servicePlanID);
		} catch (DCAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while associating the service plan with customer", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
		// Reading the plan name and writing the event happen in a separate try, so failures here
		// are only logged and never undo or hide the billing change made above.
		try {
			servicePlanName = "";
			DataObject servicePlanListDO = ServicePlanManagementHandler.getServicePlanDO(servicePlanID);
			if (servicePlanListDO != null && !servicePlanListDO.isEmpty()) {
				Row row = servicePlanListDO.getRow("ServicePlan");
				servicePlanName = (String) row.get("NAME");
			}
			String i18n = "dc.msp.billing.disassociated_customers_failed";
			String responseMsg = "Fail : "+ I18N.getMsg(i18n, new Object[]{});
			// The event code and message depend only on the batch flag; the remark lists all
			// requested customer names, comma-separated, then "@@@" and the plan name.
			if(billEnded) {
				i18n = "dc.msp.billing.disassociated_customers_successfully";
				responseMsg ="Success:" +  I18N.getMsg(i18n, new Object[]{});   
				DCEventLogUtil.getInstance().addEvent(2406, 
						dcUser.getName(), null, i18n, 
						getCustomerNamesFromID(customerIDList) + "@@@" + servicePlanName, false);
			} else{           
				DCEventLogUtil.getInstance().addEvent(2407,
						dcUser.getName(), null, i18n,
						getCustomerNamesFromID(customerIDList) + "@@@" + servicePlanName, false);
			}
			logger.log(Level.INFO, "DisassociateCustomer : {0}", new Object[]{responseMsg});

		}  catch (Exception ex1) {
			logger.log(Level.SEVERE, "Exception occurred while recording  the disassociate service plan operation in event log util ", ex1);
		}

	}

	/**
	 * Checks that a set of bills can undergo the requested operation and returns a customer ID
	 * taken from the bills. Every ID must exist; download and email need bills of a single
	 * accessible customer whose billing period has started; any other operation needs every
	 * customer to be managed by the user and needs ended bills. With strictValidation false, a
	 * partial match is accepted as long as at least one bill qualifies.
	 */
	public Long validateBills(List billingIDList, Integer operationToBePerformed, Boolean strictValidation, DCUser dcUser) throws DCAPIException {
		Long customerID = -1L;
		Set customerIds = new HashSet();
		try {
			// A condition on CUSTOMER_BILLING_ID built from the whole list, so one query fetches
			// every requested bill.
			Criteria criteria = new Criteria(new Column("CustomerBillingDetails", 
					"CUSTOMER_BILLING_ID"), billingIDList.toArray(), 8);
			DataObject dataObject = SyMUtil.getPersistence().get("CustomerBillingDetails", criteria);
			Iterator iterator = dataObject.getRows("CustomerBillingDetails");
			List billList = new ArrayList();
			List tempBillList = new ArrayList(billingIDList);
			while (iterator.hasNext()) {
			    Row row = (Row) iterator.next();
			    billList.add(row.get("CUSTOMER_BILLING_ID"));
			}
			// What remains after removing the found IDs is the missing ones. Example: a request
			// for 10, 11 and 12 with only 10 and 12 stored leaves 11, which is reported in the
			// BAD_REQUEST message.
			tempBillList.removeAll(billList);
			if(tempBillList.size()!=0) {
				logger.log(Level.SEVERE, "Bills are not available with the bill IDs {0}", new Object[]{tempBillList});
				throw new DCAPIException(Response.Status.BAD_REQUEST,
						DCAPIErrorCodes.NO_BILLS_FOR_CUSTOMER,
						"dc.msp.billing.no_bills_available",
						new String[]{tempBillList.toString()});
			}
			// The same condition is rebuilt for the joined billing query, so each bill's
			// CustomerPlanMapping row and its customer are available.
			criteria = new Criteria(new Column("CustomerBillingDetails", 
					"CUSTOMER_BILLING_ID"), billingIDList.toArray(), 8);
			SelectQuery selectQuery = servicePlanManagementHandler.getCustomerBillingQuery(criteria);
			dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
			    iterator = dataObject.getRows("CustomerPlanMapping");
			    while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					customerIds.add(row.get("CUSTOMER_ID"));
			    }
			} 
			// The customer IDs are in a HashSet, so when several customers are present the one
			// returned is not determined by the order of the request.
			customerID = (Long)(customerIds.toArray())[0];
			// Download and email take the first branch; every other value, including the paid and
			// unpaid marks, takes the else branch.
			if(operationToBePerformed == BillingServiceConstants.DOWNLOAD_BILL || operationToBePerformed == BillingServiceConstants.EMAIL_BILL ) {
				if(customerIds.size()>1) {
					logger.log(Level.SEVERE, "Bills of different customers cannot be downloaded/sent to mail ");
					throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
							DCAPIErrorCodes.BILLS_NOT_OF_SAME_CUSTOMERS,
							"dc.msp.billing.selected_customers_should_be_same",
							new String[]{});
				}
				if(!MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser)){
					throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
							"dc.rest.authentication.unauthorized", new String[]{});
				}
				// Adds a condition comparing START_DATE with the current time; only bills that
				// pass it are counted below, and none means the period has not started.
				criteria = criteria.and(new Criteria(new Column("CustomerBillingDetails", 
						"START_DATE"), Long.valueOf(System.currentTimeMillis()), 6));
				selectQuery.setCriteria(criteria);
				dataObject = SyMUtil.getPersistence().get(selectQuery);
				// The count covers only bills that passed the start-date condition, so comparing
				// it with the requested size shows whether some bills were excluded.
				int recordCount = DBUtil.getDOSize(dataObject, "CustomerBillingDetails");
				if(recordCount < 1) {
					logger.log(Level.SEVERE, "No bill available/The billing period has not started yet");
					throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
							DCAPIErrorCodes.BILLS_NOT_STARTED_STATUS,
							"dc.msp.billing.customer_bill_not_started",
							new String[]{});
				} else {
					// Under strict validation a partial count is refused with a code chosen by
					// operation; without strict validation it passes and the method returns
					// normally.
					if(recordCount!=billingIDList.size() && strictValidation) {
						logger.log(Level.SEVERE, "No bill available/ The billing period has not started yet for some bills.");
						if(operationToBePerformed == BillingServiceConstants.DOWNLOAD_BILL ) {
							throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
									DCAPIErrorCodes.SOME_BILLS_NOT_STARTED_DOWNLOAD_STATUS,
									"dc.msp.billing.download_customer_bill_not_started_api",
									new String[]{} );
						}
						else if(operationToBePerformed == BillingServiceConstants.EMAIL_BILL ){
							throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
									DCAPIErrorCodes.SOME_BILLS_NOT_STARTED_MAIL_STATUS,
									"dc.msp.billing.email_customer_bill_not_started_api",
									new String[]{});
						}
					}
				}
			} else {
				//Validation to check whether selected customer is present in managed customer list
				List notManagedCustomerList = new ArrayList<>();

				// Unlike the download and email branch, this branch has no separate
				// single-customer check; each customer found among the bills must be in the user's
				// managed list.
				List<Map<Long, String>> customerInfo = CustomerInfoUtil.getInstance().getCustomersForUser(dcUser.getUserID());
				for (Object customerId:customerIds) {
					if ((!MSPWebClientUtil.isCustomerIDAvailableInCustomerList(customerId.toString(), customerInfo))) {
						notManagedCustomerList.add(customerId);
					}
				}

				if (!notManagedCustomerList.isEmpty()) {
					logger.log(Level.SEVERE, "Customers are not managed by logged in user, {0}", new Object[]{notManagedCustomerList});
					throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
							"dc.rest.authentication.unauthorized", new String[]{});
				}
				// Adds a condition on END_DATE against -1, the value a running bill keeps; an
				// empty result means every selected bill is still in progress.
				criteria = criteria.and(new Criteria(new Column("CustomerBillingDetails", 
						"END_DATE"), Long.valueOf(-1L), 1));
				dataObject = SyMUtil.getPersistence().get("CustomerBillingDetails", criteria);
				if (dataObject == null || dataObject.isEmpty()) {
					logger.log(Level.SEVERE, "Unable to mark the bill as paid. Billing is in progress.");
					throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
							DCAPIErrorCodes.BILLS_IN_PROGRESS_STATUS,
							"dc.msp.billing.select_ended_bill_customers",
							new String[]{});
				} else {
					// Under strict validation a partial match is refused, with the paid code for
					// MARK_BILL_PAID and the unpaid code for any other operation.
					if(billingIDList.size()!=DBUtil.getDOSize(dataObject, "CustomerBillingDetails") && strictValidation) {
						if(operationToBePerformed == BillingServiceConstants.MARK_BILL_PAID ) {
							logger.log(Level.SEVERE, "Unable to mark the bills as paid. Billing for some bills is in progress.");
							throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
									DCAPIErrorCodes.SOME_BILLS_IN_PROGRESS_PAID_STATUS,
									"dc.msp.billing.paid_customer_bill_not_ended_api",
									new String[]{} );
						}else {
							logger.log(Level.SEVERE, "Unable to mark the bills as unpaid. Billing for some bills is in progress.");
							throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
									DCAPIErrorCodes.SOME_BILLS_IN_PROGRESS_UNPAID_STATUS,
									"dc.msp.billing.unpaid_customer_bill_not_ended_api",
									new String[]{});
						}
					}
				}
			}
		} catch (DCAPIException ex) {
			throw ex;
		} 
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while validating bills ",ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
		// Stays -1 only if the method never reached the assignment, which it cannot do without
		// throwing; a normal return always carries a customer taken from the bills.
		return customerID;
	}

	/**
	 * Sends the given bills as one invoice to the customer's billing mail address and returns that
	 * address. Returns null without sending when the customer has no billing rows; the success
	 * line is logged in both cases.
	 */
	public Map emailConsolidatedBill(List<Long> billingIDList, Long customerID) throws DCAPIException {
		try {
			HashMap statusMap = null;
			Long[] billingIds =  billingIDList.toArray(new Long[billingIDList.size()]);
			Criteria criteria = new Criteria(new Column("CustomerPlanMapping", 
					"CUSTOMER_ID"), customerID, 0);
			SelectQuery selectQuery = servicePlanManagementHandler.getCustomerBillingQuery(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			String billingMailAddress = "";
			if (dataObject != null && !dataObject.isEmpty()) {
				statusMap = new LinkedHashMap();
				// The address comes from the CustomerPlanMapping row that getRow returns for this
				// customer's query.
				billingMailAddress = (String) dataObject.getRow("CustomerPlanMapping").get("BILLING_MAIL_ADDRESS");
				new InvoiceUtil().sendInvoiceToCustomer(customerID, billingIds, billingMailAddress);
				statusMap.put("billingMailAddress", billingMailAddress);
			}
			logger.log(Level.INFO, "Success: {0}", "Billing invoice sent successfully");
			return statusMap;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while sending email with  bill", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
	}

	/**
	 * Produces the PDF of the given bills in memory and returns it with its file name. Nothing
	 * here catches exceptions, so any runtime failure from InvoiceUtil reaches the caller
	 * unchanged.
	 */
	@SuppressWarnings("unchecked")
	public Map downloadConsolidatedBill(List<Long> billingIDList, Long customerID) throws DCAPIException {
		Map filedetailsMap = new HashMap<>();
		String fileName = "";
		InvoiceUtil invoiceUtil = new InvoiceUtil();
		Long[] billingIds =  billingIDList.toArray(new Long[billingIDList.size()]);
		// The file name is read from the same InvoiceUtil instance after the PDF has been written.
		ByteArrayOutputStream streamToWritePdf = invoiceUtil.downloadBillAsPDF(customerID, billingIds);
		fileName = invoiceUtil.getFileName();
		filedetailsMap.put("streamToWritePdf", streamToWritePdf);
		filedetailsMap.put("fileName", fileName);
		return filedetailsMap;
	}

	/**
	 * Sets every given bill to paid or unpaid in one handler call and logs an event listing their
	 * bill numbers. Any failure, including in the event log, becomes an internal error after the
	 * status may already have been changed.
	 */
	public void markBillAsPaidOrUnpaid(List billingIDList, Integer paidStatus, String userName) throws DCAPIException {
		try {
			Long[] billingIds =  (Long[])billingIDList.toArray(new Long[billingIDList.size()]);
			servicePlanManagementHandler.markBillStatus(billingIds, paidStatus);
			// Only MARK_BILL_PAID picks the paid message; any other status value is reported as
			// unpaid.
			String i18n = paidStatus == BillingServiceConstants.MARK_BILL_PAID ? "dc.msp.billing.bill_paid_successfully" : "dc.msp.billing.bill_unpaid_successfully";
			DCEventLogUtil.getInstance().addEvent(2408,
					userName, null, i18n,
					ServicePlanManagementHandler.getBillNoForBillIDs(billingIDList), false);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred marking the bill as paid/unpaid", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
	}

	/**
	 * Returns the bill's currency and its list of extra charges and discounts as the handler gives
	 * them.
	 */
	public Map getOtherAmountDetails(Long billingID) throws DCAPIException {
		try {
			Map otherAmountDetailsMap = new HashMap<>();
			otherAmountDetailsMap.put("customerCurrency", servicePlanManagementHandler.getCurrency(billingID));
			otherAmountDetailsMap.put("otherAmounts", new BillingOtherAmountsHandler().getOtherAmountsforBillId(billingID));
			return otherAmountDetailsMap;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while other amount details", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
	}
	
	/**
	 * Adds an extra charge or discount to a bill and logs it with the absolute amount. Example: a
	 * cost of -5.00 picks the discount message and the remark shows the currency, then 5.00, then
	 * "@@@" and the bill number.
	 */
	public Map addOtherAmounts(Long billingID, Map otherAmountMap, String userName) throws DCAPIException {
		BillingOtherAmountsHandler billingOtherAmountsHandler = new BillingOtherAmountsHandler();
			try {
				Map resultMap = billingOtherAmountsHandler.addOtherAmounts(billingID, otherAmountMap);
				BigDecimal cost = new BigDecimal(otherAmountMap.get("cost").toString());
				// signum below 1 means zero or negative, so a zero cost is logged as a discount.
				String i18n = cost.signum() < 1 ?  "dc.msp.billing.bill_add_discounts_success" : "dc.msp.billing.bill_add_extra_charges_success";
				DCEventLogUtil.getInstance().addEvent(2409,
						userName, null, i18n,
						servicePlanManagementHandler.getCurrency(billingID)+ " " + cost.abs() + "@@@" + ServicePlanManagementHandler.getBillNoforBillID(billingID), false);
				return resultMap;
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception occurred adding other amounts", ex);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
						"ems.rest.api.internal_error", new String[]{});
			}
	 }
	
	/**
	 * Updates or deletes one extra-amount entry of a bill and logs the change; the operation is
	 * chosen by the strings "update" and "delete". Any other string runs no case, leaves the
	 * status at FAILURE and is reported as BAD_REQUEST.
	 */
	public void modifyOtherAmounts(Long billingID, Long billOtherAmountId, Map otherAmountMap, String operationToBePerformed, String userName) throws DCAPIException {
		String i18n = "";
		int eventCode = 2410;
		Integer sucessStatus = BillingServiceConstants.FAILURE;
		BillingOtherAmountsHandler billingOtherAmountsHandler = new BillingOtherAmountsHandler();
		Object remarkArgs = null;
			try {
				switch(operationToBePerformed) {
					case "update" :{ 
						// The old amount is read before the update and the new one after, so the
						// event can show both; the message type follows the sign of the old
						// amount.
						BigDecimal cost = BillingOtherAmountsHandler.getOtherAmounts(billOtherAmountId);
						sucessStatus = billingOtherAmountsHandler.updateOtherAmount(billingID, billOtherAmountId, otherAmountMap);
						BigDecimal newCost = BillingOtherAmountsHandler.getOtherAmounts(billOtherAmountId);
						i18n = cost.signum() < 1 ?  "dc.msp.billing.bill_update_discounts_success" : "dc.msp.billing.bill_update_extra_charges_success";
						remarkArgs = servicePlanManagementHandler.getCurrency(billingID)+ " " + cost.abs() + "@@@" + servicePlanManagementHandler.getCurrency(billingID)+ " " + newCost.abs() + "@@@" + ServicePlanManagementHandler.getBillNoforBillID(billingID);
						break;
					}
					 case "delete":{
						// The amount is read before deletion because the entry no longer exists
						// afterwards; deletion uses its own event code instead of the default one
						// set above.
						BigDecimal cost = BillingOtherAmountsHandler.getOtherAmounts(billOtherAmountId);
						sucessStatus =  billingOtherAmountsHandler.deleteOtherAmount(billOtherAmountId);
						i18n = cost.signum() < 1 ?  "dc.msp.billing.bill_delete_discounts_success" : "dc.msp.billing.bill_delete_extra_charges_success";
						remarkArgs = servicePlanManagementHandler.getCurrency(billingID)+ " " + cost.abs() + "@@@" + ServicePlanManagementHandler.getBillNoforBillID(billingID);
						eventCode = 2411;
						break;
					}
				}

				// A FAILURE status from either handler call means the bill had no such entry; the
				// event is then not written.
				if(sucessStatus==BillingServiceConstants.FAILURE) {
					logger.log(Level.SEVERE, "No other charges/discounts associated with the bill : {0} with amount_id : {1}", new Object[]{billingID,otherAmountMap.get("amountID").toString()});
					throw new DCAPIException(Response.Status.BAD_REQUEST,
							DCAPIErrorCodes.NO_OTHER_CHARGES_FOR_BILL,
							"dc.msp.billing.no_other_amounts_associated",
							new String[]{});
				}	
				
				DCEventLogUtil.getInstance().addEvent(eventCode, userName, null, i18n, remarkArgs, false);
			} catch (DCAPIException ex) {
				throw ex;
			}catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception occurred while modifying/deleting other amounts", ex);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
						"ems.rest.api.internal_error", new String[]{});
			}
	}
	
	/**
	 * Returns true when the plan exists and the user may see it, or change it when isUpdate is
	 * true; it never returns false. A missing plan is BAD_REQUEST and an empty result for the user
	 * is UNAUTHORIZED.
	 */
	public boolean isServicePlanAccessibleByUser(Long servicePlanID, Boolean isUpdate, DCUser dcUser) throws DCAPIException{
		try {
			// A fresh handler here hides the shared field for the rest of the method.
			ServicePlanManagementHandler servicePlanManagementHandler =  new ServicePlanManagementHandler();
			if(servicePlanManagementHandler.isServicePlanAvailable(servicePlanID)) {		
				DataObject servicePlanListDO = servicePlanManagementHandler.getServicePlansForUser(servicePlanID, isUpdate, dcUser.getUserID(), dcUser.getLoginID());
				if(servicePlanListDO == null || servicePlanListDO.isEmpty()){ 
					logger.log(Level.SEVERE, "User {0} is not authorized to view the servicePlanDetails : {1}", new Object[]{dcUser.getName(), servicePlanID});
					throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
							"dc.rest.authentication.unauthorized", new String[]{});	
				}
			}
			else {
				logger.log(Level.SEVERE, "ServicePlan does not exists : {0}", new Object[]{servicePlanID});
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SERVICE_PLAN_DOESNOT_EXISTS, 
						"dc.msp.billing.service_plan_not_exists", new String[]{});
			}
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception occurred while checking if the service plan is accessible by user", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}
		return true;
	}

	/**
	 * Looks up the customer of a bill and returns whether the user may access that customer. An
	 * unknown bill, where the handler returns null, is reported as BAD_REQUEST rather than false.
	 */
	public Boolean isBillAccessibleByUser(Long billingID, DCUser dcUser) throws DCAPIException {
		Boolean isBillAccessibleByUser =  false;
		try {
				Long customerID = servicePlanManagementHandler.getCustomerIDofBill(billingID);
				if(customerID == null) {
					logger.log(Level.SEVERE, "No bill available with the bill ID : {0}", new Object[]{billingID});
					throw  new DCAPIException(Response.Status.BAD_REQUEST,
							DCAPIErrorCodes.NO_BILLS_FOR_CUSTOMER,
							"dc.msp.billing.no_bills_available",
							new String[]{billingID.toString()});
				}
				isBillAccessibleByUser = MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser);
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception occurred while checking if the service plan is accessible by user", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"ems.rest.api.internal_error", new String[]{});
		}	
		
		return isBillAccessibleByUser;
	}

	/**
	 * Reports the stored rebrandPromoClicked parameter as a string, using "false" when it has
	 * never been set.
	 */
	public Map getRebrandPromoAccessStatus() {
		Map rebrandMap =  new HashMap();
		String rebrandPromoClicked = SoMUtil.getSoMParameter("rebrandPromoClicked");
		rebrandPromoClicked = rebrandPromoClicked != null ? rebrandPromoClicked : "false";
		rebrandMap.put("rebrandPromoClicked", rebrandPromoClicked);
		return rebrandMap;
	}
	
	/**
	 * Turns the handler's currency map into a list of code and name pairs sorted by name. If
	 * copying fails midway, the error is logged as a warning and the entries copied so far are
	 * still sorted and returned.
	 */
	public List getCurrencyList() {
		List<HashMap> currencyList = new ArrayList<>();
		Map<String, String> currencyMap = ServicePlanManagementHandler.getCurrencyList();
		try {
			currencyMap.entrySet().stream().forEach(entry -> { 
				HashMap map = new LinkedHashMap();
				map.put("currencyCode", entry.getKey());
				map.put("currencyName", entry.getValue());
				currencyList.add(map);
			});
		} catch (Exception e) {
			logger.log(Level.WARNING, "ServicePlanManagementHandler - getCurrencyList : ", e);
		}
		// Sorting happens after the copy so the order does not depend on the handler's map order.
		currencyList.sort(Comparator.comparing(m -> (String)m.get("currencyName")));
		return currencyList;
	}
	/**
	 * Reads a per-user flag; it is false when the parameter is unset or when reading it fails.
	 */
	public boolean isGettingStartedClosed(Long userID, String gettingStartedParam) {
		boolean isClosed = false;
		try {
			String closeDB= SyMUtil.getUserParameter(userID, gettingStartedParam);
			if(closeDB!=null) {
	        	// Boolean.valueOf gives true only for "true" in any letter case; every other
	        	// stored text reads as false.
	        	isClosed=Boolean.valueOf(closeDB);
	        }
		}catch(Exception ex) {
			logger.log(Level.SEVERE,"Exception while fetching getting started status for: {0} {1}", new Object[]{gettingStartedParam,ex});
		}
		return isClosed;
	}
	/**
	 * Joins the customers' names with commas in the order of the map CustomerInfoUtil returns;
	 * used for event log remarks.
	 */
	public String getCustomerNamesFromID(List<Long> customerIDList) throws DataAccessException {
	    return String.join(",", CustomerInfoUtil.getInstance().getCustomerNameListFromId(customerIDList).values());
    }

}
