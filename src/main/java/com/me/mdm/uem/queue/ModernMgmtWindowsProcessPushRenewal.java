package com.me.mdm.uem.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;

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
            storeChannelUri(resourceID, properties.optString("NOTIFICATION_TOKEN_ENCRYPTED", null));
            logger.log(Level.INFO, "Push channel renewed for the Windows device {0}", resourceID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while renewing the push channel of the Windows device " + udid, e);
        }
    }

    private void storeChannelUri(Long resourceID, String channelUri) throws Exception {
        Criteria linkCri = new Criteria(Column.getColumn("ManagedDeviceNotification", "MANAGED_DEVICE_ID"), resourceID, 0)
                .and(new Criteria(Column.getColumn("ManagedDeviceNotification", "NOTIFICATION_TYPE"), WINDOWS_NOTIFICATION_TYPE, 0));
        DataObject linkDO = MDMUtil.getPersistence().get("ManagedDeviceNotification", linkCri);
        if (!linkDO.isEmpty()) {
            Object detailsId = linkDO.getFirstValue("ManagedDeviceNotification", "NOTIFICATION_DETAILS_ID");
            DataObject detailsDO = MDMUtil.getPersistence().get("NotificationDetails",
                    new Criteria(Column.getColumn("NotificationDetails", "NOTIFICATION_DETAILS_ID"), detailsId, 0));
            if (!detailsDO.isEmpty()) {
                Row details = detailsDO.getFirstRow("NotificationDetails");
                details.set("NOTIFICATION_TOKEN_ENCRYPTED", channelUri);
                detailsDO.updateRow(details);
                MDMUtil.getPersistence().update(detailsDO);
                return;
            }
            MDMUtil.getPersistence().delete(linkCri);
        }
        DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
        Row details = new Row("NotificationDetails");
        details.set("NOTIFICATION_TOKEN_ENCRYPTED", channelUri);
        dataObject.addRow(details);
        Row link = new Row("ManagedDeviceNotification");
        link.set("MANAGED_DEVICE_ID", resourceID);
        link.set("NOTIFICATION_TYPE", WINDOWS_NOTIFICATION_TYPE);
        link.set("NOTIFICATION_DETAILS_ID", details.get("NOTIFICATION_DETAILS_ID"));
        dataObject.addRow(link);
        MDMUtil.getPersistence().add(dataObject);
    }

    @Override
    public JSONObject toJSON() {
        return properties;
    }
}
