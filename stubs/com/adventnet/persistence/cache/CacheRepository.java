// Stand-in for the maker's persistence framework (cache of values read from tables); no registry serves it.
package com.adventnet.persistence.cache;

import java.util.List;

/** Values kept under a key, each dropped when one of the tables it came from is written. */
public interface CacheRepository {
    void initialize(int maxEntries, boolean cachingEnabled);

    void setCachingStatus(boolean enabled);

    void setCloningStatus(boolean enabled);

    Object getFromCache(Object key);

    void addToCache(Object key, Object value, List tableNames);

    void removeFromCache(Object key);

    /** Drops the entries that came from any of the tables. */
    void tablesChanged(java.util.Collection<String> tableNames);

    void clearCachedData();
}
