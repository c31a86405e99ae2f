package com.me.edr.core.license.arw;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The Anti-Ransomware add-on as the installed licence gives it: its "ARW" component.
 */
public class EDRARWLicenseUtil {

    private static EDRARWLicenseUtil instance;

    public static synchronized EDRARWLicenseUtil getInstance() {
        if (instance == null) {
            instance = new EDRARWLicenseUtil();
        }
        return instance;
    }

    /** Whether the installed licence holds the Anti-Ransomware component. */
    public boolean isArwLicensedCustomer() {
        return LicenseProvider.getInstance().getModuleProperties("ARW") != null;
    }

    /** "isArwLicensed" and, when licensed, the component's properties as the licence gives them. */
    public Map<String, Object> getArwLicenseDetails() {
        Map<String, Object> details = new HashMap<>();
        Properties arw = LicenseProvider.getInstance().getModuleProperties("ARW");
        details.put("isArwLicensed", arw != null);
        if (arw != null) {
            for (String key : arw.stringPropertyNames()) {
                details.put(key, arw.getProperty(key));
            }
        }
        return details;
    }
}
