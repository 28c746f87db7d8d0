/*
 * Runs MemoryDB_redis against a Redis server named in a properties file, covering objects,
 * counters, expiry, maps, lists, sorted sets, publish and subscribe, and the optional local cache.
 * Every key carries the T_MDB_ prefix, and @After deletes a fixed set of keys so one test's data
 * doesn't leak into another. The tests need a reachable server.
 */
package com.dorvotra.comm.service.memory;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Tuple;

public class MemoryDBRedisTest {

	static final String CONF = "/etc/dorvotra/memorydb_redis.properties";
	static final String P = "T_MDB_";
	MemoryDB db = new MemoryDB_redis(CONF);

	@After
	public void clean() {
		// The list holds every key the tests write; absent is never written, and chan is a
		// channel, not a key.
		for (String k : new String[] { "obj", "num", "dbl", "map", "cnt", "list", "zset", "ttl", "cache" })
			db.delete(P + k);
	}

	@Test
	public void objectsAndNumbers() {
		db.set(P + "obj", 0, new HashMap<String, Object>(Collections.singletonMap("a", 1)));
		// The map comes back equal after the round trip, so set and get must serialize and restore
		// the value.
		assertEquals(Collections.singletonMap("a", 1), db.get(P + "obj"));
		assertTrue(db.existKey(P + "obj"));
		assertEquals(Long.valueOf(1), db.delete(P + "obj"));
		assertNull(db.get(P + "obj"));

		db.setLong(P + "num", 0, 5);
		assertEquals(Long.valueOf(8), db.plusLong(P + "num", 3));
		assertEquals(Long.valueOf(8), db.getLong(P + "num"));
		// plusDouble on a key that doesn't exist starts from zero: 0 + 2.5 = 2.5.
		assertEquals(Double.valueOf(2.5), db.plusDouble(P + "dbl", 2.5));
		assertEquals(Double.valueOf(2.5), db.getDouble(P + "dbl"));
	}

	@Test
	public void expiry() throws Exception {
		db.set(P + "ttl", 1, "x");
		assertEquals("x", db.get(P + "ttl"));
		Thread.sleep(1500);
		// The key was set with a one-second expiry, so after 1.5 seconds it must be gone.
		assertFalse(db.existKey(P + "ttl"));
		db.plusLong(P + "ttl", 1, 4);
		db.expire(P + "ttl", 0);
		Thread.sleep(1500);
		// After expire with 0 the counter must outlive the second 1.5 second wait, so 0 is
		// expected to remove the expiry.
		assertEquals(Long.valueOf(4), db.getLong(P + "ttl"));
	}

	@Test
	public void maps() {
		db.initMap(P + "map", 0, Collections.singletonMap("k", "v"));
		db.setMapValue(P + "map", "k2", Arrays.asList(1, 2));
		assertEquals(Arrays.asList(1, 2), db.getMapValue(P + "map", "k2"));
		assertTrue(db.existMapKey(P + "map", "k"));
		assertEquals(2, db.getMapSize(P + "map"));
		assertEquals("v", db.getMap(P + "map").get("k"));
		assertEquals(Long.valueOf(1), db.removeMapValue(P + "map", "k"));
		// getMap returns null, not an empty map, for a key that doesn't exist.
		assertNull(db.getMap(P + "absent"));

		db.plusMapLong(P + "cnt", "a", 7);
		db.plusMapLong(P + "cnt", "a", 1);
		// Increments on a new map start from zero, 7 + 1 = 8, and asking for long.class returns
		// Long values.
		assertEquals(8L, ((Long) db.getMap(P + "cnt", long.class).get("a")).longValue());
		assertEquals(Long.valueOf(8), db.getMapLong(P + "cnt", "a"));
	}

	@Test
	public void lists() {
		assertEquals(1, db.insertListAtBegin(P + "list", "b"));
		assertEquals(2, db.insertListAtBegin(P + "list", "a"));
		assertEquals(3, db.insertListAtEnd(P + "list", "c"));
		// The range 0 to -1 follows Redis's convention where -1 is the last element, so it returns
		// the whole list.
		assertEquals(Arrays.asList("a", "b", "c"), db.getList(P + "list", 0, -1));
		assertEquals("b", db.getListValue(P + "list", 1));
		// The second argument is a timeout; c is returned at once because the list isn't empty.
		assertEquals("c", db.getAndRemoveListValueAtEnd(P + "list", 1));
		assertEquals("a", db.getAndRemoveListValueAtBegin(P + "list"));
		assertEquals(1, db.getListSize(P + "list"));
		db.initList(P + "list", 0, Arrays.asList("x", "y", "z"));
		db.ltrim(P + "list", 0, 0);
		// After initList, trimming to index 0 leaves x, so initList is expected to replace the
		// remaining b rather than add to it.
		assertEquals(Collections.singletonList("x"), db.getList(P + "list", 0, -1));
		db.delete(P + "list");
		long t = System.currentTimeMillis();
		assertNull(db.getAndRemoveListValueAtBegin(P + "list", 1));
		// The pop on an empty list must wait out its one-second timeout and then return null; 900
		// ms leaves 100 ms of slack for timing.
		assertTrue(System.currentTimeMillis() - t >= 900);
	}

	@Test
	public void sortedSet() {
		db.sortSetAdd(P + "zset", "a", 1);
		db.sortSetAdd(P + "zset", "b", 5);
		// a's score goes 1 + 5 = 6, above b's 5.
		assertEquals(Double.valueOf(6), db.sortSetPlusDouble(P + "zset", "a", 5));
		assertEquals(2, db.sortSetCount(P + "zset"));
		// Ranks ascend from 0, so a at 6 is rank 1 and b at 5 is rank 0.
		assertEquals(Long.valueOf(1), db.sortSetGetRank(P + "zset", "a"));
		// Arguments run from the highest score down to the lowest, so the first result is the top
		// score, a.
		assertEquals("a", db.sortSetGetByRevValue(P + "zset", 10, 0).iterator().next().getElement());
		// Range 0 to 0 in ascending order gives the lowest score, b.
		Tuple first = db.sortSetGetByRange(P + "zset", 0, 0).iterator().next();
		assertEquals("b", first.getElement());
		assertEquals(Long.valueOf(1), db.sortSetDelete(P + "zset", "b"));
	}

	@Test
	public void publishReachesSubscriber() throws Exception {
		final CountDownLatch got = new CountDownLatch(1);
		final String[] msg = new String[1];
		final JedisPubSub sub = new JedisPubSub() {
			public void onMessage(String channel, String message) {
				msg[0] = message;
				got.countDown();
				unsubscribe();
			}
		};
		// subscribe blocks until unsubscribe, so it runs on its own thread.
		Thread t = new Thread(() -> db.subscribe(sub, P + "chan"));
		t.start();
		// Redis delivers only to current subscribers, so publishing waits up to 2.5 seconds for
		// the subscription to be active.
		for (int i = 0; i < 50 && !sub.isSubscribed(); i++) Thread.sleep(50);
		db.publish(P + "chan", Collections.singletonMap("n", 1));
		assertTrue(got.await(5, TimeUnit.SECONDS));
		// The published map arrives as JSON text.
		assertEquals("{\"n\":1}", msg[0]);
		t.join(5000);
	}

	@Test
	public void localCache() throws Exception {
		File f = File.createTempFile("mdb", ".properties");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			// A temporary properties file points at a local server and turns the local cache on.
			w.write("memorydb.redis.host=127.0.0.1\nmemorydb.redis.port=6379\nmemorydb.redis.localCache.open=true\n");
		}
		MemoryDB cached = new MemoryDB_redis(f.getAbsolutePath());
		List<String> value = Arrays.asList("v");
		cached.set(P + "cache", 0, value);
		db.set(P + "cache", 0, "changed");
		// The other client overwrote the key in Redis, yet the cached client returns the very
		// object it stored, so the read is served from the local cache.
		assertSame(value, cached.get(P + "cache"));
		cached.delete(P + "cache");
		assertNull(cached.get(P + "cache"));
		// Deleting through the cached client is expected to remove the key from both the local
		// cache and Redis.
		assertFalse(db.existKey(P + "cache"));
	}
}
