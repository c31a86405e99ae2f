/*
 * Common set, get and remove operations for one cached value, with optional expiry in minutes.
 */
package com.me.devicemanagement.framework.server.cache;

public interface CacheDataType<T> {

     public T set(T data);

	 public T set(T data, int expiryInMins);

	 public T get();

	 public void remove();

}
