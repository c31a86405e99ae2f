package com.me.mdm.server.devicealerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DeviceAlerts message of a device (ResourceId, Alerts): each alert of type Compliance (AlertData: RuleId,
 * RuleState, ComplianceId; Time, the ISO time the device saw it) is kept as an evaluation of the rule
 * (RuleStatusHistory) and tied to the device's status under that compliance profile (RuleToDeviceStatus, the
 * COMPLIANCE_STATUS_ID of the device's ComplianceToResource row). An alert of a profile the device has no
 * status under is not kept, and other alert types are not kept either.
 */
public class DeviceAlertsMessageProcessor {

    private static final Logger LOGGER = Logger.getLogger("MDMDeviceComplianceLogger");

    public static void processDeviceAlertsMessage(JSONObject message) throws Exception {
        Object resourceId = message.opt("ResourceId");
        JSONArray alerts = message.optJSONArray("Alerts");
        if (resourceId == null || alerts == null) {
            LOGGER.log(Level.WARNING, "DeviceAlerts message without device or alerts");
            return;
        }
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            if (!"Compliance".equals(alert.optString("AlertType"))) {
                continue;
            }
            JSONObject alertData = alert.getJSONObject("AlertData");
            Long complianceId = alertData.getLong("ComplianceId");
            DataObject statusDO = DataAccess.get("ComplianceToResource", new Criteria(Column.getColumn("ComplianceToResource", "COMPLIANCE_ID"), complianceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ComplianceToResource", "RESOURCE_ID"), Long.valueOf(resourceId.toString()), QueryConstants.EQUAL)));
            Object statusId = statusDO.isEmpty() ? null : statusDO.getFirstValue("ComplianceToResource", "COMPLIANCE_STATUS_ID");
            if (statusId == null) {
                LOGGER.log(Level.INFO, "Device {0} has no status under the compliance profile {1}; alert not kept", new Object[]{resourceId, complianceId});
                continue;
            }
            Row history = new Row("RuleStatusHistory");
            history.set("RULE_ID", alertData.getLong("RuleId"));
            history.set("RULE_STATUS", alertData.getInt("RuleState"));
            history.set("RULE_EVALUATED_TIME", alert.optString("Time", null));
            DataObject historyDO = DataAccess.constructDataObject();
            historyDO.addRow(history);
            historyDO = DataAccess.add(historyDO);
            Row link = new Row("RuleToDeviceStatus");
            link.set("RULE_STATUS_HISTORY_ID", historyDO.getFirstValue("RuleStatusHistory", "RULE_STATUS_HISTORY_ID"));
            link.set("COMPLIANCE_STATUS_ID", statusId);
            DataObject linkDO = DataAccess.constructDataObject();
            linkDO.addRow(link);
            DataAccess.add(linkDO);
        }
    }
}
