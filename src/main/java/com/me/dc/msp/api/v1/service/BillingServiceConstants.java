/*
 * Gathers the string keys and integer codes used by the billing service: keys for service plans,
 * customer plans, bills, billing periods and amounts, and customer details. It also holds message
 * fragments, operation names and numeric codes for bill actions and results. Each key is a plain
 * string, so readers and writers of the same data must use the same constant for the value to
 * match.
 */
package com.me.dc.msp.api.v1.service;

public class BillingServiceConstants {
	/**
	 * Keys for service plans and the customers linked to them.
	 */
	public static final String SERVICE_PLAN="servicePlan";
	public static final String PLAN_ASSOCIATED_TO_CUSTOMER = "hasPlanAssociatedToCustomer";
	public static final String ASSOCIATED_CUSTOMERS = "associatedCustomers";
	public static final String SERVICE_PLAN_ID = "servicePlanID";
	public static final String SERVICE_PLAN_NAME = "servicePlanName";
	public static final String NEW_SERVICE_PLAN_ID = "newServicePlanID";
	public static final String SERVICE_PLAN_EXISTS = "isPlanNameExists";
	public static final String CUSTOMER_PLAN_ID = "customerPlanID";
	/**
	 * Keys for bills: the bills linked to a customer, existing and future bills, period dates,
	 * addresses and amounts.
	 */
	public static final String BILL_ASSOCIATED_TO_CUSTOMER = "hasBillsAssociatedToCustomer";
	public static final String EXISTING_BILLS = "existingBills";
	public static final String FUTURE_BILLS = "futureBills";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String BILLING_MAIL_ADDRESS = "billingMailAddress";
	public static final String CURRENCY = "currency";
	public static final String CURRENCY_CODE = "currencyCode";
	public static final String CURRENCY_NAME = "currencyName";
	public static final String NET_AMOUNT = "netAmount";
	public static final String BILLING_ID="billingID";
	public static final String BILLING_IDS="billingIDs";
	public static final String BILL_NO = "billNo";
	public static final String BILLING_PERIOD = "billingPeriod";
	public static final String BILLING_CYCLE = "billingCycle";
	public static final String DUE_DATE = "dueDate";
	public static final String DUE_DAYS = "dueDays";
	public static final String NO_OF_UNITS_CONSUMED="noOfUnitsConsumed";
	public static final String COST_PER_DEVICE = "costPerDevice";
	public static final String DEVICE_CHARGE = "deviceCharge";
	/**
	 * Keys for extra amounts beyond device charges, each with an ID, a description and a cost.
	 */
	public static final String OTHER_AMOUNTS = "otherAmounts";
	public static final String OTHER_AMOUNTS_COUNT = "otherAmountsCount";
	public static final String AMOUNT_ID = "amountID";
	public static final String AMOUNT_DESCRIPTION = "amountDesc";
	public static final String COST = "cost";
	/**
	 * The OLD_ keys carry the previous values next to the new ones when a customer's plan is
	 * changed.
	 */
	public static final String OLD_START_DATE = "oldStartDate";
	public static final String OLD_BILLING_CYCLE = "oldBillingCycle";
	public static final String OLD_CUSTOMER_PLAN_ID = "oldCustomerPlanID";
	public static final String OLD_SERVICE_PLAN_ID = "oldServicePlanID";
	public static final String OLD_BILLING_MAIL_ADDRESS = "oldBillingMailAddress";
	/**
	 * These fragments start with a space, so the text joined in front of them needs no trailing
	 * space of its own.
	 */
	public static final String EMAIL_BILL_STRING =" to email Bills";
	public static final String MARK_BILL_AS_PAID_STRING =" to mark Bills as paid";
	public static final String MARK_BILL_UNPAID_STRING =" to mark Bills as Unpaid";
	/**
	 * Operation names for add, update and delete.
	 */
	public static final String DELETE = "delete";
	public static final String UPDATE = "update";
	public static final String ADD = "add";


	public static final String STRICT_VALIDATION = "strictValidation";

	/**
	 * Mobile and server counterparts of the device count and cost keys.
	 */
	public static final String NO_OF_MOBILES_CONSUMED = "noOfMobilesConsumed";
	public static final String COST_PER_MOBILE = "costPerMobile";
	public static final String COST_PER_SERVER = "costPerServer";
	public static final String NO_OF_SERVERS_CONSUMED = "noOfServersConsumed";

	public static final String CUSTOMER_TIMEZONE = "customerTimeZone";
	public static final String CUSTOMER_TIME_MILLI_SECONDS = "customerTimeMilliSeconds";
	
	public static final String CUSTOMER_ID = "customerID";
	public static final String CUSTOMER_NAME = "customerName";
	public static final String CUSTOMER_CURRENCY = "customerCurrency";
	public static final String STATUS = "status";
	public static final String STATUS_MESSAGE = "statusMessage";
	
	/**
	 * Key for the stream that PDF output is written to, used together with FILE_NAME.
	 */
	public static final String BYTE_ARRAY_STREAM = "streamToWritePdf";
	public static final String FILE_NAME = "fileName";
	
	
	public static final String REBRAND_PROMO_CLICKED	 = "rebrandPromoClicked";
	public static final String IS_GETTING_STARTED_CLOSED = "isGettingStartedClosed";



	/**
	 * Bill action codes 1 to 4. They are boxed Integers, so comparing with equals checks the
	 * value.
	 */
	public static final Integer DOWNLOAD_BILL = 1;
	public static final Integer EMAIL_BILL = 2;
	public static final Integer MARK_BILL_PAID = 3;
	public static final Integer MARK_BILL_UNPAID = 4;
	
	/**
	 * Result codes. Their values 1 and 2 are the same as DOWNLOAD_BILL and EMAIL_BILL, so a number
	 * alone does not tell which set it belongs to.
	 */
	public static final Integer SUCCESS = 1;
	public static final Integer FAILURE = 2;
	 
}
