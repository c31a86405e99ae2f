package com.me.devicemanagement.framework.server.api;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

/**
 * Deleting many console users in one go: a check of the selection before deleting, the deletion
 * itself (queued, one user at a time), and the progress of the last deletion.
 */
public interface BulkUserDeletionAPI {

    /** What the administrator should know before deleting the logins (for example shared mail addresses). */
    Map<String, Object> preDelete(List<String> loginIds) throws APIException;

    /** Queues the deletion of the users named in the details, on behalf of currentUser. */
    Map bulkUserDeletion(Map<String, Object> details, HttpServletRequest request, User currentUser) throws APIException;

    /** The progress of the last bulk deletion. */
    Map fetchDeleteStatus() throws APIException;
}
