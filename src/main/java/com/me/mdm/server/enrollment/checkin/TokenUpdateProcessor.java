/*
 * Turns a queued TokenUpdate check-in into stored device state. processQueuedCommand reads the
 * request, customer, UDID and check-in plist, then decides from the device's current status
 * whether this check-in must manage it. addDevice creates the rows of an unknown UDID and
 * setStatus updates a known one. tieRequestToDevice and the request row then record the
 * enrollment, and storePushDetails saves the push token on every call. The resource id must exist
 * before the tie and the token are written, and listeners run last, only for a device that became
 * managed in this call.
 */
package com.me.mdm.server.enrollment.checkin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.adventnet.sym.server.mdm.core.DeviceEventType;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.util.MDMLicenseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handles a queued TokenUpdate check-in of an Apple device. The device's push details (Token, the
 * Base64 of its APNs device token; PushMagic; Topic) are kept encrypted as its notification token of
 * type 1 (NotificationDetails, ManagedDeviceNotification). The first TokenUpdate of an enrollment
 * request makes the device managed: its Resource (type 120) and ManagedDevice rows (the agent type
 * of the platform it checks in from: 8 a Mac, 1 the other Apple devices), its user (the request's
 * managed user, ManagedUserToDevice), the tie to the request (EnrollmentRequestToDevice) and the
 * request's status enrolled (3); the device listeners then hear of the managed device. When the
 * licence is full the device waits for a licence (MANAGED_STATUS 6) instead, and a device already
 * waiting keeps waiting.
 */
public class TokenUpdateProcessor implements CommandResponseProcessor.QueuedResponseProcessor {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** Notification type of Apple MDM pushes. */
    static final int APPLE_NOTIFICATION_TYPE = 1;

    static final int MOBILE_DEVICE_RESOURCE_TYPE = 120;

    /** ManagedDevice.AGENT_TYPE of Apple devices managed through the MDM protocol, and of Macs. */
    static final int IOS_AGENT_TYPE = 1;
    static final int MAC_AGENT_TYPE = 8;

    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        try {
            // The request id is read as a string and parsed, unlike CUSTOMER_ID, which is read as
            // a number.
            Long erid = Long.parseLong(params.getString("ENROLLMENT_REQUEST_ID"));
            Long customerId = params.getLong("CUSTOMER_ID");
            String udid = params.getString("UDID");
            JSONObject hashPlist = params.getJSONObject("hashPlist");
            // Without reqTime the current time is used; it becomes the device's REGISTERED_TIME.
            long reqTime = params.optLong("reqTime", System.currentTimeMillis());
            LOGGER.log(Level.INFO, "TokenUpdate of enrollment request {0}, customer {1}, udid {2}", new Object[]{erid, customerId, udid});

            DataObject requestDO = MDMUtil.getPersistence().get("DeviceEnrollmentRequest",
                    new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
            Row requestRow = requestDO.isEmpty() ? null : requestDO.getFirstRow("DeviceEnrollmentRequest");
            // The platform falls back to 1 when the request row or its PLATFORM_TYPE is missing.
            int platform = requestRow != null && requestRow.get("PLATFORM_TYPE") != null ? ((Number) requestRow.get("PLATFORM_TYPE")).intValue() : 1;
            // The agent type comes from the check-in's "platform" value, not from the request:
            // "macOS" gives 8, and any other or absent value gives 1.
            int agentType = "macOS".equals(params.optString("platform")) ? MAC_AGENT_TYPE : IOS_AGENT_TYPE;

            Long resourceId = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(udid);
            Integer currentStatus = resourceId == null ? null : ManagedDeviceHandler.getInstance().getManagedDeviceStatus(resourceId);
            // Unknown device (null) gives true; a device already MANAGED or AWAITING_FOR_LICENSE
            // gives false, so a repeated TokenUpdate only refreshes the request and the token, and
            // a waiting device is not checked against the licence again.
            boolean toBeManaged = currentStatus == null || (currentStatus != ManagedDeviceHandler.MANAGED && currentStatus != MDMLicenseUtil.AWAITING_FOR_LICENSE);
            int status = ManagedDeviceHandler.MANAGED;
            // The licence limit is checked only for a device about to be managed.
            if (toBeManaged && MDMEnrollmentUtil.isLicenseLimitReached(customerId)) {
                status = MDMLicenseUtil.AWAITING_FOR_LICENSE;
                LOGGER.log(Level.INFO, "Licence limit reached; device {0} waits for a licence", udid);
            }
            // When the licence is full this is false, so listeners never hear of a device that is
            // only waiting.
            boolean newlyManaged = toBeManaged && status == ManagedDeviceHandler.MANAGED;
            if (resourceId == null) {
                resourceId = addDevice(udid, customerId, platform, agentType, requestRow, reqTime, status);
            } else if (toBeManaged) {
                // A known device that is already managed or waiting keeps its row unchanged,
                // including its agent type and registered time.
                setStatus(resourceId, agentType, reqTime, status);
            }
            // Without a request row the device is still added, but with platform 1, no owner, no
            // user and no tie to a request.
            if (requestRow != null) {
                tieRequestToDevice(erid, resourceId);
                // Status 3 is set even when the device waits for a licence.
                requestRow.set("REQUEST_STATUS", 3);
                requestRow.set("UDID", udid);
                requestRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                requestDO.updateRow(requestRow);
                MDMUtil.getPersistence().update(requestDO);
            }
            // Push details are stored on every TokenUpdate, whatever the device's status.
            storePushDetails(resourceId, hashPlist);

            if (newlyManaged) {
                DeviceEvent deviceEvent = new DeviceEvent(resourceId, customerId);
                deviceEvent.udid = udid;
                deviceEvent.platformType = platform;
                deviceEvent.enrollmentRequestId = erid;
                ManagedDeviceHandler.getInstance().invokeDeviceListeners(deviceEvent, DeviceEventType.DEVICE_MANAGED);
                LOGGER.log(Level.INFO, "Device {0} ({1}) managed through enrollment request {2}", new Object[]{resourceId, udid, erid});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while processing the TokenUpdate check-in", ex);
            // Rethrown after logging, so the queue caller sees the failure.
            throw ex;
        }
        // Always null; the check-in has no reply.
        return null;
    }

    /**
     * Writes the Resource, ManagedDevice and optional user link in one DataObject with one add;
     * the later rows take the Resource row's RESOURCE_ID before anything is stored, and the id is
     * read back from the DataObject the add returns.
     */
    private static Long addDevice(String udid, Long customerId, int platform, int agentType, Row requestRow, long reqTime, int status) throws Exception {
        long now = System.currentTimeMillis();
        DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
        Row resource = new Row("Resource");
        resource.set("NAME", udid);
        resource.set("DOMAIN_NETBIOS_NAME", "MDM");
        resource.set("RESOURCE_TYPE", MOBILE_DEVICE_RESOURCE_TYPE);
        resource.set("CUSTOMER_ID", customerId);
        resource.set("DB_ADDED_TIME", now);
        resource.set("DB_UPDATED_TIME", now);
        dataObject.addRow(resource);
        Row device = new Row("ManagedDevice");
        device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
        device.set("UDID", udid);
        device.set("PLATFORM_TYPE", platform);
        device.set("AGENT_TYPE", agentType);
        device.set("MANAGED_STATUS", status);
        device.set("OWNED_BY", requestRow == null ? null : requestRow.get("OWNED_BY"));
        device.set("ADDED_TIME", now);
        device.set("REGISTERED_TIME", reqTime);
        dataObject.addRow(device);
        // The user link is made only when the request names a managed user.
        if (requestRow != null && requestRow.get("MANAGED_USER_ID") != null) {
            Row user = new Row("ManagedUserToDevice");
            user.set("MANAGED_DEVICE_ID", resource.get("RESOURCE_ID"));
            user.set("MANAGED_USER_ID", requestRow.get("MANAGED_USER_ID"));
            dataObject.addRow(user);
        }
        dataObject = MDMUtil.getPersistence().add(dataObject);
        // String.valueOf followed by Long.valueOf converts the stored id whatever its numeric
        // type.
        return Long.valueOf(String.valueOf(dataObject.getFirstValue("ManagedDevice", "RESOURCE_ID")));
    }

    private static void setStatus(Long resourceId, int agentType, long reqTime, int status) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        Row device = dataObject.getFirstRow("ManagedDevice");
        device.set("AGENT_TYPE", agentType);
        device.set("MANAGED_STATUS", status);
        // The registered time restarts at this check-in.
        device.set("REGISTERED_TIME", reqTime);
        dataObject.updateRow(device);
        MDMUtil.getPersistence().update(dataObject);
    }

    private static void tieRequestToDevice(Long erid, Long resourceId) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentRequestToDevice",
                new Criteria(Column.getColumn("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
        // Each request keeps one tie row: an existing row is pointed at this device, so a request
        // used again by another UDID loses its old tie.
        Row row = dataObject.isEmpty() ? new Row("EnrollmentRequestToDevice") : dataObject.getFirstRow("EnrollmentRequestToDevice");
        row.set("ENROLLMENT_REQUEST_ID", erid);
        row.set("MANAGED_DEVICE_ID", resourceId);
        row.set("DB_UPDATED_TIME", System.currentTimeMillis());
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        }
    }

    /** Keeps the device's push details of the check-in (Token, PushMagic, Topic) as its Apple notification token. */
    private static void storePushDetails(Long resourceId, JSONObject hashPlist) throws Exception {
        JSONObject push = new JSONObject();
        // Only these three keys are copied, each as a string; any other plist keys are dropped.
        for (String key : new String[]{"Token", "PushMagic", "Topic"}) {
            if (hashPlist.has(key)) {
                push.put(key, String.valueOf(hashPlist.get(key)));
            }
        }
        // Without a Token nothing is stored, and the device keeps the token it had.
        if (!push.has("Token")) {
            return;
        }
        // The three values are stored together as encrypted JSON text.
        storeNotificationToken(resourceId, APPLE_NOTIFICATION_TYPE, ApiFactoryProvider.getCryptoAPI().encrypt(push.toString()));
    }

    /** Keeps the device's notification token of that type (NotificationDetails through ManagedDeviceNotification), replacing the one it had. */
    public static void storeNotificationToken(Long resourceId, int notificationType, String encryptedToken) throws Exception {
        Criteria linkCri = new Criteria(Column.getColumn("ManagedDeviceNotification", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDeviceNotification", "NOTIFICATION_TYPE"), notificationType, QueryConstants.EQUAL));
        DataObject linkDO = MDMUtil.getPersistence().get("ManagedDeviceNotification", linkCri);
        // The existing link is found by device and notification type together.
        if (!linkDO.isEmpty()) {
            Object detailsId = linkDO.getFirstValue("ManagedDeviceNotification", "NOTIFICATION_DETAILS_ID");
            DataObject detailsDO = MDMUtil.getPersistence().get("NotificationDetails",
                    new Criteria(Column.getColumn("NotificationDetails", "NOTIFICATION_DETAILS_ID"), detailsId, QueryConstants.EQUAL));
            // Updating in place keeps the same details id, so the link stays valid.
            if (!detailsDO.isEmpty()) {
                Row details = detailsDO.getFirstRow("NotificationDetails");
                details.set("NOTIFICATION_TOKEN_ENCRYPTED", encryptedToken);
                detailsDO.updateRow(details);
                MDMUtil.getPersistence().update(detailsDO);
                return;
            }
            // A link whose details row is gone is deleted before a new pair is added, so the
            // device keeps one link per type.
            MDMUtil.getPersistence().delete(linkCri);
        }
        DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
        Row details = new Row("NotificationDetails");
        details.set("NOTIFICATION_TOKEN_ENCRYPTED", encryptedToken);
        dataObject.addRow(details);
        Row link = new Row("ManagedDeviceNotification");
        link.set("MANAGED_DEVICE_ID", resourceId);
        link.set("NOTIFICATION_TYPE", notificationType);
        // The link takes the details row's id before either row is stored; both are added in one
        // call.
        link.set("NOTIFICATION_DETAILS_ID", details.get("NOTIFICATION_DETAILS_ID"));
        dataObject.addRow(link);
        MDMUtil.getPersistence().add(dataObject);
    }
}
