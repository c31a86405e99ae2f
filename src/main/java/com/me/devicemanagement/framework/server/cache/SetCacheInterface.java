/*
 * Extends the whole-set cache value with adding one string, optionally expiring, and removing one
 * value.
 */
package com.me.devicemanagement.framework.server.cache;

import java.util.Set;

public interface SetCacheInterface<T extends Set<String>> extends CacheDataType<T> {

    public String put(String data);
    public String put(String data, int expiryInMins);
    public void removeCache(String value);

}
