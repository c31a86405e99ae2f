/*
 * Fills in the cells and headers of billing and service-plan tables that pass role checks. For
 * each cell it picks a branch by column alias and writes a display VALUE and, where needed, a JSON
 * PAYLOAD into the rendered attributes. The values come from the cell's own value and other fields
 * of the same row. Per-plan customer tables come from the "AssociatedCustomers" request attribute.
 * Billing dates are formatted in the customer's time zone. Net amounts are rebuilt from unit
 * counts, plan prices and extra amounts. When the request carries isExport, the Action column is
 * hidden or its header is blanked.
 */
package com.adventnet.sym.server.admin.billing;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;
import com.me.dc.msp.core.billing.BillingDateTimeUtils;
import com.me.dc.msp.core.billing.BillingOtherAmountsHandler;
import com.me.dc.msp.core.billing.ComputerManagedDetailsHandler;
import com.me.dc.msp.core.billing.DayBoundary;
import com.me.dc.msp.core.billing.ServicePlanManagementHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CustomerManagementTransformer extends RolecheckerTransformer {

	private Logger logger = Logger
			.getLogger(CustomerManagementTransformer.class.getName());

	/**
	 * Loaded once when the transformer is built. The cost branches look up the row's currency code
	 * here to get the display name that goes into the payload.
	 */
	private Map currencyList = ServicePlanManagementHandler.getCurrencyList();

	/**
	 * The Action column is dropped only when isExport equals "true", ignoring case. Every other
	 * column, and Action in a normal view, goes through the parent's role check.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String isExport = request.getParameter("isExport");
		String columnalias = tableContext.getPropertyName();
		if (columnalias.equals("Action") && "true".equalsIgnoreCase(isExport)) {
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}

	/**
	 * When exporting need to display columns other than 'Action'
	 */
	@Override
	public void renderHeader(TransformerContext tableContext) {
		// The parent renders first, so the blank VALUE set below overrides its header text. Unlike
		// the cell check, any non-null isExport blanks the header, so isExport=false still gives
		// an empty Action header.
		super.renderHeader(tableContext);
		ViewContext viewContext = tableContext.getViewContext();
		HashMap headerProperties = tableContext.getRenderedAttributes();
		String columnName = tableContext.getPropertyName();
		HttpServletRequest request = viewContext.getRequest();
		String isExport = request.getParameter("isExport");
		if (columnName.equals("Action") && isExport != null) {
			headerProperties.put("VALUE", "");
		}
	}
	/**
	 * The parent renders the cell first, and each branch below then overwrites VALUE or PAYLOAD
	 * for its own alias. Since aliases are compared with equals against distinct names, at most
	 * one branch applies per cell.
	 */
	@Override
	public void renderCell(TransformerContext tableContext) {
		logger.log(Level.FINE,"Start of CustomerManagementTransformer - renderCell...");
		try {
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object data = tableContext.getPropertyValue();
			String columnAlias = tableContext.getPropertyName();
	
			ViewContext viewContext = tableContext.getViewContext();
			
			logger.log(Level.FINE,"CustomerManagementTransformer - renderCell : columnAlias : " + columnAlias);
			HttpServletRequest request = viewContext.getRequest();
			request.getParameter("isExport");
			//used hash table to reduce database calls
			Hashtable<Long,Hashtable<Long,String>> associatedCustomersMapping = (Hashtable<Long,Hashtable<Long,String>>) request.getAttribute("AssociatedCustomers");
			if(columnAlias.equals("ServicePlan.NAME")){				
				String planName = (String) tableContext.getAssociatedPropertyValue("ServicePlan.NAME");
				Long planId = (Long) tableContext.getAssociatedPropertyValue("ServicePlan.PLAN_ID");
				
				JSONObject payload = new JSONObject();
				// The mapping is keyed by plan id, and each value is a table of that plan's
				// customers. An empty mapping, or a plan id not in it, gives size 0. For example,
				// plan 5 with three entries yields associatedCustomersSize 3.
				Hashtable<Long,String> associatedCustomers = (associatedCustomersMapping.isEmpty()) ? new Hashtable<Long,String>() : associatedCustomersMapping.containsKey(planId) ? associatedCustomersMapping.get(planId) : new Hashtable<Long,String>() ;
				payload.put("associatedCustomersSize", associatedCustomers.size());
				columnProperties.put("PAYLOAD", payload);
				
				columnProperties.put("VALUE", planName);
				
			}
			// The three price columns share one format: the currency code, a space, then the raw
			// value. For example, "USD" and 2.50 show as "USD 2.50". The payload is added to the
			// attributes before it is filled, which works because the map holds the same object.
			if (columnAlias.equals("ServicePlan.COST_PER_UNIT") || columnAlias.equals("ServicePlan.COST_PER_MOBILE") || columnAlias.equals("ServicePlan.COST_PER_SERVER"))
			{
				String currency = (String) (tableContext.getAssociatedPropertyValue("ServicePlan.CURRENCY"));
				
				JSONObject payload = new JSONObject();
				columnProperties.put("PAYLOAD", payload);
				payload.put("currencyName", currencyList.get(currency));
				
				columnProperties.put("VALUE",
						currency + " " + data);	
			}
			// Creation and modification times go through getEventDate without a customer time
			// zone, unlike the billing dates below.
			if (columnAlias.equals("ServicePlan.CREATED_TIME"))
				columnProperties.put("VALUE", Utils.getEventDate((Long) tableContext.getPropertyValue()));
			if (columnAlias.equals("ServicePlan.MODIFIED_TIME"))
				columnProperties.put("VALUE", Utils.getEventDate((Long) tableContext.getPropertyValue()));
			
			// VALUE is only replaced when the plan has an entry in the mapping. Otherwise the
			// parent's rendering stays.
			if(columnAlias.equals("ASSOCIATED_CUSTOMERS") )
			{
				Long planId = (Long) tableContext.getAssociatedPropertyValue("ServicePlan.PLAN_ID");
				if(!associatedCustomersMapping.isEmpty() && associatedCustomersMapping.containsKey(planId)){
					columnProperties.put("VALUE",  associatedCustomersMapping.get(planId).size());
				}
			}
			
			if (columnAlias.equals("CustomerBillingDetails.START_DATE"))
			{
				// The start date is shown in the time zone of the row's customer, so the same
				// instant can show a different day for each customer.
				TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone((Long)tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_ID"));
				columnProperties.put("VALUE", Utils.getDate((Long) tableContext.getPropertyValue(), timezone));
			}
			if (columnAlias.equals("CustomerBillingDetails.END_DATE"))
			{
				Long endDate = (Long)tableContext.getPropertyValue();
				TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone((Long)tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_ID"));
				// An end date of -1 means no end is stored. The cell then shows the expected end,
				// computed from the customer, the stored start date and the plan's billing cycle,
				// in the same time zone.
				if(endDate == -1){ //calculate expected end date
					columnProperties.put("VALUE",Utils.getDate(new BillingDateTimeUtils().getExpectedEndDateMillis((Long)tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_ID"),(Long)tableContext.getAssociatedPropertyValue("CustomerBillingDetails.START_DATE"),(Integer) tableContext
							.getAssociatedPropertyValue("CustomerPlanMapping.BILLING_CYCLE"),timezone),timezone));
				} else {
					columnProperties.put("VALUE", Utils.getDate(endDate, timezone));
				}
			}
			if (columnAlias.equals("CustomerPlanMapping.DUE_DAYS"))
			{
				// The due date is dueDays after the billing end, taken at the END day boundary in
				// the customer's zone. With no stored end (-1), there is nothing to count from, so
				// "--" is shown.
				int dueDays = (Integer) tableContext.getPropertyValue();
				Long endDate = (Long) tableContext.getAssociatedPropertyValue("CustomerBillingDetails.END_DATE");
				if(endDate == -1){
					columnProperties.put("VALUE","--");
				}else {
					TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone((Long)tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_ID"));
					Long dueDate =  new BillingDateTimeUtils().getMillisAfterNdays(endDate, dueDays, DayBoundary.END, timezone);
					JSONObject payload = new JSONObject();
					payload.put("dueDate", dueDate);
					// The payload carries both the due date and the server's current time in epoch
					// millis, so the display can compare them.
					payload.put("currentTime", System.currentTimeMillis());
					columnProperties.put("PAYLOAD", payload);
					columnProperties.put("VALUE", Utils.getDate(dueDate, timezone));  //directly taking dueDate as end time
				}
			}
			if (columnAlias.equals("CustomerBillingDetails.NET_AMOUNT"))
			{
				JSONObject payload = new JSONObject();
				Long customerId = (Long) tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_ID");
				Long billingStartDate = (Long) tableContext.getAssociatedPropertyValue("CustomerBillingDetails.START_DATE");
				Long currentCustomerMilliTime = System.currentTimeMillis();
				// Comparing the two Dates is a millisecond comparison. A period starting later
				// than now has no amount yet and shows "--".
				if (new Date(billingStartDate).compareTo(new Date(currentCustomerMilliTime)) <= 0)//Bill is genereted forthis customer
		            {
					Long billingId = (Long) tableContext.getAssociatedPropertyValue("CustomerBillingDetails.CUSTOMER_BILLING_ID");
					Long billingEndDate = (Long) tableContext.getAssociatedPropertyValue("CustomerBillingDetails.END_DATE");
					Long noOfComputersConsumed = 0l;
					Long noOfServersConsumed = 0l;
					Long noOfMobilesConsumed = 0l;
					// An open period (end -1) has no stored counts. Workstations and servers are
					// counted live from the start date to now, and mobiles through the modern
					// management API over the same window. A missing key reads as 0 through
					// optLong.
					if (billingEndDate == -1)
		            {
						JSONObject noOfUnitsJSON = new ComputerManagedDetailsHandler().getNoOfServerAndWorkStationsConsumed(customerId,billingStartDate,currentCustomerMilliTime);
						noOfComputersConsumed = noOfUnitsJSON.optLong("WORKSTATION_COUNT");
						noOfServersConsumed = noOfUnitsJSON.optLong("SERVER_COUNT");

						JSONObject billingDetails = new JSONObject();
						billingDetails.put("customerID", customerId);
						billingDetails.put("startTime", billingStartDate);
						billingDetails.put("endTime", currentCustomerMilliTime);
		                JSONObject noOfMobilesJSON = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_DEVICE_COUNT_FOR_BILLING, billingDetails);
		                noOfMobilesConsumed = noOfMobilesJSON.optLong("noOfDevices");
					}else{
						// A closed period uses the unit counts stored on the billing row.
						noOfComputersConsumed = (Long) tableContext.getAssociatedPropertyValue("CustomerBillingDetails.NO_OF_UNITS_CONSUMED");
						noOfServersConsumed = (Long) tableContext.getAssociatedPropertyValue("CustomerBillingDetails.NO_OF_SERVERS_CONSUMED");
						noOfMobilesConsumed = (Long) tableContext.getAssociatedPropertyValue("CustomerBillingDetails.NO_OF_MOBILES_CONSUMED");
					}
					String currency = (String) tableContext.getAssociatedPropertyValue("ServicePlan.CURRENCY");
					BigDecimal costPerComputer = (BigDecimal) tableContext.getAssociatedPropertyValue("ServicePlan.COST_PER_UNIT");
					BigDecimal costPerMobile = (BigDecimal) tableContext.getAssociatedPropertyValue("ServicePlan.COST_PER_MOBILE");
					BigDecimal costPerServer = (BigDecimal) tableContext.getAssociatedPropertyValue("ServicePlan.COST_PER_SERVER");
					
					// Total = computers × unit price + mobiles × mobile price + servers × server
					// price, plus the bill's other amounts. For example, 10 × 2.00 + 5 × 1.00 + 2
					// × 5.00 = 35.00. With other amounts of -40.00 the total is -5.00.
					BigDecimal deviceAmount = (costPerComputer.multiply(new BigDecimal(noOfComputersConsumed))).add(costPerMobile.multiply(new BigDecimal(noOfMobilesConsumed))).add(costPerServer.multiply(new BigDecimal(noOfServersConsumed)));

					BigDecimal otherAmount = new BillingOtherAmountsHandler().getOtherAmountsTotalforBillId(billingId);

					BigDecimal totalAmountBigDecimal = deviceAmount.add(otherAmount);
					String totalAmount;
					// A negative total is shown as its absolute value, tagged "negative" in the
					// payload. The -5.00 example shows "USD 5.00" with totalAmountType negative.
					// Zero counts as positive.
					if (totalAmountBigDecimal.compareTo(BigDecimal.ZERO) < 0) {
						totalAmount = currency + " " + deviceAmount.add(otherAmount).abs();
						payload.put("totalAmount", totalAmount);
						payload.put("totalAmountType", "negative");
					} else {
						totalAmount = currency + " " + deviceAmount.add(otherAmount);
						payload.put("totalAmount", totalAmount);
						payload.put("totalAmountType", "positive");
					}

					columnProperties.put("PAYLOAD", payload);
					columnProperties.put("VALUE", totalAmount);					
				} else {
					payload.put("totalAmount", "--");
					columnProperties.put("PAYLOAD", payload);
					columnProperties.put("VALUE", "--");
				}
			}
			if (columnAlias.equals("OTHER_AMOUNT")) {
				// The cell text stays empty. The payload carries the count of other amounts for
				// this bill and their total. The total is sent as a BigDecimal string, so its
				// scale is kept, for example "12.50".
				long customerBillingId= (Long) tableContext.getAssociatedPropertyValue("CustomerBillingDetails.CUSTOMER_BILLING_ID");
				BillingOtherAmountsHandler billingOtherAmountsHandler = new BillingOtherAmountsHandler();
				int otherAmountsCount = billingOtherAmountsHandler.getOtherAmountsCount(customerBillingId);
				BigDecimal otherAmountsTotal = billingOtherAmountsHandler.getOtherAmountsTotalforBillId(customerBillingId);
				JSONObject payload = new JSONObject();
				payload.put("otherAmountsCount", otherAmountsCount);
				payload.put("otherAmountsTotal", otherAmountsTotal.toString());
				columnProperties.put("PAYLOAD", payload);
				columnProperties.put("VALUE", "");
			}
			if (columnAlias.equals("ComputerManagedDetails.INSTALLED_TIME"))
			{
				Long installedTime = (Long)tableContext.getPropertyValue();
				// The installed time is formatted in the zone of the resource's customer, read
				// from Resource.CUSTOMER_ID rather than CustomerInfo.
				Long customerId = (Long) tableContext.getAssociatedPropertyValue("Resource.CUSTOMER_ID");
				columnProperties.put("VALUE", Utils.getDate(installedTime, CustomerInfoUtil.getInstance().getCustomerTimeZone(customerId)));
			}
			
			if (columnAlias.equals("CustomerBillingDetails.IS_PAID"))
			{
                Boolean paid = (Boolean)tableContext.getPropertyValue();
                // The stored Boolean is shown as the word "paid" or "unpaid".
                if (paid) {
                	columnProperties.put("VALUE", "paid");
                }
                else {
                	columnProperties.put("VALUE", "unpaid");
                }
            }
			
			if (columnAlias.equals("Action")) {
				JSONObject payload = new JSONObject();
				Long createdBy = (Long) tableContext.getAssociatedPropertyValue("AaaUserCreatedBy.USER_ID");
				Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
				
				// Modify and delete are enabled when the logged-in user is in the admin role or is
				// the user who created the row. In any other case the payload carries false.
				if(DMUserHandler.isUserInAdminRole(loginId) || userId.equals(createdBy)) {
					payload.put("enableModifyAndDelete", true);
				}
				else {
					payload.put("enableModifyAndDelete", false);
				}
				columnProperties.put("PAYLOAD", payload);
			}
			
		} catch (Exception exception) {
			// Any failure in a branch is logged at SEVERE and not rethrown. The cell then keeps
			// whatever attributes were set before the failure.
			logger.log(Level.SEVERE,"CustomerManagementTransformer - renderCell : ",exception);
		}
	}

}
