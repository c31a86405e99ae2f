package com.me.mdm.server.license;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

/**
 * The MDM side of the product licence.
 */
public class MDMLicenseImpl {

    /** The MDM edition the licence names (for example "Professional" or "Security"); "" without one. */
    public String getCurrentProductEdition() {
        String edition = LicenseProvider.getInstance().getMDMLicenseAPI().getMDMLiceseEditionType();
        return edition == null ? "" : edition;
    }
}
