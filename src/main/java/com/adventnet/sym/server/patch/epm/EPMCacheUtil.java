/*
 * Keeps the hidden product ID list in the shared cache under HIDDEN_PRODUCT_ID_LIST, loading it
 * from EPMDataProvider when the cache has nothing and storing the loaded list back so later reads
 * hit the cache.
 */
package com.adventnet.sym.server.patch.epm;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.fileaccess.ApiFactory;

import java.util.ArrayList;
import java.util.logging.Logger;

public class EPMCacheUtil {

    private static final String SOURCE_CLASS = "EPMCacheUtil";
    private static final Logger PM_LOGGER = Logger.getLogger("PatchManagementLogger");
    
    public ArrayList getHiddenProductsList() {
        String sourceMethod = "getHiddenProductsList";
        String cacheName = "HIDDEN_PRODUCT_ID_LIST";
        ArrayList<Integer> hiddenProductsList = null;
        // The cache is read twice, once to test for a value and once to fetch it.
        if (ApiFactory.getCacheAccessAPI().getCache(cacheName, 2) != null) { 
            hiddenProductsList = (ArrayList) ApiFactory.getCacheAccessAPI().getCache(cacheName, 2);
        } else {
            SyMLogger.info(PM_LOGGER, SOURCE_CLASS, sourceMethod, "Patch HIDDEN PRODUCTS Cache is empty!! ");
            // On a miss the list comes from EPMDataProvider and is then offered to the cache.
            hiddenProductsList = EPMDataProvider.getInstance().getHiddenProductList(); 
            setHiddenProductList(hiddenProductsList);
        }
        return hiddenProductsList;
    } 
    
    public void setHiddenProductList(ArrayList hiddenProductIdList) {
        String sourceMethod = "setHiddenProductList";
        // An empty list is not cached, so every later read misses again and reloads it from
        // EPMDataProvider.
        if (!hiddenProductIdList.isEmpty()) {
            String cacheName = "HIDDEN_PRODUCT_ID_LIST";
            ApiFactory.getCacheAccessAPI().putCache(cacheName, hiddenProductIdList, 2);
        } else {
            SyMLogger.info(PM_LOGGER, SOURCE_CLASS, sourceMethod, "Cannot cache - HIDDDEN PRODUCT LIST is empty!! ");
        }
    }
}
