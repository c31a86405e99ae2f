/*
 * Turns a queue data type into a short platform label for the queue logs. The lookup keeps no
 * state, so the lazily made shared instance only spares callers from creating one.
 */
package com.adventnet.sym.server.mdm.queue;

/**
 * Helpers of the MDM data queues.
 */
public class MDMDataQueueUtil {

    private static MDMDataQueueUtil instance = null;

    /**
     * Synchronized so that callers racing on the first call still share one instance.
     */
    public static synchronized MDMDataQueueUtil getInstance() {
        if (instance == null) {
            instance = new MDMDataQueueUtil();
        }
        return instance;
    }

    /** The platform (or kind) of a queue data type (MDMQueueConstants), for the queue logs. */
    public String getPlatformNameForLogging(int queueDataType) {
        // Types that share a platform fall through to one label, so the Android command and
        // message queues both log as "Android". The case labels must be compile-time constants.
        switch (queueDataType) {
            case MDMQueueConstants.IOS_COMMAND_QUEUE_TYPE:
            case MDMQueueConstants.IOS_APP_CLIENT_MSG_QUEUE_TYPE:
            case MDMQueueConstants.IOS_APP_CLIENT_COMMAND_QUEUE_TYPE:
            case MDMQueueConstants.APPLE_CHECKIN_QUEUE_TYPE:
            case MDMQueueConstants.IOS_ENROLLMENT_WAKEUP_RETRY_QUEUE_TYPE:
            case MDMQueueConstants.IOS_DECLARATIVE_QUEUE_TYPE:
            case MDMQueueConstants.IOS_DEVICE_INFORMATION_WAKEUP_RETRY_QUEUE_TYPE:
                return "iOS";
            // Mac-only commands get their own label, apart from the Apple types above, which all
            // log as "iOS", check-in and declarative ones included.
            case MDMQueueConstants.MAC_ONLY_COMMAND_QUEUE_TYPE:
                return "macOS";
            case MDMQueueConstants.ANDROID_COMMAND_QUEUE_TYPE:
            case MDMQueueConstants.ANDROID_MSG_QUEUE_TYPE:
                return "Android";
            case MDMQueueConstants.SAFE_COMMAND_QUEUE_TYPE:
            case MDMQueueConstants.SAFE_MSG_QUEUE_TYPE:
                return "SAFE";
            case MDMQueueConstants.WINDOWS_PHONE_COMMAND_QUEUE_TYPE:
            case MDMQueueConstants.WINDOWS_APP_CLIENT_MSG_QUEUE_TYPE:
            case MDMQueueConstants.WINDOWS_APP_CLIENT_COMMAND_QUEUE_TYPE:
                return "Windows";
            case MDMQueueConstants.NATIVE_COMMAND_QUEUE_TYPE:
            case MDMQueueConstants.NATIVE_MSG_QUEUE_TYPE:
                return "Native";
            case MDMQueueConstants.ADMIN_COMMAND_QUEUE_TYPE:
            case MDMQueueConstants.ADMIN_MSG_QUEUE_TYPE:
                return "Admin";
            case MDMQueueConstants.CHROME_INSERVER_CLIENT_COMMAND_QUEUE_TYPE:
            case MDMQueueConstants.CHROME_INSERVER_CLIENT_MSG_QUEUE_TYPE:
                return "Chrome";
            case MDMQueueConstants.ASYNC_QUEUE_ACTIONS:
                return "AsyncAction";
            default:
                // A type that matches no case is logged as its own decimal number, so the result
                // is never null.
                return String.valueOf(queueDataType);
        }
    }
}
