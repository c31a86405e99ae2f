/*
 * Holds fixed names and settings for billing: the identifiers of two scheduled jobs, invoice
 * generation and its updater, each with a workflow, schedule, task and class name. It also holds
 * two named keys, an invoice file name prefix, and the scale and rounding mode that money values
 * use.
 */
package com.me.dc.msp.api.v1.model;

import java.math.BigDecimal;

public class BillingConstants {

	/**
	 * Engine, workflow, schedule, task and implementing class names that identify the scheduled
	 * invoice generation job.
	 */
	public static final String INVOICE_SCHEDULING_WORK_ENGINE_ID = "DesktopCentral";
	public static final String INVOICE_SCHEDULING_WORKFLOW_NAME = "BillingInvoiceGenerationTask";
	public static final String INVOICE_SCHEDULING_SCHEDULER_NAME = "BillingInvoiceGenerationSchedule";
	public static final String INVOICE_SCHEDULING_TASK_NAME = "BillingInvoiceGenerationTask";
	public static final String INVOICE_SCHEDULING_CLASS_NAME = "com.me.dc.msp.core.billing.task.InvoiceGenerationTask";


	/**
	 * The same set of names for the updater job, which shares the engine ID above.
	 */
	public static final String INVOICE_SCHEDULING_UPDATER_WORKFLOW_NAME = "BillingInvoiceGenerationTaskUpdater";
	public static final String INVOICE_SCHEDULING_UPDATER_SCHEDULER_NAME = "BillingInvoiceGenerationScheduleUpdater";
	public static final String INVOICE_SCHEDULING_UPDATER_TASK_NAME = "BillingInvoiceGenerationTaskUpdater";
	public static final String INVOICE_SCHEDULING_UPDATER_CLASS_NAME = "com.me.dc.msp.core.billing.task.InvoiceGenerationTaskUpdater";

	public static final String BILLING_CONSOLIDATED_BILL_DOWNLOADS = "BillingConsolidatedBillDownloads";

	public static final String BILLING_GETTING_STARTED_CLOSE	= "BillingGettingStartedClose";

	public static final String INVOICE_FILE_NAME_PREFIX = "DCMSP_";




	public static final int SCALE = 2; // Decimal points to be supported
	/**
	 * ROUND_UP rounds away from zero, so 1.231 becomes 1.24 and -1.231 becomes -1.24 at scale 2.
	 */
	public static final int ROUNDING_MODE = BigDecimal.ROUND_UP; 

}
