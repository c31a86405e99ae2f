/*
 * Keeps each customer's archive settings of a module in ArchiveSetting and hands them out as maps
 * keyed customerId, moduleId, isEnabled, daysToRetain and archiveLocation. toMap builds these maps
 * and addupdateArchiveSetting reads the same keys, so a map read here can be changed and written
 * back. The two reads and the write each catch their own failure and log it; a failed read returns
 * an empty result and a failed write saves nothing.
 */
package com.me.smp.dcm.core.dataprovider.dcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the audit archive settings (table ArchiveSetting, one row per customer and
 * module: IS_ENABLED, DAYS_TO_RETAIN, ARCHIVE_LOCATION). Without a row a customer's archive is not
 * enabled. Database failures are logged and read as no settings.
 */
public class ArchiveDataProvider implements IArchiveDataProvider {

    private static final Logger LOGGER = Logger.getLogger("DCMLogger");

    @Override
    public HashMap<Long, HashMap<String, Object>> getArchiveSettings(Integer archiveModuleId) {
        // Stays empty when the module has no rows or the read fails; if a customer had two rows of
        // the module, the later one replaces the earlier.
        HashMap<Long, HashMap<String, Object>> customerMap = new HashMap<>();
        try {
            DataObject archiveDO = SyMUtil.getPersistence().get("ArchiveSetting", new Criteria(Column.getColumn("ArchiveSetting", "MODULE_ID"), archiveModuleId, QueryConstants.EQUAL));
            Iterator iterator = archiveDO.getRows("ArchiveSetting");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                customerMap.put((Long) row.get("CUSTOMER_ID"), toMap(row));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the archive settings of module " + archiveModuleId, ex);
        }
        return customerMap;
    }

    /** The customer's archive settings of the module; empty when there are none. */
    public HashMap<String, Object> getArchiveSettings(Long customerId, Integer archiveModuleId) {
        try {
            // getRow gives the first matching row, or null when the customer has no setting, which
            // falls through to the empty map.
            Row row = getArchiveSettingDO(customerId, archiveModuleId).getRow("ArchiveSetting");
            if (row != null) {
                return toMap(row);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the archive settings of customer " + customerId, ex);
        }
        return new HashMap<>();
    }

    @Override
    public boolean isArchiveEnabled(HashMap<String, Object> archiveMap) {
        // Only a Boolean true counts: a missing key, null, or the String "true" all give false.
        return archiveMap != null && Boolean.TRUE.equals(archiveMap.get("isEnabled"));
    }

    /**
     * Adds or updates the row of the map's "customerId" and "moduleId" with the values of
     * "isEnabled", "daysToRetain" and "archiveLocation" that the map holds.
     */
    public void addupdateArchiveSetting(HashMap<String, Object> archiveMap) {
        try {
            // Going through toString accepts a Long or a numeric String such as "12"; a missing
            // key throws, which the catch below logs, and nothing is saved.
            Long customerId = Long.valueOf(archiveMap.get("customerId").toString());
            Integer moduleId = Integer.valueOf(archiveMap.get("moduleId").toString());
            DataObject archiveDO = getArchiveSettingDO(customerId, moduleId);
            Row row = archiveDO.getRow("ArchiveSetting");
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("ArchiveSetting");
                row.set("CUSTOMER_ID", customerId);
                row.set("MODULE_ID", moduleId);
            }
            // Each column is set only when its key is present, so an update that leaves out a key
            // keeps the stored value.
            if (archiveMap.containsKey("isEnabled")) {
                // Any value whose text is "true", in any case, becomes true; everything else, null
                // included, becomes false.
                row.set("IS_ENABLED", Boolean.valueOf(String.valueOf(archiveMap.get("isEnabled"))));
            }
            if (archiveMap.containsKey("daysToRetain")) {
                row.set("DAYS_TO_RETAIN", Integer.valueOf(archiveMap.get("daysToRetain").toString()));
            }
            if (archiveMap.containsKey("archiveLocation")) {
                row.set("ARCHIVE_LOCATION", archiveMap.get("archiveLocation"));
            }
            if (isNew) {
                archiveDO.addRow(row);
            } else {
                archiveDO.updateRow(row);
            }
            // The one update call writes whichever of the add or the update was queued on the data
            // object.
            SyMUtil.getPersistence().update(archiveDO);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot save the archive settings " + archiveMap, ex);
        }
    }

    /**
     * Both criteria must match, so the result holds this customer's row of this module, or none.
     */
    private DataObject getArchiveSettingDO(Long customerId, Integer archiveModuleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ArchiveSetting", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ArchiveSetting", "MODULE_ID"), archiveModuleId, QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get("ArchiveSetting", criteria);
    }

    private HashMap<String, Object> toMap(Row row) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("customerId", row.get("CUSTOMER_ID"));
        map.put("moduleId", row.get("MODULE_ID"));
        map.put("isEnabled", row.get("IS_ENABLED"));
        map.put("daysToRetain", row.get("DAYS_TO_RETAIN"));
        map.put("archiveLocation", row.get("ARCHIVE_LOCATION"));
        return map;
    }
}
