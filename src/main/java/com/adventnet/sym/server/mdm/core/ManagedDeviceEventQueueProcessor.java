/*
 * Defers device lifecycle events to listener classes by way of a named queue.
 * queueManagedDeviceEvent flattens a DeviceEvent, the target listener class and the event type
 * into JSON and posts it. processQueueData rebuilds the event from that JSON, maps the event type
 * to a handler method name with getMethodForEvent, and calls that method by reflection on a fresh
 * listener instance. Listeners implement the default no-op handlers they need, so both sides
 * depend on the JSON keys and the method names staying in step.
 */
package com.adventnet.sym.server.mdm.core;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface ManagedDeviceEventQueueProcessor
{
    /**
     * Null identifiers are left out of the JSON rather than written as null, so the reader's has()
     * checks decide which DeviceEvent fields get set.
     */
    static void queueManagedDeviceEvent(Class<? extends ManagedDeviceListener> className, DeviceEventType deviceEventType, DeviceEvent deviceEvent) throws Exception
    {
        JSONObject queueJson = new JSONObject();
        if(deviceEvent.resourceID != null)
            queueJson.put("RESOURCE_ID", deviceEvent.resourceID);
        if(deviceEvent.customerID != null)
            queueJson.put("CUSTOMER_ID", deviceEvent.customerID);
        if(deviceEvent.udid != null)
            queueJson.put("UDID", deviceEvent.udid);
        queueJson.put("PLATFORM_TYPE", deviceEvent.platformType);
        if(deviceEvent.enrollmentRequestId != null)
            queueJson.put("ENROLLMENT_REQUEST_ID", deviceEvent.enrollmentRequestId);
        // A missing resource JSON is stored as an empty string, which processQueueData skips, so a
        // null resourceJSON comes back as null.
        queueJson.put("RESOURCE_JSON", deviceEvent.resourceJSON == null ? "" : deviceEvent.resourceJSON.toString());
        queueJson.put("CLASS_NAME", className.getName());
        queueJson.put("DEVICE_EVENT_TYPE", deviceEventType.getType());
        long postTime = MDMUtil.getCurrentTimeInMillis();
        // The file name joins customer, resource and post time; for customer 1, resource 42 and
        // time 5000 it is "1-42-5000.txt". A null ID is concatenated as the text "null".
        String qFileName = deviceEvent.customerID+"-"+deviceEvent.resourceID+"-"+postTime+".txt";
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = qFileName;
        queueData.postTime= postTime;
        queueData.queueData = queueJson.toString();
        queueData.customerID = deviceEvent.customerID;
        queueData.queueDataType= 404;
        Map<String, Object> queueExtensionTableData = new HashMap<>();
        queueExtensionTableData.put("CUSTOMER_ID", deviceEvent.customerID);
        queueExtensionTableData.put("RESOURCE_ID", deviceEvent.resourceID);
        queueData.queueExtnTableData = queueExtensionTableData;
        DCQueue queue = DCQueueHandler.getQueue("device-event-listener-data");
        queue.addToQueue(queueData);
    }

    static void processQueueData(DCQueueData queueData) {
        String queueDataStr = (String) queueData.queueData;
        JSONObject queueDataJson = new JSONObject(queueDataStr);
        DeviceEvent deviceEvent = new DeviceEvent();
        if(queueDataJson.has("RESOURCE_ID"))
            deviceEvent.resourceID = queueDataJson.getLong("RESOURCE_ID");
        if(queueDataJson.has("CUSTOMER_ID"))
            deviceEvent.customerID = queueDataJson.getLong("CUSTOMER_ID");
        if(queueDataJson.has("UDID"))
            deviceEvent.udid = queueDataJson.getString("UDID");
        if(queueDataJson.has("PLATFORM_TYPE"))
            deviceEvent.platformType = queueDataJson.getInt("PLATFORM_TYPE");
        if(queueDataJson.has("ENROLLMENT_REQUEST_ID"))
            deviceEvent.enrollmentRequestId = queueDataJson.getLong("ENROLLMENT_REQUEST_ID");
        if(queueDataJson.has("RESOURCE_JSON")) {
            String resourceJson = (String) queueDataJson.get("RESOURCE_JSON");
            if (resourceJson != null && !resourceJson.isEmpty()) {
                deviceEvent.resourceJSON = new JSONObject(resourceJson);
            }
        }
        // CLASS_NAME and DEVICE_EVENT_TYPE are always written by queueManagedDeviceEvent, so they
        // are read without has() checks; data lacking them throws here, before the try block.
        String className = (String) queueDataJson.get("CLASS_NAME");
        int deviceEventType = queueDataJson.getInt("DEVICE_EVENT_TYPE");
        try {
            // An event type that getMethodForEvent does not map yields null, and the lookup below
            // then fails inside the try and is only logged.
            String methodForEvent = getMethodForEvent(DeviceEventType.fromValue(deviceEventType));
            Class<?>[] paramClasses = new Class[1];
            paramClasses[0] = deviceEvent.getClass();
            Object[] params = new Object[1];
            params[0] = deviceEvent;
            Class<? extends ManagedDeviceListener> apiClass = Class.forName(className).asSubclass(ManagedDeviceListener.class);
            // getDeclaredMethod finds only a method the listener class declares itself with a
            // DeviceEvent parameter; if it merely inherits the interface default, the lookup
            // throws and the event is logged, not processed.
            Method method = apiClass.getDeclaredMethod(methodForEvent, paramClasses);
            // Each event is handled on a new instance made through the no-argument constructor, so
            // listener classes need one and keep no state between events.
            method.invoke(apiClass.getDeclaredConstructor().newInstance(), params);
        }
        catch (Exception e) {
            // Every failure, from an unknown class name through a listener throwing during invoke,
            // ends here; nothing is rethrown or requeued.
            Logger.getLogger("MDMEnrollment").log(Level.SEVERE, "Exception while asynchronously processing device event: ", e);
        }
    }

    /**
     * The no-op defaults let a listener implement only the events it cares about; their names must
     * match the strings returned by getMethodForEvent.
     */
    default void processDevicePreRegisterAsynchronously(DeviceEvent deviceEvent) {
    }

    default void processDeviceRegisteredAsynchronously(DeviceEvent deviceEvent) {
    }

    default void processDeviceManagedAsynchronously(DeviceEvent deviceEvent) {
    }

    default void processDevicePreDeleteAsynchronously(DeviceEvent deviceEvent) {
    }

    default void processDeviceDeletedAsynchronously(DeviceEvent deviceEvent) {
    }

    default void processDeviceUnmanagedAsynchronously(DeviceEvent deviceEvent) {
    }

    default void processDeviceDetailChangedAsynchronously(DeviceEvent deviceEvent) {
    }

    default void processDeviceDeprovisionedAsynchronously(DeviceEvent deviceEvent) {
    }

    default void processDevicePreUserAssignedAsynchronously(DeviceEvent userAssignedEvent) {
    }

    default void processUserAssignedAsynchronously(DeviceEvent userAssignedEvent) {
    }

    default void processDevicePostScanAsynchronously(DeviceEvent deviceEvent) {
    }

    /**
     * Maps each event type to the handler name that processQueueData looks up by reflection, so
     * renaming a handler needs the matching string changed here.
     */
    static String getMethodForEvent(DeviceEventType deviceEventType) {
        switch (deviceEventType) {
            case DEVICE_PRE_REGISTER:
                return "processDevicePreRegisterAsynchronously";
            case DEVICE_REGISTERED:
                return "processDeviceRegisteredAsynchronously";
            case DEVICE_MANAGED:
                return "processDeviceManagedAsynchronously";
            case DEVICE_PRE_DELETE:
                return "processDevicePreDeleteAsynchronously";
            case DEVICE_DELETED:
                return "processDeviceDeletedAsynchronously";
            case DEVICE_UNMANAGED:
                return "processDeviceUnmanagedAsynchronously";
            case DEVICE_DETAILS_CHANGED:
                return "processDeviceDetailChangedAsynchronously";
            case DEVICE_DEPROVISIONED:
                return "processDeviceDeprovisionedAsynchronously";
            case DEVICE_PRE_USER_ASSIGNED:
                return "processDevicePreUserAssignedAsynchronously";
            case DEVICE_USER_ASSIGNED:
                return "processUserAssignedAsynchronously";
            case DEVICE_POST_SCAN:
                return "processDevicePostScanAsynchronously";
        }
        // Reached for any event type without a case above; callers receive null instead of an
        // exception.
        return null;
    }
}
