/*
 * Supplies a fixed set of API controller classes, gathered from several modules, through one
 * static method. Each call builds a new mutable set, so a caller can add or remove entries without
 * affecting later calls. Because it is a HashSet, a class listed twice is kept once and iteration
 * order is unspecified, so callers must not depend on the order of registration.
 */
package com.me.galderel.server.jersey;

import com.me.dc.server.api.v1.controller.LiveChatController;
import com.me.dc.server.api.v1.controller.ServerMigrationController;
import com.me.dc.server.common.api.v1.controller.ParamsController;
import com.me.dc.solaris.api.v1.controller.SolarisToolActionsController;
import com.me.galderel.common.logcount.api.v1.controller.LogCountController;
import com.me.galderel.support.internaltools.api.v1.controller.InternalToolsController;
import com.me.galderel.support.troubleshoot.api.v1.controller.TroubleShootController;
import com.me.dcop.common.api.v1.controller.DCOpCommonController;
import com.me.dcop.consent.api.v1.controller.PostPPMConsentController;
import com.me.dcop.maintenance.api.v1.controller.MaintenanceWindowController;
import com.me.dcop.mobileappsettings.api.v1.controller.MobileAppSettingsController;
import com.me.dcop.personalization.api.v1.controller.PersonalizationController;
import com.me.dcop.server.api.v1.controller.CheckForUpdatesController;
import com.me.dcop.server.api.v1.controller.MaintenanceWindowSettingsController;
import com.me.dcop.server.api.v1.controller.SystemRequirementController;

import java.util.HashSet;
import java.util.Set;

public class GaldeRelJerseyController {
        /**
         * The private constructor stops instantiation; the class is only a holder for the static
         * factory method.
         */
        private GaldeRelJerseyController() {

    }
    public static Set<Class<?>> galdeRelAPIJerseyControllers() {
        // The initial capacity of 360 only sizes the hash table; the set ends up holding 15
        // classes. The raw HashSet is assigned to a generic Set, which compiles with an unchecked
        // warning.
        Set<Class<?>> allResources = (new HashSet(360));
        allResources.add(LogCountController.class);
        allResources.add(InternalToolsController.class);
        allResources.add(TroubleShootController.class);
        allResources.add(DCOpCommonController.class);
        allResources.add(PostPPMConsentController.class);
        allResources.add(MaintenanceWindowController.class);
        allResources.add(PersonalizationController.class);
        allResources.add(CheckForUpdatesController.class);
        allResources.add(MaintenanceWindowSettingsController.class);
        allResources.add(SystemRequirementController.class);

        // This second group comes from other packages. Adding a new controller here only takes
        // effect for callers that register every class in the returned set.
        allResources.add(LiveChatController.class);
        allResources.add(ServerMigrationController.class);
        allResources.add(ParamsController.class);
        allResources.add(SolarisToolActionsController.class);
        allResources.add(MobileAppSettingsController.class);


        // The returned set is mutable and not shared, so changes by one caller stay local.
        return allResources;
    }

}
