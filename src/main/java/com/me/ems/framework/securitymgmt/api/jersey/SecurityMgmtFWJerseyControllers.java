/*
 * Returns the security settings and certificate controller classes together as one set.
 */
package com.me.ems.framework.securitymgmt.api.jersey;

import com.me.ems.framework.security.certificate.api.v1.controller.CertificateController;
import com.me.ems.framework.securitysettings.api.v1.controller.SecuritySettingsController;

import java.util.HashSet;
import java.util.Set;

public class SecurityMgmtFWJerseyControllers {

    public static Set<Class<?>> getSecurityMgmtEMSJerseyControllers() {
        // A new set is built on every call, so a caller can add to it without affecting other
        // callers.
        Set<Class<?>> hashSet = new HashSet<>();
        
        hashSet.add(SecuritySettingsController.class);
        hashSet.add(CertificateController.class);
        
        return hashSet;
    }
    
}
