package com.me.mdm.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.license.MDMLicenseAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The licensed and managed mobile device counts (DM_MDM_LICENSE_API_CLASS), read from the installed licence's
 * "MobileDevices" module (NumberOfMobileDevices, Edition) the way the computer counts are read from its
 * computer module: a trial licence is uncapped, the free edition allows its free mobile devices, and without
 * the module nothing is licensed. Managed devices are the devices of every customer in the managed state.
 */
public class MDMLicenseAPIImpl implements MDMLicenseAPI {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");

    private static final String MODULE = "MobileDevices";

    @Override
    public String getNoOfMobileDevicesManaged() {
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        if (LicenseProvider.LICENSE_TYPE_TRIAL.equalsIgnoreCase(licenseType)) {
            return LicenseProvider.UNLIMITED;
        }
        if (FreeEditionHandler.getInstance().isFreeEdition()) {
            return String.valueOf(FreeEditionHandler.getInstance().getFreeEditionMobileDevices());
        }
        String count = getModuleProperty("NumberOfMobileDevices");
        return count == null ? "0" : count;
    }

    /**
     * The mobile devices bought: the licence's count, where a count of only the free edition's allowance is no
     * purchase; "0" without the module.
     */
    @Override
    public String getPurchasedMobileCount() {
        String count = getModuleProperty("NumberOfMobileDevices");
        if (count == null) {
            return "0";
        }
        if (LicenseProvider.UNLIMITED.equalsIgnoreCase(count.trim())) {
            return LicenseProvider.UNLIMITED;
        }
        return count.trim().equals(String.valueOf(FreeEditionHandler.getInstance().getFreeEditionMobileDevices())) ? "0" : count.trim();
    }

    /** The MDM edition the licence names; "" without one. */
    @Override
    public String getMDMLiceseEditionType() {
        String edition = getModuleProperty("Edition");
        return edition == null ? "" : edition;
    }

    @Override
    public int getManagedDeviceCount() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), ManagedDeviceHandler.MANAGED, 0));
            return DBUtil.getRecordActualCount(query, "ManagedDevice", "RESOURCE_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot count the managed mobile devices", ex);
            return 0;
        }
    }

    /** Whether the managed devices have reached the licensed count; never for an unlimited licence. */
    @Override
    public boolean isMDMLicenseLimitReached() {
        String licensed = getNoOfMobileDevicesManaged();
        if (LicenseProvider.UNLIMITED.equalsIgnoreCase(licensed.trim())) {
            return false;
        }
        try {
            return getManagedDeviceCount() >= Integer.parseInt(licensed.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "The licensed mobile device count {0} is not a number", licensed);
            return true;
        }
    }

    private String getModuleProperty(String key) {
        Properties module = LicenseProvider.getInstance().getModuleProperties(MODULE);
        return module == null ? null : module.getProperty(key);
    }
}
