/*
 * Prefixes that UEMSIntegrationLoggerUtil puts at the start of each log message.
 */
package com.me.integration.common.logger;

public enum UEMSIntegLoggerConstants {
    SDP_PROHIBITSW,
    SDP_APPROVALSTATUSUPDATESCHEDULER,
    SDP_PENDINGDATAPOSTSCHEDULER,
    INTEGRATION_EVENT_LISTENER,
    SDP_USER_MGMT,
    SIEM_DATA_SYNC_TASK,
    SIEM_INTEGRATION;


}
