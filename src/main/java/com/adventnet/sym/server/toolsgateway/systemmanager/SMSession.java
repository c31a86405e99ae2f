package com.adventnet.sym.server.toolsgateway.systemmanager;

import com.adventnet.sym.server.toolsgateway.util.ToolSession;

/**
 * A system manager session (services, processes, shares, devices ... of a computer) held by the
 * tools gateway; the computer and its customer come with the agent's first status.
 */
public class SMSession extends ToolSession {

    private Long resourceId;
    private Long customerID;

    public SMSession(String sessionId) {
        super(sessionId);
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }
}
