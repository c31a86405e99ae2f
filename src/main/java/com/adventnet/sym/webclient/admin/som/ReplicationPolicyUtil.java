package com.adventnet.sym.webclient.admin.som;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replication policies of remote offices (ReplicationPolicyDetails): how often (minutes) the
 * agents of an office that follows the policy poll the server. Every customer has one default
 * policy, which its new offices follow.
 */
public class ReplicationPolicyUtil {

    private static Logger logger = Logger.getLogger("WANLogger");

    /** The polling interval (minutes) of a default policy. */
    public static final int DEFAULT_POLLING_INTERVAL = 10;

    /** Gives the customer its default policy when it has none; returns the policy's id. */
    public static Long addDefaultReplicationpolicy(Long customerId, Properties customerInfo) throws Exception {
        Long policyId = getDefaultRepPolicyId(customerId);
        if (policyId != null) {
            return policyId;
        }
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row row = new Row("ReplicationPolicyDetails");
        row.set("POLICY_NAME", "Default Policy");
        row.set("CUSTOMER_ID", customerId);
        row.set("IS_DEFAULT", Boolean.TRUE);
        row.set("POLLING_INTERVAL", DEFAULT_POLLING_INTERVAL);
        dataObject.addRow(row);
        dataObject = SyMUtil.getPersistence().add(dataObject);
        policyId = (Long) dataObject.getFirstValue("ReplicationPolicyDetails", "POLICY_ID");
        logger.log(Level.INFO, "Default replication policy {0} added for customer {1}", new Object[]{policyId, customerId});
        return policyId;
    }

    /** The customer's default policy; null when it has none. */
    public static Long getDefaultRepPolicyId(long customerId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("ReplicationPolicyDetails",
                    new Criteria(Column.getColumn("ReplicationPolicyDetails", "CUSTOMER_ID"), customerId, 0)
                            .and(new Criteria(Column.getColumn("ReplicationPolicyDetails", "IS_DEFAULT"), Boolean.TRUE, 0)));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("ReplicationPolicyDetails", "POLICY_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the default replication policy of customer " + customerId, ex);
        }
        return null;
    }
}
