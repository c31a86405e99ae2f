/*
 * Extends the whole-list cache value with appending strings, reading by index and removing a given
 * value.
 */
package com.me.devicemanagement.framework.server.cache;

import java.util.List;

public interface ListCacheInterface<T extends List<String>> extends CacheDataType<T> {

	public String put(String data);

	public String get(long index);
	
	public String put(String data, int expiryInMins);

	public void removeCache(String data);

}
