package com.dorvotra.comm.service.memory;

import com.dorvotra.comm.exception.ApusException;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Tuple;

/**
 * In-memory MemoryDB kept in concurrent maps, with per-key expiry in milliseconds since the epoch.
 * The inner maps and lists are plain collections, not thread-safe.
 */
public class MemoryDB_mem implements MemoryDB {
	
	private ConcurrentHashMap<String, Object> mapData = new ConcurrentHashMap<String, Object>();
	private ConcurrentHashMap<String, Long> mapExpireTime = new ConcurrentHashMap<String, Long>();
	
	/**
	 * @param key --- 键名 
	 * @param nSec --- 有效时长
	 * @param value --- 对应值
	 */
	public void set(final String key, final int nSec, final Object value){
		// The value is stored before the deadline is written, so for a moment the key exists under
		// its old expiry, or with none.
		mapData.put(key, value);
		this.expire(key, nSec);
	}
	
	/**
	 * @param key --- 键名
	 * @return --- 值
	 */
	public Object get(final String key){
		checkExpire(key);
		return mapData.get(key);
	}
	
	/**
	 * @param key --- 键名
	 * @param nSec 
	 * nSec = 0 --- clear expire
	 * nSec > 0 --- set expire time
	 */
	public void expire(final String key, final int nSec){
		// A zero duration removes any deadline, so the key never expires; any other value,
		// including negative, sets a deadline relative to now.
		if(nSec==0){
			mapExpireTime.remove(key);
		}else{
			// nSec is widened to long before the multiply, so large second counts do not overflow
			// int; e.g. nSec=60 stores now+60000 ms.
			mapExpireTime.put(key, new Date().getTime()+nSec*1000L);	
		}
	}
	
	/**
	 * Expiry is lazy: an entry is only dropped when a read of that same key finds its deadline
	 * already passed.
	 */
	private void checkExpire(final String key){
		if(!mapExpireTime.containsKey(key)){
			return;
		}
		Long exp = mapExpireTime.get(key);
		// Strictly less than, so a key read in the exact millisecond of its deadline is still
		// returned.
		if(exp<new Date().getTime()){
			mapExpireTime.remove(key);
			mapData.remove(key);
		}		
	}
	
	public boolean existKey(final String key){
		checkExpire(key);
		return mapData.containsKey(key);	
	}
	
	public Long delete(final String key){	
		// Returns 1 if the key existed and 0 if not, in the same form as the count from
		// removeMapValue.
		Long nDel = 0L;
		if(mapData.containsKey(key)){
			nDel = 1L;	
		}
		mapData.remove(key);
		mapExpireTime.remove(key);
		return nDel;
	}
	
	/**
	 * @param key --- key值
	 * @param incrNum 值
	 */
	public Long plusLong(final String key, final long incrNum){
		// Counter and numeric operations are not backed by this in-memory store and always throw.
		throw new ApusException("MemoryDB_mem不支持plusLong方法");
	}
	
	/**
	 * @param mapName --- map名细
	 * @param key --- key值
	 * @param incrNum 值
	 */
	public Long plusMapLong(final String mapName, final String key, final long incrNum){
		throw new ApusException("MemoryDB_mem不支持plusMapLong方法");
	}
	
	/**
	 * @param key --- key值
	 * @param nSec 有效时长
	 * @param incrNum 值
	 */
	public Long plusLong(final String key, final int nSec, final long incrNum){
		throw new ApusException("MemoryDB_mem不支持plusLong方法");
	}
	
	/**
	 * @param key --- Key值
	 * @param nSec --- 有效时长
	 * @param value --- Long值
	 */
	public void setLong(final String key, final int nSec, final long value){
		throw new ApusException("MemoryDB_mem不支持setLong方法");
	}
	
	/**
	 * @param mapName --- map名细
	 * @param key --- key值
	 * @param value --- Long值
	 */
	public void setMapLong(final String mapName, final String key, final long value){
		throw new ApusException("MemoryDB_mem不支持setMapLong方法");
	}
	
	/**
	 * @param key --- Key值
	 * @return --- Long值
	 */
	public Long getLong(final String key){
		// Cast only; throws ClassCastException if the key holds a non-Long.
		return (Long)get(key);
	}
	
	/**
	 * @param mapName --- map名细
	 * @param key --- key值
	 */
	public Long getMapLong(final String mapName, final String key){
		throw new ApusException("MemoryDB_mem不支持getMapLong方法");
	}
	
	/**
	 * @param key --- key值
	 * @param incrNum 值
	 */
	public Double plusDouble(final String key, final double incrNum){		
		throw new ApusException("MemoryDB_mem不支持plusDouble方法");
	}
	
	/**
	 * @param mapName --- map名细
	 * @param key --- key值
	 * @param incrNum 值
	 */
	public Double plusMapDouble(final String mapName, final String key, final double incrNum){
		throw new ApusException("MemoryDB_mem不支持plusMapDouble方法");
	}
	
	/**
	 * @param key --- key值
	 * @param nSec 有效时长
	 * @param incrNum 值
	 */
	public Double plusDouble(final String key, final int nSec, final double incrNum){
		throw new ApusException("MemoryDB_mem不支持plusDouble方法");
	}
	
	/**
	 * @param key --- Key值
	 * @param nSec --- 有效时长
	 * @param value --- Double值
	 */
	public void setDouble(final String key, final int nSec, final double value){
		throw new ApusException("MemoryDB_mem不支持setDouble方法");
	}
	
	/**
	 * @param mapName --- map名细
	 * @param key --- key值
	 * @param value --- Double值
	 */
	public void setMapDouble(final String mapName, final String key, final double value){
		throw new ApusException("MemoryDB_mem不支持setMapDouble方法");
	}
	
	/**
	 * @param key --- Key值
	 */
	public Double getDouble(final String key){
		throw new ApusException("MemoryDB_mem不支持getDouble方法");
	}
	
	/**
	 * @param mapName --- map名细
	 * @param key --- key值
	 */
	public Double getMapDouble(final String mapName, final String key){
		throw new ApusException("MemoryDB_mem不支持getMapDouble方法");
	}
	
	/**
	 * @param mapName --- map名细
	 * @param nSec 有效时长
	 * @param map --- 初始Map
	 */
	public void initMap(final String mapName, final int nSec, final Map map){
		// Copies the caller's entries, so later changes to the passed map do not reach the stored
		// one.
		Map m = new HashMap();
		
		m.putAll(map);
		set(mapName, nSec, m);
	}
	
	/**
	 * @param mapName --- map名细
	 * @param map --- 初始Map
	 */
	public void addToMap(final String mapName, final Map map){
		// Returns the live map held in the store, so putAll below changes stored data directly.
		Map m = (Map)get(mapName);
		if(m==null){
			m = new HashMap();
			// Stored straight into mapData with no call to expire, so a deadline left from an
			// earlier entry under this name still applies.
			mapData.put(mapName, m);
		}
		m.putAll(map);				
	}
	
	/**
	 * @param mapName --- map名细
	 * @param key --- Map中key值
	 * @param value --- key对应值
	 */
	public void setMapValue(final String mapName, final String key, final Object value){
		Map m = (Map)get(mapName);
		if(m==null){
			m = new HashMap();
			set(mapName, 0, m);
		}
		m.put(key, value);	
	}
	
	/**
	 * @param mapName --- map名细
	 * @param key --- Map中key值
	 * @return --- true or false
	 */
	public boolean existMapKey(final String mapName, final String key){
		Map m = (Map)get(mapName);
		if(m == null) return false;
		
		if(m.containsKey(key)) 
			return true;
		else 
			return false;
	}
	
	/**
	 * @param mapName --- map名细
	 * @return --- Map数组
	 */
	public Map getMap(final String mapName){
		return (Map)get(mapName);
	}
	
	/**
	 * @param mapName --- map名细
	 * @param className --- value类别名称
	 * @return --- Map数组
	 */
	public Map getMap(final String mapName, final Class className){
		//不用作转换
		return getMap(mapName);
	}
	
	/**
	 * @param mapName --- map名细
	 * @param key  --- key 值
	 * @return --- value值
	 */
	public Object getMapValue(final String mapName, final String key){
		Map m= (Map)get(mapName);
		if(m == null) return null;
		return m.get(key);
	}
	
	/**
	 * @param mapName --- map名细
	 * @param key  --- key 值
	 * @return --- 删除的key个数
	 */
	public Long removeMapValue(final String mapName, final String key){
		Map m= (Map)get(mapName);
		if(m == null) return 0L;
		
		Long nDel = 0L;
    	if(m.containsKey(key)) nDel=1L;
		m.remove(key);
		return nDel;
	}
	
	/**
	 * @param mapName --- map名细
	 * @return --- Map中key个数
	 */
	public int getMapSize(final String mapName){
		Map m= (Map)get(mapName);
		if(m == null) return 0;
		return m.size();
	}
	
	/**
	 * @param listName --- list 名字
	 * @param nSec --- 有效时长
	 * @param list --- 名细
	 */
	public void initList(final String listName, final int nSec, final List list){
		// Copied into a LinkedList because the list reads cast the stored value to LinkedList.
		LinkedList l = new LinkedList();
		l.addAll(list);
		
		set(listName, nSec, l);		
	}
	
	/**
	 * @param listName --- list名字
	 * @param value --- 值	
	 * @return --- return list 大小
	 */
	public long insertListAtBegin(final String listName, final Object value){
		// Throws ClassCastException if the name holds something that is not a LinkedList.
		LinkedList l = (LinkedList)get(listName);
		if(l==null){
			l = new LinkedList();
			set(listName, 0, l);
		}
		l.addFirst(value);
		return l.size();
	}
	
	/**
	 * @param listName --- list 名字
	 * @param value --- 值
	 * @return --- return list 大小
	 */
	public long insertListAtEnd(final String listName, final Object value){
		LinkedList l = (LinkedList)get(listName);
		if(l==null){
			l = new LinkedList();
			set(listName, 0, l);
		}
		l.addLast(value);
		return l.size();
	}
	
	/**
	 * @param listName --- list 名字
	 * @param nBegin --- 初始索引
	 * @param nEnd --- 结束索引
	 */
	public void ltrim(final String listName, final int nBegin, final int nEnd){		
		throw new ApusException("Memorydb_mem.ltrim是不支持的方法");
	}
	
	/**
	 * @param listName --- list 名字
	 * @param index --- 索引
	 * @return --- listValue
	 */
	public Object getListValue(final String listName, final int index){
		LinkedList l = (LinkedList)get(listName);
		if(l==null) return null;
		// Index is not checked; a value outside 0..size-1 throws IndexOutOfBoundsException.
		return l.get(index);
	}
	
	/**
	 * @param listName --- list 名字
	 * @param start --- 起始索引
	 * @param end --- 终止索引
	 */
	public List getList(final String listName, final int start, final int end){
		throw new ApusException("Memorydb_mem.getList是不支持的方法");
	}	
	
	/**
	 * @param listName --- list 名字
	 */
	public Object getAndRemoveListValueAtBegin(final String listName){
		throw new ApusException("Memorydb_mem.getAndRemoveListValueAtBegin是不支持的方法");
	}
	
	/**
	 * @param listName --- list 名字
	 * @param nWaitSecond --- 等待的秒数
	 */
	public Object getAndRemoveListValueAtBegin(final String listName, final int nWaitSecond){		
		throw new ApusException("Memorydb_mem.getAndRemoveListValueAtBegin是不支持的方法");
	}
	
	/**
	 * @param listName --- list 名字
	 */
	public Object getAndRemoveListValueAtEnd(final String listName){
		throw new ApusException("Memorydb_mem.getAndRemoveListValueAtEnd是不支持的方法");
	}
	
	/**
	 * @param listName --- list 名字
	 * @param nWaitSecond --- 等待的秒数
	 */
	public Object getAndRemoveListValueAtEnd(final String listName, final int nWaitSecond){
		throw new ApusException("Memorydb_mem.getAndRemoveListValueAtEnd是不支持的方法");
	}
	
	/**
	 * @param listName --- list 名字
	 * @return --- list的大小
	 */
	public int getListSize(final String listName){
		LinkedList l= (LinkedList)get(listName);
		if(l == null) return 0;
		return l.size();
	}
	
	/**
	 * @param channel --- 频道
	 * @param msgObj --- 消息对象
	 */
	public void publish(final String channel, final Object msgObj){
		throw new ApusException("Memorydb_mem.publish是不支持的方法");
	}
	
	/**
	 * @param jedisPubSub --- 订阅消息
	 * @param channel --- 频道
	 */
	public void subscribe(final JedisPubSub jedisPubSub, final String channel){
		throw new ApusException("Memorydb_mem.subscribe是不支持的方法");
	}

	/**
	 * The sorted-set methods here do nothing and return 0 or null instead of throwing.
	 */
	public long sortSetAdd(String setName, String key, double dValue) {
		return 0;
	}

	public long sortSetCount(String setName) {
		return 0;
	}

	public long sortSetCountByValueRange(String setName, double minValue,
			double maxValue) {
		return 0;
	}

	public Double sortSetPlusDouble(String setName, String key, double dValue) {
		return null;
	}

	public Long sortSetGetRank(String setName, String key) {
		return null;
	}

	public Long sortSetGetRevRank(String setName, String key) {
		return null;
	}

	public Double sortSetGetValue(String setName, String key) {
		return null;
	}

	public Set<Tuple> sortSetGetByRange(String setName, long beginIndex,
			long endIndex) {
		return null;
	}

	public Set<Tuple> sortSetGetByRevRange(String setName, long beginIndex,
			long endIndex) {
		return null;
	}

	public Set<Tuple> sortSetGetByValue(String setName, double beginValue,
			double endValue) {
		return null;
	}

	public Set<Tuple> sortSetGetByRevValue(String setName, double beginValue,
			double endValue) {
		return null;
	}

	public Long sortSetDelete(String setName, String key) {
		return null;
	}
}
