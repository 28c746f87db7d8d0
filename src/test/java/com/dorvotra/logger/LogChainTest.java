/*
 * Sends log records down each logging path and reads them back from a Redis-backed MemoryDB. The
 * paths are a log4j 2 logger, a log4j 1 appender configured in code, the DorvotraLog aspect around
 * proxied methods, and Log4j2InitServlet choosing a configuration file. Each path leaves a
 * LoggerParam on a list named "MQ_REDIS_QUEUE_" plus the queue name, and next() pops it. After
 * each test, clean() deletes those lists so that a leftover record cannot satisfy a later
 * assertion.
 */
package com.dorvotra.logger;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.apache.logging.log4j.LogManager;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.mock.web.MockServletContext;

import com.google.gson.Gson;
import com.dorvotra.annotation.DorvotraLog;
import com.dorvotra.comm.service.memory.MemoryDB;
import com.dorvotra.comm.service.memory.MemoryDB_redis;
import com.dorvotra.logger.aop.DorvotraLogAspect;

/** Log records through the appenders (configured in log4j2-test.xml and below) to their Redis queues. */
public class LogChainTest {

	/**
	 * Every test depends on this store, because each check reads back what a logger wrote to it.
	 */
	MemoryDB db = new MemoryDB_redis("/etc/dorvotra/memorydb_redis.properties");

	@After
	public void clean() {
		for (String q : new String[] { "T_LOG1", "T_LOG2", "T_LOG_ASPECT", "T_LOG_INIT" })
			db.delete("MQ_REDIS_QUEUE_" + q);
	}

	/**
	 * Takes one entry from the end of the queue's list, passing 5 as the wait bound, and casts it.
	 * The key prefix matches the one clean() deletes.
	 */
	LoggerParam next(String queue) {
		return (LoggerParam) db.getAndRemoveListValueAtEnd("MQ_REDIS_QUEUE_" + queue, 5);
	}

	@Test
	public void log4j2AppenderSendsFormattedMessage() {
		// The {} placeholder is filled before the appender stores the message, so the detail reads
		// "hello world" and not the raw pattern.
		LogManager.getLogger("T_LOG2").error("hello {}", "world");
		LoggerParam p = next("T_LOG2");
		assertEquals("hello world", p.getDetail());
		assertEquals("ERROR", p.getType());
		// App, module and server ID are not passed in the call, so they must come from the logging
		// setup.
		assertEquals("test", p.getApp());
		assertEquals("log2", p.getModule());
		assertEquals("dorvotra-local-0001", p.getServerid());
		assertNotNull(p.getTime());
	}

	@Test
	public void log4j1AppenderAddsThreadText() {
		Properties props = new Properties();
		// Attaches appender "dorvotra" to logger T_LOG1 at INFO, so the WARN below passes the
		// level check.
		props.setProperty("log4j.logger.T_LOG1", "INFO, dorvotra");
		props.setProperty("log4j.appender.dorvotra", DorvotraLogAppender.class.getName());
		props.setProperty("log4j.appender.dorvotra.appname", "app1");
		props.setProperty("log4j.appender.dorvotra.model", "mod1");
		props.setProperty("log4j.appender.dorvotra.mq", "T_LOG1");
		PropertyConfigurator.configure(props);
		// The added text is appended to the detail, giving "saved [user=u1]". The finally clears
		// it so that it cannot leak into later log calls.
		DorvotraLogHelper.setLogAddedInfo(" [user=u1]");
		try {
			org.apache.log4j.Logger.getLogger("T_LOG1").warn("saved");
		} finally {
			DorvotraLogHelper.setLogAddedInfo(null);
		}
		LoggerParam p = next("T_LOG1");
		assertEquals("saved [user=u1]", p.getDetail());
		assertEquals("WARN", p.getType());
		assertEquals("app1", p.getApp());
		assertEquals("mod1", p.getModule());
		// The server ID is not set in props, yet it matches the log4j 2 test, so both appenders
		// take it from a shared source.
		assertEquals("dorvotra-local-0001", p.getServerid());
	}

	public static class Biz {
		@DorvotraLog(func_id = "F100", func_desc = "查询")
		public String query(String a, Integer b) {
			return a + b;
		}

		@DorvotraLog(func_id = "F101", func_desc = "保存")
		public void save() {
			throw new IllegalStateException("不能保存");
		}
	}

	@Configuration
	@EnableAspectJAutoProxy
	static class AspectConfig {
		@Bean
		DorvotraLogAspect dorvotraLogAspect() {
			return new DorvotraLogAspect();
		}

		@Bean
		Biz biz() {
			return new Biz();
		}
	}

	@Test
	public void aspectLogsCallsThatReturnAndThrow() {
		// The context proxies Biz through DorvotraLogAspect, so only calls on the bean from
		// getBean are logged, not calls on a plain new Biz().
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AspectConfig.class)) {
			Biz biz = ctx.getBean(Biz.class);
			assertEquals("x1", biz.query("x", 1));
			// The aspect's record holds a JSON-encoded BizLoggerParam in its detail field, so that
			// field is decoded a second time.
			BizLoggerParam ok = new Gson().fromJson(next("T_LOG_ASPECT").getDetail(), BizLoggerParam.class);
			assertEquals("F100", ok.getFunc_id());
			assertEquals("查询", ok.getFunc_name());
			// Exec flag "1" marks a call that returned; the failing call below expects "0".
			assertEquals("1", ok.getExec_flag());
			assertTrue(ok.getDetail().contains(Biz.class.getName() + ".query"));
			// The detail ends with the argument count and the arguments joined by commas:
			// query("x", 1) gives "参数(2个):", a CRLF, then "x,1".
			assertTrue(ok.getDetail().endsWith("参数(2个):\r\nx,1"));
			assertNotNull(ok.getBiz_uuid());
			try {
				biz.save();
				fail();
			} catch (IllegalStateException expected) {
			}
			BizLoggerParam failed = new Gson().fromJson(next("T_LOG_ASPECT").getDetail(), BizLoggerParam.class);
			assertEquals("0", failed.getExec_flag());
			// For a throw, the detail ends with the exception message in place of the arguments,
			// and the exception still reaches the caller.
			assertTrue(failed.getDetail().endsWith("失败原因：\r\n不能保存"));
		}
	}

	/** Runs the listener first in a JVM of its own, then logs through the file it named. */
	public static void main(String[] args) {
		// Only the init parameter is needed: contextInitialized reads the entry list from the
		// servlet context.
		MockServletContext ctx = new MockServletContext();
		ctx.addInitParameter(Log4j2InitServlet.LOG4J2_CONFIG_LOCATION_PARAM, args[0]);
		new Log4j2InitServlet().contextInitialized(new javax.servlet.ServletContextEvent(ctx));
		LogManager.getLogger("T_LOG_INIT").error("from the named file");
		// Ending the child here lets the parent's waitFor return true within its 60 second limit.
		System.exit(0);
	}

	@Test
	public void initServletChoosesFirstExistingEntry() throws Exception {
		File conf = new File(getClass().getResource("/log4j2-init.xml").toURI());
		// Entries are separated by whitespace (newline and tab here). The first three are passed
		// over, so the fourth, the existing log4j2-init.xml, must win over the later classpath
		// entry that also exists.
		String locations = "no-prefix.xml\n\tfoo:bar.xml\nfile:/no/such.xml\nfile:" + conf.getPath() + "\nclasspath:log4j2-test.xml";
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				getClass().getName(), locations).inheritIO().start();
		assertTrue(child.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		// A record on T_LOG_INIT confirms that the child configured Log4j from the chosen file.
		assertEquals("from the named file", next("T_LOG_INIT").getDetail());

		MockServletContext ctx = new MockServletContext();
		ctx.addInitParameter(Log4j2InitServlet.LOG4J2_CONFIG_LOCATION_PARAM, locations);
		// The in-process part changes a JVM-wide system property and the context class loader, so
		// both are saved here and restored in finally.
		String old = System.getProperty("log4j.configurationFile");
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		try {
			new Log4j2InitServlet().contextInitialized(new javax.servlet.ServletContextEvent(ctx));
			// The chosen entry is recorded as a file: URI in log4j.configurationFile.
			assertEquals(conf.toURI().toString(), System.getProperty("log4j.configurationFile"));

			ctx = new MockServletContext();
			ctx.addInitParameter(Log4j2InitServlet.LOG4J2_CONFIG_LOCATION_PARAM, "file:/no/such.xml\tclasspath:log4j2-test.xml");
			new Log4j2InitServlet().contextInitialized(new javax.servlet.ServletContextEvent(ctx));
			// Because file:/no/such.xml does not exist, the classpath: entry is resolved to its
			// location and recorded.
			assertTrue(System.getProperty("log4j.configurationFile").endsWith("/log4j2-test.xml"));

			// a classpath root whose path holds a space
			File named = new File(java.nio.file.Files.createTempDirectory("cp").toFile(), "a b/init.xml");
			named.getParentFile().mkdir();
			named.createNewFile();
			// A loader with a null parent sees only this directory, so classpath:init.xml can
			// resolve only to the file just created.
			Thread.currentThread().setContextClassLoader(new java.net.URLClassLoader(new java.net.URL[] { named.getParentFile().toURI().toURL() }, null));
			ctx = new MockServletContext();
			ctx.addInitParameter(Log4j2InitServlet.LOG4J2_CONFIG_LOCATION_PARAM, "classpath:init.xml");
			new Log4j2InitServlet().contextInitialized(new javax.servlet.ServletContextEvent(ctx));
			// File.toURI encodes the space in "a b" as %20, so the servlet must record the encoded
			// URI, not a decoded path.
			assertEquals(named.toURI().toString(), System.getProperty("log4j.configurationFile"));
		} finally {
			Thread.currentThread().setContextClassLoader(oldLoader);
			if (old == null) System.clearProperty("log4j.configurationFile");
			else System.setProperty("log4j.configurationFile", old);
		}
	}
}
