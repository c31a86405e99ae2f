/*
 * Each domain-deletion event becomes one delayed cleanup job. domainsDeleted works out the
 * domain's name and customer from every event, reads the delay from getCleanupDays and passes all
 * three to scheduleTask. scheduleTask turns the delay into a date and time, builds the scheduler
 * properties, creates the scheduler and then enables it by name. No state is kept between events,
 * so every domain is handled on its own.
 */
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A domain deleted from the scope of management leaves its data in the server's repository. For
 * each deleted domain a one-time UnmanagedDomainCleanupTask is scheduled for the customer, after
 * the SoM parameter UNMANAGED_DOMAIN_CLEANUP_DAYS (90 days when it is not set), under the
 * scheduler name UnmanagedDomainCleanupScheduler_customer_domain, as the server's start does for
 * the domains deleted before it.
 */
public class UnmanagedDomainCleanupListener extends AbstractSoMListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    @Override
    public void domainsDeleted(SoMEvent[] somEvents) {
        // A null array does nothing. A null event, or one without resource properties, is logged
        // and skipped, and the other events are still handled.
        if (somEvents == null) {
            return;
        }
        for (SoMEvent somEvent : somEvents) {
            Properties domainProps = somEvent == null ? null : somEvent.resourceProperties;
            if (domainProps == null) {
                LOGGER.log(Level.WARNING, "UnmanagedDomainCleanupListener: SoMEvent.resourceProperties is null for {0}", somEvent);
                continue;
            }
            // DOMAIN_NETBIOS_NAME is used first and NAME is the fallback. The customer comes from
            // the event itself, then from the CUSTOMER_ID property. If either is still null, the
            // domain is skipped without a log entry.
            String domainName = (String) domainProps.get("DOMAIN_NETBIOS_NAME");
            if (domainName == null) {
                domainName = (String) domainProps.get("NAME");
            }
            Long customerID = somEvent.customerID;
            if (customerID == null) {
                customerID = (Long) domainProps.get("CUSTOMER_ID");
            }
            if (domainName == null || customerID == null) {
                continue;
            }
            // The delay is read again for every event, so a parameter changed between events takes
            // effect at once.
            scheduleTask(customerID, domainName, getCleanupDays());
        }
    }

    /**
     * Unset or empty gives 90. A value that cannot be parsed throws NumberFormatException, which
     * is caught and logged, and the 90 stays.
     */
    private Long getCleanupDays() {
        Long cleanupDays = 90L;
        try {
            String cleanupDaysStr = SoMCoreUtil.getSoMParameter("UNMANAGED_DOMAIN_CLEANUP_DAYS");
            if (cleanupDaysStr != null && !cleanupDaysStr.isEmpty()) {
                cleanupDays = Long.parseLong(cleanupDaysStr);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "UnmanagedDomainCleanupListener: cannot read UNMANAGED_DOMAIN_CLEANUP_DAYS", ex);
        }
        return cleanupDays;
    }

    private void scheduleTask(Long customerID, String domainName, Long cleanupDays) {
        try {
            // cleanupDays is a Long, so the product is computed in long. For example, 90 days is
            // 7,776,000,000 ms, which would overflow int. Splitting the formatted text at its
            // single space gives the date in result[0] and the time in result[1].
            String dateTime = DateTimeUtil.longdateToString(System.currentTimeMillis() + cleanupDays * 24 * 60 * 60 * 1000, "MM/dd/yyyy HH:mm:ss");
            String[] result = dateTime.split(" ");
            String schedulerName = "UnmanagedDomainCleanupScheduler_" + customerID + "_" + domainName;
            HashMap schedulerProps = new HashMap();
            schedulerProps.put("workEngineId", "DesktopCentral");
            schedulerProps.put("operationType", String.valueOf(95100));
            schedulerProps.put("workflowName", "UnmanagedDomainCleanupTask_" + domainName);
            schedulerProps.put("schedulerName", schedulerName);
            schedulerProps.put("taskName", "UnmanagedDomainCleanupTask_" + domainName);
            schedulerProps.put("className", "com.adventnet.sym.server.admin.task.UnmanagedDomainCleanupTask");
            schedulerProps.put("description", "unmanaged domain cleanup for customer ID " + customerID);
            schedulerProps.put("schType", "Once");
            schedulerProps.put("time", result[1]);
            schedulerProps.put("date", result[0]);
            schedulerProps.put("customerID", customerID);
            schedulerProps.put("skip_missed_schedule", "false");
            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            // The enable call finds the scheduler only by schedulerName, so it must match the name
            // passed to createScheduler.
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, schedulerName);
            LOGGER.log(Level.INFO, "Scheduled : Unmanaged domain cleanup task, Customer ID: {0} , schedulerProps : {1}", new Object[]{customerID, schedulerProps});
        } catch (Exception e) {
            // A failure is logged only for this domain, and domainsDeleted carries on with the
            // next event.
            LOGGER.log(Level.WARNING, "Exception in UnmanagedDomainCleanupListener - on domainsDeleted", e);
        }
    }
}
