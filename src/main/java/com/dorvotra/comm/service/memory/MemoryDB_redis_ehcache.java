/*
 * Wraps one in-process Ehcache cache named REDIS_LOCAL_CACHE, which the constructor builds from
 * memorydb.redis.localCache.* properties and which get, set and del then read and write by key.
 * When the open switch is not true, the constructor returns early and cache stays null, so get,
 * set and del rely on the switch being on.
 */
package com.dorvotra.comm.service.memory;

import java.util.Properties;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * 使用ehcache做本地缓存后的redis的实现类
 *
 */
public class MemoryDB_redis_ehcache {
	private CacheManager cacheManager = null;
	private Cache cache = null;
	public MemoryDB_redis_ehcache(Properties prop){
		// parseBoolean yields true only for "true" in any letter case, so a missing or misspelled
		// value leaves the local cache off.
		boolean useLocalCache=Boolean.parseBoolean(prop.getProperty("memorydb.redis.localCache.open", "false"));
		if(!useLocalCache){
			return ;
		}
		String cacheSize=prop.getProperty("memorydb.redis.localCache.maxBytesLocalHeap","20M");
		// parseInt throws NumberFormatException on a non-numeric value, which aborts construction.
		int timeToIdleSeconds=Integer.parseInt(prop.getProperty("memorydb.redis.localCache.timeToIdleSeconds","60"));//单位秒
		int timeToLiveSeconds =Integer.parseInt(prop.getProperty("memorydb.redis.localCache.timeToLiveSeconds","3600"));//单位秒
		
		CacheConfiguration cacheConfiguration = new CacheConfiguration().name("REDIS_LOCAL_CACHE");
		
        cacheConfiguration.setEternal(false);//内容是否永不过期
        // Once the heap budget is reached, the least frequently used entries are evicted first.
        cacheConfiguration.setMemoryStoreEvictionPolicy("LFU");
        cacheConfiguration.setOverflowToDisk(false);
        
        cacheConfiguration.setMaxBytesLocalHeap(cacheSize);
        cacheConfiguration.setTimeToIdleSeconds(timeToIdleSeconds);
        // With the defaults, an entry expires after 60 seconds without access or 3600 seconds
        // after it was stored, whichever comes first.
        cacheConfiguration.setTimeToLiveSeconds(timeToLiveSeconds);
 
        Configuration config = new Configuration();
        config.addCache(cacheConfiguration);
        cacheManager = CacheManager.create(config);
        cache=cacheManager.getCache("REDIS_LOCAL_CACHE");
	}
	
	public Object get(Object key) {
		// Null means the key was never stored, was removed, or has expired or been evicted.
		Element e=cache.get(key);
		if(e==null){
			return null;
		}
		return e.getObjectValue();
	}

	public void set(Object key, Object value) {
		Element e=new Element(key, value);
		cache.put(e);
	}

	public void del(Object key) {
		cache.remove(key);
	}

}
