/*
 * Contract each alert handler implements so the dispatcher can hand it one parsed alert.
 */
package com.me.mdm.agent.handlers.windows;

public interface ProcessAlertResponse {
    public void handleAlert(WindowsSyncMLAlert windowsSyncMLAlert);
}
