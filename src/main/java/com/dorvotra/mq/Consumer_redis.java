/*
 * Redis-backed queue consumer. createConsumer registers a callback in taskMap and queues
 * readThread copies of readProc on the AsynService. Each copy pops from the queue's store list and
 * hands every message to the callback as a separate async job. taskMap is the shared liveness
 * signal, so removing or replacing an entry stops its workers. The setters must supply the store
 * and the AsynService before createConsumer is called.
 */
package com.dorvotra.mq;

import com.dorvotra.asyn.service.AsynService;
import com.dorvotra.comm.exception.ApusException;
import com.dorvotra.comm.service.memory.MemoryDB;
import com.dorvotra.comm.service.memory.MemoryDBWrapper;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 基于Redis的消息队列接收者
 */
public class Consumer_redis implements Consumer {
	private Logger		log			 	= LoggerFactory.getLogger(getClass());
	private MemoryDB 	memoryDB;
	private MemoryDBWrapper memoryDBWrapper;
	private AsynService asynService;
	private int			readThread=1;
	/**
	 * Maps each queue name to its registered callback; workers compare the current entry against
	 * the instance they started with.
	 */
	private ConcurrentHashMap<String,MQCallback> taskMap=new ConcurrentHashMap<>();
	
	@Override
	public void createConsumer(String queue, MQCallback callback) {
		
		if (taskMap.containsKey(queue))
		{
			throw new ApusException("接收队列："+queue+"已经存在，无法重复创建!");
		}
		
		taskMap.put(queue, callback);
		// With readThread set to 3, three readProc jobs poll the same list concurrently.
		for (int i=0;i<getReadThread();i++)
		{
			getAsynService().addWork(this, "readProc", new Object[]{queue});
		}
	}
	
	/** 
	 * 移除消费者
	 * @param queue    移除的队列名称
	 */
	@Override
	public void removeComsumber(String queue)
	{
		taskMap.remove(queue);
	}
	
	/**
	 * Worker loop for one queue; it exits once removeComsumber has taken its callback out of
	 * taskMap, checked on each pass, so removal can lag by up to one blocking wait.
	 */
	public void readProc(String queue)
	{
		// Uses the same key prefix as Producer_redis, which inserts at the head while this pops
		// from the end, so messages leave in arrival order.
		String listName="MQ_REDIS_QUEUE_"+queue;
		int nWaitSecond=10;
		
		MQCallback callback=taskMap.get(queue);
		if (callback==null)
		{
			log.error("进入MQ接收quque消息，根据queue得到的回调对象为null,queue: "+queue);
			return;
		}
		
		while (true)
		{
			try
			{
				//判断MQ是否还在有效范围内（队列被重新创建时，旧的回调已失效）
				if (taskMap.get(queue)!=callback) return;
				
				//阻塞读取MQ队列，每次最多等待10秒
				Object obj=getMemoryDB().getAndRemoveListValueAtEnd(listName, nWaitSecond);
				if (obj==null) continue;
				
				//保持异步执行，不要影响读取线程               
				getAsynService().addWork(callback, "onMessageArrived", new Object[]{queue,obj});
			}
			catch (Exception e)
			{
				// Any failure is logged and followed by a one-second pause so a failing store is
				// not polled in a tight loop; an interruption during the pause ends the worker.
				log.error("Consumer_redis内部发生异常",e);
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e1)
				{
					e1.printStackTrace();
					return;
				}
			}
		}
	}
	

	public int getReadThread() {
		return readThread;
	}

	public void setReadThread(int readThread) {
		this.readThread = readThread;
	}

	public MemoryDB getMemoryDB() {
		return memoryDB;
	}

	public void setMemoryDB(MemoryDB memoryDB) {
		this.memoryDB = memoryDB;
	}

	public AsynService getAsynService() {
		return asynService;
	}

	public void setAsynService(AsynService asynService) {
		this.asynService = asynService;
	}

	public MemoryDBWrapper getMemoryDBWrapper() {
		return memoryDBWrapper;
	}

	public void setMemoryDBWrapper(MemoryDBWrapper memoryDBWrapper) {
		this.memoryDBWrapper = memoryDBWrapper;
		// Replaces memoryDB with the wrapper's store, so whichever of the two setters runs last
		// decides the store used.
		this.memoryDB=this.memoryDBWrapper.getMemoryDB();
	}
}
