/*
 * Collects classes into three sets: core filters, the exception mapper, the object-mapper provider
 * and core controllers; query and schedule report controllers with their authorization filter; and
 * custom column and field controllers. Each method builds a new set on every call, so a caller may
 * change the returned set without affecting later calls. The class holds no state and cannot be
 * instantiated.
 */
package com.me.dc.server.jersey;

import com.me.dc.common.api.filters.DCComponentPPMSyncFilter;
import com.me.dc.common.api.filters.DCEntityResponseFilter;
import com.me.dc.common.api.filters.DCRestAuthenticationFilter;
import com.me.dc.common.api.filters.DCRestAuthorizationFilter;
import com.me.dc.common.api.filters.DCRestExceptionMapper;
import com.me.dc.common.api.filters.DCRestResponseFilter;
import com.me.dc.common.api.filters.ObjectMapperProvider;
import com.me.dc.common.api.v1.controller.CustomDataController;
import com.me.dc.common.api.v1.controller.DCAddonsAPIController;
import com.me.dc.common.api.v1.controller.DCCommonController;
import com.me.dc.common.api.v1.controller.DCEmailTemplateController;
import com.me.dc.common.api.v1.controller.DCGraphController;
import com.me.dc.common.api.v1.controller.DCLiteFilterController;
import com.me.dc.common.api.v1.controller.DCMessageController;
import com.me.dc.common.api.v1.controller.DCQuickLinkController;
import com.me.dc.common.api.v1.controller.DCViewFilterController;
import com.me.dc.common.api.v1.controller.HelpLinksController;
import com.me.dc.common.api.v1.controller.HomePageController;
import com.me.dc.common.customcolumn.api.v1.controller.CustomColumnController;
import com.me.dc.common.customcolumn.api.v1.controller.DCCustomFieldController;
import com.me.dc.msp.api.v1.controller.BillingController;
import com.me.dc.msp.api.v1.controller.MSPCustomerController;
import com.me.dc.pushnotification.api.v1.controller.PushNotificationController;
import com.me.dc.rebrand.api.v1.controller.RebrandController;
import com.me.dc.reports.api.filters.QueryReportsAuthorizationFilter;
import com.me.dc.reports.api.v1.controller.ADReportsController;
import com.me.dc.reports.api.v1.controller.ComputerReportsController;
import com.me.dc.reports.api.v1.controller.CustomReportsController;
import com.me.dc.reports.api.v1.controller.DomainReportsController;
import com.me.dc.reports.api.v1.controller.FSPReportsController;
import com.me.dc.reports.api.v1.controller.GPOReportsController;
import com.me.dc.reports.api.v1.controller.GroupReportsController;
import com.me.dc.reports.api.v1.controller.OUReportsController;
import com.me.dc.reports.api.v1.controller.QueryReportsController;
import com.me.dc.reports.api.v1.controller.ReportSettingsController;
import com.me.dc.reports.api.v1.controller.ScheduleReportsController;
import com.me.dc.reports.api.v1.controller.UserReportsController;
import com.me.dc.security.api.v1.controller.ServerSettingsController;
import com.me.dc.som.api.v1.controller.SmartAdviserController;
import com.me.uems.dashboard.api.v1.controller.DashboardController;

import java.util.HashSet;
import java.util.Set;

public class DCJerseyController {
    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private DCJerseyController(){
    }
    /**
     * This is the only set that carries the response filters, the authentication and authorization
     * filters, the exception mapper and the object-mapper provider. A caller using only another
     * set gets none of them.
     */
    public static Set<Class<?>> dcCoreAPIJerseyControllers() {
        // The capacity of 360 only sizes the table; this set holds 34 classes, so it never
        // resizes.
        Set<Class<?>> hashSet = new HashSet<>(360);
    	// A HashSet keeps no insertion order, so iterating the returned set does not follow the
    	// order of these add calls.
    	hashSet.add(DCEntityResponseFilter.class);
    	hashSet.add(DCRestAuthenticationFilter.class);
    	hashSet.add(DCRestAuthorizationFilter.class);
    	hashSet.add(DCRestExceptionMapper.class);
    	hashSet.add(DCRestResponseFilter.class);
    	hashSet.add(ObjectMapperProvider.class);
    	hashSet.add(CustomDataController.class);
    	hashSet.add(DCAddonsAPIController.class);
    	hashSet.add(DCCommonController.class);
    	hashSet.add(DCEmailTemplateController.class);
    	hashSet.add(DCGraphController.class);
    	hashSet.add(DCLiteFilterController.class);
    	hashSet.add(DCMessageController.class);
    	hashSet.add(DCQuickLinkController.class);
    	hashSet.add(DCViewFilterController.class);
    	hashSet.add(HelpLinksController.class);
    	hashSet.add(HomePageController.class);
    	hashSet.add(ServerSettingsController.class);
    	hashSet.add(RebrandController.class);
    	hashSet.add(ADReportsController.class);
    	hashSet.add(ComputerReportsController.class);
    	hashSet.add(DomainReportsController.class);
    	hashSet.add(FSPReportsController.class);
    	hashSet.add(GPOReportsController.class);
    	hashSet.add(GroupReportsController.class);
    	hashSet.add(OUReportsController.class);
    	hashSet.add(ReportSettingsController.class);
    	hashSet.add(UserReportsController.class);
    	hashSet.add(BillingController.class);
    	hashSet.add(MSPCustomerController.class);
    	hashSet.add(PushNotificationController.class);
    	hashSet.add(DashboardController.class);
    	// Placed after the controllers, but like every entry here its position has no effect on
    	// the set.
    	hashSet.add(DCComponentPPMSyncFilter.class);
    	hashSet.add(SmartAdviserController.class);
        return hashSet;
    }

    /**
     * None of these four classes is in the core set, so a caller that wants the query and schedule
     * report endpoints must request this set as well.
     */
    public static Set<Class<?>> dcReportsAPIJerseyControllers() {
        Set<Class<?>> hashSet = new HashSet<>(360);
    	hashSet.add(CustomReportsController.class);
    	// This authorization filter appears only in this set, not in the core one.
    	hashSet.add(QueryReportsAuthorizationFilter.class);
    	hashSet.add(QueryReportsController.class);
    	hashSet.add(ScheduleReportsController.class);
        return hashSet;
    }

    /**
     * Holds just the two custom column and field controllers, again in a new set each call with
     * the same oversized capacity.
     */
    public static Set<Class<?>> customFieldAPIJerseyControllers() {
        Set<Class<?>> hashSet = new HashSet<>(360);
    	hashSet.add(CustomColumnController.class);
    	hashSet.add(DCCustomFieldController.class);
        return hashSet;
    }
}
