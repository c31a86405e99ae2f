package com.me.mdm.server.security.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The secret fields of a profile's payloads. A secret that differs per device is not written into the
 * profile: the payload holds a placeholder naming where the secret is kept, and each device's copy of the
 * payload gets the device's own secret when it is sent. An ACME payload's client identifier is the
 * placeholder %acme_client_identifier_&lt;ACME config id&gt;%, replaced by the identifier generated for the device
 * (ScepDevicePassword.CHALLENGE_PASSWORD of the ACME config and the device).
 */
public class PayloadSecretFieldsHandler {

    private static final Logger LOGGER = Logger.getLogger("MdmCertificateIntegLogger");

    private static final Pattern ACME_CLIENT_IDENTIFIER = Pattern.compile("%acme_client_identifier_(\\d+)%");

    private static PayloadSecretFieldsHandler handler = null;

    public static synchronized PayloadSecretFieldsHandler getInstance() {
        if (handler == null) {
            handler = new PayloadSecretFieldsHandler();
        }
        return handler;
    }

    /** The placeholder the ACME config's payload holds for the client identifier of each device. */
    public String constructPayloadAcmeClientIdentifier(Long acmeConfigId) {
        return "%acme_client_identifier_" + acmeConfigId + "%";
    }

    /**
     * The payload content with each secret placeholder replaced by the device's secret. A placeholder the
     * device has no secret for is left as it is, and logged.
     */
    public String replaceAllPayloadSecrets(String payloadContent, Long customerID, Long resourceID) {
        if (payloadContent == null) {
            return null;
        }
        Matcher matcher = ACME_CLIENT_IDENTIFIER.matcher(payloadContent);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            String secret = getAcmeClientIdentifier(Long.valueOf(matcher.group(1)), resourceID);
            if (secret == null) {
                LOGGER.log(Level.WARNING, "No ACME client identifier of config {0} for device {1} of customer {2}", new Object[]{matcher.group(1), resourceID, customerID});
                secret = matcher.group();
            }
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(secret));
        }
        matcher.appendTail(replaced);
        return replaced.toString();
    }

    private String getAcmeClientIdentifier(Long acmeConfigId, Long resourceID) {
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("ScepDevicePassword",
                    new Criteria(Column.getColumn("ScepDevicePassword", "SCEP_ID"), acmeConfigId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("ScepDevicePassword", "DEVICE_ID"), resourceID, QueryConstants.EQUAL)));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ScepDevicePassword");
                return (String) row.get("CHALLENGE_PASSWORD");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the ACME client identifier of config " + acmeConfigId + " for device " + resourceID, ex);
        }
        return null;
    }
}
