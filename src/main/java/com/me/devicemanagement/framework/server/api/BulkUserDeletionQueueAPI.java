package com.me.devicemanagement.framework.server.api;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Deletes one user of a bulk user deletion when its turn in the user queue comes (BulkUserDeletionAPI queues
 * them), and records whether it was deleted for the deletion's progress.
 */
public interface BulkUserDeletionQueueAPI {

    /**
     * Deletes the user of the login on behalf of the administrator (currentUserLoginID); the details are the
     * ones the bulk deletion was asked with (such as the alternate contact to hand the user's work to).
     */
    void deleteUser(Long loginID, HashMap<String, Object> details, HttpServletRequest request, Long currentUserLoginID) throws Exception;
}
