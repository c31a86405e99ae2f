package com.me.idps.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.idps.core.model.DomainModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The sync details the server keeps per directory domain (DMDomainSyncDetails, one row a domain): the
 * directory object types the sync fetches, whether the sync is on, and the fetch status
 * (FETCH_STATUS, a DirectoryUtil sync status) and time of the last successful sync
 * (LAST_SUCCESSFUL_SYNC) the directory sync records.
 */
public class DMDomainSyncDetailsDataHandler {

    private static final Logger LOGGER = Logger.getLogger("IDPSLogger");

    private static final String TABLE = "DMDomainSyncDetails";

    /** The directory object types the sync of a domain fetches. */
    public static class SyncSettings {

        private final List<Integer> syncObjectTypes;

        SyncSettings(List<Integer> syncObjectTypes) {
            this.syncObjectTypes = syncObjectTypes;
        }

        public List<Integer> getSyncObjectTypes() {
            return syncObjectTypes;
        }
    }

    private static DataObject getSyncDetailsDO(Long domainID) throws Exception {
        return SyMUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "DOMAIN_ID"), domainID, QueryConstants.EQUAL));
    }

    /** The object types the domain's sync fetches; none when the domain has no sync settings. */
    public static SyncSettings getObjectTypesToBeSynced(Long domainID) throws Exception {
        List<Integer> objectTypes = new ArrayList<>();
        DataObject syncDO = getSyncDetailsDO(domainID);
        if (syncDO != null && !syncDO.isEmpty()) {
            String types = (String) syncDO.getFirstValue(TABLE, "SYNC_OBJECT_TYPES");
            if (types != null) {
                for (String type : types.split(",")) {
                    if (!type.trim().isEmpty()) {
                        objectTypes.add(Integer.valueOf(type.trim()));
                    }
                }
            }
        }
        return new SyncSettings(Collections.unmodifiableList(objectTypes));
    }

    /**
     * Keeps the object types the domain's sync fetches (in place of those kept before) and whether
     * the sync is on. The last flag is not used by this server.
     */
    public static void addOrUpdateDirectorySyncSettings(DomainModel domainModel, Set<Integer> objectTypes, Boolean syncEnabled, boolean unused) throws Exception {
        Long domainID = domainModel.getDomainID();
        StringBuilder types = new StringBuilder();
        for (Integer type : new TreeSet<>(objectTypes)) {
            types.append(types.length() == 0 ? "" : ",").append(type);
        }
        DataObject syncDO = getSyncDetailsDO(domainID);
        boolean isNew = syncDO.isEmpty();
        Row row = isNew ? new Row(TABLE) : syncDO.getFirstRow(TABLE);
        if (isNew) {
            row.set("DOMAIN_ID", domainID);
        }
        row.set("SYNC_OBJECT_TYPES", types.toString());
        row.set("SYNC_ENABLED", syncEnabled);
        if (isNew) {
            syncDO.addRow(row);
            SyMUtil.getPersistence().add(syncDO);
        } else {
            syncDO.updateRow(row);
            SyMUtil.getPersistence().update(syncDO);
        }
        LOGGER.log(Level.INFO, "Sync settings of domain {0}: object types {1}, sync enabled {2}", new Object[]{domainModel.getName(), types, syncEnabled});
    }

    /** The value of the column (FETCH_STATUS, LAST_SUCCESSFUL_SYNC ...) of the domain's sync details; null when none is kept. */
    public static Object getDMdomainSyncDetail(Long domainID, String columnName) throws Exception {
        DataObject syncDO = getSyncDetailsDO(domainID);
        return syncDO == null || syncDO.isEmpty() ? null : syncDO.getFirstValue(TABLE, columnName);
    }
}
