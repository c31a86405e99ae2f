/*
 * Holds the relative URL path segments for the internal-tools endpoints, and each method path is
 * appended under INTERNAL_TOOLS_PATH.
 */
package com.me.galderel.support.internaltools.core;

public class InternalToolsConstants {

    public static final String INTERNAL_TOOLS_PATH = "internalTools";

    public static final String GENERATE_INVENTORY_REPORT_PATH = "generateInventoryReports";

    public static final String GENERATE_PATCH_REPORTS_PATH = "generatePatchReports";

    public static final String CREATE_DEMO_USER_PATH = "createDemoUser";

    /**
     * Clients call "updateSomTime", because the value, not the constant's name, is the URL
     * segment.
     */
    public static final String UPDATE_SOM_SYNC_TIME_PATH = "updateSomTime";

    public static final String TOGGLE_POWER_REPORT_PATH = "togglePowerReport";

    public static final String POPULATE_WIN_DEVICES_PATH = "populateWinDevices";
    public static final String REGENERATE_RESOURCE_XML_PATH = "regenerateResourceXml";
}
