package com.me.ems.summaryserver.common.sync;

import java.util.Map;

/**
 * The data a summary server and its probes keep in step.
 */
public interface ProbeSyncAPI {

    /** The user (userName, domainName) requests between the servers are sent as; the default administrator when asked. */
    Map<String, String> getUserDomainDetails(boolean isDefaultAdmin);
}
