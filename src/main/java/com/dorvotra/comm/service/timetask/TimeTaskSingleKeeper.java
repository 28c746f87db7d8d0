/*
 * Lets only one of several machines sharing a MemoryDB run a scheduled task per round, using a
 * shared counter keyed by methodUUID. Each instance remembers the counter value it last saw;
 * canIExecute increments the counter and runs only if the result is exactly that value plus one,
 * which means no other machine incremented it in between. Otherwise it undoes its increment and
 * stores a new baseline. init seeds the baseline with the current counter value.
 */
package com.dorvotra.comm.service.timetask;

import com.dorvotra.comm.service.memory.MemoryDB;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多机器共享数据库时，定时任务，保证只有一台机器执行。
 *
 */
public class TimeTaskSingleKeeper {
	private MemoryDB memoryDB;
	private Map mapLastCounter=new ConcurrentHashMap();
	/**
	 * 每次进入定时任务，只需要赋值一次，保证最开始的一次执行，不会由于原子操作被执行多次。
	 * @param methodUUID
	 */
	public void init(String methodUUID){
		String key="TimeTaskSingleKeeper"+methodUUID;
		// Adding 0 reads the current shared counter without changing it.
		long lastCounter=memoryDB.plusLong(key,0);
		mapLastCounter.put(methodUUID, lastCounter);
	}
	
	public MemoryDB getMemoryDB() {
		return memoryDB;
	}
	public void setMemoryDB(MemoryDB memoryDB) {
		this.memoryDB = memoryDB;
	}

	public boolean canIExecute(String methodUUID){
		long lastCounter = 0;
		if(mapLastCounter.containsKey(methodUUID) ){
			lastCounter=( (Long)mapLastCounter.get(methodUUID) ).longValue();
		}else{
			// Without init the baseline is 0, so if the shared counter is already 5 the increment
			// returns 6 and this call declines, then records a new baseline.
			mapLastCounter.put(methodUUID, lastCounter);
		}
		/*
		自增后的值等于上次记录值加1，说明期间没有其它机器执行，本机可以执行；
		否则说明有其它机器执行过，本机撤销自增，不执行。
		*/
		String key="TimeTaskSingleKeeper"+methodUUID;
		long nRet=memoryDB.plusLong(key,1);
		
		// Example: baseline 4, increment returns 5, so it runs; a return of 6 means another
		// machine got there first.
		if(nRet!=lastCounter+1){
			
			lastCounter+=1;
			// Undoes this increment; with baseline 4 and a return of 6, the undo gives 5, which
			// matches lastCounter and becomes the new baseline. Any other value means the counter
			// is still moving.
			long nNew=memoryDB.plusLong(key,-1);
			if(lastCounter != nNew){
				//不相等，说明其它机器也在修改计数。
				//为减少IO，这里sleep 1秒，给其它机器时间完成修改。
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				//晚一点之后，重新取值，作为下次比较的基准。
				lastCounter=memoryDB.plusLong(key,0);
			}
			//保存值，下次进入时使用。
			mapLastCounter.put(methodUUID, lastCounter);
			return false;
		}
		// The value returned by the increment becomes the baseline for the next round.
		lastCounter=nRet;
		mapLastCounter.put(methodUUID, lastCounter);
		return true;
	}
}
