/*
 * Each test builds its helper on a Redis-backed MemoryDB, and @After deletes the keys these
 * helpers are expected to write so results from one test don't show in the next.
 */
package com.dorvotra.comm.service.test;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

import com.dorvotra.comm.service.memory.MemoryDB;
import com.dorvotra.comm.service.memory.MemoryDBWrapper;
import com.dorvotra.comm.service.memory.MemoryDB_mem;
import com.dorvotra.comm.service.memory.MemoryDB_redis;
import com.dorvotra.comm.service.timetask.TimeTaskSingleKeeper;

/** TestHelperService, TimeTaskSingleKeeper and MemoryDBWrapper over the real Redis. */
public class RedisHelpersTest {

	MemoryDB db = new MemoryDB_redis("/etc/dorvotra/memorydb_redis.properties");

	@After
	public void clean() {
		for (String k : new String[] { "TestHelperServiceValid", "TestHelperServiceLog", "MAP_TEST_HELPER_TIME",
				"MAP_TEST_HELPER_COUNT", "TimeTaskSingleKeeperT_KEEPER" })
			db.delete(k);
	}

	TestHelperService helper() {
		TestHelperService helper = new TestHelperService();
		helper.setMemoryDB(db);
		return helper;
	}

	@Test
	public void testHelperRecordsPointsOnlyWhenValid() throws Exception {
		// With isValid false, push and pop are expected to record nothing.
		TestHelperService off = helper();
		off.setIsValid(false);
		off.push("p1");
		off.pop("p1");
		assertTrue(off.getResult().isEmpty());

		TestHelperService on = helper();
		on.setIsValid(true);
		// Two push and pop pairs around a 20 ms sleep should give a count of 2 and at least 40 ms
		// of use time.
		for (int i = 0; i < 2; i++) {
			on.push("p1");
			Thread.sleep(20);
			on.pop("p1");
		}
		List<TestHelpParam> result = on.getResult();
		assertEquals(1, result.size());
		TestHelpParam p = result.get(0);
		assertEquals("p1", p.getPoint_name());
		assertEquals(2, p.getExec_count());
		assertTrue(p.getUse_time() >= 40);
		// The average is expected to be the total use time divided by the count, within 0.01.
		assertEquals(p.getUse_time() / 2f, p.getAvg_time(), 0.01);
		on.reset();
		assertTrue(on.getResult().isEmpty());
	}

	@Test
	public void oneKeeperExecutesEachRound() {
		// Two keepers on separate MemoryDB_redis instances compete for one key, as two processes
		// would.
		TimeTaskSingleKeeper a = new TimeTaskSingleKeeper(), b = new TimeTaskSingleKeeper();
		a.setMemoryDB(db);
		b.setMemoryDB(new MemoryDB_redis("/etc/dorvotra/memorydb_redis.properties"));
		a.init("T_KEEPER");
		b.init("T_KEEPER");
		for (int round = 0; round < 6; round++) {
			// b asks first in rounds 0 and 3, a in the others, so both orders are tried.
			TimeTaskSingleKeeper first = round % 3 == 0 ? b : a, second = first == a ? b : a;
			boolean one = first.canIExecute("T_KEEPER"), two = second.canIExecute("T_KEEPER");
			// Exclusive or: in every round exactly one keeper may execute.
			assertTrue("round " + round, one ^ two);
		}
	}

	@Test
	public void wrapperTakesContextBeanOrRedisSettings() {
		StaticApplicationContext ctx = new StaticApplicationContext();
		// With a bean named memoryDB in the context, the wrapper is expected to use that bean.
		ctx.registerSingleton("memoryDB", MemoryDB_mem.class);
		MemoryDBWrapper wrapper = new MemoryDBWrapper();
		wrapper.setApplicationContext(ctx);
		wrapper.init();
		assertSame(ctx.getBean("memoryDB"), wrapper.getMemoryDB());

		MemoryDBWrapper redis = new MemoryDBWrapper();
		// With only a config file name, the wrapper is expected to build a Redis-backed MemoryDB,
		// which the write below proves by reading it back through db.
		redis.setConfigFileName("memorydb_redis.properties");
		redis.init();
		redis.getMemoryDB().set("TestHelperServiceValid", 0, "w");
		assertEquals("w", db.get("TestHelperServiceValid"));
	}
}
