package com.me.dc.core.featureflags;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

/**
 * Patch features that the product and edition allow. The Professional edition of the vulnerability
 * product leaves out the patch features (as VMPLicenseHandler disables their schedulers on a
 * migration to it). A message whose rule the tree does not tell is shown.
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
     * Definition updates (update id 4) are left out under a Professional licence (as
     * PatchDBHandler strips id 4 from the Windows selection there).
     */
    public boolean isDefinitionUpdateAllowed() {
        return !LicenseProvider.getInstance().isProfessionalEdition();
    }

    /**
     * Anti-virus definition updates, the same update id 4, follow the definition update rule.
     */
    public boolean isAntiVirusAllowed() {
        return isDefinitionUpdateAllowed();
    }

    /**
     * The anti-virus definition message follows the definition update rule.
     */
    public boolean isAVDefMsgAllowed() {
        return isDefinitionUpdateAllowed();
    }

    /**
     * No edition or licence rule holds back the Oracle Linux feature message, so it is allowed.
     */
    public boolean isOracleFeatureMsgNotAllowed() {
        return false;
    }

    /**
     * No edition or licence rule holds back the Pardus feature message, so it is allowed.
     */
    public boolean isPardusFeatureMsgNotAllowed() {
        return false;
    }

    /**
     * No edition or licence rule holds back the Mac Active Directory message, so it is allowed.
     */
    public boolean isMacADMsgNotAllowed() {
        return false;
    }

    /**
     * Quick updates are skipped under a Professional licence (as CRSMetaDataListener skips the
     * quick updates task there).
     */
    public boolean isQuickUpdateAllowed() {
        return !LicenseProvider.getInstance().isProfessionalEdition();
    }

    /**
     * Windows driver updates are forced off under a Professional licence (as PatchDBHandler does).
     */
    public boolean isWindowsDRIVERUpdateAllowed() {
        return !LicenseProvider.getInstance().isProfessionalEdition();
    }

    /**
     * Windows BIOS updates are forced off under a Professional licence (as PatchDBHandler and
     * PatchBIOSUtils.checkBIOSApplicableOrNot hold).
     */
    public boolean isWindowsBIOSUpdateAllowed() {
        return !LicenseProvider.getInstance().isProfessionalEdition();
    }

    /**
     * Direct download by distribution servers, which serve remote offices: only the editions that
     * hold remote offices (Enterprise, UEM, Security), as SoMMsgHandler decides.
     */
    public boolean isDSDirectDownloadAllowed() {
        LicenseProvider provider = LicenseProvider.getInstance();
        return provider.isEnterpriseEdition() || provider.isUEMEdition() || provider.isSecurityEdition();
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
