package com.me.emsalerts.common.listener;

import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Alert clean-up for MSP when a customer is deleted:
 * <ul>
 * <li>the customer's event-template relations (EventTemplateCustomerRel) are untied from it, and a
 * relation left with no customer is deleted with its targets, recipients and users;</li>
 * <li>the customer's template links (TemplateToCustomerRel) are removed, and a template that was
 * linked to this customer and is now linked to no customer and used by no relation is deleted
 * with its medium contents (TemplateToMediumRel).</li>
 * </ul>
 * Templates and relations never tied to any customer are not touched. Adding or updating a
 * customer changes nothing. Failures are logged, never thrown.
 */
public class AlertsCustomerListenerImpl implements CustomerListener {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    @Override
    public void customerAdded(CustomerEvent customerEvent) {
    }

    @Override
    public void firstCustomerAdded(CustomerEvent customerEvent) {
    }

    @Override
    public void customerUpdated(CustomerEvent customerEvent) {
    }

    @Override
    public void customerDeleted(CustomerEvent customerEvent) {
        if (customerEvent == null || customerEvent.customerID == null) {
            return;
        }
        Long customerID = customerEvent.customerID;
        try {
            List<Long> relIDs = AlertsListenerUtil.ids("EventTemplateCustomerRel", "EVENT_TEMPLATE_REL_ID",
                    AlertsListenerUtil.eq("EventTemplateCustomerRel", "CUSTOMER_ID", customerID));
            SyMUtil.getPersistence().delete(AlertsListenerUtil.eq("EventTemplateCustomerRel", "CUSTOMER_ID", customerID));
            if (!relIDs.isEmpty()) {
                List<Long> stillTied = AlertsListenerUtil.ids("EventTemplateCustomerRel", "EVENT_TEMPLATE_REL_ID",
                        AlertsListenerUtil.in("EventTemplateCustomerRel", "EVENT_TEMPLATE_REL_ID", relIDs));
                List<Long> orphans = new ArrayList<>(relIDs);
                orphans.removeAll(stillTied);
                AlertsListenerUtil.deleteEventTemplateRels(orphans);
            }

            List<Long> templateIDs = AlertsListenerUtil.ids("TemplateToCustomerRel", "TEMPLATE_ID",
                    AlertsListenerUtil.eq("TemplateToCustomerRel", "CUSTOMER_ID", customerID));
            SyMUtil.getPersistence().delete(AlertsListenerUtil.eq("TemplateToCustomerRel", "CUSTOMER_ID", customerID));
            if (!templateIDs.isEmpty()) {
                List<Long> kept = AlertsListenerUtil.ids("TemplateToCustomerRel", "TEMPLATE_ID",
                        AlertsListenerUtil.in("TemplateToCustomerRel", "TEMPLATE_ID", templateIDs));
                kept.addAll(AlertsListenerUtil.ids("EventToTemplateRel", "TEMPLATE_ID",
                        AlertsListenerUtil.in("EventToTemplateRel", "TEMPLATE_ID", templateIDs)));
                List<Long> unused = new ArrayList<>(templateIDs);
                unused.removeAll(kept);
                if (!unused.isEmpty()) {
                    SyMUtil.getPersistence().delete(AlertsListenerUtil.in("TemplateToMediumRel", "TEMPLATE_ID", unused));
                    SyMUtil.getPersistence().delete(AlertsListenerUtil.in("NotificationTemplate", "TEMPLATE_ID", unused));
                }
            }
            LOGGER.log(Level.INFO, "Alert settings of deleted customer {0} removed", customerID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot remove the alert settings of deleted customer " + customerID, ex);
        }
    }
}
