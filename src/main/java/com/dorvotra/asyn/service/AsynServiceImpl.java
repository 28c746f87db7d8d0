/*
 * Runs reflective method-call tasks on a fixed pool of daemon worker threads, which take them from
 * a priority queue, highest weight first and oldest first within a weight, and runs each returned
 * callback on a separate pool. init() builds the pools from the setter values and close() stops
 * them, and enqueue() refuses work outside that window. The addWork overloads, delay and rate
 * schedules and cron schedules all reach enqueue(), which checks state and queue limit under the
 * instance lock. Work that does not fit goes to an optional full-queue handler, or is dropped and
 * counted.
 */
package com.dorvotra.asyn.service;

import com.dorvotra.asyn.core.WorkWeight;
import com.dorvotra.asyn.core.callback.AsynCallBack;
import com.dorvotra.asyn.core.callback.CallBackThreadFactory;
import com.dorvotra.asyn.core.handler.AsynServiceHandler;
import com.dorvotra.asyn.core.handler.DefaultErrorAsynWorkHandler;
import com.dorvotra.asyn.core.handler.ErrorAsynWorkHandler;
import com.dorvotra.asyn.core.handler.WorkQueueFullHandler;
import com.dorvotra.asyn.core.work.AsynWork;
import com.dorvotra.asyn.core.work.AsynWorkEntity;
import com.dorvotra.asyn.exception.Asyn4jException;
import com.dorvotra.comm.utils.SpringUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 异步服务的实现：任务在有界队列中按权重从高到低被工作线程取出执行，回调在回调线程池中执行。
 * 通过setter配置后调用init()启动，close()停止（Spring的init-method、destroy-method）。
 */
public class AsynServiceImpl implements AsynService {

	private static final Log log = LogFactory.getLog(AsynServiceImpl.class);

	/**
	 * close()的默认等待时间(毫秒)
	 */
	private static final long CLOSE_WAIT_TIME = 30000L;

	/**
	 * 工作线程数：Consumer_redis的每个读取线程会一直占用一个工作线程，需为回调留出余量
	 */
	private int workerNum = 20;

	/**
	 * Thread count of the callback pool.
	 */
	private int callbackNum = 2;

	/**
	 * 等待执行的任务队列容量
	 */
	private int maxCacheWork = 10000;

	/**
	 * Changed under the instance lock by init() and close(); enqueue() and the schedule re-arm
	 * read it under the same lock, so nothing is queued or re-scheduled once close() flips it.
	 */
	private volatile int serviceState = SERVICE_CLOSE;

	/**
	 * close()时队列满处理器交回任务期间，队列不受容量限制
	 */
	private volatile boolean handingBack;

	private ThreadPoolExecutor workExecutor;
	private ExecutorService callBackExecutor;
	private ScheduledExecutorService scheduler;
	private ConcurrentTaskScheduler cronScheduler;
	/**
	 * Cron futures by name: replaced by addCronWork, removed by delCronWork and all cancelled by
	 * close().
	 */
	private Map<String, ScheduledFuture<?>> cronMap = new ConcurrentHashMap<String, ScheduledFuture<?>>();

	private WorkQueueFullHandler workQueueFullHandler;
	/**
	 * Receives every task whose call() throws; replaceable through setErrorAsynWorkHandler.
	 */
	private ErrorAsynWorkHandler errorAsynWorkHandler = new DefaultErrorAsynWorkHandler();
	private AsynServiceHandler serviceHandler;

	/**
	 * addCount counts accepted enqueues, runCount tasks whose call() returned, errorCount tasks
	 * that threw, dropCount work neither queued nor taken by the full-queue handler, and
	 * callBackCount callbacks that finished without a RuntimeException.
	 */
	private final AtomicLong addCount = new AtomicLong();
	private final AtomicLong runCount = new AtomicLong();
	private final AtomicLong errorCount = new AtomicLong();
	private final AtomicLong dropCount = new AtomicLong();
	private final AtomicLong callBackCount = new AtomicLong();
	/**
	 * 同权重的任务按加入顺序执行
	 */
	private final AtomicLong sequence = new AtomicLong();

	public synchronized void init() {
		// A repeated init() does nothing while running; after close() it builds fresh pools, and
		// the counters keep their totals.
		if (serviceState == SERVICE_INIT) return;
		final AtomicLong threadNo = new AtomicLong();
		// Workers and the scheduler thread share this factory and its counter, so thread numbers
		// run on across both pools; daemon threads do not keep the JVM alive.
		ThreadFactory daemonFactory = r -> {
			Thread t = new Thread(r, "AsynService-" + threadNo.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
		// The PriorityBlockingQueue is unbounded, so maxCacheWork is enforced by enqueue() rather
		// than by the pool; every element is a WorkRunner, which the queue orders through
		// compareTo.
		workExecutor = new ThreadPoolExecutor(workerNum, workerNum, 0L, TimeUnit.MILLISECONDS,
				new PriorityBlockingQueue<Runnable>(), daemonFactory);
		// 线程预先启动，所有任务都经过队列，按权重取出
		workExecutor.prestartAllCoreThreads();
		callBackExecutor = Executors.newFixedThreadPool(callbackNum, new CallBackThreadFactory());
		scheduler = Executors.newScheduledThreadPool(1, daemonFactory);
		// Cron triggers share the single scheduler thread with delay and rate schedules; each
		// firing only hands work to the queue.
		cronScheduler = new ConcurrentTaskScheduler(scheduler);
		serviceState = SERVICE_INIT;
	}

	/**
	 * 队列中的任务：权重高的先执行，同权重先进先出
	 */
	private class WorkRunner implements Runnable, Comparable<WorkRunner> {
		private final AsynWork work;
		/**
		 * Taken when the runner is created inside the synchronized enqueue(), so it follows
		 * acceptance order.
		 */
		private final long seq = sequence.incrementAndGet();

		WorkRunner(AsynWork work) {
			this.work = work;
		}

		public int compareTo(WorkRunner o) {
			// Higher weight sorts first: HIGH(10) against LOW(1) gives -1, putting HIGH at the
			// queue head; equal weights fall back to seq, so seq 7 runs before seq 9.
			if (work.getWeight() != o.work.getWeight()) {
				return work.getWeight() > o.work.getWeight() ? -1 : 1;
			}
			return Long.compare(seq, o.seq);
		}

		public void run() {
			final AsynCallBack callBack;
			try {
				callBack = work.call();
				runCount.incrementAndGet();
			} catch (Throwable e) {
				errorCount.incrementAndGet();
				// A failed task gets no callback; any throwable, Errors included, goes to the
				// error handler.
				errorAsynWorkHandler.addErrorWork(work, e);
				return;
			}
			if (callBack != null) {
				// The callback runs on its own pool so a slow doNotify does not hold a worker; a
				// RuntimeException there is only logged and not counted, while any other throwable
				// reaches the callback thread.
				callBackExecutor.execute(() -> {
					try {
						callBack.run();
						callBackCount.incrementAndGet();
					} catch (RuntimeException e) {
						log.warn(work.getThreadName() + " callback is error, error info: " + e);
					}
				});
			}
		}
	}

	public void addAsynWork(AsynWork asynWork) {
		// During close() handingBack is true, so handed-back work skips the limit; otherwise a
		// full queue returns false here, and a stopped service throws Asyn4jException.
		if (enqueue(asynWork, handingBack)) {
			return;
		}
		// A true from the handler means it took the work; false, or no handler, leads to a drop.
		if (workQueueFullHandler != null && workQueueFullHandler.addAsynWork(asynWork)) {
			return;
		}
		dropCount.incrementAndGet();
		log.warn("任务队列已满，丢弃任务：" + asynWork.getThreadName());
	}

	/**
	 * 任务放入队列，force为true时不受队列容量限制；队列已满时返回false
	 */
	private synchronized boolean enqueue(AsynWork asynWork, boolean force) {
		if (serviceState != SERVICE_INIT) {
			throw new Asyn4jException("异步服务未启动或已关闭，无法添加任务：" + asynWork.getThreadName());
		}
		// Only waiting tasks are counted: with maxCacheWork 10000 and 20 busy workers, up to 10020
		// tasks can be in hand. The lock makes the check and the insert one step, so concurrent
		// adds cannot overshoot.
		if (!force && workExecutor.getQueue().size() >= maxCacheWork) {
			return false;
		}
		addCount.incrementAndGet();
		workExecutor.execute(new WorkRunner(asynWork));
		return true;
	}

	/**
	 * The shorter overloads default to no arguments, no callback, MIDDLE weight and immediate
	 * queuing.
	 */
	public void addWork(Object bean, String methodName) {
		addWork(bean, methodName, null);
	}

	public void addWork(Object bean, String methodName, Object[] argus) {
		addWork(bean, methodName, argus, null);
	}

	public void addWork(Object bean, String methodName, Object[] argus, AsynCallBack anycResult) {
		addWork(bean, methodName, argus, anycResult, WorkWeight.MIDDLE);
	}

	public void addWork(Object bean, String methodName, Object[] argus, AsynCallBack anycResult, WorkWeight workWeight) {
		addWork(bean, methodName, argus, anycResult, workWeight, false);
	}

	/**
	 * isTransaction为true且当前线程有Spring事务时，事务提交后才加入任务，回滚则不加入
	 */
	public void addWork(Object bean, String methodName, Object[] argus, AsynCallBack anycResult, WorkWeight workWeight, boolean isTransaction) {
		// Built now, so the entity holds the bean and argument array given at this call even when
		// queuing waits for the commit.
		final AsynWork work = new AsynWorkEntity(bean, methodName, argus, anycResult, workWeight);
		if (isTransaction && TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				public void afterCommit() {
					addAsynWork(work);
				}
			});
		} else {
			addAsynWork(work);
		}
	}

	public void addWorkWithSpring(String beanName, String methodName, Object[] argus, AsynCallBack anycResult, WorkWeight workWeight) {
		// Resolves the bean by name through SpringUtil, then queues without binding to a
		// transaction.
		addWork(SpringUtil.getInstance().getBean(beanName), methodName, argus, anycResult, workWeight);
	}

	public void addWorkWithDelay(Object bean, String methodName, Long initialDelay, Long period, TimeUnit unit) {
		addWorkWithDelay(bean, methodName, null, initialDelay, period, unit);
	}

	public void addWorkWithRate(Object bean, String methodName, Long initialDelay, Long period, TimeUnit unit) {
		addWorkWithRate(bean, methodName, null, initialDelay, period, unit);
	}

	public void addWorkWithDelay(Object bean, String methodName, Object[] argus, Long initialDelay, Long period, TimeUnit unit) {
		// Turns the relative initial delay into an absolute System.nanoTime() start, which
		// wall-clock changes do not shift.
		schedule(bean, methodName, argus, System.nanoTime() + unit.toNanos(initialDelay), unit.toNanos(period), false);
	}

	public void addWorkWithRate(Object bean, String methodName, Object[] argus, Long initialDelay, Long period, TimeUnit unit) {
		schedule(bean, methodName, argus, System.nanoTime() + unit.toNanos(initialDelay), unit.toNanos(period), true);
	}

	/**
	 * 在start(纳秒)时将任务放入队列，执行结束后才安排下一次，同一任务不会重叠执行，在队列中也最多一个，因此不受队列容量限制。
	 * fixedRate为true时下一次从本次应开始的时间起算(执行超时则推迟)，否则从本次结束时起算
	 */
	private void schedule(final Object bean, final String methodName, final Object[] argus, final long start, final long period, final boolean fixedRate) {
		// Each run is a new entity whose call() arms the next run in finally, so a failing run
		// still schedules the next one.
		final AsynWork work = new AsynWorkEntity(bean, methodName, argus, null, WorkWeight.MIDDLE) {
			public AsynCallBack call() throws Exception {
				try {
					return super.call();
				} finally {
					// Fixed rate: start T, period 60 s and a run ending at T+70 s give next T+60
					// s, already past, so it is queued at once; fixed delay gives T+130 s.
					long next = (fixedRate ? start : System.nanoTime()) + period;
					// Under the lock, a re-arm either happens before close() flips the state,
					// while the scheduler still runs, or is skipped.
					synchronized (AsynServiceImpl.this) {
						if (serviceState == SERVICE_INIT) schedule(bean, methodName, argus, next, period, fixedRate);
					}
				}
			}
		};
		// A start already in the past gives a negative delay, which the scheduler runs at once.
		scheduler.schedule(() -> enqueue(work, true), start - System.nanoTime(), TimeUnit.NANOSECONDS);
	}

	/**
	 * cron触发时，将任务交给addAsynWork执行
	 */
	private Runnable scheduledWork(final Object bean, final String methodName, final Object[] argus) {
		// Unlike delay and rate schedules, each cron firing makes a new entity through
		// addAsynWork, so firings can overlap and are subject to the queue limit and the
		// full-queue handler.
		return () -> addAsynWork(new AsynWorkEntity(bean, methodName, argus, null, WorkWeight.MIDDLE));
	}

	public String addCronWork(Object bean, String methodName, String cron) {
		// The random UUID suffix makes each call a separate cron entry; the name is returned for
		// delCronWork.
		return addCronWork(bean.getClass().getName() + "." + methodName + "_" + UUID.randomUUID(), bean, methodName, cron);
	}

	public String addCronWork(String cronName, Object bean, String methodName, String cron) {
		return addCronWork(cronName, bean, methodName, null, cron);
	}

	public String addCronWork(String cronName, Object bean, String methodName, Object[] argus, String cron) {
		// The CronTrigger is built before put, so an invalid expression throws and leaves any
		// existing entry in place; the new future is stored before the old is cancelled, and
		// cancel(false) lets a running firing finish.
		ScheduledFuture<?> old = cronMap.put(cronName, cronScheduler.schedule(scheduledWork(bean, methodName, argus), new CronTrigger(cron)));
		if (old != null) old.cancel(false);
		return cronName;
	}

	public void delCronWork(String cronName) {
		ScheduledFuture<?> future = cronMap.remove(cronName);
		if (future != null) future.cancel(false);
	}

	public Map<String, Long> getRunStatMap() {
		// LinkedHashMap keeps the key order fixed in the getRunStatInfo text; each counter is read
		// separately, so the figures are not one snapshot.
		Map<String, Long> map = new LinkedHashMap<String, Long>();
		map.put("addWork", addCount.get());
		map.put("runWork", runCount.get());
		map.put("errorWork", errorCount.get());
		map.put("dropWork", dropCount.get());
		map.put("callBack", callBackCount.get());
		return map;
	}

	public String getRunStatInfo() {
		return getRunStatMap().toString();
	}

	public void setWorkQueueFullHandler(WorkQueueFullHandler handler) {
		this.workQueueFullHandler = handler;
		// Gives the handler a reference to this service; work added through addAsynWork while
		// close() runs the handler's process() skips the queue limit.
		handler.setAsynService(this);
	}

	public void close() {
		close(CLOSE_WAIT_TIME);
	}

	/**
	 * 先让队列满处理器交回保存的任务，再停止接收任务并等待线程池结束，最后调用服务处理器
	 */
	public void close(long timeout) {
		// Checked outside the lock; a service never started or already closed returns at once.
		if (serviceState != SERVICE_INIT) return;
		handingBack = true;
		// The handler runs while the service still accepts work, before the state flips.
		if (workQueueFullHandler != null) workQueueFullHandler.process();
		synchronized (this) {
			serviceState = SERVICE_CLOSE;
			handingBack = false;
		}
		// Cron futures are cancelled and scheduler.shutdownNow() drops pending delay and rate
		// runs; already queued work stays, because shutdown() lets workers drain the queue.
		for (ScheduledFuture<?> future : cronMap.values()) future.cancel(false);
		cronMap.clear();
		scheduler.shutdownNow();
		workExecutor.shutdown();
		// One deadline covers both pools: with timeout 30000 and workers taking 12000 ms,
		// callbacks get about 18000 ms; a negative remainder is clamped to 0.
		long deadline = System.currentTimeMillis() + timeout;
		try {
			workExecutor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			// The callback pool is shut only after workers stop, so callbacks from the last tasks
			// can still be submitted.
			callBackExecutor.shutdown();
			callBackExecutor.awaitTermination(Math.max(deadline - System.currentTimeMillis(), 0L), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Interrupts whatever outlived the deadline; on pools already terminated these calls
		// change nothing.
		workExecutor.shutdownNow();
		callBackExecutor.shutdownNow();
		log.info("异步服务已关闭，" + getRunStatInfo());
		if (serviceHandler != null) serviceHandler.process();
	}

	public void setServiceHandler(AsynServiceHandler asynServiceHandler) {
		this.serviceHandler = asynServiceHandler;
	}

	public void setErrorAsynWorkHandler(ErrorAsynWorkHandler errorAsynWorkHandler) {
		this.errorAsynWorkHandler = errorAsynWorkHandler;
	}

	/**
	 * workerNum and callbackNum are read only by init(), so changes apply at the next init();
	 * maxCacheWork is read on every enqueue and applies at once.
	 */
	public void setWorkerNum(int workerNum) {
		this.workerNum = workerNum;
	}

	public void setCallbackNum(int callbackNum) {
		this.callbackNum = callbackNum;
	}

	public void setMaxCacheWork(int maxCacheWork) {
		this.maxCacheWork = maxCacheWork;
	}
}
