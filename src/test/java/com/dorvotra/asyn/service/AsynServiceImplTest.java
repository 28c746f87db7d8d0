/*
 * Exercises AsynServiceImpl with a Bean whose methods the works call by name: result callbacks,
 * overload choice by argument type, fixed-delay, fixed-rate and cron scheduling, weight ordering
 * with a full queue, refusal before init and after close, and transaction-bound submission. JUnit
 * builds a fresh instance per test, so each test gets its own svc and bean. The @After method
 * opens the bean's gate before closing svc, so a worker stuck in block is released within the 2000
 * ms close bound.
 */
package com.dorvotra.asyn.service;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionSynchronizationUtils;

import com.dorvotra.asyn.core.WorkWeight;
import com.dorvotra.asyn.core.callback.AsynCallBack;
import com.dorvotra.asyn.core.handler.AsynServiceHandler;
import com.dorvotra.asyn.core.handler.ErrorAsynWorkHandler;
import com.dorvotra.asyn.core.handler.WorkQueueFullHandler;
import com.dorvotra.asyn.core.work.AsynWork;
import com.dorvotra.asyn.exception.Asyn4jException;

public class AsynServiceImplTest {

	AsynServiceImpl svc = new AsynServiceImpl();

	/** The bean whose methods the works call. */
	public static class Bean {
		/**
		 * Synchronized because worker threads append while the test thread reads.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Holds block() until the gate is opened or 5 seconds pass, letting a test keep a worker
		 * busy on purpose.
		 */
		final CountDownLatch gate = new CountDownLatch(1);

		public String hello(String who) {
			calls.add(who);
			return "hello " + who;
		}

		public void block() throws InterruptedException {
			gate.await(5, TimeUnit.SECONDS);
		}

		public void fail() {
			throw new IllegalStateException("boom");
		}

		public void put(String s) {
			calls.add("s:" + s);
		}

		public void put(int i) {
			calls.add("i:" + i);
		}

		/**
		 * Each run of slow records its start and end nanoTime, so a test can measure the gap
		 * between one run's end and the next run's start.
		 */
		final List<long[]> runs = Collections.synchronizedList(new ArrayList<long[]>());

		public void slow() throws InterruptedException {
			long start = System.nanoTime();
			Thread.sleep(300);
			runs.add(new long[] { start, System.nanoTime() });
			// The size check happens after the add, so only the first run throws and later runs
			// show whether the schedule continued.
			if (runs.size() == 1) throw new IllegalStateException("first run");
		}
	}

	Bean bean = new Bean();

	@After
	public void close() {
		bean.gate.countDown();
		svc.close(2000);
	}

	void waitFor(int n) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 seconds, and returns quietly on timeout, leaving
		// the following assertion to fail.
		for (int i = 0; i < 100 && bean.calls.size() < n; i++) Thread.sleep(50);
	}

	@Test
	public void callbackGetsResult() throws Exception {
		svc.init();
		final CountDownLatch done = new CountDownLatch(1);
		// An array carries the result out because the anonymous callback can only capture
		// effectively final locals.
		final Object[] got = new Object[1];
		svc.addWork(bean, "hello", new Object[] { "cb" }, new AsynCallBack() {
			public void doNotify() {
				got[0] = getMethodResult();
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("hello cb", got[0]);
	}

	final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

	/**
	 * Tests call this before init so the handler is in place before any work runs.
	 */
	void collectErrors() {
		svc.setErrorAsynWorkHandler(new ErrorAsynWorkHandler() {
			public void addErrorWork(AsynWork asynWork, Throwable throwable) {
				errors.add(throwable);
			}
		});
	}

	@Test
	public void overloadChosenByArgumentTypes() throws Exception {
		collectErrors();
		svc.setWorkerNum(1);
		svc.init();
		// Strings are expected to reach put(String) and Integers put(int); the Double 2.5 matches
		// neither, so it should produce one Asyn4jException and no call.
		for (Object arg : new Object[] { "x", 7, "y", 8, 2.5 }) svc.addWork(bean, "put", new Object[] { arg });
		// Closing before asserting lets the single worker finish all five works first.
		svc.close(2000);
		assertEquals(java.util.Arrays.asList("s:x", "i:7", "s:y", "i:8"), bean.calls);
		assertEquals(1, errors.size());
		assertTrue(errors.get(0) instanceof Asyn4jException);
	}

	@Test
	public void delayCountsFromTheEndOfTheRunAndGoesOnAfterAnError() throws Exception {
		collectErrors();
		svc.init();
		// Initial delay 0 and delay 100 ms with a 300 ms body gives cycles of at least 400 ms, so
		// about 1500 ms allows three or more runs.
		svc.addWorkWithDelay(bean, "slow", 0L, 100L, TimeUnit.MILLISECONDS);
		Thread.sleep(1500);
		svc.close(2000);
		assertTrue(bean.runs.size() >= 3);
		for (int i = 1; i < bean.runs.size(); i++) {
			// Measured from the previous end to the next start, so a fixed-rate schedule, which
			// counts from starts, would fail this check.
			assertTrue(bean.runs.get(i)[0] - bean.runs.get(i - 1)[1] >= TimeUnit.MILLISECONDS.toNanos(100));
		}
		assertEquals(1, errors.size());
	}

	@Test
	public void heaviestFirstThenErrorsAndFullQueue() throws Exception {
		// One worker and a queue of three make the overflow below predictable.
		svc.setWorkerNum(1);
		svc.setMaxCacheWork(3);
		collectErrors();
		final List<AsynWork> kept = new ArrayList<AsynWork>();
		// Overflowing works go to kept, and process hands them back through the handler's
		// inherited asynService.
		svc.setWorkQueueFullHandler(new WorkQueueFullHandler() {
			public boolean addAsynWork(AsynWork asynWork) {
				return kept.add(asynWork);
			}

			public void process() {
				List<AsynWork> back = new ArrayList<AsynWork>(kept);
				kept.clear();
				for (AsynWork w : back) asynService.addAsynWork(w);
			}
		});
		svc.init();
		svc.addWork(bean, "block");
		// The pause lets the only worker take block, so the queue is empty before the weighted
		// works are added.
		Thread.sleep(200);
		svc.addWork(bean, "hello", new Object[] { "low" }, null, WorkWeight.LOW);
		svc.addWork(bean, "hello", new Object[] { "high" }, null, WorkWeight.HIGH);
		svc.addWork(bean, "fail", null, null, WorkWeight.MIDDLE);
		// low, high and fail fill the three slots, so all four k works overflow into kept.
		for (String k : new String[] { "k1", "k2", "k3", "k4" }) svc.addWork(bean, "hello", new Object[] { k });
		assertEquals(4, kept.size());
		// closed while the queue is full: all four handed back run, though the queue holds three
		ScheduledExecutorService opener = Executors.newSingleThreadScheduledExecutor();
		// The gate opens 300 ms after close starts, from another thread, so close begins while the
		// worker is blocked and the queue is full.
		opener.schedule(() -> bean.gate.countDown(), 300, TimeUnit.MILLISECONDS);
		svc.close(3000);
		opener.shutdown();
		// Expected order: high first, then the four handed-back works, then low; fail records an
		// error but adds no call.
		assertEquals(java.util.Arrays.asList("high", "k1", "k2", "k3", "k4", "low"), bean.calls);
		assertEquals(1, errors.size());
		assertEquals("boom", errors.get(0).getMessage());
		// A zero dropWork count confirms the four handed-back works were run, not discarded.
		assertEquals(Long.valueOf(0), svc.getRunStatMap().get("dropWork"));
	}

	@Test
	public void schedules() throws Exception {
		svc.init();
		svc.addWorkWithDelay(bean, "hello", new Object[] { "d" }, 0L, 100L, TimeUnit.MILLISECONDS);
		svc.addWorkWithRate(bean, "hello", new Object[] { "r" }, 0L, 100L, TimeUnit.MILLISECONDS);
		// A six-field expression with every field a wildcard; the returned id is what delCronWork
		// needs to remove it.
		String cron = svc.addCronWork("T_CRON", bean, "hello", new Object[] { "c" }, "* * * * * *");
		waitFor(1);
		// The cron work may need up to a second to fire, so this polls about 2.5 seconds for it.
		for (int i = 0; i < 50 && !bean.calls.contains("c"); i++) Thread.sleep(50);
		assertTrue(bean.calls.containsAll(java.util.Arrays.asList("d", "r", "c")));
		svc.delCronWork(cron);
		// The short pause lets a cron run already in progress finish before counting.
		Thread.sleep(100);
		int crons = Collections.frequency(bean.calls, "c");
		Thread.sleep(2100);
		// An unchanged count after 2.1 seconds shows deletion stopped further cron runs.
		assertEquals(crons, Collections.frequency(bean.calls, "c"));
		// At a 100 ms rate over roughly 2.3 seconds, more than ten runs are expected.
		assertTrue(Collections.frequency(bean.calls, "r") > 10);
	}

	@Test
	public void refusedBeforeInitAndAfterClose() {
		try {
			// addWork before init must throw Asyn4jException.
			svc.addWork(bean, "hello", new Object[] { "x" });
			fail();
		} catch (Asyn4jException expected) {
		}
		final boolean[] closed = new boolean[1];
		// The service handler's process is expected to be called during close.
		svc.setServiceHandler(new AsynServiceHandler() {
			public void process() {
				closed[0] = true;
			}
		});
		svc.init();
		svc.close(1000);
		assertTrue(closed[0]);
		try {
			svc.addWork(bean, "hello", new Object[] { "x" });
			fail();
		} catch (Asyn4jException expected) {
		}
	}

	@Test
	public void transactionalWorkRunsAfterCommitOnly() throws Exception {
		svc.init();
		// With synchronization active on this thread, the final true argument is expected to hold
		// the work until commit instead of queuing it at once.
		TransactionSynchronizationManager.initSynchronization();
		try {
			svc.addWork(bean, "hello", new Object[] { "tx" }, null, WorkWeight.MIDDLE, true);
			Thread.sleep(300);
			// 300 ms with no call shows the work was not queued before commit.
			assertTrue(bean.calls.isEmpty());
			// Running the after-commit callbacks by hand plays the part of a commit.
			TransactionSynchronizationUtils.invokeAfterCommit(TransactionSynchronizationManager.getSynchronizations());
		} finally {
			// Cleared in finally so later tests on this thread do not see an active
			// synchronization.
			TransactionSynchronizationManager.clearSynchronization();
		}
		waitFor(1);
		assertEquals(Collections.singletonList("tx"), bean.calls);
	}
}
