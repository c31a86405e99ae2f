package com.adventnet.sym.webclient.admin.som;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replication policies of remote offices (ReplicationPolicyDetails): how often (minutes) the
 * agents of an office that follows the policy poll the server, and the days of the week
 * (REP_DAYS_OF_WEEK, "1,2,...") and time window (REP_WINDOW_START_TIME to REP_WINDOW_END_TIME,
 * "HH:mm") in which its distribution server replicates. Every customer has one default
 * policy, which its new offices follow.
 */
public class ReplicationPolicyUtil {

    private static Logger logger = Logger.getLogger("WANLogger");

    /** The polling interval (minutes) of a default policy. */
    public static final int DEFAULT_POLLING_INTERVAL = 10;

    /** Gives the customer its default policy when it has none; returns the policy's id. */
    public static Long addDefaultReplicationpolicy(Long customerId, Properties customerInfo) throws Exception {
        Long policyId = findOwnDefaultRepPolicyId(customerId);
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

    /**
     * The customer's default policy. A customer added without one of its own (CustomerInfoUtil.addCustomer gives
     * one only on MSP and SAS servers) follows the default customer's; null when there is none.
     */
    public static Long getDefaultRepPolicyId(long customerId) {
        try {
            Long policyId = findOwnDefaultRepPolicyId(customerId);
            if (policyId != null) {
                return policyId;
            }
            Long defaultCustomer = CustomerInfoUtil.getInstance().getDefaultCustomer();
            if (defaultCustomer != null && defaultCustomer != customerId) {
                return getDefaultRepPolicyId(defaultCustomer);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the default replication policy of customer " + customerId, ex);
        }
        return null;
    }

    /** The customer's own default policy; null when it has none. */
    private static Long findOwnDefaultRepPolicyId(Long customerId) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().get("ReplicationPolicyDetails",
                new Criteria(Column.getColumn("ReplicationPolicyDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ReplicationPolicyDetails", "IS_DEFAULT"), Boolean.TRUE, QueryConstants.EQUAL)));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("ReplicationPolicyDetails", "POLICY_ID");
    }

    /**
     * The policy's details (all its columns) as one JSON object in the array; all the customer's
     * policies when no policy is given. Columns without a value are left out.
     */
    public static JSONArray fetchPolicyDetails(Long policyId, Long customerId) throws Exception {
        Criteria criteria = null;
        if (policyId != null) {
            criteria = new Criteria(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"), policyId, QueryConstants.EQUAL);
        } else if (customerId != null) {
            criteria = new Criteria(Column.getColumn("ReplicationPolicyDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        }
        JSONArray policies = new JSONArray();
        Iterator rows = SyMUtil.getPersistence().get("ReplicationPolicyDetails", criteria).getRows("ReplicationPolicyDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject policy = new JSONObject();
            for (Object column : row.getColumns()) {
                Object value = row.get(String.valueOf(column));
                if (value != null) {
                    policy.put(String.valueOf(column), value);
                }
            }
            policies.put(policy);
        }
        return policies;
    }
}
