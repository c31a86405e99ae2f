/*
 * Scheduled job that restarts a customer's invoicing from today. It reads the billing cycle and
 * mail address stored for the scheduler class, closes the current bill at the end of the previous
 * day, and mails the invoice when a bill was actually closed. It then schedules invoicing again
 * from today under the current user. The steps run in that order, so a failure part way leaves the
 * earlier steps done.
 */
package com.me.dc.msp.core.billing.task;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.msp.core.billing.BillingDateTimeUtils;
import com.me.dc.msp.core.billing.DayBoundary;
import com.me.dc.msp.core.billing.InvoiceUtil;
import com.me.dc.msp.core.billing.ServicePlanManagementHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class InvoiceGenerationTaskUpdater implements SchedulerExecutionInterface
{
    private static Logger logger = Logger.getLogger(InvoiceGenerationTaskUpdater.class.getName());

    @Override
    public void executeTask(Properties taskProps)
    {
        logger.log(Level.INFO, "Start of InvoiceGenerationTaskUpdater...");
        String scheduleName = (String)taskProps.get("scheduleName");
        ServicePlanManagementHandler servicePlanManagementHandler = new ServicePlanManagementHandler();
        // Stays -1 when no schedule name is given, and the job then runs for customer id -1.
        Long customerId = -1L;
        if (scheduleName != null)
        {
            // Parsed outside the try, so a name without an underscore or with a non-numeric id
            // makes the exception leave executeTask.
            customerId = Long.parseLong(scheduleName.split("_")[1]);
        }
        try
        {
            // A missing or non-numeric schedulerClassID fails here, before any bill is touched.
            Long schedulerClassId = Long.valueOf((String)taskProps.get("schedulerClassID"));
            Criteria criteria = servicePlanManagementHandler.getFutureInvoiceSchedulingCriteria(schedulerClassId);
            DataObject billingDetailsDO = servicePlanManagementHandler.getInvoiceSchedulingDO(criteria);
            Map scheduledProperties = servicePlanManagementHandler.getBillingDetailsMapFromDO(billingDetailsDO);
            TimeZone timeZone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerId);
            // The start of today in the customer's time zone serves as both close times below.
            Long todayInMillis = new BillingDateTimeUtils().getMillisAfterNdays(System.currentTimeMillis(), 0, DayBoundary.START, timeZone);
            Long closedBillId = servicePlanManagementHandler.closeExistingBillByEndOfPreviousDay(customerId, todayInMillis, todayInMillis, true, timeZone);
            // The cycle and mail address are read after the bill is closed; if either key is
            // missing, the bill stays closed with no mail sent and no new schedule.
            int billCycle = Integer.parseInt(scheduledProperties.get("billingCycle").toString());
            String billingMailAddress = scheduledProperties.get("billingMailAddress").toString();
            // A result of -1 means no bill was closed, so no invoice is mailed.
            if (closedBillId != -1L) {
                new InvoiceUtil().sendInvoiceToCustomer(customerId, new Long[] {closedBillId}, billingMailAddress);
            }
            servicePlanManagementHandler.invoiceScheduling(customerId, todayInMillis, billCycle, ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
        }
        catch (JSONException jsonEx)
        {
            logger.log(Level.WARNING, "InvoiceGenerationTaskUpdater - JSONException - billCycle, billingMailAddress : ", jsonEx);
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "InvoiceGenerationTaskUpdater - invoiceScheduling : ", ex);
        }
    }
}
