package com.me.mdm.agent.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The customer's move of its managed devices' agents to the throttled request handling
 * (AgentThrottlingMigration: CUSTOMER_ID, MIGRATION_STATUS 0 not started, 1 in progress, 2 completed,
 * MIN_AGENT_VERSION_CODE the first agent version that supports it, UPDATED_TIME). A migration in progress
 * is completed once none of the customer's managed devices (MANAGED_STATUS 2) runs an older or unknown
 * agent version. Plainest working form: nothing in this tree starts such a migration, so a customer
 * without a row is left as it is.
 */
public class ThrottlingHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    public static final int MIGRATION_IN_PROGRESS = 1;
    public static final int MIGRATION_COMPLETED = 2;

    public void evaluateAndUpdateMigrationStatusForCustomer(Long customerId) throws Exception {
        DataObject migrationDO = MDMUtil.getPersistence().get("AgentThrottlingMigration",
                new Criteria(Column.getColumn("AgentThrottlingMigration", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        Row migration = migrationDO.getRow("AgentThrottlingMigration");
        if (migration == null || !Integer.valueOf(MIGRATION_IN_PROGRESS).equals(migration.get("MIGRATION_STATUS"))) {
            return;
        }
        Long minVersion = (Long) migration.get("MIN_AGENT_VERSION_CODE");
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "*"));
        Criteria oldAgent = new Criteria(Column.getColumn("ManagedDevice", "AGENT_VERSION_CODE"), null, QueryConstants.EQUAL);
        if (minVersion != null) {
            oldAgent = oldAgent.or(new Criteria(Column.getColumn("ManagedDevice", "AGENT_VERSION_CODE"), minVersion, QueryConstants.LESS_THAN));
        }
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL)).and(oldAgent));
        if (MDMUtil.getPersistence().get(query).isEmpty()) {
            migration.set("MIGRATION_STATUS", MIGRATION_COMPLETED);
            migration.set("UPDATED_TIME", System.currentTimeMillis());
            migrationDO.updateRow(migration);
            MDMUtil.getPersistence().update(migrationDO);
            LOGGER.log(Level.INFO, "Agent throttling migration of customer {0} completed", customerId);
        }
    }
}
