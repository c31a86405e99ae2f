package com.adventnet.sym.server.mdm.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The installation status of apps on devices: the device's app catalog entry
 * (MdAppCatalogToResource: STATUS, REMARKS, INSTALLED_APP_ID) and, for an installed app, the
 * device's installed app (MdInstalledAppResourceRel).
 */
public class AppInstallationStatusHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    /** STATUS of an app installed on the device. */
    private static final int INSTALLED = 2;

    /**
     * Records what the device reported for the app group: the status and remarks of its catalog
     * entry and, when installed, the installed app version (in the given scope, 0 the device).
     */
    public void updateAppInstallationDetailsFromDevice(Long resourceId, Long appGroupId, Long appId, int status, String remarks, int scope) throws Exception {
        Criteria catalogCriteria = new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceId, 0)
                .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupId, 0));
        DataObject catalogDO = DataAccess.get("MdAppCatalogToResource", catalogCriteria);
        Row catalogRow = catalogDO.isEmpty() ? new Row("MdAppCatalogToResource") : catalogDO.getFirstRow("MdAppCatalogToResource");
        catalogRow.set("RESOURCE_ID", resourceId);
        catalogRow.set("APP_GROUP_ID", appGroupId);
        catalogRow.set("STATUS", status);
        catalogRow.set("REMARKS", remarks);
        catalogRow.set("UPDATED_AT", System.currentTimeMillis());
        if (status == INSTALLED) {
            catalogRow.set("INSTALLED_APP_ID", appId);
        }
        save(catalogDO, catalogRow);

        if (status == INSTALLED && appId != null) {
            Criteria installedCriteria = new Criteria(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"), resourceId, 0)
                    .and(new Criteria(Column.getColumn("MdInstalledAppResourceRel", "APP_ID"), appId, 0));
            DataObject installedDO = DataAccess.get("MdInstalledAppResourceRel", installedCriteria);
            Row installedRow = installedDO.isEmpty() ? new Row("MdInstalledAppResourceRel") : installedDO.getFirstRow("MdInstalledAppResourceRel");
            installedRow.set("RESOURCE_ID", resourceId);
            installedRow.set("APP_ID", appId);
            installedRow.set("SCOPE", scope);
            save(installedDO, installedRow);
        }
        LOGGER.log(Level.INFO, "App group {0} on device {1}: status {2}, remarks {3}", new Object[]{appGroupId, resourceId, status, remarks});
    }

    private static void save(DataObject dataObject, Row row) throws Exception {
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }
}
