/*
 * Checks MemoryDB_mem: expiry counted in seconds per key, removing an expiry, delete counts, map
 * and list operations, and the refusal of a timed pop from the end of a list.
 */
package com.dorvotra.comm.service.memory;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.dorvotra.comm.exception.ApusException;

public class MemoryDBMemTest {

	MemoryDB db = new MemoryDB_mem();

	@Test
	public void expiry() throws Exception {
		db.set("a", 1, "x");
		db.set("b", 1, "y");
		// Expiry 0 is expected to remove b's expiry, so b is still readable after the 1.1 second
		// sleep.
		db.expire("b", 0);
		db.set("n", 1, 5L);
		assertEquals("x", db.get("a"));
		Thread.sleep(1100);
		assertNull(db.get("a"));
		assertFalse(db.existKey("a"));
		// The Long under n had the same one-second expiry, so getLong returns null.
		assertNull(db.getLong("n"));
		assertEquals("y", db.get("b"));
		assertEquals(Long.valueOf(1), db.delete("b"));
		// delete returns how many keys it removed: 1 the first time, 0 once gone.
		assertEquals(Long.valueOf(0), db.delete("b"));
	}

	@Test
	public void mapsAndLists() {
		Map src = new HashMap(Collections.singletonMap("k", "v"));
		db.initMap("m", 0, src);
		// initMap is expected to copy src, so k2 added afterwards never appears; the size of 3
		// counts k, k3 and k4.
		src.put("k2", "ignored");
		db.addToMap("m", Collections.singletonMap("k3", "v3"));
		db.setMapValue("m", "k4", "v4");
		assertEquals(3, db.getMapSize("m"));
		assertFalse(db.existMapKey("m", "k2"));
		assertEquals(Long.valueOf(1), db.removeMapValue("m", "k"));
		// Removing from a map that doesn't exist gives 0, not an error.
		assertEquals(Long.valueOf(0), db.removeMapValue("absent", "k"));

		db.initList("l", 0, Arrays.asList("b"));
		// Inserts return the new length: b becomes a,b (2) and then a,b,c (3).
		assertEquals(2, db.insertListAtBegin("l", "a"));
		assertEquals(3, db.insertListAtEnd("l", "c"));
		assertEquals("a", db.getListValue("l", 0));
		assertEquals("c", db.getListValue("l", 2));
		assertNull(db.getListValue("absent", 0));
		try {
			// The timed pop from the end is expected to throw ApusException in this
			// implementation.
			db.getAndRemoveListValueAtEnd("l", 1);
			fail();
		} catch (ApusException expected) {
		}
	}
}
