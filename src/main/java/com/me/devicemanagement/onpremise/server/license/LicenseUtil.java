package com.me.devicemanagement.onpremise.server.license;

import com.me.devicemanagement.framework.server.license.DCLicenseAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The on-premise server's view of the installed licence, read through LicenseProvider: the
 * endpoints under management, the licence details written to server_info.props, and its expiry
 * (SyM parameters LICENSE_EXPIRED and LICENSE_EXPIRY_DAYS, the days left, which the expiry message
 * shows). Without a licence the licence library reads, the licence counts as expired.
 */
public class LicenseUtil {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");

    /** Computers, servers and mobile devices under management. */
    public static int getManagedEndpoints() {
        DCLicenseAPI dcLicenseAPI = LicenseProvider.getInstance().getDCLicenseAPI();
        return dcLicenseAPI.getManagedComputersCount() + dcLicenseAPI.getManagedServersCount() + dcLicenseAPI.getManagedMobileDevicesCount();
    }

    /** The licence's type, edition, category and expiry; what the licence does not give is left out. */
    public static Map getLicenseProps() {
        LicenseProvider provider = LicenseProvider.getInstance();
        Map<String, String> props = new HashMap<String, String>();
        putIfSet(props, "LICENSE_TYPE", provider.getLicenseType());
        putIfSet(props, "PRODUCT_TYPE", provider.getProductType());
        putIfSet(props, "PRODUCT_CATEGORY", provider.getProductCategoryString());
        putIfSet(props, "LICENSE_EXPIRY_DATE", provider.getProductExpiryDate());
        return props;
    }

    private static void putIfSet(Map<String, String> props, String key, String value) {
        if (value != null) {
            props.put(key, value);
        }
    }

    /** Records whether the licence has expired. */
    public static void checkLicenseExpireDate() {
        boolean expired = LicenseProvider.getInstance().getEvaluationDays() < 0;
        SyMUtil.updateSyMParameter("LICENSE_EXPIRED", String.valueOf(expired));
        LOGGER.log(Level.INFO, "Licence expired: {0}", expired);
    }

    /** Records the days left for the expiry message where the licence needs one, and drops them otherwise. */
    public static void addOrUpdateLicenseExpiryMsgDetails() {
        LicenseProvider provider = LicenseProvider.getInstance();
        String expiry = provider.getProductExpiryDate();
        if (expiry != null && !"never".equalsIgnoreCase(expiry) && provider.isLicenseExpiryMsgRequired()) {
            SyMUtil.updateSyMParameter("LICENSE_EXPIRY_DAYS", String.valueOf(provider.getEvaluationDays()));
        } else {
            SyMUtil.deleteSyMParameter("LICENSE_EXPIRY_DAYS");
        }
    }
}
