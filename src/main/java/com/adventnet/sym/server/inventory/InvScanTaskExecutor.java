/*
 * Starts an inventory scan for a set of managed computers and keeps the shared record of which
 * computers already have a scan task. executeTaskNow picks the target computers, either from the
 * caller's hashtable or from every managed computer the technician may see through
 * getManagedComputerResourceIDsByTech. It drops those already in the cached "InvScanTaskList" map,
 * lets InvScanTask narrow the set further and makes sure an audit ID exists. It then queues
 * InvScanTask on the scheduler's "inventoryPool" and starts device scans for the same IDs. The
 * synchronized task-list methods read that cached Hashtable, change it and write it back, all
 * keyed by resource ID.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

// This is the gateway for performing the Inventory Scan function.
// This invokes the InvScanTask and thus perform the inventory scan.
//

public class InvScanTaskExecutor {

    private static Logger logger = Logger.getLogger("InventoryLog");

    private InvScanTaskExecutor()   {
        //Constructor made private as this serves only some static methods.
        logger.log(Level.INFO,"InvScanTaskExecutor constructor called");
    }

    // Entry point for performing the Inventory Scan when the Inventory Scan task is
    // run in server. This will be called with the list of all the clients to be scaned.
    // additonal key "AUDIT_ID" needs to be added to the hashClients in case if the calling application uses InvAuditPopulator to get the audit ID
    public static Long executeTaskNow(final Hashtable hashClients, final Long customerId, final Long technicianId) throws SyMException{
        // The method returns the audit ID of the queued scan. When no computer is left to scan it
        // returns the caller's AUDIT_ID, or null if none was given, and nothing is queued.
        HashMap lisClients = null;
        HashMap lisClientsToScan = null;
        List domainsToScan = new ArrayList();
        Properties hashClientsToScan = new Properties();
        int scanType = 0;
        int actionToCall = 0;
        Long auditID = null;
        try {
            // A non-null hashtable means the caller named the targets; its CLIENTS map is keyed by
            // resource ID.
            if (hashClients != null) {	//Means the Scan operation from client screen
                logger.log(Level.FINE,"Hashtable of clients is not null. Values are : " + hashClients);
                logger.log(Level.FINE,"List of clients present in the hashtable are : " + hashClients.get("CLIENTS"));
                lisClients = (HashMap) hashClients.get("CLIENTS");
                logger.log(Level.FINE,"List of clients after type cast are : " + lisClients);
                domainsToScan = (List) hashClients.get("DOMAINS");
                logger.log(Level.FINE,"List of clients after type cast are : " + domainsToScan);
                // SCAN_TYPE must be an Integer when present; a missing or null value gives 0.
                scanType = ((hashClients.get("SCAN_TYPE"))!=null)?((Integer)hashClients.get("SCAN_TYPE")).intValue():0;
                // The value is parsed from its toString(), so a Long or a numeric String both
                // work; a non-numeric value throws and is wrapped as SyMException 1001 below.
                if ( hashClients.containsKey("AUDIT_ID") && hashClients.get("AUDIT_ID")!=null )
                    auditID = Long.parseLong(hashClients.get("AUDIT_ID").toString());
                // Only the key is checked, so a present ACTION_TO_CALL must hold an Integer.
                if(hashClients.containsKey("ACTION_TO_CALL") ){
                    actionToCall = ((Integer)hashClients.get("ACTION_TO_CALL")).intValue();
                }
                // An empty or missing CLIENTS map falls back to all computers the technician may
                // see, the same as a null hashtable.
                if (lisClients != null && !lisClients.isEmpty()) {
                    logger.log(Level.FINE,"List of clients are : " + lisClients);
                    lisClientsToScan = getClientsToScan(lisClients);//To make sure that no two Scanning happens for same client at a single time.
                    logger.log(Level.FINE,"List of clients to be scanned are : " + lisClientsToScan);
                } else {
                    // The customer comes from CustomerInfoUtil here, not from the customerId
                    // argument; the cast on the next line works because
                    // getManagedComputerResourceIDsByTech builds an ArrayList.
                    List clients = getManagedComputerResourceIDsByTech(technicianId,CustomerInfoUtil.getInstance().getCustomerId());
                    lisClients = InvDBUtil.getScanStatus((ArrayList)clients);
                    logger.log(Level.FINE,"List of clients are : " + lisClients);
                    lisClientsToScan = getClientsToScan(lisClients);//To make sure that no two Scanning happens for same client at a single time.
                    logger.log(Level.FINE,"List of clients to be scanned are : " + lisClientsToScan);
                }
            } else {
                //No client list was given, so the target for the scan will be all the managed computers.
                logger.log(Level.INFO,"Hashtable of clients is null. So getting all clients in SoM for performing Inventory Scan.");
                List clients = getManagedComputerResourceIDsByTech(technicianId,CustomerInfoUtil.getInstance().getCustomerId());
                lisClients = InvDBUtil.getScanStatus((ArrayList)clients);
                logger.log(Level.FINE,"List of clients are : " + lisClients);
                lisClientsToScan = getClientsToScan(lisClients);//To make sure that no two Scanning happens for same client at a single time.
                logger.log(Level.FINE,"List of clients to be scanned are : " + lisClientsToScan);
            }
            // Reaching the else branch means every candidate already has a registered scan task,
            // or there were no candidates.
            if (lisClientsToScan != null && lisClientsToScan.size()!=0) {
                logger.log(Level.FINE,"Set of computers to scan are : " + lisClientsToScan);
                InvScanTask invScanTask = new InvScanTask();
                // InvScanTask can shrink the set again, so the size is checked once more before an
                // audit entry is made.
                lisClientsToScan = invScanTask.filterResourceToScan(lisClientsToScan);
                // A new audit entry is made only when the caller gave no AUDIT_ID. It is built
                // from invScanTask.clientstoScan as read after filterResourceToScan has run.
                if( auditID==null && lisClientsToScan.size() > 0 ) {
                    try {
                        auditID = InvAuditPopulator.populateInvAuditEntry(invScanTask.clientstoScan, 1);
                    } catch (SyMException ex) {
                        // On failure auditID is still null, so null is returned and no scan is
                        // queued.
                        logger.log(Level.SEVERE, "InvAuditEntry population failed with exception.", ex);
                        hashClientsToScan.put("SCAN_FAILED", ex.getMessage());
                        return auditID;
                    }
                }
                // This covers the case where filtering left no computers and no audit ID was
                // supplied.
                if (auditID == null) {
                    return auditID;
                }
                // These Properties are the whole input handed to InvScanTask through
                // executeAsynchronously.
                hashClientsToScan.put("CLIENTS", lisClientsToScan);
                hashClientsToScan.put("DOMAINS", domainsToScan);
                hashClientsToScan.put("CUSTOMER_ID", customerId);
                hashClientsToScan.put("TECHNICIAN_ID", technicianId);
                hashClientsToScan.put("SCAN_TYPE", scanType);
                hashClientsToScan.put("AUDIT_ID", auditID);
                hashClientsToScan.put("ACTION_TO_CALL", actionToCall);
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "InvScanTaskTemplate"); //for execute asynchronously
                taskInfoMap.put("schedulerTime", System.currentTimeMillis()); //for execute asynchronously
                logger.log(Level.FINE,"Task Info  which is passed to Scheduler.executeAsynchronously(): " + hashClientsToScan);
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.inventory.InvScanTask",taskInfoMap,hashClientsToScan, "inventoryPool");
                // The keys are treated as Long resource IDs, and this unchecked copy relies on
                // that.
                Set clientSet = lisClientsToScan.keySet();
                ArrayList<Long> clientList  = new ArrayList<Long>(clientSet);
                InvModernMgmtUtil.initiateMDMDevicesScan(clientList, customerId, technicianId);
                InvModernMgmtUtil.addToInvScanByServerList(clientList);
            } else {
                logger.log(Level.WARNING,"The given set of computers are already in scanning list");
            }
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
        return auditID;
    }

    public static Criteria getScopeCriteria(){
        // A computer is in scope when MANAGED_STATUS is 61 or 65.
        Criteria scopeCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL);
        return scopeCriteria.or(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(65), QueryConstants.EQUAL));
    }

    public static List getManagedComputerResourceIDsByTech(Long loginID,Long customerId) throws Exception{
        List resIdList = new ArrayList();
        Criteria scopeCri = getScopeCriteria();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        // Admins managing all computers skip this join and see every in-scope computer. Others see
        // only computers mapped to their LOGIN_ID in UserResourceMapping.
        if(!DMUserHandler.isUserManagingAllComputers(loginID))
        {
            query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            scopeCri = scopeCri.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        }
        // The join on Resource exists so the CUSTOMER_ID filter below can be applied.
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column(null,"*"));
        scopeCri=scopeCri.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        query.setCriteria(scopeCri);
        DataObject managedCompDO = SyMUtil.getPersistence().get(query);
        // An empty result gives an empty list, never null.
        if (!managedCompDO.isEmpty()){
            Iterator mcRows = managedCompDO.getRows("ManagedComputer");
            while(mcRows.hasNext())
            {
                Row mcRow = (Row) mcRows.next();
                resIdList.add(mcRow.get("RESOURCE_ID"));
            }
        }
        return resIdList;
    }

    //Returns the clients from the given map that do not already have a scan task in progress.
    private static HashMap getClientsToScan(HashMap lisClients){
        logger.log(Level.FINE,"getClientsToScan is called!!");
        HashMap lisClientsToScan = new HashMap();
        new InvDataUpdateHandler();
        logger.log(Level.FINE,"getClientsToScan(). List of clients in arguments is : " + lisClients);
        Set keys = lisClients.keySet();
        Iterator keyIte = keys.iterator();
        if (keyIte !=null) {
            while (keyIte.hasNext()) {
                // Keys must be Long resource IDs. Each value is copied unchanged into the result.
                Long resid = (Long) keyIte.next();
                try {
                    Object taskObj = getTaskFromList(resid);
                    if ( taskObj !=null) {
                        logger.log(Level.WARNING,"InvScanTask is already started for the computer: " + resid);
                        continue;
                    } else {
                        logger.log(Level.FINE,"getClientsToScan(...) ------> Going to add element : " + resid + " to taskList");
                        lisClientsToScan.put(resid, lisClients.get(resid));
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING,"Exception occured : " + ex);
                }
            }
        }
        logger.log(Level.FINE,"List of clients to scan are : " + lisClientsToScan);
        return lisClientsToScan;
    }

    /**
     * Read, change and write back happen under the class lock, so concurrent add and remove calls
     * in this JVM can't lose each other's entries. An existing entry for the same resid is
     * replaced.
     */
    public static synchronized void addToTaskList(Long resid, Object updateTask) {
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("InvScanTaskList", 2);
        if (taskList==null) {
            taskList = new Hashtable();
        }
        taskList.put(resid, updateTask);
        ApiFactoryProvider.getCacheAccessAPI().putCache("InvScanTaskList", taskList, 2);
        logger.log(Level.INFO,"Added to InvScanTask List: Resource ID : {0} TaskList: {1}",new Object[]{resid,taskList.keys()});
    }

    //Remove the task from the list
    public static synchronized Object removeFromTaskList(Long resid){
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("InvScanTaskList", 2);
        if (taskList==null) {
            return null;
        }
        // The cache is written back even when nothing was removed; the removed task, or null if
        // absent, is returned.
        Object removed = taskList.remove(resid);
        ApiFactoryProvider.getCacheAccessAPI().putCache("InvScanTaskList", taskList, 2);
        logger.log(Level.INFO,"TaskList after removing the Resource ID : {0} is : {1}", new Object[]{resid, taskList.keys()});
        return removed;
    }

    //Get the scan task registered for the resource from the cached task list
    public static synchronized Object getTaskFromList(Long resid){
        // Returns null both when the cached map doesn't exist and when resid has no entry.
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("InvScanTaskList", 2);
        logger.log(Level.INFO,"Getting the task from the the List for the Resource ID : {0}, TaskList : {1}", new Object[]{resid, taskList});
        if (taskList==null) {
            return null;
        }
        return taskList.get(resid);
    }

    //To verify whether a scan task is already registered for this computer
    public static synchronized boolean isUpdateInProgress(Long resid){
        // Calling the synchronized getTaskFromList is allowed here because Java monitors are
        // reentrant.
        Object taskObj = getTaskFromList(resid);
        if ( taskObj!=null) {
            return true;
        } else {
            return false;
        }
    }
}
