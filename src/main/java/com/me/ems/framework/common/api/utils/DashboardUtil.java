package com.me.ems.framework.common.api.utils;

import com.me.uems.dashboard.core.util.UEMSDashboardAPIImpl;

/**
 * Names of the dashboard cards' filters and of their values, as the dashboard stores them.
 */
public class DashboardUtil {

    private static final DashboardUtil INSTANCE = new DashboardUtil();

    public static DashboardUtil getInstance() {
        return INSTANCE;
    }

    public String getFilterName(Long filterID) throws Exception {
        return UEMSDashboardAPIImpl.getInstance().getFilterName(filterID);
    }

    public String getValueName(Long filterID, Long valueID) throws Exception {
        return UEMSDashboardAPIImpl.getInstance().getValueName(filterID, valueID);
    }
}
