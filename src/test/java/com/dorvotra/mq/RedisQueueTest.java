/*
 * Runs the Redis-backed producer and consumer against an AsynServiceImpl pool of three workers. It
 * checks per-queue ordering, the rejection of duplicate consumers and unsendable objects, and how
 * a reader ends after its consumer is removed. start() wires the pool and db before any consumer
 * exists. clean() removes the consumers, deletes the three lists and closes the pool with a 1000
 * bound.
 */
package com.dorvotra.mq;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dorvotra.asyn.service.AsynServiceImpl;
import com.dorvotra.comm.exception.ApusException;
import com.dorvotra.comm.service.memory.MemoryDB;
import com.dorvotra.comm.service.memory.MemoryDB_redis;

public class RedisQueueTest {

	MemoryDB db = new MemoryDB_redis("/etc/dorvotra/memorydb_redis.properties");
	AsynServiceImpl asyn = new AsynServiceImpl();
	Consumer_redis consumer = new Consumer_redis();
	Producer_redis producer = new Producer_redis();

	static class Collector implements MQCallback {
		/**
		 * Synchronized because callbacks may add from pool threads while the test thread reads the
		 * size.
		 */
		final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());

		public void onMessageArrived(String queue, Object message) {
			got.add(queue + ":" + message);
		}
	}

	@Before
	public void start() {
		asyn.setWorkerNum(3);
		asyn.init();
		consumer.setAsynService(asyn);
		consumer.setMemoryDB(db);
		producer.setMemoryDB(db);
	}

	@After
	public void clean() {
		consumer.removeComsumber("T_MQ_A");
		consumer.removeComsumber("T_MQ_B");
		consumer.removeComsumber("T_MQ_C");
		db.delete("MQ_REDIS_QUEUE_T_MQ_A");
		db.delete("MQ_REDIS_QUEUE_T_MQ_B");
		db.delete("MQ_REDIS_QUEUE_T_MQ_C");
		asyn.close(1000);
	}

	static void waitFor(List<?> list, int n) throws InterruptedException {
		// Polls at most 100 times at 50 ms, about 5 seconds. On timeout it returns quietly, so the
		// assertion that follows reports the shortfall.
		for (int i = 0; i < 100 && list.size() < n; i++) Thread.sleep(50);
	}

	@Test
	public void messagesReachTheirQueueInOrder() throws Exception {
		Collector a = new Collector(), b = new Collector();
		consumer.createConsumer("T_MQ_A", a);
		consumer.createConsumer("T_MQ_B", b);
		try {
			// A second callback for a queue that already has one is refused with ApusException.
			consumer.createConsumer("T_MQ_A", b);
			fail();
		} catch (ApusException expected) {
		}
		for (int i = 1; i <= 5; i++) producer.send("T_MQ_A", Arrays.asList(i));
		producer.send("T_MQ_B", "b1");
		waitFor(a.got, 5);
		waitFor(b.got, 1);
		assertEquals(Arrays.asList("T_MQ_A:[1]", "T_MQ_A:[2]", "T_MQ_A:[3]", "T_MQ_A:[4]", "T_MQ_A:[5]"), a.got);
		assertEquals(Collections.singletonList("T_MQ_B:b1"), b.got);
		try {
			// A plain Object is refused at send time with ApusException.
			producer.send("T_MQ_A", new Object());
			fail();
		} catch (ApusException expected) {
		}

		// the reader of a removed queue ends after its current wait; what is sent then stays queued
		consumer.removeComsumber("T_MQ_B");
		producer.send("T_MQ_B", "wake");
		long runs = 7;
		// Polls the pool's runWork counter until it reaches runs + 1, so the reader woken by
		// "wake" has finished before anything more is sent.
		for (int i = 0; i < 100 && asyn.getRunStatMap().get("runWork") < runs + 1; i++) Thread.sleep(50);
		assertEquals(runs + 1, asyn.getRunStatMap().get("runWork").longValue());
		producer.send("T_MQ_B", "left");
		Thread.sleep(300);
		// "left" arrives after the reader has ended, so it stays as the list's only entry.
		assertEquals(1, db.getListSize("MQ_REDIS_QUEUE_T_MQ_B"));
	}

	@Test
	public void readerOfARemovedCallbackEndsWhenTheQueueIsCreatedAgain() throws Exception {
		Collector old = new Collector(), now = new Collector();
		consumer.createConsumer("T_MQ_C", old);
		// The sleeps give each reader time to start waiting on the list, which fixes which one
		// receives m1.
		Thread.sleep(300);
		consumer.removeComsumber("T_MQ_C");
		consumer.createConsumer("T_MQ_C", now);
		Thread.sleep(300);
		// the old reader, waiting the longest, takes the first message and then ends
		for (int i = 1; i <= 4; i++) {
			producer.send("T_MQ_C", "m" + i);
			// Waits until each message is delivered before sending the next, so the split between
			// old and now is fixed.
			for (int j = 0; j < 100 && old.got.size() + now.got.size() < i; j++) Thread.sleep(50);
		}
		assertEquals(Collections.singletonList("T_MQ_C:m1"), old.got);
		assertEquals(Arrays.asList("T_MQ_C:m2", "T_MQ_C:m3", "T_MQ_C:m4"), now.got);
	}
}
