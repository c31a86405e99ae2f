/*
 * Writes a computer's operating system record from WMI data into InvComputerOSRel, either updating
 * the stored row or inserting a new one. populateOSData reads the stored row and builds a row from
 * the WMI data through InvWMIDataHandler. It writes only when nothing is stored or when the
 * handler reports that the two rows differ, and it returns whether a write happened. Before rows
 * are compared or saved, setVirtualMemory folds VISIBLE_MEMORY into VIRTUAL_MEMORY, and
 * setMemoryInString fills the four _MB columns by dividing by 1024. Every failure inside
 * populateOSData surfaces as a SyMException with code 1001.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.List;
import java.util.logging.Logger;

public class InvOSDataPopulator {

    private static String sourceClass = "InvOSDataPopulator";

    /**
     * Both database writes in populateOSData run in blocks synchronized on this object, so two
     * threads never run them at the same time.
     */
    private static final Boolean OS_LOCK = Boolean.TRUE;

    private static Logger logger = Logger.getLogger("InventoryLog");

    public static boolean populateOSData(DataObject wmiDO, String strComputer, Long resourceID, Long componentID, Long softwareID)
            throws SyMException {
        String sourceMethod = "populateOSData";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is called!!");
        boolean bWMIDataNotInSync = false;
        boolean updated = false;
        // Class ID 1 is used to fetch the OS indexes from the WMI data and is also passed to the
        // sync check.
        int nClassID = 1;
        try {

            List lisIndexes = InvWMIDataHandler.getClassIDIndexes(wmiDO, nClassID);
            // This SyMException is caught by the catch at the end and wrapped again in a new
            // SyMException with the same code.
            if (lisIndexes == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Problem while getting the OS indexes for : " + strComputer);
                throw new SyMException(1001, "Problem while getting the OS indexes for : " + strComputer, null);
            }

            // Fetch the OS row stored in DB for this computer
            Column col = Column.getColumn("InvComputerOSRel", "COMPUTER_ID");
            Criteria crit = new Criteria(col, resourceID, QueryConstants.EQUAL);
            DataObject dobj = DataAccess.get("InvComputerOSRel", crit);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "OS DataObject in DB : {0}", new Object[]{dobj});
            int count = lisIndexes.size();
            // An empty index list throws here and also ends up as SyMException 1001.
            int index = ((Integer) lisIndexes.get(0)).intValue();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "OS Criteria : {0}", new Object[]{crit});
            Row dbRow = dobj.getRow("InvComputerOSRel", crit);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DB row : {0}", new Object[]{dbRow});
            // dbRow is non-null only when a row for this COMPUTER_ID is stored; null leads to the
            // insert branch.
            if (dbRow != null) {
                // Row is present so execute update
                dbRow = setVirtualMemory(dbRow);
                // Construct row from WMI data
                Row wmiParsedRow = InvWMIDataHandler.createInvComputerOSRelRow(wmiDO);
                // A null parsed row leaves the stored row untouched, and the method returns false.
                if (wmiParsedRow != null) {
                    wmiParsedRow = setVirtualMemory(wmiParsedRow);
                    // Runs after setVirtualMemory, so VIRTUAL_MEMORY_MB is derived from the summed
                    // value.
                    wmiParsedRow = setMemoryInString(wmiParsedRow);
                    wmiParsedRow.set("COMPONENT_ID", componentID);
                    wmiParsedRow.set("SOFTWARE_ID", softwareID);
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                            new StringBuilder().append(strComputer).append(" : WMI Row after setMemoryString is : ").append(wmiParsedRow).toString());
                    if (!(InvWMIDataHandler.isWMIDataSyncWithDB(wmiParsedRow, dbRow, nClassID))) {
                        SyMLogger.info(logger, sourceClass, sourceMethod, new StringBuilder().append(strComputer).append(" : WMI & DB data are NOT in sync for OS.")
                                .toString());
                        bWMIDataNotInSync = true;
                        // Updating rows in dobj
                        dbRow.setAll(wmiParsedRow.getValues());
                        dbRow.set("COMPUTER_ID", resourceID);
                        dbRow.set("COMPONENT_ID", componentID);
                        dbRow.set("SOFTWARE_ID", softwareID);
                        dobj.updateRow(dbRow);
                        // updated becomes true only after the database update returns; if the
                        // update throws, the method exits with SyMException instead.
                        synchronized (OS_LOCK) {
                            DBHandlerFactoryProvider.getDBHandler().update(dobj);
                            updated = true;
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "DO to be updated with InvComputerOSRel row : {0}", new Object[]{dobj});
                    }
                    else {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "WMI data and DB data are in SYNC for OS.");
                    }
                }
            }

            else {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Operating System data not present in DB for : {0}", new Object[]{strComputer});
                synchronized (OS_LOCK) {
                    // Unlike the update branch, a null parsed row here throws NullPointerException
                    // on the next line, which is reported as SyMException 1001.
                    Row objectRow = InvWMIDataHandler.createInvComputerOSRelRow(wmiDO);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "objectRow row from createInvComputerOSRelRow: " + objectRow);
                    objectRow.set("COMPUTER_ID", resourceID);
                    objectRow.set("COMPONENT_ID", componentID);
                    objectRow.set("SOFTWARE_ID", softwareID);
                    objectRow = setVirtualMemory(objectRow);
                    objectRow = setMemoryInString(objectRow);
                    DataObject newdobj = DataAccess.constructDataObject();
                    newdobj.addRow(objectRow);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "DO to be populated (added) with InvComputerOS row : " + newdobj);
                    DBHandlerFactoryProvider.getDBHandler().add(newdobj);
                    updated = true;
                }
            }
            return updated;
        }
        catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Adds VISIBLE_MEMORY to VIRTUAL_MEMORY in place; for example, 2048 and 1024 give 3072. A null
     * or non-Long value throws inside the try, is logged as a warning, and the row is returned
     * unchanged.
     */
    private static Row setVirtualMemory(Row row) throws Exception {
        String sourceMethod = "setVirtualMemory";

        try {

            Long val1 = (Long) row.get("VIRTUAL_MEMORY");

            Long val2 = (Long) row.get("VISIBLE_MEMORY");

            long val = val1 + val2;
            row.set("VIRTUAL_MEMORY", new Long(val));

        }
        catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, new StringBuilder().append("Exception occured : ").append(ex).toString());

        }
        return row;
    }

    /**
     * Fills the four _MB columns with each memory value divided by 1024 using integer division, so
     * 3072 gives 3 and 1500 gives 1. All four conversions happen before any set, so if one value
     * is null or not a Long, no _MB column is written; the error is logged and the row is returned
     * as is.
     */
    private static Row setMemoryInString(Row row) throws Exception {
        String sourceMethod = "setMemoryInString";
        try {
            Long val1 = (Long) row.get("VIRTUAL_MEMORY");
            Long val2 = (Long) row.get("FREE_VIRTUAL_MEMORY");
            Long val3 = (Long) row.get("VISIBLE_MEMORY");
            Long val4 = (Long) row.get("FREE_VISIBLE_MEMORY");

            // intValue keeps only the low 32 bits of the long, so a value above Integer.MAX_VALUE
            // wraps before the division.
            int value1 = val1.intValue();
            value1 = value1 / (1024);
            int value2 = val2.intValue();
            value2 = value2 / (1024);
            int value3 = val3.intValue();
            value3 = value3 / (1024);
            int value4 = val4.intValue();
            value4 = value4 / (1024);

            row.set("VIRTUAL_MEMORY_MB", new Integer(value1));
            row.set("FREE_VIRTUAL_MEMORY_MB", new Integer(value2));
            row.set("VISIBLE_MEMORY_MB", new Integer(value3));
            row.set("FREE_VISIBLE_MEMORY_MB", new Integer(value4));
        }
        catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured : ", ex);
        }
        return row;
    }
}
