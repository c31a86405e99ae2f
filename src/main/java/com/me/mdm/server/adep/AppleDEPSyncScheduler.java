package com.me.mdm.server.adep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The daily ABM sync of the global task: the ABM profiles are sent again first when that is
 * pending (which takes the place of the sync that day, as in ABMSyncTask); else the ABM server
 * tokens of each customer are synced, except those of a customer with its own ABM sync schedule,
 * which ABMSyncTask runs.
 */
public class AppleDEPSyncScheduler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    public void executeTask() throws Exception {
        if (DEPEnrollmentUtil.isABMProfileUpdateReq()) {
            DEPEnrollmentUtil.performDEPProfileUpdate();
            LOGGER.log(Level.INFO, "ABM sync of the global task skipped: the ABM profiles were sent again");
            return;
        }
        Set<Long> customerIds = new TreeSet<Long>();
        DataObject dataObject = MDMUtil.getPersistence().get("DEPTokenDetails", (Criteria) null);
        for (Iterator iterator = dataObject.getRows("DEPTokenDetails"); iterator.hasNext(); ) {
            customerIds.add(Long.valueOf(String.valueOf(((Row) iterator.next()).get("CUSTOMER_ID"))));
        }
        for (Long customerId : customerIds) {
            if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(DEPEnrollmentUtil.getABMSyncScheduleName(customerId))) {
                LOGGER.log(Level.INFO, "Customer {0} has its own ABM sync schedule; not synced by the global task", customerId);
                continue;
            }
            DEPEnrollmentUtil.syncDEPToken(new Criteria(new Column("DEPTokenDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL), false);
        }
    }
}
