package com.me.dc.server.factory;

import com.me.dc.integration.mdm.DCModernMgmtAPI;
import com.me.dc.integration.mdm.ModernManagementUtilAPI;
import com.me.dc.inventory.gateway.InventoryAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * The base of DCApiFactoryProvider: the framework's factory, so the DC getters resolve their
 * implementations through the same settings and the framework's getters stand beside them.
 */
public class DCApiFactoryProviderCore extends ApiFactoryProvider {

    public static final String DC_MODERN_MGMT_UTIL_API_CLASS = "DC_MODERN_MGMT_UTIL_API_CLASS";
    public static final String DC_MODERN_MGMT_API_CLASS = "DC_MODERN_MGMT_API_CLASS";
    public static final String DC_INVENTORY_API_CLASS = "DC_INVENTORY_API_CLASS";

    public static DCModernMgmtAPI getDCModernMgmtAPI() {
        return (DCModernMgmtAPI) getImplClassInstance(DC_MODERN_MGMT_API_CLASS);
    }

    public static ModernManagementUtilAPI getModernManagementUtilAPI() {
        return (ModernManagementUtilAPI) getImplClassInstance(DC_MODERN_MGMT_UTIL_API_CLASS);
    }

    public static InventoryAPI getInventoryAPI() {
        return (InventoryAPI) getImplClassInstance(DC_INVENTORY_API_CLASS);
    }
}
