package com.me.ems.onpremise.security.securegatewayserver.core;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.EmailInformation;

import java.util.regex.Pattern;

/**
 * Who is mailed about the Secure Gateway Server's state, and whether the mail goes out: the module's row of the
 * alert mail addresses (EMailAddr, MODULE SecureGatewayServer: SEND_MAIL and the comma separated EMAIL_ADDR).
 */
public class SecureGatewayServerEmailNotificationUtils {

    public static final String MODULE = "SecureGatewayServer";

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /** Whether the text is one or more e-mail addresses separated by commas (spaces around them allowed). */
    public static boolean isValidCommaSeparatedEmailAddresses(String emailAddresses) {
        if (emailAddresses == null || emailAddresses.trim().isEmpty()) {
            return false;
        }
        for (String address : emailAddresses.split(",", -1)) {
            if (!EMAIL.matcher(address.trim()).matches()) {
                return false;
            }
        }
        return true;
    }

    private static Row getEmailRow() throws DataAccessException {
        try {
            DataObject dobj = SyMUtil.getEmailAddDO(MODULE);
            return dobj == null || dobj.isEmpty() ? null : dobj.getFirstRow("EMailAddr");
        } catch (DataAccessException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DataAccessException("Unable to read the gateway's mail addresses", ex);
        }
    }

    /** Sets the addresses and whether mail goes to them. */
    public static void addOrUpdateEmailAddr(Boolean enableEmailNotification, String emailAddresses) throws DataAccessException {
        try {
            SyMUtil.addOrUpdateEmailAddr(MODULE, enableEmailNotification, emailAddresses);
        } catch (DataAccessException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DataAccessException("Unable to save the gateway's mail addresses", ex);
        }
    }

    /** Turns the mail on or off, keeping the addresses. */
    public static void enableEmailNotification(Boolean enableEmailNotification) throws DataAccessException {
        Row row = getEmailRow();
        addOrUpdateEmailAddr(enableEmailNotification, row == null ? null : (String) row.get("EMAIL_ADDR"));
    }

    /** Whether mail goes out: false while no addresses are set. */
    public static Boolean isEmailNotificationEnabled() throws DataAccessException {
        Row row = getEmailRow();
        return row != null && Boolean.TRUE.equals(row.get("SEND_MAIL"));
    }

    /** Whether mail goes out and to whom (no addresses while none are set). */
    public static EmailInformation getSGSEmailNotficationInformation() throws DataAccessException {
        Row row = getEmailRow();
        EmailInformation emailInformation = new EmailInformation();
        emailInformation.setEnableEmailNotification(row != null && Boolean.TRUE.equals(row.get("SEND_MAIL")));
        emailInformation.setEmailAddresses(row == null ? null : (String) row.get("EMAIL_ADDR"));
        return emailInformation;
    }
}
