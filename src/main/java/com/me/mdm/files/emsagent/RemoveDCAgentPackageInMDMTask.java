/*
 * Soft-deletes one app package, identified by a fixed bundle identifier, for each customer that
 * has no device matching a set of platform, managed-status and model filters. executeTask loads
 * all customer IDs and asks getMacEnrolledCustomers, in a single query, which customers do have
 * such devices. It calls deletePackageForCustomerId for the rest, which looks up the package ID
 * and passes it to AppTrashModeHandler. initRemoveDCAgentPackageInMDMTask queues the class by name
 * on the asynchThreadPool pool.
 */
package com.me.mdm.files.emsagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.apps.AppTrashModeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoveDCAgentPackageInMDMTask implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    @Override
    public void executeTask(final Properties properties) {
        logger.log(Level.INFO, "inside DCAgentCleanUpTask execute task ");
        try {
            Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            if (customerIds != null) {
                // If that lookup throws, the exception propagates and no package is soft-deleted.
                List customerHaveMacEnrolledDevices = getMacEnrolledCustomers(customerIds);
                // Example: customers [1, 2, 3], with the lookup returning [1, 1] because customer
                // 1 has two matching devices. Only customers 2 and 3 get the package soft-deleted,
                // and the repeated 1 has no effect because only contains is used.
                for (Long customerID : customerIds) {
                    if (!customerHaveMacEnrolledDevices.contains(customerID)) {
                        deletePackageForCustomerId("com.manageengine.ems", customerID);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error in deleting DC Agent Package - {0}", ex);
        }
    }

    /**
     * The package lookup passes platform value 1 and the customer, and a result of -1 is treated
     * as absent, so nothing is deleted. Exceptions from the lookup or the soft delete propagate to
     * executeTask, whose catch ends processing for all remaining customers.
     */
    private void deletePackageForCustomerId(String bundleIdentifier, Long customerId) {
        Long packageId = AppsUtil.getInstance().getPackageId(bundleIdentifier, 1, customerId);
        if (!packageId.equals(-1L)) {
            new AppTrashModeHandler().softDeleteApps(new Long[]{packageId}, customerId, null, false);
        }
    }

    /**
     * Returns the CUSTOMER_ID of each Resource row among the given customers whose RESOURCE_ID is
     * returned by the device subquery. A customer appears once per matching resource. Any
     * exception is logged and rethrown.
     */
    private List getMacEnrolledCustomers(Long[] customerIds) {
        List macEnrolledCustomers = new ArrayList();
        try {
            SelectQuery managedDeviceQuery = new SelectQueryImpl(Table.getTable("ManagedDevice"));
            managedDeviceQuery.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            managedDeviceQuery.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN));
            managedDeviceQuery.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));

            // All three filters must hold together: PLATFORM_TYPE 1, MANAGED_STATUS 2, 5 or 6, and
            // MODEL_TYPE 3 or 4. Changing any of them changes which customers keep the package.
            Criteria platformCriteria = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria managedCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), new Integer[]{Integer.valueOf(2), Integer.valueOf(6), Integer.valueOf(5)}, QueryConstants.IN);
            Criteria modelCriteria = new Criteria(Column.getColumn("MdModelInfo", "MODEL_TYPE"), new Integer[]{Integer.valueOf(3), Integer.valueOf(4)}, QueryConstants.IN);
            managedDeviceQuery.setCriteria(platformCriteria.and(managedCriteria).and(modelCriteria));

            // Customers owning at least one matching managed device
            DerivedColumn resourceColumn = new DerivedColumn("RESOURCE_ID", managedDeviceQuery);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceColumn, QueryConstants.IN);
            // Limits results to the customer IDs passed in, so a resource belonging to any other
            // customer is ignored.
            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerIds, QueryConstants.IN);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.setCriteria(customerCriteria.and(resourceCriteria));
            DataObject macDeviceDO = MDMUtil.getPersistence().get(selectQuery);
            Iterator resourceRows = macDeviceDO.getRows("Resource");
            macEnrolledCustomers = DBUtil.getColumnValuesAsList(resourceRows, "CUSTOMER_ID");

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getMacEnrolledCustomers for customer - {0}", ex);
            throw new RuntimeException(ex);
        }
        return macEnrolledCustomers;
    }

    /**
     * Schedules this task by class name on the asynchThreadPool pool with the current time;
     * executeTask reads nothing from its Properties argument.
     */
    public void initRemoveDCAgentPackageInMDMTask() {
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "RemoveDCAgentPackageInMDMTask");
        taskInfoMap.put("poolName", "asynchThreadPool");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        Properties taskProperties = new Properties();
        ApiFactoryProvider.getSchedulerAPI()
                .executeAsynchronously("com.me.mdm.files.emsagent.RemoveDCAgentPackageInMDMTask", taskInfoMap, taskProperties, "asynchThreadPool");
    }
}
