/*
 * Daily scheduled job that rolls over a customer's bill. It takes the customer id from the
 * schedule name and loads the plan mappings whose billing row has an END_DATE of -1 and a
 * START_DATE checked against the end of the previous day in the customer's time zone. For each
 * mapping it closes that bill at the end of yesterday, emails the invoice when a real bill id
 * exists, and opens a new bill starting today. Every failure, including a malformed schedule name,
 * is caught and logged with the schedule name.
 */
package com.me.dc.msp.core.billing.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.msp.core.billing.BillingDateTimeUtils;
import com.me.dc.msp.core.billing.DayBoundary;
import com.me.dc.msp.core.billing.InvoiceUtil;
import com.me.dc.msp.core.billing.ServicePlanManagementHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvoiceGenerationTask implements SchedulerExecutionInterface
{
    private static Logger logger = Logger.getLogger(InvoiceGenerationTask.class.getName());
    @Override
    public void executeTask(Properties taskProps)
    {
        String scheduleName = null;
        try
        {
            logger.log(Level.INFO, "Start of InvoiceGenerationTask...");
            scheduleName = (String)taskProps.get("scheduleName");
            ServicePlanManagementHandler servicePlanManagementHandler = new ServicePlanManagementHandler();
            if (scheduleName != null)
            {
                // The schedule name is expected to hold the customer id as its second
                // underscore-separated token, e.g. "Invoice_12" gives 12; a name without an
                // underscore throws and lands in the catch.
                Long customerId = Long.parseLong(scheduleName.split("_")[1]);
                Long currentTime = Long.valueOf(System.currentTimeMillis());
                TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerId);
                // End of the day before now, measured in the customer's own time zone.
                Long endDate = new BillingDateTimeUtils().getMillisAfterNdays(currentTime.longValue(), -1, DayBoundary.END, timezone);

                Criteria criteria = new Criteria(new Column("CustomerPlanMapping", "CUSTOMER_ID"), customerId, 0);
                criteria = criteria.and(new Criteria(new Column("CustomerBillingDetails", "END_DATE"), Integer.valueOf(-1), 0));
                criteria = criteria.and(new Criteria(new Column("CustomerBillingDetails", "START_DATE"), endDate, 6));
                SelectQuery selectQuery = servicePlanManagementHandler.getCustomerBillingQuery(criteria);
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                Iterator dataItr = dataObject.getRows("CustomerPlanMapping");
                while (dataItr.hasNext())
                {
                    logger.log(Level.INFO, "Inside dataItr.hasNext()...");
                    Row customerPlanMapRow = (Row)dataItr.next();
                    // Finds the billing row for this plan inside the already fetched DataObject,
                    // without another query.
                    criteria = new Criteria(Column.getColumn("CustomerBillingDetails", "CUSTOMER_PLAN_ID"), customerPlanMapRow.get("CUSTOMER_PLAN_ID"), 0);
                    Row customerBillingDetailsRow = dataObject.getRow("CustomerBillingDetails", criteria);
                    
                    String billingMailAddress = (String)customerPlanMapRow.get("BILLING_MAIL_ADDRESS");
                    Long customerPlanID = (Long)customerPlanMapRow.get("CUSTOMER_PLAN_ID");
                    Long startDate = (Long)customerBillingDetailsRow.get("START_DATE");
                    Long billId = (Long)customerBillingDetailsRow.get("CUSTOMER_BILLING_ID");
                    
                    // Truncates to the start of today. On later iterations currentTime is already
                    // a day start, so the value stays the same.
                    currentTime = new BillingDateTimeUtils().getMillisAfterNdays(currentTime.longValue(), 0, DayBoundary.START, timezone);
                    logger.log(Level.INFO, "currentTime: "+currentTime+", startDate: "+startDate);
                    // A bill that already starts today has been handled
                    if (startDate.equals(currentTime)) {
                        // This leaves the whole task, so any remaining mappings are not processed
                        // in this run.
                        return;
                    }
                    
                    logger.log(Level.INFO, "InvoiceGenerationTask - Current Customer Time : "+currentTime);                    
                    // The bill is closed before the invoice is sent, so the mail covers the
                    // finished bill.
                    servicePlanManagementHandler.closeExistingBillByEndOfPreviousDay(customerId, currentTime, currentTime, false, timezone, startDate, billId);
                    // A bill id of -1 gets no invoice mail, but the new bill is still opened
                    // below.
                    if(billId != -1) {
                        new InvoiceUtil().sendInvoiceToCustomer(customerId, new Long[] {billId}, billingMailAddress);
                    }
                    // The new bill starts today, so a second run on the same day hits the start
                    // date check above and returns.
                    servicePlanManagementHandler.addNewBillEntryByStartOfDay(customerPlanID, currentTime, timezone);
                }
            }
        }
        catch (Exception exception)
        {
            logger.log(Level.WARNING, "InvoiceGenerationTask - execute : "+scheduleName, exception);
        }
    }
}
