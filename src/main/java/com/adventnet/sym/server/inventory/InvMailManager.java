/*
 * Keeps the mail addresses a technician gives per customer for each notice type, and mails the
 * summary of a scheduled inventory scan to the addresses kept for the "inventory-schedule" type.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mail addresses each technician gives per customer for an inventory notice (kept as the technician's
 * EMAIL_<module> parameter), and the summary mail of a scheduled scan sent to the "inventory-schedule" addresses.
 */
public class InvMailManager {

    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * E.g. module "inventory-schedule" gives EMAIL_inventory-schedule; set, get and remove all
     * build the name here, so they meet on the same parameter row.
     */
    private static String param(String module) {
        return "EMAIL_" + module;
    }

    public void setEMailAddress(String emailAddresses, String module, Long customerID, Long technicianID) {
        // The text is stored as given; addresses are neither checked nor split here.
        InvDBUtil.addInvCustTechnicianParameter(customerID, technicianID, param(module), emailAddresses);
    }

    /** The addresses (comma separated); empty when none were given. */
    public String getEMailAddress(String module, Long customerID, Long technicianID) {
        String addresses = InvDBUtil.getInvCustTechParameter(customerID, technicianID, param(module));
        return addresses == null ? "" : addresses;
    }

    public void removeEmailAddress(String module, Long customerID, Long technicianID) {
        try {
            // All three criteria must match, so only this module's row for this customer and
            // technician goes; other modules' addresses stay.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("InvCustTechParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("InvCustTechParams", "TECH_ID"), technicianID, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("InvCustTechParams", "PARAM_NAME"), param(module), QueryConstants.EQUAL)));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while removing the " + module + " mail addresses", ex);
        }
    }

    /** Mails the scan's result (computers scanned, and those that failed) to the technician's scheduled-scan addresses. */
    public void sendInvSummaryMail(Long auditID, Long customerID, Long technicianID) {
        String toAddress = getEMailAddress("inventory-schedule", customerID, technicianID);
        // Without addresses, or with only blanks, no rows are read and no mail is sent.
        if (toAddress.trim().isEmpty()) {
            return;
        }
        try {
            int success = 0;
            int failed = 0;
            Iterator rows = SyMUtil.getPersistence().get("InvAuditToComputerRel",
                    new Criteria(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"), auditID, QueryConstants.EQUAL)).getRows("InvAuditToComputerRel");
            while (rows.hasNext()) {
                // A null status or anything other than InvObject.SCAN_SUCCESS counts as failed;
                // e.g. statuses success, success, null give 3 scanned, 2 succeeded, 1 failed.
                Object status = ((Row) rows.next()).get("SCAN_STATUS");
                if (status != null && ((Number) status).intValue() == InvObject.SCAN_SUCCESS) {
                    success++;
                } else {
                    failed++;
                }
            }
            String subject = I18N.getMsg("dc.inv.mail.SCHEDULED_SCAN_SUMMARY_SUBJECT");
            // The message takes the total, the successes and the failures, in that order.
            String message = I18N.getMsg("dc.inv.mail.SCHEDULED_SCAN_SUMMARY", success + failed, success, failed);
            String fromAddress = ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress");
            InvUtil.sendMail(fromAddress, toAddress, message, null, subject, null);
        } catch (Exception ex) {
            // Any failure, the send included, is only logged, so the caller of the scan is not
            // affected.
            logger.log(Level.WARNING, "Exception while mailing the summary of scan " + auditID, ex);
        }
    }
}
