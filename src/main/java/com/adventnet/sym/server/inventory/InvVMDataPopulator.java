/*
 * Maps property values from a WMI-derived DataObject onto rows of the inventory virtual-machine
 * tables, and keeps those tables in step for one computer. getOldVMData loads a computer's
 * existing VM rows, and getVMIDList takes their VM ids from that result. The addUpdate* methods
 * fill a caller-supplied Row for the record at indexList.get(i), reading each value through
 * InvWMIDataHandler.getPropertyValueFromWMIData and converting numbers with checkValueLong or
 * checkValueint. OS-class records are matched to a VM by GUID, so the VM's details and network
 * rows must already be in the DataObject passed to addNewOSDetails, updateIPAddressDetails or
 * updateOSDetails. Platform and sub type names become ids through lookup tables; only the sub type
 * table gains new rows. Every method except checkValueLong and checkValueint catches and logs its
 * own exceptions, so callers get null, a partly filled row or an unchanged DataObject instead of
 * an exception.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * All members are static, and the only shared state is the logger and the class name passed to
 * each SyMLogger call.
 */
public class InvVMDataPopulator {
    private static String sourceClass = "InvVMDataPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * Retrieve all the VM Details for the Existing Config
     * @param resID
     */
    public static DataObject getOldVMData(Long resID) {
        String sourceMethod = "getOldData";
        DataObject oldDataDO = null;
        try {
            // One query reads InvVirtualMachine and its six child tables, joined on VM_ID. The two
            // inner joins return a VM only if it has both an InvVMDetails and an
            // InvVMAdditionalDetails row; the left joins keep VMs that have no memory, network,
            // processor or OS row.
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvVirtualMachine"));
            query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("InvVirtualMachine", "InvVMAdditionalDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("InvVirtualMachine", "InvVMMemory", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("InvVirtualMachine", "InvVMNetwork", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("InvVirtualMachine", "InvVMProcessor", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("InvVirtualMachine", "InvVMOSDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.LEFT_JOIN));
            // Every column is selected so that rows of all joined tables reach the DataObject; the
            // update methods below look up InvVMNetwork and InvVMOSDetails rows in it by table
            // name.
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), resID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            oldDataDO = DataAccess.get(query);
        } catch (Exception ex) {
            // A failure is only logged, and the method then returns the null that oldDataDO
            // started with.
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting getOldData : " + ex);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "OldData to be returned");
        return oldDataDO;
    }

    /**
     * Add or Update Data to InvVirtualMachine
     * @param resID
     * @param wmidataDO
     * @param indexList
     * @param i
     * @param vmRow
     */
    public static Row addUpdateVMData(Long resID, DataObject wmidataDO, List<Integer> indexList, int i, Row vmRow) {
        String sourceMethod = "addUpdateVMData";
        try {
            // A null row is passed through untouched, so the caller gets null back.
            if (vmRow != null) {
                // The platform name is read from the VM computer-system class record at
                // indexList.get(i) and turned into an id by setPlatformID. An unknown name leaves
                // VM_PLATFORM null, because setPlatformID never adds a platform.
                Long VMPlatformID = setPlatformID(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_PLATFORM, indexList.get(i), 0));
                // COMPUTER_ID is the column that getOldVMData, getVMIDList and removeVMDetails
                // filter on, so it must be set for this VM to be found again.
                vmRow.set("COMPUTER_ID", resID);
                vmRow.set("VM_PLATFORM", VMPlatformID);
            }
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting addUpdateVMData : " + ex);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "addUpdateVMData to be returned");
        return vmRow;
    }

    /**
     * Add or Update VM Details (Name, GUID, etc..,) to InvVMDetails
     * @param wmidataDO
     * @param indexList
     * @param i
     * @param vmDetailsRow
     */
    public static Row addUpdateVMDetailsData(DataObject wmidataDO, List<Integer> indexList, int i, Row vmDetailsRow) {
        String sourceMethod = "addUpdateVMDetailsData";
        try {
            if (vmDetailsRow != null) {
                vmDetailsRow.set("VM_INSTANCE_ID", 123);
                // Every value here comes from the same computer-system record, indexList.get(i),
                // with the final argument fixed at 0.
                vmDetailsRow.set("NAME", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_NAME, indexList.get(i), 0));
                vmDetailsRow.set("CAPTION", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_CAPTION, indexList.get(i), 0));
                // GUID is the key that addNewOSDetails, updateIPAddressDetails and updateOSDetails
                // use to match OS-class records to this VM.
                vmDetailsRow.set("GUID", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_GUID, indexList.get(i), 0));
                // checkValueLong turns a missing value, "-" or "--" into 0. A non-numeric string
                // throws instead, and the catch below then returns the row with NAME, CAPTION and
                // GUID set but INSTALLED_DATE unset.
                vmDetailsRow.set("INSTALLED_DATE", checkValueLong(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_INSTALLED_DATE, indexList.get(i), 0)));
            }
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting addUpdateVMDetailsData : " + ex);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "addUpdateVMDetailsData to be returned");
        return vmDetailsRow;
    }

    /**
     * Add or Update VM Additional Details (Up Time, Status, etc..,) to InvVMAdditionalDetails
     * @param wmidataDO
     * @param indexList
     * @param i
     * @param vmAdditionalDetailsRow
     */
    public static Row addUpdateVMAdditionalDetails(DataObject wmidataDO, List<Integer> indexList, int i, Row vmAdditionalDetailsRow) {
        String sourceMethod = "addUpdateVMAdditionalDetails";
        try {
            if (vmAdditionalDetailsRow != null) {
                // UP_TIME is parsed first. If checkValueLong throws here, none of the status, sub
                // type or notes fields below are set.
                vmAdditionalDetailsRow.set("UP_TIME", checkValueLong(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_UP_TIME, indexList.get(i), 0)));
                // HEALTH_STATUS_ID and ENABLED_STATUS_ID store the property values as read,
                // without any lookup or conversion.
                vmAdditionalDetailsRow.set("HEALTH_STATUS_ID", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_HEALTH_STATE, indexList.get(i), 0));
                vmAdditionalDetailsRow.set("ENABLED_STATUS_ID", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_ENABLED_STATE, indexList.get(i), 0));
                // setSubTypeID maps the sub type text to an id. It inserts an InvVMSubType row for
                // a name not seen before and treats a null value as "-".
                vmAdditionalDetailsRow.set("SUB_TYPE_ID", setSubTypeID(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_SUB_TYPE, indexList.get(i), 0)));
                vmAdditionalDetailsRow.set("NOTES", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID, wmidataDO, InvSecurityConstants.VM_NOTES, indexList.get(i), 0));
            }
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting addUpdateVMAdditionalDetails : " + ex);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "addUpdateVMAdditionalDetails to be returned");
        return vmAdditionalDetailsRow;
    }

    /**
     * Add or Update VM Memory Details (Allocated Memory, Dynamic Memory, etc..,) to InvVMMemory
     * @param wmidataDO
     * @param indexList
     * @param i
     * @param vmMemoryRow
     */
    public static Row addUpdateVMMemoryDetails(DataObject wmidataDO, List<Integer> indexList, int i, Row vmMemoryRow) {
        String sourceMethod = "addUpdateVMMemoryDetails";
        try {
            // Unlike addUpdateVMData and the two details methods, this method has no null guard. A
            // null vmMemoryRow raises an exception that the catch below logs, and null is
            // returned.
            vmMemoryRow.set("ALLOCATED_MEMORY_MB", checkValueLong(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_MEMORY_CLASS_ID, wmidataDO, InvSecurityConstants.VM_ALLOCATED_MEMORY, indexList.get(i), 0)));
            // The GB value is derived from the MB value just stored. The Long division truncates
            // before Math.round runs, so 1536 MB gives 1 and 1023 MB gives 0. The cast holds
            // because checkValueLong always returns a Long.
            vmMemoryRow.set("ALLOCATED_MEMORY_GB", Math.round(((Long)vmMemoryRow.get("ALLOCATED_MEMORY_MB")/1024)));
            vmMemoryRow.set("IS_DYNAMIC_MEMORY", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_MEMORY_CLASS_ID, wmidataDO, InvSecurityConstants.VM_IS_DYNAMIC_MEMORY, indexList.get(i), 0));
            vmMemoryRow.set("MEMORY_LIMIT_MB", checkValueLong(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_MEMORY_CLASS_ID, wmidataDO, InvSecurityConstants.VM_MEMORY_LIMIT, indexList.get(i), 0)));
            // This uses the same truncating conversion as above; for example, a limit of 2048 MB
            // gives 2.
            vmMemoryRow.set("MEMORY_LIMIT_GB", Math.round(((Long)vmMemoryRow.get("MEMORY_LIMIT_MB")/1024)));
            vmMemoryRow.set("RESERVATION_IN_MB", checkValueLong(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_MEMORY_CLASS_ID, wmidataDO, InvSecurityConstants.VM_RESERVATION, indexList.get(i), 0)));
            // A reservation of 512 MB gives 0 here, by the same division.
            vmMemoryRow.set("RESERVATION_IN_GB", Math.round(((Long)vmMemoryRow.get("RESERVATION_IN_MB")/1024)));
            vmMemoryRow.set("WEIGHT", checkValueLong(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_MEMORY_CLASS_ID, wmidataDO, InvSecurityConstants.VM_WEIGHT, indexList.get(i), 0)));
            vmMemoryRow.set("INSTANCE_ID", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_MEMORY_CLASS_ID, wmidataDO, InvSecurityConstants.VM_MEMORY_INSTANCE_ID, indexList.get(i), 0));
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception Occurs while Processing VM Memory Details  : " + ex);
        }
        return vmMemoryRow;
    }

    /**
     * Add or Update VM Processor Details (LIMIT, WEIGHT, etc..,) to InvVMProcessor
     * @param wmidataDO
     * @param indexList
     * @param i
     * @param vmProcessorRow
     */
    public static Row addUpdateProcessorDetails(DataObject wmidataDO, List<Integer> indexList, int i, Row vmProcessorRow) {
        String sourceMethod = "addUpdateProcessorDetails";
        try {
            // There is no null guard here either, so a null row ends in the catch and null is
            // returned.
            vmProcessorRow.set("INSTANCE_ID", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_PROCESSOR_CLASS_ID, wmidataDO, InvSecurityConstants.VM_PROCESSOR_INSTANCE_ID, indexList.get(i), 0));
            // Counts and weights are stored as Long and the two percentages as int. A non-numeric
            // value stops every later field from being set.
            vmProcessorRow.set("LOGICAL_PROCESSOR_COUNT", checkValueLong(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_PROCESSOR_CLASS_ID, wmidataDO, InvSecurityConstants.VM_PROCESSOR_COUNT, indexList.get(i), 0)));
            vmProcessorRow.set("LIMIT_PERCENT", checkValueint(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_PROCESSOR_CLASS_ID, wmidataDO, InvSecurityConstants.VM_PROCESSOR_LIMIT, indexList.get(i), 0)));
            vmProcessorRow.set("RESERVE_PERCENT", checkValueint(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_PROCESSOR_CLASS_ID, wmidataDO, InvSecurityConstants.VM_PROCESSOR_RESERVATION, indexList.get(i), 0)));
            vmProcessorRow.set("RELATIVE_WEIGHT", checkValueLong(InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_PROCESSOR_CLASS_ID, wmidataDO, InvSecurityConstants.VM_PROCESSOR_WEIGHT, indexList.get(i), 0)));
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception Occurs while Processing VM Processor Details  : " + ex);
        }
        return vmProcessorRow;
    }

    /**
     * Add or Update VM Network Details (MAC Address, etc..,) to InvVMNetwork
     * @param wmidataDO
     * @param indexList
     * @param i
     * @param vmNetworkRow
     */
    public static Row addUpdateNetworkDetails(DataObject wmidataDO, List<Integer> indexList, int i, Row vmNetworkRow) {
        String sourceMethod = "addUpdateNetworkDetails";
        try {
            // There is no null guard, so a null vmNetworkRow ends in the catch and is returned as
            // null.
            vmNetworkRow.set("MAC_ADDRESS", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_NETWORK_CLASS_ID, wmidataDO, InvSecurityConstants.VM_MAC_ADDRESS, indexList.get(i), 0));
            vmNetworkRow.set("IS_STATIC_MAC_ENABLE", InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_NETWORK_CLASS_ID, wmidataDO, InvSecurityConstants.VM_IS_STATIC_MAC_ENABLE, indexList.get(i), 0));
            // IP_ADDRESS starts as "--" because the IP comes from the OS class instead.
            // addNewOSDetails, updateIPAddressDetails or updateOSDetails later overwrite this
            // value.
            vmNetworkRow.set("IP_ADDRESS", "--");
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception Occurs while Processing VM Network Details  : " + ex);
        }
        return vmNetworkRow;
    }

        /**
     * Add OS Details for a new VM and update its IP Address
     */
    public static DataObject addNewOSDetails(DataObject wmidataDO, DataObject addDO, List<Integer> indexList, int i) {
        String sourceMethod = "addNewOSDetails";
        try {
            // An OS-class record is tied to a VM only by GUID. The InvVMDetails row with that GUID
            // must already be in addDO, and its VM_ID then finds the InvVMNetwork row. The details
            // and network rows therefore have to be added before this call. If either row is
            // missing, the null lookup throws and addDO comes back without an OS row.
            String GUID = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_OS_GUID, indexList.get(i), 0);
            Row row = addDO.getRow("InvVMDetails",new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL));
            Row VMNetworkRow = addDO.getRow("InvVMNetwork",new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), row.get("VM_ID"), QueryConstants.EQUAL));
            Row VMOSRow = new Row("InvVMOSDetails");
            VMOSRow.set("VM_ID",row.get("VM_ID"));
            VMOSRow.set("OPERATING_SYSTEM",InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_OS_NAME, indexList.get(i), 0));
            VMNetworkRow.set("IP_ADDRESS",InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_IP_ADDRESS, indexList.get(i), 0));
            VMOSRow.set("OS_VERSION",InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_OS_VERSION, indexList.get(i), 0));
            // The OS row is new and is added. The network row already exists in addDO and is
            // updated in place with the IP.
            addDO.addRow(VMOSRow);
            addDO.updateRow(VMNetworkRow);
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception Occurs while Processing Add VM OS Details  : " + ex);
        }
        return addDO;
    }
        public static DataObject addOSDetails(DataObject wmidataDO, DataObject addDO, List<Integer> indexList, int i, Long vmID) {
            String sourceMethod = "addOSDetails";
            try {
            
                // This method is for when the VM's id is already known. It makes no GUID lookup
                // and leaves the network row's IP alone, so it only appends a new InvVMOSDetails
                // row to addDO.
                Row VMOSRow = new Row("InvVMOSDetails");
                VMOSRow.set("VM_ID",vmID);
                VMOSRow.set("OPERATING_SYSTEM",InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_OS_NAME, indexList.get(i), 0));
                VMOSRow.set("OS_VERSION",InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_OS_VERSION, indexList.get(i), 0));
                addDO.addRow(VMOSRow);
            } catch (Exception ex) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception Occurs while Processing Add VM OS Details  : " + ex);
            }
            return addDO;
        }

    /**
     * Update IP Address Details
     */
    public static DataObject updateIPAddressDetails(DataObject wmidataDO, DataObject oldDataDO, List<Integer> indexList, int i) {
        String sourceMethod = "updateIPAddressDetails";
        try {
            // oldDataDO is expected to be the joined result of getOldVMData, which holds the VM
            // and network rows searched here.
            String GUID = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_OS_GUID, indexList.get(i), 0);
            Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
            Row oldVMDetailsRow = oldDataDO.getRow("InvVirtualMachine",criteriaGUID);
            // If no VM matches the GUID, the null row makes this line throw, and oldDataDO is
            // returned unchanged.
            Long VM_ID = (Long)oldVMDetailsRow.get("VM_ID");
            Row VMNetworkRow = oldDataDO.getRow("InvVMNetwork",new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VM_ID, QueryConstants.EQUAL));
            VMNetworkRow.set("IP_ADDRESS",InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_IP_ADDRESS, indexList.get(i), 0));
            // The change stays in oldDataDO, which is returned; no persistence call is made here.
            oldDataDO.updateRow(VMNetworkRow);
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception Occurs while Processing Add VM OS Details  : " + ex);
        }
        return oldDataDO;
    }

    /**
     * Update OS Details
     */
    public static DataObject updateOSDetails(DataObject wmidataDO, DataObject oldDataDO, List<Integer> indexList, int i) {
        String sourceMethod = "updateOSDetails";
        try {
            String GUID = InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_OS_GUID, indexList.get(i), 0);
            Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
            Row oldVMDetailsRow = oldDataDO.getRow("InvVirtualMachine",criteriaGUID);
            Long VM_ID = (Long)oldVMDetailsRow.get("VM_ID");
            Row VMNetworkRow = oldDataDO.getRow("InvVMNetwork",new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VM_ID, QueryConstants.EQUAL));
            // A VM with no InvVMOSDetails row is possible, because getOldVMData left-joins that
            // table. For such a VM the next line throws before either row is changed. addOSDetails
            // is the method that creates that row.
            Row VMOSRow = oldDataDO.getRow("InvVMOSDetails",new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), VM_ID, QueryConstants.EQUAL));
            VMOSRow.set("OPERATING_SYSTEM",InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_OS_NAME, indexList.get(i), 0));
            VMNetworkRow.set("IP_ADDRESS",InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_IP_ADDRESS, indexList.get(i), 0));
            VMOSRow.set("OS_VERSION",InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.VM_OS_CLASS_ID, wmidataDO, InvSecurityConstants.VM_OS_VERSION, indexList.get(i), 0));
            // Both rows are updated only in oldDataDO; nothing is written to the database here.
            oldDataDO.updateRow(VMOSRow);
            oldDataDO.updateRow(VMNetworkRow);
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception Occurs while Processing update VM OS Details  : " + ex);
        }
        return oldDataDO;
    }

    /**
     * Delete the removed VMs of the given computer
     */
    public static void removeVMDetails(Long resId, List removedVMIDs) {
        String sourceMethod = "removeVMDetails";
        try {
            DeleteQuery deleteVMDetails = new DeleteQueryImpl("InvVirtualMachine");
            // Both conditions must hold, so an id in removedVMIDs that belongs to another computer
            // is not deleted.
            Criteria ruleCrit = new Criteria(Column.getColumn("InvVirtualMachine", "VM_ID"), removedVMIDs.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), resId, QueryConstants.EQUAL));
            deleteVMDetails.setCriteria(ruleCrit);
            // Unlike the update methods, this call goes straight to persistence, and only
            // InvVirtualMachine is named in the delete.
            SyMUtil.getPersistence().delete(deleteVMDetails);
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception Occurs while Deleting VM Details  : " + ex);
        }
    }

    /**
     * Look up the Platform ID for the given VM Platform Name
     */
    public static Long setPlatformID(String strPlatformName) {
        String sourceMethod = "setPlatformID";
        Long platformID = null;
        try {
            Column platformCol = Column.getColumn("InvVMPlatform", "PLATFORM_NAME");
            Criteria crit = new Criteria(platformCol, (Object)strPlatformName, QueryConstants.EQUAL, false);
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvVMPlatform"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            // The lookup is by the criteria on PLATFORM_NAME. When no platform matches, no row is
            // found, the method ends in the catch, and it returns null; unlike setSubTypeID,
            // nothing is inserted.
            DataObject dobj = SyMUtil.getPersistence().get("InvVMPlatform", crit);
            Row platformRow = dobj.getRow("InvVMPlatform");
            platformID = (Long)platformRow.get("VM_PLATFORM_ID");
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Platform ID : " + ex);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Platform to be returned");
        return platformID;
    }

    /**
     * Look up the Sub Type ID for the given VM Sub Type, adding the Sub Type to DB when it is new
     */
    public static Long setSubTypeID(Object subType) {
        String sourceMethod = "strSubTypeID";
        Long subTypeID = null;
        // A null sub type is looked up and stored as "-", so every VM without a sub type maps to
        // the "-" row.
        String strSubType="-";
        try {
            if(subType != null) {
                strSubType = subType.toString();
            }
            Column subTypeCol = Column.getColumn("InvVMSubType", "SUB_TYPE");
            Criteria crit = new Criteria(subTypeCol, (Object)strSubType, QueryConstants.EQUAL, false);
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvVMSubType"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Row subTypeRow = null;
            // A null or empty result means the name is new.
            if (dobj != null && !dobj.isEmpty()) {
                subTypeRow = dobj.getRow("InvVMSubType");
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Sub Type row : {0}", new Object[] { subTypeRow });
            if (subTypeRow == null) {
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                        "New Sub Type is identified : " + strSubType);
                Row newSubTypeRow = new Row("InvVMSubType");
                newSubTypeRow.set("SUB_TYPE", strSubType);
                DataObject newDO = SyMUtil.getPersistence().constructDataObject();
                newDO.addRow(newSubTypeRow);
                // After the add, the same query runs again to read back the stored row and its
                // VM_SUB_TYPE_ID. For example, the first VM with sub type ABC inserts a row, and
                // later VMs with ABC take the else branch and reuse that id.
                DataAccess.add(newDO);
                dobj = SyMUtil.getPersistence().get(query);
                newSubTypeRow = dobj.getRow("InvVMSubType");
                subTypeID = (Long)newSubTypeRow.get("VM_SUB_TYPE_ID");
            } else {
                SyMLogger.debug(logger, sourceClass, sourceMethod, strSubType
                        + " is already present in DB.");
                subTypeID = (Long)subTypeRow.get("VM_SUB_TYPE_ID");
            }
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Sub Type ID : " + ex);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Sub Type to be returned");
        return subTypeID;
    }
    
    public static List getVMIDList(Long resourceID, DataObject vmOldDO) {
        String sourceMethod = "getVMIDList";
        // An empty list is returned when vmOldDO has no rows for the computer or when reading
        // fails, for example when vmOldDO is null.
        List vmIDs = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
            // The filter runs over the rows already in the DataObject, not against the database.
            Iterator iter = vmOldDO.getRows("InvVirtualMachine", criteria);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                vmIDs.add(row.get("VM_ID"));
            }
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while geting VM ID List for "+resourceID, e);
        }
        return vmIDs;
    }
    
    public static Long checkValueLong(String temp) {
        // null, "-" and "--" all count as missing and become 0. Any other text must parse as a
        // whole number: "4096" gives 4096, while "12.5" throws a NumberFormatException that the
        // populate methods catch.
        if(temp==null || temp.compareTo("-")==0 || temp.compareTo("--")==0) {
            return 0L;
        } else {
            return Long.parseLong(temp);
        }
    }
    public static int checkValueint(String temp) {
        // The rules match checkValueLong, for int columns. A value above Integer.MAX_VALUE also
        // throws.
        if(temp==null || temp.compareTo("-")==0 || temp.compareTo("--")==0) {
            return 0;
        } else {
            return Integer.parseInt(temp);
        }
    }
}
