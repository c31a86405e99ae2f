/*
 * Groups mutable containers for processed scan data: four writable DataObjects, an untyped list
 * and a list of DeleteQuery objects. Fields are public and start empty, so callers fill and read
 * them directly.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;

public class ProcessedScanDataStore {

    public DataObject inventoryAddDO = new WritableDataObject();
    public DataObject inventoryNWAddDO = new WritableDataObject();
    public DataObject inventoryUpdateDO = new WritableDataObject();
    public DataObject inventoryCompAddDO = new WritableDataObject();
    public ArrayList componentIdList = new ArrayList();
    public ArrayList<DeleteQuery> deleteQueryArrayList = new ArrayList<DeleteQuery>();

    /**
     * Each working field has a backup field of the same type, also created empty here.
     */
    public DataObject backupInventoryAddDO = new WritableDataObject();
    public DataObject backupInventoryNWAddDO = new WritableDataObject();
    public DataObject backupInventoryUpdateDO = new WritableDataObject();
    public DataObject backupInventoryCompAddDO = new WritableDataObject();
    public ArrayList backupComponentIdList = new ArrayList();
    public ArrayList<DeleteQuery> backupDeleteQueryArrayList = new ArrayList<DeleteQuery>();
}
