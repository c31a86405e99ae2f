package com.me.devicemanagement.framework.server.cache;

import java.util.Map;

/**
 * Adds per-field operations to whole-map get and set.
 */
public interface MapCacheInterface<T extends Map<String, String>> extends CacheDataType<T> {
	
	public String put(String key, String data);

	public String get(String key);

	public String put(String key, String data, int expiryInMins);
	
	public void removeCache(String key);

	/**
	 * Sets the whole map from any map: it is kept as the map type of this cache.
	 */
	public T set(Map<String, String> data);

}
