/*
 * Sends a queue message by inserting it at the head of the store list that Consumer_redis pops
 * from the end.
 */
package com.dorvotra.mq;

import com.dorvotra.comm.exception.ApusException;
import com.dorvotra.comm.service.memory.MemoryDB;
import com.dorvotra.comm.service.memory.MemoryDBWrapper;

import java.io.Serializable;

/**
 * 基于Redis的MQ消息生产者
 */
public class Producer_redis implements Producer {
	private MemoryDB 	memoryDB;
	private MemoryDBWrapper memoryDBWrapper;
	
	@Override
	public void send(String queueName, Object obj)
	{
		// Objects that are not serializable are rejected before the store is touched.
		if (!(obj instanceof Serializable))
			throw new ApusException("传入的队列对象必须实现Serializable");
		
		memoryDB.insertListAtBegin("MQ_REDIS_QUEUE_"+queueName, obj);
	}

	public MemoryDB getMemoryDB() {
		return memoryDB;
	}

	public void setMemoryDB(MemoryDB memoryDB) {
		this.memoryDB = memoryDB;
	}

	public MemoryDBWrapper getMemoryDBWrapper() {
		return memoryDBWrapper;
	}

	public void setMemoryDBWrapper(MemoryDBWrapper memoryDBWrapper) {
		this.memoryDBWrapper = memoryDBWrapper;
		// Overrides any store set earlier through setMemoryDB; the later call wins.
		this.memoryDB=this.memoryDBWrapper.getMemoryDB();
	}

}
