package com.me.smp.common.api.utils;

import com.me.dc.server.factory.DCApiFactoryProvider;

/**
 * Looks up the security dashboards and their cards by name, through the dashboard API.
 */
public class SMPDashboardUtil {

    /**
     * The id of the card with this view name; -1 when there is none.
     */
    public static Long getCardId(String viewName) throws Exception {
        return DCApiFactoryProvider.getUemsDashboardAPI().getCardId(viewName);
    }

    /**
     * The id of the dashboard with this name; -1 when there is none.
     */
    public static Long getDashBoardId(String dashBoardName) throws Exception {
        return DCApiFactoryProvider.getUemsDashboardAPI().getDashBoardId(dashBoardName);
    }
}
