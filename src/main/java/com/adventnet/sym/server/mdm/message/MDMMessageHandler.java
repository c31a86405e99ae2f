package com.adventnet.sym.server.mdm.message;

import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Switches the MDM console messages of a customer on or off as their condition now holds: the
 * licence-limit message while no more devices may be enrolled (LicenseMessageHandler), the no-device message while the
 * customer has no managed device. Any other message is switched on, its caller having found its
 * condition.
 */
public class MDMMessageHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static MDMMessageHandler handler = null;

    public static synchronized MDMMessageHandler getInstance() {
        if (handler == null) {
            handler = new MDMMessageHandler();
        }
        return handler;
    }

    public void messageAction(String messageName, Long customerId) {
        boolean show;
        switch (messageName) {
            case "LICENSE_LIMIT_REACHED":
                show = !new LicenseMessageHandler().getMessageStatus(customerId);
                break;
            case "NO_DEVICE_ENROLLED":
                show = MDMEnrollmentUtil.getEnrolledDeviceCount(customerId) == 0;
                break;
            default:
                show = true;
        }
        LOGGER.log(Level.FINE, "Message {0} of customer {1} shown: {2}", new Object[]{messageName, customerId, show});
        if (show) {
            MessageProvider.getInstance().unhideMessage(messageName, customerId);
        } else {
            MessageProvider.getInstance().hideMessage(messageName, customerId);
        }
    }
}
