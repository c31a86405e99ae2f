/*
 * Declares per-task-type patch scan settings and tracks how many clients are being scanned, using
 * two user-cache entries: a running client count and the time that count expires.
 * isMaxClientsReached reads the count and compares it with the limit from the provider's
 * implementation. addCacheEntry adds to the count while its window is open, or starts a new count
 * and window.
 */
package com.me.uems.patch_mgmt.common.factory;

import com.me.devicemanagement.framework.server.cache.CacheAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface PatchScanUtilAPI {
    static final Logger LOGGER = Logger.getLogger(PatchScanUtilAPI.class.getName());
    static final int PATCH_SCAN = 2;
    static final String PATCH_QUEUE_TIMEOUT_KEY = "patch.queue.timeout";
    static final String PATCH_QUEUE_EVENT_KEY = "patch.queue.enabled";
    static final String PATCH_EVENT_TIMEOUT_KEY = "patch.event.timeout";
    static final String PATCH_MAX_CLIENTS_KEY = "patch.max.clients";
    static final String PATCH_CLIENTS_TIMEOUT = "patch.time.interval";
    static final String PATCH_SCAN_TIMEOUT_BLOCK = "patch.timeout.block";
    static final String EXCLUSION_KEY = "exclude.timeout";
    static final String EXCLUSION_ZOID = "exclude.timeout.zoid";

    boolean isQueueEventEnabled(int p0);

    long getQueueTimeout(int p0);

    long getEventTimeout(int p0);

    int getMaxClientsForScan(int p0);

    default boolean isMaxClientsReached(int type, int clients) {
        String cacheName = "PatchScanTaskList";
        Object clientSize = CacheAccess.getIntegerImpl().UserCache.key(cacheName).get();
        // The limit comes from the provider's implementation, not necessarily this instance.
        int maxClients = PatchAPIFactoryProvider.getPatchScanUtilAPI().getMaxClientsForScan(type);
        // With no cached count this is false; a limit of -1 always gives true. Example: limit 50,
        // cached 40, 10 new clients gives 50 >= 50, so true.
        return clientSize != null && (maxClients == -1 || clients + ((Integer) clientSize) >= maxClients);
    }

    default void addCacheEntry(int task_type,int clients, int timeout) {
        LOGGER.log(Level.INFO, "Going to add cache entry for {0} clients", clients);
        String clientsCache = "PatchScanTaskList";
        String timeoutCache = "PatchScanTaskTime";
        Object clientSize = CacheAccess.getMapImpl().UserCache.key(clientsCache).get();
        if (clientSize == null) {
            CacheAccess.getIntegerImpl().UserCache.key(clientsCache).set(clients);
            // Timeout is in minutes: 5 sets the expiry 300000 ms from now.
            CacheAccess.getLongImpl().UserCache.key(timeoutCache).set(System.currentTimeMillis() + timeout * 60 * 1000);
        } else {
            long cacheTimeout = CacheAccess.getLongImpl().UserCache.key(timeoutCache).get();
            long diff = cacheTimeout - System.currentTimeMillis();
            // While the window is open, new clients add to the count; once it has passed, the
            // count and window restart.
            if (diff > 0L) {
                CacheAccess.getIntegerImpl().UserCache.key(clientsCache).set((Integer)clientSize + clients);
            } else {
                CacheAccess.getIntegerImpl().UserCache.key(clientsCache).set(clients);
                CacheAccess.getLongImpl().UserCache.key(timeoutCache).set(System.currentTimeMillis() + timeout * 60 * 1000);
            }
        }

        LOGGER.log(Level.INFO, "ScanUtilAPI: Added cache entry for {0} clients", clients);
    }

    int getClientTimeout(int p0);

    /**
     * Defaults: timeout blocking off, scan-all on.
     */
    default boolean isTimeoutBlockEnabled(int task_type){
        return false;
    }

    default boolean isScanAllEnabled(){
        return true;
    }
}
