/*
 * Assembles, in one static call, the set of jersey classes for the MDM rest api. The set starts
 * with the Dmj classes returned by the util api found through DmFactoryProvider and trades the two
 * Dmj rest filters for their MDM counterparts. It then adds the MDM controllers named here, merges
 * the classes returned by MDMUtilAPI, and adds a few more. Since it is a HashSet, a class added
 * more than once appears once, and the order of the adds does not show in the result.
 */
package com.me.mdm.server.jersey;

import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.filter.DmjRestAuthenticationFilter;
import com.me.dmj.core.filter.DmjRestAuthorizationFilter;
import com.me.dmj.core.util.DmjUtilApi;
import com.me.dmj.mdm.filter.MDMRestAuthenticationFilter;
import com.me.dmj.mdm.filter.MDMRestAuthorizationFilter;
import com.me.mdm.api.admin.keypair.KeyPairController;
import com.me.mdm.api.controller.ABMSyncScheduleController;
import com.me.mdm.api.controller.AcmeConfigController;
import com.me.mdm.api.controller.ActionController;
import com.me.mdm.api.controller.ApnsController;
import com.me.mdm.api.controller.AppConfigurationsController;
import com.me.mdm.api.controller.AppsController;
import com.me.mdm.api.controller.BlocklistAppController;
import com.me.mdm.api.controller.BusinessStoreSyncController;
import com.me.mdm.api.controller.CSVImportController;
import com.me.mdm.api.controller.ChromeProfileController;
import com.me.mdm.api.controller.ChromeProfileTemplateController;
import com.me.mdm.api.controller.CustomerController;
import com.me.mdm.api.controller.DeprovisionController;
import com.me.mdm.api.controller.DeviceAlertsController;
import com.me.mdm.api.controller.DeviceController;
import com.me.mdm.api.controller.DirectoryController;
import com.me.mdm.api.controller.DistributionController;
import com.me.mdm.api.controller.DocumentsController;
import com.me.mdm.api.controller.EnrollmentTemplateController;
import com.me.mdm.api.controller.FileParseController;
import com.me.mdm.api.controller.GroupController;
import com.me.mdm.api.controller.IOSBusinessStoreController;
import com.me.mdm.api.controller.IndividualAppConfigProfileController;
import com.me.mdm.api.controller.InventoryAppsController;
import com.me.mdm.api.controller.LicensePercentNotificationSettingsController;
import com.me.mdm.api.controller.LocationReportWithAddressController;
import com.me.mdm.api.controller.MDMEnrollmentController;
import com.me.mdm.api.controller.MDMFilesController;
import com.me.mdm.api.controller.MDMHomeController;
import com.me.mdm.api.controller.MDMLicenseController;
import com.me.mdm.api.controller.MDMMspMigrationController;
import com.me.mdm.api.controller.MDMQueryReportController;
import com.me.mdm.api.controller.MDMReportsController;
import com.me.mdm.api.controller.MDMSmsController;
import com.me.mdm.api.controller.ProfilesController;
import com.me.mdm.api.controller.ScheduleOnceController;
import com.me.mdm.api.controller.ScheduledActionsAPIRequestHandler;
import com.me.mdm.api.controller.ScheduledCommandsController;
import com.me.mdm.api.controller.SupervisionIdentityController;
import com.me.mdm.api.controller.apps.AndroidBusinessStoreController;
import com.me.mdm.api.controller.apps.AppConfigurationController;
import com.me.mdm.api.controller.apps.AppConfigurationTemplateController;
import com.me.mdm.api.controller.apps.AppDelegateScopeController;
import com.me.mdm.api.controller.apps.AppUpdatePolicyController;
import com.me.mdm.api.controller.datatracking.IndividualDataTrackingController;
import com.me.mdm.api.controller.datausage.DataUsageController;
import com.me.mdm.api.controller.enrollment.invite.InviteEnrollmentRequestController;
import com.me.mdm.api.controller.mtd.IntegrationController;
import com.me.mdm.api.controller.mtd.MTDController;
import com.me.mdm.api.controller.scep.DownloadInternalSCEPRootCAController;
import com.me.mdm.api.enrollment.ChromeEnrollmentController;
import com.me.mdm.api.enrollment.EnrollmentSettingRestrictionsController;
import com.me.mdm.api.enrollment.EnrollmentSettingRestrictionsManufacturerSearchController;
import com.me.mdm.api.enrollment.agentsettings.MDMPlatformSpecificAgentSettingsController;
import com.me.mdm.mdmmigration.source.AFWAccountMigrationController;
import com.me.mdm.mdmmigration.source.UEMMigrationController;
import com.me.mdm.server.conditionalaccess.api.CAPolicyAPIController;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the MDM jersey controllers and the rest api filters they use.
 */
public class MDMControllerSupplier {
	
	/**
	 * Private and empty so the class cannot be instantiated; its only other member is static.
	 */
	private MDMControllerSupplier(){
		
	}

	/**
	 * Builds a new set on each call and caches nothing, so a caller can change the returned set
	 * without affecting later calls.
	 */
	public static Set<Class<?>> mdmAPIJerseyControllers(){
		
		// 120 is only the initial capacity; the HashSet grows as more classes are added.
		Set<Class<?>> hashSet = new HashSet<Class<?>>(120);
		
		// The factory singleton is cast to DmjUtilApi, so a different type there throws
		// ClassCastException before anything else is added.
		hashSet.addAll(((DmjUtilApi)DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().utilApi)).getDmjJerseyControllers());
		
		// Replace the Dmj filters with the MDM ones
		hashSet.remove(DmjRestAuthenticationFilter.class);	
		// The removals must come after the addAll that brought the Dmj filters in, or those
		// filters would stay registered next to the MDM ones. Removing a class that is absent does
		// nothing.
		hashSet.remove(DmjRestAuthorizationFilter.class);	
		// Only the authentication and authorization filters are swapped; every other Dmj class
		// stays in the set.
		hashSet.add(MDMRestAuthorizationFilter.class);	
		hashSet.add(MDMRestAuthenticationFilter.class);	

        // MDM controllers are added directly, whatever the Dmj set held; adding one that is
        // already present leaves the set unchanged.
        hashSet.add(KeyPairController.class);
        hashSet.add(ABMSyncScheduleController.class);
        hashSet.add(AcmeConfigController.class);
        hashSet.add(ActionController.class);
        hashSet.add(ApnsController.class);
        hashSet.add(AppConfigurationsController.class);
        hashSet.add(AppsController.class);
        hashSet.add(BlocklistAppController.class);
        hashSet.add(DeviceController.class);
        hashSet.add(DirectoryController.class);
        hashSet.add(FileParseController.class);
        hashSet.add(MDMFilesController.class);
        hashSet.add(IOSBusinessStoreController.class);
        hashSet.add(IndividualAppConfigProfileController.class);
        hashSet.add(InventoryAppsController.class);
        hashSet.add(LicensePercentNotificationSettingsController.class);
        hashSet.add(MDMEnrollmentController.class);
        hashSet.add(MDMLicenseController.class);
        hashSet.add(MDMMspMigrationController.class);
        hashSet.add(MDMQueryReportController.class);
        hashSet.add(MDMSmsController.class);
        hashSet.add(ProfilesController.class);
        hashSet.add(ScheduleOnceController.class);
        hashSet.add(ScheduledActionsAPIRequestHandler.class);
        hashSet.add(ScheduledCommandsController.class);
        hashSet.add(SupervisionIdentityController.class);
        hashSet.add(AndroidBusinessStoreController.class);
        hashSet.add(AppConfigurationController.class);
        hashSet.add(AppConfigurationTemplateController.class);
        hashSet.add(AppDelegateScopeController.class);
        hashSet.add(AppUpdatePolicyController.class);
        hashSet.add(ChromeEnrollmentController.class);
        hashSet.add(ChromeProfileController.class);
        hashSet.add(ChromeProfileTemplateController.class);
        hashSet.add(UEMMigrationController.class);
        hashSet.add(DeviceAlertsController.class);
        hashSet.add(EnrollmentTemplateController.class);
        hashSet.add(BusinessStoreSyncController.class);
        hashSet.add(MTDController.class);
        hashSet.add(IntegrationController.class);

        // Second group of MDM controllers; it goes into the same set as the first, so the split
        // has no effect on registration.
        hashSet.add(GroupController.class);
        hashSet.add(MDMPlatformSpecificAgentSettingsController.class);
        hashSet.add(DataUsageController.class);
        hashSet.add(IndividualDataTrackingController.class);
        hashSet.add(EnrollmentSettingRestrictionsController.class);
        hashSet.add(EnrollmentSettingRestrictionsManufacturerSearchController.class);
        hashSet.add(CAPolicyAPIController.class);
        hashSet.add(DeprovisionController.class);
        hashSet.add(InviteEnrollmentRequestController.class);
        hashSet.add(DistributionController.class);
        hashSet.add(AFWAccountMigrationController.class);
        hashSet.add(DocumentsController.class);
        hashSet.add(CSVImportController.class);
        hashSet.add(CustomerController.class);
        hashSet.add(MDMReportsController.class);
        hashSet.add(MDMHomeController.class);

        // Classes from MDMUtilAPI are merged after the filter swap, so if that set holds a Dmj
        // filter, the filter ends up in the result. addAll throws NullPointerException if the call
        // returns null.
        Set<Class<?>> prodEnvClasses=MDMApiFactoryProvider.getMDMUtilAPI().getmdmAPIJerseyControllers();
        hashSet.addAll(prodEnvClasses);

        // MDMPlatformSpecificAgentSettingsController and IntegrationController were already added
        // above, so these two adds leave the set unchanged; the other three classes in this group
        // are new here.
        hashSet.add(MDMPlatformSpecificAgentSettingsController.class);
        hashSet.add(IntegrationController.class);
        hashSet.add(LocationReportWithAddressController.class);
        hashSet.add(DownloadInternalSCEPRootCAController.class);
        // Referenced by its full name because no import is declared for it.
        hashSet.add(com.me.mdm.api.mdmmigration.MDMMigrationController.class);

		// The set holds the Dmj classes minus the two Dmj filters, plus the MDM filters, every
		// class added here, and every class returned by MDMUtilAPI.
		return hashSet;

	}

}
