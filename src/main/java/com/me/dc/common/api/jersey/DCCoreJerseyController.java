/*
 * Gathers the compliance, policy-group and quarantine controller classes into a set for a Jersey
 * setup to register; the class only holds that static method.
 */
package com.me.dc.common.api.jersey;

import com.me.dc.compliance.api.v1.controller.ComplianceAssociationController;
import com.me.dc.compliance.api.v1.controller.ComplianceBenchMarksController;
import com.me.dc.compliance.api.v1.controller.ComplianceController;
import com.me.dc.compliance.api.v1.controller.ComplianceDataController;
import com.me.dc.compliance.api.v1.controller.ComplianceResultController;
import com.me.dc.compliance.api.v1.controller.ComplianceXLSXExportController;
import com.me.dc.compliance.api.v1.controller.PolicyGroupController;
import com.me.dc.compliance.api.v1.controller.QuarantineController;
import com.me.dc.compliance.api.v1.controller.QuarantinePolicyGroupController;

import java.util.HashSet;
import java.util.Set;

/**
 * The DC core controllers that no other group registers: the compliance and quarantine API.
 */
public class DCCoreJerseyController {

    /**
     * Private, so the class cannot be instantiated; call the static method instead.
     */
    private DCCoreJerseyController() {
    }

    public static Set<Class<?>> dcCoreJerseyControllers() {
        // A new HashSet on each call, so a caller may add to or remove from it without affecting
        // other callers; its iteration order is not the order of the adds.
        Set<Class<?>> hashSet = new HashSet<>();
        hashSet.add(ComplianceAssociationController.class);
        hashSet.add(ComplianceBenchMarksController.class);
        hashSet.add(ComplianceController.class);
        hashSet.add(ComplianceDataController.class);
        hashSet.add(ComplianceResultController.class);
        hashSet.add(ComplianceXLSXExportController.class);
        hashSet.add(PolicyGroupController.class);
        hashSet.add(QuarantineController.class);
        hashSet.add(QuarantinePolicyGroupController.class);
        return hashSet;
    }
}
