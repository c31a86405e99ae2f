/*
 * Gathers the software deployment JAX-RS classes, which are the authorization filter and the v1
 * controllers, into one set so callers can take them as a group.
 */
package com.me.dc.softwaredeployment.api.jersey;

import com.me.dc.softwaredeployment.api.filters.SoftwareDeploymentAuthorizationFilter;
import com.me.dc.softwaredeployment.api.v1.controller.AutoUpdateController;
import com.me.dc.softwaredeployment.api.v1.controller.AutoUpdatePolicyController;
import com.me.dc.softwaredeployment.api.v1.controller.PackageController;
import com.me.dc.softwaredeployment.api.v1.controller.SDDashboardController;
import com.me.dc.softwaredeployment.api.v1.controller.SDFeatureNotificationController;
import com.me.dc.softwaredeployment.api.v1.controller.SSPController;
import com.me.dc.softwaredeployment.api.v1.controller.SSPUsageReportController;
import com.me.dc.softwaredeployment.api.v1.controller.SoftwareDeployController;
import com.me.dc.softwaredeployment.api.v1.controller.SoftwareSettingsController;
import com.me.dc.softwaredeployment.api.v1.controller.SoftwareTemplateController;

import java.util.HashSet;
import java.util.Set;

public class SoftwareDeployJerseyController {

    /**
     * The private constructor stops instantiation, since the class offers only the static method.
     */
    private SoftwareDeployJerseyController() {
    }

    /**
     * Builds a new HashSet on every call, so each caller gets its own set. Eleven classes are
     * added against an initial capacity of 10, so the set grows as needed. The filter is included
     * with the controllers because, as a Provider, it runs on their requests only once it is
     * registered.
     */
    public static Set<Class<?>> softwareDeployJerseyController() {
        Set<Class<?>> hashSet = new HashSet<>(10);
        hashSet.add(SoftwareDeploymentAuthorizationFilter.class);
        hashSet.add(AutoUpdateController.class);
        hashSet.add(PackageController.class);
        hashSet.add(SDDashboardController.class);
        hashSet.add(SSPController.class);
        hashSet.add(SSPUsageReportController.class);
        hashSet.add(SoftwareDeployController.class);
        hashSet.add(SoftwareSettingsController.class);
        hashSet.add(SoftwareTemplateController.class);
        hashSet.add(AutoUpdatePolicyController.class);
        hashSet.add(SDFeatureNotificationController.class);

        return hashSet;
    }


}
