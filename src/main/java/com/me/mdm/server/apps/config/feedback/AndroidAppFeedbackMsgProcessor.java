/*
 * Stores the per-key feedback that Android apps report from a device. processAppFeedbackMsg parses
 * the JSON text and walks the "Feedbacks" array under "Message". It skips any entry that has no
 * package name or an empty "Feedback" array. For each other entry it resolves the package id with
 * app type 2 and gets key ids from checkAndFetchFeedbackKeyIds, which reuses stored keys and
 * creates missing ones. It then replaces the device's stored statuses for that package. A null key
 * map means feedback collection is off for the app, so that entry is skipped. The try block wraps
 * the whole loop, so an exception on one entry stops the remaining entries too.
 */
package com.me.mdm.server.apps.config.feedback;

import com.adventnet.sym.server.mdm.apps.AppsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidAppFeedbackMsgProcessor {

    private Logger logger = Logger.getLogger("MDMConfigLogger");

    /**
     * qData is expected to look like
     * {"Message":{"Feedbacks":[{"PackageName":...,"Feedback":[{"Key":...},...]},...]}}.
     */
    public void processAppFeedbackMsg(Long resourceId, Long customerID, String qData)
    {
        try {
            JSONObject feedbackJSON = new JSONObject(qData);
            logger.log(Level.INFO,"App Feedback Message processing started for resource {0}", resourceId);
            // getJSONObject and getJSONArray throw if "Message" or "Feedbacks" is missing, and the
            // catch then ends processing with nothing stored.
            JSONArray feedBackArray = feedbackJSON.getJSONObject("Message").getJSONArray(AppFeedbackConstants.FeedbackMsgResponseConstants.FEEDBACKS);

            for(int i=0;i<feedBackArray.length();i++) {
                JSONObject individualFeedbackJSON = feedBackArray.getJSONObject(i);

                JSONArray keyFeedbackJSONArray = individualFeedbackJSON.optJSONArray(AppFeedbackConstants.FeedbackMsgResponseConstants.FEEDBACK);

                // optString returns "" for a missing package name, so isEmpty covers both a
                // missing name and a blank one.
                if(keyFeedbackJSONArray == null || keyFeedbackJSONArray.length() == 0 || individualFeedbackJSON.optString(AppFeedbackConstants.FeedbackMsgResponseConstants.PACKAGE_NAME).isEmpty()) {
                    logger.log(Level.INFO,"App identifier or FeedbackJSON Array missing : {0}", individualFeedbackJSON.toString());
                    continue;
                }

                // getString cannot throw here because the check above has already confirmed a
                // non-empty package name.
                String identifier = individualFeedbackJSON.getString(AppFeedbackConstants.FeedbackMsgResponseConstants.PACKAGE_NAME);
                // app type 2 is Android
                Long packageId = AppsUtil.getInstance().getPackageId(identifier, 2, customerID);

                logger.log(Level.INFO,"App Feedback Message processing started for app {0} ,packageId {1}",new Object[]{identifier,packageId});

                Map<String, Long> appFeedbackKeyToKeyId = checkAndFetchFeedbackKeyIds(packageId, customerID, keyFeedbackJSONArray);
                if(appFeedbackKeyToKeyId == null)
                {
                    logger.log(Level.INFO,"Collect Feedback is not enabled for the app, so skip storing the feedback : {0}", identifier);
                    continue;
                }

                checkAndUpdateDeviceAppFeedbackStatus(resourceId, packageId, keyFeedbackJSONArray,appFeedbackKeyToKeyId);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in processAppFeedbackMsg", ex);
        }
    }

    /**
     * Gathers the distinct non-empty "Key" values through a HashSet, so the list order is not
     * fixed. For example, keys "a", "b", "a" and a missing key give a two-element list of "a" and
     * "b".
     */
    private List<String> getKeysListFromFeedbackJSONArray(JSONArray feedbackJSONArray) {

        Set<String> keyListSet = new HashSet<String>();

        for(int i=0;i<feedbackJSONArray.length();i++) {
            JSONObject individualKeyJSON = feedbackJSONArray.getJSONObject(i);
            String keyName = individualKeyJSON.optString(AppFeedbackConstants.FeedbackMsgResponseConstants.FEEDBACK_KEY);
            if(!keyName.isEmpty()) {
                keyListSet.add(keyName);
            }
        }

        List<String> keyList = new ArrayList<String>(keyListSet);
        return keyList;
    }

    /**
     * Returns null when the app does not collect feedback. Otherwise it merges the stored key ids
     * with ids for the keys not yet stored. For example, reported keys a, b and c with only a
     * stored give keysYetToObtain = [b, c]. Those two are added, and their ids are put into the
     * map beside a's id.
     */
    private Map<String, Long> checkAndFetchFeedbackKeyIds(Long packageId, Long customerId, JSONArray feedbackJSONArray) {
        List<String> totalKeysList = getKeysListFromFeedbackJSONArray(feedbackJSONArray);

        // Fetch Existing package - keys mapping from key feedback list
        Map<String, Long> appFeedbackKeyToKeyId = AppFeedbackUtil.validateAndFetchFeedbackKeyIds(packageId, totalKeysList);

        // Case when Application is not with Collect Application Feedback action
        if (appFeedbackKeyToKeyId == null) {
            return null;
        }

        // compute remaining keyList not in DB
        List<String> keysYetToObtain = new ArrayList<String>(totalKeysList);
        // Subtracting the keys that already have ids leaves only the keys that still need to be
        // created.
        keysYetToObtain.removeAll(appFeedbackKeyToKeyId.keySet());

        // populate the remaining keyList and key details
        Map<String, Long> newAppFeedbackKeyToKeyId= AppFeedbackUtil.addOrUpdateAppFeedbackKeyDetails(packageId, customerId, null, keysYetToObtain, new HashMap<String,Long>());
        appFeedbackKeyToKeyId.putAll(newAppFeedbackKeyToKeyId);

        return appFeedbackKeyToKeyId;
    }

    /**
     * Existing statuses for this device and package are deleted before the reported entries are
     * added, so each message replaces the earlier report instead of adding to it.
     */
    private void checkAndUpdateDeviceAppFeedbackStatus(Long resourceId,Long packageId, JSONArray feedbackJSONArray, Map<String, Long> appFeedbackKeyToKeyId) throws Exception
    {
        AppFeedbackUtil.deleteFeedbackKeysStatusForResource(resourceId, Arrays.asList(packageId));
        AppFeedbackUtil.addDeviceToKeyStatusDO(resourceId, feedbackJSONArray, appFeedbackKeyToKeyId);
    }
}
