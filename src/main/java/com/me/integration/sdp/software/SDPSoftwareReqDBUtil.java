package com.me.integration.sdp.software;

import java.util.Map;

/**
 * Pending-data methods are keyed by the task id that each SDPRequestStatusHandler returns from
 * getTaskId.
 */
public interface SDPSoftwareReqDBUtil {

    /**
     * Add or update the SW request status.
     * @param statusMapping - Details of request to be updated
     * @return - return the row after add/update
     */
    public Map<String, Object> addOrUpdateRequestStatus(Map statusMapping);

    /**
     * Maps the status details with the given request ID.
     *
     * @param statusMapping
     * @param requestId
     */
    public void updateStatusMappingTable(Map statusMapping, Long requestId);

    /**
     * Adds the failed request data so that it can be retried later.
     *
     * @param taskId
     * @param requestCreationJson
     */
    public void incrementPendingData(int taskId, final String requestCreationJson);

    /**
     * PendingDataPostScheduler reads this count for each handler on every run and passes it to
     * resendPendingRequestToSDP.
     */
    public long getPendingRequestCount(int taskId);

    /**
     * Decrements the pending data of the given task.
     *
     * @param taskId
     */
    public void decrementPendingData(int taskId);

    /**
     * Get the request message/jSon saved for posting
     *
     * @param taskId
     */
    public String showPendingRequestMsg(int taskId);

    /**
     * Removes the SW request mappings.
     *
     * @param customerId
     */
    public String removeSWRequestMapping(final Long customerId);

    /**
     * Checks and disables the retry scheduler.
     */
    public void checkAndDisableRetryScheduler();
}
