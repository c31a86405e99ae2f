/*
 * Gives callers a fluent way to reach a typed cache value. A static getter looks up the configured
 * cache API, disables its serialization and returns a CacheAccess for one value kind. The caller
 * then picks a scope field such as OrgCache and calls key. That writes the key and the scope's
 * number into the shared KeyMeta and returns the data object, whose set, get or remove act on that
 * key. All scopes of an instance write into the same KeyMeta, so the scope and key in effect are
 * those of the latest key call, and key must be called just before each operation.
 */
package com.me.devicemanagement.framework.server.cache;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheAccess<T extends CacheDataType> {
    private T cacheAccessData;
	private KeyMeta keyMeta;
    
    public CacheAccess(T cacheAPI, KeyMeta keyMeta) {
		
        this.cacheAccessData = cacheAPI;
		this.keyMeta = keyMeta;
    }

    public class CachesType {
		private int cacheType;
		
		private CachesType(int type) {
			this.cacheType = type;
		}

		/**
		 * For example, OrgCache.key("devices") stores type 2 and key "devices_NS_V2" in the
		 * KeyMeta before returning.
		 */
		public T key(String cacheKey) {
			keyMeta.setCacheKey(cacheKey);
			keyMeta.setCacheType(this.cacheType);
			return cacheAccessData;
		}
	}

	public CacheAccess<T>.CachesType StaticCache = new CachesType(1);
	public CacheAccess<T>.CachesType OrgCache = new CachesType(2);
	public CacheAccess<T>.CachesType UserCache = new CachesType(3);
	public CacheAccess<T>.CachesType SessionCache = new CachesType(4);
	public CacheAccess<T>.CachesType SchemaCache = new CachesType(5);
	public CacheAccess<T>.CachesType DeviceCache = new CachesType(6);
	public CacheAccess<T>.CachesType ServerCache = new CachesType(7);
	public CacheAccess<T>.CachesType SummaryCache = new CachesType(8);

    public static CacheAccess<CacheDataType<Long>> getLongImpl() {
		return getCacheAccessAPI().getLongImpl();
    }

    public static CacheAccess<CacheDataType<Integer>> getIntegerImpl() {
		return getCacheAccessAPI().getIntegerImpl();
    }

    public static CacheAccess<CacheDataType<Boolean>> getBooleanImpl() {
        return getCacheAccessAPI().getBooleanImpl();
    }

    public static CacheAccess<CacheDataType<String>> getStringImpl() {
        return getCacheAccessAPI().getStringImpl();
    }

    /** The maps are kept as HashMaps. */
    public static CacheAccess<MapCacheInterface<HashMap<String,String>>> getMapImpl() {
        // The raw cast returns the API's result under this HashMap-typed signature without a
        // compile-time generic check.
        return (CacheAccess) getCacheAccessAPI().getMapImpl();
	}

	public static CacheAccess<ListCacheInterface<List<String>>> getListImpl() {
        return getCacheAccessAPI().getListImpl();
	}

	private static CacheAccessAPI getCacheAccessAPI() {
		CacheAccessAPI cacheAccessAPIObject = (CacheAccessAPI) ApiFactoryProvider.getImplClassInstance("DM_CACHE_ACCESS_API_CLASS");
		cacheAccessAPIObject.disableSerialization();
		return cacheAccessAPIObject;
	}

    public static CacheAccess<SetCacheInterface<Set<String>>> getSetImpl() {
        return getCacheAccessAPI().getSetImpl();
    }

}
