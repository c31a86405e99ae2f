/*
 * Gathers this module's REST resource classes into one set for the caller to register with Jersey,
 * so a class left out here is not served. The set holds Class objects, not instances, which leaves
 * creating the resources to Jersey.
 */
package com.me.ems.onpremise.jersey;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.BwThrottlingController;
import com.me.ems.onpremise.apikeymgmt.api.v1.controller.APIKeyMgmtController;
import com.me.ems.onpremise.apikeymgmt.api.v1.controller.IntegrationServiceController;
import com.me.ems.onpremise.apikeymgmt.api.v1.controller.UserScopeDetailsController;
import com.me.ems.onpremise.common.api.v1.controller.CommonOnpremiseController;
import com.me.ems.onpremise.common.api.v1.controller.RequestDemoController;
import com.me.ems.onpremise.common.api.v1.controller.SDPAssetStateController;
import com.me.ems.onpremise.common.api.v1.controller.SmtpController;
import com.me.ems.onpremise.common.queuecount.api.v1.controller.QueueCountController;
import com.me.ems.onpremise.componentppm.api.v1.controller.ComponentPPMController;
import com.me.ems.onpremise.database.api.v1.controller.ScheduleDBBackupController;
import com.me.ems.onpremise.metracking.api.v1.controller.METrackingController;
import com.me.ems.onpremise.productbanner.api.v1.controller.ProductBannerController;
import com.me.ems.onpremise.server.api.v1.controller.FosServerSettingsController;
import com.me.ems.onpremise.server.api.v1.controller.InternalToolsController;
import com.me.ems.onpremise.server.api.v1.controller.NATSettingsController;
import com.me.ems.onpremise.server.api.v1.controller.PNSIntegrationController;
import com.me.ems.onpremise.server.api.v1.controller.PostgresOptimizationController;
import com.me.ems.onpremise.server.api.v1.controller.ProxySettingsController;
import com.me.ems.onpremise.server.api.v1.controller.RemoteDBAccessController;
import com.me.ems.onpremise.server.api.v1.controller.ServerSettingsController;
import com.me.ems.onpremise.support.api.v1.controller.SupportTabController;

import java.util.HashSet;
import java.util.Set;

public class EMSOnPremiseJerseyController {

    /**
     * Private so the class is used only through its static method.
     */
    private EMSOnPremiseJerseyController() {

    }

    /**
     * Builds a new HashSet on every call, so a caller may change the returned set without
     * affecting later calls. Adding order carries no meaning because a HashSet keeps none.
     */
    public static Set<Class<?>> emsOnPremiseAPIJerseyControllers() {
        Set<Class<?>> jerseyControllers = new HashSet<>(360);
        jerseyControllers.add(CommonOnpremiseController.class);
        jerseyControllers.add(RequestDemoController.class);
        jerseyControllers.add(SmtpController.class);
        jerseyControllers.add(SDPAssetStateController.class);
        jerseyControllers.add(QueueCountController.class);
        jerseyControllers.add(ScheduleDBBackupController.class);
        jerseyControllers.add(METrackingController.class);
        jerseyControllers.add(ProductBannerController.class);
        // The v2 banner controller has the same simple name as the imported v1 one, so it is
        // written fully qualified here. Both versions are registered side by side.
        jerseyControllers.add(com.me.ems.onpremise.productbanner.api.v2.controller.ProductBannerController.class);
        jerseyControllers.add(NATSettingsController.class);
        jerseyControllers.add(PostgresOptimizationController.class);
        jerseyControllers.add(ProxySettingsController.class);
        jerseyControllers.add(RemoteDBAccessController.class);
        jerseyControllers.add(ServerSettingsController.class);
        jerseyControllers.add(SupportTabController.class);
        jerseyControllers.add(FosServerSettingsController.class);
        jerseyControllers.add(InternalToolsController.class);
        // Imported from the device management server package rather than the ems onpremise tree
        // used by the others.
        jerseyControllers.add(BwThrottlingController.class);
        jerseyControllers.add(ComponentPPMController.class);
        jerseyControllers.add(PNSIntegrationController.class);
        // These last three all come from the API key management package.
        jerseyControllers.add(UserScopeDetailsController.class);
        jerseyControllers.add(APIKeyMgmtController.class);
        jerseyControllers.add(IntegrationServiceController.class);
        return jerseyControllers;
    }

}
