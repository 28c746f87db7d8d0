/*
 * Declares a string-keyed store API covering plain values, long and double counters, hashes (the
 * map methods), lists, publish/subscribe and scored sorted sets. Its signatures use Jedis types,
 * JedisPubSub for subscribe and Tuple for member-score pairs, so callers depend on that client. In
 * MemoryDB_redis, the implementation shown, the plus methods return the value after the increment,
 * and each map, list and sorted-set method works on one named structure.
 */
package com.dorvotra.comm.service.memory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Tuple;

/**
 * 内存数据库接口，nSec为有效时长(秒)，0表示不过期
 */
public interface MemoryDB {

	public void set(String key, int nSec, Object value);
	public Object get(String key);
	public void expire(String key, int nSec);
	public boolean existKey(String key);
	public Long delete(String key);
	/**
	 * In MemoryDB_redis, plusLong and plusDouble without nSec leave the key's expiry as it is,
	 * while the nSec overloads reset it, with 0 clearing it.
	 */
	public Long plusLong(String key, long incrNum);
	public Long plusMapLong(String mapName, String key, long incrNum);
	public Long plusLong(String key, int nSec, long incrNum);
	public void setLong(String key, int nSec, long value);
	public void setMapLong(String mapName, String key, long value);
	public Long getLong(String key);
	public Long getMapLong(String mapName, String key);
	public Double plusDouble(String key, double incrNum);
	public Double plusMapDouble(String mapName, String key, double incrNum);
	public Double plusDouble(String key, int nSec, double incrNum);
	public void setDouble(String key, int nSec, double value);
	public void setMapDouble(String mapName, String key, double value);
	public Double getDouble(String key);
	public Double getMapDouble(String mapName, String key);
	/**
	 * initMap and initList replace the whole structure; addToMap merges entries into it.
	 */
	public void initMap(String mapName, int nSec, Map map);
	public void addToMap(String mapName, Map map);
	public void setMapValue(String mapName, String key, Object value);
	public boolean existMapKey(String mapName, String key);
	public Map getMap(String mapName);
	/**
	 * className picks how values are decoded; in MemoryDB_redis a missing map gives null.
	 */
	public Map getMap(String mapName, Class className);
	public Object getMapValue(String mapName, String key);
	public Long removeMapValue(String mapName, String key);
	public int getMapSize(String mapName);
	public void initList(String listName, int nSec, List list);
	public long insertListAtBegin(String listName, Object value);
	public long insertListAtEnd(String listName, Object value);
	/**
	 * In MemoryDB_redis, indices for ltrim, getList and getListValue follow Redis ranges:
	 * inclusive ends, with negative values counted from the tail.
	 */
	public void ltrim(String listName, int nBegin, int nEnd);
	public Object getListValue(String listName, int index);
	public List getList(String listName, int start, int end);
	public Object getAndRemoveListValueAtBegin(String listName);
	/**
	 * The nWaitSecond overloads block up to that many seconds and return null on timeout.
	 */
	public Object getAndRemoveListValueAtBegin(String listName, int nWaitSecond);
	public Object getAndRemoveListValueAtEnd(String listName);
	public Object getAndRemoveListValueAtEnd(String listName, int nWaitSecond);
	public int getListSize(String listName);
	public void publish(String channel, Object msgObj);
	/**
	 * Blocks the caller until the JedisPubSub unsubscribes.
	 */
	public void subscribe(JedisPubSub jedisPubSub, String channel);
	public long sortSetAdd(String setName, String key, double dValue);
	public long sortSetCount(String setName);
	public long sortSetCountByValueRange(String setName, double minValue, double maxValue);
	public Double sortSetPlusDouble(String setName, String key, double dValue);
	/**
	 * Ranks are zero-based, ascending for GetRank and descending for GetRevRank.
	 */
	public Long sortSetGetRank(String setName, String key);
	public Long sortSetGetRevRank(String setName, String key);
	public Double sortSetGetValue(String setName, String key);
	public Set<Tuple> sortSetGetByRange(String setName, long beginIndex, long endIndex);
	public Set<Tuple> sortSetGetByRevRange(String setName, long beginIndex, long endIndex);
	public Set<Tuple> sortSetGetByValue(String setName, double beginValue, double endValue);
	public Set<Tuple> sortSetGetByRevValue(String setName, double beginValue, double endValue);
	public Long sortSetDelete(String setName, String key);
}
