package com.me.devicemanagement.framework.server.api;

import com.me.ems.framework.featureflags.SecurityAddOnFlags;

/**
 * What the licence allows of the security add-on in the console.
 */
public interface SecurityAddonLicenseAPI {

    /** Whether the console shows the security add-on's pages. */
    boolean isSecurityAddonUIApplicable() throws Exception;

    /** Whether the server runs the add-on's free edition. */
    default boolean isFreeEditionApplicable() throws Exception {
        return SecurityAddOnFlags.getInstance().isSecurityFreeEdition();
    }

    /** Whether the add-on's modules apply to this server: its pages are shown. */
    default boolean isSecurityAddonsApplicable() throws Exception {
        return isSecurityAddonUIApplicable();
    }
}
