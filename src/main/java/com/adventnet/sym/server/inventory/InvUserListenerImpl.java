/*
 * Turns user and scope change callbacks into JSON messages on the "inv-listener-data" queue. Each
 * callback passes its event with a fixed operation type from 400 to 404, stored as the queue
 * entry's data type so the consumer can tell the events apart; userManagedComputerChanged carries
 * a ScopeEvent and so reaches the scope overload. Both overloads build the payload, take one
 * current time that serves as both the post time and part of the file name, and add the entry to
 * the queue. Null events are ignored and any failure is only logged, so no exception reaches the
 * caller.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.ScopeEvent;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvUserListenerImpl extends AbstractUserListener {

    private static Logger logger = Logger.getLogger(InvUserListenerImpl.class.getName());

    public InvUserListenerImpl() {
        logger.log(Level.INFO, "Registering InvUserListenerImpl..");
    }

    @Override
    public void userModified(UserEvent userEvent) {
        addToInvListener(userEvent, 402);
    }

    @Override
    public void userManagedComputerChanged(ScopeEvent scopeEvent) {
        addToInvListener(scopeEvent, 403);
    }

    @Override
    public void userAdded(UserEvent userEvent) {
        addToInvListener(userEvent, 400);
    }

    @Override
    public void userDeleted(UserEvent userEvent) {
        addToInvListener(userEvent, 401);
    }

    @Override
    public void adminUserDeleted(UserEvent userEvent) {
        addToInvListener(userEvent, 404);
    }

    /**
     * Copies the user fields into the payload; userName appears only in the file name. Example:
     * userID 5, userName "bob" and a time of 1000 ms give "5-bob-1000.txt".
     */
    private void addToInvListener(UserEvent userEvent,  int operationType) {
        if (userEvent == null) {
            return;
        }

        try {
            final JSONObject qData = new JSONObject();
            qData.put("user_id", userEvent.userID);
            qData.put("login_id", userEvent.loginID);
            qData.put("is_admin_user", userEvent.isAdminUser);
            qData.put("is_previously_managing_all_computers", userEvent.isPreviouslyManagingAllComputers);
            qData.put("user_contact_info", userEvent.userContactInfo);
            qData.put("managed_customers", userEvent.managedCustomers);
            final Long postedTime = System.currentTimeMillis();
            final String qFileName = userEvent.userID + "-" + userEvent.userName + "-" +postedTime+".txt";
            final DCQueue queue = DCQueueHandler.getQueue("inv-listener-data");
            final DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.queueData = qData.toString();
            queueData.queueDataType = operationType;
            queueData.fileName = qFileName;
            queue.addToQueue(queueData);

        }
        catch (Exception ex) {
            // The event is then not queued, and the listener call still returns normally.
            logger.log(Level.SEVERE, "Exception in inventory som listener", ex);
        }
    }
    private void addToInvListener(ScopeEvent scopeEvent,  int operationType) {
        if (scopeEvent == null) {
            return;
        }

        try {
            final JSONObject qData = new JSONObject();
            qData.put("cg_id", scopeEvent.cgId);
            qData.put("ro_id", scopeEvent.roId);
            qData.put("is_cg_scope_changed", scopeEvent.isCGScopeChanged);
            qData.put("is_ro_scope_changed", scopeEvent.isROScopeChanged);
            qData.put("login_ids", scopeEvent.loginIds);
            final Long postedTime = System.currentTimeMillis();
            // Scope file names use roId instead of a user; for example roId 7 at time 1000 gives
            // "7-scope-changes-1000.txt".
            final String qFileName = scopeEvent.roId + "-scope-changes-"+postedTime+".txt";
            final DCQueue queue = DCQueueHandler.getQueue("inv-listener-data");
            final DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.queueData = qData.toString();
            queueData.queueDataType = operationType;
            queueData.fileName = qFileName;
            queue.addToQueue(queueData);

        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in inventory som listener", ex);
        }
    }
}
