package com.me.uems.patch_mgmt.listener;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;
import com.me.uems.patch_mgmt.listener.constants.PatchListenerConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Patch work for the user, computer, custom group and credential events the patch listeners
 * queue (event codes in PatchListenerConstants). Each item is processed off the caller's thread
 * from the "patch-listener-data" queue: technicians' scope reports are regenerated when their
 * computers change, a deleted user's addresses leave the patch alerts, test groups and automatic
 * deployments follow their custom groups, and a customer's meta data is generated when its first
 * computer is managed. Events with no patch work are only logged.
 */
public class PatchListenerDataProcessor extends DCQueueDataProcessor {

    private static final Logger LOGGER = Logger.getLogger("PatchManagementLogger");
    public static final String QUEUE_NAME = "patch-listener-data"; //No I18N

    /**
     * Queues the event's data; failures are logged, never thrown to the listener.
     */
    public static void addToPatchListenerQueue(JSONObject data, int event) {
        try {
            DCQueue queue = DCQueueHandler.getQueue(QUEUE_NAME);
            DCQueueData queueData = new DCQueueData();
            long postedTime = System.currentTimeMillis();
            queueData.postTime = postedTime;
            queueData.fileName = "patch-listener-" + event + "-" + postedTime + ".txt";
            queueData.queueDataType = event;
            queueData.queueData = data.toString();
            queue.addToQueue(queueData);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding patch listener event " + event + " to the queue", ex);
        }
    }

    @Override
    public void processData(DCQueueData qData) {
        try {
            JSONObject data = new JSONObject(String.valueOf(qData.queueData));
            switch (qData.queueDataType) {
                case PatchListenerConstants.PATCH_USER_ADDED:
                    updateTechSummary(toList(new JSONArray().put(data.getLong("login_id"))));
                    break;
                case PatchListenerConstants.PATCH_USER_DELETED:
                    deleteAllEmailIdsofuser(data);
                    break;
                case PatchListenerConstants.PATCH_USER_MANAGED_COMPUTER_CHANGED:
                    updateTechSummary(toList(data.getJSONArray("loginIds")));
                    break;
                case PatchListenerConstants.PATCH_USER_MODIFIED:
                    if (data.optBoolean("isUserRoleChanged") || data.optBoolean("isUserScopeChanged")) {
                        updateTechSummary(toList(new JSONArray().put(data.getLong("login_id"))));
                    }
                    break;
                case PatchListenerConstants.CG_DELETED:
                    customGroupDeleted(data);
                    break;
                case PatchListenerConstants.CG_MODIFIED:
                case PatchListenerConstants.CG_MODIFIED_FOR_COMP_DELETED:
                    customGroupModified(data);
                    break;
                case PatchListenerConstants.FIRST_COMPUTER_ADDED:
                    DCMetaDataUtil.getInstance().generateMetaData(data.getLong("customerId"), null);
                    break;
                default:
                    LOGGER.log(Level.FINE, "No patch work for listener event {0}", qData.queueDataType);
                    break;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while processing patch listener event " + qData.queueDataType, ex);
        }
    }

    /**
     * The custom group's test groups take the computers added to the group (resource_props
     * newlyAddedResourcesLongList) and drop those removed from it (removedResourcesLongList).
     */
    public void customGroupModified(JSONObject data) {
        Long cgId = data.getLong("resource_Id");
        JSONObject props = resourceProps(data);
        if (props == null) {
            return;
        }
        JSONArray added = props.optJSONArray("newlyAddedResourcesLongList");
        if (added != null && added.length() > 0) {
            TestGroupUtil.addResourceDataForTestGroup(cgId, toList(added).toArray());
        }
        JSONArray removed = props.optJSONArray("removedResourcesLongList");
        if (removed != null && removed.length() > 0) {
            TestGroupUtil.removeResourceDataForTestGroup(cgId, toList(removed).toArray());
        }
    }

    /**
     * The automatic deployments that targeted the deleted group's members (resource_props
     * GroupMemberLongList) get a new version.
     */
    private void customGroupDeleted(JSONObject data) {
        JSONObject props = resourceProps(data);
        JSONArray members = props == null ? null : props.optJSONArray("GroupMemberLongList");
        if (members == null || members.length() == 0) {
            return;
        }
        Properties prop = new Properties();
        prop.put("GroupMemberLongList", toList(members).toArray(new Long[0]));
        APDUtil.changeAPDCollnVersionByResources(prop, data.getLong("customer_Id"));
    }

    /**
     * Takes the deleted user's addresses (email_id, additionalEmailIDsList, alternateEmail) out of
     * the patch task mails, the test group alerts and the scheduled tasks' mails.
     */
    private void deleteAllEmailIdsofuser(JSONObject data) {
        List<String> emails = new ArrayList<String>();
        emails.add(data.getString("email_id"));
        JSONArray additional = data.optJSONArray("additionalEmailIDsList");
        for (int i = 0; additional != null && i < additional.length(); i++) {
            emails.add(String.valueOf(additional.get(i)));
        }
        String alternate = data.optString("alternateEmail", "");
        if (!alternate.isEmpty()) {
            emails.add(alternate);
        }
        PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
        for (String email : emails) {
            patchConfigUtil.updateEmailIdfromPatch(email, "EMailAddr", "EMAIL_ADDR_ID", null);
            patchConfigUtil.updateEmailIdfromPatch(email, "AlertSettings", "ALERT_PARAM_ID", null);
            patchConfigUtil.updateEmailInTaskDeatils(email, null);
        }
        LOGGER.log(Level.INFO, "Removed the addresses of deleted user {0} from patch alerts", data.get("login_id"));
    }

    private void updateTechSummary(ArrayList<Long> loginIds) {
        if (!loginIds.isEmpty()) {
            PatchSummaryUtil.getInstance().updateScopeReportsForTechList(loginIds, new Long[0]);
        }
    }

    /**
     * resource_props as JSON, whether the data came through the queue (text) or was built in
     * memory around the event's Properties.
     */
    private static JSONObject resourceProps(JSONObject data) {
        Object props = data.opt("resource_props");
        if (props instanceof Map) {
            return new JSONObject((Map) props);
        }
        return props instanceof JSONObject ? (JSONObject) props : null;
    }

    private static ArrayList<Long> toList(JSONArray array) {
        ArrayList<Long> list = new ArrayList<Long>();
        for (int i = 0; i < array.length(); i++) {
            list.add(Long.valueOf(String.valueOf(array.get(i))));
        }
        return list;
    }
}
