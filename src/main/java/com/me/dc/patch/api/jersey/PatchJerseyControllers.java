/*
 * Builds the set of request filter and controller classes for the patch REST API so they can be
 * registered together. The class has no state and cannot be instantiated, and its only entry point
 * is the static factory method.
 */
package com.me.dc.patch.api.jersey;

import com.me.dc.patch.api.filters.PatchAuthorizationFilter;
import com.me.dc.patch.api.v1.controller.ComplianceController;
import com.me.dc.patch.api.v1.controller.DownloadWindowController;
import com.me.dc.patch.api.v1.controller.PatchInternalController;
import com.me.dc.patch.api.v1.controller.PatchReportsController;
import com.me.dc.patch.api.v1.controller.PatchReportsViewAPIController;
import com.me.dc.patch.api.v1.controller.PatchScopeController;
import com.me.dc.patch.api.v1.controller.PatchSettingsController;
import com.me.dc.patch.api.v1.controller.PatchSyncController;
import com.me.dc.patch.api.v1.controller.PatchSystemsController;
import com.me.dc.patch.api.v1.controller.PatchViewAPIController;
import com.me.dc.patch.api.v1.controller.PatchesController;
import com.me.dc.patch.api.v1.controller.PatchscopesummaryController;
import com.me.dc.patch.api.v1.controller.ScheduleRebootController;
import com.me.dc.patch.api.v1.controller.SecurityFeedsAlertController;
import com.me.ecp.deployment_policy.api.v2.controller.PatchDeploymentPolicyController;
import com.me.uems.patch_mgmt.bios.api.v1.controller.PatchBiosController;
import com.me.uems.patch_mgmt.cleanup_settings.api.v1.controller.PatchCleanupSettingsController;
import com.me.uems.patch_mgmt.decline_patch.api.v1.controller.DeclinePatchController;
import com.me.uems.patch_mgmt.deployment.apd.api.v1.controller.AutoPatchSettingsController;
import com.me.uems.patch_mgmt.deployment.manual_deployment.api.v1.controller.ManualDeploymentController;
import com.me.uems.patch_mgmt.deployment.test_group.api.v1.controller.TestGroupController;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.controller.DeploymentTroubleShootController;
import com.me.uems.patch_mgmt.office_ctr_settings.api.v1.controller.OfficeCTRController;
import com.me.uems.patch_mgmt.patch_database_settings.api.v1.controller.PatchDatabaseSettingsController;
import com.me.uems.patch_mgmt.system_health_policy.api.v1.controller.SystemHealthPolicyController;
import com.me.uems.patch_mgmt.upload.api.v1.controller.PatchUploadController;

import java.util.HashSet;
import java.util.Set;

/**
 * Static holder only; the private constructor keeps anyone from creating an instance.
 */
public class PatchJerseyControllers {
    private PatchJerseyControllers() {
    }

    /**
     * Returns a new HashSet on every call, so a caller can add to or change its copy without
     * affecting later calls. Two controllers share the simple name
     * PatchDeploymentPolicyController: the v2 one is imported, and the v1 one has to be written
     * with its fully qualified name. A HashSet keeps no order, so registration does not depend on
     * the order of the add calls below.
     */
    public static Set<Class<?>> patchJerseyControllers() {
        Set<Class<?>> classes = new HashSet<>();
        // This is the authorization filter, not a controller. Registering it through the same set
        // puts it in effect alongside the patch endpoints.
        classes.add(PatchAuthorizationFilter.class);
        classes.add(AutoPatchSettingsController.class);
        classes.add(DeclinePatchController.class);
        classes.add(DownloadWindowController.class);
        classes.add(ManualDeploymentController.class);
        classes.add(OfficeCTRController.class);
        classes.add(PatchInternalController.class);
        classes.add(PatchReportsController.class);
        classes.add(PatchScopeController.class);
        classes.add(PatchSettingsController.class);
        classes.add(PatchCleanupSettingsController.class);
        classes.add(SystemHealthPolicyController.class);
        classes.add(PatchDatabaseSettingsController.class);
        classes.add(PatchSyncController.class);
        classes.add(PatchSystemsController.class);
        classes.add(PatchUploadController.class);
        classes.add(PatchesController.class);
        classes.add(ScheduleRebootController.class);
        classes.add(SecurityFeedsAlertController.class);
        classes.add(TestGroupController.class);
        classes.add(PatchscopesummaryController.class);
        classes.add(PatchBiosController.class);
        classes.add(PatchViewAPIController.class);
        // Written with its fully qualified name, but it is the same class as the import of
        // PatchReportsViewAPIController; because the collection is a set, it is held once either
        // way.
        classes.add(com.me.dc.patch.api.v1.controller.PatchReportsViewAPIController.class);
        // Deployment policy API v2
        classes.add(PatchDeploymentPolicyController.class);
        // Deployment policy API v1
        classes.add(com.me.ecp.deployment_policy.api.v1.controller.PatchDeploymentPolicyController.class);
        // Adding a class that is already present leaves the set unchanged, so duplicates here are
        // harmless.
        classes.add(DeploymentTroubleShootController.class);
        classes.add(ComplianceController.class);
        return classes;
    }
}
