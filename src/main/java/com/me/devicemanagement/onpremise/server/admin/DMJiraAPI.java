package com.me.devicemanagement.onpremise.server.admin;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.onpremise.server.sdp.Ticket;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The issue tracker (Jira) integration, the classes set under DM_JIRA_CLASS: its stored credentials, the usage
 * tracking of its embedded view, the ticket of a user it signs in, and the check of a session with its server.
 */
public interface DMJiraAPI {

    /** The tracker's server URL, user name, installation type and password; empty when none is stored. */
    Properties getJiraCredentials();

    /** Counts an access to the tracker's embedded view. */
    void addMETrackingForJiraIframe();

    /** The ticket of the user the tracker signed in, with the user's console roles. */
    Ticket setValuesAfterJiraLogin(AuthUserDOModel authUserDOModel, String ticket, HttpServletRequest req) throws DataAccessException;

    /** The tracker server's answer (HTTP status, or 10001 for a session it does not hold) to the session check. */
    int checkSessionWithJiraServer(String jiraVerificationUrl, String authKey, String jiraAccountId, String ticket, String dcUserId) throws IOException;
}
