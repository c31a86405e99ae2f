/*
 * Holds the scope number and key for the next cache operation, keeping both the given key and a
 * version-suffixed form.
 */
package com.me.devicemanagement.framework.server.cache;

public class KeyMeta {
	private String cacheKey;
	private String originalKey;
	private int cacheType;
	final String VERSION_V2 = "_NS_V2";

	public String getCacheKey() {
		return this.cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.originalKey = cacheKey;
		// Null stays null; "a" becomes "a_NS_V2".
		this.cacheKey = cacheKey == null ? null : cacheKey + VERSION_V2;
	}

	public int getCacheType() {
		return this.cacheType;
	}

	public void setCacheType(int cacheType) {
		this.cacheType = cacheType;
	}

	public String getOriginalKey() {
		return this.originalKey;
	}


}
