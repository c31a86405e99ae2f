/*
 * Shared-device string keys for sign-in and sign-out timestamps.
 */
package com.adventnet.sym.server.mdm.shareddevice;

public class SharedDeviceUserConstants {
    public static final String SIGN_IN_TIMESTAMP = "SignInTimeStamp";
    public static final String SIGN_OUT_TIMESTAMP = "SignOutTimeStamp";

    /**
     * Field names used in shared-device messages.
     */
    public static class MessageField {
        public static final String IS_SHARED_DEVICE = "IsSharedDevice";
    }
}
