package com.me.mdm.uem.queue;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.mdm.server.enrollment.checkin.TokenUpdateProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Queue operation that keeps the renewed push channel URI of a Windows device (UDID) as the
 * device's Windows notification token (ManagedDeviceNotification and NotificationDetails). A
 * channel URI that failed validation reaches here as a missing key and clears the stored token.
 */
public class ModernMgmtWindowsProcessPushRenewal implements ModernMgmtOperationData {

    /** Notification type of a Windows device's push channel (the MDM platform type of Windows). */
    static final int WINDOWS_NOTIFICATION_TYPE = 3;

    private final JSONObject properties;
    private final Logger logger = Logger.getLogger("MDMModernMgmtLogger");

    public ModernMgmtWindowsProcessPushRenewal(JSONObject properties) {
        this.properties = properties;
    }

    @Override
    public void processData() {
        String udid = properties.optString("UDID", null);
        try {
            Long resourceID = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(udid);
            if (resourceID == null) {
                logger.log(Level.INFO, "No managed device for UDID {0}; push channel renewal skipped", udid);
                return;
            }
            TokenUpdateProcessor.storeNotificationToken(resourceID, WINDOWS_NOTIFICATION_TYPE, properties.optString("NOTIFICATION_TOKEN_ENCRYPTED", null));
            logger.log(Level.INFO, "Push channel renewed for the Windows device {0}", resourceID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while renewing the push channel of the Windows device " + udid, e);
        }
    }

    @Override
    public JSONObject toJSON() {
        return properties;
    }
}
