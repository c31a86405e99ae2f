/*
 * Handles push-channel renewal alerts. The alert data is URL-path-escaped, checked against the WNS
 * URL pattern, and queued with the device UDID for background processing of the renewed
 * notification channel. Empty data queues nothing.
 */
package com.me.mdm.agent.handlers.windows;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.server.windows.notification.WpDeviceChannelUri;
import com.me.mdm.uem.queue.ModernMgmtQueueOperation;
import com.me.mdm.uem.queue.ModernMgmtWindowsProcessPushRenewal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsPushChannelRenewalAlertProcessor implements ProcessAlertResponse {
    private Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    
    @Override
    public void handleAlert(WindowsSyncMLAlert windowsSyncMLAlert) {
         logger.log(Level.INFO, "Processing Renewal Notification for windows Device UDID : {0}", windowsSyncMLAlert.getDeviceUDID());
            try {                
                // Escaping happens before both the emptiness check and the pattern check, so
                // validation runs on the escaped form.
                String channelURI =    SecurityUtil.escapeURLPath(windowsSyncMLAlert.getAlertItemData());
                if (!MDMStringUtils.isEmpty(channelURI)) {
                    JSONObject properties = new JSONObject();
                    // An invalid channel URI is stored as null
                    if (!WpDeviceChannelUri.isValidWNSURL(channelURI)) {
                        logger.log(Level.INFO, "WNS URL Doesn't match the Regex Pattern for UDID {0}", windowsSyncMLAlert.getDeviceUDID());
                        channelURI=null;
                    }
                    // A rejected URI is still queued, as a null token, together with the UDID, so
                    // the renewal job runs for the device even when the new channel is unusable.
                    properties.put("NOTIFICATION_TOKEN_ENCRYPTED", channelURI);
                    properties.put("UDID", windowsSyncMLAlert.getDeviceUDID());
                    new ModernMgmtQueueOperation(6, new ModernMgmtWindowsProcessPushRenewal(properties)).addToModernMgmtOperationQueue();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception at Occurred while Handling AlertResponse for WindowsPushChannelRenewal",e);
            }
    }
}
