package com.me.devicemanagement.onpremise.server.license;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

/**
 * The on-premise server's licence checks, read from the installed licence through LicenseProvider:
 * its type (free, trial, registered), its edition (the product type: Standard, Professional,
 * Enterprise, UEM, Security, Patch, TOOLSADDON) and its category. Without a licence the licence
 * library reads, none of them holds.
 */
public class LicenseImpl {

    private static LicenseProvider provider() {
        return LicenseProvider.getInstance();
    }

    private static boolean isProductType(String productType) {
        return productType.equalsIgnoreCase(provider().getProductType());
    }

    public boolean isFreeLicense() {
        return provider().isFreeLicense();
    }

    public boolean isEvaluationLicense() {
        return provider().isEvaluationLicense();
    }

    public boolean isRegisteredLicense() {
        return provider().isRegisteredLicense();
    }

    public boolean isProfessionalEdition() {
        return provider().isProfessionalEdition();
    }

    public boolean isEnterpriseEdition() {
        return provider().isEnterpriseEdition();
    }

    public boolean isStandardEdition() {
        return provider().isStandardEdition();
    }

    public boolean isUEMEdition() {
        return provider().isUEMEdition();
    }

    public boolean isSecurityEdition() {
        return provider().isSecurityEdition();
    }

    public boolean isPatchEdition() {
        return isProductType("Patch");
    }

    public boolean isToolsAddonEdition() {
        return isProductType("TOOLSADDON");
    }

    /** The tools add-on licence (category TOOLSADDON) in its Standard edition. */
    public boolean isToolsStandardEdition() {
        return "TOOLSADDON".equalsIgnoreCase(getProductCategoryString()) && isProductType("Standard");
    }

    /** The tools add-on licence (category TOOLSADDON) in its Professional edition. */
    public boolean isToolsProfessionalEdition() {
        return "TOOLSADDON".equalsIgnoreCase(getProductCategoryString()) && isProductType("Professional");
    }

    public String getProductCategoryString() {
        return provider().getProductCategoryString();
    }

    public String getNoOfTechnicians() {
        return provider().getNoOfTechnicians();
    }
}
