/*
 * Only declarations: each edition, licence-type and free-edition check is left to the product's
 * implementation.
 */
package com.me.devicemanagement.framework.server.license;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The product's own licence checks, set under DM_GENERAL_LICENSE_API_CLASS and handed out by
 * {@link LicenseProvider#getGeneralLicenseAPI()}.
 */
public interface LicenseAPI {

    boolean isFreeLicense();

    boolean isEvaluationLicense();

    boolean isRegisteredLicense();

    boolean isProfessionalEdition();

    boolean isEnterpriseEdition();

    boolean isStandardEdition();

    boolean isUEMEdition();

    boolean isSecurityEdition();

    boolean isPatchEdition();

    boolean isToolsAddonEdition();

    boolean isToolsStandardEdition();

    boolean isToolsProfessionalEdition();

    String getNoOfTechnicians();

    /**
     * This is the only check typed as Boolean, so unboxing callers must allow for null.
     */
    Boolean isEndpointServiceEnabled();

    boolean isFreeEditionForwardRequired();

    boolean isLicenseExpiryMsgRequired();

    void setFreeEditionConfiguredStatus();

    /**
     * Overloaded to accept either a servlet request or a raw, untyped Map of licence details.
     */
    boolean isClearedDetailsForFreeEdition(HttpServletRequest request);

    boolean isClearedDetailsForFreeEdition(Map licenseDetails);
}
