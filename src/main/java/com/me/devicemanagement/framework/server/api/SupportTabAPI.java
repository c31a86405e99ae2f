package com.me.devicemanagement.framework.server.api;

import java.util.Map;
import java.util.Properties;

/**
 * The support tab's work that depends on the product: asking the agents and distribution servers the
 * support request names for their logs, whether the user has any of them, and the database lock mail
 * settings. The product's class is set under DM_SUPPORT_TAB_API_CLASS (ApiFactoryProvider.getSupportTabAPI()).
 */
public interface SupportTabAPI {

    /** Asks the agents and distribution servers of the support request for their logs; the request's outcome. */
    Properties uploadAgentLogs(Map supportFileDetails) throws Exception;

    /** Whether the user of the support request manages any agent or distribution server. */
    boolean isAgentAndDSAvailableForUser(Map supportFileDetails) throws Exception;

    /** Keeps whether database lock reports are mailed, and clears the lock files once they are uploaded. */
    void updateDBLockSettings(Boolean automaticMail, Object isFileUploaded) throws Exception;
}
