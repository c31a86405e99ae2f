/*
 * Reacts to user deletions by packing the deleted user's login ID and email addresses into a JSON
 * payload and posting it to the "config-user-listener-data" queue for later handling. Both
 * deletion callbacks call deleteUserEmailNotification, which builds the payload and passes it with
 * an event code to addToConfigUserQueue.
 */
package com.adventnet.sym.server.config;

import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigUserListenerImpl extends AbstractUserListener {

    private static Logger logger = Logger.getLogger(ConfigUserListenerImpl.class.getName());

    public ConfigUserListenerImpl() {
        logger.log(Level.INFO, "Registering ConfigUserListenerImpl..");
    }

    @Override
    public void userDeleted(UserEvent userEvent) {
        try {
            deleteUserEmailNotification(userEvent);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception Occurred while deleting user  : ", e);
        }
    }

    @Override
    public void adminUserDeleted(UserEvent userEvent) {
        deleteUserEmailNotification(userEvent);
    }

    public void deleteUserEmailNotification(UserEvent userEvent) {
        try {
            JSONObject data = new JSONObject();
            data.put("login_id", userEvent.loginID);
            // If the contact map has no EMAILID entry, putting a null value leaves the key out of
            // the JSON rather than failing.
            data.put("email_id", (String) userEvent.userContactInfo.get("EMAILID"));
            // The cast requires the stored value to be an ArrayList; any other type throws
            // ClassCastException, which the catch below logs, and nothing is queued.
            JSONArray addEmailIdList = new JSONArray((ArrayList) userEvent.userContactInfo.get("additionalEmailIDsList"));
            data.put("additionalEmailIDsList", addEmailIdList);
            data.put("alternateEmail", (String) userEvent.userContactInfo.get("alternateEmail"));
            // event type 1: user deleted
            addToConfigUserQueue(data, 1);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in ConfigUserListenerImpl::deleteUserEmailNotification ", e);
        }
    }

    private void addToConfigUserQueue(JSONObject data,Integer event) {
        try {
            DCQueue queue = DCQueueHandler.getQueue("config-user-listener-data");
            DCQueueData queueData = new DCQueueData();
            Long postedTime = System.currentTimeMillis();
            queueData.postTime = postedTime;
            // The name is built from the post time, so a time of 1000 gives
            // "config-user-listener-1000.txt"; two posts in the same millisecond share a name.
            queueData.fileName = "config-user-listener-" + postedTime + ".txt";
            // The event code passed in travels as the queue entry's data type, so consumers can
            // tell event kinds apart.
            queueData.queueDataType = event;
            queueData.queueData = data.toString();
            queue.addToQueue(queueData);
        } catch (Exception e) {
            // Failures end here and the caller is never told; the exception is logged.
            logger.log(Level.SEVERE,"Exception in adding ConfigUserListener to queue", e);
        }
    }

}
