package com.me.devicemanagement.framework.server.search;

import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Whether the console's advanced search is switched on. The switch is the server parameter
 * ADV_SEARCH_ENABLED (SyMParameter); the search is on until it is set to "false"
 * (AdvSearchProductSpecificHandler.disableAdvSearchForCertainEdition turns it off for an edition
 * without the search).
 */
public class SearchConfiguration {

    static final String SEARCH_ENABLED_PARAM = "ADV_SEARCH_ENABLED";

    private static final SearchConfiguration CONFIGURATION = new SearchConfiguration();

    public static SearchConfiguration getConfiguration() {
        return CONFIGURATION;
    }

    public boolean isSearchEnabled() {
        return !"false".equalsIgnoreCase(SyMUtil.getSyMParameter(SEARCH_ENABLED_PARAM));
    }

    void setSearchEnabled(boolean enabled) {
        SyMUtil.updateSyMParameter(SEARCH_ENABLED_PARAM, String.valueOf(enabled));
    }
}
