package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The applications that users of managed computers requested under application control
 * (AppCtrlRequestedApps, one row a resource and application), kept only for computers that the
 * security add-ons manage.
 */
public class AppCtrlReqDBUtil {

    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    /** Deletes the customer's requests of computers that are no longer security managed. */
    public void deleteSecurityUnmanagedResourceRequests(Long customerId) throws Exception {
        List<Long> managed = new ArrayList<>();
        DataObject managedDO = SyMUtil.getPersistence().get("SecurityManagedResource", (Criteria) null);
        Iterator rows = managedDO.getRows("SecurityManagedResource");
        while (rows.hasNext()) {
            managed.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
        }
        Criteria criteria = new Criteria(Column.getColumn("AppCtrlRequestedApps", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        if (!managed.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlRequestedApps", "RESOURCE_ID"), managed.toArray(new Long[0]), QueryConstants.NOT_IN));
        }
        int deleted = SyMUtil.getPersistence().delete(criteria);
        LOGGER.log(Level.INFO, "Deleted {0} application requests of computers not security managed, customer {1}", new Object[]{deleted, customerId});
    }

    /** Deletes the customer's requests of the given computers. */
    public void deleteRequestedAppsForResource(List<Long> resourceIds, Long customerId) throws Exception {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("AppCtrlRequestedApps", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AppCtrlRequestedApps", "RESOURCE_ID"), resourceIds.toArray(new Long[0]), QueryConstants.IN));
        SyMUtil.getPersistence().delete(criteria);
    }
}
