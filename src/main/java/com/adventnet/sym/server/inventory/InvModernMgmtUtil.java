/*
 * Helpers for inventory scans of computers that MDM also manages. initiateMDMDevicesScan maps
 * computer resource IDs to MDM managed-device IDs and drops unmapped ones with a warning. It then
 * asks the DC modern management API to start a device scan and returns its response, or null. The
 * other three methods keep a cache entry named InvScanByServerList, a Hashtable keyed by resource
 * ID, that records which scans the server started: one adds IDs, one removes them and one checks
 * for an ID. These three are static synchronized, so their read-modify-write of the cached table
 * does not interleave within this JVM.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.mdm.mdmactions.InventoryAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvModernMgmtUtil {
    
    private static Logger logger = Logger.getLogger("InventoryLog");
    
    /**
     * Returns null when no ID maps to a managed device or when an exception occurs, which is
     * logged, not thrown. Each element of resourceIDs is cast to Long before the map lookup.
     */
    public static JSONObject initiateMDMDevicesScan(List resourceIDs, Long customerID, Long loginID) {
        try {
            SyMUtil.getInstance();
            HashMap<Long, Long> computerDeviceMap = SyMUtil.getManagedDeviceIDs(resourceIDs);
            JSONArray deviceIDs = new JSONArray();
            
            for (Object resourceID : resourceIDs) {
                Long deviceID = computerDeviceMap.get((Long) resourceID);
                if (deviceID != null) {
                    deviceIDs.put(deviceID);
                } else {
                    logger.log(Level.WARNING, "Unable to initiate MDM device scan for the resourceID -> {0} since it is unmanaged in MDM.", resourceID);
                }
            }
            
            if (deviceIDs.length() > 0) {
                Long userID = DMUserHandler.getUserIdForLoginId(loginID);
                JSONObject params = new JSONObject();
                params.put("CUSTOMER_ID", customerID);
                // A login with no user ID sends -1 as USER_ID.
                params.put("USER_ID", userID == null ? -1L : userID.longValue());
                params.put("managedDeviceIDs", deviceIDs);
                
                logger.log(Level.INFO, "Initiating MDM device scan -> {0}", params);
                
                JSONObject deviceScanResponse = DCApiFactoryProvider.getDCModernMgmtAPI().inventoryActionListener(InventoryAction.INITIATE_DEVICES_SCAN, params);
                
                logger.log(Level.INFO, "Response got while initiating MDM device scan from DC -> {0}", deviceScanResponse);
                
                return deviceScanResponse;
            } else {
                logger.log(Level.WARNING, "Unable to initiate MDM devices scan since all the computers (resourceIDs->{0}) are unmanaged in MDM.", resourceIDs);
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception during initiating MDM devices scan (resourceIDs->{0})", resourceIDs);
            logger.log(Level.SEVERE, "Exception during initiating MDM devices scan.", exception);
        }
        
        return null;
    }

    /**
     * A missing cache entry starts a new table. Each ID is stored as both key and value, so a
     * repeated ID just overwrites its entry, and the whole table is written back to the cache
     * after the loop.
     */
    public static synchronized void addToInvScanByServerList(ArrayList<Long> resourceIDList) {
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("InvScanByServerList", 2);
        
        if (taskList == null) {
            taskList = new Hashtable();
        }
        
        for (Long resourceID : resourceIDList) {
          taskList.put(resourceID,resourceID);
        }

        ApiFactoryProvider.getCacheAccessAPI().putCache("InvScanByServerList", taskList, 2);
    }

    /**
     * Does nothing when the cache entry is missing or empty; otherwise removes each ID and writes
     * the table back after every removal, logging a null task object for an ID that was not
     * present.
     */
    public static synchronized void removeFromInvScanByServerList(ArrayList<Long> resourceIDList) {
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("InvScanByServerList", 2);
        
        if (taskList != null && !taskList.isEmpty()) {
            for (Long resourceID : resourceIDList) {
                Object removed = taskList.remove(resourceID);
                ApiFactoryProvider.getCacheAccessAPI().putCache("InvScanByServerList", taskList, 2);
                logger.log(Level.FINE, "Removing from InvScanByServer List: Resource ID : "+resourceID+"   TaskObject: "+removed);
            }
        }
    }

    /**
     * Returns null, not false, when the cache entry does not exist, so callers must check for null
     * before unboxing; otherwise returns true only when the ID is a key in the table.
     */
    public static synchronized Boolean isInvScanInitiatedByServer(final Long resourceID) {
        
        logger.log(Level.INFO, "Getting the task from the the List for the Resource ID : "+resourceID);
        
        Hashtable taskList = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("InvScanByServerList", 2);
        if(taskList==null){
            return null;
        }
        Object object = taskList.get(resourceID);
        return (object != null) ? true : false;
    }
}
