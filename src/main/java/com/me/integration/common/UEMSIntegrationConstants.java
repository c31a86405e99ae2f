/*
 * Shared constants for the SDP request integration: scheduler names, a scheduler task ID, numeric
 * and text ticket statuses, and the key of the ProhibitData pending-data task.
 */
package com.me.integration.common;

public class UEMSIntegrationConstants {
    //Scheduler name constants
    public static final String INTEGRATED_APP_REQUEST_STATUS_UPDATOR = "IntegratedAppRequestStatusUpdator";
    /**
     * The retry scheduler that checkAndDisableRetryScheduler switches off by this name once no
     * pending data is found.
     */
    public static final String FAILED_DATA_POST_TO_SDPRETRY_SCHEDULER = "FailedDataPostToSDPRetryScheduler";

    /**
     * Two separate numeric sets share values here: approval states (0 to 7) go in APPROVAL_STATUS,
     * and open or closed (0 and 1) go in TICKET_STATUS, so a raw 0 or 1 only makes sense with its
     * column.
     */
    public class SDPTicketStatus{
        public static final int TICKET_REQUESTED = 0;
        public static final int TICKET_PENDING_APPROVAL = 1;
        public static final int TICKET_APPROVED = 4;
        public static final int TICKET_DENIED = 5;
        public static final int TICKET_DELETED = 6;
        public static final int TICKET_CLOSED_WITH_NOAPPROVALSTATUS = 7;

        public static final int TICKET_OPENED = 0;
        public static final int TICKET_CLOSED = 1;

        /**
         * AbstractSDPSoftwareReqUtil compares incoming text with these strings, ignoring case, to
         * pick the numeric approval codes above.
         */
        public static final String PENDING_APPROVAL = "Pending Approval";
        public static final String APPROVED = "Approved";
        public static final String DENIED = "Denied";
        public static final String DELETED = "Deleted";
        public static final String CLOSEDWITHNOSTATUS= "ClosedWithNoStatus";
        public static final String TICKET_OPEN = "open";
        public static final String TICKET_CLOSE = "closed";
    }

    //Scheduler Task ID
    public static final int SDP_REQUEST_STATUS_HANDLER_TASK = 70;

    public static final String INTEGRATED_APP_POLLING_FREQUENCY = "1";
    public static final String APPLICATION_NAME = "applicationName";
    public static final String PROHIBIT_SW_ENABLED = "prohibitSWEnabled";
    /**
     * TASK_ID is the key of this task's counter row in PendingDataPostingtoSDP, and TASK_NAME is
     * written into that row when it is first created.
     */
    public class ProhibitData{
        //Prohibit events which has the ProhibitData event added to be added here...
        public static final int TASK_ID = 1;
        public static final String TASK_NAME = "ProhibitData";
    }

}
