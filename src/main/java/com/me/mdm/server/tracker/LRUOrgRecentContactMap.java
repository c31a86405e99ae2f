package com.me.mdm.server.tracker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <BR>
 * Caches the date to be associated with a contact key in the organization
 * recent contact list. If the key exists, the date is got from LRUMap.
 * Uses LinkedHashMap which based on Access Order retrieved by doing get operation
 */
public class LRUOrgRecentContactMap {

	static final Logger LOGGER = Logger.getLogger(LRUOrgRecentContactMap.class.getName());

	private static Integer lruMapSize = null;
        
	private long hitCount,  missCount;
	/**
	 * Every instance adds itself here so clearLRUMap can empty all caches. Nothing is ever
	 * removed, so instances stay reachable.
	 */
	static List<LRUOrgRecentContactMap> lruOrgRecentContactMapList = new ArrayList<>();
	private long lastUpdatedTime = System.currentTimeMillis();

	public LRUOrgRecentContactMap(){
		lruOrgRecentContactMapList.add(this);
	}

	static{
		// lruMapSize must be set before any instance is built, because the linkedLRUMap
		// initializer unboxes it.
		init();
	}

	private static void init() {

		try {
                    lruMapSize = 5000;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while initiating the map ", e);
		}

	}
	// A linkedHashMap which uses Access Order - to retrieve the most recently used item from cache
	private LRUMap linkedLRUMap = new LRUMap(lruMapSize);

	@SuppressWarnings("hiding")
	class LRUMap<K, V> extends LinkedHashMap {

		private int maxSize;

		public LRUMap(int maxSize) {
			// With access order on, get moves a key to the tail. Once size passes maxSize (5000),
			// the least recently read key is dropped.
			super(10, 0.75F, true);
			this.maxSize = maxSize;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
                    if (size() > maxSize) {
                        LOGGER.info("Map is Full..");
                    }
                    return size() > maxSize;
		}
	}

	/**
	 * Get previous date stored in the HashMap or current System Date
	 */
	public String addOrGet(String cacheKey) throws ParseException {
		String value = (String) linkedLRUMap.get(cacheKey);
		if (value == null) {
			// A miss caches today's date as yyyy-MM-dd, and later hits return that first date
			// until it is evicted or cleared.
			value = put(cacheKey);
		} else {
			updateCount(value);
			LOGGER.log(Level.INFO, "GET {0} from LRUMap", cacheKey);
		}
		return value;

	}

	public String put(String cacheKey) throws ParseException {
		// This counts a hit or miss; addOrGet leaves a miss to be counted here.
		String value = (String) linkedLRUMap.get(cacheKey);
		updateCount(value);
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		String date = sdf.format(today);
		linkedLRUMap.put(cacheKey, date);
		LOGGER.log(Level.INFO, "Value {0} added to LRUMap", date);
		return date;
	}

	private void updateCount(Object value) {
		if (value != null) {
			hitCount++;
		} else {
			missCount++;
		}
		// 1000*60*60*24 = 86,400,000 ms, one day. The counters are logged and reset on the first
		// call after that, not on a timer.
		if (lastUpdatedTime + (1000 * 60 * 60 * 24) < System.currentTimeMillis()) {
			LOGGER.log(Level.INFO, "Cache Hit Count - {0} , Miss Count - {1}", new Object[]{hitCount, missCount});
			hitCount = 0;
			missCount = 0;
			lastUpdatedTime = System.currentTimeMillis();
		}
	}
        
        public static void clearLRUMap() {
        	for(LRUOrgRecentContactMap lruOrgRecentContactMap : lruOrgRecentContactMapList){
            		lruOrgRecentContactMap.linkedLRUMap.clear();
        	}
        }
        
        public boolean containsKey(String cacheKey) {
            return linkedLRUMap.containsKey(cacheKey);
        }
}
