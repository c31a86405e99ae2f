/*
 * Declares a status-mail task and a port check that defaults to false.
 */
package com.me.ems.onpremise.admin.task.api;

public interface GlobalTaskAPI {
    void sendSgsServerStatusMail();

    default boolean getChatFirewallPortStatus() {
        return false;
    }
}
