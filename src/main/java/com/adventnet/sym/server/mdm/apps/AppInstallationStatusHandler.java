package com.adventnet.sym.server.mdm.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
        Criteria catalogCriteria = new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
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
            Criteria installedCriteria = new Criteria(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdInstalledAppResourceRel", "APP_ID"), appId, QueryConstants.EQUAL));
            DataObject installedDO = DataAccess.get("MdInstalledAppResourceRel", installedCriteria);
            Row installedRow = installedDO.isEmpty() ? new Row("MdInstalledAppResourceRel") : installedDO.getFirstRow("MdInstalledAppResourceRel");
            installedRow.set("RESOURCE_ID", resourceId);
            installedRow.set("APP_ID", appId);
            installedRow.set("SCOPE", scope);
            save(installedDO, installedRow);
        }
        LOGGER.log(Level.INFO, "App group {0} on device {1}: status {2}, remarks {3}", new Object[]{appGroupId, resourceId, status, remarks});
    }

    /**
     * Sets the status and remarks of the app collections on the devices (CollnToResources) and
     * the remarks of the devices' catalog entries of the collections' apps. The app source,
     * platform, package types and silent flag of the distribution are not kept by these tables.
     */
    public void updateAppStatus(List<Long> resourceList, List<Long> collectionList, Map<Long, Long> appGroupIdToAppId, Map<Long, Long> collnIdToAppGroupId,
                                Map<Long, Integer> appGroupToPackageType, int status, String remarks, Integer associatedAppSource, int platformType, Boolean isSilentInstall) throws DataAccessException {
        if (resourceList == null || resourceList.isEmpty() || collectionList == null || collectionList.isEmpty()) {
            return;
        }
        MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceList, collectionList, status, remarks);
        List<Long> appGroupIds = new ArrayList<Long>();
        for (Long collectionId : collectionList) {
            if (collnIdToAppGroupId.get(collectionId) != null) {
                appGroupIds.add(collnIdToAppGroupId.get(collectionId));
            }
        }
        if (!appGroupIds.isEmpty()) {
            DataObject catalogDO = DataAccess.get("MdAppCatalogToResource", new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)));
            Iterator rows = catalogDO.getRows("MdAppCatalogToResource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("REMARKS", remarks);
                row.set("UPDATED_AT", System.currentTimeMillis());
                catalogDO.updateRow(row);
            }
            DataAccess.update(catalogDO);
        }
        LOGGER.log(Level.INFO, "App collections {0} on devices {1}: status {2}, remarks {3}", new Object[]{collectionList, resourceList, status, remarks});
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
