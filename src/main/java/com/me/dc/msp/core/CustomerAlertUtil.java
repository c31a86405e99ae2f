/*
 * Checks license-reach conditions for a customer in MSP mode and sends email alerts through the
 * MSP alert handler, and separately looks up who created an email template binding for an event.
 * validateLicenseAlert and validateDirectlyManagedComputer act only when the server is MSP and the
 * customer ID is non-null, then hand off to sendComputerAlert. The directly managed variant also
 * requires a matching ManagedComputer row for the resource first. No state is shared between calls
 * apart from the logger, and failures in the alert paths are logged rather than thrown.
 */
package com.me.dc.msp.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.alerts.AlertConstants;
import com.adventnet.sym.server.msp.MSPAlertsHandler;
import com.me.dc.server.license.DCLicenseImplMSP;
import com.me.devicemanagement.framework.server.license.LicensePercentHandler;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerAlertUtil {
    private static Logger logger = Logger.getLogger("CustomerLogger");

    /**
     * Resolves the event code to an event ID, then reads the EMAIL-medium template binding for
     * that event and customer from EventToTemplateRel joined to EventTemplateCustomerRel. Returns
     * the CREATED_BY value of the row getRow gives back, or null when nothing matches. Lookup
     * errors surface as DataAccessException to the caller.
     */
    public Long getEventLastUpdatedUser(Long eventCode, Long customerID) throws DataAccessException {
        TemplatesUtil templatesUtil = new TemplatesUtil();
        Long eventID = templatesUtil.getEventIDForCode(eventCode);
        SelectQuery eventsQuery = new SelectQueryImpl(Table.getTable("EventToTemplateRel"));
        Join customerJoin = new Join("EventToTemplateRel", "EventTemplateCustomerRel",  new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2);
        Criteria eventIDCrit = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventID, 0);
        Criteria mediumIDCrit = new Criteria(Column.getColumn("EventToTemplateRel", "MEDIUM_ID"), templatesUtil.getMediumIdByName("EMAIL"), 0);
        Criteria customerIDCrit = new Criteria(Column.getColumn("EventTemplateCustomerRel", "CUSTOMER_ID"), customerID, 0);
        eventsQuery.addJoin(customerJoin);
        eventsQuery.setCriteria(eventIDCrit.and(mediumIDCrit).and(customerIDCrit));
        eventsQuery.addSelectColumn(Column.getColumn("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID"));
        eventsQuery.addSelectColumn(Column.getColumn("EventToTemplateRel", "CREATED_BY"));
        eventsQuery.addSelectColumn(Column.getColumn("EventToTemplateRel", "MEDIUM_ID"));
        eventsQuery.addSelectColumn(Column.getColumn("EventToTemplateRel", "TEMPLATE_ID"));
        eventsQuery.addSelectColumn(Column.getColumn("EventToTemplateRel", "EVENT_ID"));
        eventsQuery.addSelectColumn(Column.getColumn("EventToTemplateRel", "ENABLED_STATUS"));
        eventsQuery.addSelectColumn(Column.getColumn("EventTemplateCustomerRel", "EVENT_TEMPLATE_REL_ID"));
        eventsQuery.addSelectColumn(Column.getColumn("EventTemplateCustomerRel", "CUSTOMER_ID"));
        DataObject eventsDO = SyMUtil.getPersistence().get(eventsQuery);
        Long userID = null;
        if (!eventsDO.isEmpty()) {
            userID = (Long)eventsDO.getRow("EventToTemplateRel").get("CREATED_BY");
        }
        return userID;
    }

    /**
     * Sends the computer alert only when the resource has a ManagedComputer row with the given
     * status value. Any failure in the query or the alert is logged at SEVERE and not rethrown.
     */
    public void validateDirectlyManagedComputer(Long customerID, Long resourceID) {
        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        logger.log(Level.INFO, "Validating for License Reach Alert - Directly Managed");
        if (isMsp && customerID != null) {
            try {
                SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
                Criteria resoureCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceID, 0);
                Criteria managedcriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
                selectQuery.setCriteria(resoureCriteria.and(managedcriteria));
                selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS"));
                DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistenceLite().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    this.sendComputerAlert(customerID);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error occurred while validating License Alert ", e);
            }
        }
    }

    /**
     * Same MSP and null gate as the directly managed check, but with no resource lookup, so every
     * call for a valid MSP customer reaches sendComputerAlert.
     */
    public void validateLicenseAlert(Long customerID) {
        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        logger.log(Level.INFO, "Validating for License Reach Alert");
        if (isMsp && customerID != null) {
            this.sendComputerAlert(customerID);
        }
    }

    /**
     * Chooses at most one alert from the current managed-computer count. If the license is not yet
     * reached and the handler reports the allocated limit hit, the allocated-limit mail goes out;
     * if the license is reached and the handler confirms the admin limit, the admin mail goes out.
     * In both branches the send-status check is consulted only after the earlier conditions pass.
     * Trace: license not reached but handler returns false for ALLOCATED_LIMIT_REACHED, so the
     * else-if runs, and isComputerLicenseReached is false again, so nothing is sent. A null
     * customerID fails at longValue and is caught and logged.
     */
    public void sendComputerAlert(Long customerID) {
        try {
            int managedCompCount = CustomerInfoUtil.getInstance().getManagedComputersCount(customerID.longValue(), null);
            // These placeholder keys and values are passed both to the limit checks and to
            // sendAlert, so the same properties object feeds the check and the mail.
            Properties emailProp = new Properties();
            emailProp.put("$customer_id$", customerID);
            emailProp.put("$customerName$", CustomerInfoUtil.getInstance().getCustomerName(customerID));
            DCLicenseImplMSP dcLicenseImplMSP = new DCLicenseImplMSP();
            MSPAlertsHandler mspAlertsHandler = new MSPAlertsHandler();
            if (!dcLicenseImplMSP.isComputerLicenseReached(managedCompCount, customerID) && mspAlertsHandler.isComputerLicenseReached(customerID, managedCompCount, emailProp, AlertConstants.ALLOCATED_LIMIT_REACHED)) {
                if (LicensePercentHandler.getInstance().getDeviceEmailSendStatus(customerID, AlertConstants.ALLOCATED_LIMIT_REACHED, EMSProductUtil.getBitwiseValueForProductCode("DCMSP"))) {
                    mspAlertsHandler.sendAlert(emailProp, AlertConstants.ALLOCATED_LIMIT_REACHED, "DCMSP");
                }
            } else if (dcLicenseImplMSP.isComputerLicenseReached(managedCompCount, customerID) && mspAlertsHandler.isComputerLicenseReached(customerID, managedCompCount, emailProp, AlertConstants.COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN) && LicensePercentHandler.getInstance().getDeviceEmailSendStatus(customerID, AlertConstants.COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN, EMSProductUtil.getBitwiseValueForProductCode("DCMSP"))) {
                mspAlertsHandler.sendAlert(emailProp, AlertConstants.COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN, "DCMSP");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while validating License Alert", e);
        }
    }
}
