package com.me.emsalerts.common.listener;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A user added gets the alert settings of each event that has a default template, switched off:
 * one EventToTemplateRel row by e-mail and one by SMS for each of the user's customers (the
 * default customer when the user event names none), which the user's alert settings then switch,
 * as the shipped administrator has them. Alert clean-up when a user (or an admin user) is deleted:
 * <ul>
 * <li>the alert settings the user made for themself (EventToTemplateRel rows CREATED_BY the user
 * with no target) are deleted with their customer rows and recipients;</li>
 * <li>the user is dropped as an SMS recipient (EventSMSDetails) and as a notified user
 * (EventUserDetails) of every other relation.</li>
 * </ul>
 * Settings made for targets and templates the user wrote are kept. Failures are logged, never
 * thrown.
 */
public class AlertsUserListenerImpl extends AbstractUserListener {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    @Override
    public void userAdded(UserEvent userEvent) {
        if (userEvent == null || userEvent.userID == null) {
            return;
        }
        try {
            TemplatesUtil templatesUtil = new TemplatesUtil();
            List customers = userEvent.managedCustomers == null || userEvent.managedCustomers.isEmpty()
                    ? Collections.singletonList(CustomerInfoUtil.getInstance().getDefaultCustomer()) : userEvent.managedCustomers;
            Long[] mediums = {templatesUtil.getMediumIdByName("EMAIL"), templatesUtil.getMediumIdByName("SMS")};
            Map<Object, Long> templates = new HashMap<>();
            DataObject settings = SyMUtil.getPersistence().constructDataObject();
            Iterator events = SyMUtil.getPersistence().get("EMSEvents", (Criteria) null).getRows("EMSEvents");
            while (events.hasNext()) {
                Row event = (Row) events.next();
                Long templateID = templates.computeIfAbsent(event.get("SUB_CATEGORY_ID"), sub -> templatesUtil.getDefaultTemplateForSubCategory((Long) sub));
                for (Object customerID : templateID == null ? Collections.emptyList() : customers) {
                    for (Long mediumID : mediums) {
                        Row rel = new Row("EventToTemplateRel");
                        rel.set("EVENT_ID", event.get("EVENT_ID"));
                        rel.set("TEMPLATE_ID", templateID);
                        rel.set("MEDIUM_ID", mediumID);
                        rel.set("CREATED_BY", userEvent.userID);
                        rel.set("ENABLED_STATUS", false);
                        settings.addRow(rel);
                        Row customer = new Row("EventTemplateCustomerRel");
                        customer.set("EVENT_TEMPLATE_REL_ID", rel.get("EVENT_TEMPLATE_REL_ID"));
                        customer.set("CUSTOMER_ID", customerID);
                        settings.addRow(customer);
                    }
                }
            }
            SyMUtil.getPersistence().add(settings);
            LOGGER.log(Level.INFO, "Alert settings of added user {0} added", userEvent.userID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot add the alert settings of added user " + userEvent.userID, ex);
        }
    }

    @Override
    public void userDeleted(UserEvent userEvent) {
        removeUser(userEvent);
    }

    @Override
    public void adminUserDeleted(UserEvent userEvent) {
        removeUser(userEvent);
    }

    private void removeUser(UserEvent userEvent) {
        if (userEvent == null || userEvent.userID == null) {
            return;
        }
        Long userID = userEvent.userID;
        try {
            List<Long> created = AlertsListenerUtil.ids("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID",
                    AlertsListenerUtil.eq("EventToTemplateRel", "CREATED_BY", userID));
            if (!created.isEmpty()) {
                List<Long> forTargets = AlertsListenerUtil.ids("EventTemplateTargetRel", "EVENT_TEMPLATE_REL_ID",
                        AlertsListenerUtil.in("EventTemplateTargetRel", "EVENT_TEMPLATE_REL_ID", created));
                created.removeAll(forTargets);
                AlertsListenerUtil.deleteEventTemplateRels(created);
            }
            SyMUtil.getPersistence().delete(AlertsListenerUtil.eq("EventSMSDetails", "USER_ID", userID));
            SyMUtil.getPersistence().delete(AlertsListenerUtil.eq("EventUserDetails", "USER_ID", userID));
            LOGGER.log(Level.INFO, "Alert settings of deleted user {0} removed", userID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot remove the alert settings of deleted user " + userID, ex);
        }
    }
}
