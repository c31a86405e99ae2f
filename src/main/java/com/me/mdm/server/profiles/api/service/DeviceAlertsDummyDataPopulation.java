/*
 * Builds synthetic compliance alert messages for one device alert profile and pushes them through
 * the normal device alerts message path. The profile is loaded through DeviceAlertsService, and
 * each policy is reduced to its rule id and the alert type of that rule's first criterion.
 * ManagedDevice rows whose MANAGED_STATUS and PLATFORM_TYPE both equal 2 are then read. Each row
 * gets its own message holding one Compliance alert per collected rule, and each message is passed
 * to processDeviceAlertsMessage.
 */
package com.me.mdm.server.profiles.api.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.compliance.ComplianceFacade;
import com.me.mdm.server.devicealerts.DeviceAlertsMessageProcessor;
import com.me.mdm.server.profiles.api.model.DeviceAlertsModel;
import com.me.mdm.server.profiles.api.model.DeviceAlertsPolicyModel;
import com.me.mdm.server.profiles.api.model.RuleCriteriaModel;
import com.me.mdm.server.util.CalendarUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceAlertsDummyDataPopulation {

    protected static Logger logger = Logger.getLogger("MDMDeviceComplianceLogger");
    ComplianceFacade complianceFacade = new ComplianceFacade();

    /**
     * Any exception from the lookup, the query or the processor propagates, so devices after a
     * failing one get no message.
     */
    public void generateDummyAlerts(Long alert_id, Long customer_id, Long user_id) throws Exception
    {
            DeviceAlertsModel deviceAlertsModel = new DeviceAlertsModel();
            deviceAlertsModel.setCustomerId(customer_id);
            deviceAlertsModel.setUserId(user_id);
            DeviceAlertsService deviceAlertsService = new DeviceAlertsService();

            // The returned model replaces the local one, so the customer and user ids set above
            // serve only as lookup input.
            deviceAlertsModel = deviceAlertsService.getDeviceAlertProfile(deviceAlertsModel, alert_id);


            // rule id -> alert type of the rule's first criterion
            Map<Long, Integer> ruleList = new HashMap<Long, Integer>();
            List policies = deviceAlertsModel.getPolicies();
            for (int i = 0; i < policies.size(); i++) {
                DeviceAlertsPolicyModel policyModel = (DeviceAlertsPolicyModel) policies.get(i);
                Long rule_id = policyModel.getRule().getRule_id();
                // A rule with an empty criterion list makes get(0) throw, which aborts the whole
                // run.
                Integer alertType = policyModel.getRule().getRuleCriterions().get(0).getAlertType();
                // If two policies share a rule id, the later policy's alert type overwrites the
                // earlier one, so that rule yields a single alert per device.
                ruleList.put(rule_id, alertType);
            }

            // managed Android devices
            DataObject dataObject = MDMUtil.getPersistence().get("ManagedDevice",
                                      new Criteria(Column.getColumn("ManagedDevice",
                                      "MANAGED_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL)
                                      .and(new Criteria(Column.getColumn("ManagedDevice",
                                      "PLATFORM_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL)));
            // With no matching devices the loop body never runs and nothing is sent.
            Iterator rows = dataObject.getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long resourceId = (Long) row.get("RESOURCE_ID");
                String udid = (String) row.get("UDID");
                
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("DevicePlatform", "Android");
                jsonObject.put("ResourceId", resourceId);
                JSONArray alerts = new JSONArray();
                // The map is a HashMap, so the order of alerts in the array is not fixed. With no
                // policies the array stays empty, but the message is still sent.
                Iterator<Map.Entry<Long, Integer>> ruleIterator = ruleList.entrySet().iterator();
                while (ruleIterator.hasNext()) {
                    Map.Entry<Long, Integer> keySet = ruleIterator.next();
                    JSONObject alertJson = new JSONObject();
                    alertJson.put("AlertType", "Compliance");
                    JSONObject alertRuleJson = new JSONObject();
                    // Every generated alert carries the same RuleState of 802, regardless of rule
                    // or device.
                    alertRuleJson.put("RuleState", 802);
                    alertRuleJson.put("RuleId", keySet.getKey());
                    alertRuleJson.put("ComplianceId",alert_id);
                    JSONObject deviceEventDetails = new JSONObject();
                    // The Integer is unboxed here, so a null alert type throws a
                    // NullPointerException. Type 1 adds a SIM card event with one ICCID, type 2
                    // adds a passcode failure count of 1, and any other type leaves the details
                    // object empty.
                    switch (keySet.getValue()) {
                        case 1:
                            deviceEventDetails.put("SimCardActionType", 1);
                            JSONArray iccids = new JSONArray();
                            iccids.put("1232463782752");
                            deviceEventDetails.put("SimcardICCIDs", iccids);
                            break;
                        case 2:
                            deviceEventDetails.put("DevicePasscodeFailedCount", 1);
                            deviceEventDetails.put("ContainerPasscodeFailedCount", 0);
                            break;
                        default:
                            break;
                    }
                    alertRuleJson.put("DeviceEventDetails", deviceEventDetails);
                    alertJson.put("AlertData", alertRuleJson);
                    // The timestamp is taken per alert, and the ZZZ pattern renders the zone as a
                    // numeric offset such as +0000.
                    alertJson.put("Time",
                            CalendarUtil.getInstance().getDateAsString(SyMUtil.getCurrentTimeInMillis(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")));
                    alerts.put(alertJson);
                }
                jsonObject.put("Alerts", alerts);
                jsonObject.put("CustomerID", customer_id);
                // Platform type 2 mirrors the query filter above.
                jsonObject.put("PlatformType", 2);
                jsonObject.put("UDID", udid);
                jsonObject.put("MessageType", "DeviceAlerts");
                DeviceAlertsMessageProcessor.processDeviceAlertsMessage(jsonObject);
        }
    }
}
