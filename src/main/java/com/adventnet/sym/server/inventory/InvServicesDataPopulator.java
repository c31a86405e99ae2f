/*
 * Keeps a computer's stored service records (class ID 31, table InvServices) in step with what a
 * scan reports, and gives each service row its own InvComponent row of category 4. The static WMI
 * path reads the existing rows, matches scanned rows by NAME, and then writes additions, updates
 * and deletions to the database itself. The instance path reads agent JSON and does not write
 * anything. It stages its changes in the add and update DataObjects of the InventoryDataPopulator,
 * reached through inventoryBasePopulator, so setInventoryBasePopulator must be called first. JSON
 * input is either a full list, which is reconciled like the WMI path, or a diff with separate
 * added, removed and updated lists.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service-inventory populator; the static WMI method needs no instance state, while the JSON
 * methods all depend on inventoryBasePopulator.
 */
public class InvServicesDataPopulator {

    /**
     * Class label passed to every SyMLogger call, paired with a per-method sourceMethod string.
     */
    private static String sourceClass = "InvServicesDataPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
	/**
	 * Limit passed to InvDBUtil.getTrimmedValue for the DESCRIPTION column of WMI-parsed rows.
	 */
	private static final int serviceDesLen = 3001;
    /**
     * Limit passed to InvDBUtil.getTrimmedValue for the PATH_NAME column of WMI-parsed rows.
     */
    private static final int servicePathLen = 500;
    /**
     * Source of the shared InventoryDataPopulator and InventoryDataHandler; every instance method
     * dereferences it, so a missing value surfaces as an exception wrapped in SyMException 1001.
     */
    private InventoryBasePopulator inventoryBasePopulator=null;

    /**
     * Set-once: the first call stores its argument, even null, and any call after a non-null value
     * is stored is ignored.
     */
    public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator) {
        if(this.inventoryBasePopulator == null){
            this.inventoryBasePopulator = inventoryBasePopulator;
        }
    }


    /*
     * This is for WMI devices.
     */
    public static void populateServicesData(
        DataObject wmiDO,
        String strComputer,
        Long resID,
        Long custID,
        Hashtable servicesHash)
        throws SyMException {
        String sourceMethod = "populateServicesData";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate services details");
        try {
            DataObject addDobj = null;
            // Class ID selecting the service entries in wmiDO, the InvServices column metadata and
            // the record-count key.
            int nClassID = 31;
            Hashtable addMap = new Hashtable();
            // Positions in wmiDO of the entries belonging to class 31; the loop below visits each
            // one.
            List lisIndexes = InvWMIDataHandler.getClassIDIndexes(wmiDO, nClassID);
            // Collects new InvComponent/InvServices pairs so they can be written in a single add
            // call after the loop.
            addDobj = DataAccess.constructDataObject();
            int size = lisIndexes.size();
            List services = new ArrayList();
            // Existing service rows for this computer; the loop matches against it, updates go
            // into it, and it later selects the rows to delete.
            DataObject servicesObject = InvDBUtil.getInventoryDataInDB(strComputer, resID, 31, custID, false);
            for (int t = 0; t < size; t++) {
                int index = ((Integer) lisIndexes.get(t)).intValue();
                // A fresh column iterator is fetched for every entry, since an iterator is used up
                // once it has been walked while building a row.
                Iterator iter = InvDBUtil.getInvTableColumnRows(nClassID);
                Row wmiParsedRow =
                    InvWMIDataHandler.createInvRowByClassIDForSWAndService(
                        wmiDO,
                        index,
                        nClassID,
                        servicesHash,
                        iter,
                        "InvServices",
                        0);
                // Entries for which no row could be built are skipped, yet they still count toward
                // the size logged at the end.
                if (wmiParsedRow != null) {
                    // DESCRIPTION and PATH_NAME are trimmed before the equality test below, so a
                    // long value compares the same way on every scan.
                    wmiParsedRow.set(
                        "DESCRIPTION",
                        InvDBUtil.getTrimmedValue(wmiParsedRow.get("DESCRIPTION").toString(), serviceDesLen));
                    wmiParsedRow.set(
                    		"PATH_NAME",
                    		InvDBUtil.getTrimmedValue( wmiParsedRow.get("PATH_NAME").toString(), servicePathLen));

                    SyMLogger.debug(
                        logger,
                        sourceClass,
                        sourceMethod,
                        "WMI parsed row for services : " + wmiParsedRow);
                    // A service is identified by its NAME alone. The same name reported twice
                    // resolves to the same stored row.
                    Criteria criteria =
                        new Criteria(
                            Column.getColumn("InvServices", "NAME"),
                            wmiParsedRow.get("NAME"),
                            QueryConstants.EQUAL,
                            false);
                    Row servicesRowInDB = servicesObject.getRow("InvServices", criteria);
                    if (servicesRowInDB != null) {
                        // Copying the key columns from the stored row means equals() compares only
                        // the scanned data; without it every existing service would look changed.
                        wmiParsedRow.set("COMPONENT_ID", servicesRowInDB.get("COMPONENT_ID"));
                        wmiParsedRow.set("COMPUTER_ID", resID);
                        // Only rows whose values actually differ are marked for update, which
                        // keeps DataAccess.update from rewriting unchanged services.
                        if (!wmiParsedRow.equals(servicesRowInDB)) {
                            servicesRowInDB.setAll(wmiParsedRow.getValues());
                            servicesObject.updateRow(servicesRowInDB);
                        }
                        // Component IDs of services found again in this scan; anything absent from
                        // this list is treated as removed.
                        services.add(wmiParsedRow.get("COMPONENT_ID"));
                    } else {
                        // New service: a fresh InvComponent row becomes the parent and the service
                        // row takes its COMPONENT_ID and COMPUTER_ID.
                        Row compRow = new Row("InvComponent");
                        compRow.set("COMPUTER_ID", resID);
                        // Category 4 is the component category used for every service row in this
                        // class.
                        compRow.set("COMPONENT_CATEGORY", new Integer(4));
                        wmiParsedRow.set("COMPONENT_ID", compRow.get("COMPONENT_ID"));
                        wmiParsedRow.set("COMPUTER_ID", compRow.get("COMPUTER_ID"));
                        // Keyed by the component row so each pair can be added parent first.
                        addMap.put(compRow, wmiParsedRow);
                    }
                }
            }
            // For each pair the InvComponent row is added before its InvServices row, so the child
            // refers to a row already in addDobj.
            Enumeration enumeration = addMap.keys();
            while (enumeration.hasMoreElements()) {
                Row compRow = (Row) enumeration.nextElement();
                Row wmiParsedRow = (Row) addMap.get(compRow);
                addDobj.addRow(compRow);
                addDobj.addRow(wmiParsedRow);
            }
            // New rows go through the DB handler's add, and changes to existing rows go through
            // DataAccess.update; added rows never enter servicesObject, so the delete query below
            // cannot select them.
            DBHandlerFactoryProvider.getDBHandler().add(addDobj);
            DataAccess.update(servicesObject);
            // Deletion runs only if at least one stored service was matched. If every reported
            // service is new, or nothing parsed, no stored service is removed.
            if (services.size() > 0) {
                Criteria deleteServiceCriteria =
                    new Criteria(
                        Column.getColumn("InvServices", "COMPONENT_ID"),
                        services.toArray(),
                        QueryConstants.NOT_IN);
                // Example: stored A (id 10) and B (id 11), scan reports A and C; services is [10],
                // so NOT_IN selects B and component 11 is deleted.
                Iterator iterator = servicesObject.getRows("InvServices", deleteServiceCriteria);
                List componentIdsToBeDeleted = new ArrayList();
                if(iterator!=null) {
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        componentIdsToBeDeleted.add(row.get("COMPONENT_ID"));
                    }
                    // Removal deletes the owning InvComponent rows rather than the InvServices
                    // rows directly.
                    if (componentIdsToBeDeleted.size() > 0) {
                        DataAccess.delete(
                            "InvComponent",
                            new Criteria(
                                Column.getColumn("InvComponent", "COMPONENT_ID"),
                                componentIdsToBeDeleted.toArray(),
                                QueryConstants.IN));
                    }
                }
            }
            // Logs the number of class-31 entries found in wmiDO, not the number of rows actually
            // written.
            InvLogger.getInstance().addDataToNestedObject(
                InventoryDataPopulator.recordCounts, Integer.toString(nClassID), size);
        } catch (SyMException ex1) {
            // SyMException is logged and rethrown unchanged; any other failure is wrapped below
            // with error code 1001.
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred : " + strComputer, ex1);
            throw ex1;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : " + strComputer, ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Method to create update object for services data
     */
    public void populateServicesData(JSONObject inventoryData,boolean isDiffData) throws SyMException {
        // Label used in this method's log lines; the helpers log under their own labels.
        String sourceMethod = "populateSoftwareData";
        try {
            // The caller picks the mode: a diff payload goes to the add/remove/update handler,
            // while a full list is reconciled against the stored rows.
            if(isDiffData) {
                populateDiffServicesData(inventoryData);
            } else {
                try {
                    // Full mode loads the stored services first and merges them into the shared
                    // update DataObject. populateFullServicesData looks existing rows up there and
                    // marks them updated or deleted there.
                    DataObject servicesObject =InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(),
                            inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),
                            31,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),false);
                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(servicesObject);
                    populateFullServicesData(inventoryData);
                } catch(DataAccessException e) {
                    SyMLogger.error(logger, sourceClass, "deleteSystemDetails", "DataAccessException while populating the existing services details... " , e);
                    throw new SyMException(1001, e);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating services details...");
        } catch (SyMException e) {
            // Both catch branches wrap again in a new SyMException 1001, so a SyMException from
            // the helpers reaches the caller nested one level deeper.
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while populating services data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating services data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Reconciles a complete JSON service list against the rows already merged into the update
     * DataObject. Its changes are only staged, in the add and update DataObjects.
     */
    private void populateFullServicesData(JSONObject inventoryData) throws SyMException {
        String sourceMethod = "populateFullServicesData";
        boolean isMerged = false;
        // Column metadata for table 31, reused for every row built in the loop.
        ArrayList columnsList = InvDBUtil.getInvTableColumnList(31);
        try {
                // The full list sits under key "31" as an array; a missing key, a non-array value
                // or an empty array leads to the "absent" branch.
                JSONArray servicesData = inventoryData.optJSONArray(Integer.toString(31));
                List services = new ArrayList();
                if(servicesData != null && servicesData.length() > 0){
                    int noOfServices=servicesData.length();
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added service");
                    for(int i=0;i<noOfServices;i++){
                        try{
                            JSONObject service = servicesData.getJSONObject(i);
                            if(service != null){
                                // The array index is passed to the row builder along with the JSON
                                // object.
                                Row serviceRow = inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(service,31,columnsList,i);
                                if(serviceRow != null){
                                    Criteria criteria = new Criteria(Column.getColumn("InvServices", "NAME"), serviceRow.get("NAME"), QueryConstants.EQUAL,false);
                                    // The lookup searches the shared update DataObject, which
                                    // holds the stored rows merged in by the caller.
                                    Row serviceRowInDB = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvServices",criteria);
                                    if(serviceRowInDB == null){
                                        // New services get a component row from the data handler;
                                        // COMPUTER_ID is taken from that row, not set here.
                                        Row compRow=inventoryBasePopulator.getInventoryDataHandler().createInvComponentRow(new Integer(4).intValue());
                                        if(compRow != null) {
                                            serviceRow.set("COMPONENT_ID",compRow.get("COMPONENT_ID"));
                                            serviceRow.set("COMPUTER_ID",compRow.get("COMPUTER_ID"));
                                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(compRow);
                                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(serviceRow);
                                        }
                                    } else {
                                        // Key columns are taken from the stored row so equals()
                                        // reflects only the reported data, as in the WMI path.
                                        serviceRow.set("COMPONENT_ID",serviceRowInDB.get("COMPONENT_ID"));
                                        serviceRow.set("COMPUTER_ID",serviceRowInDB.get("COMPUTER_ID"));
                                        if(!serviceRow.equals(serviceRowInDB)){
                                            serviceRowInDB.setAll(serviceRow.getValues());
                                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(serviceRowInDB);
                                        }
                                        // Collects component IDs of services found again; newly
                                        // added ones sit only in the add DataObject and are not
                                        // listed.
                                        services.add(serviceRow.get("COMPONENT_ID"));
                                    }
                                }
                            }
                        } catch(NullPointerException e) {
                            // A NullPointerException on one entry is logged and the loop moves on
                            // to the next service.
                            SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding service details : " , e);
                        }
                    }
                    // Same rule as the WMI path: with no matched stored service nothing is
                    // deleted, and unmatched stored rows remain.
                    if(services.size()>0) {
                        Criteria removedServices = new Criteria(Column.getColumn("InvServices", "COMPONENT_ID"), services.toArray(), QueryConstants.NOT_IN);
                        Iterator itr = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvServices",removedServices);
                        List componentIDs = new ArrayList();
                        if(itr != null){
                            while(itr.hasNext()){
                                Row row = (Row)itr.next();
                                componentIDs.add(row.get("COMPONENT_ID"));
                            }
                            if(componentIDs.size() >0){
                            	Criteria deleteCriteria = new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componentIDs.toArray(), QueryConstants.IN);
                                // Deletion is staged on the update DataObject against
                                // InvComponent, keyed by the collected component IDs.
                                inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvComponent", deleteCriteria);
                            }
                        }
                    }
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating added service");
                    // Records the reported list length, including entries that produced no row.
                    InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(31),noOfServices);
                }else{
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for service from agent");
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Service data merged to update DataObject"+ isMerged);
        }catch(JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while populating service data : ", e);
            throw new SyMException(1001, e);
        } catch(Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating service data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Method to update differential service data
     *
     * @param inventoryData
     * @throws SyMException
     */
    private void populateDiffServicesData(JSONObject inventoryData)
            throws SyMException {
        // Handles diff payloads, where the object under "31" holds "0" for added, "1" for removed
        // and "2" for updated services, processed in that order.
        String sourceMethod = "populateDiffServiceData";
        boolean isMerged = false;
        // Column metadata shared by the add and update helpers.
        ArrayList columnsList = InvDBUtil
                .getInvTableColumnList(31);
        try {
            JSONObject serviceData = inventoryData
                    .optJSONObject(Integer.toString(31));
            // A missing or non-object value under "31" skips all processing and logs absence.
            if (serviceData != null) {
                // Stored rows are read up front but merged into the update DataObject only if a
                // removal or update needs them.
                DataObject servicesObject = InvDBUtil
                        .getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(),
                                inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),
                                31,
                                inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),
                                false);
                int noOFServices = 0;
                // Sum of the three list lengths; for example 2 added, 1 removed and 3 updated log
                // 6.
                int recordCounts = 0;
                /* Adding the services details */
                if (serviceData.has("0")) {
                    // Added services need no stored rows; each goes straight to the add DataObject
                    // through addServiceData.
                    JSONArray addedServices = serviceData.optJSONArray("0");
                    if (addedServices != null && addedServices.length() > 0) {
                        noOFServices = addedServices.length();
                        recordCounts += noOFServices;
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added services");
                        for (int i = 0; i < noOFServices; i++) {
                            try {
                                JSONObject service = addedServices
                                        .getJSONObject(i);
                                // The loop index is passed so the row builder receives each
                                // entry's position in the added array.
                                addServiceData(service, columnsList, i);
                            } catch (NullPointerException e) {
                                SyMLogger.error(
                                        logger,
                                        sourceClass,
                                        sourceMethod,
                                        "NullPointerException occurred while adding service details : ",
                                        e);
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod,
                                "Completed populating added services");
                    }
                }
                /* Removing the services details */
                if (serviceData.has("1")) {
                    // Removed entries are matched by name against the stored rows, so the merge
                    // below must happen before deleteServiceData runs.
                    JSONArray removedServices = serviceData.optJSONArray("1");
                    if (removedServices != null
                            && removedServices.length() > 0) {
                        noOFServices = removedServices.length();
                        recordCounts += noOFServices;
                        // isMerged ensures the stored rows are merged once even when both the
                        // removed and updated lists are present.
                        if (!isMerged) {
                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(
                                    servicesObject);
                            isMerged = true;
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate removed services");
                        for (int i = 0; i < noOFServices; i++) {
                            try {
                                JSONObject service = removedServices
                                        .getJSONObject(i);
                                // A NullPointerException here is caught per entry, so the
                                // remaining removals still run.
                                deleteServiceData(service);
                            } catch (NullPointerException e) {
                                SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while deleting services data : ", e);
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod,
                                "Completed removing services");
                    }
                }
                /* Updating the services details */
                if (serviceData.has("2")) {
                    JSONArray updatedServices = serviceData
                            .optJSONArray("2");
                    if (updatedServices != null
                            && updatedServices.length() > 0) {
                        // noOFServices is reused per list and holds only this list's length; the
                        // running total is in recordCounts.
                        noOFServices = updatedServices.length();
                        recordCounts += noOFServices;
                        // Updates also look rows up in the update DataObject, so the stored rows
                        // are merged here if the removal step did not do it.
                        if (!isMerged) {
                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(
                                    servicesObject);
                            isMerged = true;
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate updated services");
                        for (int i = 0; i < noOFServices; i++) {
                            try {
                                JSONObject software = updatedServices
                                        .getJSONObject(i);
                                // Each updated entry replaces the values of the stored row that
                                // has the same name.
                                updateServiceData(software, columnsList, i);
                            } catch (NullPointerException e) {
                                SyMLogger.error(
                                        logger,
                                        sourceClass,
                                        sourceMethod,
                                        "NullPointerException occurred while updating service data : ",
                                        e);
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod,
                                "Completed populating updated services");
                    }
                }
                // Logs the combined count of added, removed and updated entries under key "31".
                InvLogger
                        .getInstance()
                        .addDataToNestedObject(
                                InventoryDataPopulator.recordCounts,
                                Integer.toString(31),
                                recordCounts);
            } else {
                // Logged when the diff object is absent; nothing is staged for services.
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                        "Data absent for share from agent");
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod,
                    "Service data merged to update DataObject" + isMerged);
        } catch (JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "JSONException occurred while populating service data : ", e);
            // JSON, data-access and other failures all surface as SyMException 1001 after logging.
            throw new SyMException(1001, e);
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "DataAccessException occurred while populating service data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating service data : ", e);
            throw new SyMException(1001, e);
        }
    }


    /**
     * Method to add service data
     *
     * @param serviceData
     * @param columnsList
     * @param index
     * @throws SyMException
     */
    private void addServiceData(JSONObject serviceData, ArrayList columnsList,
            int index) throws SyMException {
        // Stages one new service with a fresh component row. No NAME lookup is done, so every call
        // adds a new pair.
        String sourceMethod = "addServiceData";
        try {
            if (serviceData != null) {
                // A null JSON object or a row that cannot be built leaves the add DataObject
                // unchanged.
                Row serviceRow = inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(
                        serviceData,
                        31,
                        columnsList, index);
                if (serviceRow != null) {
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                            "WMI parsed row for services : " + serviceRow);
                    // Component category 4, the same as in every other path that creates a
                    // service.
                    Row compRow = inventoryBasePopulator.getInventoryDataHandler()
                            .createInvComponentRow(
                                    new Integer(4)
                                            .intValue());
                    // The service row takes the component's keys, and both rows are added parent
                    // first so the child refers to an existing row.
                    if (compRow != null) {
                        serviceRow.set("COMPONENT_ID",
                                compRow.get("COMPONENT_ID"));
                        serviceRow.set("COMPUTER_ID",
                                compRow.get("COMPUTER_ID"));
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(compRow);
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(serviceRow);
                    }
                }
            }
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while populating service data : ", e);
            throw new SyMException(1001, e);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating service data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Method to delete service details from database
     *
     * @param serviceData
     * @throws SyMException
     */
    private void deleteServiceData(JSONObject serviceData)
            throws SyMException {
        String sourceMethod = "deleteServiceData";
        try {
            if (serviceData != null) {
                // The value read under attribute 3103 is compared with the stored NAME column to
                // find the row to remove.
                String serviceName = InventoryDataHandler.getValueFromJSONObject(
                        serviceData, 3103);
                Criteria deleteCriteria = new Criteria(new Column("InvServices",
                        "NAME"), serviceName, QueryConstants.EQUAL);
                // Searches the update DataObject, which holds stored rows only after
                // populateDiffServicesData has merged them.
                Iterator iterator = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows(
                        "InvServices", deleteCriteria);
                // Only the first row with the matching name is removed; an unknown name does
                // nothing.
                if (iterator != null && iterator.hasNext()) {
                    Row serviceRow = (Row) iterator.next();
                    if (serviceRow != null) {
                        // Removal is staged as a delete of the owning InvComponent row, keyed by
                        // the service's COMPONENT_ID.
                        deleteCriteria = new Criteria(new Column("InvComponent",
                                "COMPONENT_ID"), serviceRow.get("COMPONENT_ID"),
                                QueryConstants.EQUAL);
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows(
                                "InvComponent", deleteCriteria);
                    }
                }
            }
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while deleting service data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while deleting service data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Method to update services details
     *
     * @param serviceData
     * @param columnsList
     * @param index
     * @throws SyMException
     */
    private void updateServiceData(JSONObject serviceData,
            ArrayList columnsList, int index) throws SyMException {
        String sourceMethod = "updateServiceData";
        try {
            if (serviceData != null) {
                // Builds the replacement row from the reported data before looking up the stored
                // row by name.
                Row newServiceRow = inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(
                        serviceData,
                        31,
                        columnsList, index);
                // Same name lookup as deleteServiceData, using the value under attribute 3103.
                String serviceName = InventoryDataHandler.getValueFromJSONObject(
                        serviceData, 3103);
                Criteria deleteCriteria = new Criteria(new Column("InvServices",
                        "NAME"), serviceName, QueryConstants.EQUAL);
                Iterator iterator = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows(
                        "InvServices", deleteCriteria);
                if (iterator != null && iterator.hasNext()) {
                    Row serviceRow = (Row) iterator.next();
                    // Nothing changes if no stored row matches or the new row could not be built.
                    if (serviceRow != null && newServiceRow != null) {
                        newServiceRow.set("COMPONENT_ID", serviceRow
                                .get("COMPONENT_ID"));
                        // COMPUTER_ID comes from the populator's resource ID, not from the stored
                        // row.
                        newServiceRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                        // All values are copied over the stored row and it is marked updated, with
                        // no equality check, unlike the full-list path.
                        serviceRow.setAll(newServiceRow.getValues());
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(serviceRow);
                    }
                }
            }
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating service data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while updating service data : ", e);
            throw new SyMException(1001, e);
        }
    }
}
