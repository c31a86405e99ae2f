/*
 * Declares fetching a request's status by id and mapping status text to integers.
 */
package com.me.integration.sdp.software;

import java.util.Map;

public interface SDPSoftwareReqUtil {
    public Map fetchAndUpdateRequestStatus(Long requestId);
    public int getApprovalStatusValue(String status);
    public int getTicketStatusValue(String status);
}
