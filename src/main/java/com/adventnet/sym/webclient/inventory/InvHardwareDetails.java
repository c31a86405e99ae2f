package com.adventnet.sym.webclient.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A computer's hardware of one type (its hwName, as InvReportsUtil.getHardwareTypes gives it) for the
 * computer-details PDF: the query of its components (InvComponent, InvHWComponent, InvHW, InvManufacturer and the
 * type's detail table), the rows of each component as "Table__COLUMN" text values, the logical disks and the
 * physical memory summary.
 */
public class InvHardwareDetails {

    private static Logger out = Logger.getLogger("InventoryLog");

    /** hwName to the inventory class (InvHardwareType.HARDWARE_TYPE) of the hardware. */
    private Hashtable hwClassHash = new Hashtable();
    /** hwName to the table that holds the type's details. */
    private Hashtable primaryTNHash = new Hashtable();

    /**
     * Reads the hardware types (InvHardwareType) with their detail tables. The hard disks are the disk drives
     * (their partitions come from getLogicalDiskHash).
     */
    public void constructPrimaryTNHash() throws Exception {
        Hashtable hwNames = new InvReportsUtil().constructHardwareTypeHash();
        Iterator rows = SyMUtil.getPersistence().get("InvHardwareType", (Criteria) null).getRows("InvHardwareType");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String hwName = (String) hwNames.get(row.get("DESCRIPTION"));
            if (hwName == null) {
                continue;
            }
            int classID = "harddisk".equals(hwName) ? InvObject.HARDDISK : ((Number) row.get("HARDWARE_TYPE")).intValue();
            hwClassHash.put(hwName, classID);
            String tableName = InvDBUtil.getTableName(classID);
            if (tableName != null) {
                primaryTNHash.put(hwName, tableName);
            }
        }
    }

    /** The table of the type's details; InvHWComponent when the type has none. */
    public String getPrimaryTableName(String hwName) {
        String tableName = (String) primaryTNHash.get(hwName);
        return tableName == null ? "InvHWComponent" : tableName;
    }

    /** The computer's components of the hardware type with their hardware, maker and details. */
    public SelectQuery getHardwareDetailsQuery(Long resourceID, String hwName) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvComponent"));
        query.addJoin(new Join("InvComponent", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN));
        String tableName = (String) primaryTNHash.get(hwName);
        if (tableName != null) {
            query.addJoin(new Join("InvComponent", tableName, new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
        }
        query.addSelectColumn(Column.getColumn(null, "*"));
        Object classID = hwClassHash.get(hwName);
        query.setCriteria(new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvHW", "COMPONENT_TYPE"), classID == null ? -1 : classID, QueryConstants.EQUAL)));
        return query;
    }

    /**
     * One table a component (each entry of inventoryID holds its COMPONENT_ID and HW_ID): every column of its
     * InvHWComponent, InvHW, InvManufacturer and detail rows as text under "Table__COLUMN"; empty columns are left out.
     */
    public List getHashFromDoMultipleRows(DataObject dataObject, List inventoryID) throws Exception {
        List detailList = new ArrayList();
        for (Object ids : inventoryID) {
            Object componentID = ((Hashtable) ids).get("COMPONENT_ID");
            Object hwID = ((Hashtable) ids).get("HW_ID");
            Hashtable detail = new Hashtable();
            for (Iterator tables = dataObject.getTableNames().iterator(); tables.hasNext();) {
                String table = (String) tables.next();
                Row row = null;
                if ("InvHW".equals(table)) {
                    row = dataObject.getRow(table, new Criteria(Column.getColumn(table, "HW_ID"), hwID, QueryConstants.EQUAL));
                } else if ("InvManufacturer".equals(table)) {
                    Row hw = dataObject.getRow("InvHW", new Criteria(Column.getColumn("InvHW", "HW_ID"), hwID, QueryConstants.EQUAL));
                    row = hw == null || hw.get("MANUFACTURER_ID") == null ? null
                            : dataObject.getRow(table, new Criteria(Column.getColumn(table, "MANUFACTURER_ID"), hw.get("MANUFACTURER_ID"), QueryConstants.EQUAL));
                } else if (!"InvComponent".equals(table)) {
                    row = dataObject.getRow(table, new Criteria(Column.getColumn(table, "COMPONENT_ID"), componentID, QueryConstants.EQUAL));
                }
                if (row != null) {
                    putColumns(detail, table, row);
                }
            }
            detailList.add(detail);
        }
        return detailList;
    }

    private static void putColumns(Hashtable detail, String table, Row row) {
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            if (value != null) {
                detail.put(table + "__" + column, String.valueOf(value));
            }
        }
    }

    /**
     * The computer's logical disks: NAME, MEDIA_TYPE (the drive type), FILE_SYSTEM and VOLUME_SERIAL_NUMBER ("--" where
     * not stored), and TOTAL, USED_SPACE and FREE_SPACE each with its unit (UNITS, USED_UNITS, FREE_UNITS).
     */
    public List getLogicalDiskHash(Long resourceID) {
        List disks = new ArrayList();
        DataObject dataObject = InvDBUtil.getInventoryDataInDB(null, resourceID, InvObject.LOGDISK, null, false);
        try {
            Iterator rows = dataObject.getRows("InvLogicalDisk");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Hashtable columns = new Hashtable();
                for (Object column : row.getColumns()) {
                    if (row.get((String) column) != null) {
                        columns.put(column, row.get((String) column));
                    }
                }
                Hashtable disk = new Hashtable();
                disk.put("NAME", text(columns.get("NAME")));
                disk.put("MEDIA_TYPE", text(columns.containsKey("MEDIA_TYPE") ? columns.get("MEDIA_TYPE") : columns.get("DRIVE_TYPE")));
                disk.put("FILE_SYSTEM", text(columns.get("FILE_SYSTEM")));
                disk.put("VOLUME_SERIAL_NUMBER", text(columns.get("VOLUME_SERIAL_NUMBER")));
                long size = columns.get("SIZE") == null ? 0L : ((Number) columns.get("SIZE")).longValue();
                long free = columns.get("FREE_SPACE") == null ? 0L : ((Number) columns.get("FREE_SPACE")).longValue();
                putSize(disk, "TOTAL", "UNITS", size);
                putSize(disk, "USED_SPACE", "USED_UNITS", size - free);
                putSize(disk, "FREE_SPACE", "FREE_UNITS", free);
                disks.add(disk);
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while reading the logical disks of " + resourceID, ex);
        }
        return disks;
    }

    private static String text(Object value) {
        return value == null || String.valueOf(value).isEmpty() ? "--" : String.valueOf(value);
    }

    /** The size in bytes in the largest unit it reaches, two decimals (InvDBUtil.formatHWSize): 1610612736 gives 1.5 and GB. */
    private static void putSize(Hashtable disk, String sizeKey, String unitKey, long bytes) {
        String[] size = InvDBUtil.formatHWSize(bytes).split(" ");
        disk.put(sizeKey, size[0]);
        disk.put(unitKey, size.length > 1 ? size[1] : "");
    }

    /**
     * The physical memory summary, one table in a list: TOTAL_RAM_MEMORY (the computer's, in MB), and LOCATION and
     * NO_OF_SLOTS of its memory array ("--" where not stored).
     */
    public ArrayList getMemoryInfoHash(Long resourceID, List detailHash) throws SyMException {
        ArrayList memoryInfo = new ArrayList();
        try {
            Hashtable info = new Hashtable();
            DataObject computer = SyMUtil.getPersistence().get("InvComputer", new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
            Object totalRam = computer.isEmpty() ? null : computer.getFirstRow("InvComputer").get("TOTAL_RAM_MEMORY_MB");
            info.put("TOTAL_RAM_MEMORY", totalRam == null ? "--" : new DecimalFormat("#.##").format(((Number) totalRam).doubleValue()) + " MB");
            Hashtable array = new Hashtable();
            String arrayTable = InvDBUtil.getTableName(InvObject.PHY_MEM_ARR);
            if (arrayTable != null) {
                DataObject arrayDO = InvDBUtil.getInventoryDataInDB(null, resourceID, InvObject.PHY_MEM_ARR, null, false);
                List arrays = getHashFromDoMultipleRows(arrayDO, componentIDs(arrayDO));
                array = arrays.isEmpty() ? array : (Hashtable) arrays.get(0);
            }
            info.put("LOCATION", text(array.get(arrayTable + "__LOCATION")));
            info.put("NO_OF_SLOTS", text(array.get(arrayTable + "__NO_OF_SLOTS")));
            memoryInfo.add(info);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while reading the memory of " + resourceID, ex);
            throw new SyMException(1002, ex);
        }
        return memoryInfo;
    }

    /** The COMPONENT_ID and HW_ID of each component (InvHWComponent row) of the computer's inventory data. */
    private static List componentIDs(DataObject inventoryDO) throws Exception {
        List ids = new ArrayList();
        Iterator rows = inventoryDO.getRows("InvHWComponent");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Hashtable id = new Hashtable();
            id.put("COMPONENT_ID", row.get("COMPONENT_ID"));
            id.put("HW_ID", row.get("HW_ID"));
            ids.add(id);
        }
        return ids;
    }
}
