/*
 * When computers join the scope of management, gathers the customers of the added-computer events
 * and, for each customer whose approval of devices is enabled, has SoMApprovalUtil refill that
 * customer's DNS name criteria. Events with no customer are skipped.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.sym.server.util.SoMApprovalUtil;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Approval of computers: the DNS criteria master list of a customer that approves its computers
 * (SoMApprovalDNSNames) takes the DNS domains of the computers that join its scope of management.
 */
public class SoMApprovalListener extends AbstractSoMListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    @Override
    public void computersAdded(SoMEvent[] somEvents) {
        if (somEvents == null) {
            return;
        }
        // The set keeps each customer once, in the order first seen, so events for customers 5, 7
        // and 5 refill the criteria of 5 and then 7, each once.
        Set<Long> customerIds = new LinkedHashSet<>();
        for (SoMEvent somEvent : somEvents) {
            Long customerId = somEvent == null ? null : somEvent.customerID;
            // The event's customerID comes first; the CUSTOMER_ID of its resource properties is
            // the fallback and is cast as a Long.
            if (customerId == null && somEvent != null && somEvent.resourceProperties != null) {
                customerId = (Long) somEvent.resourceProperties.get("CUSTOMER_ID");
            }
            if (customerId != null) {
                customerIds.add(customerId);
            }
        }
        SoMApprovalUtil approvalUtil = SoMApprovalUtil.getInstance();
        for (Long customerId : customerIds) {
            // The check takes the customer id as text.
            if (approvalUtil.isDevicesForApprovalEnabled(String.valueOf(customerId))) {
                LOGGER.log(Level.INFO, "SoMApprovalListener: updating the DNS criteria of customer {0}", customerId);
                approvalUtil.prefillDnsNameCriteria(customerId);
            }
        }
    }
}
