/*
 * Reports a Boolean status for a customer from whether a mail server is configured, with an
 * allowance under license type "T" that depends on the enrolled device count.
 */
package com.adventnet.sym.server.mdm.message;

import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MailServerMessageHandler implements MessageListener {
    public static Logger logger;

    static {
        MailServerMessageHandler.logger = Logger.getLogger("MDMLogger");
    }
    
    @Override
    public Boolean getMessageStatus(final Long customerId) {
        try {
            boolean mailServerConfigured = true;
            final boolean isMailServerConfigured = MDMEnrollmentUtil.isMailServerConfigured();
            // Without a mail server, a "T" license still reports true while fewer than five
            // devices are enrolled, so 4 devices gives true and 5 gives false; any other license
            // type gives false.
            if (!isMailServerConfigured) {
                if ("T".equals(LicenseProvider.getInstance().getLicenseType())) {
                    final int deviceCount = MDMEnrollmentUtil.getEnrolledDeviceCount(customerId);
                    mailServerConfigured = (deviceCount < 5);
                }
                else {
                    mailServerConfigured = false;
                }
            }
            return mailServerConfigured;
        }
        catch (final Exception ex) {
            // A failure reports true, the same result as a configured mail server.
            MailServerMessageHandler.logger.log(Level.SEVERE, "Exception while getting device count details ", ex);
            return Boolean.valueOf(true);
        }
    }
}
