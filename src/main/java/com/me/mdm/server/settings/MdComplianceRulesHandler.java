package com.me.mdm.server.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The customer's compliance rules for Android devices (MdComplianceRules): whether devices that fail the
 * integrity check (WIPE_INTEGRITY_FAILED_DEVICES) or the compatibility check (WIPE_CTS_FAILED_DEVICES), and
 * rooted devices (CORPORATE_WIPE_ROOTED_DEVICES), are wiped.
 */
public class MdComplianceRulesHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static final String[] RULES = {"WIPE_INTEGRITY_FAILED_DEVICES", "WIPE_CTS_FAILED_DEVICES", "CORPORATE_WIPE_ROOTED_DEVICES"};

    /** The rules set for the customer; a rule that is not set is off. */
    public static JSONObject getAndroidComplianceRules(Long customerId) {
        JSONObject rules = new JSONObject();
        for (String rule : RULES) {
            rules.put(rule, false);
        }
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("MdComplianceRules", new Criteria(Column.getColumn("MdComplianceRules", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            Row row = dataObject.getRow("MdComplianceRules");
            if (row != null) {
                for (String rule : RULES) {
                    rules.put(rule, Boolean.TRUE.equals(row.get(rule)));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to read the compliance rules of customer " + customerId, ex);
        }
        return rules;
    }
}
