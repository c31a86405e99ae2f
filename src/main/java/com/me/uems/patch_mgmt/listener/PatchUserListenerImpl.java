/*
 * Forwards user account events to PatchListenerDataProcessor's queue as JSON payloads, each with
 * its own numeric code. Additions carry the login ID, modifications add the role and scope change
 * flags, and managed-computer changes carry every affected login ID. User or admin-user deletion
 * sends the login ID with all of the user's email addresses through deleteAllEmailIdsofuser.
 * Exceptions are logged and never rethrown, so a failed enqueue does not reach the caller.
 */
package com.me.uems.patch_mgmt.listener;

import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.ScopeEvent;
import com.me.devicemanagement.framework.server.authentication.UserEvent;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchUserListenerImpl extends AbstractUserListener {

    private static Logger logger = Logger.getLogger(PatchUserListenerImpl.class.getName());

    public PatchUserListenerImpl() {
    }

    @Override
    public void userAdded(final UserEvent userEvent) {
        try {
            JSONObject data = new JSONObject();
            data.put("login_id", userEvent.loginID);
            PatchListenerDataProcessor.addToPatchListenerQueue(data, 1);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in userAdded ", e);
        }
    }

    @Override
    public void userDeleted(final UserEvent userEvent) {
        // Ordinary and admin user deletions build the same payload and use the same queue code.
        deleteAllEmailIdsofuser(userEvent);
    }

    @Override
    public void adminUserDeleted(final UserEvent userEvent) {
        deleteAllEmailIdsofuser(userEvent);
    }

    @Override
    public void userModified(final UserEvent userEvent) {
        try {
            JSONObject data = new JSONObject();
            data.put("login_id", userEvent.loginID);
            data.put("isUserRoleChanged", userEvent.isUserRoleChanged);
            data.put("isUserScopeChanged", userEvent.isUserScopeChanged);
            PatchListenerDataProcessor.addToPatchListenerQueue(data, 4);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in userModified ", e);
        }
    }

    @Override
    public void userManagedComputerChanged(ScopeEvent scopeEvent) {
        try {
            JSONObject data = new JSONObject();
            JSONArray loginIdArray = new JSONArray();
            // All login IDs go into one array, so a single queue entry covers the whole event;
            // each element is unboxed to long.
            for (long id : scopeEvent.loginIds) {
                loginIdArray.put(id);
            }
            data.put("loginIds", loginIdArray);
            PatchListenerDataProcessor.addToPatchListenerQueue(data, 3);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in userManagedComputerChanged ", e);
        }

    }

    public void deleteAllEmailIdsofuser(final UserEvent userEvent) {
        try {
            JSONObject data = new JSONObject();
            // JSONObject.put returns the object itself, so the second test is never true and only
            // a missing EMAILID reaches the exception branch; that exception is caught just below
            // and logged, and nothing is queued.
            if (userEvent.userContactInfo.get("EMAILID") == null || data.put("login_id", userEvent.loginID) == null) {
                logger.log(Level.SEVERE, "EMAILID and LOGINID is NULL - Not added to queue");
                throw new Exception();
            } else {
                data.put("login_id", userEvent.loginID);
                data.put("email_id", (String) userEvent.userContactInfo.get("EMAILID"));
                JSONArray addEmailIdList = new JSONArray();
                // additionalEmailIDsList is always present in the payload, as an empty array when
                // the user has none.
                if (userEvent.userContactInfo.containsKey("additionalEmailIDsList") && userEvent.userContactInfo.get("additionalEmailIDsList") != null) {
                    for (Object o : (ArrayList) userEvent.userContactInfo.get("additionalEmailIDsList")) {
                        addEmailIdList.put(o);
                    }
                }
                data.put("additionalEmailIDsList", addEmailIdList);
                if (userEvent.userContactInfo.get("alternateEmail") != null) {
                    data.put("alternateEmail", (String) userEvent.userContactInfo.get("alternateEmail"));
                } else {
                    // alternateEmail is likewise always written, as an empty string when absent.
                    data.put("alternateEmail", "");
                }
                logger.log(Level.INFO, "deleteAllEmailIdsofuser - DATA {0}", data.toString());
                PatchListenerDataProcessor.addToPatchListenerQueue(data, 2);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in deleteAllEmailIdsofuser ", e);
        }

    }
}
