/*
 * A log4j2 appender plugin, named DorvotraLog in configuration, that sends each event as a
 * LoggerParam record through a Redis-backed producer to the queue in mq. log4j2 calls
 * createAppender with the element's attributes; the constructor stores them and runs init at once,
 * so the properties file is read while the configuration is built, not at the first event. init
 * picks the file by platform, reads redispath and assist_uuid, and sets up the static MemoryDB and
 * producer. The init flags, producer and serviceid are static, so every instance shares one
 * outcome and a later configuration doesn't reread the file.
 */
package com.dorvotra.logger;

import com.dorvotra.comm.service.memory.MemoryDB;
import com.dorvotra.comm.service.memory.MemoryDB_redis;
import com.dorvotra.comm.utils.SysUtils;
import com.dorvotra.comm.utils.ToolUtil;
import com.dorvotra.mq.Producer_redis;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name="DorvotraLog",
		category = "Core",
		elementType = "appender",
		printObject = true)
public final class DorvotraLogAppender2 extends AbstractAppender {
	public static final String PLUGIN_NAME = "DorvotraLog";

	private String appname;
	private String model;
	private String mq = "DORVOTRA_LOGGER";

	private static String serviceid;

	private static MemoryDB memoryDB = null;

	private static Producer_redis producer = new Producer_redis();


	private static boolean mBInited  = false;
	private static boolean mBInitFailed = false;
	
	
	protected DorvotraLogAppender2(String name, Filter filter,
			Layout<? extends Serializable> layout, boolean ignoreExceptions, String appname, String model, String mq) {
		super(name, filter, layout, ignoreExceptions);
		this.appname = appname;
		this.model = model;
		// A missing or blank mq attribute keeps the default, e.g. mq="" gives DORVOTRA_LOGGER.
		this.mq = StringUtils.isBlank(mq)?this.mq:mq;
		init();
	}
	
	@PluginFactory
	public static DorvotraLogAppender2 createAppender(@PluginAttribute("appname") String appname, 
			@PluginAttribute("model") String model,
			@PluginAttribute("mq") String mq,
			@PluginAttribute("name") String name,
			@PluginElement("Filter") Filter filter,
			@PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginAttribute("ignoreExceptions") boolean ignoreExceptions) {  
		// A missing appname or model attribute makes the factory throw NullPointerException with
		// this message, so no appender is created.
		Objects.requireNonNull(appname, "appname is null");  
		Objects.requireNonNull(model, "model is null");  
		return new DorvotraLogAppender2(name, filter, layout, ignoreExceptions, appname, model, mq);
	}

	private synchronized void init() {
		// The flag is set before loading, so init runs once per class even if loading fails; later
		// instances reuse that result.
		if(!mBInited) {
			mBInited = true;
			String systemName = SysUtils.getPlatform();
			// An unrecognised platform leaves the path empty; opening it throws and the catch
			// marks init failed.
			String filePath = "";
			if ("WINDOWS".equals(systemName)) {
				filePath = "c:/dorvotra/pcloud_assist.properties";
			} else if ("LINUX".equals(systemName)) {
				filePath = "/etc/dorvotra/pcloud_assist.properties";
			}else if("MAC".equals(systemName)){
				filePath = "/Users/devuser/Documents/dev/pcloud_conf/pcloud_assist.properties";
			}

			try {
				Properties prop = new Properties();
				try (FileInputStream in = new FileInputStream(filePath)) {
					prop.load(in);
				}
				String redisPath = prop.getProperty("redispath");
				if(StringUtils.isBlank(redisPath)) {
				    mBInitFailed = true;
					throw new RuntimeException("尚未配置日志使用的redis参数，无法记录日志");
				}
				if(memoryDB==null) {
					memoryDB = new MemoryDB_redis(redisPath);
					producer.setMemoryDB(memoryDB);
				}
				serviceid = prop.getProperty("assist_uuid");
				if (StringUtils.isBlank(serviceid)) {
					System.out.println("尚未配置assist_uuid，记录的日志无法对应主机!");
				}
			} catch (Exception e) {
				System.out.println("读取Powerlogger配置发生异常: " + ToolUtil.getExceptionInfo(e));
				mBInitFailed = true;
			}
		} 
	}
	
	

	
	@Override
	public void append(LogEvent event) {
		// append doesn't call init; the constructor already ran it, so only the failure flag is
		// checked here.
		if(mBInitFailed) {
			System.out.println("因为初始化log4j2失败，无法记录日志");
			return;
		}
		LoggerParam log = new LoggerParam();
		try {
			log.setApp(appname);
			log.setModule(model);
			if (StringUtils.isBlank(serviceid)) {
				System.out.println("尚未配置assist_uuid，记录的日志无法对应主机!");
				log.setServerid("未配置");
			}else{
				log.setServerid(serviceid);
			}
			log.setType(event.getLevel().toString());
			// getFormattedMessage fills in parameters, e.g. "user {}" with argument 7 gives "user
			// 7"; unlike the log4j 1.x appender, no per-thread extra text is added.
			log.setDetail(event.getMessage().getFormattedMessage());
			log.setTime(new Date());

			// Exceptions while building or sending are caught and printed, so they don't reach the
			// caller that logged.
			producer.send(mq, log);
		} catch (Exception e) {
			System.out.println("日志记录异常："+ToolUtil.getExceptionInfo(e));
		}
	}

	
}
