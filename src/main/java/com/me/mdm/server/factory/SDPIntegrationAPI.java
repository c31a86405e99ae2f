/*
 * Contract for sending queued MDM data, tagged with a module id, to SDP and handling SDP alerts.
 */
package com.me.mdm.server.factory;

import com.me.devicemanagement.framework.server.queue.DCQueueData;

import java.util.Properties;

public interface SDPIntegrationAPI {
    public void postMDMDataToSDP(DCQueueData dcQueueData, int moduleid);

    public void handleSDPAlerts(Properties value, String sdp);
}
