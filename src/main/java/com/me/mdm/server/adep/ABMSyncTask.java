/*
 * Scheduled job that works for the customer owning the running schedule. It either runs a pending
 * profile update in place of that day's sync, or syncs the tokens belonging to that customer.
 */
package com.me.mdm.server.adep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ABMSyncTask implements SchedulerExecutionInterface {

    public static Logger logger = Logger.getLogger("MDMEnrollment");

    @Override
    public void executeTask(Properties props) {
        String scheduleName = (String) props.get("scheduleName");
        // The customer is resolved from the schedule name, so each schedule drives the sync for
        // exactly one customer.
        Long customerId = ApiFactoryProvider.getSchedulerAPI().getCustomerID(scheduleName);
        try {
            // When an update is pending, the token sync is skipped entirely for this run rather
            // than done afterwards.
            if(DEPEnrollmentUtil.isABMProfileUpdateReq()){
                DEPEnrollmentUtil.performDEPProfileUpdate();
                logger.log(Level.INFO,"Customized ABM Sync Schedule has been skipped for this day as there are changes in NAT settings or supervision identity changes by PPM for customer: {0}",customerId);
            }else {
                logger.log(Level.INFO, "Customized ABM Sync Scheduler has been invoked for customer: {0}", customerId);
                // 0 is the equality comparator
                Criteria customerCri = new Criteria(new Column("DEPTokenDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                DEPEnrollmentUtil.syncDEPToken(customerCri, true);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so no exception escapes executeTask.
            logger.log(Level.SEVERE,"Exception in customized ABM Sync Scheduler", e);
        }
    }
}
