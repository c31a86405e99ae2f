/*
 * Turns SDP status text into the integer codes stored in the SDPDCRequestMapping status columns.
 */
package com.me.integration.common.sdp.software;

import com.me.integration.sdp.software.SDPSoftwareReqUtil;

import static com.me.integration.common.UEMSIntegrationConstants.SDPTicketStatus.APPROVED;
import static com.me.integration.common.UEMSIntegrationConstants.SDPTicketStatus.CLOSEDWITHNOSTATUS;
import static com.me.integration.common.UEMSIntegrationConstants.SDPTicketStatus.DELETED;
import static com.me.integration.common.UEMSIntegrationConstants.SDPTicketStatus.DENIED;
import static com.me.integration.common.UEMSIntegrationConstants.SDPTicketStatus.PENDING_APPROVAL;

public abstract class AbstractSDPSoftwareReqUtil implements SDPSoftwareReqUtil {

    /**
     * Comparisons ignore case. The results match the SDPTicketStatus approval codes, for example
     * "approved" gives 4.
     */
    @Override
    public int getApprovalStatusValue(String status) {
        // Text that is not recognised stays 0, which is the same as TICKET_REQUESTED. A null
        // status throws NullPointerException.
        int approvalValue= 0;
        if (status.equalsIgnoreCase(PENDING_APPROVAL))
            approvalValue = 1;
        else if (status.equalsIgnoreCase(APPROVED))
            approvalValue = 4;
        else if (status.equalsIgnoreCase(DENIED))
            approvalValue = 5;
        else if (status.equalsIgnoreCase(DELETED))
            approvalValue = 6;
        else if(status.equalsIgnoreCase(CLOSEDWITHNOSTATUS))
            approvalValue = 7;
        return approvalValue;
    }

    @Override
    public int getTicketStatusValue(String status) {
        // Only "closed" (case ignored) gives 1 (TICKET_CLOSED). Any other text gives 0
        // (TICKET_OPENED).
        int tktValue= 0;
        if(status.equalsIgnoreCase("closed"))
            tktValue = 1;
        return tktValue;
    }
}
