package com.me.mdm.server.drp;

/**
 * The registration side of the mobile platforms: which PLATFORM_TYPE (ManagedDevice,
 * DeviceEnrollmentRequest) a platform named in a request stands for.
 */
public class MDMRegistrationHandler {

    public static final int IOS_PLATFORM = 1;
    public static final int ANDROID_PLATFORM = 2;
    public static final int WINDOWS_PLATFORM = 3;
    public static final int CHROME_PLATFORM = 4;

    /**
     * The PLATFORM_TYPE of the platform name (ios or apple, android, windows, chrome; any case) or of the number
     * itself; -1 for anything else, which matches no device or request.
     */
    public static int getPlatformConstant(String platform) {
        if (platform == null) {
            return -1;
        }
        switch (platform.trim().toLowerCase()) {
            case "ios":
            case "apple":
                return IOS_PLATFORM;
            case "android":
                return ANDROID_PLATFORM;
            case "windows":
                return WINDOWS_PLATFORM;
            case "chrome":
                return CHROME_PLATFORM;
            default:
                try {
                    return Integer.parseInt(platform.trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
        }
    }
}
