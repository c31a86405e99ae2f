/*
 * Declares hash, list and key operations named after Redis commands, plus string serialization of
 * objects, row lookups by table, column and key for one or several ids, and queue details as
 * Properties.
 */
package com.me.devicemanagement.framework.server.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public interface RocksAPI {

	public boolean hset(String key,String field,String value);
	public String hget(String key,String field);
	public boolean del(String key);
	public boolean hdel(String key,String field);
	public Set<String> hkeys(String key);
	public Long hlen(String key);
	public Long llen(String key);
	public String rpop(String key);
	public String brpop(String key);
	public boolean rpush(String key,String value);
	public boolean lpush(String key,String value);
	public void removeLastOccurrence(String key, String value);

	public String getFirstOccurrence(String key);
	public List<String> lrange(String key);

	public String serialize(Object object);

	public Object deserialize(String object);


	/**
	 * Both lookups return raw ArrayLists; the second takes a list of ids instead of a single Long.
	 */
	public ArrayList getRocksData(String tableName, String columnName, String rkey,Long datacollectorId);

	public ArrayList getRocksDataForMultipleRID(String tableName, String columnName, String rkey,ArrayList<Long> rocksIds);

	public Properties getRocksQueueDetails(String queueName);

}
