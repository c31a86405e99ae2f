package com.me.emsalerts.notifications.core;

import java.util.Properties;

/**
 * One alert to be sent: the event (by code), the customer, the technician it is raised for, the medium it
 * goes out through (EMAIL, SMS, PUSH_NOTIFICATION ... by id) and the values of the event's variables.
 */
public class AlertDetails {

    public Long eventCode;
    public Long customerID;
    public Long technicianID;
    public Long mediumID;
    public Properties alertProps;
    /** Whether the alert is raised while the help desk (HTR) integration is on. */
    public boolean isHTRIntegrationMode;

    public AlertDetails(Long eventCode, Long customerID, Long technicianID, boolean isHTRIntegrationMode) {
        this.eventCode = eventCode;
        this.customerID = customerID;
        this.technicianID = technicianID;
        this.isHTRIntegrationMode = isHTRIntegrationMode;
    }
}
