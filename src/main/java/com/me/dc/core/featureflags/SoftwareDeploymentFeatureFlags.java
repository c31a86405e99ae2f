package com.me.dc.core.featureflags;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

/**
 * Software deployment features that the product and licence allow.
 */
public class SoftwareDeploymentFeatureFlags {

    /**
     * The self service portal, which the Professional and tools Standard licences and the ACP and
     * DCP products leave out (as LicenseOpUtil hides its agent menu there).
     */
    public static Boolean isSSPAllowed() {
        LicenseAPI licence = LicenseProvider.getGeneralLicenseAPI();
        boolean editionWithoutSSP = licence.isProfessionalEdition() || licence.isToolsStandardEdition();
        return !editionWithoutSSP && !CustomerInfoUtil.isACPProduct() && !CustomerInfoUtil.isDCPProduct();
    }
}
