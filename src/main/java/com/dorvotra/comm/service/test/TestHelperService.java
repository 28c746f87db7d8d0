/*
 * Times named code points: push stores a start Date in a per-thread map, and the matching pop adds
 * the elapsed milliseconds and a count of one to two maps shared through MemoryDB. getResult joins
 * those maps into TestHelpParam rows, and reset deletes them. push and pop do nothing unless a
 * flag kept in MemoryDB is "1". isValid caches that flag locally and rereads it at most every five
 * seconds.
 */
package com.dorvotra.comm.service.test;

import com.dorvotra.comm.service.memory.MemoryDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本类提供一些测试帮助方法
 *
 */
public class TestHelperService {
	/**
	 * Maps point name to start Date for the calling thread only, so threads timing the same point
	 * do not overwrite each other; a second push of one name on the same thread replaces the first
	 * start.
	 */
	private ThreadLocal<Map> threadLocal=new ThreadLocal<Map>();
	private MemoryDB memoryDB;

	
	/**
	 * Starts at 0, so the first isValid call always refreshes the flag from MemoryDB.
	 */
	private long lastCheckValidTime=0;
	private String lastIsValid="";
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private final String MAP_TEST_HELPER_TIME="MAP_TEST_HELPER_TIME";
	private final String MAP_TEST_HELPER_COUNT="MAP_TEST_HELPER_COUNT";
	
	public void setIsValid(boolean bValid){
		if(bValid){
			memoryDB.set("TestHelperServiceValid",0, "1");
		}else{
			memoryDB.set("TestHelperServiceValid",0, "0");
		}
	}
	public boolean isValid(){
		/*
		数据库内放着控制调试的标记，判断lastIsValid是否为空，为空，用数据库的值。
		每五秒，再检测一次时间戳，不能按取模判断，业务不一定有持续的请求。
		*/
		if(StringUtils.isBlank(lastIsValid)){
			// The stored value may be null when the flag was never set, and "1".equals(null) then
			// reads as disabled.
			lastIsValid=(String) memoryDB.get("TestHelperServiceValid");
		}
		//注：这里取5s，是无关紧要的值，分布式机器间只要尽量接近，就能得到一致的结果。
		if(System.currentTimeMillis()-lastCheckValidTime>5000){
			// Example: last check at 10000 ms and now 15001 ms gives a difference over 5000, so
			// the flag is reread and the timestamp reset.
			lastIsValid=(String) memoryDB.get("TestHelperServiceValid");
			lastCheckValidTime=System.currentTimeMillis();
		}else if(lastCheckValidTime>System.currentTimeMillis()){
			//因为时间不同步造出来的小的异常。
			lastCheckValidTime=System.currentTimeMillis();
		}
		
		return "1".equals(lastIsValid);
	}
	public void setNeedLog(boolean bLog){
		if(bLog){
			memoryDB.set("TestHelperServiceLog", 0,"1");
		}else{
			memoryDB.set("TestHelperServiceLog", 0,"0");
		}
	}
	
	public boolean needLog(){
		// Unlike isValid, this reads MemoryDB on every call with no local cache.
		return "1".equals(memoryDB.get("TestHelperServiceLog"));
	}
	
	@SuppressWarnings("rawtypes")
	private Map getThreadMap(){
		Map m= threadLocal.get();
		if(m==null){
			m=new HashMap<String,Date>();
			threadLocal.set(m);
		}
		return m;
	}
	
	public void push(String pointName){
		if(!isValid()){
			return;
		}
		try{
			// Push gives no error when the name is already pending; it resets that point's start
			// time.
			getThreadMap().put(pointName, new Date());
		}catch(Exception e){
			if(needLog()){
				logger.error(e.getMessage());
			}
		}
	}
	public void pop(String pointName){
		if(!isValid()){
			return;
		}
		try{
			@SuppressWarnings("rawtypes")
			Map m=getThreadMap();
			// A pop without a matching push on this thread is logged even when logging is off, and
			// nothing is recorded.
			if(!m.containsKey(pointName)){
				logger.error("错误的访问pop方法，没有找到该断点的Pop记录: "+pointName);
				return;
			}
			// remove clears the start so the next pop needs a new push; pushed at 1000 ms and
			// popped at 1250 ms adds 250 to the time total and 1 to the count.
			long nElapse=new Date().getTime()-( (Date) m.remove(pointName) ).getTime();
			memoryDB.plusMapLong(MAP_TEST_HELPER_TIME, pointName, nElapse);
			memoryDB.plusMapLong(MAP_TEST_HELPER_COUNT, pointName, 1);
			if(needLog()){
				logger.debug("TestHelper调试记录，执行断点："+pointName+" 耗费："+nElapse);
			}
		}catch(Exception e){
			if(needLog()){
				logger.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Deletes the shared totals for all points; start times pending in thread maps are left
	 * untouched.
	 */
	public void reset(){
		memoryDB.delete(MAP_TEST_HELPER_TIME);
		memoryDB.delete(MAP_TEST_HELPER_COUNT);
	}
	
	public List<TestHelpParam> getResult(){
		
		List<TestHelpParam> list=new ArrayList<TestHelpParam>();
		
		Map mapTime=memoryDB.getMap(MAP_TEST_HELPER_TIME, long.class);
		Map mapCount=memoryDB.getMap(MAP_TEST_HELPER_COUNT, long.class);
		// If either map is missing, the result is an empty list.
		if(mapTime==null || mapCount==null){
			return new ArrayList<TestHelpParam>();
		}
		for (Object key:mapTime.keySet()) {
			// A key present in the time map but not yet in the count map is skipped.
			Long time = (Long) mapTime.get(key);
			Long count = (Long) mapCount.get(key);
			if(count==null) continue;
			TestHelpParam p=new TestHelpParam();
			// time is cast to float before dividing, so 5 ms over 2 runs gives 2.5 rather than 2.
			p.setAvg_time((float) time/count.longValue());
			p.setExec_count(count);
			p.setPoint_name( (String)key);
			p.setUse_time(time);
			list.add(p);
		}
		return list;
	
	}
	
	public MemoryDB getMemoryDB() {
		return memoryDB;
	}
	public void setMemoryDB(MemoryDB memoryDB) {
		this.memoryDB = memoryDB;
	}

}
