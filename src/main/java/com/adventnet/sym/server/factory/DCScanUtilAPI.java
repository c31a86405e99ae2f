package com.adventnet.sym.server.factory;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface DCScanUtilAPI {

    Logger LOGGER = Logger.getLogger(DCScanUtilAPI.class.getName());

    int INV_SCAN = 1;

    String INV_QUEUE_TIMEOUT_KEY = "inv.queue.timeout";

    String INV_QUEUE_EVENT_KEY = "inv.queue.enabled";

    String INV_EVENT_TIMEOUT_KEY = "inv.event.timeout";

    String INV_MAX_CLIENTS_KEY = "inv.max.clients";

    String INV_CLIENTS_TIMEOUT = "inv.time.interval";

    String INV_SCAN_TIMEOUT_BLOCK = "inv.timeout.block";

    String EXCLUSION_KEY = "exclude.timeout";

    String EXCLUSION_ZOID = "exclude.timeout.zoid";

    /**
     * Returns whether Queue Event feature is enabled or not.
     * 
     * @param scanType
     * @return {@code true} if enabled or {@code false} otherwise
     */
    boolean isQueueEventEnabled(int scanType);

    /**
     * Returns the Queue timeout in milliseconds for the specified scan type.
     * 
     * @param scanType
     * @return timeout in milliseconds
     */
    long getQueueTimeout(int scanType);

    /**
     * Returns the Queue event in milliseconds for the specified scan type.
     * 
     * @param scanType
     * @return freeze time in milliseconds
     */
    long getEventTimeout(int scanType);

    /**
     * Returns the maximum number of clients per scan in a duration.
     * 
     * @param scanType Type of scan.
     * @return Max number of clients
     */
    int getMaxClientsForScan(int scanType);

    /**
     * Checks if the max number of clients is reached for the specified time period.
     * 
     * @param scanType Type of scan.
     * @param maxClients Number of clients to be added
     * @return {@code true} if maximum has reached, {@code false} if not.
     */
    default boolean isMaxClientsReached(int scanType, int maxClients) {
        // Only INV_SCAN maps to a cache; other types look up an empty name.
        String cacheName = "";
        if (scanType == INV_SCAN) {
            cacheName = "InvScanTaskList";
        }
        // Holds the client count for the current window. The same type argument 3 is used in
        // addCacheEntry.
        Object clientSize = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 3);
        // Goes through the registered provider, so its implementation's limit applies, not
        // necessarily this instance's.
        int max = DCApiFactoryProvider.getScanUtilAPI().getMaxClientsForScan(scanType);
        // With no open window the limit is never reached. With one open, max -1 blocks everything,
        // and reaching the max exactly counts: 60 cached + 40 new >= 100.
        if (clientSize != null && ( max == -1 || (maxClients + (Integer) clientSize) >= max)) {
            return true;
        }
        return false;
    }

    /**
     * Adds an entry to the cache with the scan type and number of clients and the total period taken to scan.
     * In case of repeated addition to the same cache, the clients are added and the time period is changed.
     * 
     * @param scanType Scan type.
     * @param maxClients Number of clients.
     * @param period Period to scan.
     */
    default void addCacheEntry(int scanType, int maxClients, int period) {
        LOGGER.log(Level.INFO, "Going to add cache entry for {0} clients", maxClients);
        String cacheName = "";
        String timeoutCache = "";
        if (scanType == INV_SCAN) {
            cacheName = "InvScanTaskList";
            timeoutCache = "InvScanTaskTime";
        }
        Object clientSize = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 3);
        // First batch opens the window. Count and end time expire together after period minutes:
        // 10 gives a TTL of 600 s and an end of now + 600,000 ms.
        if (clientSize == null) {
            ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, maxClients, 3, period * 60);
            ApiFactoryProvider.getCacheAccessAPI().putCache(timeoutCache, System.currentTimeMillis() + (period * 60 * 1000), 3, period * 60);
        } else {
            // Expects the end time to exist whenever the count does; a null here fails on
            // unboxing.
            long observedTime = (long) ApiFactoryProvider.getCacheAccessAPI().getCache(timeoutCache, 3);
            long millisDiff = observedTime - System.currentTimeMillis();
            if (millisDiff > 0) {
                // Adds to the count but keeps the original window end: 90,500 ms left gives a 90 s
                // TTL, so adding never extends the window.
                ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, maxClients + (Integer) clientSize, 3, (int) millisDiff / 1000);
            } else {
                // The window has passed but the count lingered, so start a fresh window holding
                // only this batch.
                ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, maxClients, 3, period * 60);
                ApiFactoryProvider.getCacheAccessAPI().putCache(timeoutCache, System.currentTimeMillis() + (period * 60 * 1000), 3, period * 60);
            }
        }
        LOGGER.log(Level.INFO, "ScanUtilAPI: Added cache entry for {0} clients", maxClients);
    }

    /**
     * Fetches the timeout period for the clients that are not audited for a long time.
     * 
     * @param scanType Scan type.
     * @return period interval.
     */
    int getClientTimeout(int scanType);

    /**
     * Returns Whether Timeout Block is enabled or not.
     * 
     * @param scanType type of scan
     * @return true if Timeout Block is enabled or false otherwise
     */
    default boolean isTimeoutBlockEnabled(int scanType) {
        // Off unless an implementation overrides it.
        return false;
    }

    /**
     * Returns Whether Scan All is enabled or not.
     */
    default boolean isScanAllEnabled() {
        // On unless an implementation overrides it.
        return true;
    }
}
