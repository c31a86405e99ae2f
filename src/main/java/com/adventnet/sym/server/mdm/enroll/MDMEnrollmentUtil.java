package com.adventnet.sym.server.mdm.enroll;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enrollment helpers: the server address devices enroll against and the mobile licence limit.
 */
public class MDMEnrollmentUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** The https base address of this server, as devices reach it. */
    public static String getServerBaseURL() throws Exception {
        return MDMApiFactoryProvider.getMDMUtilAPI().getHttpsServerBaseUrl();
    }

    /** Whether a mail server is set up to send enrollment and alert mails. */
    public static boolean isMailServerConfigured() {
        return ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
    }

    /** Managed devices of the customer, or of every customer when customerId is null. */
    public static int getEnrolledDeviceCount(Long customerId) {
        if (customerId == null) {
            return ManagedDeviceHandler.getInstance().getManagedDeviceCount();
        }
        return ManagedDeviceHandler.getInstance().getManagedDeviceCountForCustomer(customerId);
    }

    /**
     * True when no more devices may be enrolled: the licence (or its mobile count) cannot be read, or
     * the managed devices already fill it. An "unlimited" licence never reaches its limit.
     */
    public static boolean isLicenseLimitReached(Long customerId) {
        String licensed;
        try {
            licensed = LicenseProvider.getInstance().getNoOfMobileDevicesManaged();
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "mobile device count of the licence cannot be read", e);
            return true;
        }
        if (licensed == null || licensed.trim().isEmpty()) {
            return true;
        }
        if (licensed.equalsIgnoreCase("unlimited")) {
            return false;
        }
        try {
            return ManagedDeviceHandler.getInstance().getManagedDeviceCount() >= Integer.parseInt(licensed.trim());
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "mobile device count of the licence is not a number: {0}", licensed);
            return true;
        }
    }

    /** The list's values joined with ";", or null for a null or empty list. */
    public static String getSemiColanSeperatedString(List list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (Object value : list) {
            if (joined.length() > 0) {
                joined.append(";");
            }
            joined.append(value);
        }
        return joined.toString();
    }
}
