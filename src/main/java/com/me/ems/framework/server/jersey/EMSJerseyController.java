/*
 * Builds two sets of classes for a caller to register. One holds the general API classes,
 * including classes named as providers, filters and an exception mapper alongside the controllers.
 * The other holds only the report-related controllers, and no class appears in both sets. Each
 * method builds a new HashSet on every call, so the two sets share no state.
 */
package com.me.ems.framework.server.jersey;

import com.me.ems.framework.common.api.filters.ComponentPPMSyncFilter;
import com.me.ems.framework.common.api.filters.ObjectMapperProvider;
import com.me.ems.framework.common.api.filters.RestAuthenticationFilter;
import com.me.ems.framework.common.api.filters.RestAuthorizationFilter;
import com.me.ems.framework.common.api.filters.RestExceptionMapper;
import com.me.ems.framework.common.api.filters.RestResponseFilter;
import com.me.ems.framework.common.api.v1.controller.ActionLogController;
import com.me.ems.framework.common.api.v1.controller.AdminHomePageController;
import com.me.ems.framework.common.api.v1.controller.AdvSearchController;
import com.me.ems.framework.common.api.v1.controller.AdvancedSearchController;
import com.me.ems.framework.common.api.v1.controller.AlertsController;
import com.me.ems.framework.common.api.v1.controller.CommonController;
import com.me.ems.framework.common.api.v1.controller.DashboardController;
import com.me.ems.framework.common.api.v1.controller.EmailTemplateController;
import com.me.ems.framework.common.api.v1.controller.EventLogController;
import com.me.ems.framework.common.api.v1.controller.ExportSettingsController;
import com.me.ems.framework.common.api.v1.controller.FileUploadStatusController;
import com.me.ems.framework.common.api.v1.controller.FilesController;
import com.me.ems.framework.common.api.v1.controller.GraphController;
import com.me.ems.framework.common.api.v1.controller.LiteFilterController;
import com.me.ems.framework.common.api.v1.controller.MessageController;
import com.me.ems.framework.common.api.v1.controller.NotificationController;
import com.me.ems.framework.common.api.v1.controller.QuickLinkController;
import com.me.ems.framework.common.api.v1.controller.RebrandController;
import com.me.ems.framework.common.api.v1.controller.ResourceBrowserController;
import com.me.ems.framework.common.api.v1.controller.SuggestSearchController;
import com.me.ems.framework.common.api.v1.controller.TimeZoneController;
import com.me.ems.framework.common.api.v1.controller.UserNotificationController;
import com.me.ems.framework.common.api.v1.controller.ViewFilterController;
import com.me.ems.framework.common.siem.api.v1.eventlog.controller.EventLogAPIController;
import com.me.ems.framework.home.api.v1.controller.HomePageController;
import com.me.ems.framework.metracking.api.v1.controller.ServerMETrackingController;
import com.me.ems.framework.personalization.api.v1.controller.PersonalizationController;
import com.me.ems.framework.reports.api.v1.controller.CustomReportsController;
import com.me.ems.framework.reports.api.v1.controller.QueryReportsController;
import com.me.ems.framework.reports.api.v1.controller.ScheduleReportsController;
import com.me.ems.framework.server.notification.api.v1.controller.NotificationListenerController;
import com.me.ems.framework.server.quicklaunch.api.v1.controller.QuickLaunchController;
import com.me.ems.framework.server.tabcomponents.api.v1.controller.TabComponentController;
import com.me.ems.framework.support.api.v1.controller.SupportFileController;

import java.util.HashSet;
import java.util.Set;

public class EMSJerseyController {
    /**
     * The constructor is private because the class only offers static methods.
     */
    private EMSJerseyController() {
    }
    
    /**
     * Because a HashSet is returned, adding a class twice has no effect, and iteration order does
     * not follow the order of the add calls.
     */
    public static Set<Class<?>> emsAPIJerseyControllers() {
    	// With the default load factor of 0.75, a capacity of 360 holds up to 270 entries without
    	// rehashing. That is far more than the 35 added here.
    	Set<Class<?>> jerseyControllers = new HashSet<Class<?>>(360);
		// Listing the provider and filter classes first does not make them come first, since the
		// set is unordered.
		jerseyControllers.add(ObjectMapperProvider.class);
		jerseyControllers.add(RestAuthenticationFilter.class);
		jerseyControllers.add(RestAuthorizationFilter.class);
		jerseyControllers.add(RestExceptionMapper.class);
		jerseyControllers.add(RestResponseFilter.class);
		jerseyControllers.add(ActionLogController.class);
		jerseyControllers.add(EventLogAPIController.class);
		jerseyControllers.add(AdminHomePageController.class);
		jerseyControllers.add(AdvSearchController.class);		
		jerseyControllers.add(CommonController.class);
		jerseyControllers.add(UserNotificationController.class);
		jerseyControllers.add(DashboardController.class);
		jerseyControllers.add(EmailTemplateController.class);
		jerseyControllers.add(FileUploadStatusController.class);
		jerseyControllers.add(FilesController.class);
		jerseyControllers.add(GraphController.class);
		jerseyControllers.add(LiteFilterController.class);
		jerseyControllers.add(MessageController.class);
		jerseyControllers.add(NotificationController.class);
		jerseyControllers.add(QuickLinkController.class);
		jerseyControllers.add(ResourceBrowserController.class);
		jerseyControllers.add(SuggestSearchController.class);
		jerseyControllers.add(AdvancedSearchController.class);
		jerseyControllers.add(TimeZoneController.class);
		jerseyControllers.add(HomePageController.class);
		jerseyControllers.add(PersonalizationController.class);
		jerseyControllers.add(QuickLaunchController.class);
		jerseyControllers.add(TabComponentController.class);
		jerseyControllers.add(SupportFileController.class);
		jerseyControllers.add(NotificationListenerController.class);
		// This filter sits among the controllers, but its position has no effect on the set.
		jerseyControllers.add(ComponentPPMSyncFilter.class);
		jerseyControllers.add(AlertsController.class);
		jerseyControllers.add(ServerMETrackingController.class);
		jerseyControllers.add(EventLogController.class);
		jerseyControllers.add(RebrandController.class);
		// The set is returned directly and is mutable, so a caller may add further classes to it.
		return jerseyControllers;
    }
    
    public static Set<Class<?>> emsReportsAPIJerseyControllers() {
    	// The capacity of 360 far exceeds the five entries, so the set never rehashes while it is
    	// filled.
    	Set<Class<?>> jerseyControllers = new HashSet<Class<?>>(360);
		jerseyControllers.add(CustomReportsController.class);
		jerseyControllers.add(QueryReportsController.class);
		jerseyControllers.add(ScheduleReportsController.class);
		jerseyControllers.add(ExportSettingsController.class);
		jerseyControllers.add(ViewFilterController.class);
		return jerseyControllers;
    }
}
