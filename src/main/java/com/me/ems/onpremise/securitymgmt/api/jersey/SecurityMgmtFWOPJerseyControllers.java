/*
 * Gathers nine classes into one set: seven controllers, covering certificates, breach
 * notification, the secure gateway, security settings, silent update, the header banner and
 * security advisories, and two certificate entity readers.
 */
package com.me.ems.onpremise.securitymgmt.api.jersey;

import com.me.ems.onpremise.security.breachnotification.core.api.v1.controller.OfflineBreachNotificationController;
import com.me.ems.onpremise.security.certificate.api.v1.controller.CertificateController;
import com.me.ems.onpremise.security.certificate.api.v1.controller.entityreader.ImportCertificateEntityReader;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.controller.SecureGatewayServerController;
import com.me.ems.onpremise.security.securegatewayserver.entityreader.CertificateEntityReader;
import com.me.ems.onpremise.security.securityadvisory.api.v1.controller.SecurityAdvisoryController;
import com.me.ems.onpremise.security.securitysettings.api.v1.controller.SecuritySettingsController;
import com.me.ems.onpremise.server.HeaderBanner.api.v1.controller.HeaderBannerController;
import com.me.ems.onpremise.server.silentupdate.api.v1.controller.SilentUpdateController;

import java.util.HashSet;
import java.util.Set;

public class SecurityMgmtFWOPJerseyControllers
{

    /**
     * Builds a new mutable HashSet on each call, so a caller may add to or change it without
     * affecting later calls. Its iteration order does not follow the order of the add calls.
     */
    public static Set<Class<?>> getSecurityMgmtOPEMSJerseyControllers()
    {
        Set<Class<?>> hashSet = new HashSet<>();
        hashSet.add(OfflineBreachNotificationController.class);
        hashSet.add(CertificateController.class);
        hashSet.add(ImportCertificateEntityReader.class);
        hashSet.add(SecureGatewayServerController.class);
        hashSet.add(CertificateEntityReader.class);
        hashSet.add(SecuritySettingsController.class);
        hashSet.add(SilentUpdateController.class);
        hashSet.add(HeaderBannerController.class);
        hashSet.add(SecurityAdvisoryController.class);
        return hashSet;
    }

}
