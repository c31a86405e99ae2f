package com.me.mdm.server.alerts;

import com.adventnet.sym.server.inventory.alerts.InvAlertsUtil;
import com.me.devicemanagement.framework.server.alerts.AlertMailGeneratorUtil;

import java.net.URLDecoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends MDM alert mails: the subject and description are the customer's mail template of the alert
 * type (URL-encoded as InvAlertsUtil keeps them), their $name$ placeholders filled from the given
 * properties, and the mail goes to $user_emailid$ when it is set, else to the module's addresses of
 * the customer.
 */
public class MDMAlertMailGeneratorUtil extends AlertMailGeneratorUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    public MDMAlertMailGeneratorUtil() {
        super(LOGGER);
    }

    /** Whether the mail was sent; false, with a log line, when the alert type has no template or the mail fails. */
    public boolean sendMail(Long alertType, String module, Long customerId, Properties prop) {
        try {
            Properties subDescProp = InvAlertsUtil.getInstance().getCustomerKeyDescription(customerId, alertType);
            String subject = subDescProp.getProperty("subject");
            String description = subDescProp.getProperty("description");
            if (subject == null || description == null) {
                LOGGER.log(Level.WARNING, "No mail template for the alert type {0} of customer {1}; mail not sent", new Object[]{alertType, customerId});
                return false;
            }
            subject = expandedSubDescription(prop, URLDecoder.decode(subject, "UTF-8"));
            description = expandedSubDescription(prop, URLDecoder.decode(description, "UTF-8"));
            String toAddress = prop == null ? null : (String) prop.get("$user_emailid$");
            return sendAlertMail(customerId, subject, description, module, toAddress, null, null, null, new JSONObject());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while sending mail for alert type " + alertType, ex);
            return false;
        }
    }
}
