package com.me.integration.sdp.software;

/**
 * Registered handlers are polled by ApprovalStatusUpdateScheduler for updates and by
 * PendingDataPostScheduler for resends.
 */
public interface SDPRequestStatusHandler {


    /**
     * This method should have the logic to update the requests status and related information
     */
    void updateRequestStatus();

    /**
     * Resends the pending requests to the SDP server
     * @param failedReqIdsCount - Failed Request Ids Current Count
     */
    void resendPendingRequestToSDP(final long failedReqIdsCount);

    /**
     * Get the task id associated with the handler; its pending request count is looked up by this id
     * @return  - Returns the task id of the handler
     */
    int getTaskId();
}
