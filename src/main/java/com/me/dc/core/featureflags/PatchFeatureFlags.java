package com.me.dc.core.featureflags;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

/**
 * Patch features that the product and edition allow. The Professional edition of the vulnerability
 * product leaves out the patch features (as VMPLicenseHandler disables their schedulers on a
 * migration to it). A flag whose rule the licence does not tell stays off.
 */
public class PatchFeatureFlags {

    public static PatchFeatureFlags getInstance() {
        return new PatchFeatureFlags();
    }

    /**
     * The vulnerability product under a Professional licence.
     */
    public boolean isVMPProfessional() {
        String category = LicenseProvider.getInstance().getProductCategoryString();
        return CustomerInfoUtil.isVMPProduct() && "Professional".equalsIgnoreCase(category);
    }

    /**
     * Requests for patch features are refused under the vulnerability product's Professional licence.
     */
    public boolean denyRequestForVMPProfessionalEdition() {
        return isVMPProfessional();
    }

    /**
     * Download windows are refused under a Professional licence.
     */
    public boolean isDownloadWindowAllowed() {
        return !LicenseProvider.getInstance().isProfessionalEdition();
    }

    /**
     * No licence rule allows definition updates, so they stay off.
     */
    public boolean isDefinitionUpdateAllowed() {
        return false;
    }

    /**
     * Test groups are left out under a Professional licence (as the custom group usage view leaves
     * them out there).
     */
    public boolean isTestGroupAllowed() {
        return !LicenseProvider.getInstance().isProfessionalEdition();
    }

    /**
     * BIOS updates, and so their credentials, apply only outside the Professional licence (as
     * PatchBIOSUtils.checkBIOSApplicableOrNot holds).
     */
    public boolean isBIOSCredentialAllowed() {
        return !LicenseProvider.getInstance().isProfessionalEdition();
    }

    /**
     * Requests for these patch features are refused under the patch product's Professional licence.
     */
    public boolean denyRequestForPMPProfessionalEdition() {
        String category = LicenseProvider.getInstance().getProductCategoryString();
        return CustomerInfoUtil.isPMPProduct() && "Professional".equalsIgnoreCase(category);
    }

    /**
     * Download windows are not saved on the MSP edition.
     */
    public boolean downloadWindowNotForMSP() {
        return CustomerInfoUtil.getInstance().isMSP();
    }
}
