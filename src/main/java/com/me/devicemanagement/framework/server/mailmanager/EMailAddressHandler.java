/*
 * Reads and writes the alert recipients of a module, kept in the module's EMailAddr row (the first
 * one found when there are several) with a SEND_MAIL flag, and builds from them and the mail
 * server's sender settings the details a mail is sent with. Both the read and the write fetch the
 * module's rows by MODULE first. The write then either inserts a new row or updates the fetched
 * one. One shared instance is made lazily by getInstance.
 */
package com.me.devicemanagement.framework.server.mailmanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.api.MailSettingAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Hashtable;

/**
 * Who gets a module's alert mails (EMailAddr: MODULE, SEND_MAIL, EMAIL_ADDR, the addresses comma-separated).
 */
public class EMailAddressHandler {

    private static EMailAddressHandler eMailAddressHandler = null;

    /**
     * Synchronized, so that first calls made at the same time create only one instance.
     */
    public static synchronized EMailAddressHandler getInstance() {
        if (eMailAddressHandler == null) {
            eMailAddressHandler = new EMailAddressHandler();
        }
        return eMailAddressHandler;
    }

    private DataObject getEMailAddressDO(String module) throws Exception {
        return SyMUtil.getPersistence().get("EMailAddr", new Criteria(Column.getColumn("EMailAddr", "MODULE"), module, QueryConstants.EQUAL));
    }

    /** The module's addresses when mail is to go to them; null when none are set or mail is off. */
    public String getEMailAddress(String module) throws Exception {
        DataObject dobj = getEMailAddressDO(module);
        // No row for the module reads the same as mail turned off.
        if (dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("EMailAddr");
        // Only an explicit FALSE turns mail off, so a row whose SEND_MAIL is null still returns
        // its addresses.
        return Boolean.FALSE.equals(row.get("SEND_MAIL")) ? null : (String) row.get("EMAIL_ADDR");
    }

    /** Sets the module's addresses, with mail on. */
    public void addOrUpdateEMailAddress(String emailAddresses, String module) throws Exception {
        DataObject dobj = getEMailAddressDO(module);
        // With no row yet, the new row is added to the fetched empty DataObject and stored.
        // Otherwise the first row is overwritten, which also turns back on mail that had been
        // turned off.
        if (dobj.isEmpty()) {
            Row row = new Row("EMailAddr");
            row.set("MODULE", module);
            row.set("SEND_MAIL", Boolean.TRUE);
            row.set("EMAIL_ADDR", emailAddresses);
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);
        } else {
            Row row = dobj.getFirstRow("EMailAddr");
            row.set("SEND_MAIL", Boolean.TRUE);
            row.set("EMAIL_ADDR", emailAddresses);
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
    }

    /** A mail from the mail server's sender to the module's addresses (toAddress null when it has none). */
    public MailDetails getMailAddressDetails(String module) {
        MailSettingAPI mailSetting = ApiFactoryProvider.getMailSettingAPI();
        // When there are no mail settings or no sender details, the from address and display name
        // stay null instead of failing.
        Hashtable<String, String> sender = mailSetting == null ? null : mailSetting.getMailSenderDetails();
        String toAddress;
        try {
            toAddress = getEMailAddress(module);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to read the mail addresses of " + module, ex);
        }
        MailDetails details = new MailDetails(sender == null ? null : sender.get("mail.fromAddress"), toAddress);
        details.senderDisplayName = sender == null ? null : sender.get("mail.fromName");
        return details;
    }
}
