/*
 * Implements MemoryDB on a Jedis connection pool: every operation borrows a connection through
 * exec(), runs one or more Redis commands and gives the connection back. Objects are stored as
 * Java-serialized bytes, while counters are stored as decimal text so the increment commands can
 * work on them, so a key must be read with the method family that wrote it. An optional local
 * cache, built from the same properties, is used only by set, get and delete.
 */
package com.dorvotra.comm.service.memory;

import com.google.gson.Gson;
import com.dorvotra.comm.exception.ApusException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.util.SafeEncoder;

/**
 * 基于redis的MemoryDB实现
 *    对象(set/get、map值、list值)以java序列化后保存；Long、Double以数字文本保存，以便redis直接累加
 *    nSec = 0 --- 不过期，nSec > 0 --- 设置有效时长(秒)
 */
public class MemoryDB_redis implements MemoryDB {

	/**
	 * Each call borrows its own connection, since one Jedis connection is not meant to be shared
	 * between threads.
	 */
	private JedisPool jedisPool;

	/**
	 * 本地缓存，仅在memorydb.redis.localCache.open=true时创建
	 */
	private MemoryDB_redis_ehcache localCache = null;

	/**
	 * @param propertiesFile --- redis配置文件路径
	 */
	public MemoryDB_redis(String propertiesFile){
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(propertiesFile)) {
			prop.load(in);
		} catch (IOException e) {
			throw new ApusException("读取redis配置文件失败：" + propertiesFile, e);
		}
		String host = prop.getProperty("memorydb.redis.host", "127.0.0.1");
		int port = Integer.parseInt(prop.getProperty("memorydb.redis.port", "6379"));
		String password = prop.getProperty("memorydb.redis.password");
		JedisPoolConfig config = new JedisPoolConfig();
		// 队列的读取线程会长时间占用阻塞连接，连接数要留有余量
		config.setMaxTotal(64);
		// A blank or absent password becomes null, so no AUTH is sent; Protocol.DEFAULT_TIMEOUT
		// serves as the connection timeout.
		jedisPool = new JedisPool(config, host, port, Protocol.DEFAULT_TIMEOUT,
				StringUtils.isBlank(password) ? null : password);
		// Any value other than true (case-insensitive) leaves localCache null, and set, get and
		// delete then use Redis alone.
		if (Boolean.parseBoolean(prop.getProperty("memorydb.redis.localCache.open", "false"))) {
			localCache = new MemoryDB_redis_ehcache(prop);
		}
	}

	/**
	 * 从连接池借一个连接执行，执行后归还
	 */
	private <T> T exec(Function<Jedis, T> action){
		// Closing a pooled Jedis returns it to the pool, also when the action throws, and the
		// exception then reaches the caller.
		try (Jedis jedis = jedisPool.getResource()) {
			return action.apply(jedis);
		}
	}

	private static byte[] key(String key){
		// Serialized values need the binary overloads; the key is UTF-8 encoded, the same bytes
		// the String overloads send, so key(x) and x name one Redis key.
		return SafeEncoder.encode(key);
	}

	private static byte[] toBytes(Object value){
		// The value must implement Serializable, otherwise this cast throws ClassCastException.
		return SerializationUtils.serialize((Serializable) value);
	}

	private static Object toObject(byte[] data){
		// A missing key or field gives null rather than a deserialization error.
		if (data == null) return null;
		return SerializationUtils.deserialize(data);
	}

	private static Long toLong(String value){
		// A missing key gives null; text that is not a number, such as a key written by set(),
		// throws NumberFormatException.
		return value == null ? null : Long.valueOf(value);
	}

	private static Double toDouble(String value){
		return value == null ? null : Double.valueOf(value);
	}

	private static String expire(Jedis jedis, String key, int nSec){
		// nSec 0 removes any existing expiry with PERSIST; the key is returned only because exec
		// needs a result.
		if (nSec == 0) {
			jedis.persist(key);
		} else {
			jedis.expire(key, nSec);
		}
		return key;
	}

	public void set(final String key, final int nSec, final Object value){
		// SET without an expiry clears an earlier one, so nSec 0 or below stores a value that
		// never expires; the cache is written only after Redis succeeds.
		exec(j -> nSec > 0 ? j.setex(key(key), nSec, toBytes(value)) : j.set(key(key), toBytes(value)));
		if (localCache != null) localCache.set(key, value);
	}

	public Object get(final String key){
		// A cache hit returns without touching Redis; null from the cache counts as a miss.
		if (localCache != null) {
			Object value = localCache.get(key);
			if (value != null) return value;
		}
		Object value = toObject(exec(j -> j.get(key(key))));
		// Only non-null values are cached, so a missing key is looked up in Redis every time.
		if (localCache != null && value != null) localCache.set(key, value);
		return value;
	}

	public void expire(final String key, final int nSec){
		exec(j -> expire(j, key, nSec));
	}

	public boolean existKey(final String key){
		return exec(j -> j.exists(key));
	}

	public Long delete(final String key){
		// The cache entry goes first; the result is how many keys Redis deleted, 0 or 1.
		if (localCache != null) localCache.del(key);
		return exec(j -> j.del(key));
	}

	public Long plusLong(final String key, final long incrNum){
		// INCRBY treats a missing key as 0, so plusLong("k", 5) on no key returns 5; the expiry is
		// left untouched.
		return exec(j -> j.incrBy(key, incrNum));
	}

	public Long plusMapLong(final String mapName, final String key, final long incrNum){
		return exec(j -> j.hincrBy(mapName, key, incrNum));
	}

	/**
	 * 累加后设置有效时长
	 */
	private <T> T plusNumber(final String key, final int nSec, final Function<Jedis, T> plus){
		// Increment and expiry share one connection but are two separate commands; plusLong(k, 60,
		// 1) sets the expiry back to 60 seconds on every call, and nSec 0 makes the key permanent.
		return exec(j -> {
			T ret = plus.apply(j);
			expire(j, key, nSec);
			return ret;
		});
	}

	/**
	 * 数字以文本保存，以便redis累加
	 */
	private void setNumber(final String key, final int nSec, final String value){
		// Same expiry rule as set(): nSec above 0 uses SETEX, anything else a plain SET with no
		// expiry.
		exec(j -> nSec > 0 ? j.setex(key, nSec, value) : j.set(key, value));
	}

	public Long plusLong(final String key, final int nSec, final long incrNum){
		return plusNumber(key, nSec, j -> j.incrBy(key, incrNum));
	}

	public void setLong(final String key, final int nSec, final long value){
		setNumber(key, nSec, String.valueOf(value));
	}

	public void setMapLong(final String mapName, final String key, final long value){
		// Stores decimal text, readable by hincrBy and getMapLong; getMapValue would fail to
		// deserialize it.
		exec(j -> j.hset(mapName, key, String.valueOf(value)));
	}

	public Long getLong(final String key){
		return toLong(exec(j -> j.get(key)));
	}

	public Long getMapLong(final String mapName, final String key){
		return toLong(exec(j -> j.hget(mapName, key)));
	}

	public Double plusDouble(final String key, final double incrNum){
		return exec(j -> j.incrByFloat(key, incrNum));
	}

	public Double plusMapDouble(final String mapName, final String key, final double incrNum){
		return exec(j -> j.hincrByFloat(mapName, key, incrNum));
	}

	public Double plusDouble(final String key, final int nSec, final double incrNum){
		return plusNumber(key, nSec, j -> j.incrByFloat(key, incrNum));
	}

	public void setDouble(final String key, final int nSec, final double value){
		setNumber(key, nSec, String.valueOf(value));
	}

	public void setMapDouble(final String mapName, final String key, final double value){
		exec(j -> j.hset(mapName, key, String.valueOf(value)));
	}

	public Double getDouble(final String key){
		return toDouble(exec(j -> j.get(key)));
	}

	public Double getMapDouble(final String mapName, final String key){
		return toDouble(exec(j -> j.hget(mapName, key)));
	}

	private static Map<byte[], byte[]> toBytesMap(Map map){
		Map<byte[], byte[]> m = new HashMap<byte[], byte[]>();
		for (Object k : map.keySet()) {
			// Keys become their toString() text and values are serialized, so getMap must read
			// these entries with a class outside the numeric and String cases.
			m.put(key(k.toString()), toBytes(map.get(k)));
		}
		return m;
	}

	public void initMap(final String mapName, final int nSec, final Map map){
		exec(j -> {
			// MULTI/EXEC applies delete, fill and expiry as one unit, so no reader sees a
			// half-built map; a null or empty map leaves the key deleted.
			Transaction t = j.multi();
			t.del(mapName);
			if (map != null && !map.isEmpty()) t.hset(key(mapName), toBytesMap(map));
			// nSec 0 needs no call, because the key was just deleted and recreated without an
			// expiry.
			if (nSec != 0) t.expire(mapName, nSec);
			return t.exec();
		});
	}

	public void addToMap(final String mapName, final Map map){
		// HSET needs at least one field, so an empty map is skipped.
		if (map == null || map.isEmpty()) return;
		exec(j -> j.hset(key(mapName), toBytesMap(map)));
	}

	public void setMapValue(final String mapName, final String key, final Object value){
		exec(j -> j.hset(key(mapName), key(key), toBytes(value)));
	}

	public boolean existMapKey(final String mapName, final String key){
		return exec(j -> j.hexists(mapName, key));
	}

	public Map getMap(final String mapName){
		return getMap(mapName, Object.class);
	}

	/**
	 * @param className --- value类别：long/Long、double/Double、String按数字文本转换，其它按序列化对象读取
	 * @return --- map不存在时返回null
	 */
	public Map getMap(final String mapName, final Class className){
		Map<byte[], byte[]> data = exec(j -> j.hgetAll(key(mapName)));
		// HGETALL gives an empty map for a missing key, turned into null here.
		if (data == null || data.isEmpty()) return null;
		Map m = new LinkedHashMap();
		for (Map.Entry<byte[], byte[]> e : data.entrySet()) {
			String value = SafeEncoder.encode(e.getValue());
			Object obj;
			// The class is compared by identity: Long.class or long.class turns field text "42"
			// into 42L, while any other class, Integer included, is read as a serialized object.
			if (className == long.class || className == Long.class) {
				obj = Long.valueOf(value);
			} else if (className == double.class || className == Double.class) {
				obj = Double.valueOf(value);
			} else if (className == String.class) {
				obj = value;
			} else {
				obj = toObject(e.getValue());
			}
			// Keys are decoded as UTF-8 text; LinkedHashMap keeps the order Redis returned them
			// in.
			m.put(SafeEncoder.encode(e.getKey()), obj);
		}
		return m;
	}

	public Object getMapValue(final String mapName, final String key){
		return toObject(exec(j -> j.hget(key(mapName), key(key))));
	}

	public Long removeMapValue(final String mapName, final String key){
		return exec(j -> j.hdel(mapName, key));
	}

	public int getMapSize(final String mapName){
		return exec(j -> j.hlen(mapName)).intValue();
	}

	public void initList(final String listName, final int nSec, final List list){
		exec(j -> {
			Transaction t = j.multi();
			t.del(listName);
			// list must not be null; values are appended in order, and an empty list leaves the
			// key deleted.
			for (Object value : list) {
				t.rpush(key(listName), toBytes(value));
			}
			if (nSec != 0) t.expire(listName, nSec);
			return t.exec();
		});
	}

	public long insertListAtBegin(final String listName, final Object value){
		return exec(j -> j.lpush(key(listName), toBytes(value)));
	}

	public long insertListAtEnd(final String listName, final Object value){
		return exec(j -> j.rpush(key(listName), toBytes(value)));
	}

	public void ltrim(final String listName, final int nBegin, final int nEnd){
		// Keeps elements nBegin..nEnd inclusive, so ltrim(l, 0, 99) keeps the first 100.
		exec(j -> j.ltrim(listName, nBegin, nEnd));
	}

	public Object getListValue(final String listName, final int index){
		return toObject(exec(j -> j.lindex(key(listName), index)));
	}

	public List getList(final String listName, final int start, final int end){
		List ret = new ArrayList();
		// getList(l, 0, -1) returns the whole list; a missing list gives an empty one.
		for (byte[] data : exec(j -> j.lrange(key(listName), start, end))) {
			ret.add(toObject(data));
		}
		return ret;
	}

	public Object getAndRemoveListValueAtBegin(final String listName){
		return toObject(exec(j -> j.lpop(key(listName))));
	}

	/**
	 * @param nWaitSecond --- 等待的秒数，超时没有数据时返回null
	 */
	public Object getAndRemoveListValueAtBegin(final String listName, final int nWaitSecond){
		// Holds a pooled connection for the whole wait; nWaitSecond 0 waits with no limit.
		return popValue(exec(j -> j.blpop(nWaitSecond, key(listName))));
	}

	public Object getAndRemoveListValueAtEnd(final String listName){
		return toObject(exec(j -> j.rpop(key(listName))));
	}

	public Object getAndRemoveListValueAtEnd(final String listName, final int nWaitSecond){
		return popValue(exec(j -> j.brpop(nWaitSecond, key(listName))));
	}

	/**
	 * 阻塞读取返回[list名, 值]，超时返回空
	 */
	private static Object popValue(List<byte[]> ret){
		if (ret == null || ret.size() < 2) return null;
		return toObject(ret.get(1));
	}

	public int getListSize(final String listName){
		return exec(j -> j.llen(listName)).intValue();
	}

	/**
	 * @param msgObj --- 字符串原样发送，其它对象以JSON发送
	 */
	public void publish(final String channel, final Object msgObj){
		// A String goes out as it is, not JSON-quoted; other objects, null included, become Gson
		// JSON, so the Integer 5 is sent as the text 5 and null as the text null.
		final String msg = msgObj instanceof String ? (String) msgObj : new Gson().toJson(msgObj);
		exec(j -> j.publish(channel, msg));
	}

	/**
	 * 阻塞直到jedisPubSub取消订阅
	 */
	public void subscribe(final JedisPubSub jedisPubSub, final String channel){
		exec(j -> {
			// SUBSCRIBE keeps this pooled connection for the whole subscription; null is returned
			// only because exec needs a result.
			j.subscribe(jedisPubSub, channel);
			return null;
		});
	}

	public long sortSetAdd(String setName, String key, double dValue) {
		// ZADD returns 1 for a new member and 0 when only an existing member's score changes.
		return exec(j -> j.zadd(setName, dValue, key));
	}

	public long sortSetCount(String setName) {
		return exec(j -> j.zcard(setName));
	}

	public long sortSetCountByValueRange(String setName, double minValue,
			double maxValue) {
		return exec(j -> j.zcount(setName, minValue, maxValue));
	}

	public Double sortSetPlusDouble(String setName, String key, double dValue) {
		// A missing member starts at score 0, so the result is then dValue.
		return exec(j -> j.zincrby(setName, dValue, key));
	}

	public Long sortSetGetRank(String setName, String key) {
		// null when the member is absent.
		return exec(j -> j.zrank(setName, key));
	}

	public Long sortSetGetRevRank(String setName, String key) {
		return exec(j -> j.zrevrank(setName, key));
	}

	public Double sortSetGetValue(String setName, String key) {
		return exec(j -> j.zscore(setName, key));
	}

	public Set<Tuple> sortSetGetByRange(String setName, long beginIndex,
			long endIndex) {
		return exec(j -> j.zrangeWithScores(setName, beginIndex, endIndex));
	}

	public Set<Tuple> sortSetGetByRevRange(String setName, long beginIndex,
			long endIndex) {
		return exec(j -> j.zrevrangeWithScores(setName, beginIndex, endIndex));
	}

	public Set<Tuple> sortSetGetByValue(String setName, double beginValue,
			double endValue) {
		// Scores from beginValue (low) to endValue (high), both bounds inclusive, in ascending
		// order.
		return exec(j -> j.zrangeByScoreWithScores(setName, beginValue, endValue));
	}

	/**
	 * 从beginValue(大)到endValue(小)倒序取
	 */
	public Set<Tuple> sortSetGetByRevValue(String setName, double beginValue,
			double endValue) {
		return exec(j -> j.zrevrangeByScoreWithScores(setName, beginValue, endValue));
	}

	public Long sortSetDelete(String setName, String key) {
		return exec(j -> j.zrem(setName, key));
	}
}
