// Stand-in for the maker's persistence framework (cache of values read from tables); no registry serves it.
package com.adventnet.persistence.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** An in-memory cache: at most maxEntries entries (least recently used dropped first; -1: no limit). */
public class CacheRepositoryImpl implements CacheRepository {
    private int maxEntries = -1;
    private boolean caching = true;
    private final Map<Object, Object> values = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<Object, Set<String>> tables = new LinkedHashMap<>();

    @Override
    public synchronized void initialize(int maxEntries, boolean cachingEnabled) {
        this.maxEntries = maxEntries;
        this.caching = cachingEnabled;
        clearCachedData();
    }

    @Override
    public synchronized void setCachingStatus(boolean enabled) {
        caching = enabled;
        if (!enabled) {
            clearCachedData();
        }
    }

    /** Values are handed out as stored; cloning them is not done. */
    @Override
    public void setCloningStatus(boolean enabled) {
    }

    @Override
    public synchronized Object getFromCache(Object key) {
        return caching ? values.get(key) : null;
    }

    @Override
    public synchronized void addToCache(Object key, Object value, List tableNames) {
        if (!caching) {
            return;
        }
        values.put(key, value);
        Set<String> t = new HashSet<>();
        if (tableNames != null) {
            for (Object o : tableNames) {
                t.add(String.valueOf(o).toLowerCase(Locale.ROOT));
            }
        }
        tables.put(key, t);
        if (maxEntries > 0) {
            while (values.size() > maxEntries) {
                Object eldest = values.keySet().iterator().next();
                removeFromCache(eldest);
            }
        }
    }

    @Override
    public synchronized void removeFromCache(Object key) {
        values.remove(key);
        tables.remove(key);
    }

    @Override
    public synchronized void tablesChanged(Collection<String> tableNames) {
        Set<String> changed = new HashSet<>();
        for (String t : tableNames) {
            changed.add(t.toLowerCase(Locale.ROOT));
        }
        for (Object key : new java.util.ArrayList<>(tables.keySet())) {
            for (String t : tables.get(key)) {
                if (changed.contains(t)) {
                    removeFromCache(key);
                    break;
                }
            }
        }
    }

    @Override
    public synchronized void clearCachedData() {
        values.clear();
        tables.clear();
    }
}
